// Stand-in for the app's server, which cannot be had: the rice tasks of tab 2 other than walking.
// Today's task state (game.php getricemain), the wake-up check-in (daily.php getgetupattendinfo,
// getupattend) and its morning cards (treehole.php like, cancellike), calls with relatives
// (gain.php chat, game.php chatsync), the daily quiz (daily.php main, dailyhistory, gain.php daily),
// the partners (friend.php ricedetail, partnerlist, gain.php getpartnerrice) and a user's profile
// (space.php personalDetail). Seed sections: "getup" (rules, check-ins), "bless_cards",
// "phone_calls" (rules, calls), "know" (rules, questions, answers), "partners" (pairs uid /
// partner_uid; "rest" = rice partner_uid earned uid, not yet claimed), "partner_invite" (rules).
// Days and weeks are local (the request's time_sec offset, else the server's zone); weeks start
// on Sunday, as the app's charts do.
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TaskModule implements Module {
    @Override
    public void register(ApiServer server) {
        // 509: today's state of each task (the walk's from the walk record 504 and 307 answer from,
        // which keeps no streak protection), the partners' rice and the user's rice.
        server.on("game.php/getricemain", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            long today = day(req, now());
            JSONObject answer = answerOn(st, uid, today);
            int rest = 0;
            for (JSONObject p : partners(st, req, uid)) rest += p.getInt("rest");
            JSONObject walk = MoveModule.walker(st, uid);
            return ok(new JSONObject().put("getup_consday", consDays(st, req, uid)).put("getup_protect", 0)
                    .put("walk_goal_consday", MoveModule.streak(walk)).put("walk_protect", 0)
                    .put("walk_today", MoveModule.claimedToday(walk) ? 1 : 0)
                    .put("getup_today", attendOn(st, req, uid, today) == null ? 0 : 1)
                    .put("daily_today", answer == null ? 0 : answer.getInt("right") == 1 ? 2 : 1)
                    .put("partner_people_total", partners(st, req, uid).size()).put("partner_getrice_total", rest)
                    .put("user_rice_remain", u.optInt("rice")));
        });

        // 1601: this week's check-in times (seconds of the local day by weekday, -1 = none),
        // the streak, the total and, once checked in, today's morning card.
        server.on("daily.php/getgetupattendinfo", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            JSONObject getup = st.object("getup");
            long now = now(), today = day(req, now), weekStart = today - weekday(today);
            JSONArray times = new JSONArray();
            for (int i = 0; i < 7; i++) {
                JSONObject a = attendOn(st, req, uid, weekStart + i);
                times.put(a == null ? -1 : local(req, a.getLong("time")) - (weekStart + i) * 86400);
            }
            JSONObject illus = new JSONObject();
            for (String slot : new String[] {"01", "02", "03"}) {
                illus.put(slot, st.imageUrl("illus" + slot, 640, 320, getup.getJSONObject("illus").getString(slot)));
            }
            JSONObject data = new JSONObject().put("cons_day", consDays(st, req, uid))
                    .put("getup_today", attendOn(st, req, uid, today) == null ? 0 : 1)
                    .put("total", count(items(getup, "attends"), "uid", uid))
                    .put("getup_attend_tip", getup.getString("tip"))
                    .put("getup_attend_protect_url", getup.getString("protect_url"))
                    .put("getup_attend_time", times).put("server_time", now).put("illus", illus);
            if (attendOn(st, req, uid, today) != null) data.put("bless_card", blessCard(st, uid, today, now));
            return ok(data);
        });

        // 1602: checks in once a local day. 5:00-10:00 is on time (status 0, full rice), earlier
        // status 1, later status 2 (half rice); a streak of 5 days gives x1.5, of 10 x2.
        server.on("daily.php/getupattend", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            JSONObject getup = st.object("getup");
            long now = now(), today = day(req, now);
            if (attendOn(st, req, uid, today) != null) return fail(18001, "already checked in today");
            getup.getJSONArray("attends").put(new JSONObject().put("uid", uid).put("time", now));
            long hour = (local(req, now) - today * 86400) / 3600;
            int status = hour < 5 ? 1 : hour < 10 ? 0 : 2;
            int cons = consDays(st, req, uid);
            int rice = getup.getInt(status == 0 ? "rice" : "late_rice");
            rice = cons >= 10 ? rice * 2 : cons >= 5 ? rice * 3 / 2 : rice;
            st.moveRice(u, rice, "早起打卡");
            return ok(new JSONObject().put("status", status).put("cons_day", cons).put("rice", rice)
                    .put("bless_card", blessCard(st, uid, today, now)));
        });

        // 1802 / 1803: like and unlike a morning card (id = its thmid).
        server.on("treehole.php/like", (req, st) -> like(req, st, true));
        server.on("treehole.php/cancellike", (req, st) -> like(req, st, false));

        // 508: the user's calls this week and in all.
        server.on("game.php/chatsync", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            return ok(chatCounts(st, req, u.getString("uid")));
        });

        // 404: rice for a call made. At most week_limit calls a week (9002); a guest (no passport)
        // gets guest_rice a call and no more after guest_limit calls (9003).
        server.on("gain.php/chat", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            JSONObject chat = st.object("phone_calls");
            JSONObject counts = chatCounts(st, req, uid);
            boolean guest = u.optString("passport").isEmpty();
            if (guest && counts.getInt("total") >= chat.getInt("guest_limit")) return fail(9003, "guests have used up the calls");
            if (counts.getInt("this_week_num") >= chat.getInt("week_limit")) return fail(9002, "this week's calls are used up");
            chat.getJSONArray("calls").put(new JSONObject().put("uid", uid).put("time", now()));
            int rice = chat.getInt(guest ? "guest_rice" : "rice");
            st.moveRice(u, rice, "米聊聊打电话");
            return ok(chatCounts(st, req, uid).put("rice", rice));
        });

        // 405: today's question (by local day), with the user's answer once given and this
        // week's right and wrong answers.
        server.on("daily.php/main", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            return ok(question(st, req, u.getString("uid")));
        });

        // 403: answers today's question once (6002 when already answered); rice for right or
        // wrong, x1.5 from a 5 day streak, x2 from 10.
        server.on("gain.php/daily", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            JSONObject know = st.object("know");
            long now = now(), today = day(req, now);
            JSONObject q = todaysQuestion(st, today);
            if (req.getInt("daily_id", -1) != q.getInt("daily_id")) return fail(6001, "not today's question");
            if (!req.has("answer")) return fail(6003, "answer missing");
            if (answerOn(st, uid, today) != null) return fail(6002, "already answered today");
            int right = q.getString("key").equals(req.get("answer")) ? 1 : 0;
            know.getJSONArray("answers").put(new JSONObject().put("uid", uid).put("daily_id", q.getInt("daily_id"))
                    .put("answer", req.get("answer")).put("right", right).put("time", now));
            int sequence = answerStreak(st, uid, today);
            int rice = know.getInt(right == 1 ? "right_rice" : "wrong_rice");
            rice = sequence >= 10 ? rice * 2 : sequence >= 5 ? rice * 3 / 2 : rice;
            st.moveRice(u, rice, "每日答题");
            return ok(new JSONObject().put("rice", rice).put("sequence", sequence).put("reply", right));
        });

        // 1613: the user's answers, newest first, each month opened by a header row; paged by
        // start/limit over the answers given up to query_time.
        server.on("daily.php/dailyhistory", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            long queryTime = req.has("query_time") ? req.getInt("query_time", 0) : now();
            List<JSONObject> answers = new ArrayList<>();
            for (JSONObject a : items(st.object("know"), "answers")) {
                if (a.getString("uid").equals(u.getString("uid")) && a.getLong("time") <= queryTime) answers.add(a);
            }
            answers.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            int start = Math.max(0, req.getInt("start", 0)), limit = req.getInt("limit", 20);
            JSONArray list = new JSONArray();
            String lastMonth = start > 0 && start <= answers.size() ? month(answers.get(start - 1)) : "";
            for (int i = start; i < answers.size() && i < start + limit; i++) {
                JSONObject a = answers.get(i);
                if (!month(a).equals(lastMonth)) {
                    lastMonth = month(a);
                    int num = 0;
                    for (JSONObject b : answers) if (month(b).equals(lastMonth)) num++;
                    list.put(new JSONObject().put("type", 2).put("month", monthStart(a)).put("num", num));
                }
                JSONObject q = questionById(st, a.getInt("daily_id"));
                list.put(new JSONObject().put("type", 1).put("daily_id", q.getInt("daily_id"))
                        .put("answer_time", a.getLong("time")).put("daily_title", q.getString("title"))
                        .put("content", q.getString("content")).put("answer", "答案：" + optionText(q, q.getString("key")))
                        .put("share", share(st, q)));
            }
            return ok(new JSONObject().put("query_time", queryTime).put("daily_list", list));
        });

        // 1306: the user's partners with what each earned the user today and what is still
        // unclaimed, paged by start/limit.
        server.on("friend.php/ricedetail", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            List<JSONObject> partners = partners(st, req, u.getString("uid"));
            int start = Math.max(0, req.getInt("start", 0)), limit = req.getInt("limit", 20);
            JSONArray list = new JSONArray();
            int rest = 0;
            for (int i = 0; i < partners.size(); i++) {
                rest += partners.get(i).getInt("rest");
                if (i >= start && i < start + limit) list.put(partners.get(i));
            }
            return ok(new JSONObject().put("total_rest", rest).put("never_invite", partners.isEmpty() ? 1 : 0)
                    .put("user_list_detail", list).put("share_arr", shareArr(st, u)));
        });

        // 1307: claims all the partners' unclaimed rice (13001 when there is none).
        server.on("gain.php/getpartnerrice", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            int rice = 0;
            for (JSONObject pair : pairs(st)) {
                if (!pair.getString("uid").equals(u.getString("uid"))) continue;
                rice += pair.optInt("rest");
                pair.put("rest", 0);
            }
            if (rice == 0) return fail(13001, "no partner rice to claim");
            st.moveRice(u, rice, "米伙伴送米");
            return ok(new JSONObject().put("rice", rice));
        });

        // 1305: the invite page: the user's invite code, partners (paged), the rice a new
        // partner brings and what to share.
        server.on("friend.php/partnerlist", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            List<JSONObject> partners = partners(st, req, u.getString("uid"));
            int start = Math.max(0, req.getInt("start", 0)), limit = req.getInt("limit", 20);
            JSONArray list = new JSONArray();
            for (int i = start; i < partners.size() && i < start + limit; i++) list.put(partners.get(i));
            return ok(new JSONObject().put("user_invite_code", u.optString("user_invite_code")).put("user_list", list)
                    .put("activate_rice", st.object("partner_invite").getInt("activate_rice")).put("share_arr", shareArr(st, u)));
        });
    }

    /** 316's totals of the tasks kept here (calls, right answers, get-up check-ins) put into a user's profile. */
    static void taskTotals(ServerState st, String uid, JSONObject profile) throws JSONException {
        int right = 0;
        for (JSONObject a : items(st.object("know"), "answers")) if (a.getString("uid").equals(uid)) right += a.getInt("right");
        profile.put("chat_total", count(items(st.object("phone_calls"), "calls"), "uid", uid))
                .put("ricedaily_correct_total", right)
                .put("getup_attend_total", count(items(st.object("getup"), "attends"), "uid", uid));
    }

    // ---- time ----

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The request's UTC offset in seconds (time_sec), else the server's. */
    private static int offset(Req req) {
        return req.getInt("time_sec", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000);
    }

    /** Seconds since the epoch in local time. */
    private static long local(Req req, long utc) {
        return utc + offset(req);
    }

    /** The local day number of a time. */
    private static long day(Req req, long utc) {
        return Math.floorDiv(local(req, utc), 86400);
    }

    /** 0 = Sunday ... 6 = Saturday (day 0, 1 January 1970, was a Thursday). */
    private static int weekday(long day) {
        return Math.floorMod(day + 4, 7);
    }

    /** "year-month" of an answer, in the server's zone. */
    private static String month(JSONObject answer) throws JSONException {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(answer.getLong("time") * 1000);
        return c.get(java.util.Calendar.YEAR) + "-" + c.get(java.util.Calendar.MONTH);
    }

    /** The first second of the answer's month, in the server's zone. */
    private static long monthStart(JSONObject answer) throws JSONException {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(answer.getLong("time") * 1000);
        c.set(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), 1, 0, 0, 0);
        return c.getTimeInMillis() / 1000;
    }

    // ---- records ----

    private static List<JSONObject> items(JSONObject section, String key) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = section.optJSONArray(key);
        for (int i = 0; a != null && i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    private static int count(List<JSONObject> list, String key, String value) {
        int n = 0;
        for (JSONObject o : list) if (value.equals(o.optString(key))) n++;
        return n;
    }

    /** The user's check-in on a local day, or null. */
    private static JSONObject attendOn(ServerState st, Req req, String uid, long day) throws JSONException {
        for (JSONObject a : items(st.object("getup"), "attends")) {
            if (a.getString("uid").equals(uid) && day(req, a.getLong("time")) == day) return a;
        }
        return null;
    }

    /** Days in a row with a check-in, up to today (or yesterday when not yet today). */
    private static int consDays(ServerState st, Req req, String uid) throws JSONException {
        long d = day(req, now());
        if (attendOn(st, req, uid, d) == null) d--;
        int n = 0;
        while (attendOn(st, req, uid, d - n) != null) n++;
        return n;
    }

    /** The morning card of a day (the seed's cards in turn) as MorningCardInfo reads it. */
    private static JSONObject blessCard(ServerState st, String uid, long day, long now) throws JSONException {
        JSONArray cards = st.array("bless_cards");
        JSONObject c = cards.getJSONObject(Math.floorMod(day, cards.length()));
        JSONObject author = st.userByUid(c.getString("uid"));
        JSONArray likes = c.getJSONArray("likes");
        boolean liked = false;
        for (int i = 0; i < likes.length(); i++) liked |= likes.getString(i).equals(uid);
        JSONObject img = c.getJSONObject("img");
        JSONObject large = new JSONObject().put("url", st.imageUrl("bless" + c.getInt("thmid"), img.getInt("width"), img.getInt("height"), img.getString("color")))
                .put("width", img.getInt("width")).put("height", img.getInt("height"));
        return new JSONObject().put("date", now).put("content", c.getString("content")).put("label", c.getString("label"))
                .put("uid", author.getString("uid")).put("nickname", author.optString("nickname"))
                .put("avatar", author.optString("avatar")).put("intro", author.optString("introduction"))
                .put("thmid", c.getInt("thmid")).put("is_liked", liked ? 1 : 0).put("like_num", likes.length())
                .put("img", new JSONArray().put(new JSONObject().put("large", large)));
    }

    private static JSONObject like(Req req, ServerState st, boolean like) throws JSONException {
        if (st.user(req) == null) return fail(1001, "no such user");
        JSONObject card = st.find("bless_cards", "thmid", req.get("id"));
        if (card == null) return fail(18301, "no such card");
        JSONArray likes = card.getJSONArray("likes");
        int at = -1;
        for (int i = 0; i < likes.length(); i++) if (likes.getString(i).equals(req.get("uid"))) at = i;
        if (like && at >= 0) return fail(18302, "already liked");
        if (!like && at < 0) return fail(18303, "not liked");
        if (like) likes.put(req.get("uid"));
        else likes.remove(at);
        return ok(new JSONObject().put("like_num", likes.length()));
    }

    /** this_week_num and total of the user's calls. */
    private static JSONObject chatCounts(ServerState st, Req req, String uid) throws JSONException {
        long weekStart = day(req, now()) - weekday(day(req, now()));
        int week = 0, total = 0;
        for (JSONObject c : items(st.object("phone_calls"), "calls")) {
            if (!c.getString("uid").equals(uid)) continue;
            total++;
            if (day(req, c.getLong("time")) >= weekStart) week++;
        }
        return new JSONObject().put("this_week_num", week).put("total", total);
    }

    // ---- quiz ----

    private static JSONObject todaysQuestion(ServerState st, long day) throws JSONException {
        JSONArray qs = st.object("know").getJSONArray("questions");
        return qs.getJSONObject(Math.floorMod(day, qs.length()));
    }

    private static JSONObject questionById(ServerState st, int id) throws JSONException {
        for (JSONObject q : items(st.object("know"), "questions")) if (q.getInt("daily_id") == id) return q;
        throw new JSONException("no question " + id);
    }

    private static String optionText(JSONObject q, String number) throws JSONException {
        JSONArray options = q.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            if (options.getJSONObject(i).getString("number").equals(number)) return options.getJSONObject(i).getString("text");
        }
        return "";
    }

    /** The user's answer given on a local day (server zone), or null. */
    private static JSONObject answerOn(ServerState st, String uid, long day) throws JSONException {
        for (JSONObject a : items(st.object("know"), "answers")) {
            if (a.getString("uid").equals(uid) && Math.floorDiv(a.getLong("time") + offsetAt(a.getLong("time")), 86400) == day) return a;
        }
        return null;
    }

    private static int offsetAt(long utc) {
        return TimeZone.getDefault().getOffset(utc * 1000) / 1000;
    }

    /** Days in a row with an answer, up to today (or yesterday when not yet today). */
    private static int answerStreak(ServerState st, String uid, long today) throws JSONException {
        long d = today;
        if (answerOn(st, uid, d) == null) d--;
        int n = 0;
        while (answerOn(st, uid, d - n) != null) n++;
        return n;
    }

    /** Today's question as RiceKnowDailyData reads it, with the user's week and answer. */
    private static JSONObject question(ServerState st, Req req, String uid) throws JSONException {
        long today = day(req, now()), weekStart = today - weekday(today);
        JSONObject q = todaysQuestion(st, today);
        JSONObject answer = answerOn(st, uid, today);
        int right = 0, wrong = 0, lastRight = 0, lastAll = 0, total = 0;
        for (JSONObject a : items(st.object("know"), "answers")) {
            if (!a.getString("uid").equals(uid)) continue;
            total++;
            long d = Math.floorDiv(a.getLong("time") + offsetAt(a.getLong("time")), 86400);
            if (d >= weekStart) {
                if (a.getInt("right") == 1) right++;
                else wrong++;
            } else if (d >= weekStart - 7) {
                lastAll++;
                lastRight += a.getInt("right");
            }
        }
        JSONArray options = new JSONArray();
        for (JSONObject o : items(q, "options")) options.put(new JSONObject().put("number", o.getString("number")).put("text", o.getString("text")));
        JSONObject author = st.userByUid(q.optString("uid"));
        JSONObject data = new JSONObject().put("daily_id", q.getInt("daily_id")).put("daily_title", q.getString("title"))
                .put("daily_img", st.imageUrl("know" + q.getInt("daily_id"), 120, 120, q.getString("color")))
                .put("content", q.getString("content")).put("option", options).put("share", share(st, q))
                .put("option_type", 0).put("daily_today", answer == null ? 0 : answer.getInt("right") == 1 ? 2 : 1)
                .put("sequence", answerStreak(st, uid, today)).put("total", total)
                .put("daily_type_desc", q.getString("type_desc")).put("week_correct", right).put("week_wrong", wrong)
                .put("history_flag", total > 0 ? 1 : 0).put("option_key", q.getString("key"))
                .put("chose", answer == null ? "" : answer.getString("answer"))
                .put("ratio_flag", right + wrong > 0 ? 1 : 0).put("ratio", right + wrong > 0 ? right * 100 / (right + wrong) : 0)
                .put("last_week_ratio", lastAll > 0 ? lastRight * 100 / lastAll : 0);
        if (author != null) {
            data.put("contribute", new JSONObject().put("uid", author.getString("uid"))
                    .put("avatar", author.optString("avatar")).put("nickname", author.optString("nickname")));
        }
        return data;
    }

    private static JSONObject share(ServerState st, JSONObject q) throws JSONException {
        return new JSONObject().put("title", "米知：" + q.getString("title")).put("summary", q.getString("content"))
                .put("url", st.address() + "/share/know/" + q.getInt("daily_id"))
                .put("img_url", st.imageUrl("know" + q.getInt("daily_id"), 120, 120, q.getString("color")));
    }

    // ---- partners ----

    private static List<JSONObject> pairs(ServerState st) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = st.array("partners");
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    /** The user's partners (pairs either way) as RicePartnerItem reads them: who, what each did today, rest. */
    private static List<JSONObject> partners(ServerState st, Req req, String uid) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        long today = day(req, now());
        for (JSONObject pair : pairs(st)) {
            boolean mine = pair.getString("uid").equals(uid);
            if (!mine && !pair.getString("partner_uid").equals(uid)) continue;
            JSONObject p = st.userByUid(pair.getString(mine ? "partner_uid" : "uid"));
            String pid = p.getString("uid");
            int calledToday = 0;
            for (JSONObject c : items(st.object("phone_calls"), "calls")) {
                if (c.getString("uid").equals(pid) && day(req, c.getLong("time")) == today) calledToday = 1;
            }
            list.add(new JSONObject().put("uid", pid).put("nickname", p.optString("nickname")).put("avatar", p.optString("avatar"))
                    .put("walk", 0).put("getup", attendOn(st, req, pid, today) == null ? 0 : 1)
                    .put("daily", answerOn(st, pid, today) == null ? 0 : 1).put("chat", calledToday)
                    .put("rest", mine ? pair.optInt("rest") : 0).put("user_type", p.optInt("user_type")));
        }
        return list;
    }

    /** What the partner pages share: the invite, with the user's code, to each channel. */
    private static JSONObject shareArr(ServerState st, JSONObject u) throws JSONException {
        JSONObject invite = st.object("partner_invite");
        JSONObject one = new JSONObject().put("title", invite.getString("share_title"))
                .put("summary", invite.getString("share_summary") + u.optString("user_invite_code"))
                .put("url", st.address() + "/invite/" + u.optString("user_invite_code"))
                .put("img_url", st.imageUrl("invite", 120, 120, "f5a623"));
        JSONObject share = new JSONObject();
        for (String channel : new String[] {"weibo", "wechat", "moments", "qq", "qzone"}) share.put(channel, one);
        return new JSONObject().put("stats_param", "invite_" + u.getString("uid")).put("share", share);
    }
}
