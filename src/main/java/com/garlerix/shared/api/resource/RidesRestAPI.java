/*
 * Singleton client that lists a user's rides: the id string is placed into the path, and the GET
 * reply is mapped into a RidesJSON array through RestAPIUtil.
 */
package com.garlerix.shared.api.resource;

import com.garlerix.shared.api.json.RidesJSON;
import com.garlerix.shared.api.util.RestAPIUtil;
import com.garlerix.shared.util.LogUtil;

import java.util.Locale;

public class RidesRestAPI {
    public static final String TAG = LogUtil.makeLogTag("RidesRestAPI");
    public static RidesRestAPI INSTANCE = new RidesRestAPI();

    private RidesRestAPI() {
    }

    public RidesJSON[] getRides(String id) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%s/rides", id);
        LogUtil.writeGetLogD(TAG, endpointWithId);
        return RestAPIUtil.get(endpointWithId, RidesJSON[].class);
    }
}
