// Stand-in for the app's server, which cannot be had: all of its state, in memory. It is the JSON
// document of stubs/server/seed.json (one section per area: "config", "users", ...), with every
// "${server}" in it replaced by the server's address, changed in place by the handlers.
package server;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerState {
    /** The seed file (a user's uid_md5 is filled in when left out), relative to the working directory (the project root under Maven). */
    public static final String SEED = "stubs/server/seed.json";

    /** The whole state. Areas read and change their own sections, e.g. db.getJSONArray("users"). */
    public final JSONObject db;
    private final String address;

    private ServerState(JSONObject db, String address) {
        this.db = db;
        this.address = address;
    }

    static ServerState load(String address) throws IOException {
        String text = Files.readString(Path.of(SEED), StandardCharsets.UTF_8).replace("${server}", address);
        try {
            ServerState st = new ServerState(new JSONObject(text), address);
            JSONArray users = st.array("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject u = users.getJSONObject(i);
                if (u.optString("uid_md5").isEmpty()) u.put("uid_md5", md5(u.getString("uid")));
            }
            return st;
        } catch (JSONException e) {
            throw new IOException(SEED + ": " + e.getMessage(), e);
        }
    }

    /** "http://127.0.0.1:PORT" */
    public String address() {
        return address;
    }

    /** Url of a generated w x h PNG of one colour (hex rrggbb), served by ApiServer. */
    public String imageUrl(String name, int w, int h, String color) {
        return address + ApiServer.IMG_PATH + name + ".png?w=" + w + "&h=" + h + "&color=" + color;
    }

    // ---- generic helpers for any section ----

    /** The top-level object section `name`, created empty when the seed has none. */
    public JSONObject object(String name) throws JSONException {
        if (!db.has(name)) db.put(name, new JSONObject());
        return db.getJSONObject(name);
    }

    /** The top-level array section `name`, created empty when the seed has none. */
    public JSONArray array(String name) throws JSONException {
        if (!db.has(name)) db.put(name, new JSONArray());
        return db.getJSONArray(name);
    }

    /** The first object in array section `name` whose `key` equals value (compared as text), or null. */
    /** The objects of an array whose key equals value (compared as text); all of them when key is null. */
    public static List<JSONObject> where(JSONArray a, String key, Object value) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (key == null || value != null && o.has(key) && o.get(key).toString().equals(value.toString())) list.add(o);
        }
        return list;
    }

    public JSONObject find(String name, String key, Object value) throws JSONException {
        if (value == null) return null;
        JSONArray a = array(name);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.has(key) && o.get(key).toString().equals(value.toString())) return o;
        }
        return null;
    }

    /** One more than the largest integer `key` in array section `name` (or `first` when none). */
    public long nextId(String name, String key, long first) throws JSONException {
        long max = first - 1;
        JSONArray a = array(name);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) max = Math.max(max, o.optLong(key, max));
        }
        return max + 1;
    }

    /** A copy of o without the given keys (e.g. to leave out a password in a reply). */
    public static JSONObject copyWithout(JSONObject o, String... keys) throws JSONException {
        JSONObject c = new JSONObject(o.toString());
        for (String k : keys) c.remove(k);
        return c;
    }

    public static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // ---- users ----

    /** The user named by the request's `uid` param, or null. */
    public JSONObject user(Req req) throws JSONException {
        return req.has("uid") ? userByUid(req.get("uid")) : null;
    }

    public JSONObject userByUid(String uid) throws JSONException {
        return find("users", "uid", uid);
    }

    /**
     * Adds a guest user (no passport, no password) with the defaults of seed section
     * "user_defaults", and returns its record. Registration by phone fills in passport, password,
     * nickname, sex and avatar of such a record; "rice" is the user's rice balance.
     */
    public JSONObject newUser() throws JSONException {
        JSONObject defaults = object("user_defaults");
        String uid = String.valueOf(nextId("users", "uid", defaults.optLong("first_uid", 100001)));
        JSONObject u = new JSONObject();
        u.put("uid", uid);
        u.put("uid_md5", md5(uid));
        u.put("passport", "");
        u.put("password", "");
        u.put("nickname", defaults.optString("nickname_prefix", "米友") + uid.substring(Math.max(0, uid.length() - 4)));
        u.put("sex", 0);
        u.put("avatar", defaults.optString("avatar", ""));
        u.put("introduction", "");
        u.put("rice", defaults.optInt("rice", 0));
        u.put("level", defaults.optInt("level", 1));
        u.put("user_type", 0);
        u.put("invite_code", "");
        u.put("user_invite_code", "R" + uid);
        u.put("open_pass", new JSONObject().put("qq", 0).put("weixin", 0).put("weibo", 0));
        u.put("reg_type", "");
        u.put("guid", "");
        u.put("reg_time", System.currentTimeMillis() / 1000);
        array("users").put(u);
        return u;
    }

    /**
     * The user as replies carry it: the fields UserAccount.fromJson reads (uid, uid_md5, passport,
     * nickname, sex, avatar, introduction, level, user_type, invite_code, user_invite_code,
     * open_pass) plus rice; without password, guid and reg_type.
     */
    public JSONObject userJson(JSONObject user) throws JSONException {
        return copyWithout(user, "password", "guid", "reg_type", "reg_time");
    }

    /**
     * Moves the user's rice by amount (a negative amount takes it) and writes the move in section
     * "rice_flow" (uid, time, description, rice_num, inc_or_dec 1 earned or 2 given), which user.php
     * riceflow lists.
     */
    public void moveRice(JSONObject user, int amount, String description) throws JSONException {
        user.put("rice", user.optInt("rice") + amount);
        array("rice_flow").put(new JSONObject().put("uid", user.getString("uid")).put("time", System.currentTimeMillis() / 1000)
                .put("description", description).put("rice_num", Math.abs(amount)).put("inc_or_dec", amount < 0 ? 2 : 1));
    }

    /** For tests: the number of users. */
    public int userCount() {
        return db.optJSONArray("users") == null ? 0 : db.optJSONArray("users").length();
    }

    /** Keys of an object, for handlers that walk a section. */
    public static Iterable<String> keys(JSONObject o) {
        return o::keys;
    }
}
