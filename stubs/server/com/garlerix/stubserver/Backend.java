/*
 * Serves the ride app's REST calls and a Directions endpoint from in-memory maps of Jackson
 * ObjectNodes. handle is synchronized, so one request at a time touches the stores. It passes
 * every call to route, which replaces numeric path segments with "#" to pick a handler, and it
 * turns Fail and NumberFormatException into JSON error replies. Login, registration, Facebook
 * login, password reset, Directions and /images/ files need no token; every other call needs a
 * Bearer token issued by login. New drive requests are pushed through PusherServer to the nearest
 * available driver who is not the rider.
 */
package com.garlerix.stubserver;

/*
 * Stand-in for the ride backend's REST endpoints and Google's Directions API, over an in-memory
 * store (users, drives, promo codes, tokens, paid bKash transactions). Fields starting with "_"
 * (password, active flag, ratings, offered driver, ...) are kept internal and never answered.
 *
 * Tariff of PUT /drive/{id}/finished: price = 50.0 base fare + 30.0 per km + 5.0 per minute,
 * rounded to 2 decimals, e.g. 2000 m in 12 minutes -> 50 + 60 + 60 = "170.0".
 * Car search and driver choice use the haversine distance in km on a 6371 km sphere.
 */

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Backend {
    static final double BASE_FARE = 50.0, PER_KM = 30.0, PER_MINUTE = 5.0;
    static final String NOT_STARTED = "0000-00-00 00:00:00";
    private static final ObjectMapper M = new ObjectMapper();
    private static final Set<String> INTS = new HashSet<>(Arrays.asList(
            "car_type", "availability", "credit_value", "distance", "cancel_reason", "available"));
    private static final Set<String> DOUBLES = new HashSet<>(Arrays.asList(
            "lat", "lng", "rating", "destinationLat", "destinationLng", "final_destination_lat", "final_destination_lng"));
    private static final List<String> USER_EDITABLE = Arrays.asList("firstName", "lastName", "email", "phone",
            "car_model", "car_type", "company", "plates", "device_type", "device_token", "image", "car_image",
            "charge_from", "fb_id");
    private static final List<String> DRIVE_FIELDS = Arrays.asList("location", "address", "destination", "lat", "lng",
            "destinationLat", "destinationLng", "distance", "promo_codes", "charged_from", "car_type");
    private static final Pattern ID = Pattern.compile("/(\\d+)(?=/|$)");

    static class Upload {
        final String filename;
        final byte[] data;

        Upload(String filename, byte[] data) {
            this.filename = filename;
            this.data = data;
        }
    }

    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Thrown to answer an error reply {"error": message} with a 4xx status. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final Map<Long, ObjectNode> users = new TreeMap<>();
    private final Map<Long, ObjectNode> drives = new TreeMap<>();
    private final List<ObjectNode> promos = new ArrayList<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, String> paidBkash = new HashMap<>();
    private final Set<String> usedBkash = new HashSet<>();
    private final PusherServer pusher;
    private final Path imageDir;
    private final Supplier<String> apiBase;
    private long nextUserId = 1, nextDriveId = 1, nextImage = 1;

    Backend(byte[] seed, PusherServer pusher, Path imageDir, Supplier<String> apiBase) throws IOException {
        this.pusher = pusher;
        this.imageDir = imageDir;
        this.apiBase = apiBase;
        JsonNode root = M.readTree(seed);
        for (JsonNode n : root.path("users")) {
            ObjectNode u = n.deepCopy();
            u.set("_password", u.remove("password"));
            u.put("_active", u.path("active").asBoolean(false));
            u.remove("active");
            users.put(u.get("id").asLong(), u);
            nextUserId = Math.max(nextUserId, u.get("id").asLong() + 1);
        }
        for (JsonNode n : root.path("promos")) promos.add(n.deepCopy());
    }

    synchronized void registerPaidBkash(String transactionId, String amount) {
        paidBkash.put(transactionId, amount);
    }

    synchronized Reply handle(String method, String path, Map<String, String> f, Map<String, Upload> files, String auth) {
        try {
            return route(method, path, f, files, auth);
        } catch (Fail e) {
            return error(e.status, e.getMessage());
        } catch (NumberFormatException e) {
            return error(422, "Invalid number: " + e.getMessage());
        }
    }

    private Reply route(String method, String path, Map<String, String> f, Map<String, Upload> files, String auth) {
        List<Long> ids = new ArrayList<>();
        Matcher m = ID.matcher(path);
        while (m.find()) ids.add(Long.parseLong(m.group(1)));
        String key = method + " " + m.replaceAll("/#");
        Long id = ids.isEmpty() ? null : ids.get(0);
        switch (key) {
            case "POST /user/login": return login(f);
            case "POST /user/register": return register(f);
            case "POST /user/fb-login": throw new Fail(403, "Facebook login is not available");
            case "POST /auth/forgot-password":
                return byEmail(f.get("email")) != null
                        ? ok(obj("success", true, "message", "Password reset instructions were sent to " + f.get("email")))
                        : ok(obj("success", false, "message", "We can't find a user with that e-mail address."));
            // Answered without a bearer token, and any key parameter is ignored; Google's
            // Directions API rejects a request with no valid key as REQUEST_DENIED.
            case "GET /maps/api/directions/json": return directions(f);
            default: break;
        }
        if (method.equals("GET") && path.matches("/images/[\\w.-]+")) return image(path.substring(8));
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
        Long me = token == null ? null : tokens.get(token);
        if (me == null) throw new Fail(401, "Unauthorized");
        switch (key) {
            case "GET /user/#": return ok(pub(user(id)));
            case "PUT /user/#": return updateUser(user(id), f);
            case "PUT /user/#/update-status": {
                ObjectNode u = user(id);
                set(u, "availability", f.get("available"));
                return ok(success(null).set("data", pub(touch(u))));
            }
            case "PUT /user/#/update-location":
            case "POST /user/#/location-user": {
                ObjectNode u = user(id);
                if (u.has("lat")) u.set("_lastLat", u.get("lat"));
                if (u.has("lng")) u.set("_lastLng", u.get("lng"));
                set(u, "lat", required(f, "lat"));
                set(u, "lng", required(f, "lng"));
                return ok(success(null).set("data", pub(touch(u))));
            }
            case "PUT /user/#/charge-destination": {
                ObjectNode u = user(id);
                set(u, "charge_from", required(f, "destination"));
                return ok(success(null).set("data", pub(touch(u))));
            }
            case "POST /user/#/image/upload": return upload(user(id), f, files);
            case "POST /user/#/rate": return rate(user(id), f, me);
            case "PUT /user/#/add-credits":
            case "POST /user/#/paypal-connect":
                user(id);
                return ok(obj("success", false, "message", "PayPal payments are not available"));
            case "POST /user/#/add-credits-bkash": return bkash(user(id), f.get("transactionID"));
            case "GET /user/#/rides": return rides(user(id), false);
            case "GET /user/#/history-rides": return rides(user(id), true);
            case "GET /car/location": return cars(f);
            case "GET /promo/check": {
                for (ObjectNode p : promos) {
                    if (p.path("code").asText().equalsIgnoreCase(String.valueOf(f.get("promoCode")))) return ok(p);
                }
                throw new Fail(404, "Invalid promo code");
            }
            case "POST /drive": return createDrive(f, me);
            case "PUT /drive/#/user-cancel": {
                ObjectNode d = drive(id);
                if (d.path("finished").asBoolean()) return ok(obj("success", false, "message", "Drive already finished"));
                if (started(d)) return ok(obj("success", false, "message", "Drive already started"));
                cancel(d);
                return ok(success(null).put("drive_id", id));
            }
            case "PUT /drive/cancel-request": {
                long userId = Long.parseLong(required(f, "user_id"));
                int n = 0;
                for (ObjectNode d : drives.values()) {
                    if (d.get("user_id").asLong() == userId && !d.path("canceled").asBoolean() && !d.path("finished").asBoolean() && !started(d)) {
                        cancel(d);
                        n++;
                    }
                }
                return ok(n > 0 ? success(n + " drive request(s) canceled") : obj("success", false, "message", "No open drive request"));
            }
            case "PUT /drive/#/driver-cancel": {
                ObjectNode d = drive(id);
                if (d.path("finished").asBoolean()) return ok(obj("success", false, "message", "Drive already finished"));
                set(d, "cancel_reason", f.get("reason"));
                d.put("canceled", true);
                return ok(success(null).put("drive_id", id));
            }
            case "POST /drive/received-invite": {
                ObjectNode d = drive(Long.parseLong(required(f, "request_id")));
                ArrayNode seen = d.has("_received_by") ? (ArrayNode) d.get("_received_by") : d.putArray("_received_by");
                seen.add(Long.parseLong(required(f, "driver_id")));
                return ok(success(null));
            }
            case "PUT /drive/#/accept": return accept(drive(id), f.containsKey("driver_id") ? Long.parseLong(f.get("driver_id")) : me);
            case "PUT /drive/#/reject": {
                ObjectNode d = drive(id);
                if (idOf(d, "_offered") == me) d.remove("_offered");
                (d.has("_rejected_by") ? (ArrayNode) d.get("_rejected_by") : d.putArray("_rejected_by")).add(me);
                return ok(success(null));
            }
            case "PUT /drive/#/arrived": return progress(drive(id), "arrived");
            case "PUT /drive/#/started": return progress(drive(id), "started");
            case "PUT /drive/#/finished": return finish(drive(id), f);
            case "PUT /drive/#/update-destination": {
                ObjectNode d = drive(id);
                if (d.path("canceled").asBoolean() || d.path("finished").asBoolean()) {
                    return ok(obj("success", false, "message", "Drive is no longer active", "error", "Drive is no longer active"));
                }
                set(d, "destination", required(f, "destination"));
                set(d, "destinationLat", required(f, "lat"));
                set(d, "destinationLng", required(f, "lng"));
                return ok(success(null).put("drive_id", id));
            }
            case "GET /get-drive/#": return ok(pub(drive(id)));
            default: throw new Fail(404, "Not found: " + method + " " + path);
        }
    }

    // ---- users

    private Reply login(Map<String, String> f) {
        ObjectNode u = byEmail(f.get("email"));
        if (u == null || f.get("password") == null || !f.get("password").equals(u.path("_password").asText(null))) {
            throw new Fail(401, "Invalid email or password");
        }
        if (!u.path("_active").asBoolean()) throw new Fail(403, "Your account isnt activated!");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u.get("id").asLong());
        return ok(pub(u).put("access_token", token));
    }

    private Reply register(Map<String, String> f) {
        String email = f.get("email"), password = f.get("password");
        if (blank(email) || blank(password)) throw new Fail(422, "The email and password fields are required.");
        if (byEmail(email) != null) throw new Fail(422, "The email has already been taken.");
        ObjectNode u = M.createObjectNode().put("id", nextUserId++);
        for (String k : USER_EDITABLE) if (f.containsKey(k)) set(u, k, f.get(k));
        u.put("account_type", f.getOrDefault("account_type", f.containsKey("car_type") ? "driver" : "user"));
        u.put("availability", 0).put("credit_value", 0).put("credit_currency", f.getOrDefault("credit_currency", "BDT"));
        u.put("created_at", now()).put("updated_at", now()).put("_password", password).put("_active", false);
        users.put(u.get("id").asLong(), u);
        return ok(pub(u));
    }

    private Reply updateUser(ObjectNode u, Map<String, String> f) {
        ObjectNode other = byEmail(f.get("email"));
        if (other != null && other != u) throw new Fail(422, "The email has already been taken.");
        for (String k : USER_EDITABLE) if (f.containsKey(k)) set(u, k, f.get(k));
        if (!blank(f.get("password"))) u.put("_password", f.get("password"));
        return ok(pub(touch(u)));
    }

    private Reply upload(ObjectNode u, Map<String, String> f, Map<String, Upload> files) {
        Upload img = files.get("image");
        String type = f.getOrDefault("image_type", "user");
        if (img == null || img.data.length == 0) throw new Fail(422, "The image field is required.");
        if (!type.equals("user") && !type.equals("car")) throw new Fail(422, "Unknown image_type: " + type);
        String ext = img.filename != null && img.filename.matches(".*\\.[A-Za-z0-9]{1,5}")
                ? img.filename.substring(img.filename.lastIndexOf('.')) : ".jpg";
        String name = type + "-" + u.get("id").asLong() + "-" + (nextImage++) + ext;
        try {
            Files.write(imageDir.resolve(name), img.data);
        } catch (IOException e) {
            throw new Fail(500, "Could not store the image: " + e.getMessage());
        }
        String url = apiBase.get() + "/images/" + name;
        touch(u).put(type.equals("car") ? "car_image" : "image", url);
        return ok(obj("url", url));
    }

    private Reply image(String name) {
        Path file = imageDir.resolve(name);
        if (!Files.isRegularFile(file)) throw new Fail(404, "Image not found");
        try {
            String type = URLConnection.guessContentTypeFromName(name);
            return new Reply(200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
        } catch (IOException e) {
            throw new Fail(404, "Image not readable");
        }
    }

    private Reply rate(ObjectNode u, Map<String, String> f, long by) {
        double rate = Double.parseDouble(required(f, "rate"));
        if (rate < 1 || rate > 5) throw new Fail(422, "The rate must be between 1 and 5.");
        ArrayNode ratings = u.has("_ratings") ? (ArrayNode) u.get("_ratings") : u.putArray("_ratings");
        ratings.addObject().put("rate", rate).put("message", f.get("message")).put("by", by);
        double sum = 0;
        for (JsonNode r : ratings) sum += r.get("rate").asDouble();
        touch(u).put("rating", Math.round(sum / ratings.size() * 100) / 100.0);
        return ok(success(null).set("data", pub(u)));
    }

    private Reply bkash(ObjectNode u, String transactionId) {
        String amount = transactionId == null ? null : paidBkash.get(transactionId);
        if (amount == null) return ok(obj("success", false, "message", "Transaction " + transactionId + " was not found"));
        if (!usedBkash.add(transactionId)) {
            return ok(obj("success", false, "message", "Transaction " + transactionId + " was already used"));
        }
        touch(u).put("credit_value", u.path("credit_value").asInt() + (int) Double.parseDouble(amount));
        String currency = u.path("credit_currency").asText("");
        return ok(obj("success", true, "message", amount + " " + currency + " added to your credits", "amount", amount));
    }

    private Reply rides(ObjectNode u, boolean asRider) {
        ArrayNode out = M.createArrayNode();
        long id = u.get("id").asLong();
        for (ObjectNode d : drives.values()) {
            if (!d.path("finished").asBoolean() || idOf(d, asRider ? "user_id" : "driver_id") != id) continue;
            ObjectNode r = out.addObject();
            r.put("location", d.path("location").asText(null)).put("final_destination_address", d.path("destination").asText(null));
            r.put("price", d.path("price").asText(null)).put("finished_at", d.path("finished_at").asText(null));
            if (asRider) {
                ObjectNode driver = users.get(d.path("driver_id").asLong());
                r.put("status", "finished");
                r.put("driver_firstName", driver == null ? null : driver.path("firstName").asText(null));
                r.put("driver_image", driver == null ? null : driver.path("image").asText(null));
            }
        }
        return ok(out);
    }

    // ---- cars and drives

    /** Available, active drivers of the car type (any type when null), nearest first. */
    private List<ObjectNode> availableDrivers(double lat, double lng, Integer carType) {
        List<ObjectNode> out = new ArrayList<>();
        for (ObjectNode u : users.values()) {
            if (!"driver".equals(u.path("account_type").asText()) || !u.path("_active").asBoolean()
                    || u.path("availability").asInt() != 1 || !u.hasNonNull("lat") || !u.hasNonNull("lng")
                    || (carType != null && idOf(u, "car_type") != carType)) continue;
            out.add(u);
        }
        out.sort(Comparator.comparingDouble(u -> km(lat, lng, u.get("lat").asDouble(), u.get("lng").asDouble())));
        return out;
    }

    private Reply cars(Map<String, String> f) {
        double lat = Double.parseDouble(required(f, "lat")), lng = Double.parseDouble(required(f, "long"));
        double radius = Double.parseDouble(required(f, "radius"));
        Integer carType = blank(f.get("car_type")) ? null : Integer.valueOf(f.get("car_type"));
        ArrayNode out = M.createArrayNode();
        for (ObjectNode u : availableDrivers(lat, lng, carType)) {
            double d = km(lat, lng, u.get("lat").asDouble(), u.get("lng").asDouble());
            if (d > radius) break;
            ObjectNode c = out.addObject().put("id", u.get("id").asLong()).put("user_id", u.get("id").asLong());
            c.set("lat", u.get("lat"));
            c.set("lng", u.get("lng"));
            c.set("lastLat", u.has("_lastLat") ? u.get("_lastLat") : u.get("lat"));
            c.set("lastLng", u.has("_lastLng") ? u.get("_lastLng") : u.get("lng"));
            for (String k : Arrays.asList("car_model", "car_image", "device_token", "car_type", "created_at", "updated_at")) {
                if (u.has(k)) c.set(k, u.get(k));
            }
            c.put("available", u.path("availability").asInt()).put("distance", Math.round(d * 1000) / 1000.0);
        }
        return ok(out);
    }

    private Reply createDrive(Map<String, String> f, long me) {
        long userId = blank(f.get("user_id")) ? me : Long.parseLong(f.get("user_id"));
        user(userId);
        required(f, "lat");
        required(f, "lng");
        long id = nextDriveId++;
        ObjectNode d = M.createObjectNode().put("id", id).put("drive_id", id).put("user_id", userId);
        d.putNull("driver_id");
        for (String k : DRIVE_FIELDS) if (f.containsKey(k)) set(d, k, f.get(k));
        d.put("accepted", false).put("arrived", false).put("finished", false).put("canceled", false);
        d.put("started_at", NOT_STARTED).putNull("finished_at");
        d.put("created_at", now()).put("updated_at", now());
        Integer carType = d.hasNonNull("car_type") ? d.get("car_type").asInt() : null;
        ObjectNode driver = null;
        for (ObjectNode u : availableDrivers(d.get("lat").asDouble(), d.get("lng").asDouble(), carType)) {
            if (u.get("id").asLong() != userId) {
                driver = u;
                break;
            }
        }
        if (driver == null) return ok(obj("success", false, "message", "No available drivers"));
        d.put("_offered", driver.get("id").asLong());
        drives.put(id, d);
        pusher.push("driver_" + driver.get("id").asLong(), "drive-request", pub(d).toString());
        return ok(success("Drive request sent").put("drive_id", id));
    }

    private void cancel(ObjectNode d) {
        touch(d).put("canceled", true);
        long to = d.hasNonNull("driver_id") ? idOf(d, "driver_id") : idOf(d, "_offered");
        if (to >= 0) pusher.push("driver_" + to, "drive-canceled", pub(d).toString());
    }

    /** A rider can no longer cancel a drive once the driver has picked them up. */
    private static boolean started(ObjectNode d) {
        return !NOT_STARTED.equals(d.path("started_at").asText());
    }

    private Reply accept(ObjectNode d, long driverId) {
        if (d.path("canceled").asBoolean()) return ok(obj("success", false, "message", "User canceled the ride request!"));
        if (d.path("accepted").asBoolean()) return ok(obj("success", false, "message", "Drive already accepted"));
        user(driverId);
        touch(d).put("accepted", true).put("driver_id", driverId);
        return ok(success(null).put("drive_id", d.get("id").asLong()).set("data", pub(user(d.get("user_id").asLong()))));
    }

    /** Refusal message when the drive cannot move on (not accepted, canceled or finished), else null. */
    private static String notActive(ObjectNode d) {
        if (d.path("canceled").asBoolean()) return "User canceled the ride request!";
        if (!d.path("accepted").asBoolean()) return "Drive is not accepted";
        if (d.path("finished").asBoolean()) return "Drive already finished";
        return null;
    }

    private Reply progress(ObjectNode d, String step) {
        String refusal = notActive(d);
        if (refusal != null) return ok(obj("success", false, "message", refusal));
        if (step.equals("arrived")) touch(d).put("arrived", true);
        else touch(d).put("started_at", now());
        return ok(success(null).put("drive_id", d.get("id").asLong()));
    }

    private Reply finish(ObjectNode d, Map<String, String> f) {
        String refusal = notActive(d);
        if (refusal != null) return ok(obj("success", false, "message", refusal));
        long minutes = Long.parseLong(required(f, "minutes"));
        int metres = Integer.parseInt(required(f, "distance"));
        double price = Math.round((BASE_FARE + PER_KM * metres / 1000.0 + PER_MINUTE * minutes) * 100) / 100.0;
        touch(d).put("finished", true).put("finished_at", now()).put("price", String.valueOf(price));
        set(d, "final_destination_lat", f.get("final_destination_lat"));
        set(d, "final_destination_lng", f.get("final_destination_lng"));
        d.put("_minutes", minutes).put("_driven_metres", metres);
        ObjectNode driver = users.get(d.path("driver_id").asLong());
        ObjectNode out = success(String.valueOf(price)).put("drive_id", d.get("id").asLong());
        out.put("currency", driver == null ? null : driver.path("credit_currency").asText(null));
        return ok(out.put("payment_method", d.path("charged_from").asText(null)));
    }

    // ---- Directions

    private Reply directions(Map<String, String> f) {
        // Origin and destination must be "lat,lng" pairs. A place name or address, which Google's
        // service would geocode, makes latLng give null, so the reply is INVALID_REQUEST.
        double[] from = latLng(f.get("origin")), to = latLng(f.get("destination"));
        if (from == null || to == null) return ok(obj("status", "INVALID_REQUEST", "routes", M.createArrayNode()));
        // The single route carries only overview_polyline, a straight segment between the two
        // points. Google's routes follow roads and also carry legs with distance and duration,
        // bounds and a summary; none of these are sent.
        ObjectNode route = M.createObjectNode();
        route.putObject("overview_polyline").put("points", polyline(from, to));
        ObjectNode out = obj("status", "OK");
        out.putArray("routes").add(route);
        return ok(out);
    }

    private static double[] latLng(String s) {
        String[] p = s == null ? new String[0] : s.split(",");
        try {
            return p.length == 2 ? new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Google's encoded polyline algorithm (1e5 precision, zig-zag, 5-bit chunks + 63). */
    static String polyline(double[]... points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encode(lat - lastLat, sb);
            encode(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encode(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    // ---- helpers

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** The field as a number, -1 when missing or null. */
    private static long idOf(JsonNode n, String key) {
        return n.hasNonNull(key) ? n.get(key).asLong() : -1;
    }

    private ObjectNode user(Long id) {
        ObjectNode u = id == null ? null : users.get(id);
        if (u == null) throw new Fail(404, "User not found");
        return u;
    }

    private ObjectNode drive(Long id) {
        ObjectNode d = id == null ? null : drives.get(id);
        if (d == null) throw new Fail(404, "Drive not found");
        return d;
    }

    private ObjectNode byEmail(String email) {
        for (ObjectNode u : users.values()) if (email != null && email.trim().equalsIgnoreCase(u.path("email").asText())) return u;
        return null;
    }

    private static String required(Map<String, String> f, String key) {
        if (blank(f.get(key))) throw new Fail(422, "The " + key + " field is required.");
        return f.get(key).trim();
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Stores a form value with the JSON type the clients expect; "null" clears numbers. */
    private static void set(ObjectNode n, String key, String value) {
        boolean number = INTS.contains(key) || DOUBLES.contains(key);
        if (value == null || (number && (blank(value) || value.trim().equals("null")))) n.putNull(key);
        else if (INTS.contains(key)) n.put(key, Integer.parseInt(value.trim()));
        else if (DOUBLES.contains(key)) n.put(key, Double.parseDouble(value.trim()));
        else n.put(key, value);
    }

    private static ObjectNode touch(ObjectNode n) {
        return n.put("updated_at", now());
    }

    /** A copy without the internal "_" fields. */
    private static ObjectNode pub(ObjectNode n) {
        ObjectNode c = n.deepCopy();
        for (Iterator<String> it = c.fieldNames(); it.hasNext(); ) if (it.next().startsWith("_")) it.remove();
        return c;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static ObjectNode obj(Object... kv) {
        ObjectNode o = M.createObjectNode();
        for (int i = 0; i < kv.length; i += 2) o.set((String) kv[i], M.valueToTree(kv[i + 1]));
        return o;
    }

    private static ObjectNode success(String message) {
        ObjectNode o = obj("success", true);
        return message == null ? o : o.put("message", message);
    }

    private static Reply ok(JsonNode body) {
        return json(200, body);
    }

    static Reply error(int status, String message) {
        return json(status, obj("error", message));
    }

    private static Reply json(int status, JsonNode body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
