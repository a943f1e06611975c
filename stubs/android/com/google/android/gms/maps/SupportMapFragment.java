// Stand-in for Google Maps' SupportMapFragment: an empty view; getMap() gives an in-memory GoogleMap once attached.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public GoogleMap getMap() {
        if (getActivity() == null) {
            return null;
        }
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }
}
