/*
 * Sets up process-wide libraries when the app process starts: Fabric crash reporting with
 * Crashlytics, the shared-preferences and secure-preferences helpers, the image loader, and the
 * Backendless SDK. After that, the device registers asynchronously for Backendless push messaging.
 * attachBaseContext runs before onCreate and installs MultiDex, so classes in secondary dex files
 * can load before this setup needs them.
 */
package com.garlerix.driver;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.crashlytics.android.Crashlytics;
import com.garlerix.shared.security.SecurePreferences;
import com.garlerix.shared.util.ImageLoaderUtil;
import com.garlerix.shared.util.LogUtil;
import com.garlerix.shared.util.SharedPrefsUtil;

import io.fabric.sdk.android.Fabric;

import static com.garlerix.shared.util.LogUtil.LOGD;

public class Application extends android.app.Application {

    private static final String TAG = LogUtil.makeLogTag(Application.class);

    //Backendless
    private static final String BACKENDLESS_APPLICATION_ID = "YOUR_BACKENDLESS_APPLICATION_ID";
    /**
     * Both keys go to Backendless.initApp along with the version string "v1".
     */
    private static final String BACKENDLESS_SECRET_KEY = "YOUR_BACKENDLESS_SECRET_KEY";


    @Override
    public void onCreate() {
        super.onCreate();

        //Init Fabric
        Fabric.with(this, new Crashlytics());

        //Init SharedPrefs
        SharedPrefsUtil.init(this);

        //Init SecurePreferences
        SecurePreferences.getInstance(getApplicationContext());

        //Init ImageLoader
        ImageLoaderUtil.build(this);

        //Init Backendless SDK
        Backendless.initApp(this, BACKENDLESS_APPLICATION_ID, BACKENDLESS_SECRET_KEY, "v1");
        // registerDevice returns at once, and the callback only logs once registration succeeds.
        Backendless.Messaging.registerDevice("YOUR_GCM_SENDER_ID", "default", new AsyncCallback<Void>() {
            @Override
            public void handleResponse(Void response) {
                LOGD(TAG, "Backendless registered!");
            }

            @Override
            public void handleFault(BackendlessFault fault) {}
        });
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must follow super.attachBaseContext, because it needs the base context
        // attached.
        MultiDex.install(this);
    }
}
