package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Answer of the promo code check: the code and its value; an unknown code has no value.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class PromoJSON {
    private String code;
    private String value;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
