// Stand-in for the app's server, which cannot be had: push registration (user.php setdevicepushid),
// the timed notices the pull alarms fetch (message.php timing), the app update (stuff.php updateapk
// and the apk file under /apk/), feedback (stuff.php feedback), the rice group (stuff.php
// getcoreuserpetitioninfo), the contact address (user.php getcontact, addcontact) and the rankings
// (rank.php monthdonate, friendDonate: this month's gifts among all and among the people the user
// follows; a project's donors, rank.php project), from the seed's "project_donations" and "follows".
// Seed sections: "push_devices" (the push ids each user's phone registered), "app_update" (the
// newest version), "feedback", "rice_group" (its page and who applied), "contacts". The daily
// question of a notice is the one TaskModule serves (seed "know").
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MoreModule implements Module {
    /** Where the apk files are served, below the server address. */
    static final String APK_PATH = "/apk/";

    @Override
    public void register(ApiServer server) {
        // 1101: the push ids of the user's phone (XG type "0", Xiaomi type "3"); an id moves to the
        // user who registers it last.
        server.on("user.php/setdevicepushid", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            JSONArray info;
            try {
                info = new JSONArray(req.get("device_push_info", ""));
            } catch (JSONException e) {
                return fail(1, "device_push_info must be a JSON array");
            }
            if (info.length() == 0) return fail(1, "no push id");
            JSONArray devices = st.array("push_devices");
            for (int i = 0; i < info.length(); i++) {
                JSONObject d = info.optJSONObject(i);
                String id = d == null ? "" : d.optString("device_push_id");
                String type = d == null ? "" : d.optString("device_push_type");
                if (id.isEmpty() || !(type.equals("0") || type.equals("3"))) return fail(1, "bad push id " + d);
            }
            for (int i = devices.length() - 1; i >= 0; i--) {
                JSONObject d = devices.getJSONObject(i);
                if (d.getString("uid").equals(u.getString("uid")) || contains(info, d.getString("device_push_id"))) devices.remove(i);
            }
            for (int i = 0; i < info.length(); i++) {
                JSONObject d = info.getJSONObject(i);
                devices.put(new JSONObject().put("uid", u.getString("uid")).put("device_push_id", d.getString("device_push_id"))
                        .put("device_push_type", d.getString("device_push_type")));
            }
            return ok(new JSONObject());
        });

        // 907: timed notices; require_type "ricedaily" gives today's question while the user has
        // not answered it (forward_module 25).
        server.on("message.php/timing", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            if (!"ricedaily".equals(req.get("require_type"))) return fail(1, "unknown require_type");
            JSONObject know = st.object("know");
            JSONArray questions = know.getJSONArray("questions");
            long now = System.currentTimeMillis() / 1000;
            long today = Math.floorDiv(now + offsetAt(now), 86400);
            JSONObject q = questions.getJSONObject(Math.floorMod(today, questions.length()));
            JSONArray notice = new JSONArray();
            boolean answered = false;
            JSONArray answers = know.optJSONArray("answers");
            for (int i = 0; answers != null && i < answers.length(); i++) {
                JSONObject a = answers.getJSONObject(i);
                long t = a.getLong("time");
                if (a.getString("uid").equals(u.getString("uid")) && Math.floorDiv(t + offsetAt(t), 86400) == today) answered = true;
            }
            if (!answered) {
                notice.put(new JSONObject().put("title", "今日米知：" + q.getString("title")).put("forward_id", q.getInt("daily_id"))
                        .put("forward_module", 25).put("message_id", q.getInt("daily_id")));
            }
            return ok(new JSONObject().put("notice", notice));
        });

        // 802: the newest version when it is above the caller's, else no data.
        server.on("stuff.php/updateapk", (req, st) -> {
            int version = req.getInt("version", -1);
            if (version < 0) return fail(1, "version missing");
            JSONObject update = st.object("app_update");
            if (update.optInt("version") <= version) return ok("");
            return ok(new JSONObject().put("version", update.getInt("version"))
                    .put("apk_url", st.address() + APK_PATH + update.getString("apk"))
                    .put("force_update", update.optInt("force_update"))
                    .put("tip", update.getJSONObject("tip")));
        });

        // The apk of the newest version (app_update.size bytes); other names are not there.
        server.files(APK_PATH, (path, st) -> {
            JSONObject update = st.object("app_update");
            if (!path.equals(APK_PATH + update.optString("apk"))) return null;
            byte[] apk = new byte[update.getInt("size")];
            for (int i = 0; i < apk.length; i++) apk[i] = (byte) (i * 31 + update.getInt("version"));
            return apk;
        });

        // 801: keeps a user's feedback, with its picture when one is sent; an empty text is refused.
        server.on("stuff.php/feedback", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            if (req.get("content", "").trim().isEmpty()) return fail(1, "content empty");
            Req.Upload img = req.files.get("img");
            st.array("feedback").put(new JSONObject().put("uid", u.getString("uid")).put("content", req.get("content"))
                    .put("img_bytes", img == null ? 0 : img.bytes().length).put("time", System.currentTimeMillis() / 1000));
            return ok(new JSONObject());
        });

        // 804: the rice group's page and whether the user has applied to it (status 1).
        server.on("stuff.php/getcoreuserpetitioninfo", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            JSONObject group = st.object("rice_group");
            JSONArray applied = group.optJSONArray("applied");
            boolean in = false;
            for (int i = 0; applied != null && i < applied.length(); i++) in |= applied.getString(i).equals(u.getString("uid"));
            return ok(new JSONObject().put("url", group.optString("url")).put("status", in ? 1 : 0));
        });

        // 301: the user's contact address and birthday (empty when none is kept).
        server.on("user.php/getcontact", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            JSONObject c = st.find("contacts", "uid", u.getString("uid"));
            JSONObject data = new JSONObject();
            for (String key : CONTACT_KEYS) data.put(key, c == null ? "" : c.optString(key));
            return ok(data);
        });

        // 302: keeps the contact address; name, phone and address are needed.
        server.on("user.php/addcontact", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            for (String key : new String[] {"contact_name", "contact_phone", "contact_addr"}) {
                if (req.get(key, "").trim().isEmpty()) return fail(1, key + " missing");
            }
            JSONObject c = st.find("contacts", "uid", u.getString("uid"));
            if (c == null) {
                c = new JSONObject().put("uid", u.getString("uid"));
                st.array("contacts").put(c);
            }
            for (String key : CONTACT_KEYS) c.put(key, req.get(key, ""));
            return ok(new JSONObject());
        });

        // 1201: a project's ranking of its donors by the rice each gave to it.
        server.on("rank.php/project", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            JSONObject given = new JSONObject();
            JSONArray donations = st.array("project_donations");
            for (int i = 0; i < donations.length(); i++) {
                JSONObject d = donations.getJSONObject(i);
                if (d.get("project_id").toString().equals(req.get("project_id", ""))) given.put(d.getString("uid"), given.optInt(d.getString("uid")) + d.getInt("rice"));
            }
            return ok(ranking(st, req, u, given, null));
        });

        // 1202: this month's ranking of all users by the rice they gave.
        server.on("rank.php/monthdonate", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            return ok(monthRanking(st, req, u, null));
        });

        // 1203: the same ranking among the user and the people the user follows.
        server.on("rank.php/friendDonate", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            List<String> among = new ArrayList<>();
            among.add(u.getString("uid"));
            for (JSONObject f : ServerState.where(st.array("follows"), "uid", u.getString("uid"))) among.add(f.getString("follow_uid"));
            return ok(monthRanking(st, req, u, among));
        });
    }

    private static final String[] CONTACT_KEYS = {"contact_name", "contact_phone", "contact_addr", "contact_zip_code", "birth"};

    private static boolean contains(JSONArray info, String id) {
        for (int i = 0; i < info.length(); i++) {
            JSONObject d = info.optJSONObject(i);
            if (d != null && id.equals(d.optString("device_push_id"))) return true;
        }
        return false;
    }

    private static int offsetAt(long utc) {
        return TimeZone.getDefault().getOffset(utc * 1000) / 1000;
    }

    /**
     * The ranking by the rice given this month (only among `among` when given); my place is, as the
     * rice flow (207) counts it, one after those who gave more, also when I gave nothing.
     */
    private static JSONObject monthRanking(ServerState st, Req req, JSONObject me, List<String> among) throws JSONException {
        JSONObject given = new JSONObject();
        long since = UserModule.monthStart();
        for (JSONObject d : ServerState.where(st.array("project_donations"), null, null)) {
            if (d.optLong("time") >= since) given.put(d.getString("uid"), given.optInt(d.getString("uid")) + d.getInt("rice"));
        }
        JSONObject data = ranking(st, req, me, given, among);
        int mine = given.optInt(me.getString("uid")), place = 1;
        for (String uid : ServerState.keys(given)) if ((among == null || among.contains(uid)) && given.getInt(uid) > mine) place++;
        data.getJSONObject("my").put("rank", place).put("donate_rice", mine);
        return data;
    }

    /**
     * The users who gave rice (uid -> rice in given; only those in `among` when given), most first, paged
     * by start/limit; "my" is the caller's place (rank 0 when not ranked).
     */
    private static JSONObject ranking(ServerState st, Req req, JSONObject me, JSONObject given, List<String> among) throws JSONException {
        List<JSONObject> ranked = new ArrayList<>();
        for (String uid : ServerState.keys(given == null ? new JSONObject() : given)) {
            JSONObject u = st.userByUid(uid);
            if (u != null && given.getInt(uid) > 0 && (among == null || among.contains(uid))) ranked.add(u);
        }
        ranked.sort((a, b) -> given.optInt(b.optString("uid")) - given.optInt(a.optString("uid")));
        int start = Math.max(0, req.getInt("start", 0)), limit = req.getInt("limit", 30);
        JSONArray list = new JSONArray();
        JSONObject my = new JSONObject().put("rank", 0).put("donate_rice", 0);
        for (int i = 0; i < ranked.size(); i++) {
            JSONObject u = ranked.get(i);
            if (u.getString("uid").equals(me.getString("uid"))) my.put("rank", i + 1).put("donate_rice", given.getInt(u.getString("uid")));
            if (i < start || list.length() >= limit) continue;
            list.put(new JSONObject().put("uid", u.getString("uid")).put("nickname", u.getString("nickname"))
                    .put("avatar", u.optString("avatar")).put("user_level", u.optInt("level")).put("user_type", u.optInt("user_type"))
                    .put("donate_rice", given.getInt(u.getString("uid"))).put("rank", i + 1));
        }
        my.put("nickname", me.getString("nickname")).put("avatar", me.optString("avatar"));
        return new JSONObject().put("my", my).put("rank_list", list);
    }
}
