/*
 * Singleton client that fetches a user's ride history into a UserRidesJSON array with a GET whose
 * path carries the id. Its log tag reads RidesRestAPI, so its log lines share a tag with that
 * class.
 */
package com.garlerix.shared.api.resource;

import com.garlerix.shared.api.json.UserRidesJSON;
import com.garlerix.shared.api.util.RestAPIUtil;
import com.garlerix.shared.util.LogUtil;

import java.util.Locale;

public class UserRidesRestApi {
    public static final String TAG = LogUtil.makeLogTag("RidesRestAPI");
    public static UserRidesRestApi INSTANCE = new UserRidesRestApi();

    private UserRidesRestApi() {
    }

    public UserRidesJSON[] getUserRides(String id) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%s/history-rides", id);
        LogUtil.writeGetLogD(TAG, endpointWithId);
        return RestAPIUtil.get(endpointWithId, UserRidesJSON[].class);
    }
}
