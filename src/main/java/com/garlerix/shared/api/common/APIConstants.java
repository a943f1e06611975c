/*
 * Holds the string constants a client needs to talk to a ride service's REST API. These are
 * endpoint URLs built from one private base address, plus request parameter names and JSON
 * response keys, grouped by resource into nested classes. Endpoints containing %s or %d are format
 * templates that take an id. Those without a placeholder are used as they stand. Every value is a
 * constant expression, so the compiler inlines it into each class that reads it. An edit here
 * reaches those classes only after they are recompiled.
 */
package com.garlerix.shared.api.common;

public class APIConstants {

    /**
     * Private, so callers reach it only through the resource endpoints. It ends in a slash, so
     * each resource segment, such as "car", is appended directly without another separator.
     */
    private static final String API_DOMAIN = "https://api.mobility.example/";

    /**
     * Joins path segments, so ENDPOINT + URL_SLASH + "%s" yields a template such as drive/%s. A
     * few endpoints write "/" inline instead, which gives the same string.
     */
    public static final String URL_SLASH = "/";

    /**
     * The private constructor stops the outer holder from being instantiated; only its static
     * members are meant to be read.
     */
    private APIConstants() {

    }

    /**
     * Shared id and timestamp keys. Car.JSON and Promo.JSON extend this class, so
     * Car.JSON.PROPERTY_ID resolves to "id" through static field inheritance. Drive.JSON and
     * User.JSON do not extend it and have no such names.
     */
    public static class JSONAuditBase {
        public static final String PROPERTY_ID = "id";

        public static final String PROPERTY_CREATED_AT = "created_at";
        public static final String PROPERTY_UPDATED_AT = "updated_at";
    }

    public static class Car {
        /**
         * The base address plus "car"; ENDPOINT_LOCATION appends /location and takes no id
         * placeholder.
         */
        public static final String ENDPOINT = API_DOMAIN + "car";
        public static final String ENDPOINT_LOCATION = ENDPOINT + "/location";

        public static final String PARAM_LAT = "lat";
        /**
         * The query key for longitude is "long", while the Car.JSON response key is "lng". A value
         * read from a response must be sent back under the other name.
         */
        public static final String PARAM_LONG = "long";
        public static final String PARAM_RADIUS = "radius";
        public static final String PARAM_CAR_TYPE = "car_type";

        public static class JSON extends JSONAuditBase {
            public static final String PROPERTY_USER_ID = "user_id";
            public static final String PROPERTY_LAT = "lat";
            public static final String PROPERTY_LNG = "lng";
            /**
             * Previous-position keys are camelCase lastLat and lastLng, unlike the snake_case keys
             * around them, so the exact spelling must be kept.
             */
            public static final String PROPERTY_LAT_LAST = "lastLat";
            public static final String PROPERTY_LNG_LAST = "lastLng";
            public static final String PROPERTY_CAR_MODEL = "car_model";
            public static final String PROPERTY_CAR_TYPE = "car_type";
            public static final String PROPERTY_CAR_IMAGE = "car_image";
            public static final String PROPERTY_AVAILABLE = "available";
            public static final String PROPERTY_DEVICE_TOKEN = "device_token";
            public static final String PROPERTY_DISTANCE = "distance";
        }
    }

    public static class Drive {
        public static final String ENDPOINT = API_DOMAIN + "drive";
        /**
         * Under String.format, %s accepts any argument. For example,
         * String.format(ENDPOINT_WITH_ID, "17") ends in drive/17. The action templates below work
         * the same way, adding a suffix such as /accept after the id.
         */
        public static final String ENDPOINT_WITH_ID = ENDPOINT + URL_SLASH + "%s";

        /**
         * Built from the base address rather than from ENDPOINT, so the path is get-drive/<id>, a
         * sibling of drive rather than nested under it.
         */
        public static final String ENDPOINT_GET_DRIVE = API_DOMAIN + "get-drive" + URL_SLASH + "%s";

        public static final String ENDPOINT_ACCEPT = ENDPOINT + URL_SLASH + "%s/accept";
        public static final String ENDPOINT_REJECT = ENDPOINT + URL_SLASH + "%s/reject";
        public static final String ENDPOINT_ARRIVED = ENDPOINT + URL_SLASH + "%s/arrived";
        public static final String ENDPOINT_STARTED = ENDPOINT + URL_SLASH + "%s/started";
        public static final String ENDPOINT_FINISHED = ENDPOINT + URL_SLASH + "%s/finished";

        /**
         * Cancelling has separate paths for each side, user-cancel and driver-cancel, and each
         * comes after the drive id.
         */
        public static final String ENDPOINT_USER_CANCEL = ENDPOINT + URL_SLASH + "%s/user-cancel";
        public static final String ENDPOINT_DRIVER_CANCEL = ENDPOINT + URL_SLASH + "%s/driver-cancel";

