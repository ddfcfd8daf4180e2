// Stand-in for the app's server, which cannot be had: the people area. My page (311), a user's page
// (316) with tree-hole posts (1801) and medals, the tree hole's topic and newest posts (1805), profile edits (204, 303, 209, 205, 1710), follows
// and fans (1301-1304, 1309, 1310), blacklist and reports (1312-1315), user search (312, 1902),
// favourite and donated projects (208, 304), the rice flow (207) and the web-page token (809).
// Seed sections: "my_page", "profiles", "follows", "partners", "blacklist", "accusations",
// "treeholes", "tree_hole_topic", "rice_flow", "projects", "project_favs", "project_donations",
// "partner_invite" (the rice an invite brings, which my page names).
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;
import static server.ServerState.where;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserModule implements Module {
    @Override
    public void register(ApiServer server) {
        // 311: my page: counts, links and the benefit notice.
        server.on("space.php/personalCenter", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            JSONObject page = st.object("my_page");
            JSONObject benefit = page.optJSONObject("benefit");
            int events = 0;
            for (JSONObject e : where(st.array("events"), "uid", uid)) if (e.optInt("read") == 0) events++;
            JSONObject data = new JSONObject().put("uid", uid).put("nickname", u.getString("nickname"))
                    .put("avatar", u.getString("avatar")).put("level", u.optInt("level"))
                    .put("follow_num", where(st.array("follows"), "uid", uid).size())
                    .put("fans_num", where(st.array("follows"), "follow_uid", uid).size())
                    .put("org_num", orgs(st, uid).size())
                    .put("mymsg_arr", new JSONObject().put("msg", events == 0 ? "" : events + " 条新消息"))
                    .put("fav_project_num", where(st.array("project_favs"), "uid", uid).size())
                    .put("donate_project_num", donatedProjects(st, uid).size())
                    .put("user_type", u.optInt("user_type"))
                    .put("activate_rice", st.object("partner_invite").getInt("activate_rice"))
                    .put("level_explain_url", page.optString("level_explain_url"))
                    .put("rice_flow_tip", "余米 " + u.optInt("rice") + " 粒");
            if (benefit != null) {
                data.put("benefit_info", new JSONObject().put("benefit_msg", benefit.optString("msg"))
                        .put("benefit_timestamp", benefit.optInt("timestamp")).put("benefit_url", benefit.optString("url")));
            }
            return ok(data);
        });

        // 316: a user's page as seen by my_uid; only the basics when that user blacklisted my_uid.
        server.on("space.php/personalDetail", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            String me = req.get("my_uid", "");
            JSONObject data = new JSONObject().put("uid", uid).put("avatar", u.getString("avatar"))
                    .put("nickname", u.getString("nickname")).put("user_type", u.optInt("user_type"));
            if (blacklisted(st, uid, me)) return ok(data.put("blocked", 1));
            JSONObject p = profile(st, uid);
            JSONArray medals = new JSONArray();
            JSONArray pm = p.optJSONArray("medals");
            for (int i = 0; pm != null && i < pm.length(); i++) {
                JSONObject m = pm.getJSONObject(i);
                medals.put(new JSONObject().put("title", m.getString("title")).put("line_one", m.getString("line_one"))
                        .put("line_two", m.getString("line_two")).put("description", m.getString("description"))
                        .put("status", m.getInt("status"))
                        .put("img", st.imageUrl("medal_" + uid + "_" + i, 96, 96, m.getString("color")))
                        .put("big_img", st.imageUrl("medal_big_" + uid + "_" + i, 320, 320, m.getString("color"))));
            }
            String base = st.object("my_page").optString("level_explain_url");
            TaskModule.taskTotals(st, uid, data);
            return ok(data.put("blocked", 0).put("big_avatar", u.getString("avatar"))
                    .put("introduction", u.optString("introduction"))
                    .put("follow_num", where(st.array("follows"), "uid", uid).size())
                    .put("fans_num", where(st.array("follows"), "follow_uid", uid).size())
                    .put("is_default_avatar", p.optInt("is_default_avatar", 1)).put("level", u.optInt("level"))
                    .put("oneself", uid.equals(me) ? 1 : 0).put("follow_status", followStatus(st, me, uid))
                    .put("partner_status", partners(st, me, uid) ? 1 : 0)
                    .put("walk_goal_total", p.optInt("walk_goal_total"))
                    .put("joined_day", 1 + (System.currentTimeMillis() / 1000 - u.optLong("reg_time")) / 86400)
                    .put("user_medal", medals).put("herald_flag", 0).put("level_explain_url", base)
                    .put("in_blacklist", blacklisted(st, me, uid) ? 1 : 0)
                    .put("core_user_url", st.address() + "/web/ricegroup.html")
                    .put("fans_user_url", st.address() + "/web/ricefans.html"));
        });

        // 1805: the tree hole on the fetch-rice page: today's topic and the three newest posts, and
        // the shares of the topic and of the whole tree hole.
        server.on("treehole.php/main", (req, st) -> {
            JSONObject topic = st.object("tree_hole_topic");
            List<JSONObject> posts = where(st.array("treeholes"), null, null);
            posts.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("create_time")).reversed());
            JSONArray recommend = new JSONArray();
            for (JSONObject t : posts.subList(0, Math.min(3, posts.size()))) {
                JSONObject u = st.userByUid(t.getString("uid"));
                recommend.put(new JSONObject().put("id", t.getInt("id")).put("uid", u.getString("uid"))
                        .put("nickname", u.getString("nickname")).put("avatar", u.getString("avatar"))
                        .put("user_type", u.optInt("user_type")).put("content", t.getString("content"))
                        .put("tag_title", t.optString("tag_title")).put("url", st.address() + "/web/treehole/" + t.getInt("id")));
            }
            String topicUrl = st.address() + "/web/topic/" + topic.getInt("id"), mainUrl = st.address() + "/web/treehole";
            return ok(new JSONObject().put("today_topic", topic.getString("title")).put("today_topic_id", topic.getInt("id"))
                    .put("today_topic_url", topicUrl).put("main_url", mainUrl)
                    .put("main_share", new JSONObject().put("title", "米树洞").put("summary", "今日话题：" + topic.getString("title"))
                            .put("url", mainUrl).put("img_url", st.imageUrl("treehole", 200, 200, "7ac142")))
                    .put("today_recommend", recommend)
                    .put("today_topic_share", new JSONObject().put("title", topic.getString("title"))
                            .put("summary", topic.getString("title")).put("url", topicUrl).put("img_url", st.imageUrl("topic" + topic.getInt("id"), 200, 200, "7ac142"))));
        });

        // 1801: a user's tree-hole posts, newest first, paged by start/limit.
        server.on("treehole.php/mytreehole", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            List<JSONObject> posts = where(st.array("treeholes"), "uid", u.getString("uid"));
            posts.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("create_time")).reversed());
            JSONArray list = new JSONArray();
            for (JSONObject t : req.page(posts)) {
                JSONArray likes = t.optJSONArray("like_uids");
                boolean liked = false;
                for (int i = 0; likes != null && i < likes.length(); i++) liked |= likes.getString(i).equals(req.get("my_uid"));
                String url = st.address() + "/web/treehole/" + t.getInt("id");
                list.put(new JSONObject().put("id", t.getInt("id")).put("uid", u.getString("uid"))
                        .put("nickname", u.getString("nickname")).put("avatar", u.getString("avatar"))
                        .put("user_type", u.optInt("user_type")).put("content", t.getString("content"))
                        .put("tag_title", t.optString("tag_title"))
                        .put("tag_url", t.optString("tag_title").isEmpty() ? "" : st.address() + "/web/tag/" + t.getString("tag_title"))
                        .put("discuss_num", t.optInt("discuss_num")).put("discuss_url", url)
                        .put("like_num", likes == null ? 0 : likes.length()).put("is_liked", liked ? 1 : 0)
                        .put("create_time", t.getLong("create_time")).put("pics", new JSONArray())
                        .put("share", new JSONObject().put("title", u.getString("nickname") + "的树洞")
                                .put("summary", t.getString("content")).put("url", url).put("img_url", u.getString("avatar"))));
            }
            return ok(list);
        });

        // 809: the user's token for the app's own web pages (a scanned link, the rice barn).
        server.on("stuff.php/gettoken", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            return ok(new JSONObject().put("token", ServerState.md5("token" + u.getString("uid") + u.optString("password"))));
        });

        // 204: a new nickname, at most 8 characters and not someone else's.
        server.on("user.php/modifynickname", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String nick = req.get("nickname", "").trim();
            if (nick.isEmpty()) return fail(4022, "nickname missing");
            if (nick.length() > 8) return fail(4025, "nickname longer than 8");
            JSONObject other = st.find("users", "nickname", nick);
            if (other != null && other != u) return fail(4024, "nickname taken");
            u.put("nickname", nick);
            return ok(st.userJson(u));
        });

        // 303: sex 1 (man) or 2 (woman).
        server.on("user.php/modifysex", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            int sex = req.getInt("sex", 0);
            if (sex != 1 && sex != 2) return fail(1, "sex must be 1 or 2");
            u.put("sex", sex);
            return ok(st.userJson(u));
        });

        // 209: a new password (6 to 16 characters) after the old one.
        server.on("user.php/modifypassword", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            if (!u.optString("password").equals(req.get("old_password", ""))) return fail(4007, "old password wrong");
            String pw = req.get("password", "");
            if (pw.length() < 6 || pw.length() > 16) return fail(4015, "password must have 6 to 16 characters");
            u.put("password", pw);
            return ok(new JSONObject());
        });

        // 205: the avatar file; its picture gets a url of its own.
        server.on("user.php/modifyavatar", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            Req.Upload file = req.files.get("avatar");
            if (file == null || !isPicture(file.bytes())) return fail(4023, "avatar must be a JPEG or PNG file");
            String sum = ServerState.md5(new String(file.bytes(), java.nio.charset.StandardCharsets.ISO_8859_1));
            u.put("avatar", st.imageUrl("avatar_" + u.getString("uid") + "_" + sum.substring(0, 8), 640, 640, sum.substring(0, 6)));
            profileFor(st, u.getString("uid")).put("is_default_avatar", 0);
            return ok(new JSONObject().put("avatar", u.getString("avatar")));
        });

        // 1710: the self-introduction, at most 30 characters.
        server.on("user.php/modifyintro", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String intro = req.get("introduction", "");
            if (intro.length() > 30) return fail(4030, "introduction too long");
            u.put("introduction", intro);
            return ok(st.userJson(u));
        });

        // 1301 / 1302: whom uid follows / who follows uid, as my_uid sees them.
        server.on("friend.php/followlist", (req, st) -> userList(req, st, "uid", "follow_uid"));
        server.on("friend.php/fanslist", (req, st) -> userList(req, st, "follow_uid", "uid"));

        // 1303: uid follows follow_uid, a user or an institution; follow_status 2 when it is mutual.
        server.on("friend.php/follow", (req, st) -> {
            JSONObject u = st.user(req);
            String tid = req.get("follow_uid", "");
            if (u == null || st.userByUid(tid) == null && st.find("institutions", "uid", tid) == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            if (uid.equals(tid)) return fail(15002, "cannot follow oneself");
            if (u.optInt("user_type") == 4) return fail(1012, "guests cannot follow");
            if (blacklisted(st, tid, uid)) return fail(15011, "blocked by that user");
            if (!follows(st, uid, tid)) st.array("follows").put(new JSONObject().put("uid", uid).put("follow_uid", tid));
            return ok(new JSONObject().put("follow_status", followStatus(st, uid, tid)));
        });

        // 1304: uid stops following follow_uid.
        server.on("friend.php/unfollow", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            if (!remove(st.array("follows"), "uid", req.get("uid"), "follow_uid", req.get("follow_uid"))) {
                return fail(15003, "not following");
            }
            return ok(new JSONObject());
        });

        // 1309: ends a partnership; the follow ends with it.
        server.on("friend.php/unpartner", (req, st) -> {
            String uid = req.get("uid", ""), pid = req.get("partner_uid", "");
            if (!partners(st, uid, pid)) return fail(15010, "not partners");
            remove(st.array("partners"), "uid", uid, "partner_uid", pid);
            remove(st.array("partners"), "uid", pid, "partner_uid", uid);
            remove(st.array("follows"), "uid", uid, "follow_uid", pid);
            return ok(new JSONObject());
        });

        // 1310: the institutions (user type 22) the user follows, with the rice the user gave them.
        server.on("friend.php/orgfriendlist", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            JSONArray list = new JSONArray();
            for (JSONObject o : req.page(orgs(st, u.getString("uid")))) list.put(row(st, o, u.getString("uid")));
            return ok(new JSONObject().put("user_list", list));
        });

        // 1313 / 1314 / 1315: blacklist a user (follows both ways end), take them off, list them.
        server.on("friend.php/pushblack", (req, st) -> {
            JSONObject u = st.user(req), t = st.userByUid(req.get("black_uid"));
            if (u == null || t == null) return fail(1001, "no such user");
            String uid = u.getString("uid"), bid = t.getString("uid");
            if (uid.equals(bid)) return fail(15002, "cannot blacklist oneself");
            if (blacklisted(st, uid, bid)) return fail(15012, "already in the blacklist");
            st.array("blacklist").put(new JSONObject().put("uid", uid).put("black_uid", bid));
            remove(st.array("follows"), "uid", uid, "follow_uid", bid);
            remove(st.array("follows"), "uid", bid, "follow_uid", uid);
            remove(st.array("partners"), "uid", uid, "partner_uid", bid);
            remove(st.array("partners"), "uid", bid, "partner_uid", uid);
            return ok(new JSONObject());
        });
        server.on("friend.php/popblack", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            if (!remove(st.array("blacklist"), "uid", req.get("uid"), "black_uid", req.get("black_uid"))) {
                return fail(15013, "not in the blacklist");
            }
            return ok(new JSONObject());
        });
        server.on("friend.php/blacklist", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            List<JSONObject> blocked = new ArrayList<>();
            for (JSONObject b : where(st.array("blacklist"), "uid", u.getString("uid"))) blocked.add(0, st.userByUid(b.getString("black_uid")));
            JSONArray list = new JSONArray();
            for (JSONObject b : req.page(blocked)) {
                list.put(new JSONObject().put("uid", b.getString("uid")).put("nickname", b.getString("nickname"))
                        .put("avatar", b.getString("avatar")).put("user_type", b.optInt("user_type")));
            }
            return ok(new JSONObject().put("black_list", list));
        });

        // 1312: a report on a user: a reason type from the config (0 = other, which needs words or
        // a picture), optional words and up to three pictures img_0..img_2.
        server.on("friend.php/accuse", (req, st) -> {
            if (st.user(req) == null || st.userByUid(req.get("accuse_uid")) == null) return fail(1001, "no such user");
            int type = req.getInt("accuse_type", -1);
            boolean known = type == 0;
            JSONArray reasons = st.object("config").optJSONArray("accuse_reason");
            for (int i = 0; reasons != null && i < reasons.length(); i++) known |= reasons.getJSONObject(i).getInt("type") == type;
            if (!known) return fail(1, "unknown accuse_type");
            int pictures = 0;
            for (String k : req.files.keySet()) if (k.startsWith("img_")) pictures++;
            if (type == 0 && !req.has("content") && pictures == 0) return fail(2, "other reason needs words or a picture");
            st.array("accusations").put(new JSONObject().put("uid", req.get("uid")).put("accuse_uid", req.get("accuse_uid"))
                    .put("accuse_type", type).put("content", req.get("content", "")).put("pictures", pictures)
                    .put("time", System.currentTimeMillis() / 1000));
            return ok(new JSONObject());
        });

        // 312: users whose nickname holds the keyword.
        server.on("user.php/searchuser", (req, st) -> {
            JSONArray list = new JSONArray();
            for (JSONObject u : req.page(search(st, req.get("keyword", "")))) list.put(row(st, u, req.get("uid", "")));
            return ok(list);
        });

        // 208: the user's favourite projects, latest first.
        server.on("user.php/favlist", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            List<JSONObject> favs = new ArrayList<>();
            for (JSONObject f : where(st.array("project_favs"), "uid", u.getString("uid"))) {
                JSONObject p = st.find("projects", "project_id", f.get("project_id"));
                if (p != null) favs.add(0, p);
            }
            JSONArray rs = new JSONArray();
            for (JSONObject p : req.page(favs)) rs.put(projectItem(st, p, u.getString("uid")));
            return ok(new JSONObject().put("rs", rs).put("count", favs.size()));
        });

        // 304: the projects the user gave rice to, last gift first; project_status ongoing,
        // donated (ended) or executing (being carried out) picks some.
        server.on("user.php/donateprojectlist", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String filter = req.get("project_status", "");
            if (!filter.isEmpty() && !filter.equals("ongoing") && !filter.equals("donated") && !filter.equals("executing")) {
                return fail(1, "project_status must be ongoing, donated or executing");
            }
            List<JSONObject> picked = new ArrayList<>();
            for (JSONObject p : donatedProjects(st, u.getString("uid"))) {
                int status = p.getInt("project_status");
                if (filter.equals("ongoing") && status != 1 || filter.equals("donated") && status == 1
                        || filter.equals("executing") && !carriedOut(p)) continue;
                picked.add(p);
            }
            JSONArray rs = new JSONArray();
            for (JSONObject p : req.page(picked)) rs.put(projectItem(st, p, u.getString("uid")));
            return ok(new JSONObject().put("rs", rs).put("count", picked.size()));
        });

        // 207: the rice flow (the seed's rows and those each move of the user's rice writes), newest
        // first, paged by records; a day card (type 2, the day's earned and given rice) goes before
        // the first record of each day.
        server.on("user.php/riceflow", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String uid = u.getString("uid");
            List<JSONObject> records = where(st.array("rice_flow"), "uid", uid);
            Collections.reverse(records); // rows written in the same second: the later one first
            records.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("time")).reversed());
            int start = Math.max(0, req.getInt("start", 0));
            JSONArray flow = new JSONArray();
            long lastDay = start > 0 && start <= records.size() ? day(records.get(start - 1).getLong("time")) : -1;
            for (JSONObject r : req.page(records)) {
                long d = day(r.getLong("time"));
                if (d != lastDay) {
                    int inc = 0, dec = 0;
                    for (JSONObject o : records) {
                        if (day(o.getLong("time")) != d) continue;
                        if (o.getInt("inc_or_dec") == 1) inc += o.getInt("rice_num");
                        else dec += o.getInt("rice_num");
                    }
                    flow.put(new JSONObject().put("type", 2).put("date", d).put("inc", inc).put("dec", dec));
                    lastDay = d;
                }
                flow.put(new JSONObject().put("type", 1).put("time", r.getLong("time"))
                        .put("description", r.getString("description")).put("rice_num", r.getInt("rice_num"))
                        .put("inc_or_dec", r.getInt("inc_or_dec")));
            }
            // rank: place among the user and the people the user follows by rice given this month
            long monthStart = monthStart();
            int mine = given(st, uid, monthStart), rank = 1;
            for (JSONObject f : where(st.array("follows"), "uid", uid)) {
                if (given(st, f.getString("follow_uid"), monthStart) > mine) rank++;
            }
            return ok(new JSONObject().put("rice_donate", given(st, uid, 0)).put("rank", rank)
                    .put("month_donate", mine).put("level", u.optInt("level")).put("rice_flow", flow));
        });
    }

    // ---- helpers ----

    /** Removes the records with both key/value pairs; true when one was there. */
    private static boolean remove(JSONArray a, String k1, String v1, String k2, String v2) {
        boolean found = false;
        for (int i = a.length() - 1; i >= 0; i--) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optString(k1).equals(v1) && o.optString(k2).equals(v2)) {
                a.remove(i);
                found = true;
            }
        }
        return found;
    }

    private static boolean follows(ServerState st, String uid, String other) throws JSONException {
        for (JSONObject f : where(st.array("follows"), "uid", uid)) if (f.getString("follow_uid").equals(other)) return true;
        return false;
    }

    /** 0: me does not follow other, 1: one way, 2: both ways. */
    private static int followStatus(ServerState st, String me, String other) throws JSONException {
        if (!follows(st, me, other)) return 0;
        return follows(st, other, me) ? 2 : 1;
    }

    private static boolean partners(ServerState st, String a, String b) throws JSONException {
        for (JSONObject p : where(st.array("partners"), "uid", a)) if (p.getString("partner_uid").equals(b)) return true;
        for (JSONObject p : where(st.array("partners"), "uid", b)) if (p.getString("partner_uid").equals(a)) return true;
        return false;
    }

    /** True when owner has put target in the blacklist. */
    private static boolean blacklisted(ServerState st, String owner, String target) throws JSONException {
        for (JSONObject b : where(st.array("blacklist"), "uid", owner)) if (b.getString("black_uid").equals(target)) return true;
        return false;
    }

    private static JSONObject profile(ServerState st, String uid) throws JSONException {
        JSONObject p = st.find("profiles", "uid", uid);
        return p == null ? new JSONObject() : p;
    }

    private static JSONObject profileFor(ServerState st, String uid) throws JSONException {
        JSONObject p = st.find("profiles", "uid", uid);
        if (p == null) {
            p = new JSONObject().put("uid", uid);
            st.array("profiles").put(p);
        }
        return p;
    }

    /** The followed users of type 22 (institutions). */
    private static List<JSONObject> orgs(ServerState st, String uid) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject f : where(st.array("follows"), "uid", uid)) {
            JSONObject o = st.userByUid(f.getString("follow_uid"));
            if (o != null && o.optInt("user_type") == 22) out.add(o);
        }
        return out;
    }

    private static List<JSONObject> search(ServerState st, String keyword) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray users = st.array("users");
        for (int i = 0; !keyword.trim().isEmpty() && i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.optString("nickname").contains(keyword.trim())) out.add(u);
        }
        return out;
    }

    /** A user as the follow, fans, partner and search lists show it to me. */
    private static JSONObject row(ServerState st, JSONObject u, String me) throws JSONException {
        String uid = u.getString("uid");
        return new JSONObject().put("uid", uid).put("nickname", u.getString("nickname"))
                .put("avatar", u.getString("avatar")).put("level", u.optInt("level"))
                .put("rice_donate", given(st, uid, 0)).put("user_type", u.optInt("user_type"))
                .put("introduction", u.optString("introduction"))
                .put("follow_status", followStatus(st, me, uid)).put("follow", follows(st, me, uid) ? 1 : 0)
                .put("partner_status", partners(st, me, uid) ? 1 : 0);
    }

    private static JSONObject userList(Req req, ServerState st, String ownerKey, String otherKey) throws JSONException {
        JSONObject u = st.user(req);
        if (u == null) return fail(1001, "no such user");
        List<JSONObject> people = new ArrayList<>();
        for (JSONObject f : where(st.array("follows"), ownerKey, u.getString("uid"))) {
            JSONObject o = st.userByUid(f.getString(otherKey));
            if (o != null) people.add(0, o);
        }
        JSONArray list = new JSONArray();
        for (JSONObject o : req.page(people)) list.put(row(st, o, req.get("my_uid", "")));
        return ok(new JSONObject().put("user_list", list));
    }

    /** Rice the user gave since the given time (seconds). */
    private static int given(ServerState st, String uid, long since) throws JSONException {
        int sum = 0;
        for (JSONObject d : where(st.array("project_donations"), "uid", uid)) if (d.optLong("time") >= since) sum += d.getInt("rice");
        return sum;
    }

    /** The projects the user gave rice to, last gift first. */
    static List<JSONObject> donatedProjects(ServerState st, String uid) throws JSONException {
        List<JSONObject> gifts = where(st.array("project_donations"), "uid", uid);
        gifts.sort(Comparator.comparingLong((JSONObject o) -> o.optLong("time")).reversed());
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject g : gifts) {
            JSONObject p = st.find("projects", "project_id", g.get("project_id"));
            if (p != null && !out.contains(p)) out.add(p);
        }
        return out;
    }

    /** True for a project being carried out: status 0 (rice raised) or 2 (news of its work). */
    static boolean carriedOut(JSONObject p) throws JSONException {
        return p.getInt("project_status") == 0 || p.getInt("project_status") == 2;
    }

    /** A project as self.model.ProjectItem reads it, with what the user gave to it. */
    private static JSONObject projectItem(ServerState st, JSONObject p, String uid) throws JSONException {
        int id = p.getInt("project_id"), mine = 0;
        long last = 0;
        for (JSONObject d : where(st.array("project_donations"), "uid", uid)) {
            if (d.getInt("project_id") != id) continue;
            mine += d.getInt("rice");
            last = Math.max(last, d.optLong("time"));
        }
        String color = p.optString("color", "cccccc");
        JSONObject item = new JSONObject().put("project_id", id).put("title", p.getString("title"))
                .put("project_thumb", st.imageUrl("project" + id + "_thumb", 160, 120, color))
                .put("cover_img", st.imageUrl("project" + id, 640, 360, color))
                .put("status", p.getInt("project_status"))
                .put("progress", p.getInt("rice_total") == 0 ? 100 : (int) (100L * p.getInt("rice_donate") / p.getInt("rice_total")))
                .put("my_donate_project_rice", mine).put("site_tag_name", p.optString("site_tag_name"))
                .put("rice_donate", p.getInt("rice_donate")).put("rice_total", p.getInt("rice_total"))
                .put("deadline_second", p.optInt("deadline_second")).put("operation_tag", p.optInt("operation_tag"));
        if (last > 0) item.put("time", last);
        return item;
    }

    private static boolean isPicture(byte[] b) {
        return b.length > 4 && (b[0] == (byte) 0xff && b[1] == (byte) 0xd8 || b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G');
    }

    /** The start of the day (seconds) that time (seconds) falls in, in this machine's time zone. */
    private static long day(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time * 1000);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    static long monthStart() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        return day(c.getTimeInMillis() / 1000);
    }
}
