/*
 * Jackson data holder pairing an accepted flag with a user payload; the class-level NON_NULL rule
 * drops either key from serialized JSON whenever its field is null.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AcceptedDriveJSON {
    private Boolean accepted;
    private UserJSON data;
    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }
    public UserJSON getData() {
        return data;
    }

    public void setData(UserJSON data) {
        this.data = data;
    }
}
