/*
 * Eager singleton client that fetches car locations around a point. getByLocation builds a URI
 * with four query parameters, logs it, and hands it to RestAPIUtil.get, which maps the reply into
 * an array of CarLocationJSON.
 */
package com.garlerix.shared.api.resource;

import com.garlerix.shared.api.json.CarLocationJSON;
import com.garlerix.shared.api.util.RestAPIUtil;
import com.garlerix.shared.util.LogUtil;

import java.net.URI;

import org.springframework.web.util.UriComponentsBuilder;

public class CarRestAPI {
    private static final String TAG = LogUtil.makeLogTag("CarRestAPI");
    public static final CarRestAPI INSTANCE = new CarRestAPI();

    private CarRestAPI() {
    }

    public CarLocationJSON[] getByLocation(String lat, String lng, String radius, String cartype) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl("https://api.rideapp.example/car/location");
        builder.queryParam("lat", lat);
        // The longitude goes out under the key long, not lng.
        builder.queryParam("long", lng);
        builder.queryParam("radius", radius);
        builder.queryParam("car_type", cartype);
        URI uri = builder.build().toUri();
        LogUtil.writeGetLogD(TAG, uri);
        return RestAPIUtil.get(uri, CarLocationJSON[].class);
    }
}
