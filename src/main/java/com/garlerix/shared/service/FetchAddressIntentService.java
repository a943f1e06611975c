/*
 * Reverse-geocodes one coordinate pair per intent on the IntentService worker thread and reports
 * through the caller's ResultReceiver. It sends SUCCESS_RESULT with a bundle holding the address
 * line, or FAILURE_RESULT with no bundle when the geocoder throws or finds nothing.
 */
package com.garlerix.shared.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.garlerix.shared.common.AppSharedConsts.SharedService.FetchAddress;
import com.garlerix.shared.util.LogUtil;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of the coordinates in the intent and sends its first line to the
 * ResultReceiver of the intent. A failed lookup is answered with FAILURE_RESULT and no data.
 */
public class FetchAddressIntentService extends IntentService {
    private static final String TAG = LogUtil.makeLogTag(FetchAddressIntentService.class);

    public FetchAddressIntentService() {
        // The name labels the worker thread that runs onHandleIntent for each queued intent.
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(FetchAddress.RECEIVER);
        // Missing extras default to 0, so an intent without coordinates looks up 0,0 rather than
        // failing.
        double latitude = intent.getDoubleExtra(FetchAddress.LATITUDE, 0);
        double longitude = intent.getDoubleExtra(FetchAddress.LONGITUDE, 0);
        try {
            // Asks for at most one result; getFromLocation throws IllegalArgumentException for
            // latitude outside -90..90 or longitude outside -180..180, and IOException when the
            // lookup service can't be reached.
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString(FetchAddress.ADDRESS_LINE, addresses.get(0).getAddressLine(0));
                receiver.send(FetchAddress.SUCCESS_RESULT, bundle);
                // Returning here keeps the failure send below from firing as well.
                return;
            }
        } catch (IOException | IllegalArgumentException e) {
            LogUtil.LOGE(TAG, "Geocoder Exception: " + e.getMessage());
        }
        receiver.send(FetchAddress.FAILURE_RESULT, null);
    }
}
