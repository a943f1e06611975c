/*
 * Jackson holder for every user field the client reads: profile and car data, position, credit,
 * rating, device token, image and error. Fields annotated with JsonProperty use the snake-case
 * names given. Boxed types keep a missing property as null. RegisterFragment and UpdateFragment
 * depend on this: a response with a null id counts as a failure, and its error is shown.
 */
package com.garlerix.shared.api.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user as the server sends it: the login answer (with access_token, or only error on failure),
 * the user resource and the data of SuccessJSON. Null fields are left out when serialized.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class UserJSON {
    /**
     * Serves as the success marker in RegisterFragment and UpdateFragment: non-null means the
     * server returned a real user.
     */
    private Long id;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    @JsonProperty("car_model")
    private String carModel;
    /**
     * Numeric code for the car type; its values are not defined in this class.
     */
    @JsonProperty("car_type")
    private Integer carType;
    private String plates;
    /**
     * An Integer, not a Boolean; its values are not defined here.
     */
    private Integer availability;
    /**
     * Left out of serialized output while unset, because of NON_NULL.
     */
    @JsonProperty("access_token")
    private String accessToken;
    private Double lat;
    private Double lng;
    @JsonProperty("charge_from")
    private String chargeFrom;
    @JsonProperty("credit_currency")
    private String creditCurrency;
    /**
     * Whole-number credit amount, paired with the credit_currency text.
     */
    @JsonProperty("credit_value")
    private Integer creditValue;
    private Double rating;
    @JsonProperty("device_token")
    private String deviceToken;
    private String image;
    /**
     * Server error text; the fragments show it in a toast when id is null.
     */
    private String error;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCarModel() {
        return carModel;
    }

    public void setCarModel(String carModel) {
        this.carModel = carModel;
    }

    public Integer getCarType() {
        return carType;
    }

    public void setCarType(Integer carType) {
        this.carType = carType;
    }

    public String getPlates() {
        return plates;
    }

    public void setPlates(String plates) {
        this.plates = plates;
    }

    public Integer getAvailability() {
        return availability;
    }

    public void setAvailability(Integer availability) {
        this.availability = availability;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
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

    public String getChargeFrom() {
        return chargeFrom;
    }

    public void setChargeFrom(String chargeFrom) {
        this.chargeFrom = chargeFrom;
    }

    public String getCreditCurrency() {
        return creditCurrency;
    }

    public void setCreditCurrency(String creditCurrency) {
        this.creditCurrency = creditCurrency;
    }

    public Integer getCreditValue() {
        return creditValue;
    }

    public void setCreditValue(Integer creditValue) {
        this.creditValue = creditValue;
    }

    public Double getRating() {
        return rating;
    }

    public void setRating(Double rating) {
        this.rating = rating;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
