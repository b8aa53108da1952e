/*
 * Part of the replacement server (see ReplacementServer): the in-memory state of every host it stands in
 * for: accounts and their tokens, the mails the server "sends", backups, partner invitations and messages,
 * S3 objects, token-vending-machine devices and the credentials it issued, community posts, Fitbit
 * accounts. The content lists (articles, FAQs, groups, exercises) come from server-data.json beside it.
 */
package com.solberix.tracker.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Store {

    final String base;
    final PusherSocket pusher;
    final JSONObject content;
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, User> tokens = new HashMap<>();
    /** Codes of the links in mails (activation, password reset, e-mail change), with what they are for. */
    final Map<String, Object[]> mailCodes = new HashMap<>();
    final List<Mail> mails = new ArrayList<>();
    final Map<String, S3Object> objects = new HashMap<>();
    final Map<String, String> tvmDevices = new HashMap<>();
    final Map<String, AwsCredentials> awsCredentials = new HashMap<>();
    final List<JSONObject> posts = new ArrayList<>();
    final List<JSONObject> replies = new ArrayList<>();
    final Map<String, Object[]> fitbitStates = new HashMap<>();
    /** The custom exercises users asked to be added, as {e-mail, name, MET, MET note}. */
    final List<String[]> exerciseRequests = new ArrayList<>();
    /** The folder of the TTC scripts the script host serves (info.json there holds their version). */
    File ttcScripts = new File("src/main/assets/ttc");
    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;

    Store(String base, PusherSocket pusher) throws IOException, JSONException {
        this.base = base;
        this.pusher = pusher;
        InputStream in = Store.class.getResourceAsStream("server-data.json");
        if (in == null) {
            throw new IOException("server-data.json is not on the class path beside " + Store.class.getName());
        }
        content = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();

        // The static files the app reads from S3.
        JSONObject exercises = content.getJSONObject("exercises");
        int version = exercises.getInt("version");
        String listKey = "exercise_list/exercises_list_v" + version + ".json";
        putObject(ReplacementServer.BUCKET, listKey, exercises.getJSONArray("items").toString());
        putObject(ReplacementServer.BUCKET, "exercise_list/info.json", new JSONObject().put("version", version)
                .put("url", s3Url(ReplacementServer.BUCKET, listKey)).toString());
        JSONObject versions = content.getJSONObject("service_versions");
        for (String edition : new String[]{"lite", "deluxe"}) {
            putObject(ReplacementServer.BUCKET + "-social-service", "service_desc_for_android_" + edition + ".json",
                    new JSONObject().put("social_service_description", new JSONObject()
                            .put("version", Integer.toString(versions.getInt("social")))).toString());
            putObject(ReplacementServer.BUCKET + "-datashare-service", "service_desc_for_android_" + edition + ".json",
                    new JSONObject().put("datashare_service_description", new JSONObject()
                            .put("version", versions.getInt("datashare"))
                            .put("message", new JSONObject().put("en", "").toString())).toString());
        }
        putObject(ReplacementServer.BUCKET + "-status", "service_status.json",
                new JSONObject().put("service_status", new JSONObject().put("status", "0")).toString());
    }

    long nextId() {
        return nextId++;
    }

    String randomHex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        return HexFormat.of().formatHex(data);
    }

    User userByToken(String token) {
        return token == null ? null : tokens.get(token);
    }

    User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email == null ? "" : email.trim())) {
                return user;
            }
        }
        return null;
    }

    User addUser(String email, String password) {
        User user = new User(nextId(), email.trim(), password);
        users.put(user.id, user);
        return user;
    }

    void removeUser(User user) {
        users.remove(user.id);
        tokens.values().removeIf(u -> u == user);
        mailCodes.values().removeIf(what -> what[1] == user);
    }

    String issueToken(User user) {
        String token = randomHex(16);
        tokens.put(token, user);
        return token;
    }

    String s3Url(String bucket, String key) {
        return base + "/s3/" + bucket + "/" + key;
    }

    void putObject(String bucket, String key, String text) {
        objects.put(bucket + "/" + key, new S3Object(text.getBytes(StandardCharsets.UTF_8), "application/json"));
    }

    /** "Sends" a mail: it is kept in the outbox, and a link in it (if any) opens a page of this server. */
    void mail(String to, String subject, String text, String purpose, User user) {
        String link = null;
        if (purpose != null) {
            String code = randomHex(12);
            mailCodes.put(code, new Object[]{purpose, user});
            link = base + "/web/" + purpose + ".php?code=" + code;
            text = text + "\n" + link;
        }
        mails.add(new Mail(to, subject, text, link));
        System.out.println("[replacement server] mail to " + to + ": " + subject + "\n" + text);
    }

    /** Puts a new set of TTC scripts (a folder like src/main/assets/ttc) on the script host, as their maker does. */
    public synchronized void publishTtcScripts(File folder) {
        ttcScripts = folder;
    }

    /** The last mail sent to an address, or null: the only way to read an activation link or a password. */
    public synchronized Mail lastMailTo(String email) {
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (mails.get(i).to.equalsIgnoreCase(email)) {
                return mails.get(i);
            }
        }
        return null;
    }

    /** The invitation of a sharer as {status, shared data types}, or null when nothing is shared. */
    public synchronized String[] sharing(String sharerEmail) {
        User user = userByEmail(sharerEmail);
        Invitation invitation = user == null ? null : user.invitation;
        return invitation == null || invitation.sharer != user ? null
                : new String[]{Integer.toString(invitation.status), invitation.sharedDataTypes};
    }

    /** The companion data files a sharer uploaded and registered, oldest first. */
    public synchronized List<String> companionData(String sharerEmail) {
        List<String> files = new ArrayList<>();
        User user = userByEmail(sharerEmail);
        if (user != null && user.invitation != null) {
            for (String[] item : user.invitation.dataItems) {
                S3Object object = objects.get(item[1].substring(item[1].indexOf("/s3/") + 4));
                files.add(object == null ? null : new String(object.data, StandardCharsets.UTF_8));
            }
        }
        return files;
    }

    /** The messages between a user and their partner, oldest first, as {from e-mail, text, photo name or null}. */
    public synchronized List<String[]> messages(String email) {
        List<String[]> list = new ArrayList<>();
        User user = userByEmail(email);
        if (user != null && user.invitation != null) {
            for (Message message : user.invitation.messages) {
                list.add(new String[]{message.from.email, message.content, message.mediaName});
            }
        }
        return list;
    }

    /** The custom exercise requests received, oldest first, as {e-mail, name, MET, MET note}. */
    public synchronized List<String[]> customExerciseRequests() {
        return new ArrayList<>(exerciseRequests);
    }

    /** Whether the user's app listens on its private Pusher channel. */
    public synchronized boolean listensOnPusher(String email) {
        User user = userByEmail(email);
        return user != null && pusher.isSubscribed("private-channel-user-" + user.id);
    }

    /** A stored S3 object ("<bucket>/<key>"), or null. */
    public synchronized byte[] object(String path) {
        S3Object object = objects.get(path);
        return object == null ? null : object.data;
    }

    public static final class Mail {
        public final String to;
        public final String subject;
        public final String text;
        public final String link;

        Mail(String to, String subject, String text, String link) {
            this.to = to;
            this.subject = subject;
            this.text = text;
            this.link = link;
        }
    }

    static final class User {
        final long id;
        final Date createdAt = new Date();
        String email;
        String password;
        boolean active;
        String companionName;
        String firstName;
        String lastName;
        int age;
        String photoUrl;
        boolean requirePasswordChange;
        boolean companionDisabled;
        int ttcMode;
        int pregnancyMode;
        boolean ttcEnabled;
        Invitation invitation;
        JSONObject patronInfo;
        FitbitAccount fitbit;
        final List<JSONObject> remoteDevices = new ArrayList<>();
        final List<Backup> backups = new ArrayList<>();
        final Set<Integer> unsubscribedCampaigns = new HashSet<>();
        final Set<Integer> joinedChallenges = new LinkedHashSet<>();

        User(long id, String email, String password) {
            this.id = id;
            this.email = email;
            this.password = password;
        }

        String displayName() {
            return email.substring(0, Math.max(0, email.indexOf('@')));
        }
    }

    /** A partner invitation: one sharer, one companion, and what they share. */
    static final class Invitation {
        final User sharer;
        final User companion;
        int status = 1;
        String sharedDataTypes;
        final List<Message> messages = new ArrayList<>();
        final List<String[]> dataItems = new ArrayList<>();

        Invitation(User sharer, User companion) {
            this.sharer = sharer;
            this.companion = companion;
        }

        User other(User user) {
            return user == sharer ? companion : sharer;
        }
    }

    static final class Message {
        final long id;
        final User from;
        final User to;
        final Date createdAt = new Date();
        Date updatedAt = createdAt;
        String content;
        String mediaName;
        boolean read;

        Message(long id, User from, User to, String content) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.content = content;
        }
    }

    static final class Backup {
        final long id;
        final String name;
        final long size;
        final String deviceName;
        final Date createdAt = new Date();

        Backup(long id, String name, long size, String deviceName) {
            this.id = id;
            this.name = name;
            this.size = size;
            this.deviceName = deviceName;
        }
    }

    static final class S3Object {
        final byte[] data;
        final String contentType;

        S3Object(byte[] data, String contentType) {
            this.data = data;
            this.contentType = contentType;
        }
    }

    static final class AwsCredentials {
        final String accessKey;
        final String secretKey;
        final String securityToken;
        final Date expiration;

        AwsCredentials(String accessKey, String secretKey, String securityToken, Date expiration) {
            this.accessKey = accessKey;
            this.secretKey = secretKey;
            this.securityToken = securityToken;
            this.expiration = expiration;
        }
    }

    /** A linked Fitbit account: its access token, the data types the user enabled, and its logs. */
    static final class FitbitAccount {
        String accessToken;
        String enabledTypes = "";
        final Map<String, Map<String, Double>> series = new HashMap<>();
        final List<JSONObject> sleep = new ArrayList<>();
        final List<JSONObject> activities = new ArrayList<>();

        Map<String, Double> series(String name) {
            return series.computeIfAbsent(name, k -> new TreeMap<>());
        }
    }

    static JSONArray array(List<JSONObject> items) {
        JSONArray array = new JSONArray();
        for (JSONObject item : items) {
            array.put(item);
        }
        return array;
    }
}
