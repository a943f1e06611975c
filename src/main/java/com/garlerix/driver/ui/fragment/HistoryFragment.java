/*
 * Lists the current user's rides. Each view creation makes a fresh list and starts a background
 * fetch by user id; the background thread stores the returned array in ridesArray and copies it
 * into ridesList. When the fetch completes, the main thread binds that list to the ListView
 * through RidesAdapter, or shows a toast.
 */
package com.garlerix.driver.ui.fragment;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garlerix.driver.R;
import com.garlerix.driver.adapter.RidesAdapter;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.RidesJSON;
import com.garlerix.shared.ui.BaseProgressBarFragment;
import com.garlerix.shared.ui.util.ToastUtils;
import com.garlerix.shared.util.LogUtil;

import java.util.ArrayList;

public class HistoryFragment extends BaseProgressBarFragment {

	public final static String TAG = "HistoryFragment";

	private OnFragmentInteractionListener mListener;

	ListView listRides;
	private RidesJSON[] ridesArray;
	ArrayList<RidesJSON> ridesList;


	public static HistoryFragment newInstance() {
		return new HistoryFragment();
	}


	public HistoryFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment


		View view = inflater.inflate(R.layout.fragment_history, container, false);
		listRides = (ListView) view.findViewById(R.id.list);
		// A new list for each view, so a recreated view does not show entries from an earlier
		// fetch twice.
		ridesList=new ArrayList<>();
		new GetRidesTask().execute();
		return view;
	}
	
	private class GetRidesTask extends AsyncTask<Void, Void, Void> {
		private boolean failed;
		
		@Override
		protected Void doInBackground(Void... urls) {
			try {
				
				// A null current user or a null array throws inside the try. The exception is
				// caught below and failed is set, so the error toast is chosen.
				RidesJSON[] array = API.rides().getRides(String.valueOf(UserUtil.getUser().getId()));
				// Assigned before the copy loop. A non-null value is what onPostExecute takes as
				// success, so an empty array binds an empty list rather than showing a toast.
				ridesArray=array;
				for(int i=0;i<array.length;i++)
				{
					ridesList.add(array[i]);
					
				}
				
			} catch (Exception e) {
				LogUtil.LOGE(TAG, "GetRides Exception: " + e.getMessage());
				failed = true;
			}
			return null;
		}

		@Override
		protected void onPostExecute(final Void result) {
			if (ridesArray != null) {

					// isVisible() is false when the fragment is hidden or detached, and the
					// results are then dropped without feedback.
					if (isVisible()) {
						RidesAdapter adapter = new RidesAdapter(getActivity(), R.layout.row, ridesList);
						listRides.setAdapter(adapter);
					}
				}
			
			 else if (isVisible()) {
						// failed picks the generic error text; otherwise the no-rides text is
						// shown.
						ToastUtils.showLongToast(getActivity(), failed ? R.string.error_occured : R.string.no_rides);
					}
			}
		}


	public interface OnFragmentInteractionListener {
		public void onFragmentInteraction(Uri uri);
	}

}
