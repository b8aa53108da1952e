/*
 * Part of the replacement server (see ReplacementServer): the hosts beside the API. S3 under
 * "/s3/<bucket>/<key>" (PUT from the AWS SDK with the credentials the TVM issued, GET of what is stored),
 * the token vending machine under "/tvm/" (what com.amazonaws.tvmclient.AmazonTVMClient calls), the
 * Fitbit API under "/fitbit/" (the authorisation page and the data calls) and the TTC script host under
 * "/files/" (service_desc.json and the script zip built from the published scripts, src/main/assets/ttc at first).
 */
package com.solberix.tracker.server;

import com.solberix.tracker.server.ReplacementServer.Call;
import com.solberix.tracker.server.Store.AwsCredentials;
import com.solberix.tracker.server.Store.FitbitAccount;
import com.solberix.tracker.server.Store.S3Object;
import com.solberix.tracker.server.Store.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.solberix.tracker.server.ReplacementServer.isoDate;

final class Hosts {

    private static final long MAX_SKEW_MS = 15 * 60 * 1000L;
    private static final long CREDENTIALS_LIFETIME_MS = 60 * 60 * 1000L;

    private final Store store;

    Hosts(Store store) {
        this.store = store;
    }

    void handle(Call c) throws Exception {
        synchronized (store) {
            if (c.path.startsWith("/s3/")) s3(c);
            else if (c.path.startsWith("/tvm/")) tvm(c);
            else if (c.path.startsWith("/fitbit/")) fitbit(c);
            else files(c);
        }
    }

    // ---- S3

    private void s3(Call c) throws Exception {
        String objectPath = c.path.substring("/s3/".length());
        // A GET returns any stored object without checking Authorization at all, unlike S3, which
        // serves a private object only to a signed request.
        if (c.method.equals("GET")) {
            S3Object object = store.objects.get(objectPath);
            if (object == null) {
                s3Error(c, 404, "NoSuchKey", "The specified key does not exist.");
            } else {
                c.send(200, object.contentType, object.data);
            }
            return;
        }
        // Only GET and PUT of a key under a bucket are served here: HEAD, DELETE and bucket-level
        // requests all get 405, though S3 supports them.
        if (!c.method.equals("PUT") || objectPath.indexOf('/') <= 0) {
            s3Error(c, 405, "MethodNotAllowed", "Only objects can be stored and read here.");
            return;
        }
        String authorization = c.header("Authorization");
        Matcher key = Pattern.compile("Credential=([^/\\s]+)").matcher(authorization == null ? "" : authorization);
        AwsCredentials credentials = key.find() ? store.awsCredentials.get(key.group(1)) : null;
        Date signed = signatureDate(c);
        // The request signature itself is never recomputed or compared, so a known access key with
        // its session token and a recent x-amz-date is enough, whereas S3 rejects a wrong
        // signature with SignatureDoesNotMatch.
        if (credentials == null) {
            s3Error(c, 403, "InvalidAccessKeyId", "The AWS access key id you provided does not exist in our records.");
        } else if (!credentials.securityToken.equals(c.header("x-amz-security-token"))) {
            s3Error(c, 403, "InvalidToken", "The provided token is malformed or otherwise invalid.");
        } else if (credentials.expiration.before(new Date())) {
            s3Error(c, 400, "ExpiredToken", "The provided token has expired.");
        } else if (signed == null || Math.abs(signed.getTime() - new Date().getTime()) > MAX_SKEW_MS) {
            s3Error(c, 403, "RequestTimeTooSkewed", "The difference between the request time and the current time is too large.");
        } else {
            byte[] data = decodeChunks(c);
            String type = c.header("Content-Type");
            store.objects.put(objectPath, new S3Object(data, type == null ? "binary/octet-stream" : type));
            c.exchange.getResponseHeaders().set("ETag", "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data)) + "\"");
            c.send(200, "application/xml", new byte[0]);
        }
    }

