/*
 * Carries one row of a ride history between JSON and Java as five plain strings, with no parsing
 * of the time or the price. Jackson maps three keys through @JsonProperty and binds location and
 * price by their field names; when the object is written, fields left null are dropped.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One finished drive of a rider, as user/{id}/history-rides lists them.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UserRidesJSON {
    /**
     * Kept as the server's text; nothing here reads it as a date.
     */
    @JsonProperty("finished_at")
    private String finishedAt;
    private String location;
    @JsonProperty("final_destination_address")
    private String finalDestinationAddress;
    /**
     * The key mixes snake_case and camelCase and must match the reply exactly for the value to
     * bind.
     */
    @JsonProperty("driver_firstName")
    private String driverFirstName;
    /**
     * A string, so it is shown as received and never used in arithmetic here.
     */
    private String price;

    public String getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(String finishedAt) {
        this.finishedAt = finishedAt;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFinalDestinationAddress() {
        return finalDestinationAddress;
    }

    public void setFinalDestinationAddress(String finalDestinationAddress) {
        this.finalDestinationAddress = finalDestinationAddress;
    }

    public String getDriverFirstName() {
        return driverFirstName;
    }

    public void setDriverFirstName(String driverFirstName) {
        this.driverFirstName = driverFirstName;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
