/*
 * Jackson response body shared by many drive and user calls, carrying a success flag, an optional
 * user payload, error and message text, a payment method, a currency and a drive id. NON_NULL
 * keeps every unset field out of serialized JSON, so one class can model replies of different
 * shapes.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SuccessJSON {
    /**
     * Public, yet also exposed through getSuccess and setSuccess; Jackson merges the field and the
     * accessors into the single success property.
     */
    public Boolean success;
    private UserJSON data;
    private String error;
    private String message;
    private String payment_method;
    /**
     * Maps the snake_case drive_id key onto the camelCase field; the other keys follow the
     * accessor names, so getPayment_method gives payment_method.
     */
    @JsonProperty("drive_id")
    private Integer driveId;

    public String getError() {
        return error;
    }

    public void setError(String error){
        this.error = error;
    }
    public String getMessage() {
        return message;
    }

    public void setPayment_method(String payment_method) {
        this.payment_method = payment_method;
    }

    public String getPayment_method(){
        return this.payment_method;
    }

    public void setMessage(String message) {
        this.message = message;
    }
    public Integer getDriveId() {
        return driveId;
    }

    public void setDriveId(Integer driveId) {
        this.driveId = driveId;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public UserJSON getData() {
        return data;
    }

    public void setData(UserJSON data) {
        this.data = data;
    }
    private String currency;
    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String value) {
        this.currency = value;
    }
}
