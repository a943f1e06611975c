// Stand-in for Google Play services' AutocompletePredictionBuffer: a list of predictions with a Status.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

/**
 * Not iterable, unlike the Play services DataBuffer: walk it with getCount and get.
 */
public final class AutocompletePredictionBuffer implements Result {
    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = predictions;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public int getCount() {
        return predictions.size();
    }

    public AutocompletePrediction get(int position) {
        return predictions.get(position);
    }

    // Nothing to free.
    public void release() {
    }
}
