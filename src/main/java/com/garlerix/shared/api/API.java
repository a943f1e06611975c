/*
 * Single static entry point to the REST resources: each method returns that resource class's
 * shared INSTANCE, so callers write calls such as API.payment().bKashPayment(...).
 */
package com.garlerix.shared.api;

import com.garlerix.shared.api.resource.CarRestAPI;
import com.garlerix.shared.api.resource.DriveRestAPI;
import com.garlerix.shared.api.resource.PaymentRestAPI;
import com.garlerix.shared.api.resource.PromoRestAPI;
import com.garlerix.shared.api.resource.RidesRestAPI;
import com.garlerix.shared.api.resource.UserRestAPI;
import com.garlerix.shared.api.resource.UserRidesRestApi;

public class API {

    /**
     * Private, so the class serves only through its static accessors.
     */
    private API() {
        //static
    }

    public static CarRestAPI cars() {
        return CarRestAPI.INSTANCE;
    }

    public static DriveRestAPI drive() {
        return DriveRestAPI.INSTANCE;
    }

    public static UserRestAPI user() {
        return UserRestAPI.INSTANCE;
    }

    public static PromoRestAPI promo() {
        return PromoRestAPI.INSTANCE;
    }

    public static RidesRestAPI rides() {
        return RidesRestAPI.INSTANCE;
    }

    public static UserRidesRestApi userrides() {
        return UserRidesRestApi.INSTANCE;
    }

    public static PaymentRestAPI payment() {
        return PaymentRestAPI.INSTANCE;
    }
}
