package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Like SuccessJSON, for the credit endpoints, whose data is the updated user.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SuccessUserJSON {
    private Boolean success;
    private String message;
    private String error;
    private UserJSON data;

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

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public UserJSON getData() {
        return data;
    }

    public void setData(UserJSON data) {
        this.data = data;
    }
}
