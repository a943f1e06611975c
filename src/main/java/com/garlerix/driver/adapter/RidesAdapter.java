/*
 * Binds ride history rows for a list. getView reuses convertView when one is given and otherwise
 * inflates the row layout passed to the constructor. It then copies the four RidesJSON text fields
 * of the item at that position into the row's TextViews.
 */
package com.garlerix.driver.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garlerix.driver.R;
import com.garlerix.shared.api.json.RidesJSON;

import java.util.ArrayList;

/**
 * One history row per finished ride: from, to, price and finish date.
 */
public class RidesAdapter extends ArrayAdapter<RidesJSON> {

    /**
     * Row layout id; the layout must contain row_from, row_to, row_price and row_date TextViews,
     * or getView fails on a null view or the cast.
     */
    private final int resource;

    public RidesAdapter(Context context, int resource, ArrayList<RidesJSON> rides) {
        super(context, resource, rides);
        this.resource = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // attachToRoot is false because the list attaches the returned row itself.
            view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        RidesJSON ride = getItem(position);

        ((TextView) view.findViewById(R.id.row_from)).setText(ride.getLocation());
        ((TextView) view.findViewById(R.id.row_to)).setText(ride.getFinalDestinationAddress());
        ((TextView) view.findViewById(R.id.row_price)).setText(ride.getPrice());
        ((TextView) view.findViewById(R.id.row_date)).setText(ride.getFinishedAt());
        return view;
    }
}
