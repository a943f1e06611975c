/*
 * Adds driver-only names for the location update service to the shared constants: a receiver name,
 * two action-like names and Bundle parameter keys. Each name starts with one PACKAGE_NAME prefix.
 */
package com.garlerix.driver.common;

import com.garlerix.shared.common.AppSharedConsts;

public class AppConsts extends AppSharedConsts {

    public class Service extends SharedService {

        public class UpdateDriverLocation {

            public static final String PACKAGE_NAME = "com.appcargo.driver";

            //The receiver for the service.
            public static final String RECEIVER = PACKAGE_NAME +".RECEIVER";
            public static final String GOOGLE_API_CLIENT = PACKAGE_NAME + ".GOOGLE_API_CLIENT";
            public static final String STOP_UPDATE_SERVICE = PACKAGE_NAME + ".STOP_UPDATE_SERVICE";

            public static final int DEBUG_RESULT = 11;

            /**
             * These inner classes are non-static, but each holds only compile-time constants, so
             * callers read the keys through the class path without creating an instance.
             */
            public class Bundle {
                public static final String PARAM_EXECUTED_UPDATE_API = PACKAGE_NAME + ".EXECUTED_UPDATE_API";
                public static final String PARAM_LAST_KNOWN_LAT = PACKAGE_NAME + ".LAST_KNOWN_LAT";
                public static final String PARAM_LAST_KNOWN_LNG = PACKAGE_NAME + ".LAST_KNOWN_LNG";
                public static final String PARAM_CURRENT_LAT = PACKAGE_NAME + ".CURRENT_LAT";
                public static final String PARAM_CURRENT_LNG = PACKAGE_NAME + ".CURRENT_LNG";
                public static final String PARAM_DISTANCE_METERS = PACKAGE_NAME + ".DISTANCE_METERS";
            }
        }
    }
}
