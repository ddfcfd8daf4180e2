// Stand-in for the app's server, which cannot be had: walking (米有氧). Seed section "walk": one
// record per walker ("walkers", by uid) and the greetings sent on the road ("greetings").
// Step sync (504), the walk summary with the walker met today (307), the meet card (308), a
// greeting (1508), exchanging today's steps for rice (409), and the Mi band link (306, 305).
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;

import java.time.LocalDate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MoveModule implements Module {
    /** Steps a day must reach before they can be exchanged for rice. */
    static final int MIN_STEPS = 2000;

    @Override
    public void register(ApiServer server) {
        // 504: the phone's steps since its last sync; replies the totals it keeps.
        server.on("game.php/walksync", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            int inc = req.getInt("step_inc_num", -1);
            if (inc < 0) return fail(8002, "step_inc_num must be a count of steps");
            JSONObject w = walker(st, req.get("uid"));
            w.put("all_step_num", w.optInt("all_step_num") + inc);
            w.put("today_step", todaySteps(w) + inc);
            w.put("walk_active", now());
            return ok(new JSONObject().put("all_step_num", w.optInt("all_step_num"))
                    .put("walk_goal_consday", streak(w)));
        });

        // 307: the walk summary; today_step is the phone's count today. A walker who walked
        // today too is met on the road (the one whose steps are nearest).
        server.on("game.php/walkmain", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            String uid = req.get("uid");
            JSONObject w = walker(st, uid);
            w.put("today_step", Math.max(todaySteps(w), req.getInt("today_step", 0)));
            boolean claimed = claimedToday(w);
            JSONObject data = new JSONObject()
                    .put("all_step_num", w.optInt("all_step_num"))
                    .put("walk_goal_consday", streak(w))
                    .put("walk_total", w.optInt("walk_total"))
                    .put("walk_rice", claimed ? w.optInt("walk_rice") : 0)
                    .put("walk_today", claimed ? 1 : 0);
            JSONObject met = null;
            JSONArray all = st.object("walk").optJSONArray("walkers");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject o = normalize(all.getJSONObject(i));
                if (o.optString("uid").equals(uid) || todaySteps(o) == 0 || st.userByUid(o.optString("uid")) == null) continue;
                if (met == null || Math.abs(todaySteps(o) - todaySteps(w)) < Math.abs(todaySteps(met) - todaySteps(w))) met = o;
            }
            if (met != null) {
                String metUid = met.getString("uid");
                data.put("meet_uid", metUid)
                        .put("meet_avatar", st.userByUid(metUid).optString("avatar"))
                        .put("meet_step", todaySteps(met))
                        .put("meet_greeted", greetedToday(st, uid, metUid) ? 1 : 0);
            }
            return ok(data);
        });

        // 308: the card of the walker met.
        server.on("game.php/comeacross", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            JSONObject u = st.userByUid(req.get("meet_uid"));
            if (u == null) return fail(1001, "no such user");
            JSONObject w = walker(st, u.getString("uid"));
            JSONObject data = new JSONObject()
                    .put("uid", u.getString("uid"))
                    .put("nickname", u.optString("nickname"))
                    .put("avatar", u.optString("avatar"))
                    .put("introduction", u.optString("introduction"))
                    .put("daily_today", w.optInt("daily_today"));
            if (w.has("getup_time")) data.put("getup_time", w.getInt("getup_time"));
            if (w.has("walk_active")) data.put("walk_active", w.getLong("walk_active"));
            return ok(data);
        });

        // 1508: a greeting to the walker met: a sticker (expression_id) and up to 140 characters.
        server.on("mymsg.php/greet", (req, st) -> {
            if (st.userByUid(req.get("from_uid")) == null || st.userByUid(req.get("to_uid")) == null) {
                return fail(1001, "no such user");
            }
            String content = req.get("content", "");
            if (content.length() > 140) return fail(1, "greeting longer than 140 characters");
            if (content.isEmpty() && !req.has("expression_id")) return fail(1, "empty greeting");
            JSONObject g = new JSONObject()
                    .put("from_uid", req.get("from_uid"))
                    .put("to_uid", req.get("to_uid"))
                    .put("content", content)
                    .put("expression_id", req.getInt("expression_id", 0))
                    .put("greet_type", req.getInt("greet_type", 1))
                    .put("day", today());
            greetings(st).put(g);
            return ok(new JSONObject().put("greet_id", greetings(st).length()));
        });

        // 409: today's steps (walk_goal) for rice, once a day: 100 grains at 2000 steps, 5 more
        // per further 100 steps, at most 1000; a streak of 5 to 9 days gives 1.5 times that,
        // 10 days or more twice.
        server.on("gain.php/walkgoal", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            int steps = req.getInt("walk_goal", 0);
            if (steps < MIN_STEPS) return fail(8003, "walk_goal below " + MIN_STEPS);
            JSONObject w = walker(st, u.getString("uid"));
            if (claimedToday(w)) return fail(8005, "already taken today");
            String imei = req.get("imei", "");
            JSONArray all = st.object("walk").optJSONArray("walkers");
            for (int i = 0; !imei.isEmpty() && all != null && i < all.length(); i++) {
                JSONObject o = normalize(all.getJSONObject(i));
                if (claimedToday(o) && imei.equals(o.optString("claim_imei"))) return fail(8006, "this phone has taken today's rice");
            }
            int days = streak(w) + 1;
            int rice = Math.min(1000, 100 + 5 * ((steps - MIN_STEPS) / 100));
            rice = (int) (rice * (days >= 10 ? 2 : days >= 5 ? 1.5 : 1));
            st.moveRice(u, rice, "走路领米");
            w.put("last_claim_day", today())
                    .put("walk_goal_consday", days)
                    .put("walk_total", w.optInt("walk_total") + 1)
                    .put("walk_rice", rice)
                    .put("claim_imei", imei);
            return ok(new JSONObject().put("rice", rice).put("walk_goal_consday", days).put("server_time", now()));
        });

        // 306: binds a Mi account (user_id with its token) to the user.
        server.on("game.php/bindxiaomi", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            String miUid = req.get("user_id", "");
            if (miUid.isEmpty() || !req.has("access_token") && !req.has("app_token")) return fail(8103, "Mi account missing");
            JSONArray all = st.object("walk").optJSONArray("walkers");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject o = all.getJSONObject(i);
                if (miUid.equals(o.optString("mi_user_id")) && !o.optString("uid").equals(req.get("uid"))) {
                    return fail(8101, "Mi account bound to another user");
                }
            }
            walker(st, req.get("uid")).put("mi_user_id", miUid);
            return ok(new JSONObject());
        });

        // 305: today's steps from the bound Mi band.
        server.on("game.php/xiaomistepsync", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            JSONObject w = walker(st, req.get("uid"));
            if (w.optString("mi_user_id").isEmpty()) return fail(8104, "no Mi account bound");
            return ok(new JSONObject().put("today_step", w.optInt("mi_today_step")));
        });
    }

    // ---- walkers ----

    /** The walk record of uid, made (all zero) on first use. */
    static JSONObject walker(ServerState st, String uid) throws JSONException {
        JSONObject walk = st.object("walk");
        if (!walk.has("walkers")) walk.put("walkers", new JSONArray());
        JSONArray all = walk.getJSONArray("walkers");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).optString("uid").equals(uid)) return normalize(all.getJSONObject(i));
        }
        JSONObject w = new JSONObject().put("uid", uid).put("step_day", today());
        all.put(w);
        return w;
    }

    /**
     * The seed holds no dates: its today_step counts for the day the server started, and
     * claimed_days_ago (1 = yesterday) gives the day of the last claim.
     */
    private static JSONObject normalize(JSONObject w) throws JSONException {
        if (!w.has("step_day")) w.put("step_day", today());
        if (w.has("claimed_days_ago")) w.put("last_claim_day", today() - w.getLong("claimed_days_ago")).remove("claimed_days_ago");
        return w;
    }

    private static int todaySteps(JSONObject w) {
        if (w.optLong("step_day") != today()) return 0;
        return w.optInt("today_step");
    }

    static boolean claimedToday(JSONObject w) {
        return w.has("last_claim_day") && w.optLong("last_claim_day") == today();
    }

    /** Days in a row with rice taken, up to today; 0 once a day was missed. */
    static int streak(JSONObject w) {
        return w.has("last_claim_day") && w.optLong("last_claim_day") >= today() - 1 ? w.optInt("walk_goal_consday") : 0;
    }

    private static JSONArray greetings(ServerState st) throws JSONException {
        JSONObject walk = st.object("walk");
        if (!walk.has("greetings")) walk.put("greetings", new JSONArray());
        return walk.getJSONArray("greetings");
    }

    private static boolean greetedToday(ServerState st, String from, String to) throws JSONException {
        JSONArray all = greetings(st);
        for (int i = 0; i < all.length(); i++) {
            JSONObject g = all.getJSONObject(i);
            if (g.optString("from_uid").equals(from) && g.optString("to_uid").equals(to) && g.optLong("day") == today()) return true;
        }
        return false;
    }

    private static long today() {
        return LocalDate.now().toEpochDay();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
