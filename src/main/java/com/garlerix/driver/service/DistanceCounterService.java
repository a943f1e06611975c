/*
 * A bound service that sums the distance travelled from location fixes. onCreate starts
 * SmartLocation updates through the Google Play Services provider with fallback. Each fix reaches
 * onLocationUpdated, which adds the distance from the last accepted fix whenever
 * BetterLocationChecker accepts the new one. Clients bind, get the service through
 * DistanceCounterBinder and read the rounded total with getDistance. Unbinding resets the total to
 * zero and stops updates.
 */
package com.garlerix.driver.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.IBinder;

import com.garlerix.driver.service.util.BetterLocationChecker;

import io.nlopez.smartlocation.OnLocationUpdatedListener;
import io.nlopez.smartlocation.SmartLocation;
import io.nlopez.smartlocation.location.config.LocationAccuracy;
import io.nlopez.smartlocation.location.config.LocationParams;
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesWithFallbackProvider;

public class DistanceCounterService extends Service implements OnLocationUpdatedListener{

    public static final String TAG = DistanceCounterService.class.getSimpleName();

    private final IBinder binder = new DistanceCounterBinder();
    private float distanceInMeters;
    private Location lastLocation = null;

    private LocationGooglePlayServicesWithFallbackProvider provider;

    @Override
    public void onCreate() {
        startLocation();
    }

    public DistanceCounterService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        distanceInMeters = 0;
        stopLocation();
        return super.onUnbind(intent);
    }

    @Override
    public void onLocationUpdated(Location newLocation) {
        // The first fix becomes the baseline, and the check below then compares it with itself, so
        // distanceTo adds 0.
        if(lastLocation == null){
            lastLocation = newLocation;
        }
        if(lastLocation != null){
            if(BetterLocationChecker.isBetterLocation(newLocation, lastLocation)) {
                // distanceTo returns float metres. The sum keeps the fractions; getDistance rounds
                // it to whole metres.
                distanceInMeters += newLocation.distanceTo(lastLocation);
                lastLocation = newLocation;
            }
        }


    }

    //return the total trip distance
    public int getDistance(){
        // Example: a sum of 152.6 m returns 153.
        return Math.round(distanceInMeters);
    }

    public class DistanceCounterBinder extends Binder {
        /**
         * Returns the service itself, so a client bound in the same process calls getDistance
         * directly.
         */
        public DistanceCounterService getOdometer() {
            return DistanceCounterService.this;
        }
    }

    // Start SMARTLOCATION
    private void startLocation() {

        provider = new LocationGooglePlayServicesWithFallbackProvider(this);

        // Fixes are requested about every 2500 ms and only after at least 20 m of movement, so
        // smaller jitter is not summed.
        LocationParams params = new LocationParams.Builder()
                .setAccuracy(LocationAccuracy.HIGH)
                .setDistance(20)
                .setInterval(2500)
                .build();

        SmartLocation smartLocation = new SmartLocation.Builder(this).logging(true).build();
        smartLocation.location(provider).config(params).start(this);

    }

    private void stopLocation(){
        SmartLocation smartLocation = SmartLocation.with(this);
        smartLocation.location().stop();
    }
}
