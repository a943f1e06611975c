/*
 * Two-field Jackson holder for a success flag and a message; success is a Boolean, so a response
 * without it leaves null rather than false.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Like SuccessJSON, for the credit endpoints: success and the server's message.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SuccessUserJSON {
    private Boolean success;
    private String message;

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
