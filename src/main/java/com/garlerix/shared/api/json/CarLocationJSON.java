/*
 * Jackson holder for one car's position: user_id maps to userId, lat and lng bind by name, and
 * NON_NULL leaves out null fields when it is written.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One car near a point, as car/location lists them.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class CarLocationJSON {
    /**
     * The only renamed property; the JSON key is user_id.
     */
    @JsonProperty("user_id")
    private Long userId;
    private Double lat;
    private Double lng;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Double getLat() {
        return lat;
    }

    public void setLat(Double lat) {
        this.lat = lat;
    }

    public Double getLng() {
        return lng;
    }

    public void setLng(Double lng) {
        this.lng = lng;
    }
}
