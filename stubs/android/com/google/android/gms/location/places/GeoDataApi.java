// Stand-in for Google Play services' GeoDataApi: answered by android.location.Geocoder; a place id is the address text.
package com.google.android.gms.location.places;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class GeoDataApi {
    private static final int MAX_PREDICTIONS = 5;
    private static final int STATUS_ERROR = 13;

    GeoDataApi() {
    }

    // Blocks while the Geocoder looks the text up: call it off the main thread. Bounds and filter are ignored.
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(GoogleApiClient client, String query,
                                                                                   LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        // Predictions are geocoded matches of the whole query, at most five, not Places
        // suggestions for partial input. A failed or interrupted lookup still yields a success
        // Status with no predictions, where Play services reports an error status.
        for (Address address : geocode(client.getContext(), query, MAX_PREDICTIONS)) {
            predictions.add(new AutocompletePrediction(addressText(address, query)));
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(0), predictions));
    }

    // Looks each id (an address text) up again; the status fails when nothing is found.
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String id : placeIds) {
            for (Address address : geocode(client.getContext(), id, 1)) {
                places.add(new Place(id, addressText(address, id),
                        new LatLng(address.getLatitude(), address.getLongitude())));
            }
        }
        return new PendingResult<>(new PlaceBuffer(new Status(places.isEmpty() ? STATUS_ERROR : 0), places));
    }

    private static String addressText(Address address, String fallback) {
        if (address.getMaxAddressLineIndex() < 0) {
            return fallback;
        }
        StringBuilder text = new StringBuilder(address.getAddressLine(0));
        for (int i = 1; i <= address.getMaxAddressLineIndex(); i++) {
            text.append(", ").append(address.getAddressLine(i));
        }
        return text.toString();
    }

    private static List<Address> geocode(Context context, String text, int max) {
        final List<Address> found = new ArrayList<>();
        Geocoder geocoder = new Geocoder(context);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                final CountDownLatch done = new CountDownLatch(1);
                geocoder.getFromLocationName(text, max, new Geocoder.GeocodeListener() {
                    @Override
                    public void onGeocode(List<Address> addresses) {
                        found.addAll(addresses);
                        done.countDown();
                    }

                    @Override
                    public void onError(String errorMessage) {
                        done.countDown();
                    }
                });
                done.await(30, TimeUnit.SECONDS);
            } else {
                List<Address> addresses = geocoder.getFromLocationName(text, max);
                if (addresses != null) {
                    found.addAll(addresses);
                }
            }
        } catch (IOException | InterruptedException e) {
            // Nothing found.
        }
        return found;
    }
}
