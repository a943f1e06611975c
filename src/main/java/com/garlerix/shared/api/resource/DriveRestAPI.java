/*
 * Eager singleton client for the drive lifecycle: creating a drive, accepting, rejecting,
 * cancelling by either side, status steps and finishing, plus a destination update, a drive check
 * and an invite receipt. Each method builds an endpoint, usually with the drive id in the path,
 * logs the request through LogUtil, then delegates to RestAPIUtil for the HTTP call and Jackson
 * mapping, most often into SuccessJSON. No state is kept between calls, and the order of calls
 * across a ride is left to the callers.
 */
package com.garlerix.shared.api.resource;

import com.garlerix.shared.api.json.DriveJSON;
import com.garlerix.shared.api.json.SuccessJSON;
import com.garlerix.shared.api.util.RestAPIUtil;
import com.garlerix.shared.util.LogUtil;

import java.util.Locale;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class DriveRestAPI {
    private static final String TAG = LogUtil.makeLogTag("DriveRestAPI");
    public static final DriveRestAPI INSTANCE = new DriveRestAPI();

    private DriveRestAPI() {
    }

    /**
     * The caller owns the form contents; they are posted and logged unchanged.
     */
    public SuccessJSON create(MultiValueMap<String, Object> formData) {
        LogUtil.writePostLogD(TAG, "https://api.rideapp.example/drive", formData);
        return RestAPIUtil.post("https://api.rideapp.example/drive", formData, SuccessJSON.class);
    }

    /**
     * PUT with no body; the drive id in the path is the only input.
     */
    public SuccessJSON userCancel(String id) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/drive/%s/user-cancel", id);
        LogUtil.writePutLogD(TAG, endpointWithId);
        return RestAPIUtil.put(endpointWithId, SuccessJSON.class);
    }

    /**
     * Unlike userCancel, the id travels in the form as user_id rather than in the path, and the
     * endpoint is fixed.
     */
    public SuccessJSON userRequestDriveCancel(String id) {
        String endpoint = "https://api.rideapp.example/drive/cancel-request";
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("user_id", id);
        LogUtil.writeGetLogD(TAG, endpoint);
        return RestAPIUtil.put(endpoint, formData, SuccessJSON.class);
    }

    public SuccessJSON driverCancel(String id, Integer reason) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/drive/%s/driver-cancel", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        // String.valueOf on an Integer picks the Object overload, so a null reason is sent as the
        // text null instead of throwing.
        formData.add("reason", String.valueOf(reason));
        LogUtil.writePutLogD(TAG, endpointWithId);
        return RestAPIUtil.put(endpointWithId, formData, SuccessJSON.class);
    }

    /**
     * Read-only check whose reply is mapped straight into DriveJSON instead of SuccessJSON.
     */
    public DriveJSON checkDrive(String id) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/get-drive/%s", id);
        LogUtil.writeGetLogD(TAG, endpointWithId);
        return RestAPIUtil.get(endpointWithId, DriveJSON.class);
    }

    public SuccessJSON accept(String id, String driverId) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/drive/%s/accept", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("driver_id", driverId);
        LogUtil.writePutLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.put(endpointWithId, formData, SuccessJSON.class);
    }

    /**
     * reject, arrived and started differ only in the path suffix and all reuse the body-less PUT
     * of statusUpdate.
     */
    public SuccessJSON reject(String id) {
        return statusUpdate(String.format(Locale.US, "https://api.rideapp.example/drive/%s/reject", id), SuccessJSON.class);
    }

    public SuccessJSON arrived(String id) {
        return statusUpdate(String.format(Locale.US, "https://api.rideapp.example/drive/%s/arrived", id), SuccessJSON.class);
    }

    public SuccessJSON started(String id) {
        return statusUpdate(String.format(Locale.US, "https://api.rideapp.example/drive/%s/started", id), SuccessJSON.class);
    }

    /**
     * All four values go out as strings: driveTime under minutes, so 12 becomes 12, and the
     * coordinates through Double.toString, so 23.81 stays 23.81 but very small magnitudes switch
     * to forms such as 1.0E-4.
     */
    public SuccessJSON finished(String id, long driveTime, int driveDistance, double finalLat, double finalLng) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/drive/%s/finished", id);
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        formData.add("minutes", String.valueOf(driveTime));
        formData.add("distance", String.valueOf(driveDistance));
        formData.add("final_destination_lat", String.valueOf(finalLat));
        formData.add("final_destination_lng", String.valueOf(finalLng));
        LogUtil.writePutLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.put(endpointWithId, formData, SuccessJSON.class);
    }

    public SuccessJSON updateDestination(String id, MultiValueMap<String, Object> formData) {
        String endpointWithId = String.format(Locale.US, "https://api.rideapp.example/drive/%s/update-destination", id);
        LogUtil.writePutLogD(TAG, endpointWithId, formData);
        return RestAPIUtil.put(endpointWithId, formData, SuccessJSON.class);
    }

    /**
     * Logs, then sends a PUT with no form body; the generic response type lets every status call
     * share it.
     */
    private <T> T statusUpdate(String endpoint, Class<T> responseType) {
        LogUtil.writePutLogD(TAG, endpoint);
        return RestAPIUtil.put(endpoint, responseType);
    }

    public SuccessJSON receivedInvite(String driverId, String requestId) {
        String endpoint = "https://api.rideapp.example/drive/received-invite";
        MultiValueMap<String, Object> formData = new LinkedMultiValueMap<>();
        // String.valueOf returns these String arguments unchanged, but a null one becomes the word
        // null.
        formData.add("driver_id", String.valueOf(driverId));
        formData.add("request_id", String.valueOf(requestId));
        LogUtil.writePostLogD(TAG, endpoint, formData);
        return RestAPIUtil.post(endpoint, formData, SuccessJSON.class);
    }
}
