package com.garlerix.shared.common;

/**
 * Constants shared by the apps. Each app's AppConsts extends this class, and its Service extends
 * SharedService.
 */
public class AppSharedConsts {

    public class SharedService {

        /**
         * Intent extras and results of FetchAddressIntentService. The caller sends the
         * coordinates and a ResultReceiver, and gets the address line back with SUCCESS_RESULT.
         */
        public class FetchAddress {
            public static final String PACKAGE_NAME = "com.appcargo.shared";

            public static final String RECEIVER = PACKAGE_NAME + ".RECEIVER";
            public static final String LATITUDE = PACKAGE_NAME + ".LATITUDE";
            public static final String LONGITUDE = PACKAGE_NAME + ".LONGITUDE";
            public static final String ADDRESS_LINE = PACKAGE_NAME + ".ADDRESS_LINE";

            public static final int SUCCESS_RESULT = 0;
            public static final int FAILURE_RESULT = 1;
        }
    }
}
