/*
 * Eager singleton client for user accounts: login and registration, profile reads and updates,
 * image upload, location and availability updates, ratings, password recovery, and credit and
 * PayPal calls. Each method builds the endpoint, puts its inputs into a form map, logs, and
 * delegates to RestAPIUtil, which maps the reply into UserJSON, SuccessJSON, SuccessUserJSON or
 * ImageJSON. In login, fbLogin and paypalConnect a separate map is logged, so the credential field
 * stays out of LogUtil.
 */
package com.garlerix.shared.api.resource;

import com.garlerix.shared.api.json.ImageJSON;
import com.garlerix.shared.api.json.SuccessJSON;
import com.garlerix.shared.api.json.SuccessUserJSON;
import com.garlerix.shared.api.json.UserJSON;
import com.garlerix.shared.api.json.enums.ImageType;
import com.garlerix.shared.api.util.RestAPIUtil;
import com.garlerix.shared.util.ImageUtil;
import com.garlerix.shared.util.LogUtil;

import java.util.Locale;

import org.springframework.core.io.FileSystemResource;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class UserRestAPI {
    private static final String TAG = LogUtil.makeLogTag("UserRestAPI");
    public static final UserRestAPI INSTANCE = new UserRestAPI();

    private UserRestAPI() {
    }

    /**
     * Posts the email and password as form fields and returns the UserJSON the server sends back.
     */
    public UserJSON login(String email, String password) {
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("email", email);
        formData.add("password", password);
        // The password is left out of the log
        MultiValueMap<String, Object> logData = new LinkedMultiValueMap<>();
        logData.add("email", email);
        LogUtil.writePostLogD(TAG, "https://api.rideapp.example/user/login", logData);
        return RestAPIUtil.post("https://api.rideapp.example/user/login", formData, UserJSON.class);
    }

    /**
     * The whole caller-supplied form is both posted and logged, so its contents decide what shows
     * in the log.
     */
    public UserJSON register(MultiValueMap<String, Object> formData) {
        LogUtil.writePostLogD(TAG, "https://api.rideapp.example/user/register", formData);
        return RestAPIUtil.post("https://api.rideapp.example/user/register", formData, UserJSON.class);
    }

    /**
     * Exchanges a single code for a UserJSON; because the log map is empty, only the endpoint is
     * recorded.
     */
    public UserJSON fbLogin(String code) {
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("code", code);
        // The login code is left out of the log
        MultiValueMap<String, Object> logData = new LinkedMultiValueMap<>();
        LogUtil.writePostLogD(TAG, "https://api.rideapp.example/user/fb-login", logData);
        return RestAPIUtil.post("https://api.rideapp.example/user/fb-login", formData, UserJSON.class);
    }

    /**
     * Multipart upload: image_type comes from ImageType.getText, so USER sends user, and the image
     * body is built from imagePath through ImageUtil.
     */
    public ImageJSON uploadImageById(Long id, ImageType imageType, String imagePath) {
        // %d formats the Long id, and a null id is written as the text null.
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d/image/upload", id);
        MultiValueMap<String, Object> postParams = new LinkedMultiValueMap<>();
        postParams.add("image_type", imageType.getText());
        // The log call comes before the image part is added, so only image_type appears in the
        // log, never the file.
        LogUtil.writePostLogD(TAG, endpointWithId, postParams);
        postParams.add("image", new FileSystemResource(ImageUtil.getImageByteArrayBody(imagePath)));
        return RestAPIUtil.postMultipartFormData(endpointWithId, postParams, ImageJSON.class);
    }


    /**
     * getById and updateById share the same path and differ only by GET versus a PUT with a
     * caller-built form.
     */
    public UserJSON getById(Long id) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d", id);
        LogUtil.writeGetLogD(TAG, endpointWithId);
        return RestAPIUtil.get(endpointWithId, UserJSON.class);
    }

    public UserJSON updateById(Long id, MultiValueMap<String, Object> formData) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d", id);
        LogUtil.writePutLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.put(endpointWithId, formData, UserJSON.class);
    }

    /**
     * PUT to update-location; userLocation further down sends the same lat and lng fields by POST
     * to a different path.
     */
    public SuccessJSON updateLocationById(Long id, String lat, String lng) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d/update-location", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("lat", lat);
        formData.add("lng", lng);
        LogUtil.writePutLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.put(endpointWithId, formData, SuccessJSON.class);
    }

    /**
     * Posts to an auth path rather than a user path, so only the email is needed, not an id.
     */
    public SuccessJSON forgotPassowrd(String email) {
        String endpoint = "https://api.rideapp.example/auth/forgot-password";
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("email", email);
        LogUtil.writePostLogD(TAG, endpoint, formData);
        return RestAPIUtil.post(endpoint, formData, SuccessJSON.class);
    }

    /**
     * The value string is sent unchanged as the available field.
     */
    public SuccessJSON updateStatusById(Long id, String value) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d/update-status", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("available", value);
        LogUtil.writePutLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.put(endpointWithId, formData, SuccessJSON.class);
    }

    /**
     * The free-text comment is sent under the message key next to rate, both as strings.
     */
    public SuccessJSON rateDriverById(Long id, String rate, String comment) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d/rate", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("rate", rate);
        formData.add("message", comment);
        LogUtil.writePostLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.post(endpointWithId, formData, SuccessJSON.class);
    }

    /**
     * PUT carrying the credit value and the PayPal response id; the reply is mapped into
     * SuccessUserJSON.
     */
    public SuccessUserJSON addCreditsById(Long id, String value, String paypal_response_id) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d/add-credits", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("value", value);
        formData.add("paypal_response_id", paypal_response_id);

        LogUtil.writePutLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.put(endpointWithId, formData, SuccessUserJSON.class);
    }

    public SuccessUserJSON paypalConnect(Long id, String authorizationCode) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d/paypal-connect", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("auth_code", authorizationCode);

        // The authorization code is left out of the log
        MultiValueMap<String, Object> logData = new LinkedMultiValueMap<>();
        // An empty map is logged, so only the endpoint is written.
        LogUtil.writePostLogD(TAG, endpointWithId, logData);
        return RestAPIUtil.post(endpointWithId, formData, SuccessUserJSON.class);
    }

    /**
     * The value string goes out as the destination field of a PUT to charge-destination.
     */
    public SuccessJSON updateCharge(Long id, String value) {
            String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d/charge-destination", id);
            MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
            formData.add("destination", value);
            LogUtil.writePutLogD(TAG, endpointWithId, formData);
            return RestAPIUtil.put(endpointWithId, formData, SuccessJSON.class);
    }

    /**
     * POST to location-user with lat and lng passed through as given, without parsing or checking
     * the coordinates.
     */
    public SuccessJSON userLocation(Long id, String lat, String lng) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/user/%d/location-user", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("lat", lat);
        formData.add("lng", lng);
        LogUtil.writePostLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.post(endpointWithId, formData, SuccessJSON.class);
    }
}
