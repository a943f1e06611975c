/*
 * Drives the driver's main screen. A map's car marker and camera follow fused location fixes, and
 * a Pusher channel delivers ride offers and cancellations. Each ride step (accept, arrived,
 * started, finished, cancel) is an AsyncTask that calls the drive API and then changeState on the
 * UI thread. Pusher listeners, timers and button handlers all read and write shared ride flags
 * such as driveInProcessing, secondRide, rideStarted and acceptedRide. Private files carry a ride
 * across restarts: json.txt holds an open offer, json1.txt and client.txt the accepted ride, and
 * jsonRide2.txt and client2.txt a queued second ride. On creation, an existing json1.txt makes
 * CheckDriveJSON and CheckDrive rebuild the screen from the server's view of that ride, while
 * distance and start time come back from shared preferences.
 */
package com.garlerix.driver.ui;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Property;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.backendless.Backendless;
import com.backendless.DeviceRegistration;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.garlerix.driver.R;
import com.garlerix.driver.adapter.PlaceArrayAdapter;
import com.garlerix.driver.service.DistanceCounterService;
import com.garlerix.driver.service.UpdateDriverLocationService;
import com.garlerix.driver.service.util.BetterLocationChecker;
import com.garlerix.driver.ui.dialog.PriceDialog;
import com.garlerix.driver.ui.enums.DriveModeType;
import com.garlerix.driver.ui.enums.SlideButton;
import com.garlerix.driver.ui.enums.SlideButtonListener;
import com.garlerix.driver.ui.fragment.HistoryFragment;
import com.garlerix.driver.ui.fragment.UpdateFragment;
import com.garlerix.driver.ui.fragment.WalletFragment;
import com.garlerix.driver.ui.util.AnimationUtil;
import com.garlerix.driver.ui.util.JSONParser;
import com.garlerix.driver.ui.util.LatLngInterpolator;
import com.garlerix.driver.ui.util.MathUtil;
import com.garlerix.driver.ui.util.UserUtil;
import com.garlerix.shared.api.API;
import com.garlerix.shared.api.json.DriveJSON;
import com.garlerix.shared.api.json.SuccessJSON;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.api.util.ObjectMapperUtil;
import com.garlerix.shared.api.util.StringUtil;
import com.garlerix.shared.common.AppSharedConsts.SharedService.FetchAddress;
import com.garlerix.shared.service.FetchAddressIntentService;
import com.garlerix.shared.ui.util.ToastUtils;
import com.garlerix.shared.ui.widget.RoundedImageView;
import com.garlerix.shared.util.AuthTokenUtil;
import com.garlerix.shared.util.ImageLoaderUtil;
import com.garlerix.shared.util.LogUtil;
import com.garlerix.shared.util.SharedPrefsUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionStateChange;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import static com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY;
import static com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds;
import static com.garlerix.shared.util.LogUtil.LOGD;
import static com.garlerix.shared.util.LogUtil.LOGE;
import static com.garlerix.shared.util.LogUtil.LOGI;
import static com.garlerix.shared.util.LogUtil.makeLogTag;

/**
 * Registers itself as the Google API client's connection callbacks and as the fused
 * LocationListener. onConnected starts location requests, and every fix arrives in
 * onLocationChanged.
 */
