/*
 * Eager singleton client that records a bKash transaction against a user. The user id is put into
 * the path with %s, the transaction id goes in the form, and RestAPIUtil.post maps the reply into
 * BKashJSON.
 */
package com.garlerix.shared.api.resource;

import com.garlerix.shared.api.json.BKashJSON;
import com.garlerix.shared.api.util.RestAPIUtil;
import com.garlerix.shared.util.LogUtil;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class PaymentRestAPI {
    private static final String TAG = LogUtil.makeLogTag("PaymentRestAPI");
    public static final PaymentRestAPI INSTANCE = new PaymentRestAPI();

    private PaymentRestAPI() {
    }

    public BKashJSON bKashPayment(Long id, String transactionID) {
        String endpointWithId = String.format("https://api.rideapp.example/user/%s/add-credits-bkash", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("transactionID", transactionID);
        LogUtil.writePutLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.post(endpointWithId, formData, BKashJSON.class);
    }

}
