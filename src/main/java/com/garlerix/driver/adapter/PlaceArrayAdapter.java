/*
 * Feeds an autocomplete text field with place suggestions. The Filter from getFilter runs
 * getPredictions on its worker thread. getPredictions asks Places.GeoDataApi for predictions
 * limited by mBounds and mPlaceFilter and copies each one into a PlaceAutocomplete holding a place
 * id and full text. publishResults then swaps that list into mResultList, which getCount and
 * getItem read. The adapter therefore shows only the latest filtering pass, not items held in
 * ArrayAdapter's own storage.
 */
package com.garlerix.driver.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Destination suggestions for the typed text, fetched from the Places API. Rows appear only once
 * a connected GoogleApiClient has been set.
 */
public class PlaceArrayAdapter extends ArrayAdapter<PlaceArrayAdapter.PlaceAutocomplete> implements Filterable {

    private final LatLngBounds mBounds;
    private final AutocompleteFilter mPlaceFilter;
    /**
     * Volatile because setGoogleApiClient writes it while getPredictions reads it on the filter's
     * worker thread.
     */
    private volatile GoogleApiClient mGoogleApiClient;
    /**
     * Replaced as a whole by publishResults and never changed in place; it starts empty, so
     * getCount is 0 before the first filtering.
     */
    private List<PlaceAutocomplete> mResultList = new ArrayList<>();

    /**
     * resource is the row layout given to ArrayAdapter; bounds and filter are passed unchanged to
     * every prediction request.
     */
    public PlaceArrayAdapter(Context context, int resource, LatLngBounds bounds, AutocompleteFilter filter) {
        super(context, resource);
        mBounds = bounds;
        mPlaceFilter = filter;
    }

    public void setGoogleApiClient(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public PlaceAutocomplete getItem(int position) {
        return mResultList.get(position);
    }

    /**
     * Blocks until the predictions arrive, so it runs only on the filter's worker thread.
     */
    private List<PlaceAutocomplete> getPredictions(CharSequence constraint) {
        // Read once into a local so the null check, the connection check and the request all use
        // the same client, even if setGoogleApiClient swaps it meanwhile.
        GoogleApiClient client = mGoogleApiClient;
        if (client == null || !client.isConnected()) {
            return null;
        }
        // await blocks for at most 60 seconds; the returned buffer holds data that has to be
        // released on every path, including the failure branch below.
        AutocompletePredictionBuffer buffer = Places.GeoDataApi
                .getAutocompletePredictions(client, constraint.toString(), mBounds, mPlaceFilter)
                .await(60, TimeUnit.SECONDS);
        // On a failed status, such as a timeout, returning null leaves results.count at 0, so
        // publishResults clears the list.
        if (!buffer.getStatus().isSuccess()) {
            buffer.release();
            return null;
        }
        List<PlaceAutocomplete> list = new ArrayList<>(buffer.getCount());
        for (int i = 0; i < buffer.getCount(); i++) {
            AutocompletePrediction prediction = buffer.get(i);
            // getFullText(null) gives plain text without style spans; the values are copied out
            // because the buffer is released right after the loop.
            list.add(new PlaceAutocomplete(prediction.getPlaceId(), prediction.getFullText(null)));
        }
        buffer.release();
        return list;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint, a missing or disconnected client and a failed request all
                // leave count at 0, which publishResults treats as empty.
                FilterResults results = new FilterResults();
                if (constraint != null) {
                    List<PlaceAutocomplete> predictions = getPredictions(constraint);
                    if (predictions != null) {
                        results.values = predictions;
                        results.count = predictions.size();
                    }
                }
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Only a non-empty result replaces the rows; an empty or failed pass goes to the
                // else branch.
                if (results != null && results.count > 0) {
                    mResultList = (List<PlaceAutocomplete>) results.values;
                    notifyDataSetChanged();
                } else {
                    mResultList = new ArrayList<>();
                    // Invalidated rather than changed, telling the attached view that the old rows
                    // are gone and not just updated.
                    notifyDataSetInvalidated();
                }
            }
        };
    }

    /**
     * One suggestion: placeId identifies the place for a later lookup, and description is what the
     * field shows, since ArrayAdapter and the filter render items through toString.
     */
    public static class PlaceAutocomplete {

        public CharSequence placeId;
        public CharSequence description;

        PlaceAutocomplete(CharSequence placeId, CharSequence description) {
            this.placeId = placeId;
            this.description = description;
        }

        @Override
        public String toString() {
            return description.toString();
        }
    }
}
