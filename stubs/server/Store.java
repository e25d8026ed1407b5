// Stand-in for the IxbeNia backend, which can't be had: the data it keeps (users, relations,
// timeline entries with their likes and comments, horses, routes with their locations, points of
// interest, uploaded images), all in memory, and what each API call does with it. Written from
// what the app's managers send (CakePHP-style "Model[field]" parameters, named path segments like
// "page:2") and parse ({"Model": {...}} objects). Callers authenticate with HTTP Basic
// (e-mail address : password hash, as the app stores them).
package server;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class Store {

    private static final int PAGE_SIZE = 20;
    private static final String JSON = "application/json; charset=utf-8";
    private static final String[] ACCOUNT_KEYS = {"facebook_id", "facebook_access_token", "wanderreitkarte_id",
            "wanderreitkarte_id_expiration"};
    private static final String[] PROFILE_KEYS = {"first_name", "last_name", "birthdate", "language", "premium_status",
            "premium_expiration"};
    private static final String[] PREFERENCE_KEYS = {"push_notifications", "could_be_found_by_search",
            "could_be_found_nearby", "horses_are_public", "routes_are_public", "email_friend_request",
            "email_friend_activity", "email_newsletter", "gcm_registration_id"};
    private static final String[] HORSE_KEYS = {"uuid", "name", "birthdate", "gender_type", "horse_type", "race",
            "height", "weight", "insurance", "insurance_number", "life_number"};
    private static final String[] ROUTE_KEYS = {"uuid", "title", "description", "duration", "distance",
            "ground_condition", "route_condition", "route_type", "rating", "horse_id", "created"};
    private static final String[] POI_KEYS = {"uuid", "type", "title", "subtitle", "latitude", "longitude", "altitude",
            "created"};
    private static final String[] LOCATION_KEYS = {"latitude", "longitude", "altitude", "timestamp", "order"};

    static final class User {
        int id;
        String email;
        String password;
        final Map<String, Object> account = new LinkedHashMap<>();
        final Map<String, Object> profile = new LinkedHashMap<>();
        final Map<String, Object> preferences = new LinkedHashMap<>();
        Img profileImage;
        Img timelineImage;
    }

    static final class Img {
        int id;
        byte[] data;
        String type;
        double ratio;
        String smallClientUuid;
        String retinaClientUuid;
    }

    /** subject asked object; status Requested or Accepted (a declined relation is removed). */
    static final class Relation {
        int id;
        int subject;
        int object;
        String status;
    }

    static final class Entry {
        int id;
        int userId;
        int sharedOn;
        int objectId;
        String uuid;
        String type;
        String created;
        String text;
        String objectUuid;
        Img image;
        final Set<Integer> reportedBy = new HashSet<>();
    }

    /** A like or a comment on an entry. */
    static final class Reaction {
        int id;
        int entryId;
        int userId;
        int value;
        String uuid;
        String text;
        String created;
    }

    /** A horse, route or point of interest: its fields as the app names them. */
    static final class Rec {
        int id;
        int userId;
        final Map<String, Object> fields = new LinkedHashMap<>();
        Img image;
        List<Map<String, Object>> locations = new ArrayList<>();
    }

    private int mNextId = 1;
    private String mBase = "";
    private final Map<Integer, User> mUsers = new LinkedHashMap<>();
    private final Map<Integer, Img> mImages = new HashMap<>();
    private final List<Relation> mRelations = new ArrayList<>();
    private final List<Entry> mEntries = new ArrayList<>();
    private final List<Reaction> mLikes = new ArrayList<>();
    private final List<Reaction> mComments = new ArrayList<>();
    private final Map<Integer, Rec> mHorses = new LinkedHashMap<>();
    private final Map<Integer, Rec> mRoutes = new LinkedHashMap<>();
    private final Map<Integer, Rec> mPois = new LinkedHashMap<>();
    /** Addresses invited by e-mail (no mail goes out here). */
    final List<String> mInvitations = new ArrayList<>();
    /** Last user who authenticated from an address, for the one call the app sends without credentials. */
    private final Map<String, Integer> mSessions = new HashMap<>();

    synchronized BackendServer.Res handle(BackendServer.Req r) {
        mBase = r.base;
        String controller = r.part(0);
        String action = r.part(1);
        String id = r.part(2);
        if (action.matches("\\d+")) {
            id = action;
            action = "#";
        }
        String call = controller + "/" + action;
        switch (call) {
            case "users/":
                return "POST".equals(r.method) ? register(r) : error(405, 405, "method not allowed");
            case "users/login":
                return login(r);
            case "users/facebook_login":
                return facebookLogin(r);
            case "users/request_password_reset":
                return requestPasswordReset(r);
            case "files/images":
                return image(id);
            case "timeline_entries/view_shared_moment":
                return sharedMoment(id);
            default:
                break;
        }
        User me = auth(r, call.equals("relations/find_relation_by_user"));
        if (me == null) {
            return error(401, 1101, "authentication required");
        }
        switch (call) {
            case "users/logout":
                mSessions.remove(r.remote);
                return ok(map("message", "logged out"));
            case "users/update":
                return updateUser(r, me);
            case "users/find_by_names":
                return findByNames(r, me);
            case "users/find_by_email_addresses":
                return findByEmails(r, me);
            case "users/delete_user":
                return deleteUser(me, id);
            case "timeline_entries/index":
                return timeline(r, me);
            case "timeline_entries/add":
                return addEntry(r, me);
            case "timeline_entries/delete":
                return deleteEntry(me, id);
            case "timeline_entries/report_inappropriate_timeline_entry":
                return reportEntry(me, id);
            case "likes/like":
                return like(r, me);
            case "comments/comment":
                return comment(r, me);
            case "relations/index":
                return relations(r, me);
            case "relations/add":
                return addRelation(r, me);
            case "relations/edit":
                return editRelation(r, me, id);
            case "relations/find_relation_by_user":
                return findRelation(me, id);
            case "relations/find_suggestions":
                return suggestions(me);
            case "relations/send_invitation_email":
                String email = r.p("Users[emails][]");
                if (email == null || !email.contains("@")) {
                    return error(400, 1000, "no e-mail address");
                }
                mInvitations.add(email);
                return ok(map("message", "sent"));
            case "horses/index":
                return list(me, mHorses, false, false, 0, "Horse");
            case "horses/add":
            case "horses/edit":
                return saveHorse(r, me, action.equals("edit") ? id : null);
            case "horses/delete":
                return delete(me, mHorses, id);
            case "horses/view_friend_horses":
                return list(me, mHorses, true, false, page(r), "Horse");
            case "v2/routes":
                return list(me, mRoutes, false, true, 0, "Route");
            case "routes/add":
            case "routes/#":
                return saveRoute(r, me, action.equals("#") ? id : null);
            case "routes/view":
                return viewRoute(me, id);
            case "routes/delete":
                return delete(me, mRoutes, id);
            case "routes/view_friend_routes":
                return list(me, mRoutes, true, true, page(r), "Route");
            case "routes/pinkribbon_total_distance":
                return pinkRibbon(r);
            case "point_of_interests/":
                return "POST".equals(r.method) ? savePoi(r, me) : pois();
            default:
                return error(404, 404, "no such call: " + call);
        }
    }

    // ---- answers ----

    static BackendServer.Res ok(Object json) {
        return new BackendServer.Res(200, JSON, Json.write(json));
    }

    static BackendServer.Res error(int status, int code, String message) {
        return new BackendServer.Res(status, JSON, Json.write(map("Error", map("code", code, "message", message))));
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                m.put((String) pairs[i], pairs[i + 1]);
            }
        }
        return m;
    }

    // ---- helpers ----

    private int next() {
        return mNextId++;
    }

    private static int toInt(Object s, int fallback) {
        try {
            return (int) Double.parseDouble(String.valueOf(s).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** A yes/no preference; unset means yes, as the app's defaults are. */
    private static boolean isTrue(Object v) {
        return v == null || "1".equals(String.valueOf(v)) || "true".equalsIgnoreCase(String.valueOf(v));
    }

    private static int page(BackendServer.Req r) {
        return Math.max(1, toInt(r.named.get("page"), 1));
    }

    /** Copies prefix[key] parameters, e.g. "Horse[name]", into fields. */
    private static void take(Map<String, Object> fields, Map<String, String> params, String prefix, String... keys) {
        for (String key : keys) {
            String v = params.get(prefix + "[" + key + "]");
            if (v != null) {
                fields.put(key, v);
            }
        }
    }

    /** Values of indexed parameters, e.g. "User[names][0]", "User[names][1]". */
    private static List<String> indexed(Map<String, String> params, String prefix) {
        List<String> values = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (e.getKey().startsWith(prefix + "[") && !blank(e.getValue())) {
                values.add(e.getValue().trim());
            }
        }
        return values;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Now as the timeline keeps its dates (entries, likes, comments): GMT wall-clock time, like Utils.now(). */
    private static String gmtNow() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return f.format(new Date());
    }

    /** A date as the app sends it ("yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd HH:mm:ss" or Date.toString()) in one form. */
    private static String normDate(Object value) {
        if (value == null) {
            return null;
        }
        String s = String.valueOf(value).trim();
        for (String pattern : new String[] {"yyyy-MM-dd HH:mm:ss", "yyyy.MM.dd HH:mm:ss", "EEE MMM dd HH:mm:ss zzz yyyy"}) {
            try {
                SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.ENGLISH);
                in.setLenient(false);
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(in.parse(s));
            } catch (ParseException ignore) {
                // try the next form
            }
        }
        return null;
    }

    private User byEmail(String email) {
        for (User u : mUsers.values()) {
            if (u.email.equalsIgnoreCase(email.trim())) {
                return u;
            }
        }
        return null;
    }

    private User auth(BackendServer.Req r, boolean sessionAllowed) {
        if (r.authEmail != null) {
            User u = byEmail(r.authEmail);
            if (u == null || !u.password.equals(r.authPassword)) {
                return null;
            }
            mSessions.put(r.remote, u.id);
            return u;
        }
        Integer id = sessionAllowed ? mSessions.get(r.remote) : null;
        return id != null ? mUsers.get(id) : null;
    }

    private Relation relationBetween(int a, int b) {
        for (Relation x : mRelations) {
            if ((x.subject == a && x.object == b) || (x.subject == b && x.object == a)) {
                return x;
            }
        }
        return null;
    }

    private boolean friends(int a, int b) {
        Relation x = relationBetween(a, b);
        return x != null && "Accepted".equals(x.status);
    }

    private Img storeImage(BackendServer.Upload up) {
        if (up == null || up.data.length == 0) {
            return null;
        }
        Img img = new Img();
        img.id = next();
        img.data = up.data;
        img.type = up.type;
        img.ratio = ratio(up.data);
        mImages.put(img.id, img);
        return img;
    }

    /** Height over width, as the app lays images out; 1 when the size can't be read. */
    private static double ratio(byte[] d) {
        int w = 0;
        int h = 0;
        if (d.length > 24 && (d[0] & 0xFF) == 0x89 && d[1] == 'P') {
            w = ((d[16] & 0xFF) << 24) | ((d[17] & 0xFF) << 16) | ((d[18] & 0xFF) << 8) | (d[19] & 0xFF);
            h = ((d[20] & 0xFF) << 24) | ((d[21] & 0xFF) << 16) | ((d[22] & 0xFF) << 8) | (d[23] & 0xFF);
        } else if (d.length > 4 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8) {
            int i = 2;
            while (i + 9 < d.length && (d[i] & 0xFF) == 0xFF) {
                int marker = d[i + 1] & 0xFF;
                if (marker == 0xFF) {
                    i++;
                    continue;
                }
                if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    h = ((d[i + 5] & 0xFF) << 8) | (d[i + 6] & 0xFF);
                    w = ((d[i + 7] & 0xFF) << 8) | (d[i + 8] & 0xFF);
                    break;
                }
                i += 2 + (((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF));
            }
        }
        return w > 0 && h > 0 ? (double) h / w : 1.0;
    }

    private BackendServer.Res image(String name) {
        Img img = mImages.get(toInt(name.replaceAll("_.*", ""), -1));
        if (img == null) {
            return error(404, 404, "no such image");
        }
        return new BackendServer.Res(200, img.type, img.data);
    }

    // ---- JSON of the kept objects ----

    private Map<String, Object> imageJson(Img img) {
        String url = mBase + "/files/images/" + img.id;
        return map("id", img.id, "image_small", url + "_small.jpg", "image_retina", url + "_retina.jpg",
                "image_aspect_ratio", img.ratio, "image_small_client_uuid", img.smallClientUuid,
                "image_retina_client_uuid", img.retinaClientUuid);
    }

    private static String displayName(User u) {
        return (u.profile.getOrDefault("first_name", "") + " " + u.profile.getOrDefault("last_name", "")).trim();
    }

    /** A user; account data and preferences only for the user himself. */
    private Map<String, Object> userJson(User u, boolean self) {
        Map<String, Object> j = map("id", u.id);
        if (self) {
            j.put("email", u.email);
            j.put("password", u.password);
            j.putAll(u.account);
        }
        Map<String, Object> profile = map("id", u.id);
        profile.putAll(u.profile);
        profile.put("display_name", displayName(u));
        if (u.profileImage != null) {
            profile.put("ProfileImage", imageJson(u.profileImage));
        }
        if (u.timelineImage != null) {
            profile.put("TimelineImage", imageJson(u.timelineImage));
        }
        j.put("Profile", profile);
        if (self) {
            Map<String, Object> preferences = map("id", u.id);
            for (String key : PREFERENCE_KEYS) {
                Object v = u.preferences.get(key);
                if (v != null || !key.equals("gcm_registration_id")) {
                    preferences.put(key, key.equals("gcm_registration_id") ? v : isTrue(v));
                }
            }
            j.put("Preference", preferences);
        }
        return j;
    }

    private Map<String, Object> reactionJson(Reaction x, boolean like) {
        return map("id", x.id, "uuid", x.uuid, "timeline_entry_id", x.entryId, "user_id", x.userId,
                like ? "value" : "text", like ? (Object) x.value : x.text, "created", x.created,
                "User", userJson(mUsers.get(x.userId), false));
    }

    private Map<String, Object> entryJson(Entry e) {
        Map<String, Object> j = map("id", e.id, "uuid", e.uuid, "type", e.type, "created", e.created,
                "user_id", e.userId, "shared_on", e.sharedOn);
        Map<String, Object> object = map("id", e.objectId, "uuid", e.objectUuid, "text", e.text);
        if (e.image != null) {
            object.put("image_id", e.image.id);
            object.put("Image", imageJson(e.image));
        }
        String model = "Timeline" + e.type + "Object";
        j.put(model.replaceAll("([a-z])([A-Z])", "$1_$2").toLowerCase(Locale.ROOT) + "_id", e.objectId);
        j.put(model, object);
        List<Object> likes = new ArrayList<>();
        for (Reaction x : mLikes) {
            if (x.entryId == e.id && x.value != 0) {
                likes.add(reactionJson(x, true));
            }
        }
        List<Object> comments = new ArrayList<>();
        for (Reaction x : mComments) {
            if (x.entryId == e.id) {
                comments.add(reactionJson(x, false));
            }
        }
        j.put("TimelineLikeObject", likes);
        j.put("TimelineCommentObject", comments);
        j.put("User", userJson(mUsers.get(e.userId), false));
        return j;
    }

    private Map<String, Object> relationJson(Relation x, int viewer, String status) {
        User other = mUsers.get(x.subject == viewer ? x.object : x.subject);
        if (status == null) {
            status = "Requested".equals(x.status) && x.object == viewer ? "Received" : x.status;
        }
        return map("Relation", map("id", x.id, "type", "Friend", "status_type", status, "user_id", other.id,
                "User", userJson(other, false)));
    }

    private Map<String, Object> recJson(String model, Rec rec, boolean withLocations) {
        Map<String, Object> j = map("id", rec.id, "user_id", rec.userId);
        j.putAll(rec.fields);
        if (rec.image != null) {
            j.put("Image", imageJson(rec.image));
        }
        if (withLocations) {
            j.put("Location", rec.locations);
        }
        j.put("User", userJson(mUsers.get(rec.userId), false));
        return map(model, j);
    }

    // ---- users ----

    private void takeUser(User u, BackendServer.Req r) {
        take(u.account, r.params, "User", ACCOUNT_KEYS);
        take(u.profile, r.params, "User[Profile]", PROFILE_KEYS);
        take(u.preferences, r.params, "User[Preference]", PREFERENCE_KEYS);
        // registration spells it "horse_are_public"
        take(u.preferences, r.params, "User[Preference]", "horse_are_public");
        Object horses = u.preferences.remove("horse_are_public");
        if (horses != null) {
            u.preferences.put("horses_are_public", horses);
        }
    }

    private BackendServer.Res register(BackendServer.Req r) {
        String email = r.p("User[email]");
        String password = r.p("User[password]");
        if (blank(email) || !email.contains("@") || blank(password) || blank(r.p("User[Profile][first_name]"))
                || blank(r.p("User[Profile][last_name]"))) {
            return error(400, 1000, "e-mail address, password and name are needed");
        }
        if (byEmail(email) != null) {
            return error(400, 1101, "e-mail address is taken");
        }
        User u = new User();
        u.id = next();
        u.email = email.trim();
        u.password = password;
        takeUser(u, r);
        u.profileImage = storeImage(r.files.get("image"));
        mUsers.put(u.id, u);
        return ok(map("User", userJson(u, true)));
    }

    private BackendServer.Res login(BackendServer.Req r) {
        if (blank(r.authEmail)) {
            return error(400, 1000, "no credentials");
        }
        User u = byEmail(r.authEmail);
        if (u == null) {
            return error(400, 1100, "unknown e-mail address");
        }
        if (!u.password.equals(r.authPassword)) {
            return error(400, 1101, "wrong password");
        }
        mSessions.put(r.remote, u.id);
        return ok(map("User", userJson(u, true)));
    }

    /** Facebook can't be asked here, so the access token itself identifies the account. */
    private BackendServer.Res facebookLogin(BackendServer.Req r) {
        String token = r.p("facebook_access_token");
        if (blank(token)) {
            return error(400, 1000, "no access token");
        }
        User found = null;
        for (User u : mUsers.values()) {
            if (token.equals(u.account.get("facebook_access_token"))) {
                found = u;
            }
        }
        if (found == null) {
            found = new User();
            found.id = next();
            found.email = "facebook-" + found.id + "@ixbenia.invalid";
            found.password = UUID.randomUUID().toString().replace("-", "");
            found.account.put("facebook_id", String.valueOf(token.hashCode() & 0x7fffffff));
            found.account.put("facebook_access_token", token);
            found.profile.put("first_name", "Facebook");
            found.profile.put("last_name", "Nutzer " + found.id);
            mUsers.put(found.id, found);
        }
        mSessions.put(r.remote, found.id);
        return ok(map("User", userJson(found, true)));
    }

    /** No mail can go out here: a known address is answered as sent. */
    private BackendServer.Res requestPasswordReset(BackendServer.Req r) {
        String email = r.p("User[email]");
        if (blank(email) || !email.contains("@")) {
            return error(400, 1000, "no valid e-mail address");
        }
        if (byEmail(email) == null) {
            return error(400, 1100, "unknown e-mail address");
        }
        return ok(map("message", "sent"));
    }

    private BackendServer.Res updateUser(BackendServer.Req r, User me) {
        String email = r.p("User[email]");
        if (email != null) {
            User other = byEmail(email);
            if (blank(email) || !email.contains("@") || (other != null && other != me)) {
                return error(400, 1101, "e-mail address is invalid or taken");
            }
            me.email = email.trim();
        }
        if (!blank(r.p("User[password]"))) {
            me.password = r.p("User[password]");
        }
        takeUser(me, r);
        Img profile = storeImage(r.files.get("profile_image"));
        Img timeline = storeImage(r.files.get("timeline_image"));
        me.profileImage = profile != null ? profile : me.profileImage;
        me.timelineImage = timeline != null ? timeline : me.timelineImage;
        return ok(map("User", userJson(me, true)));
    }

    private BackendServer.Res findByNames(BackendServer.Req r, User me) {
        List<String> names = indexed(r.params, "User[names]");
        List<Object> found = new ArrayList<>();
        for (User u : mUsers.values()) {
            if (u == me || names.isEmpty() || !isTrue(u.preferences.get("could_be_found_by_search"))) {
                continue;
            }
            boolean all = true;
            for (String name : names) {
                String n = name.toLowerCase(Locale.ROOT);
                all &= String.valueOf(u.profile.get("first_name")).toLowerCase(Locale.ROOT).contains(n)
                        || String.valueOf(u.profile.get("last_name")).toLowerCase(Locale.ROOT).contains(n);
            }
            if (all) {
                found.add(map("User", userJson(u, false)));
            }
        }
        return ok(found);
    }

    private BackendServer.Res findByEmails(BackendServer.Req r, User me) {
        Set<String> emails = new HashSet<>();
        for (String e : indexed(r.params, "User[emails]")) {
            emails.add(e.toLowerCase(Locale.ROOT));
        }
        List<Object> found = new ArrayList<>();
        for (User u : mUsers.values()) {
            if (u != me && emails.contains(u.email.toLowerCase(Locale.ROOT))
                    && isTrue(u.preferences.get("could_be_found_by_search"))) {
                found.add(map("User", userJson(u, false)));
            }
        }
        return ok(found);
    }

    private BackendServer.Res deleteUser(User me, String id) {
        if (toInt(id, -1) != me.id) {
            return error(403, 403, "only the own account can be deleted");
        }
        mUsers.remove(me.id);
        mRelations.removeIf(x -> x.subject == me.id || x.object == me.id);
        mEntries.removeIf(e -> e.userId == me.id);
        mLikes.removeIf(x -> x.userId == me.id || mEntries.stream().noneMatch(e -> e.id == x.entryId));
        mComments.removeIf(x -> x.userId == me.id || mEntries.stream().noneMatch(e -> e.id == x.entryId));
        mHorses.values().removeIf(x -> x.userId == me.id);
        mRoutes.values().removeIf(x -> x.userId == me.id);
        mPois.values().removeIf(x -> x.userId == me.id);
        mSessions.values().removeIf(v -> v == me.id);
        return ok(map("message", "deleted"));
    }

    // ---- timeline ----

    private BackendServer.Res timeline(BackendServer.Req r, User me) {
        String since = normDate(r.named.get("since"));
        String before = normDate(r.named.get("before"));
        if ((r.named.containsKey("since") && since == null) || (r.named.containsKey("before") && before == null)) {
            return error(400, 1000, "bad date");
        }
        int limit = toInt(r.named.get("limit"), PAGE_SIZE);
        int friend = toInt(r.named.get("friend_id"), 0);
        if (friend != 0 && friend != me.id && !friends(me.id, friend)) {
            return error(403, 403, "not a friend");
        }
        List<Entry> found = new ArrayList<>();
        for (Entry e : mEntries) {
            boolean mine = e.userId == me.id;
            if ((friend != 0 ? e.userId != friend : !(mine || friends(me.id, e.userId)))
                    || (!mine && e.sharedOn == 0) || e.reportedBy.contains(me.id)
                    || (since != null && e.created.compareTo(since) <= 0)
                    || (before != null && e.created.compareTo(before) >= 0)) {
                continue;
            }
            found.add(e);
        }
        found.sort(Comparator.comparing((Entry e) -> e.created).thenComparingInt(e -> e.id).reversed());
        List<Object> answer = new ArrayList<>();
        for (Entry e : found.subList(0, Math.min(Math.max(limit, 0), found.size()))) {
            answer.add(map("TimelineEntry", entryJson(e)));
        }
        return ok(answer);
    }

    private BackendServer.Res addEntry(BackendServer.Req r, User me) {
        String uuid = r.p("TimelineEntry[uuid]");
        for (Entry e : mEntries) {
            if (e.userId == me.id && uuid != null && uuid.equals(e.uuid)) {
                return ok(map("TimelineEntry", entryJson(e)));
            }
        }
        Entry e = new Entry();
        e.type = r.p("TimelineEntry[type]");
        String object = "TimelineEntry[Timeline" + e.type + "Object]";
        e.text = r.p(object + "[text]");
        e.objectUuid = r.p(object + "[uuid]");
        if ("Text".equals(e.type)) {
            if (blank(e.text)) {
                return error(400, 1000, "empty text");
            }
        } else if ("Image".equals(e.type)) {
            e.image = storeImage(r.files.get("image"));
            if (e.image == null) {
                return error(400, 1000, "image missing");
            }
            e.image.smallClientUuid = r.p(object + "[Image][image_small_client_uuid]");
            e.image.retinaClientUuid = r.p(object + "[Image][image_retina_client_uuid]");
        } else {
            return error(400, 1000, "unknown entry type");
        }
        e.id = next();
        e.objectId = next();
        e.userId = me.id;
        e.uuid = uuid != null ? uuid : UUID.randomUUID().toString();
        e.objectUuid = e.objectUuid != null ? e.objectUuid : UUID.randomUUID().toString();
        String created = normDate(r.p("TimelineEntry[created]"));
        e.created = created != null ? created : gmtNow();
        e.sharedOn = toInt(r.p("TimelineEntry[shared_on]"), 1);
        mEntries.add(e);
        return ok(map("TimelineEntry", entryJson(e)));
    }

    private Entry entry(String id) {
        for (Entry e : mEntries) {
            if (e.id == toInt(id, -1)) {
                return e;
            }
        }
        return null;
    }

    private BackendServer.Res deleteEntry(User me, String id) {
        Entry e = entry(id);
        if (e == null) {
            return error(404, 404, "no such entry");
        }
        if (e.userId != me.id) {
            return error(403, 403, "not your entry");
        }
        mEntries.remove(e);
        mLikes.removeIf(x -> x.entryId == e.id);
        mComments.removeIf(x -> x.entryId == e.id);
        return ok(map("message", "deleted"));
    }

    /** The report is kept for the team; the entry no longer shows for the reporter. */
    private BackendServer.Res reportEntry(User me, String id) {
        Entry e = entry(id);
        if (e == null) {
            return error(404, 404, "no such entry");
        }
        e.reportedBy.add(me.id);
        return ok(map("message", "reported"));
    }

    private BackendServer.Res like(BackendServer.Req r, User me) {
        Entry e = entry(r.p("TimelineLikeObject[timeline_entry_id]"));
        if (e == null) {
            return error(404, 404, "no such entry");
        }
        Reaction like = null;
        for (Reaction x : mLikes) {
            if (x.entryId == e.id && x.userId == me.id) {
                like = x;
            }
        }
        if (like == null) {
            like = new Reaction();
            like.id = next();
            like.entryId = e.id;
            like.userId = me.id;
            like.created = gmtNow();
            mLikes.add(like);
        }
        like.value = toInt(r.p("TimelineLikeObject[value]"), 1);
        String uuid = r.p("TimelineLikeObject[uuid]");
        like.uuid = uuid != null ? uuid : like.uuid != null ? like.uuid : UUID.randomUUID().toString();
        return ok(map("TimelineLikeObject", reactionJson(like, true)));
    }

    private BackendServer.Res comment(BackendServer.Req r, User me) {
        Entry e = entry(r.p("TimelineCommentObject[timeline_entry_id]"));
        String text = r.p("TimelineCommentObject[text]");
        String uuid = r.p("TimelineCommentObject[uuid]");
        if (e == null) {
            return error(404, 404, "no such entry");
        }
        if (blank(text)) {
            return error(400, 1000, "empty comment");
        }
        for (Reaction x : mComments) {
            if (uuid != null && uuid.equals(x.uuid) && x.userId == me.id) {
                return ok(map("TimelineCommentObject", reactionJson(x, false)));
            }
        }
        Reaction c = new Reaction();
        c.id = next();
        c.entryId = e.id;
        c.userId = me.id;
        c.text = text;
        c.uuid = uuid != null ? uuid : UUID.randomUUID().toString();
        c.created = gmtNow();
        mComments.add(c);
        return ok(map("TimelineCommentObject", reactionJson(c, false)));
    }

    /** The page a shared link points at, for entries shared beyond "only me". */
    private BackendServer.Res sharedMoment(String uuid) {
        for (Entry e : mEntries) {
            if (e.uuid.equals(uuid) && e.sharedOn != 0) {
                User u = mUsers.get(e.userId);
                String text = (e.text != null ? e.text : "").replace("&", "&amp;").replace("<", "&lt;");
                String img = e.image != null ? "<img src=\"" + imageJson(e.image).get("image_retina") + "\">" : "";
                return new BackendServer.Res(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head>"
                        + "<meta charset=\"utf-8\"><title>IxbeNia</title></head><body><h1>"
                        + displayName(u).replace("&", "&amp;").replace("<", "&lt;")
                        + "</h1><p>" + e.created + "</p>" + img + "<p>" + text + "</p></body></html>");
            }
        }
        return new BackendServer.Res(404, "text/plain; charset=utf-8", "not found");
    }

    // ---- relations ----

    private BackendServer.Res relations(BackendServer.Req r, User me) {
        Set<String> wanted = new HashSet<>();
        for (String key : new String[] {"status_type_1", "status_type_2"}) {
            if (r.named.containsKey(key)) {
                wanted.add(r.named.get(key));
            }
        }
        List<Object> found = new ArrayList<>();
        for (Relation x : mRelations) {
            if (x.subject == me.id || x.object == me.id) {
                Map<String, Object> j = relationJson(x, me.id, null);
                Object status = ((Map<?, ?>) j.get("Relation")).get("status_type");
                if (wanted.isEmpty() || wanted.contains(status)) {
                    found.add(j);
                }
            }
        }
        if (!r.named.containsKey("page")) {
            return ok(found);
        }
        int from = (page(r) - 1) * PAGE_SIZE;
        return ok(found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size())));
    }

    private BackendServer.Res addRelation(BackendServer.Req r, User me) {
        User other = mUsers.get(toInt(r.p("Relation[object_id]"), -1));
        if (other == null || other == me) {
            return error(404, 404, "no such user");
        }
        Relation x = relationBetween(me.id, other.id);
        if (x == null) {
            x = new Relation();
            x.id = next();
            x.subject = me.id;
            x.object = other.id;
            x.status = "Requested";
            mRelations.add(x);
        } else if ("Requested".equals(x.status) && x.object == me.id) {
            // both asked each other
            x.status = "Accepted";
        }
        return ok(relationJson(x, me.id, null));
    }

    private BackendServer.Res editRelation(BackendServer.Req r, User me, String id) {
        Relation x = null;
        for (Relation y : mRelations) {
            if (y.id == toInt(id, -1) && (y.subject == me.id || y.object == me.id)) {
                x = y;
            }
        }
        if (x == null) {
            return error(404, 404, "no such relation");
        }
        String status = r.p("Relation[status_type]");
        if ("Declined".equals(status)) {
            mRelations.remove(x);
        } else if ("Accepted".equals(status)) {
            if (!"Accepted".equals(x.status) && x.object != me.id) {
                return error(403, 403, "only the asked user can accept");
            }
            x.status = "Accepted";
            status = null;
        } else {
            return error(400, 1000, "unknown status");
        }
        return ok(relationJson(x, me.id, status));
    }

    private BackendServer.Res findRelation(User me, String id) {
        Relation x = relationBetween(me.id, toInt(id, -1));
        return x != null ? ok(relationJson(x, me.id, null)) : error(404, 404, "no relation");
    }

    /** Friends of friends who may be found and are not related to the user yet. */
    private BackendServer.Res suggestions(User me) {
        List<Object> found = new ArrayList<>();
        for (User u : mUsers.values()) {
            if (u == me || relationBetween(me.id, u.id) != null || !isTrue(u.preferences.get("could_be_found_by_search"))) {
                continue;
            }
            for (User between : mUsers.values()) {
                if (friends(me.id, between.id) && friends(between.id, u.id)) {
                    found.add(map("Relation", map("id", 0, "type", "Friend", "status_type", "Suggested",
                            "user_id", u.id, "User", userJson(u, false))));
                    break;
                }
            }
        }
        return ok(found);
    }

    // ---- horses, routes, points of interest ----

    /** The user's own horses/routes, or a page of his friends' where the owners made them public. */
    private BackendServer.Res list(User me, Map<Integer, Rec> records, boolean ofFriends, boolean routes, int page,
                                   String model) {
        List<Rec> found = new ArrayList<>();
        for (Rec rec : records.values()) {
            User owner = mUsers.get(rec.userId);
            if (ofFriends ? friends(me.id, rec.userId)
                    && isTrue(owner.preferences.get(routes ? "routes_are_public" : "horses_are_public"))
                    : rec.userId == me.id) {
                found.add(rec);
            }
        }
        if (ofFriends) {
            found.sort(Comparator.comparingInt((Rec rec) -> rec.id).reversed());
            int from = (page - 1) * PAGE_SIZE;
            found = found.subList(Math.min(from, found.size()), Math.min(from + PAGE_SIZE, found.size()));
        }
        List<Object> answer = new ArrayList<>();
        for (Rec rec : found) {
            answer.add(recJson(model, rec, false));
        }
        return ok(answer);
    }

    private BackendServer.Res delete(User me, Map<Integer, Rec> records, String id) {
        Rec rec = records.get(toInt(id, -1));
        if (rec == null) {
            return error(404, 404, "not found");
        }
        if (rec.userId != me.id) {
            return error(403, 403, "not yours");
        }
        records.remove(rec.id);
        return ok(map("message", "deleted"));
    }

    /** The record to write: the given id (own only), or the own one with that uuid, or a new one. */
    private Rec target(User me, Map<Integer, Rec> records, String id, Object uuid) {
        if (id != null) {
            Rec rec = records.get(toInt(id, -1));
            return rec != null && rec.userId == me.id ? rec : null;
        }
        for (Rec rec : records.values()) {
            if (rec.userId == me.id && uuid != null && uuid.equals(rec.fields.get("uuid"))) {
                return rec;
            }
        }
        Rec rec = new Rec();
        rec.id = next();
        rec.userId = me.id;
        records.put(rec.id, rec);
        return rec;
    }

    private BackendServer.Res saveHorse(BackendServer.Req r, User me, String id) {
        if (id == null && blank(r.p("Horse[name]"))) {
            return error(400, 1000, "name missing");
        }
        Rec horse = target(me, mHorses, id, r.p("Horse[uuid]"));
        if (horse == null) {
            return error(404, 404, "no such horse of yours");
        }
        take(horse.fields, r.params, "Horse", HORSE_KEYS);
        Img img = storeImage(r.files.get("image"));
        horse.image = img != null ? img : horse.image;
        return ok(recJson("Horse", horse, false));
    }

    @SuppressWarnings("unchecked")
    private BackendServer.Res saveRoute(BackendServer.Req r, User me, String id) {
        Object body = r.json instanceof Map ? ((Map<?, ?>) r.json).get("Route") : null;
        if (!(body instanceof Map)) {
            return error(400, 1000, "no route");
        }
        Map<String, Object> route = (Map<String, Object>) body;
        Object locations = route.get("Location");
        if (id == null && (!(locations instanceof List) || ((List<?>) locations).isEmpty())) {
            return error(400, 1000, "a route needs locations");
        }
        Rec rec = target(me, mRoutes, id, route.get("uuid"));
        if (rec == null) {
            return error(404, 404, "no such route of yours");
        }
        for (String key : ROUTE_KEYS) {
            if (route.get(key) != null) {
                rec.fields.put(key, key.equals("created") ? normDate(route.get(key)) : route.get(key));
            }
        }
        rec.fields.putIfAbsent("created", now());
        // the app sends the mark only when it is set
        rec.fields.put("marked_pinkribbon", route.get("marked_pinkribbon") != null && isTrue(route.get("marked_pinkribbon")) ? 1 : 0);
        if (locations instanceof List && !((List<?>) locations).isEmpty()) {
            rec.locations = new ArrayList<>();
            for (Object o : (List<?>) locations) {
                Map<String, Object> location = map("id", next());
                for (String key : LOCATION_KEYS) {
                    location.put(key, ((Map<?, ?>) o).get(key));
                }
                rec.locations.add(location);
            }
        }
        return ok(recJson("Route", rec, false));
    }

    private BackendServer.Res viewRoute(User me, String id) {
        Rec rec = mRoutes.get(toInt(id, -1));
        if (rec == null) {
            return error(404, 404, "no such route");
        }
        if (rec.userId != me.id && !(friends(me.id, rec.userId)
                && isTrue(mUsers.get(rec.userId).preferences.get("routes_are_public")))) {
            return error(403, 403, "not visible");
        }
        return ok(recJson("Route", rec, true));
    }

    /** Metres ridden on routes marked for Pink Ribbon, by everyone or by distance_of_user, as plain text. */
    private BackendServer.Res pinkRibbon(BackendServer.Req r) {
        int user = toInt(r.named.get("distance_of_user"), 0);
        double metres = 0;
        for (Rec rec : mRoutes.values()) {
            if (Integer.valueOf(1).equals(rec.fields.get("marked_pinkribbon")) && (user == 0 || rec.userId == user)) {
                try {
                    metres += Double.parseDouble(String.valueOf(rec.fields.get("distance")));
                } catch (NumberFormatException ignore) {
                    // no distance recorded
                }
            }
        }
        return new BackendServer.Res(200, "text/plain; charset=utf-8", String.valueOf(Math.round(metres)));
    }

    private BackendServer.Res pois() {
        List<Object> answer = new ArrayList<>();
        for (Rec rec : mPois.values()) {
            answer.add(recJson("PointOfInterest", rec, false));
        }
        return ok(answer);
    }

    private BackendServer.Res savePoi(BackendServer.Req r, User me) {
        String prefix = "data[PointOfInterest]";
        if (blank(r.p(prefix + "[latitude]")) || blank(r.p(prefix + "[longitude]"))) {
            return error(400, 1000, "position missing");
        }
        Rec poi = target(me, mPois, null, r.p(prefix + "[uuid]"));
        take(poi.fields, r.params, prefix, POI_KEYS);
        poi.fields.put("created", poi.fields.get("created") != null && normDate(poi.fields.get("created")) != null
                ? normDate(poi.fields.get("created")) : now());
        return ok(recJson("PointOfInterest", poi, false));
    }
}