        /**
         * Has no placeholder. String.format ignores surplus arguments, so formatting this with an
         * id still returns drive/cancel-request unchanged.
         */
        public static final String ENDPOINT_USER_REQUEST_CANCEL = ENDPOINT + URL_SLASH + "cancel-request";

        public static final String ENDPOINT_RECEIVED_INVITE = ENDPOINT + "/received-invite";

        public static final String PARAM_USER_ID = "user_id";
        public static final String PARAM_DRIVER_ID = "driver_id";
        public static final String PARAM_REQUEST_ID = "request_id";
        public static final String PARAM_REASON = "reason";

        public static final String PARAM_LAT = "lat";
        public static final String PARAM_LNG = "lng";
        public static final String PARAM_LOCATION = "location";

        public static final String PARAM_CAR_TYPE = "car_type";
        public static final String PARAM_DESTINATION = "destination";
        public static final String PARAM_DESTINATION_LAT = "destinationLat";
        public static final String PARAM_DESTINATION_LNG = "destinationLng";
        public static final String PARAM_DISTANCE = "distance";
        /**
         * The constant is named for time, but the key actually sent is "minutes".
         */
        public static final String PARAM_TIME = "minutes";

        public static final String PARAM_PROMO_CODES = "promo_codes";

        /**
         * The request key is "charged_from", while User.JSON.PROPERTY_CHARGE_FORM is
         * "charge_from". The two strings differ, so neither can replace the other.
         */
        public static final String PARAM_PAYMENT_OPTION = "charged_from";

        /**
         * The final destination keys are snake_case, unlike destinationLat and destinationLng
         * above, which are camelCase.
         */
        public static final String PARAM_FINAL_LAT = "final_destination_lat";
        public static final String PARAM_FINAL_LNG = "final_destination_lng";

        public static final String PARAM_PAYPAL_MOBILE_CLIENT_METADATA_ID = "pp_metadata_id";

        /**
         * Does not extend JSONAuditBase, so id and timestamp keys for a drive must be read from
         * JSONAuditBase directly.
         */
        public static class JSON {
            public static final String PROPERTY_DRIVER_ID = "driver_id";
            public static final String PROPERTY_USER_ID = "user_id";
            public static final String PROPERTY_ACCEPTED = "accepted";
            public static final String PROPERTY_ARRIVED = "arrived";
            public static final String PROPERTY_FINISHED = "finished";
            public static final String PROPERTY_STARTED_AT = "started_at";
            public static final String PROPERTY_FINISHED_AT = "finished_at";
            public static final String PROPERTY_DESTINATION = "destination";
            public static final String PROPERTY_DESTINATION_LAT = "destinationLat";
            public static final String PROPERTY_DESTINATION_LNG = "destinationLng";
            public static final String PROPERTY_DISTANCE = "distance";
            public static final String PROPERTY_LAT = "lat";
            public static final String PROPERTY_LNG = "lng";
            public static final String PROPERTY_LOCATION = "location";
            public static final String PROPERTY_CANCELED = "canceled";
            public static final String PROPERTY_CANCEL_REASON = "cancel_reason";
            public static final String PROPERTY_PROMO_CODES = "promo_codes";
            public static final String PROPERTY_DRIVE_ID = "drive_id";
            public static final String PROPERTY_ADDRESS = "address";
        }
    }

    public static class User {
        public static final String ENDPOINT = API_DOMAIN + "user";
        /**
         * Unlike the %s in Drive, %d needs an integral argument under String.format.
         * String.format(ENDPOINT_WITH_ID, 42) ends in user/42, but passing the String "42" throws
         * IllegalFormatConversionException. Every User template with an id follows this rule.
         */
        public static final String ENDPOINT_WITH_ID = ENDPOINT + URL_SLASH + "%d";

        public static final String ENDPOINT_ADD_CREDITS = ENDPOINT + URL_SLASH + "%d/add-credits";
        public static final String ENDPOINT_UPDATE_LOCATION = ENDPOINT + URL_SLASH + "%d/update-location";
        public static final String ENDPOINT_LOCATION = ENDPOINT + URL_SLASH + "%d/location-user";
        public static final String ENDPOINT_UPDATE_STATUS = ENDPOINT + URL_SLASH + "%d/update-status";
        public static final String ENDPOINT_RATE_DRIVER = ENDPOINT + URL_SLASH + "%d/rate";
        public static final String ENDPOINT_UPDATE_CHARGE = ENDPOINT + URL_SLASH + "%d/charge-destination";
        public static final String ENDPOINT_PAYPAL_CONNECT = ENDPOINT + URL_SLASH + "%d/paypal-connect";
        public static final String ENDPOINT_UPLOAD_IMAGE = ENDPOINT + URL_SLASH + "%d/image/upload";