    private static Date signatureDate(Call c) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(c.header("x-amz-date"));
        } catch (Exception e) {
            return null;
        }
    }

    /** The body, without the aws-chunked framing a streaming signature adds ("<hex size>;chunk-signature=..."). */
    private static byte[] decodeChunks(Call c) {
        String sha = c.header("x-amz-content-sha256");
        if (sha == null || !sha.startsWith("STREAMING-")) {
            return c.body;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        // Chunk signatures are skipped here, not verified as S3 does. Each chunk is read as its
        // hex size line, then that many bytes, then CRLF, so
        // "5;chunk-signature=..\r\nhello\r\n0;..." yields "hello".
        while (at < c.body.length) {
            int lineEnd = at;
            while (lineEnd < c.body.length - 1 && !(c.body[lineEnd] == '\r' && c.body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(c.body, at, lineEnd - at, StandardCharsets.ISO_8859_1);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(c.body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static void s3Error(Call c, int status, String code, String message) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>replacement</RequestId></Error>";
        c.send(status, "application/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    // ---- token vending machine

    private void tvm(Call c) throws Exception {
        String uid = c.param("uid");
        if (c.path.equals("/tvm/registerdevice")) {
            String key = c.param("key");
            if (uid == null || key == null || !uid.matches("[0-9a-f]{32}") || !key.matches("[0-9a-f]{32}")) {
                c.send(400, "text/plain", "uid and key must be 32 hex digits".getBytes(StandardCharsets.UTF_8));
            } else if (store.tvmDevices.containsKey(uid) && !store.tvmDevices.get(uid).equals(key)) {
                c.send(409, "text/plain", "this uid is registered with another key".getBytes(StandardCharsets.UTF_8));
            } else {
                store.tvmDevices.put(uid, key);
                c.send(200, "text/plain", new byte[0]);
            }
        } else if (c.path.equals("/tvm/gettoken")) {
            String key = uid == null ? null : store.tvmDevices.get(uid);
            String timestamp = c.param("timestamp");
            Date time = null;
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                time = format.parse(timestamp);
            } catch (Exception ignored) {
                // answered below
            }
            if (key == null) {
                c.send(404, "text/plain", "unknown device".getBytes(StandardCharsets.UTF_8));
            } else if (time == null || !Api.hmacSha256Hex(key, timestamp).equals(c.param("signature"))) {
                c.send(401, "text/plain", "bad signature".getBytes(StandardCharsets.UTF_8));
            } else if (Math.abs(time.getTime() - new Date().getTime()) > MAX_SKEW_MS) {
                c.send(408, "text/plain", "the timestamp is too far from the server time".getBytes(StandardCharsets.UTF_8));
            } else {
                AwsCredentials credentials = new AwsCredentials("ASIA" + store.randomHex(8).toUpperCase(Locale.US),
                        store.randomHex(20), store.randomHex(32), new Date(new Date().getTime() + CREDENTIALS_LIFETIME_MS));
                store.awsCredentials.put(credentials.accessKey, credentials);
                c.json(200, new JSONObject().put("accessKey", credentials.accessKey).put("secretKey", credentials.secretKey)
                        .put("securityToken", credentials.securityToken)
                        .put("expirationDate", isoDate(credentials.expiration)));
            }
        } else {
            c.send(404, "text/plain", new byte[0]);
        }
    }

    // ---- Fitbit

    private void fitbit(Call c) throws Exception {
        String path = c.path.substring("/fitbit".length());
        if (path.equals("/oauth2/authorize")) {
            authorize(c);
            return;
        }
        // The bearer token is compared as stored and never expires here, unlike Fitbit access
        // tokens, which lapse and must be refreshed.
        String authorization = c.header("Authorization");
        FitbitAccount account = null;
        for (User user : store.users.values()) {
            if (user.fitbit != null && authorization != null && authorization.equals("Bearer " + user.fitbit.accessToken)) {
                account = user.fitbit;
            }
        }
        if (account == null) {
            c.json(401, new JSONObject().put("errors", new JSONArray().put(new JSONObject()
                    .put("errorType", "invalid_token").put("message", "Access token invalid"))));
            return;
        }
        Matcher series = Pattern.compile("/1/user/-/(foods/log/caloriesIn|activities/steps|activities/distance)/date/([0-9-]+)/([0-9-]+)\\.json").matcher(path);
        if (series.matches()) {
            String name = series.group(1).replace('/', '-');
            LocalDate day = LocalDate.parse(series.group(2));
            LocalDate end = LocalDate.parse(series.group(3));
            JSONArray values = new JSONArray();
            for (int i = 0; !day.isAfter(end) && i < 1095; day = day.plusDays(1), i++) {
                Double value = account.series(name).get(day.toString());
                // Values go out as JSON numbers, whereas Fitbit sends each time-series value as a
                // string.
                values.put(new JSONObject().put("dateTime", day.toString()).put("value", value == null ? 0 : value));
            }
            c.json(200, new JSONObject().put(name, values));
        } else if (path.equals("/1.2/user/-/sleep/list.json")) {
            logList(c, path, "sleep", account.sleep, "dateOfSleep");
        } else if (path.equals("/1/user/-/activities/list.json")) {
            logList(c, path, "activities", account.activities, "startTime");
        } else {
            c.json(404, new JSONObject().put("errors", new JSONArray().put(new JSONObject()
                    .put("errorType", "not_found").put("message", "No such resource"))));
        }
    }

    /** The consent page Fitbit shows: here it links the account at once and returns to the app. */
    private void authorize(Call c) throws Exception {
        Object[] request = store.fitbitStates.remove(c.param("state") == null ? "" : c.param("state"));
        if (request == null || !store.users.containsValue((User) request[0])) {
            c.redirect("ptracker://fitbit?status=2");
            return;
        }
        User user = (User) request[0];
        if (user.fitbit == null) {
            user.fitbit = new FitbitAccount();
            seed(user.fitbit);
        }
        user.fitbit.accessToken = store.randomHex(20);
        List<String> types = new ArrayList<>();
        for (String type : (user.fitbit.enabledTypes + "," + request[1]).split(",")) {
            if (!type.isEmpty() && !types.contains(type)) types.add(type);
        }
        user.fitbit.enabledTypes = String.join(",", types);
        c.redirect("ptracker://fitbit?status=1&enabled_types=" + URLEncoder.encode(user.fitbit.enabledTypes, "UTF-8"));
    }

    /** The Fitbit account's history: the last 30 days of steps, distance, calories, sleep and walks. */
    private void seed(FitbitAccount account) throws Exception {
        LocalDate today = LocalDate.now();
        for (int i = 30; i >= 0; i--) {
            LocalDate day = today.minusDays(i);
            int n = day.getDayOfYear();
            double steps = 3000 + (n * 997) % 7000;
            account.series("activities-steps").put(day.toString(), steps);
            account.series("activities-distance").put(day.toString(), Math.round(steps * 0.075) / 100.0);
            account.series("foods-log-caloriesIn").put(day.toString(), (double) (1500 + (n * 431) % 900));
            account.sleep.add(new JSONObject().put("logId", store.nextId()).put("dateOfSleep", day.toString())
                    .put("startTime", day.minusDays(1) + "T23:00:00.000").put("endTime", day + "T06:30:00.000")
                    .put("minutesAsleep", 420 - n % 60));
            if (n % 2 == 0) {
                account.activities.add(new JSONObject().put("logId", store.nextId()).put("activityTypeId", 90013)
                        .put("activityName", "Walk").put("startTime", day + "T18:00:00.000")
                        .put("duration", 1800000 + (n % 10) * 60000).put("calories", 120 + n % 50));
            }
        }
    }

    private void logList(Call c, String path, String name, List<JSONObject> logs, String dateField) throws Exception {
        // The sort parameter is never read: logs come back in the order they were seeded and
        // "sort" always says asc, whereas Fitbit also honours sort=desc.
        String afterDate = c.param("afterDate") == null ? "" : c.param("afterDate");
        int limit = Math.max(1, Math.min(100, parseInt(c.param("limit"), 20)));
        int offset = Math.max(0, parseInt(c.param("offset"), 0));
        List<JSONObject> selected = new ArrayList<>();
        for (JSONObject log : logs) {
            if (log.getString(dateField).substring(0, 10).compareTo(afterDate) >= 0) selected.add(log);
        }
        int to = Math.min(selected.size(), offset + limit);
        String next = to < selected.size() ? store.base + "/fitbit" + path + "?afterDate=" + afterDate
                + "&sort=asc&limit=" + limit + "&offset=" + to : "";
        c.json(200, new JSONObject().put(name, Store.array(selected.subList(Math.min(offset, to), to)))
                .put("pagination", new JSONObject().put("afterDate", afterDate).put("limit", limit).put("offset", offset)
                        .put("sort", "asc").put("next", next).put("previous", "")));
    }

    private static int parseInt(String text, int fallback) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return fallback;
        }
    }

    // ---- TTC script host

    private void files(Call c) throws Exception {
        int version = ttcVersion();
        if (c.path.equals("/files/scripts/service_desc.json")) {
            c.json(200, new JSONObject().put("ttcjs_service_description", new JSONObject().put("version", version)
                    .put("url", store.base + "/files/scripts/ttc_" + version + ".zip")));
        } else if (c.path.equals("/files/scripts/ttc_" + version + ".zip") && version > 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(bytes);
            for (File file : store.ttcScripts.listFiles()) {
                if (file.isFile()) {
                    zip.putNextEntry(new ZipEntry(file.getName()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
            zip.close();
            c.send(200, "application/zip", bytes.toByteArray());
        } else {
            c.send(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The version in info.json of the published scripts, or 0 when the scripts are not there. */
    private int ttcVersion() {
        try {
            String info = new String(Files.readAllBytes(new File(store.ttcScripts, "info.json").toPath()), StandardCharsets.UTF_8);
            return new JSONObject(info).optInt("version");
        } catch (Exception e) {
            return 0;
        }
    }
}
