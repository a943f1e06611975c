package com.garlerix.shared.ui;

import android.support.v4.app.Fragment;
import android.view.View;

import com.garlerix.shared.R;

/**
 * Base of fragments whose activity shows app_progress_bar while a request runs. The bar being
 * visible is what marks the activity as processing.
 */
public class BaseProgressBarFragment extends Fragment {

    public boolean isProcessing() {
        View progressBar = getActivity().findViewById(R.id.app_progress_bar);
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    /** A request can end after the fragment has left its activity; then there is no bar to hide. */
    public void disableProcessingCheck() {
        if (getActivity() == null) {
            return;
        }
        View progressBar = getActivity().findViewById(R.id.app_progress_bar);
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
