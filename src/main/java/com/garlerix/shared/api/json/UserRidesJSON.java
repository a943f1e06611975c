package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One finished drive of a rider, as user/{id}/history-rides lists them.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UserRidesJSON {
    @JsonProperty("image_map")
    private String imageMap;
    @JsonProperty("finished_at")
    private String finishedAt;
    private String location;
    @JsonProperty("final_destination_address")
    private String finalDestinationAddress;
    private String status;
    @JsonProperty("driver_firstName")
    private String driverFirstName;
    @JsonProperty("driver_image")
    private String driverImage;
    private String price;

    public String getImageMap() {
        return imageMap;
    }

    public void setImageMap(String imageMap) {
        this.imageMap = imageMap;
    }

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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDriverFirstName() {
        return driverFirstName;
    }

    public void setDriverFirstName(String driverFirstName) {
        this.driverFirstName = driverFirstName;
    }

    public String getDriverImage() {
        return driverImage;
    }

    public void setDriverImage(String driverImage) {
        this.driverImage = driverImage;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
