package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer of a bKash top-up. amount is the credited value, as text, when success is true.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class BKashJSON {
    private Boolean success;
    private String message;
    private String amount;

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

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }
}
