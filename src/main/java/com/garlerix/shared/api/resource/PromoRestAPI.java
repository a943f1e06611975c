/*
 * Eager singleton client that checks a promo code. check places the code in a promoCode query
 * parameter, logs the built URI and maps the GET reply into PromoJSON through RestAPIUtil.get.
 */
package com.garlerix.shared.api.resource;

import com.garlerix.shared.api.json.PromoJSON;
import com.garlerix.shared.api.util.RestAPIUtil;
import com.garlerix.shared.util.LogUtil;

import java.net.URI;

import org.springframework.web.util.UriComponentsBuilder;

public class PromoRestAPI {
    private static final String TAG = LogUtil.makeLogTag("PromoRestAPI");
    public static final PromoRestAPI INSTANCE = new PromoRestAPI();

    private PromoRestAPI() {
    }

    public PromoJSON check(String promoCode) {
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl("https://api.rideapp.example/promo/check");
        builder.queryParam("promoCode", promoCode);
        URI uri = builder.build().toUri();
        LogUtil.writeGetLogD(TAG, uri);
        return RestAPIUtil.get(uri, PromoJSON.class);
    }
}
