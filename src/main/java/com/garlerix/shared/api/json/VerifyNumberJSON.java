/*
 * Holds a verification code; the only accessors are getValue and setValue, so Jackson reads and
 * writes it under the value key.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class VerifyNumberJSON {
    private String verificationCode;

    public String getValue() {
        return verificationCode;
    }

    public void setValue(String verificationCode) {
        this.verificationCode = verificationCode;
    }

}
