/*
 * Jackson holder for one drive: status flags, start time, address texts with coordinates, cancel
 * reason and price. driver_id, started_at and cancel_reason are mapped to their fields with
 * JsonProperty. Boxed types let a missing property stay null, so an absent flag reads as null, not
 * false. NON_NULL leaves null fields out when the object is serialized.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A drive as get-drive answers it and as the drive-request push event carries it.
 * started_at is "0000-00-00 00:00:00" until the drive is started.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class DriveJSON {
    private Long id;
    @JsonProperty("driver_id")
    private Long driverId;
    /**
     * accepted, arrived, finished and canceled are separate Boolean fields; nothing here enforces
     * an order between them or rules out two being true.
     */
    private Boolean accepted;
    private Boolean arrived;
    private Boolean finished;
    private Boolean canceled;
    /**
     * Kept as raw text; nothing here parses it, so the all-zero placeholder reaches callers
     * unchanged.
     */
    @JsonProperty("started_at")
    private String startedAt;
    private String destination;
    private String location;
    private Double destinationLat;
    private Double destinationLng;
    private Double lat;
    private Double lng;
    /**
     * An integer code whose meanings are not defined in this class.
     */
    @JsonProperty("cancel_reason")
    private Integer cancelReason;
    /**
     * Text rather than a number, so callers get whatever formatting the server sent.
     */
    private String price;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getDriverId() {
        return driverId;
    }

    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public Boolean getAccepted() {
        return accepted;
    }

    public void setAccepted(Boolean accepted) {
        this.accepted = accepted;
    }

    public Boolean getArrived() {
        return arrived;
    }

    public void setArrived(Boolean arrived) {
        this.arrived = arrived;
    }

    public Boolean getFinished() {
        return finished;
    }

    public void setFinished(Boolean finished) {
        this.finished = finished;
    }

    public Boolean getCanceled() {
        return canceled;
    }

    public void setCanceled(Boolean canceled) {
        this.canceled = canceled;
    }

    public String getStartedAt() {
        return startedAt;
    }

    public void setStartedAt(String startedAt) {
        this.startedAt = startedAt;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Double getDestinationLat() {
        return destinationLat;
    }

    public void setDestinationLat(Double destinationLat) {
        this.destinationLat = destinationLat;
    }

    public Double getDestinationLng() {
        return destinationLng;
    }

    public void setDestinationLng(Double destinationLng) {
        this.destinationLng = destinationLng;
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

    public Integer getCancelReason() {
        return cancelReason;
    }

    public void setCancelReason(Integer cancelReason) {
        this.cancelReason = cancelReason;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }
}
