/*
 * Jackson holder for the four text fields a ride history row shows. final_destination_address and
 * finished_at are mapped with JsonProperty, and location and price bind by name.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One finished drive of a driver, as user/{id}/rides lists them.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class RidesJSON {
    /**
     * All four are strings, including the price and the finish time, and RidesAdapter sets them
     * straight into TextViews without formatting.
     */
    private String location;
    @JsonProperty("final_destination_address")
    private String finalDestinationAddress;
    private String price;
    /**
     * The finish time stays as text; nothing here parses it.
     */
    @JsonProperty("finished_at")
    private String finishedAt;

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

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getFinishedAt() {
        return finishedAt;
    }

    public void setFinishedAt(String finishedAt) {
        this.finishedAt = finishedAt;
    }
}
