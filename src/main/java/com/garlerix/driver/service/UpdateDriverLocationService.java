package com.garlerix.driver.service;

import android.app.Service;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.garlerix.driver.service.util.BetterLocationChecker;
import com.garlerix.driver.service.util.DistanceUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.SuccessJSON;
import com.garlerix.shared.util.SharedPrefsUtil;

import static com.garlerix.shared.util.LogUtil.LOGD;
import static com.garlerix.shared.util.LogUtil.LOGE;

/**
 * Bound service that sends the driver's position to the server. The first fix is always sent;
 * after that, a fix is sent only once the driver is at least 10 m from the last sent point.
 */
public class UpdateDriverLocationService extends Service {

    private static final String TAG = UpdateDriverLocationService.class.getSimpleName();
    private final IBinder binder = new UpdateDriverBinder();

    //LocationManager for location handling
    private LocationManager locationManager;

    /**
     * onUnbind only clears this flag. The listener stays registered with LocationManager until
     * onDestroy, and its callbacks are ignored.
     */
    private boolean locationListenerEnabled = false;
    private String locationProvider;
    private LocationListener listener;

    //Location that should be used to get current location
    private Location currentLocation;

    //Min time and distance for location update
    private static final long MIN_TIME_FOR_UPDATE = 5000;
    /**
     * Units are milliseconds and metres: a fix at most every 5 s and only after 5 m of movement.
     */
    private static final long MIN_DISTANCE_FOR_UPDATE = 5;

    /**
     * Null means nothing has been sent yet in this service's lifetime. The first-send branch
     * depends on that.
     */
    private Double lastKnownLatitude;
    private Double lastKnownLongitude;
    private Double currentLatitude;
    private Double currentLongitude;

    //Location that should be used to get previous location
    private Location lastKnownLocation;

    //User id that should be used by update user location process
    private long userId;

    @Override
    public void onCreate() {
        super.onCreate();

        // Read once at creation, so a later change of user is not picked up until the service is
        // created again.
        userId = SharedPrefsUtil.getUserId(this);

        locationListenerEnabled = true;

        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if(locationListenerEnabled){
                    // The Location passed to this callback is not used. handleCurrentLocation
                    // reads the provider's last known location instead.
                    handleCurrentLocation();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };

        locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);

        Criteria criteria = new Criteria();
        // Empty criteria with enabledOnly set to true picks the best provider that is currently
        // enabled.
        locationProvider = locationManager.getBestProvider(criteria, true);

        // With location turned off there is no provider, and nothing is requested.
        if (locationProvider != null) {
            locationManager.requestLocationUpdates(locationProvider,
                                                    MIN_TIME_FOR_UPDATE,
                                                    MIN_DISTANCE_FOR_UPDATE, listener);
        }

        //Create new lastKnownLocation for getting the very first latitude and longitude in a session.
        if(lastKnownLocation == null)
            lastKnownLocation = new Location(locationProvider);
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(listener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        locationListenerEnabled = false;
        return super.onUnbind(intent);
    }

    public class UpdateDriverBinder extends Binder {
        public UpdateDriverLocationService getUpdateDriverLocationService() {
            return UpdateDriverLocationService.this;
        }
    }

    private void handleCurrentLocation() {
        // Each callback starts a new thread because the API call does network I/O, which Android
        // does not allow on the main thread.
        Thread thread = new Thread() {
            @Override
            public void run() {

                try {
                    synchronized (UpdateDriverLocationService.this) {

                        //Get current location from location listener's most recent cache
                        currentLocation = locationManager.getLastKnownLocation(locationProvider);

                        // If there is no cached fix, the previous current coordinates are kept and
                        // used again.
                        if (currentLocation != null) {
                            currentLatitude = currentLocation.getLatitude();
                            currentLongitude = currentLocation.getLongitude();
                        }

                        /**
                         * Execute the update user location API only if latitude and longitude
                         * are not null.
                         */
                        if (currentLatitude != null && currentLongitude != null) {

                            /**
                             * When the application starts and current session.
                             * lastKnownLatitude == null && lastKnownLongitude == null.
                             */
                            if (lastKnownLatitude == null && lastKnownLongitude == null) {
                                // The first fix is always sent. The baseline is set whether or not
                                // the call returned a result, so a null response is not retried.
                                SuccessJSON successJSON = API.user().updateLocationById(userId,
                                                                String.valueOf(currentLatitude),
                                                                String.valueOf(currentLongitude));
                                if (successJSON != null) {
                                    LOGD(TAG, "New driver location updated");
                                }
                                lastKnownLatitude = currentLatitude;
                                lastKnownLongitude = currentLongitude;

                            /**
                             * The driver passed through other locations and don't match the below property,
                             * (lastKnownLatitude == null && lastKnownLongitude == null).
                             */
                            } else {

                                if (!currentLatitude.equals(lastKnownLatitude) ||
                                        !currentLongitude.equals(lastKnownLongitude)) {

                                    //lastKnownLocation holds the previously reported location
                                    lastKnownLocation.setLatitude(lastKnownLatitude);
                                    // One Location object is reused as the comparison baseline.
                                    // Only its latitude and longitude are updated.
                                    lastKnownLocation.setLongitude(lastKnownLongitude);

                                    if (BetterLocationChecker.isBetterLocation(currentLocation, lastKnownLocation)) {
                                        //get the distance between the two geo locations
                                        int distanceMeters = DistanceUtil.getMetersBetweenTwoPoints(
                                                lastKnownLatitude, lastKnownLongitude,
                                                currentLatitude, currentLongitude);

                                        // Moves under 10 m are dropped without moving the
                                        // baseline, so small steps add up. Three 4 m steps in a
                                        // straight line trigger a send at the third step (12 m).
                                        if (distanceMeters >= 10) {
                                            SuccessJSON successJSON = API.user().updateLocationById(userId,
                                                            String.valueOf(currentLatitude),
                                                            String.valueOf(currentLongitude));
                                            if (successJSON != null) {
                                                LOGD(TAG, "The driver passed more than 10 meters");
                                            }
                                            // The baseline advances only after a send. If the API
                                            // call throws, these lines are skipped, and the next
                                            // fix is measured from the old point.
                                            lastKnownLatitude = currentLatitude;
                                            lastKnownLongitude = currentLongitude;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e){
                    // Any exception, including network failures, is logged and dropped. The next
                    // location change tries again.
                    LOGE(TAG, "Exception - " + e.getMessage());
                }
            }
        };
        thread.start();
    }

}