public class MainActivity extends FragmentActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Fetches a directions response for one URL built by makeURL. On the UI thread it draws the
     * response with drawPath, fits camera bounds around the drawn line and switches to route mode.
     * Every route on screen comes through here via executeLineDrawing.
     */
    private class ConnectAsyncTask extends AsyncTask<Void, Void, String> {

        String url;

        ConnectAsyncTask(String urlPass) {
            url = urlPass;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Any failure, including a network error, is only logged. The null result then skips
            // drawing in onPostExecute, which still hides the progress bar.
            JSONParser jParser = new JSONParser();
            String json = null;
            try {
                json = jParser
                        .getJSONFromUrl(url);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }
            return json;

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                drawPath(result);
                // Collects every point of the line that drawPath stored. The counter guards
                // build(), which throws IllegalStateException when no point was included, as
                // happens for an empty line.
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                if (polyLine != null) {
                    int counter = 0;
                    List<LatLng> points = polyLine.getPoints();
                    for (LatLng latlng : points) {
                        counter++;
                        builder.include(latlng);
                    }
                    if (polyLine.getPoints() != null && counter > 0) {
                        LatLngBounds bounds = builder.build();
                        // Keeps a 90-pixel margin around the route. setRouteMode animates the
                        // camera to this view and stops the camera from following the car.
                        routeCameraView = newLatLngBounds(bounds, 90);
                        setRouteMode();
                    }
                }
            }
            // The progress bar is hidden even when no route came back, so a failed lookup does not
            // leave the spinner showing.
            if (progressBar != null) {
                hideProgressBar();
            }
        }
    }

    /**
     * Compares the installed version name of a fixed package with the version on its Play Store
     * page, which Jsoup scrapes from the element marked softwareVersion. It offers an update when
     * the store version is higher.
     */
    private class CheckForUpdatesOnPlayStore extends AsyncTask<Void, Void, Void> {
        String currentVersion;
        String playStoreVersion;

        /**
         * Runs off the UI thread. Either field stays null when its lookup fails with IOException
         * or NameNotFoundException, and onPostExecute then shows nothing. The 30-second timeout
         * bounds the page fetch.
         */
        @Override
        protected Void doInBackground(Void... params) {
            try {
                currentVersion = getApplicationContext().getPackageManager().getPackageInfo("com.appcargo.driver", 0).versionName;

                playStoreVersion = Jsoup.connect("https://play.google.com/store/apps/details?id=com.appcargo.driver&hl=en")
                        .timeout(30000)
                        .userAgent("Mozilla/5.0 (Windows; U; WindowsNT 5.1; en-US; rv1.8.1.6) Gecko/20070725 Firefox/2.0.0.6")
                        .referrer("http://www.google.com")
                        .get()
                        .select("div[itemprop=softwareVersion]")
                        .first()
                        .ownText();
            } catch (final IOException e) {
                e.printStackTrace();
                LogUtil.LOGE(TAG, "Jsoup message: " + e.getMessage());
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                LogUtil.LOGE(TAG, "Package info message: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Both versions must be known. The comparison uses the numeric form from value, so
            // "1.10" (value 110) counts as newer than "1.9" (value 109).
            if (currentVersion != null && playStoreVersion != null && value(currentVersion) < value(playStoreVersion)) {

                String content = getResources().getString(R.string.update_question) + " " + playStoreVersion;
                MaterialDialog alertDialog = new MaterialDialog.Builder(MainActivity.this)
                        .typeface("Titillium-Semibold.otf", "Titillium-Regular.otf")
                        .theme(Theme.LIGHT)
                        .titleColorRes(R.color.joyride_blue)
                        .title(R.string.update_question_title)
                        .content(content)
                        .positiveColorRes(R.color.dark_text)
                        .positiveText(R.string.ok)
                        .negativeColorRes(R.color.dark_text)
                        .negativeText(R.string.cancel)
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                final String appPackageName = getPackageName();
                                try {
                                    // Tries the store app first. When no activity handles market
                                    // links, ActivityNotFoundException falls back to the store's
                                    // web page in a browser.
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                } catch (android.content.ActivityNotFoundException anfe) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                }
                            }
                        })
                        .buttonsGravity(GravityEnum.CENTER)
                        .build();
                // The check runs after a network wait, by which time the activity may be
                // finishing; a dialog shown then would have no valid window.
                if (!isFinishing() && alertDialog != null) alertDialog.show();

            }
        }

        // Each dot-separated part counts as two decimal digits, e.g. "1.2.3" -> 10203
        private long value(final String string) {
            String s = string.trim();
            long l;
            // Splits at the last dot and recurses on the left part, so "1.2.3" becomes
            // value("1.2") * 100 + 3. A part of 100 or more spills into the part before it:
            // "1.100" gives 200, the same as "2.0". Long.valueOf throws NumberFormatException for
            // any part that is not a plain integer, such as the empty part in "1..2".
            if (s.contains(".")) {
                int index = s.lastIndexOf(".");
                l = value(s.substring(0, index)) * 100 + value(s.substring(index + 1));
            } else {
                l = Long.valueOf(s);
            }
            return l;
        }
    }

    /**
     * Runs one frame of the waiting-rider animation. It sleeps 500 ms off the UI thread, then
     * swaps which rider marker is visible and schedules the next frame. executeChangeMarkerTask
     * schedules a frame only while isRiderWaiting holds, so clearing that flag ends the loop.
     */
    class ChangeMarkerTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                Thread.sleep(500);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "ChangeMarkerTask Exception: " + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Cycles the index through the markers: with five icons, index 4 moves to (4 + 1) % 5
            // = 0. cancel(true) from removeClientLineAndStopMarkerAnimation interrupts the sleep.
            // A cancelled AsyncTask calls onCancelled instead of this method, so the cycle stops.
            riderMarker[riderMarkerIterator].setVisible(false);
            riderMarkerIterator = (riderMarkerIterator + 1) % riderMarker.length;
            riderMarker[riderMarkerIterator].setVisible(true);
            executeChangeMarkerTask();
        }
    }


    /**
     * Asks the server for the ride in driveId after CheckDriveJSON has reloaded it from json1.txt,
     * then moves the screen to the step the server reports. If the ride is not accepted by this
     * driver, its files are deleted. A failed request changes nothing.
     */
    public class CheckDrive extends AsyncTask<Void, Void, DriveJSON> {

        @Override
        protected DriveJSON doInBackground(Void... params) {
            DriveJSON checkDrive = null;
            try {
                checkDrive = API.drive().checkDrive(String.valueOf(driveId));
            } catch (Exception e) {
                LogUtil.LOGD(TAG, "Get drive error");
            }
            return checkDrive;
        }

        @Override
        protected void onPostExecute(DriveJSON checkDrive) {
            if (checkDrive != null) {
                // The conditions below unbox these Booleans. The response must therefore carry
                // accepted, arrived, canceled and finished, and also startedAt once arrived is
                // true.
                Boolean accepted = checkDrive.getAccepted();
                Boolean arrived = checkDrive.getArrived();
                String started = checkDrive.getStartedAt();
                Boolean canceled = checkDrive.getCanceled();
                Boolean finished = checkDrive.getFinished();
                Long driverId = checkDrive.getDriverId();
                long userId = SharedPrefsUtil.getUserId(MainActivity.this);
                LogUtil.LOGD(TAG, "USER ID:  " + String.valueOf(userId));
                // driverId is a Long compared with a long, so it is unboxed and compared by value,
                // not by reference.
                if (accepted && driverId == userId) {
                    // Not yet at the pickup: restores the rider markers and, if a car position is
                    // already known, the route from the car to the pickup.
                    if (!arrived && !canceled) {
                        driveInProcessing = true;
                        changeState(DRIVING_TO_CLIENT);
                        if (myLatLng != null && fromLocation != null)
                            executeLineDrawing(myLatLng, fromLocation);
                        showClientMarker(fromLocation);
                    } else if (arrived && !canceled && !finished && started.equals("0000-00-00 00:00:00")) {
                        changeState(ARRIVED_TO_DESTINATION);
                        removeClientLineAndStopMarkerAnimation();
                        driveInProcessing = true;
                    } else if (arrived && !canceled && !finished && !started.equals("0000-00-00 00:00:00")) {
                        driveInProcessing = true;
                        // The ride was already running. Instead of resuming at once, a continue
                        // button waits for the driver, and its click restarts distance counting
                        // from the saved values.
                        continueRide.setVisibility(View.VISIBLE);
                        continueRide.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Reads the last values saved by distanceCounterRunnable and
                                // DriveStartedTask. The saved distance becomes an offset added to
                                // the new service reading. startTime goes back to the original
                                // start, so handleSlide still measures the whole ride.
                                mDistanceBeforeCrash = SharedPrefsUtil.read(MainActivity.this).getInt("RIDE_DISTANCE", 0);
                                startTime = SharedPrefsUtil.read(MainActivity.this).getLong("RIDE_MINUTES", 0);
                                drivingClient = true;
                                if (!boundToDistanceCounterService) {
                                    Intent intentBoundToDistanceService = new Intent(
                                            MainActivity.this,
                                            DistanceCounterService.class);
                                    bindService(intentBoundToDistanceService,
                                            connectionToDistanceCounterService, Context.BIND_AUTO_CREATE);
                                    // The flag is set right after bindService so a second click
                                    // does not bind twice. onServiceConnected sets it again when
                                    // the binder arrives.
                                    boundToDistanceCounterService = true;
                                }
                                // A fresh Handler on the main thread. The runnable reposts itself
                                // every 3 seconds from here on.
                                distanceCounterHandler = new Handler();
                                distanceCounterHandler.post(distanceCounterRunnable);
                                changeState(PERFORMING_RIDE);
                                if (toLocation != null) {
                                    executeLineDrawing(fromLocation, toLocation);
                                    showDestinationMarker(toLocation);
                                }
                            }
                        });
                    } else if (arrived && !canceled && finished) {
                        // Finished on the server: drops json1.txt and client.txt so the next start
                        // does not try to restore this ride.
                        RemoveJSONFile();
                        changeState(AVAILABLE);
                        driveInProcessing = false;
                    }
                } else {
                    // The ride is not accepted, or another driver holds it, so its saved files are
                    // dropped.
                    RemoveJSONFile();
                }
            }

        }
    }


    /**
     * Accepts the open offer on the server, for driveId or, when secondRide is set, for the queued
     * driveId2. For a first ride it stores and shows the client and enters DRIVING_TO_CLIENT; a
     * refusal resets the ride and explains why in a dialog. For a second ride it stores that
     * client in client2.txt and redraws the route of the ride in progress.
     */
    public class DriveAcceptTask extends AsyncTask<Void, Void, SuccessJSON> {

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON accept = null;
            try {
                if (secondRide) {
                    accept = API.drive().accept(driveId2, String.valueOf(SharedPrefsUtil.getUserId(MainActivity.this)));
                } else {
                    accept = API.drive().accept(driveId, String.valueOf(SharedPrefsUtil.getUserId(MainActivity.this)));
                }
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }
            return accept;
        }

        protected void onPostExecute(SuccessJSON drive) {
            if (!secondRide) {
                if (drive != null && drive.getSuccess() != null && drive.getSuccess()) {
                    client = drive.getData();
                    try {
                        String filename = "client.txt";
                        // Writes the client as JSON to client.txt, which CheckDriveJSON reads
                        // after a restart to show the name and photo again. A write failure is
                        // only printed, and the accepted ride goes on.
                        String text = ObjectMapperUtil.getObjectMapper().writeValueAsString(client);
                        FileOutputStream fos = openFileOutput(filename, Activity.MODE_PRIVATE);
                        fos.write(text.getBytes());
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Success can come without client data. The name then reads as unavailable and
                    // the photo falls back to the default account icon.
                    if (client != null) {
                        txtName.setText(getString(R.string.client_name) + " " + client.getFirstName() + " " + client.getLastName());
                        if (client.getImage() != null && !client.getImage().equals("")) {
                            LogUtil.LOGD(TAG, "Slika: " + client.getImage());
                            ImageLoader.getInstance().displayImage(client.getImage(), img_client);
                        }
                    } else {
                        txtName.setText(getString(R.string.client_name_unavailable));
                        img_client.setImageResource(R.drawable.ic_account);
                    }
                    changeState(DRIVING_TO_CLIENT);
                    driveInProcessing = true;
                    firstRide = true;
                } else if (drive != null && drive.getMessage() != null) {
                    driveInProcessing = false;
                    acceptedRide = false;
                    removeClientLineAndStopMarkerAnimation();
                    RemoveJSONFile();
                    RemoveOfferJSONFile();
                    changeState(AVAILABLE);
                    if (!isFinishing()) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                        // Picks the title from the server's message text: an exact match for a
                        // user cancellation, and substring matches for an expired offer or a ride
                        // already taken. Any other message leaves the dialog without a title.
                        if (drive.getMessage().equals("User canceled the ride request!")) {
                            alert.setTitle(R.string.user_canceled_req);
                        } else if (drive.getMessage().contains("Offer has expired")) {
                            alert.setTitle(R.string.ride_already_accepted);
                        } else if (drive.getMessage().contains("Drive already")) {
                            alert.setTitle(R.string.ride_already_accepted);
                        }
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                changeState(AVAILABLE);
                                driveInProcessing = false;
                            }
                        });
                        alert.show();
                        firstRide = false;
                    }
                } else {
                    // No response, or no message: only a toast, with the ride reset and its files
                    // removed. The screen state is not changed here.
                    ToastUtils.showToast(MainActivity.this, R.string.driver_finish_problem);
                    acceptedRide = false;
                    driveInProcessing = false;
                    removeClientLineAndStopMarkerAnimation();
                    RemoveJSONFile();
                    RemoveOfferJSONFile();
                }
            } else {
                // Second ride: only a success is handled, and a failed accept leaves everything as
                // it was.
                if (drive != null && drive.getSuccess() != null && drive.getSuccess()) {
                    client = drive.getData();
                    // Clears the pickup markers and line, then redraws the route of the ride in
                    // progress to its destination. The client field now holds the second client,
                    // whose data is saved to client2.txt for checkSecondRide.
                    removeClientLineAndStopMarkerAnimation();
                    try {
                        String filename = "client2.txt";
                        String text = ObjectMapperUtil.getObjectMapper().writeValueAsString(client);
                        LogUtil.LOGD(TAG, "klijent2: " + text);
                        FileOutputStream fos = openFileOutput(filename, Activity.MODE_PRIVATE);
                        fos.write(text.getBytes());
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (toLocation != null) {
                        executeLineDrawing(myLatLng, toLocation);
                        showDestinationMarker(toLocation);
                    }
                }
            }
        }
    }


    /**
     * Tells the server the car has reached the pickup. isProcessing blocks a second request while
     * this one runs, and the button stays unclickable until the result arrives.
     */
    public class DriveArrivedTask extends AsyncTask<Void, Void, SuccessJSON> {

        protected void onPreExecute() {
            // The button stays unclickable until the response restores it.
            arrivedToDestinationBtn.setClickable(false);
        }

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON driveArrived = null;
            try {
                // ShowProgressBar posts to the UI thread, which is why it can be called from this
                // background method. processing is raised before the request so the button
                // handlers reject repeats.
                ShowProgressBar();
                processing = true;
                driveArrived = API.drive().arrived(driveId);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "PusherDisconnectTask Exception: " + e.getMessage());
            }
            return driveArrived;
        }

        protected void onPostExecute(SuccessJSON drive) {

            if (drive != null && drive.getSuccess() != null && drive.getSuccess()) {
                processing = false;
                hideProgressBar();
                arrivedToDestinationBtn.setClickable(true);
                changeState(ARRIVED_TO_DESTINATION);
                // Takes the pickup point as the car position until the next location fix replaces
                // it, so any route drawn before then starts at the pickup.
                myLatLng = fromLocation;
                removeClientLineAndStopMarkerAnimation();
                driveInProcessing = true;
                arrivedToDestinationBtn.setClickable(true);
            } else {
                // A null or unsuccessful result means the call failed. The screen stays in the
                // driving-to-client state so the driver can retry.
                processing = false;
                hideProgressBar();
                arrivedToDestinationBtn.setClickable(true);
                changeState(DRIVING_TO_CLIENT);
                ToastUtils.showToast(MainActivity.this, R.string.driver_finish_problem);
                arrivedToDestinationBtn.setClickable(true);
            }
        }
    }

    /**
     * Closes the ride on the server with the minutes, distance and final coordinates that
     * handleSlide recorded. Success also requires a currency in the reply. It resets every ride
     * counter and flag, clears the saved ride, shows the fare in PriceDialog and then promotes any
     * queued second ride.
     */
    public class DriveFinishedTask extends AsyncTask<Void, Void, SuccessJSON> {

        protected void onPreExecute() {
            sb.setEnabled(false);
        }

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON driveFinished = null;
            try {
                ShowProgressBar();
                processing = true;
                // totalDriveTime is in whole minutes. mDistance is the DistanceCounterService
                // count plus any restored offset. finalLat and finalLng are the car position at
                // the moment of the slide.
                driveFinished = API.drive().finished(driveId, totalDriveTime, mDistance, finalLat, finalLng);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }
            return driveFinished;
        }

        protected void onPostExecute(final SuccessJSON drive) {
            // A reply with success but no currency goes to the failure branch.
            if (drive != null && drive.getSuccess() != null && drive.getSuccess() && drive.getCurrency() != null) {
                sb.setEnabled(true);
                hideProgressBar();
                processing = false;
                driveInProcessing = false;
                startTime = 0;
                totalDriveTime = 0;
                mDistance = 0;
                mDistanceBeforeCrash = 0;
                distanceInMetersByGoogleApiClient = 0;
                lastLocationByGoogleApiClient = null;
                acceptedRide = false;
                rideStarted = false;
                acceptedSecondRide = false;
                changeState(AVAILABLE);
                RemoveJSONFile();
                if (polyLine != null && polyLine.isVisible()) {
                    polyLine.remove();
                }
                removeDestinationMarker();
                // Removes the saved distance and start time so a later restart does not resume
                // this ride.
                SharedPrefsUtil.write(MainActivity.this).remove("RIDE_DISTANCE").commit();
                SharedPrefsUtil.write(MainActivity.this).remove("RIDE_MINUTES").commit();
                // onPostExecute already runs on the UI thread, so runOnUiThread runs the dialog
                // code at once instead of queueing it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PriceDialog priceDialog = new PriceDialog();
                        priceDialog.showDialog(MainActivity.this, drive.getMessage(), drive.getCurrency(), drive.getPayment_method());
                    }
                });

                // Runs after the reset to AVAILABLE, so a queued second ride found in
                // jsonRide2.txt can move the screen straight to DRIVING_TO_CLIENT.
                checkSecondRide();

            } else {
                hideProgressBar();
                sb.setEnabled(true);
                processing = false;
                ToastUtils.showLongToast(MainActivity.this, R.string.driver_finish_problem);
            }
        }
    }

    /**
     * Tells the server the client is on board. On success it records the start time, starts
     * distance counting through DistanceCounterService and a 3-second runnable, and draws the
     * route from the pickup to the destination.
     */
    public class DriveStartedTask extends AsyncTask<Void, Void, SuccessJSON> {

        protected void onPreExecute() {
            pickedUpClientBtn.setClickable(false);
        }

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON driveStarted = null;
            try {
                processing = true;
                ShowProgressBar();
                driveStarted = API.drive().started(driveId);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }
            return driveStarted;
        }

        protected void onPostExecute(SuccessJSON drive) {
            // Three outcomes: an explicit failure from the server, a success, or no usable reply.
            // Both failure paths return to ARRIVED_TO_DESTINATION so the pickup step can be
            // repeated.
            if (drive != null && drive.getSuccess() != null && !drive.getSuccess()) {
                processing = false;
                pickedUpClientBtn.setClickable(false);
                hideProgressBar();
                ToastUtils.showLongToast(MainActivity.this, "There was a problem with server!");
                changeState(ARRIVED_TO_DESTINATION);

            } else if (drive != null && drive.getSuccess() != null && drive.getSuccess()) {
                processing = false;
                pickedUpClientBtn.setClickable(true);
                hideProgressBar();
                drivingClient = true;
                // Stores the start as System.currentTimeMillis(). handleSlide subtracts it from
                // the end time, and CheckDrive reads the same key back after a restart.
                startTime = System.currentTimeMillis();
                SharedPrefsUtil.write(MainActivity.this).putLong("RIDE_MINUTES", startTime).commit();

                LogUtil.LOGD(TAG, "MINUTES " + SharedPrefsUtil.read(MainActivity.this).getLong("RIDE_MINUTES", -1));

                changeState(PERFORMING_RIDE);
                rideStarted = true;

                // Binds once. The flag is raised immediately so repeated starts skip binding while
                // the connection is still pending.
                if (!boundToDistanceCounterService) {
                    Intent intentBoundToDistanceService = new Intent(
                            MainActivity.this,
                            DistanceCounterService.class);
                    bindService(intentBoundToDistanceService,
                            connectionToDistanceCounterService, Context.BIND_AUTO_CREATE);
                    boundToDistanceCounterService = true;
                }
                // Starts the 3-second loop that copies the service distance into mDistance and
                // saves it.
                distanceCounterHandler = new Handler();
                distanceCounterHandler.post(distanceCounterRunnable);

                if (toLocation != null) {
                    executeLineDrawing(fromLocation, toLocation);
                    showDestinationMarker(toLocation);
                }

            } else {
                processing = false;
                pickedUpClientBtn.setClickable(true);
                hideProgressBar();
                ToastUtils.showLongToast(MainActivity.this, "There was a problem, try again!");
                changeState(ARRIVED_TO_DESTINATION);
            }

        }
    }

    /**
     * Cancels the ride on the driver's side with a reason id. The id is the chosen list position
     * plus one, so the first reason in the list sends 1.
     */
    public class DriverCancelTask extends AsyncTask<Void, Void, SuccessJSON> {
        private int reasonId;

        public DriverCancelTask(int reasonId) {
            this.reasonId = reasonId;
        }

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON driverCancel = null;
            try {
                ShowProgressBar();
                driverCancel = API.drive().driverCancel(driveId, reasonId);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }
            return driverCancel;
        }

        protected void onPostExecute(SuccessJSON drive) {
            // Success drops the saved ride and the rider markers and returns to AVAILABLE. Failure
            // only shows a toast and keeps the ride.
            if (drive != null && drive.getSuccess() != null && drive.getSuccess()) {
                acceptedRide = false;
                driveInProcessing = false;
                RemoveJSONFile();
                removeClientLineAndStopMarkerAnimation();
                changeState(AVAILABLE);
                hideProgressBar();
            } else {
                hideProgressBar();
                ToastUtils.showToast(MainActivity.this, R.string.driver_finish_problem);
            }
        }
    }

    /**
     * Marks the driver as online ("1") when the screen is created. The reply is not inspected;
     * only the progress bar is hidden.
     */
    public class DriverStatusTaskLogin extends AsyncTask<Void, Void, SuccessJSON> {

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON loginTask = null;
            try {
                Long userId = SharedPrefsUtil.getUserId(MainActivity.this);
                loginTask = API.user().updateStatusById(userId, "1");
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
                loginTask = null;
            }
            return loginTask;
        }

        protected void onPostExecute(SuccessJSON loginTask) {
            hideProgressBar();
        }
    }

    /**
     * Marks the driver offline ("0") and logs out only when the server confirms. Otherwise the
     * session stays and a toast reports the problem.
     */
    public class DriverStatusTaskLogout extends AsyncTask<Void, Void, SuccessJSON> {

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON logoutTask = null;
            try {
                Long userId = SharedPrefsUtil.getUserId(MainActivity.this);
                logoutTask = API.user().updateStatusById(userId, "0");
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
                logoutTask = null;
            }
            return logoutTask;
        }

        protected void onPostExecute(SuccessJSON logout) {
            if (logout != null && logout.getSuccess() != null && logout.getSuccess()) {
                logout();
            } else {
                ToastUtils.showLongToast(MainActivity.this, R.string.driver_finish_problem);
            }
        }
    }

    /**
     * Marks the driver online again from the availability button. A missing reply, an explicit
     * failure and a reply without a success flag each only show a toast. A confirmed success
     * starts location reporting.
     */
    public class DriverStatusTaskStartTracking extends AsyncTask<Void, Void, SuccessJSON> {

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON startTracking = null;
            try {
                ShowProgressBar();
                Long userId = SharedPrefsUtil.getUserId(MainActivity.this);
                startTracking = API.user().updateStatusById(userId, "1");
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }
            return startTracking;
        }

        protected void onPostExecute(SuccessJSON startTracking) {
            if (startTracking == null) {
                hideProgressBar();
                ToastUtils.showLongToast(MainActivity.this, R.string.driver_finish_problem);
            } else if (startTracking.getSuccess() != null && !startTracking.getSuccess()) {
                hideProgressBar();
                ToastUtils.showLongToast(MainActivity.this, R.string.driver_finish_problem);
            } else if (startTracking.getSuccess() == null) {
                hideProgressBar();
                ToastUtils.showLongToast(MainActivity.this, R.string.driver_finish_problem);
            } else {
                hideProgressBar();
                // Turns tracking and camera following back on, binds UpdateDriverLocationService
                // once, and locks map scrolling so the camera stays on the car.
                trackingServiceRunning = true;
                updateCameraWithMyLatLng = true;
                String message = getResources().getString(R.string.location_tracking_started);
                ToastUtils.showToast(MainActivity.this, message);
                if (!boundToUpdateDriverLocationService) {
                    Intent intentBoundToUpdateDriver = new Intent(
                            MainActivity.this,
                            UpdateDriverLocationService.class);
                    bindService(intentBoundToUpdateDriver,
                            connectionToUpdateDriverLocationService, Context.BIND_AUTO_CREATE);
                    boundToUpdateDriverLocationService = true;
                }
                googleMap.getUiSettings().setScrollGesturesEnabled(false);
                // AVAILABLE and CLOSED are both 0, so this puts availableState back to CLOSED, and
                // the next click on the availability button runs DriverStatusTaskStopTracking.
                availableState = AVAILABLE;
                changeState(AVAILABLE);
                userAvailabilityBtn.setBackgroundResource(R.drawable.user_action_on);
            }
        }
    }

    /**
     * Marks the driver offline from the availability button. Unlike the start task, it treats a
     * reply whose success flag is null as a success.
     */
    public class DriverStatusTaskStopTracking extends AsyncTask<Void, Void, SuccessJSON> {

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON stopTracking = null;
            try {
                ShowProgressBar();
                Long userId = SharedPrefsUtil.getUserId(MainActivity.this);
                stopTracking = API.user().updateStatusById(userId, "0");
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }
            return stopTracking;
        }

        protected void onPostExecute(SuccessJSON stopTracking) {
            if (stopTracking == null) {
                hideProgressBar();
                ToastUtils.showLongToast(MainActivity.this, R.string.driver_finish_problem);
            } else if (stopTracking.getSuccess() != null && !stopTracking.getSuccess()) {
                hideProgressBar();
                ToastUtils.showLongToast(MainActivity.this, R.string.driver_finish_problem);
            } else {
                hideProgressBar();
                trackingServiceRunning = false;
                String message = getResources().getString(R.string.location_tracking_stopped);
                ToastUtils.showToast(MainActivity.this, message);
                // NOT_AVAILABLE only records the state; the buttons of the previous state stay as
                // they were.
                changeState(NOT_AVAILABLE);
                userAvailabilityBtn.setBackgroundResource(R.drawable.user_action_off);
                if (boundToUpdateDriverLocationService) {
                    unbindService(connectionToUpdateDriverLocationService);
                    boundToUpdateDriverLocationService = false;
                }
                googleMap.getUiSettings().setScrollGesturesEnabled(true);
                // OPENED is 1, so the next click on the availability button runs
                // DriverStatusTaskStartTracking.
                availableState = OPENED;
            }
        }
    }


    /**
     * Limits how long an offer stays open. It is created with 12000 ms and 1000 ms ticks, so the
     * panel closes 12 seconds after the offer arrives whether or not the driver answered. onTick
     * does nothing.
     */
    public class OfferTimer extends CountDownTimer {

        public OfferTimer(long start, long interval) {
            super(start, interval);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // An unanswered offer frees the driver for the next one; an accepted ride keeps
            // driveInProcessing set.
            if (!acceptedRide) {
                driveInProcessing = false;
            }

            AnimationUtil.getHideToTopAnimator(newRideContainer).start();
            // isRiderWaiting is set when the driver accepts a first ride, so its pickup markers
            // and line survive the timeout. Otherwise they are removed.
            if (!isRiderWaiting) {
                removeClientLineAndStopMarkerAnimation();
            }
            // A second offer that was not accepted loses its saved data. The open offer file is
            // always dropped and the alarm stopped.
            if (!acceptedSecondRide) {
                RemoveSecondRideJSONFile();
            }
            RemoveOfferJSONFile();
            notificationSoundStop();

            // During a running ride, the marker removal above may have taken the route away, so it
            // is drawn again from the car to the destination.
            if (rideStarted) {
                if (toLocation != null) {
                    executeLineDrawing(myLatLng, toLocation);
                }
            }
        }
    }

    /**
     * Creates a new Pusher client, subscribes to this driver's channel and connects. It runs again
     * when the current client disconnects, unless PusherDisconnectTask closed it.
     */
    class PusherConnectTask extends AsyncTask<Void, Void, Void> {

        /**
         * Runs on a background thread. The listeners below reach views only through runOnUiThread.
         */
        protected Void doInBackground(Void... urls) {
            try {
                // -Drideapp.pusher=host:port points the client at that host, unencrypted.
                String pusherHost = System.getProperty("rideapp.pusher");
                final Pusher replaced = mPusher;
                // With the property set, the value is split at the colon into host and WebSocket
                // port, so "h:6001" gives host "h" and port 6001. A value without a port makes the
                // index or the parse fail, and the outer catch reports that with a toast.
                mPusher = pusherHost == null ? new Pusher("YOUR_PUSHER_APP_KEY")
                        : new Pusher("YOUR_PUSHER_APP_KEY", new PusherOptions().setEncrypted(false)
                        .setHost(pusherHost.split(":")[0]).setWsPort(Integer.parseInt(pusherHost.split(":")[1])));
                final Pusher client = mPusher;
                // The client this one replaces is closed, so no event arrives twice.
                if (replaced != null) {
                    replaced.disconnect();
                }
                // Channels are bound only for a positive user id. Without one, the client still
                // connects but receives no events.
                long driverId = SharedPrefsUtil.getUserId(MainActivity.this);
                if (driverId > 0 && mPusher != null) {
                    LOGI(TAG, "Driver pusher channel: driver_" + driverId);
                    // The channel name is the prefix plus the id, so user 42 listens on
                    // "driver_42".
                    Channel driverChannel = mPusher.subscribe("driver_" + driverId);

                    // Offers arrive here. With no ride in progress, the event becomes the open
                    // offer. With a ride in progress and no second ride taken, it becomes the
                    // queued second offer. With a second ride already taken, the outer test passes
                    // but neither inner branch runs, so the offer is dropped.
                    driverChannel.bind("drive-request", new SubscriptionEventListener() {
                        @Override
                        public void onEvent(String channelName, String eventName, final String eventData) {
                            try {
                                final DriveJSON drive = ObjectMapperUtil.getObjectMapper().readValue(eventData, DriveJSON.class);
                                if (drive != null) {
                                    if (!driveInProcessing || secondRide) {
                                        if (!driveInProcessing) {
                                            // Stops the camera from following the car so it does
                                            // not pull away from the offer view set by
                                            // openNewRideDialog.
                                            updateCameraWithMyLatLng = false;
                                            fromLocation = new LatLng(drive.getLat(), drive.getLng());
                                            toLocation = new LatLng(drive.getDestinationLat(), drive.getDestinationLng());
                                            LogUtil.LOGD(TAG, drive.getDestination());
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    openNewRideDialog(drive.getLocation(), drive.getDestination());
                                                }
                                            });
                                            // driveId switches to the offered ride before any
                                            // answer, and receipt is reported to the server. The
                                            // raw event text goes to json.txt, which Copy turns
                                            // into json1.txt only when the driver accepts.
                                            driveId = drive.getId().toString();
                                            new ReceivedInvite(String.valueOf(SharedPrefsUtil.getUserId(MainActivity.this)), driveId).execute();
                                            String filename = "json.txt";
                                            // An IOException from these file writes is caught
                                            // below and only logged; by then the offer dialog is
                                            // already posted.
                                            FileOutputStream fos = openFileOutput(filename, Activity.MODE_PRIVATE);
                                            fos.write(eventData.getBytes());
                                            fos.close();
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Each offer starts a fresh 12-second timer and the
                                                    // alarm tone. OfferTimer.onFinish closes the panel
                                                    // when the time runs out.
                                                    offerTimer = new OfferTimer(12000, 1000);
                                                    offerTimer.start();
                                                    notificationSound();
                                                }
                                            });
                                        }
                                    } else if (driveInProcessing && !secondRide) {
                                        // A second offer keeps fromLocation and toLocation of the
                                        // current ride, so the route on screen stays. Only
                                        // driveId2 and jsonRide2.txt describe the new request.
                                        driveId2 = drive.getId().toString();
                                        String filename = "jsonRide2.txt";
                                        FileOutputStream fos = openFileOutput(filename, Activity.MODE_PRIVATE);
                                        fos.write(eventData.getBytes());
                                        fos.close();
                                        new ReceivedInvite(String.valueOf(SharedPrefsUtil.getUserId(MainActivity.this)), driveId2).execute();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                offerTimer = new OfferTimer(12000, 1000);
                                                offerTimer.start();
                                                notificationSound();
                                            }
                                        });

                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                openNewRideDialog(drive.getLocation(), drive.getDestination());
                                            }
                                        });
                                    }
                                }
                            } catch (IOException e) {
                                LogUtil.LOGE(TAG, "IOException " + e.getMessage());
                            }
                            LOGI(TAG,
                                    "Received " + eventData + " for event '" + eventName + "' on channel '" + channelName + "'.");
                        }
                    });


                    // The listener does not check which ride a cancellation names. Before the ride
                    // has started, it cancels the current ride. Once a ride is running, it is
                    // taken as the second client cancelling, which clears secondRide and
                    // jsonRide2.txt.
                    driverChannel.bind("drive-canceled", new SubscriptionEventListener() {
                        @Override
                        public void onEvent(String channelName, String eventName, final String eventData) {
                            if (!rideStarted) {
                                driveInProcessing = false;
                                acceptedRide = false;
                                RemoveJSONFile();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notificationSoundStop();
                                        // switchActionState toggles the profile menu, so the
                                        // menu's visibility after a cancellation depends on
                                        // whether it was open.
                                        switchActionState();
                                        drivingClient = false;
                                        removeClientLineAndStopMarkerAnimation();
                                        if (!isFinishing()) {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                            alert.setTitle("User canceled ride!");
                                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    changeState(AVAILABLE);
                                                }
                                            });
                                            alert.show();
                                        }
                                        // Moves to AVAILABLE right away. The OK button's later
                                        // call to changeState returns early because the state is
                                        // already AVAILABLE.
                                        changeState(AVAILABLE);
                                    }
                                });
                                LOGI(TAG,
                                        "Received " + eventData + " for event '" + eventName + "' on channel '" + channelName + "'.");
                            } else {
                                secondRide = false;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notificationSoundStop();
                                        if (!isFinishing()) {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                            alert.setTitle("Second client canceled ride!");
                                            alert.setPositiveButton("OK", null);
                                            alert.show();
                                        }
                                    }
                                });
                                RemoveSecondRideJSONFile();
                            }
                        }
                    });

                }
                // Reconnects by starting a whole new task whenever the current client becomes
                // DISCONNECTED. A client that was replaced or closed on purpose is not current.
                mPusher.connect(new ConnectionEventListener() {
                    @Override
                    public void onConnectionStateChange(ConnectionStateChange change) {

                        // Compares the state by its name. Any DISCONNECTED state of the current
                        // client, including one after the network drops, starts a new
                        // PusherConnectTask.
                        if (String.valueOf(change.getCurrentState()).equals("DISCONNECTED")) {
                            LogUtil.LOGD(TAG, "State changed to " + change.getCurrentState()
                                    + " from " + change.getPreviousState());
                            // client is the instance this task created. After PusherDisconnectTask
                            // has cleared mPusher, or a newer task has replaced it, the old
                            // client's disconnect no longer matches and starts nothing.
                            if (client == mPusher) {
                                new PusherConnectTask().execute();
                            }

                        } else if (String.valueOf(change.getCurrentState()).equals("CONNECTED")) {
                            LogUtil.LOGD(TAG, "State changed to " + change.getCurrentState()
                                    + " from " + change.getPreviousState());
                        }
                    }

                    @Override
                    public void onError(String message, String code, Exception e) {
                        // Errors are only printed. Recovery relies on the DISCONNECTED state
                        // change above or on the connectivity receiver.
                        System.out.println("There was a problem connecting!");
                    }
                });
            } catch (Exception e) {
                // Any failure, such as a bad host property, ends with no connection and a toast.
                LogUtil.LOGE(TAG, "PusherConnectTask Exception: " + e.getMessage());
                ToastUtils.showLongToast(MainActivity.this, "Error. Can't connect to Pusher.");
            }
            return null;
        }

    }

    /**
     * Closes the current Pusher client from a background thread. logout and onDestroy start it.
     */
    class PusherDisconnectTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... urls) {
            try {
                if (mPusher != null) {
                    // Cleared first, so that the listener takes this for no lost connection.
                    Pusher closing = mPusher;
                    mPusher = null;
                    closing.disconnect();
                }
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "PusherDisconnectTask Exception: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Receives the result of FetchAddressIntentService, sent back through the receiver extra that
     * startIntentService sets. It is built with a Handler created on the main thread in onCreate,
     * so onReceiveResult runs there and can touch views.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {

            // Display the address string sent from the intent service.
            if (resultCode == FetchAddress.SUCCESS_RESULT) {
                // Other codes leave the field unchanged.
                addressLine = resultData.getString(FetchAddress.ADDRESS_LINE);
                // An address never overwrites the field while it has focus, so text the driver is
                // typing is kept.
                if (!autoCompleteTextView.hasFocus()) {
                    autoCompleteTextView.setText(addressLine);
                    // Passes false to the view's window-focus handler and hides the cursor so the
                    // filled text shows without an editing cursor. The address is also kept as
                    // destinationLocationAddress.
                    autoCompleteTextView.onWindowFocusChanged(false);
                    autoCompleteTextView.setCursorVisible(false);
                    destinationLocationAddress = addressLine;
                }
            }

        }
    }

    /**
     * Sends the current car position to the server once. setMyLocation starts it when the car
     * marker is first created. myLatLng must be set, or the NullPointerException is caught and
     * only logged.
     */
    public class UpdateLocationTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                API.user().updateLocationById(SharedPrefsUtil.getUserId(MainActivity.this),
                        String.valueOf(myLatLng.latitude),
                        String.valueOf(myLatLng.longitude));
                LOGI(TAG, "Location Updated: lat=" + myLatLng.latitude + " long=" + myLatLng.longitude);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
            }
            return null;
        }
    }

    /**
     * Screen states for changeState. AVAILABLE shares 0 with CLOSED and ON, but each constant is
     * compared only with its own field: state, availableState or actionState.
     */
    public static final int DRIVING_TO_CLIENT = 1;
    public static final int ARRIVED_TO_DESTINATION = 2;
    public static final int PERFORMING_RIDE = 3;

    public static final int AVAILABLE = 0;
    /**
     * NOT_AVAILABLE is set only after tracking stops. changeState records it without changing any
     * view.
     */
    public static final int NOT_AVAILABLE = 4;

    /**
     * Values of availableState. CLOSED means location tracking is on and the availability button
     * stops it; OPENED means tracking is off and the button starts it.
     */
    public static final int CLOSED = 0;
    public static final int OPENED = 1;

    /**
     * Fused location requests ask for a fix every 3000 ms and accept fixes as often as every 1000
     * ms.
     */
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 3000;
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 3;

    /**
     * Values of actionState. ON means the profile menu buttons are hidden; OFF means they are
     * shown.
     */
    public static final int ON = 0;
    public static final int OFF = 1;
    /**
     * Bundle keys written in onSaveInstanceState and read back in updateValuesFromBundle.
     */
    protected static final String REQUESTING_LOCATION_UPDATES_KEY = "requesting-location-updates-key";
    protected static final String LOCATION_KEY = "location-key";
    protected static final String LAST_UPDATED_TIME_STRING_KEY = "last-updated-time-string-key";
    private static final String TAG = makeLogTag("MainActivity");
    private static final int GOOGLE_API_CLIENT_ID = 0;
    /**
     * Request code passed to startResolutionForResult when Google Play services offers a
     * resolution.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Five frames of the waiting-rider animation. The array length also sizes riderMarker.
     */
    private static final int[] riderMarkerRes = new int[]{
            R.drawable.ic_user_00, R.drawable.ic_user_01, R.drawable.ic_user_02, R.drawable.ic_user_03, R.drawable.ic_user_04
    };
    /**
     * Assigned to destination in onCreate.
     */
    private static final LatLng DEFAULT_LOCATION = new LatLng(44.791767, 20.499983);
    /**
     * Read from shared preferences at the start of onCreate.
     */
    private static long userId;
    /**
     * Starts at -1, which matches no state constant, so the first changeState call always updates
     * the views.
     */
    private int state = -1;
    private int actionState = ON;
    /**
     * Starts at CLOSED, which matches trackingServiceRunning being set true in onCreate.
     */
    private int availableState = CLOSED;
    private UpdateDriverLocationService updateDriverLocationService;
    private DistanceCounterService distanceCounterService;
    private ImageButton userActionBtn;
    private ImageButton userLogoutBtn;
    private ImageButton historyButton;
    private ImageButton walletButton;
    private ImageButton userProfileBtn;
    private ImageButton userAvailabilityBtn;
    private ImageButton imgTraffic;
    private ImageButton btnDestination;
    private Button pickedUpClientBtn;
    private Button arrivedToDestinationBtn;
    private Button rideCompletedBtn;
    private Button cancelRideBtn;
    private Button continueRide;
    private ProgressBar progressBar;
    private RoundedImageView img_client;
    private TextView txtSlide;
    private TextView txtName;
    private RelativeLayout client_data;
    private ImageButton routeActionBtn;
    private LatLng myLatLng;
    private LatLng destination;
    /**
     * Initial values, overwritten by every offer, by CheckDriveJSON on restore and by
     * CopyRide2ToRide1 when a second ride takes over.
     */
    private LatLng fromLocation = new LatLng(44.791767, 20.499983);
    private LatLng toLocation = new LatLng(44.815461, 20.422101);
    /**
     * Previous car position, which updateLocation uses as the start point of the heading.
     */
    private Double lastKnownLat;
    private Double lastKnownLng;
    /**
     * The one route line on screen. Each drawPath call stores the newest line here.
     */
    private Polyline polyLine;
    private List<LatLng> directionsLatLngList;
    private GoogleMap googleMap;
    private CameraPosition cameraPos;
    /**
     * Camera zoom used while following the car. setMyLocation keeps it equal to any zoom the
     * driver chose.
     */
    private Float mapZoom;
    /**
     * Camera view of the current route or offer. ConnectAsyncTask and openNewRideDialog set it,
     * and setRouteMode applies it.
     */
    private CameraUpdate routeCameraView;
    private Marker carMarker;
    private Marker destinationMarker;
    /**
     * Rider markers, one per animation frame, all at the pickup point. Only the one at
     * riderMarkerIterator is visible.
     */
    private Marker[] riderMarker = new Marker[riderMarkerRes.length];
    private int riderMarkerIterator = 0;
    private ChangeMarkerTask changeMarkerTask;
    private boolean isRiderWaiting = false;
    private LinearLayout newRideContainer;
    /**
     * driveId is the ride being offered or driven. driveId2 is a second ride offered or accepted
     * while the first one runs.
     */
    private String driveId;
    private String driveId2;
    private UserJSON client;
    private Pusher mPusher;
    /**
     * True while an arrived, started or finished request is in flight. The matching button
     * handlers refuse a new request meanwhile.
     */
    private boolean processing = false;
    private LocationManager locationManager;
    private boolean trackingServiceRunning = false;
    /**
     * While true, setMyLocation animates the camera to each fix. Route mode and a new offer turn
     * it off.
     */
    private boolean updateCameraWithMyLatLng = true;
    /**
     * True while a client is on board. It enables distance counting in distanceCounterRunnable and
     * onLocationChanged, and changes the back-button message.
     */
    private boolean drivingClient = false;
    /**
     * startTime is an epoch time in milliseconds. totalDriveTime is the number of whole minutes
     * between it and the slide.
     */
    private long startTime = 0L;
    private long totalDriveTime = 0L;
    private int driveMode = DriveModeType.ROUTE.getType();
    private boolean locationUpdated = false;
    /**
     * Set once a ride is accepted or an offer is pending. While it is true, a new offer is treated
     * as a second ride.
     */
    private boolean driveInProcessing = false;
    private boolean acceptedRide = false;
    private boolean opened = false;
    /**
     * Marks that the driver accepted a second offer. DriveAcceptTask then uses driveId2, and a
     * cancellation during a running ride refers to the second ride.
     */
    private boolean secondRide = false;
    /**
     * rideStarted is true from pickup to finish. acceptedSecondRide keeps jsonRide2.txt when the
     * offer timer ends.
     */
    private boolean rideStarted = false;
    private boolean acceptedSecondRide = false;
    private boolean trafficOn = true;
    private boolean firstRide = false;
    private SlideButton sb;
    private Ringtone ringtone;
    private Double finalLat;
    private Double finalLng;
    private ScheduledExecutorService recconnectPusher;
    /**
     * Set when the network is lost, so the connectivity receiver starts one new Pusher connection
     * when the network comes back.
     */
    private boolean shouldReconnect;
    private BroadcastReceiver connectivityChangeReceiver;
    private PlaceArrayAdapter mPlaceArrayAdapter;
    private AutoCompleteTextView autoCompleteTextView;
    private int car_type;
    /**
     * The latest offer timer. Each new offer replaces it.
     */
    private CountDownTimer offerTimer;
    protected GoogleApiClient mGoogleApiClient;
    protected Location mCurrentLocation;
    protected LocationRequest mLocationRequest;
    protected String mLastUpdateTime;
    /**
     * True unless a saved instance state says otherwise. onConnected and onResume start location
     * updates only when it holds.
     */
    protected Boolean mRequestingLocationUpdates = true;
    /**
     * mDistance is the ride distance sent on finish. mDistanceBeforeCrash is the distance saved
     * before a restart, which is added to the new service reading.
     */
    protected int mDistance = 0;
    protected int mDistanceBeforeCrash = 0;
    /**
     * A second distance sum built from fused fixes alone in onLocationChanged, and reset when a
     * ride finishes.
     */
    private Location lastLocationByGoogleApiClient = null;
    private int distanceInMetersByGoogleApiClient;
    private Location lastKnownLocation;
    private Handler distanceCounterHandler;
    /**
     * Bound flags that the ride and tracking code check before binding or unbinding.
     */
    private boolean boundToUpdateDriverLocationService = false;
    private boolean boundToDistanceCounterService = false;
    /**
     * Keeps the bound location service. The flag is raised both here and right after bindService
     * calls; onServiceDisconnected only lowers it.
     */
    private ServiceConnection connectionToUpdateDriverLocationService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            @SuppressWarnings("unchecked")
            UpdateDriverLocationService.UpdateDriverBinder updateDriverBinder = (UpdateDriverLocationService.UpdateDriverBinder) service;
            updateDriverLocationService = updateDriverBinder.getUpdateDriverLocationService();
            boundToUpdateDriverLocationService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boundToUpdateDriverLocationService = false;
        }
    };
    /**
     * Keeps the bound distance service. Its getOdometer result supplies getDistance to
     * distanceCounterRunnable.
     */
    private ServiceConnection connectionToDistanceCounterService = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            @SuppressWarnings("unchecked")
            DistanceCounterService.DistanceCounterBinder distanceCounterBinder = (DistanceCounterService.DistanceCounterBinder) service;
            distanceCounterService = distanceCounterBinder.getOdometer();
            boundToDistanceCounterService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            boundToDistanceCounterService = false;
        }
    };
    private Runnable distanceCounterRunnable = new Runnable() {
        @Override
        public void run() {
            // While a client is on board, copies the service distance into mDistance and adds the
            // distance saved before a restart: an offset of 2500 and a reading of 800 give 3300.
            // The value is saved to RIDE_DISTANCE on each pass so a later restart can resume.
            // Before the service connects, the previous mDistance is saved again.
            if (drivingClient) {
                if (mDistanceBeforeCrash > 0) {
                    if (distanceCounterService != null) {
                        mDistance = distanceCounterService.getDistance() + mDistanceBeforeCrash;
                    }
                    SharedPrefsUtil.write(MainActivity.this).putInt("RIDE_DISTANCE", mDistance).commit();
                } else {
                    if (distanceCounterService != null) {
                        mDistance = distanceCounterService.getDistance();
                    }
                    SharedPrefsUtil.write(MainActivity.this).putInt("RIDE_DISTANCE", mDistance).commit();
                }
            }
            // Reposts itself unconditionally. Only removeCallbacksAndMessages in the slide handler
            // or in onDestroy stops it.
            distanceCounterHandler.postDelayed(this, 3000);
        }
    };
    private AddressResultReceiver mResultReceiver;
    /**
     * Handles a tap on an autocomplete suggestion. It looks up the place details through the
     * Places GeoDataApi with the suggestion's place id, then hides the keyboard.
     * mUpdatePlaceDetailsCallback receives the details.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Ignores a position beyond the adapter's current count.
            if (position < mPlaceArrayAdapter.getCount()) {
                final PlaceArrayAdapter.PlaceAutocomplete item = mPlaceArrayAdapter.getItem(position);
                if (item != null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final String placeId = String.valueOf(item.placeId);
                            Log.i(TAG, "Selected: " + item.description);
                            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                                    .getPlaceById(mGoogleApiClient, placeId);
                            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
                            Log.i(TAG, "Fetching details for ID: "
                                    + item.placeId);
                            LOGI(TAG, "lat: " + item.toString());
                        }
                    });
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(autoCompleteTextView.getWindowToken(), 0);
                    autoCompleteTextView.setCursorVisible(false);
                }
            }
        }
    };
    private String destinationLocationAddress;
    private Double newDestinationLat;
    private Double newDestinationLng;
    private String newDestinationAddress;
    private String addressLine;
    /**
     * Takes the first place of a successful lookup as the new destination and asks the driver to
     * confirm it. The buffer is released on both paths, as a PlaceBuffer must be. A null buffer is
     * ignored.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (places != null) {
                if (!places.getStatus().isSuccess()) {
                    Log.e(TAG, "Place query did not complete. Error: " +
                            places.getStatus().toString());
                    places.release();
                } else {
                    final Place place = places.get(0);
                    addressLine = place.getAddress().toString();
                    newDestinationLat = place.getLatLng().latitude;
                    newDestinationLng = place.getLatLng().longitude;
                    newDestinationAddress = addressLine;
                    openUpdateDestinationDialogConfirm();
                    places.release();
                }
            }
        }
    };

    /**
     * Logs out locally. It closes Pusher, removes the auth token and user id from preferences and
     * from AuthTokenUtil, opens LoginActivity and finishes this activity. DriverStatusTaskLogout
     * sets the server status before calling this.
     */
    private void logout() {
        new PusherDisconnectTask().execute();
        SharedPrefsUtil.write(this).remove("authToken").commit();
        SharedPrefsUtil.write(this).remove("USER_ID").commit();
        AuthTokenUtil.setAuthToken(null);
        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.translate_back_in, R.anim.translate_back_out);
        finish();
    }

    /**
     * Registers a receiver for connectivity changes. Losing the network marks a reconnect as
     * needed and shows a dialog with a tone. Getting the network back starts one
     * PusherConnectTask, but only if a client exists and a reconnect was marked.
     */
    public void setConnectionReceiver() {
        connectivityChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // With the network back, starts at most one new connection for the client that
                // existed when the network was lost.
                if (isNetworkAvailable()) {
                    if (mPusher != null && shouldReconnect == true) {
                        LogUtil.LOGD(TAG, "Reconnecting!");

                        // Cleared before the task starts so further connectivity broadcasts do not
                        // start more connections.
                        shouldReconnect = false;
                        new PusherConnectTask().execute();
                    }
                } else {
                    LogUtil.LOGD(TAG, "Reconnection - connection lost");
                    shouldReconnect = true;
                    if (!isFinishing()) {
                        // The dialog and tone are skipped once the activity is finishing.
                        openNoInternetDialog();
                        notificationSoundError();
                    }
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityChangeReceiver, intentFilter);
    }

    /**
     * True only when there is an active network that reports itself connected.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Builds the screen in this order: device token and car type from the cached user, driver
     * status online, image loader, saved state, address receiver, warning dialogs, views and
     * listeners, restore of a saved ride, Google API client, Pusher and the connectivity receiver.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final UserJSON user = UserUtil.getUser();
        if (user != null) {
            // Compares the push registration id with the token stored for the user and uploads it
            // only when they differ. A failed lookup is ignored.
            Backendless.Messaging.getDeviceRegistration(new AsyncCallback<DeviceRegistration>() {
                @Override
                public void handleResponse(DeviceRegistration registration) {
                    if (registration != null && registration.getDeviceId() != null) {
                        String deviceToken = registration.getDeviceId();
                        if (!deviceToken.equals(user.getDeviceToken())) {
                            new UpdateUserDeviceTokenTask(user.getId(), deviceToken).execute();
                        }
                    }
                }

                @Override
                public void handleFault(BackendlessFault backendlessFault) {

                }
            });

            if (user.getCarType() != null) {
                car_type = user.getCarType();
            }
        }
        userId = SharedPrefsUtil.getUserId(MainActivity.this);
        new DriverStatusTaskLogin().execute();
        ImageLoaderUtil.build(MainActivity.this);
        // Restores the location-updates flag, the last location and its time before any location
        // work starts.
        updateValuesFromBundle(savedInstanceState);
        // The Handler is created here on the main thread, so address results are delivered on it.
        mResultReceiver = new AddressResultReceiver(new Handler());
        if (locationManager == null)
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Shows at most one of the start-up warnings: no network, then no GPS, then low credit.
        // The network dialog's buttons run the GPS and credit checks themselves.
        if (!isNetworkAvailable()) {
            buildAlertMessageNoNetwork();

        }
        if (isNetworkAvailable() && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();

        }
        if (isNetworkAvailable() && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

        }
        if (user != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && isNetworkAvailable()) {
            // intValue truncates, so a credit of 199.9 counts as 199 and shows the dialog; 200 and
            // above do not.
            if (user.getCreditValue().intValue() < 200) {
                buildAlertMessageNoCredit();
            }
        }
        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Tracking starts on, matching availableState CLOSED. onStart binds the location service
        // for this state.
        trackingServiceRunning = true;

        newRideContainer = (LinearLayout) findViewById(R.id.new_drive_container);
        arrivedToDestinationBtn = (Button) findViewById(R.id.arrived_btn);
        pickedUpClientBtn = (Button) findViewById(R.id.client_picked_up_btn);
        cancelRideBtn = (Button) findViewById(R.id.cancel_ride_btn);
        rideCompletedBtn = (Button) findViewById(R.id.completed_btn);
        continueRide = (Button) findViewById(R.id.continue_btn);
        autoCompleteTextView = (AutoCompleteTextView) findViewById(R.id.txtAutoComplete);
        txtSlide = (TextView) findViewById(R.id.txtSlide);
        client_data = (RelativeLayout) findViewById(R.id.client_data);
        userActionBtn = (ImageButton) findViewById(R.id.action_profile_btn);
        userLogoutBtn = (ImageButton) findViewById(R.id.logout_btn);
        historyButton = (ImageButton) findViewById(R.id.historyButton);
        walletButton = (ImageButton) findViewById(R.id.walletButton);
        userProfileBtn = (ImageButton) findViewById(R.id.show_profile_btn);
        userAvailabilityBtn = (ImageButton) findViewById(R.id.switch_availability_btn);
        routeActionBtn = (ImageButton) findViewById(R.id.action_route_btn);


        img_client = (RoundedImageView) findViewById(R.id.dialog_rate_client_thumbnail);
        txtName = (TextView) findViewById(R.id.txtName);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        btnDestination = (ImageButton) findViewById(R.id.btnDestination);
        btnDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (!opened) {
                    autoCompleteTextView.setText("");
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(autoCompleteTextView, 0);
                    autoCompleteTextView.setVisibility(View.VISIBLE);
                    opened = true;
                } else {
                    autoCompleteTextView.setVisibility(View.INVISIBLE);
                    opened = false;

                }
            }
        });

        autoCompleteTextView.setOnItemClickListener(mAutocompleteClickListener);
        autoCompleteTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoCompleteTextView.requestFocus();
                autoCompleteTextView.setCursorVisible(true);
            }
        });

        // Limits autocomplete predictions to the rectangle between these two corners.
        LatLngBounds SEARCH_BOUNDS = new LatLngBounds(
                new LatLng(44.710913, 20.243511), new LatLng(44.889479, 20.588207));

        mPlaceArrayAdapter = new PlaceArrayAdapter(this, android.R.layout.simple_list_item_1,
                SEARCH_BOUNDS, null);


        autoCompleteTextView.setAdapter(mPlaceArrayAdapter);
        autoCompleteTextView.setOnItemClickListener(mAutocompleteClickListener);

        // json1.txt exists only while an accepted ride is saved, so its presence means a ride must
        // be restored. An IOException, such as one from a missing client.txt, is only logged, and
        // CheckDrive may already be running by then.
        File file = getApplicationContext().getFileStreamPath("json1.txt");


        if (file.exists()) {
            try {
                CheckDriveJSON();
                LOGD(TAG, "JSON CHECKED");
            } catch (IOException e) {
                LOGD(TAG, e.getMessage());
            }
        }

        userActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchActionState();
            }
        });
        // Asks for confirmation first. Only Yes opens the list of cancellation reasons.
        cancelRideBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                openDriverCancelledRideDialog();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.driver_cancel_warning).setPositiveButton("Yes", dialogClickListener)
                        .setNegativeButton("No", dialogClickListener).show();
            }
        });

        arrivedToDestinationBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isProcessing rejects a tap while another ride request is in flight.
                if (!isProcessing()) {
                    new DriveArrivedTask().execute();
                } else {
                    ToastUtils.showToast(MainActivity.this, R.string.please_wait_until_processed);
                }
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showHistoryFragment();
            }
        });

        walletButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWalletFragment();
            }
        });

        pickedUpClientBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isProcessing()) {
                    new DriveStartedTask().execute();
                } else {
                    ToastUtils.showToast(MainActivity.this, R.string.please_wait_until_processed);
                }
            }
        });

        sb = (SlideButton) findViewById(R.id.unlockButton);
        // Finishing slide: stops metering before anything else so the values sent are final.
        // Minutes are truncated, so 1,530,000 ms since startTime gives 25. The final coordinates
        // come from myLatLng, which must be set by then.
        sb.setSlideButtonListener(new SlideButtonListener() {
            @Override
            public void handleSlide() {
                driveInProcessing = false;
                drivingClient = false;
                long driveTime = System.currentTimeMillis() - startTime;
                totalDriveTime = TimeUnit.MILLISECONDS.toMinutes(driveTime);
                finalLat = myLatLng.latitude;
                finalLng = myLatLng.longitude;
                // Unbinding the service and removing the handler's callbacks stop both distance
                // sources. mDistance keeps its last value for DriveFinishedTask.
                if (boundToDistanceCounterService) {
                    unbindService(connectionToDistanceCounterService);
                    boundToDistanceCounterService = false;
                }
                if (distanceCounterHandler != null) {
                    distanceCounterHandler.removeCallbacksAndMessages(null);
                }

                removeDestinationMarker();
                if (polyLine != null && polyLine.isVisible()) {
                    polyLine.remove();
                }
                // Camera following resumes so the map returns to the car after the ride.
                updateCameraWithMyLatLng = true;
                if (!isProcessing()) {
                    new DriveFinishedTask().execute();
                } else {
                    ToastUtils.showToast(MainActivity.this, R.string.please_wait_until_processed);
                }
            }
        });

        userLogoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the positive button logs out, through the server status task. Cancel just
                // closes the dialog.
                MaterialDialog alertDialog = new MaterialDialog.Builder(MainActivity.this)
                        .theme(Theme.LIGHT)
                        .titleColorRes(R.color.theme_joyride_blue)
                        .title(R.string.logout_dialog_title)
                        .content(R.string.logout_dialog_content)
                        .positiveColorRes(R.color.black)
                        .positiveText(R.string.ok)
                        .negativeColorRes(R.color.black)
                        .negativeText(R.string.cancel)
                        .cancelable(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                new DriverStatusTaskLogout().execute();
                            }

                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                dialog.cancel();
                            }
                        })
                        .buttonsGravity(GravityEnum.CENTER)
                        .build();
                if (alertDialog != null) {
                    alertDialog.show();
                }
            }
        });

        userProfileBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditProfileFragment();
            }
        });

        userAvailabilityBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLOSED means tracking is on, so a tap stops it; OPENED means a tap starts it
                // again.
                if (availableState == CLOSED) {
                    new DriverStatusTaskStopTracking().execute();
                } else {
                    new DriverStatusTaskStartTracking().execute();
                }
            }
        });

        routeActionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDriveMode();
            }
        });


        // buildGoogleApiClient only builds the client and the location request. onStart and
        // onResume connect it.
        destination = DEFAULT_LOCATION;
        buildGoogleApiClient();

        // Connects to Pusher at once. shouldReconnect starts false so the first connectivity
        // broadcast does not start a second connection.
        new PusherConnectTask().execute();
        shouldReconnect = false;
        setConnectionReceiver();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);


    }

    /**
     * getMap can return null while the map is not ready. googleMap then stays null and the next
     * onResume tries again.
     */
    private void setUpMapIfNeeded() {
        if (googleMap == null) {
            googleMap = ((SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.map)).getMap();
            if (googleMap != null) {
                setUpMap();
            }
        }
    }

    /**
     * Sets the initial camera from the last known location of the best enabled provider, zoomed to
     * 12. Scrolling is disabled so the driver cannot pan away from the followed car. Traffic is
     * shown.
     */
    private void setUpMap() {

        googleMap.setMyLocationEnabled(false);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();

        String provider = locationManager.getBestProvider(criteria, true);
        Location myLocation = locationManager.getLastKnownLocation(provider);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        if (myLocation != null) {
            myLatLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(12));
            lastKnownLat = myLatLng.latitude;
            lastKnownLng = myLatLng.longitude;
        }

        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.getUiSettings().setScrollGesturesEnabled(false);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setTrafficEnabled(true);
    }

    /**
     * Follows the car only while tracking is on and camera following is enabled. The first call
     * zooms to 17, and later calls keep whatever zoom the camera has, so a driver's pinch zoom
     * sticks. The first fix creates the car marker and sends the position once with
     * UpdateLocationTask.
     */
    private void setMyLocation(Location location) {
        if (trackingServiceRunning && updateCameraWithMyLatLng) {
            if (mapZoom == null) {
                mapZoom = 17f;
            } else if (mapZoom != googleMap.getCameraPosition().zoom) {
                mapZoom = googleMap.getCameraPosition().zoom;
            }

            // When no position is known yet, takes the fix and uses a wider zoom of 12.
            if (myLatLng == null) {
                myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
                mapZoom = 12f;
            }
            CameraPosition newCameraPos = new CameraPosition.Builder().target(myLatLng).zoom(mapZoom).build();
            // Both animation callbacks are empty; the camera just moves to the fix.
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPos), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                }

                @Override
                public void onCancel() {
                }
            });
            // The icon starts rotated by -90 degrees, the same offset that updateLocation applies
            // to the heading.
            if (carMarker == null) {
                carMarker = googleMap.addMarker(new MarkerOptions()
                        .position(myLatLng)
                        .draggable(false)
                        .visible(true)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_car))
                        .flat(true)
                        .anchor(0.5f, 0.5f)
                        .rotation(-90f));

                googleMap.animateCamera(CameraUpdateFactory.zoomTo(17));
                new UpdateLocationTask().execute();
            }
        }
    }

    /**
     * Shows the buttons of one ride step and hides the rest. A call with the current state returns
     * at once, so callers may repeat it. In PERFORMING_RIDE, client_data is first shown and then
     * set to GONE, and the later call decides.
     */
    private void changeState(int newState) {
        if (newState == state) {
            return;
        }

        switch (newState) {
            case AVAILABLE: {
                state = AVAILABLE;
                arrivedToDestinationBtn.setVisibility(View.INVISIBLE);
                cancelRideBtn.setVisibility(View.INVISIBLE);
                pickedUpClientBtn.setVisibility(View.INVISIBLE);
                rideCompletedBtn.setVisibility(View.INVISIBLE);
                sb.setVisibility(View.INVISIBLE);
                userActionBtn.setVisibility(View.VISIBLE);
                routeActionBtn.setVisibility(View.INVISIBLE);
                txtSlide.setVisibility(View.INVISIBLE);
                client_data.setVisibility(View.GONE);
                continueRide.setVisibility(View.INVISIBLE);
                btnDestination.setVisibility(View.INVISIBLE);
                autoCompleteTextView.setVisibility(View.INVISIBLE);

                break;
            }
            case DRIVING_TO_CLIENT: {
                state = DRIVING_TO_CLIENT;
                arrivedToDestinationBtn.setVisibility(View.VISIBLE);
                cancelRideBtn.setVisibility(View.VISIBLE);
                pickedUpClientBtn.setVisibility(View.INVISIBLE);
                rideCompletedBtn.setVisibility(View.INVISIBLE);
                userActionBtn.setVisibility(View.INVISIBLE);
                routeActionBtn.setVisibility(View.VISIBLE);
                client_data.setVisibility(View.VISIBLE);
                // Entering the drive to a client closes the profile menu if it was open.
                if (actionState == OFF) {
                    actionState = ON;
                    userProfileBtn.setVisibility(View.INVISIBLE);
                    userLogoutBtn.setVisibility(View.INVISIBLE);
                    userAvailabilityBtn.setVisibility(View.INVISIBLE);
                    historyButton.setVisibility(View.INVISIBLE);
                    walletButton.setVisibility(View.INVISIBLE);
                }

                break;
            }
            case ARRIVED_TO_DESTINATION: {
                state = ARRIVED_TO_DESTINATION;
                arrivedToDestinationBtn.setVisibility(View.INVISIBLE);
                cancelRideBtn.setVisibility(View.VISIBLE);
                pickedUpClientBtn.setVisibility(View.VISIBLE);
                rideCompletedBtn.setVisibility(View.INVISIBLE);
                userActionBtn.setVisibility(View.INVISIBLE);

                break;
            }
            case PERFORMING_RIDE: {
                state = PERFORMING_RIDE;
                arrivedToDestinationBtn.setVisibility(View.INVISIBLE);
                cancelRideBtn.setVisibility(View.INVISIBLE);
                pickedUpClientBtn.setVisibility(View.INVISIBLE);
                rideCompletedBtn.setVisibility(View.INVISIBLE);
                sb.setVisibility(View.VISIBLE);
                txtSlide.setVisibility(View.VISIBLE);
                userActionBtn.setVisibility(View.INVISIBLE);
                client_data.setVisibility(View.VISIBLE);
                continueRide.setVisibility(View.INVISIBLE);
                routeActionBtn.setVisibility(View.VISIBLE);
                btnDestination.setVisibility(View.VISIBLE);
                client_data.setVisibility(View.GONE);

                break;
            }
            case NOT_AVAILABLE: {
                state = NOT_AVAILABLE;
                break;
            }
        }

    }

    /**
     * Toggles the five profile menu buttons together and records the result in actionState.
     */
    private void switchActionState() {
        if (actionState == ON) {
            actionState = OFF;
            userProfileBtn.setVisibility(View.VISIBLE);
            userLogoutBtn.setVisibility(View.VISIBLE);
            userAvailabilityBtn.setVisibility(View.VISIBLE);
            historyButton.setVisibility(View.VISIBLE);
            walletButton.setVisibility(View.VISIBLE);
        } else {
            actionState = ON;
            userProfileBtn.setVisibility(View.INVISIBLE);
            userLogoutBtn.setVisibility(View.INVISIBLE);
            userAvailabilityBtn.setVisibility(View.INVISIBLE);
            historyButton.setVisibility(View.INVISIBLE);
            walletButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fills and slides in the offer panel, giving Yes and No new listeners on every call. Yes
     * accepts the offer as a second ride when json1.txt exists, and as the first ride otherwise.
     * The camera is fitted around the car and the pickup.
     */
    private void openNewRideDialog(String fromAddress, String toAddress) {
        TextView yesBtn = (TextView) findViewById(R.id.yes_text_button);
        TextView noBtn = (TextView) findViewById(R.id.no_text_button);

        if (btnDestination.getVisibility() == View.VISIBLE) {
            btnDestination.setVisibility(View.INVISIBLE);
        }

        if (routeActionBtn.getVisibility() == View.VISIBLE) {
            routeActionBtn.setVisibility(View.INVISIBLE);
        }

        yesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                File file = getApplicationContext().getFileStreamPath("json1.txt");
                // A saved accepted ride means this offer is the second one. CopyRide2 reloads
                // driveId2 from jsonRide2.txt, and DriveAcceptTask runs with secondRide set.
                if (file.exists()) {
                    try {
                        CopyRide2();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    AnimationUtil.getHideToTopAnimator(newRideContainer).start();
                    secondRide = true;
                    new DriveAcceptTask().execute();
                    notificationSoundStop();
                    acceptedSecondRide = true;
                    acceptedRide = true;
                    btnDestination.setVisibility(View.VISIBLE);
                    routeActionBtn.setVisibility(View.VISIBLE);
                    driveInProcessing = true;

                } else {
                    // First ride: copies the offer to json1.txt before accepting, so the ride is
                    // already saved while the request runs. It then starts the rider animation and
                    // the route to the pickup.
                    acceptedRide = true;
                    totalDriveTime = 0;
                    driveInProcessing = true;
                    try {
                        Copy();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    isRiderWaiting = true;
                    AnimationUtil.getHideToTopAnimator(newRideContainer).start();
                    new DriveAcceptTask().execute();
                    executeLineDrawing(myLatLng, fromLocation);
                    notificationSoundStop();
                }
            }
        });

        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Declining hides the panel, removes the rider markers and line, and drops the
                // offer file. The route and destination buttons stay only for a second ride or a
                // ride in progress.
                AnimationUtil.getHideToTopAnimator(newRideContainer).start();
                removeClientLineAndStopMarkerAnimation();
                if (!secondRide) {
                    LogUtil.LOGD(TAG, "Drive in processing" + String.valueOf(driveInProcessing));
                    btnDestination.setVisibility(View.INVISIBLE);
                    routeActionBtn.setVisibility(View.INVISIBLE);
                }
                if (rideStarted) {
                    btnDestination.setVisibility(View.VISIBLE);
                    routeActionBtn.setVisibility(View.VISIBLE);
                }
                RemoveOfferJSONFile();
                notificationSoundStop();
            }
        });

        // An empty address leaves the previous text in place. An empty destination hides the
        // destination row.
        if (StringUtil.isNotEmpty(fromAddress)) {
            TextView fromAddressTextView = (TextView) findViewById(R.id.from_address);
            if (fromAddressTextView != null) {
                fromAddressTextView.setText(fromAddress);
            }
        }

        if (StringUtil.isNotEmpty(toAddress)) {
            TextView toAddressTextView = (TextView) findViewById(R.id.to_address);
            if (toAddressTextView != null) {
                toAddressTextView.setText(toAddress);
            }
            findViewById(R.id.ride_to_layout).setVisibility(View.VISIBLE);
        } else {
            RelativeLayout rideTo = (RelativeLayout) findViewById(R.id.ride_to_layout);
            if (rideTo != null) {
                rideTo.setVisibility(View.GONE);
            }
        }

        if (myLatLng != null && fromLocation != null) {
            showClientMarker(fromLocation);
            // Fits four points with 100 pixels of padding: the car, the pickup, the pickup
            // mirrored through the car, and a point three times the latitude gap north of the car.
            // A car at (10, 20) and a pickup at (11, 21) give points (9, 19) and (13, 20), so the
            // car sits in the lower part of the view.
            routeCameraView = newLatLngBounds(new LatLngBounds.Builder().include(myLatLng).include(fromLocation).include(
                    new LatLng(
                            myLatLng.latitude + (myLatLng.latitude - fromLocation.latitude),
                            myLatLng.longitude + (myLatLng.longitude - fromLocation.longitude))).include(
                    new LatLng(
                            myLatLng.latitude + (3 * Math.abs(myLatLng.latitude - fromLocation.latitude)),
                            myLatLng.longitude
                    )).build(), 100);
            googleMap.animateCamera(routeCameraView);
        }

        // Slides in the panel last, after its texts and listeners are set.
        AnimationUtil.getShowFromTopAnimator(newRideContainer).start();
    }

    private void openRideCanceledDialog(String message) {
        MaterialDialog dialog = new MaterialDialog.Builder(getParent())
                .neutralText(R.string.ok)
                .buttonsGravity(GravityEnum.CENTER)
                .content("User canceled ride!")
                .build();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Lists the cancellation reasons with none preselected. Choosing one sends its position plus
     * one to DriverCancelTask and closes the list.
     */
    private void openDriverCancelledRideDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(MainActivity.this)
                .theme(Theme.LIGHT)
                .title(R.string.cancellation_reason)
                .items(R.array.cancel_reasons)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        new DriverCancelTask(which + 1).execute();
                        return true;
                    }
                })
                .cancelable(false)
                .show();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Creates one marker per animation frame at the pickup and hides them all, then shows the
     * current frame and starts the animation. The animation runs only when isRiderWaiting is set.
     */
    private void showClientMarker(LatLng location) {

        for (int i = 0; i < riderMarker.length; i++) {
            LOGD(TAG, "location: LAT: " + location.latitude + " LNG: " + location.longitude);
            riderMarker[i] = googleMap.addMarker(new MarkerOptions()
                    .position(location)
                    .icon(BitmapDescriptorFactory.fromResource(riderMarkerRes[i])));
            riderMarker[i].setVisible(false);
        }
        // riderMarkerIterator keeps its value between rides, so the animation resumes at the last
        // frame shown.
        riderMarker[riderMarkerIterator].setVisible(true);
        executeChangeMarkerTask();
    }

    /**
     * Stops the rider animation, removes the route line if it is shown, and removes every rider
     * marker. Clearing isRiderWaiting stops executeChangeMarkerTask from starting new frames.
     */
    private void removeClientLineAndStopMarkerAnimation() {
        isRiderWaiting = false;
        if (changeMarkerTask != null) {
            changeMarkerTask.cancel(true);
        }
        if (polyLine != null && polyLine.isVisible()) {
            polyLine.remove();
        }
        for (int i = 0; i < riderMarker.length; i++) {
            if (riderMarker[i] != null) {
                riderMarker[i].remove();
            }
        }
    }

    private void executeChangeMarkerTask() {
        if (isRiderWaiting) {
            changeMarkerTask = new ChangeMarkerTask();
            changeMarkerTask.execute();
        }
    }

    /**
     * Adds the destination pin and keeps it in destinationMarker for removeDestinationMarker.
     */
    private void showDestinationMarker(LatLng location) {
        destinationMarker = googleMap.addMarker(new MarkerOptions()
                .position(location)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin)));
    }

    /**
     * Also removes the route line, so callers that drop the destination lose the route as well.
     */
    private void removeDestinationMarker() {
        if (destinationMarker != null && destinationMarker.isVisible()) {
            destinationMarker.remove();
        }
        if (polyLine != null && polyLine.isVisible()) {
            polyLine.remove();
        }
    }

    /**
     * Draws the driving route between two points in the background. Both points must be non-null.
     */
    private void executeLineDrawing(LatLng location, LatLng destination) {
        new ConnectAsyncTask(makeURL(location.latitude, location.longitude,
                destination.latitude, destination.longitude)).execute();
    }

    private void animateCamera(LatLng location) {
        cameraPos = new CameraPosition.Builder().
                target(location).zoom(17).build();
        animateMarkerToICS(carMarker, location, new LatLngInterpolator.Linear());
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPos), new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Builds a Directions API request for driving with alternative routes. makeURL(1.5, 2.25, 3.0,
     * 4.0) gives origin=1.5,2.25 and destination=3.0,4.0, followed by the fixed options. drawPath
     * uses only the first route returned.
     */
    public String makeURL(double sourceLat, double sourceLng, double destLat, double destLng) {
        StringBuilder urlString = new StringBuilder();
        urlString.append("http://maps.googleapis.com/maps/api/directions/json");
        urlString.append("?origin=");// from
        urlString.append(Double.toString(sourceLat));
        urlString.append(",");
        urlString
                .append(Double.toString(sourceLng));
        urlString.append("&destination=");// to
        urlString
                .append(Double.toString(destLat));
        urlString.append(",");
        urlString.append(Double.toString(destLng));
        urlString.append("&sensor=false&mode=driving&alternatives=true");
        return urlString.toString();
    }

    /**
     * Reads routes[0].overview_polyline.points, decodes it with MathUtil.decodePoly and adds each
     * consecutive pair, so points A, B, C are added as A, B, B, C. A response without routes
     * throws JSONException, which is ignored and leaves polyLine as it was. A single decoded point
     * gives an empty line.
     */
    public void drawPath(String result) {
        try {
            JSONObject json = new JSONObject(result);
            JSONArray routeArray = json.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            directionsLatLngList = MathUtil.decodePoly(encodedString);
            PolylineOptions polylineOptions = new PolylineOptions();
            for (int z = 0; z < directionsLatLngList.size() - 1; z++) {
                LatLng src = directionsLatLngList.get(z);
                LatLng dest = directionsLatLngList.get(z + 1);
                polylineOptions.add(
                        new LatLng(src.latitude, src.longitude),
                        new LatLng(dest.latitude, dest.longitude));
            }
            // Draws an 8-pixel blue geodesic line and keeps it in polyLine for later removal and
            // for the camera bounds.
            polylineOptions.width(8).color(Color.BLUE).geodesic(true);
            polyLine = googleMap.addPolyline(polylineOptions);

        } catch (JSONException e) {

        }
    }

    /**
     * Turns the car marker toward its direction of travel, then slides it to myLatLng. The heading
     * runs from the last stored position to the new one, and an angle of 30 gives a rotation of
     * -120 degrees. The stored position advances only when the car has moved.
     */
    public void updateLocation() {
        if (myLatLng != null && lastKnownLat != null && lastKnownLng != null && carMarker != null) {
            Double angle = MathUtil.angleFromCoordinate(lastKnownLat, lastKnownLng, myLatLng.latitude, myLatLng.longitude) ;

            carMarker.setRotation(-90f - angle.floatValue());

            if(myLatLng.latitude != lastKnownLat || myLatLng.longitude != lastKnownLng){
                lastKnownLat = myLatLng.latitude;
                lastKnownLng = myLatLng.longitude;

            }

        }
        // myLatLng must be set here, since this step runs whenever the car marker exists.
        if (carMarker != null) {
            animateMarkerToICS(carMarker, new LatLng(myLatLng.latitude, myLatLng.longitude), new LatLngInterpolator.Linear());
        }

    }

    /**
     * Animates the marker over 500 ms by driving its position property through ObjectAnimator. The
     * evaluator hands each fraction to the given interpolator.
     */
    private void animateMarkerToICS(Marker marker, LatLng finalPosition, final LatLngInterpolator latLngInterpolator) {
        TypeEvaluator<LatLng> typeEvaluator = new TypeEvaluator<LatLng>() {
            @Override
            public LatLng evaluate(float fraction, LatLng startValue, LatLng endValue) {
                return latLngInterpolator.interpolate(fraction, startValue, endValue);
            }
        };
        Property<Marker, LatLng> property = Property.of(Marker.class, LatLng.class, "position");
        ObjectAnimator animator = ObjectAnimator.ofObject(marker, property, typeEvaluator, finalPosition);
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Toggles between following the car and showing the whole route.
     */
    private void changeDriveMode() {
        if (driveMode == DriveModeType.DRIVE.getType()) {
            setRouteMode();
        } else {
            setDriveMode();
        }
    }

    /**
     * Shows the stored route view, if there is one, and stops the camera from following the car.
     */
    private void setRouteMode() {
        driveMode = DriveModeType.ROUTE.getType();
        if (routeActionBtn != null) {
            routeActionBtn.setBackgroundResource(R.drawable.ic_car_button);
        }

        if (googleMap != null && routeCameraView != null) {
            googleMap.animateCamera(routeCameraView);
        }
        updateCameraWithMyLatLng = false;
    }

    /**
     * Needs a known car position; without one the mode stays as it was. It centers on the car at
     * zoom 17 and resumes following.
     */
    private void setDriveMode() {
        if (myLatLng != null) {
            driveMode = DriveModeType.DRIVE.getType();
            routeActionBtn.setBackgroundResource(R.drawable.ic_route);
            googleMap.moveCamera(CameraUpdateFactory.newLatLng(myLatLng));
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(17));
            updateCameraWithMyLatLng = true;
        }
    }

    /**
     * Adds the profile fragment over the map with the tag that onBackPressed looks for.
     */
    private void showEditProfileFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, UpdateFragment.newInstance(), "RegisterFragment")
                .addToBackStack("MapFragment")
                .commit();
    }

    private void showHistoryFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, HistoryFragment.newInstance(), "HistoryFragment")
                .addToBackStack("MapFragment")
                .commit();
    }

    private void showWalletFragment() {
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.container, WalletFragment.newInstance(), WalletFragment.TAG)
                .addToBackStack("WalletFragment")
                .commit();
    }

    /**
     * Back only pops a visible profile, history or wallet fragment. Otherwise the activity stays
     * and a toast explains why, with a different text while a client is on board.
     */
    @Override
    public void onBackPressed() {
        HistoryFragment historyFragment = (HistoryFragment) getSupportFragmentManager().findFragmentByTag("HistoryFragment");
        UpdateFragment updateFragment = (UpdateFragment) getSupportFragmentManager().findFragmentByTag("RegisterFragment");
        WalletFragment walletFragment = (WalletFragment) getSupportFragmentManager().findFragmentByTag(WalletFragment.TAG);

        if ((updateFragment != null && updateFragment.isVisible()) || (historyFragment != null && historyFragment.isVisible())
                || (walletFragment != null && walletFragment.isVisible())) {
            super.onBackPressed();
        } else if (drivingClient) {
            ToastUtils.showLongToast(MainActivity.this, R.string.back_driving_client);
        } else {
            ToastUtils.showLongToast(MainActivity.this, R.string.on_back_pressed);
        }
    }

    /**
     * Binds the location service while tracking is on. onServiceConnected then raises the bound
     * flag.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (availableState == CLOSED) {
            Intent intentBoundToUpdateDriver = new Intent(this, UpdateDriverLocationService.class);
            bindService(intentBoundToUpdateDriver, connectionToUpdateDriverLocationService, Context.BIND_AUTO_CREATE);
        }
        // connect is also called in onResume. A call while the client is already connecting or
        // connected does nothing.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Releases both services, the counter loop, the Pusher client, the Google API client and the
     * connectivity receiver. Unregistering is wrapped in a try block because it throws when the
     * receiver is not registered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (boundToUpdateDriverLocationService) {
            unbindService(connectionToUpdateDriverLocationService);
            boundToUpdateDriverLocationService = false;
        }
        // A ride goes on after a restart from the distance saved in RIDE_DISTANCE.
        if (boundToDistanceCounterService) {
            unbindService(connectionToDistanceCounterService);
            boundToDistanceCounterService = false;
        }
        if (distanceCounterHandler != null) {
            distanceCounterHandler.removeCallbacksAndMessages(null);
        }
        // The task clears mPusher before disconnecting, so the closing client's DISCONNECTED state
        // does not start a reconnect.
        new PusherDisconnectTask().execute();
        mGoogleApiClient.disconnect();
        if (connectivityChangeReceiver != null) {
            try {
                unregisterReceiver(connectivityChangeReceiver);
            } catch (Exception e) {
                LogUtil.LOGE(TAG, "Unregistering receiver failed, error: " + e.getMessage());
            }
        }
    }

    /**
     * Connects the Google API client and sets up the map if it is not yet there. Location updates
     * start here only if the client is already connected; otherwise onConnected starts them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
        setUpMapIfNeeded();
        if (mGoogleApiClient.isConnected() && mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    /**
     * Builds the client with the location and Places APIs and with this activity as its callbacks,
     * then prepares the location request.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
        createLocationRequest();
    }

    /**
     * High-accuracy fixes every 3 s, at most one per second.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Gives the autocomplete adapter the connected client, takes the last location once if none is
     * known yet, and starts location updates.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        LOGI(TAG, "Connected to Google API Client");
        mPlaceArrayAdapter.setGoogleApiClient(mGoogleApiClient);
        if (mCurrentLocation == null) {
            mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            mLastUpdateTime = DateFormat.getTimeInstance().format(new Date());
        }
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    /**
     * Starts the resolution that Google Play services offers, with
     * CONNECTION_FAILURE_RESOLUTION_REQUEST as the request code. A failure without a resolution is
     * only logged.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            Log.i(TAG, "Location services connection failed with code " + connectionResult.getErrorCode());
        }
    }

    /**
     * Reconnects at once after a suspension.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        LOGI(TAG, "Connection suspended");
        mGoogleApiClient.connect();
    }

    /**
     * myLatLng is updated first because setMyLocation and updateLocation both read it. During a
     * ride, each fix that BetterLocationChecker prefers over the previous one adds its distance. A
     * jump of over 1000 m is logged, not counted, and does not advance the reference point.
     */
    @Override
    public void onLocationChanged(Location location) {
        myLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        mCurrentLocation = location;
        setMyLocation(location);
        updateLocation();
        if (drivingClient) {
            if (lastLocationByGoogleApiClient == null) {
                lastLocationByGoogleApiClient = location;
            } else if (BetterLocationChecker.isBetterLocation(location, lastLocationByGoogleApiClient)) {
                if (location.distanceTo(lastLocationByGoogleApiClient) > 1000.0f) {
                    LOGD(TAG, "PREVELIKA DISTANCA");
                } else {
                    // The float distance is added to an int and cast back, so the fraction is
                    // lost: 100 plus 12.7 m stores 112.
                    distanceInMetersByGoogleApiClient += location.distanceTo(lastLocationByGoogleApiClient);
                    lastLocationByGoogleApiClient = location;
                }
            }
        }
    }

    /**
     * Requests location updates from the FusedLocationApi.
     */
    protected void startLocationUpdates() {
        LocationServices.FusedLocationApi.requestLocationUpdates(
                mGoogleApiClient, mLocationRequest, this);
    }

    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
        mGoogleApiClient.disconnect();
    }

    /**
     * Restores each of the three saved values only when its key is present. A null bundle leaves
     * the defaults.
     */
    private void updateValuesFromBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.keySet().contains(REQUESTING_LOCATION_UPDATES_KEY)) {
                mRequestingLocationUpdates = savedInstanceState.getBoolean(
                        REQUESTING_LOCATION_UPDATES_KEY);
            }

            if (savedInstanceState.keySet().contains(LOCATION_KEY)) {
                mCurrentLocation = savedInstanceState.getParcelable(LOCATION_KEY);
            }

            if (savedInstanceState.keySet().contains(LAST_UPDATED_TIME_STRING_KEY)) {
                mLastUpdateTime = savedInstanceState.getString(LAST_UPDATED_TIME_STRING_KEY);
            }
        }
    }

    /**
     * Saves the flag, the last location and its time under the keys that updateValuesFromBundle
     * reads.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putBoolean(REQUESTING_LOCATION_UPDATES_KEY, mRequestingLocationUpdates);
        savedInstanceState.putParcelable(LOCATION_KEY, mCurrentLocation);
        savedInstanceState.putString(LAST_UPDATED_TIME_STRING_KEY, mLastUpdateTime);
    }

    /**
     * Alarm tone for a new offer. ringtone holds the latest tone, so notificationSoundStop stops
     * only that one.
     */
    private void notificationSound() {
        // Any failure while getting or playing the tone is only logged.
        try {

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

            ringtone.play();

        } catch (Exception e) {
            LOGE(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Notification tone for lost connectivity. It replaces ringtone.
     */
    private void notificationSoundError() {
        try {

            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);

            ringtone.play();

        } catch (Exception e) {
            LOGE(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Stops only the tone most recently stored in ringtone. Failures are logged.
     */
    private void notificationSoundStop() {
        try {

            if (ringtone != null) {
                ringtone.stop();

            }

        } catch (Exception e) {
            LOGE(TAG, "Exception " + e.getMessage());
        }
    }

    /**
     * Offers the wireless settings. Both buttons then run the GPS and credit checks at once, as
     * soon as startActivity returns, so the checks see the state before the driver has changed
     * anything.
     */
    private void buildAlertMessageNoNetwork() {
        MaterialDialog alertDialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .titleColorRes(R.color.joyride_blue)
                .title(R.string.dialog_no_network_title)
                .positiveColorRes(R.color.dark_text)
                .positiveText(R.string.ok)
                .content(R.string.internet_error)
                .negativeColorRes(R.color.dark_text)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
                        } catch (ActivityNotFoundException anfe) {
                            LOGD(TAG, anfe.getMessage());
                        }
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            buildAlertMessageNoGps();
                        }
                        if (isNetworkAvailable()) {

                        }
                        if (UserUtil.getUser() != null && isNetworkAvailable()) {
                            if (UserUtil.getUser().getCreditValue().intValue() < 200) {
                                buildAlertMessageNoCredit();
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.cancel();
                        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            buildAlertMessageNoGps();
                        }
                        if (isNetworkAvailable()) {
                        }
                        if (UserUtil.getUser() != null && isNetworkAvailable()) {
                            if (UserUtil.getUser().getCreditValue().intValue() < 200) {
                                buildAlertMessageNoCredit();
                            }
                        }
                    }
                })
                .buttonsGravity(GravityEnum.CENTER)
                .build();
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Offers the location settings; the title and content use the same text. Both buttons then run
     * the credit check right after startActivity returns.
     */
    private void buildAlertMessageNoGps() {
        MaterialDialog alertDialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .titleColorRes(R.color.joyride_blue)
                .title(R.string.gps_settings_question)
                .content(R.string.gps_settings_question)
                .positiveColorRes(R.color.dark_text)
                .positiveText(R.string.ok)
                .negativeColorRes(R.color.dark_text)
                .negativeText(R.string.cancel)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        } catch (ActivityNotFoundException anfe) {
                            LOGD(TAG, anfe.getMessage());
                        }
                        if (isNetworkAvailable()) {
                        }
                        if (UserUtil.getUser() != null && isNetworkAvailable()) {
                            if (UserUtil.getUser().getCreditValue().intValue() < 200) {
                                buildAlertMessageNoCredit();
                            }
                        }
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.cancel();
                        if (isNetworkAvailable()) {
                        }
                        if (UserUtil.getUser() != null && isNetworkAvailable()) {
                            if (UserUtil.getUser().getCreditValue().intValue() < 200) {
                                buildAlertMessageNoCredit();
                            }
                        }
                    }
                })
                .buttonsGravity(GravityEnum.CENTER)
                .build();
        if (alertDialog != null) {
            alertDialog.show();
        }
    }

    /**
     * Tells the driver the credit is low. It has only an OK button and cannot be dismissed any
     * other way.
     */
    private void buildAlertMessageNoCredit() {
        MaterialDialog dialogNoCredit = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .titleColorRes(R.color.red)
                .title("Not enough credit")
                .content("You don't have enough credit on your eWallet, please recharge it to have at least 200 BDT.")
                .positiveColorRes(R.color.dark_text)
                .positiveText(R.string.ok)
                .cancelable(false)
                .buttonsGravity(GravityEnum.CENTER)
                .build();
        if (dialogNoCredit != null) {
            dialogNoCredit.show();
        }
    }

    /**
     * Shown by the connectivity receiver when the network is lost.
     */
    private void openNoInternetDialog() {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .theme(Theme.LIGHT)
                .titleColorRes(R.color.joyride_blue)
                .title("Car:Go")
                .positiveColorRes(R.color.dark_text)
                .positiveText(R.string.ok)
                .buttonsGravity(GravityEnum.CENTER)
                .content(R.string.internet_error)
                .build();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Restores an accepted ride from json1.txt. It sets the pickup, destination and driveId, makes
     * sure the map exists, and starts CheckDrive before reading client.txt for the name and photo.
     * A missing client.txt throws FileNotFoundException after CheckDrive has started.
     */
    public void CheckDriveJSON() throws IOException {
        FileInputStream fis = openFileInput("json1.txt");
        BufferedInputStream bis = new BufferedInputStream(fis);
        StringBuffer b = new StringBuffer();
        // Reads until available() reports nothing left, casting each byte to a char, so a
        // character stored as several UTF-8 bytes becomes several chars.
        while (bis.available() != 0) {
            char c = (char) bis.read();
            b.append(c);
        }

        bis.close();
        fis.close();
        String text = b.toString();

        DriveJSON drive = ObjectMapperUtil.getObjectMapper().readValue(text, DriveJSON.class);
        fromLocation = new LatLng(drive.getLat(), drive.getLng());
        // The map must exist before CheckDrive's result draws markers and routes.
        setUpMapIfNeeded();
        driveId = drive.getId().toString();
        toLocation = new LatLng(drive.getDestinationLat(), drive.getDestinationLng());
        new CheckDrive().execute();


        FileInputStream fisClient = openFileInput("client.txt");
        BufferedInputStream bisClient = new BufferedInputStream(fisClient);
        StringBuffer bClient = new StringBuffer();
        while (bisClient.available() != 0) {
            char c = (char) bisClient.read();
            bClient.append(c);
        }

        bisClient.close();
        fisClient.close();
        String textClient = bClient.toString();
        try {
            client = ObjectMapperUtil.getObjectMapper().readValue(textClient, UserJSON.class);
        } catch (Exception e) {
            LOGD(TAG, e.getMessage());
        }
        // Shows the client's name, or a fallback when the first name is missing, and shows the
        // photo when its URL is not empty.
        if (client != null) {
            if (client.getFirstName() != null) {

                txtName.setText(getString(R.string.client_name) + " " + client.getFirstName() + " " + client.getLastName());
            } else {
                LOGD(TAG, "Klijent ime: " + client.getFirstName());
                txtName.setText(getString(R.string.client_name_unavailable));
            }
            if (client.getImage() != null && !client.getImage().equals("")) {

                ImageLoader.getInstance().displayImage(client.getImage(), img_client);
            }
        } else {
            txtName.setText("GRESKA");
        }
    }

    /**
     * Drops the accepted ride and its client. Without json1.txt, the next start restores nothing
     * and the next accepted offer counts as a first ride.
     */
    public void RemoveJSONFile() {
        String dir = getFilesDir().getAbsolutePath();
        new File(dir, "json1.txt").delete();

        new File(dir, "client.txt").delete();


    }

    /**
     * Drops the open offer saved from the last drive-request event.
     */
    public void RemoveOfferJSONFile() {
        String dir = getFilesDir().getAbsolutePath();
        new File(dir, "json.txt").delete();

    }

    /**
     * Drops the queued second ride, so checkSecondRide then finds nothing to promote.
     */
    public void RemoveSecondRideJSONFile() {
        String dir = getFilesDir().getAbsolutePath();
        new File(dir, "jsonRide2.txt").delete();

    }

    /**
     * Turns the open offer into the accepted ride by copying json.txt to json1.txt.
     */
    public void Copy() throws IOException {
        FileInputStream fis = openFileInput("json.txt");
        BufferedInputStream bis = new BufferedInputStream(fis);
        StringBuffer b = new StringBuffer();
        while (bis.available() != 0) {
            char c = (char) bis.read();
            b.append(c);
        }

        bis.close();
        fis.close();
        String text = b.toString();
        LOGD(TAG, "DRIVE JSON: " + text);

        FileOutputStream fos = openFileOutput("json1.txt", Activity.MODE_PRIVATE);
        fos.write(text.getBytes());
        fos.close();

    }

    /**
     * Reloads driveId2 from jsonRide2.txt and writes the same text back to that file.
     */
    public void CopyRide2() throws IOException {


        FileInputStream fis = openFileInput("jsonRide2.txt");
        BufferedInputStream bis = new BufferedInputStream(fis);
        StringBuffer b = new StringBuffer();
        while (bis.available() != 0) {
            char c = (char) bis.read();
            b.append(c);
        }

        bis.close();
        fis.close();

        DriveJSON drive = ObjectMapperUtil.getObjectMapper().readValue(b.toString(), DriveJSON.class);
        driveId2 = drive.getId().toString();
        String text = b.toString();


        FileOutputStream fos = openFileOutput("jsonRide2.txt", Activity.MODE_PRIVATE);
        fos.write(text.getBytes());
        fos.close();
    }

    /**
     * Promotes the queued second ride to the current one. driveId, the pickup and the destination
     * come from jsonRide2.txt, and the rider markers and the route to the pickup are shown. The
     * ride text and client2.txt replace json1.txt and client.txt, and the client's name and photo
     * go on screen.
     */
    public void CopyRide2ToRide1() throws IOException {
        FileInputStream fis = openFileInput("jsonRide2.txt");
        BufferedInputStream bis = new BufferedInputStream(fis);
        StringBuffer b = new StringBuffer();
        while (bis.available() != 0) {
            char c = (char) bis.read();
            b.append(c);
        }

        bis.close();
        fis.close();

        DriveJSON drive = ObjectMapperUtil.getObjectMapper().readValue(b.toString(), DriveJSON.class);
        driveId = drive.getId().toString();
        fromLocation = new LatLng(drive.getLat(), drive.getLng());
        // A destination latitude of 0 counts as no destination. toLocation is then null, so later
        // route drawing to the destination is skipped.
        if (drive.getDestinationLat() != 0) {
            toLocation = new LatLng(drive.getDestinationLat(), drive.getDestinationLng());
        } else {
            toLocation = null;
        }

        showClientMarker(fromLocation);
        // myLatLng must be set here, since the route starts at the car.
        executeLineDrawing(myLatLng, fromLocation);


        // Without a destination address, the markers and line just added are removed again.
        if (drive.getDestination() == null) {
            removeClientLineAndStopMarkerAnimation();
            removeDestinationMarker();

        }

        String copyText = b.toString();

        FileOutputStream fos = openFileOutput("json1.txt", Activity.MODE_PRIVATE);
        fos.write(copyText.getBytes());
        fos.close();


        FileInputStream fisClient = openFileInput("client2.txt");
        BufferedInputStream bisClient = new BufferedInputStream(fisClient);
        StringBuffer bClient = new StringBuffer();
        while (bisClient.available() != 0) {
            char c = (char) bisClient.read();
            bClient.append(c);
        }

        bisClient.close();
        fisClient.close();
        String textClient = bClient.toString();

        FileOutputStream fosClient = openFileOutput("client.txt", Activity.MODE_PRIVATE);
        fosClient.write(textClient.getBytes());
        fosClient.close();
        LOGD(TAG, "Second client copied");
        try {
            client = ObjectMapperUtil.getObjectMapper().readValue(textClient, UserJSON.class);
        } catch (Exception e) {
            LOGD(TAG, e.getMessage());
        }
        if (client != null) {
            txtName.setText(getString(R.string.client_name) + " " + client.getFirstName() + " " + client.getLastName());
            LOGD(TAG, "Slika: " + client.getFirstName());
            if (client.getImage() != null && !client.getImage().equals("")) {
                LOGD(TAG, "Slika: " + client.getImage());
                ImageLoader.getInstance().displayImage(client.getImage(), img_client);
            }
        } else {
            txtName.setText(getString(R.string.client_name_unavailable));

        }

        // Deletes jsonRide2.txt once its content is in json1.txt. checkSecondRide deletes it again,
        // and that is harmless because delete on a missing file only returns false.
        RemoveSecondRideJSONFile();

    }

    /**
     * Posts to the UI thread, so the tasks' background methods can call it.
     */
    public void ShowProgressBar() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Changes the view directly, so it must run on the UI thread, as it does in each
     * onPostExecute.
     */
    public void hideProgressBar() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    public boolean isProcessing() {
        return processing;
    }

    protected void startIntentService(Double latitude, Double longitude) {

        Intent intent = new Intent(this, FetchAddressIntentService.class);

        if (latitude != null) {
            intent.putExtra(FetchAddress.LATITUDE, latitude);
        }
        if (longitude != null) {
            intent.putExtra(FetchAddress.LONGITUDE, longitude);
        }

        intent.putExtra(FetchAddress.RECEIVER, mResultReceiver);
        startService(intent);
    }

    /**
     * Called after a ride finishes. If a second ride is queued in jsonRide2.txt, it becomes the
     * current ride in DRIVING_TO_CLIENT, with secondRide cleared and the ride marked as accepted.
     */
    public void checkSecondRide() {

        File file = getApplicationContext().getFileStreamPath("jsonRide2.txt");

        if (file.exists()) {
            try {
                CopyRide2ToRide1();
            } catch (IOException e) {
                e.printStackTrace();
            }
            RemoveSecondRideJSONFile();
            changeState(DRIVING_TO_CLIENT);
            secondRide = false;
            acceptedRide = true;
            driveInProcessing = true;
        }
    }

    /**
     * Asks the driver to confirm the chosen destination. Yes sends it with UpdateDestination; No
     * closes the search field.
     */
    public void openUpdateDestinationDialogConfirm() {
        MaterialDialog dialog = new MaterialDialog.Builder(MainActivity.this)
                .theme(Theme.LIGHT)
                .title(R.string.update_destination_title)
                .content(R.string.update_destination_content)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .cancelable(false)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        new UpdateDestination().execute();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.cancel();
                        autoCompleteTextView.setVisibility(View.INVISIBLE);
                        opened = false;
                    }
                })
                .buttonsGravity(GravityEnum.CENTER)
                .build();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Sends the new destination for driveId. On success, the old markers and lines are removed and
     * the route is redrawn from the pickup to the new point. A failed reply shows the server's
     * error in a toast, and an exception leaves the screen unchanged.
     */
    public class UpdateDestination extends AsyncTask<Void, Void, SuccessJSON> {


        protected SuccessJSON doInBackground(Void... arg0) {
            SuccessJSON ret = null;
            try {
                if(newDestinationAddress != null){
                 ShowProgressBar();

                    // The form fields are the address text and the coordinates as strings, all
                    // filled by mUpdatePlaceDetailsCallback.
                    MultiValueMap<String, Object> formData = new LinkedMultiValueMap<String, Object>();
                    formData.add("destination", newDestinationAddress);
                    formData.add("lat", String.valueOf(newDestinationLat));
                    formData.add("lng", String.valueOf(newDestinationLng));

                    ret = API.drive().updateDestination(driveId, formData);
                    return ret;
                } else {
                    ToastUtils.showToast(MainActivity.this, R.string.error_occured);
                }

            } catch (Exception e) {

            }

            return ret;
        }

        protected void onPostExecute(SuccessJSON updateDestinationJSON) {
            // A null reply, from a missing address or an exception in the request, changes
            // nothing.
            if (updateDestinationJSON != null) {
                if(updateDestinationJSON.getSuccess()!=null && updateDestinationJSON.getSuccess()==true){
                    removeClientLineAndStopMarkerAnimation();
                    removeDestinationMarker();
                    toLocation = new LatLng(newDestinationLat, newDestinationLng);
                    if (toLocation != null) {
                        executeLineDrawing(fromLocation, toLocation);
                        showDestinationMarker(toLocation);
                    }
                    opened=false;
                    autoCompleteTextView.setVisibility(View.INVISIBLE);


                } else {
                    ToastUtils.showToast(MainActivity.this, "Doslo je do greske!!!" + updateDestinationJSON.getError());
                }
            }

        }

    }

    public void LoadFirstLocation() throws Exception {
        FileInputStream fis = openFileInput("json1.txt");
        BufferedInputStream bis = new BufferedInputStream(fis);
        StringBuffer b = new StringBuffer();
        while (bis.available() != 0) {
            char c = (char) bis.read();
            b.append(c);
        }

        bis.close();
        fis.close();
        String text = b.toString();

        DriveJSON drive = ObjectMapperUtil.getObjectMapper().readValue(text, DriveJSON.class);
        fromLocation = new LatLng(drive.getLat(), drive.getLng());
        toLocation = new LatLng(drive.getDestinationLat(), drive.getDestinationLng());
        showDestinationMarker(toLocation);
    }

    /**
     * Reports to the server that this driver received the offer. The reply is not used.
     */
    public class ReceivedInvite extends AsyncTask<Void, Void, SuccessJSON> {

        private String driverId;
        private String requestId;

        public ReceivedInvite(String driverId, String requestId) {
            this.driverId = driverId;
            this.requestId = requestId;
        }

        protected SuccessJSON doInBackground(Void... params) {
            SuccessJSON received_invite = null;
            try {
                received_invite = API.drive().receivedInvite(driverId, requestId);
            } catch (Exception e) {
                LOGD(TAG, e.getMessage());
            }
            return received_invite;
        }

        protected void onPostExecute(SuccessJSON done) {
        }
    }


    /**
     * Uploads a new push token with device type android, and a returned user replaces the cached
     * one in UserUtil. A missing id or token sends nothing, and errors are only logged.
     */
    public class UpdateUserDeviceTokenTask extends AsyncTask<Void, Void, Void> {
        private Long userId;
        private String deviceToken;

        public UpdateUserDeviceTokenTask(Long userId, String deviceToken) {
            this.userId = userId;
            this.deviceToken = deviceToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (userId != null && deviceToken != null) {

                MultiValueMap<String, Object> formData = new LinkedMultiValueMap<String, Object>();
                formData.add("device_token", deviceToken);
                formData.add("device_type", "android");

                try {
                    UserJSON updatedUser = API.user().updateById(userId, formData);
                    if (updatedUser != null) {
                        UserUtil.init(updatedUser);
                    }
                } catch (Exception e) {
                    LogUtil.LOGE(TAG, "API Task Exception: " + e.getMessage());
                }
            }
            return null;
        }

    }

}