        /**
         * Register, login and fb-login have no placeholder and are used as they stand.
         */
        public static final String ENDPOINT_REGISTER = ENDPOINT + URL_SLASH + "register";
        public static final String ENDPOINT_LOGIN = ENDPOINT + URL_SLASH + "login";
        public static final String ENDPOINT_FB_LOGIN = ENDPOINT + URL_SLASH + "fb-login";

        /**
         * Sits under the auth path rather than under user, although it is grouped with the User
         * endpoints.
         */
        public static final String ENDPOINT_FORGOT_PASSWORD = API_DOMAIN + "auth" + URL_SLASH + "forgot-password";

        /**
         * Name keys are camelCase (firstName, lastName) while car keys are snake_case (car_model).
         * The server matches keys exactly.
         */
        public static final String PARAM_FIRST_NAME = "firstName";
        public static final String PARAM_LAST_NAME = "lastName";
        public static final String PARAM_EMAIL = "email";
        public static final String PARAM_PHONE = "phone";
        public static final String PARAM_CAR_MODEL = "car_model";
        public static final String PARAM_CAR_IMAGE = "car_image";
        public static final String PARAM_CAR_TYPE = "car_type";
        public static final String PARAM_CAR_PLATES = "plates";
        public static final String PARAM_PASSWORD = "password";
        public static final String PARAM_DEVICE_TYPE = "device_type";
        public static final String PARAM_RATE_COMMENT = "message";
        public static final String PARAM_RATE = "rate";
        public static final String PARAM_IMAGE = "image";

        public static class JSON {
            public static final String PROPERTY_ACCOUNT_TYPE = "account_type";
            public static final String PROPERTY_FIRST_NAME = "firstName";
            public static final String PROPERTY_LAST_NAME = "lastName";
            public static final String PROPERTY_EMAIL = "email";
            public static final String PROPERTY_PHONE = "phone";
            public static final String PROPERTY_CAR_MODEL = "car_model";
            public static final String PROPERTY_CAR_TYPE = "car_type";
            public static final String PROPERTY_COMPANY = "company";
            public static final String PROPERTY_PLATES = "plates";
            public static final String PROPERTY_AVAILABILITY = "availability";
            public static final String PROPERTY_ACCESS_TOKEN = "access_token";
            public static final String PROPERTY_LAT = "lat";
            public static final String PROPERTY_LNG = "lng";
            public static final String PROPERTY_CHARGE_FORM = "charge_from";
            public static final String PROPERTY_CREDIT_CURRENCY = "credit_currency";
            public static final String PROPERTY_CREDIT_VALUE = "credit_value";
            public static final String PROPERTY_RATING = "rating";
            public static final String PROPERTY_DEVICE_TYPE = "device_type";
            public static final String PROPERTY_DEVICE_TOKEN = "device_token";
            public static final String PROPERTY_RESET_TOKEN = "reset_token";
            public static final String PROPERTY_IMAGE = "image";
            public static final String PROPERTY_CAR_IMAGE = "car_image";
            public static final String PROPERTY_FB_ID = "fb_id";
        }

        /**
         * The key pair, user_id and access_token, that an auth response carries.
         */
        public static class JSONAuth {
            public static final String PROPERTY_USER_ID = "user_id";
            public static final String PROPERTY_ACCESS_TOKEN = "access_token";
        }

        /**
         * These hold the same strings as User.PARAM_EMAIL and User.PARAM_PASSWORD, so either set
         * produces identical requests.
         */
        public static class Login {
            public static final String PARAM_EMAIL = "email";
            public static final String PARAM_PASSWORD = "password";
        }

        public static class FbLogin {
            public static final String PARAM_CODE = "code";
        }

        /**
         * Holds its own JSON class two levels deep, read as User.Image.JSON.PROPERTY_URL. It is
         * separate from User.JSON.
         */
        public static class Image {
            public static final String PARAM_IMAGE = "image";
            public static final String PARAM_IMAGE_TYPE = "image_type";

            public static class JSON {
                public static final String PROPERTY_URL = "url";
            }
        }

        public static class UpdateLocation {
            public static final String PARAM_LAT = "lat";
            public static final String PARAM_LNG = "lng";
        }

        public static class UpdateStatus {
            public static final String PARAM_AVAILABLE = "available";
        }

        public static class UpdateCharge {
            public static final String CHARGE_DESTINATION = "destination";
        }

        /**
         * Holds two amount keys, "credit" and "value". The "credit" string is also
         * Verification.PARAM_CODE_CREDIT.
         */
        public static class AddCredits {
            public static final String PARAM_VALUE_TELEKOM = "credit";
            public static final String PARAM_VALUE = "value";
            public static final String PARAM_PAYPAL_RESPONSE_ID = "paypal_response_id";
            public static final String PARAM_CLIENT_METADATA_ID = "client_metadata_id";
        }

        public static class PayPalConnect {
            public static final String PARAM_AUTH_CODE = "auth_code";
        }
    }

    public static class Promo {
        public static final String ENDPOINT = API_DOMAIN + "promo";
        public static final String ENDPOINT_CHECK = ENDPOINT + "/check";

        public static final String PARAM_PROMO_CODE = "promoCode";
        /**
         * Promo sends the user id under the key "id", not under "user_id" as Drive does.
         */
        public static final String PARAM_USER_ID = "id";

        /**
         * Because it extends JSONAuditBase, Promo.JSON.PROPERTY_CREATED_AT and the other audit
         * keys are available here.
         */
        public static class JSON extends JSONAuditBase{
            public static final String PROPERTY_CODE = "code";
            public static final String PROPERTY_VALUE = "value";
        }
    }

    public static class UserRides {
        public static final String ENDPOINT = API_DOMAIN + "user";
        /**
         * Shares the user base path and uses a %s template. For example, an id of "5" gives
         * user/5/history-rides.
         */
        public static final String ENDPOINT_WITH_ID = ENDPOINT + URL_SLASH + "%s/history-rides";

        /**
         * A non-static inner class. Its String fields are constant variables, which the language
         * allows here, and they are read as UserRides.JSON.MAP without creating any instance.
         */
        public class JSON {
            public static final String MAP = "image_map";
            /**
             * Ride dates come from finished_at, the same key as Drive.JSON.PROPERTY_FINISHED_AT.
             */
            public static final String DATE = "finished_at";
            public static final String LOCATION = "location";
            public static final String DESTINATION = "final_destination_address";
            public static final String STATUS = "status";
            public static final String NAME = "driver_firstName";
            public static final String DRIVER_IMAGE = "driver_image";
            public static final String PRICE = "price";
        }
    }

    public static class Rides {
        public static final String ENDPOINT = API_DOMAIN + "user";
        /**
         * Ends in /rides rather than /history-rides, under the same user base path.
         */
        public static final String ENDPOINT_WITH_ID = ENDPOINT + URL_SLASH + "%s/rides";

        public class JSON {
            public static final String DESTINATION = "final_destination_address";
            public static final String LOCATION = "location";
            public static final String PRICE = "price";
            public static final String DATE = "finished_at";
        }
    }

    public static class Payment {
        public static final String ENDPOINT = API_DOMAIN + "user";
        /**
         * Matches User.ENDPOINT_WITH_ID except that %s replaces %d, so any argument type formats
         * without an exception.
         */
        public static final String ENDPOINT_WITH_ID = ENDPOINT + URL_SLASH + "%s";
        /**
         * Takes the user id before add-credits-bkash; the transaction id travels separately under
         * PARAM_TRANSACTION_ID.
         */
        public static final String ENDPOINT_BKASH_PAYMENT = ENDPOINT + URL_SLASH + "%s/add-credits-bkash";

        public static final String PARAM_TRANSACTION_ID = "transactionID";
    }
    public static class Verification {
        public static final String ENDPOINT = API_DOMAIN + "user";
        public static final String ENDPOINT_WITH_ID = ENDPOINT + URL_SLASH + "%s";
        /**
         * The request and verify steps are two paths, send-sms-code and verify-sms-code, and each
         * takes the user id.
         */
        public static final String ENDPOINT_REQUEST_VERIFICATION_CODE = ENDPOINT + URL_SLASH + "%s/send-sms-code";
        public static final String ENDPOINT_VERIFY_PHONE_NUMBER = ENDPOINT + URL_SLASH + "%s/verify-sms-code";

        public static final String PARAM_CODE_FOR_VERIFICATION = "code";
        public static final String PARAM_CODE_CREDIT = "credit";

    }
    public static class UpdateDestination {
        /**
         * Shares the drive base with Drive, so this ENDPOINT_WITH_ID produces the same string as
         * Drive.ENDPOINT_WITH_ID.
         */
        public static final String ENDPOINT = API_DOMAIN + "drive";
        public static final String ENDPOINT_WITH_ID = ENDPOINT + URL_SLASH + "%s";
        public static final String ENDPOINT_REQUEST_UPDATE_DESTINATION = ENDPOINT + URL_SLASH + "%s/update-destination";
        public static final String PARAM_DESTINATION = "destination";
        public static final String PARAM_LAT = "lat";
        public static final String PARAM_LNG = "lng";
    }
}
