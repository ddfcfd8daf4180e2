// Stand-in for the app's server, which cannot be had: the feed of tab 3 (message.php follow, like,
// cancellike), the message centre's project news (message.php inter, updatetoread), private messages
// and notices (mymsg.php) and the red dots (dot.php show, cleandot); TaskModule answers a user's profile (space.php
// personalDetail). Seed sections: "feed" (dynamics, each with the uids that like it), "notices"
// (project news of a user), "chat" (one inbox row per user and conversation partner, and the messages
// between two users), "events" (notices of a user). "dots" (per user, the newest item id each
// module's dot was cleared at) grows as the app runs.
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageModule implements Module {
    @Override
    public void register(ApiServer server) {
        // 902: the feed, newest first, paged by start/limit; a later page stays on the snapshot of
        // query_time. executing: the user's donated projects being carried out (304 lists them).
        server.on("message.php/follow", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            JSONObject feed = st.object("feed");
            long now = System.currentTimeMillis() / 1000;
            long queryTime = req.has("query_time") ? req.getInt("query_time", 0) : now;
            int start = Math.max(0, req.getInt("start", 0)), limit = req.getInt("limit", 20);
            JSONArray all = sorted(feed.getJSONArray("dynamics"), "create_time");
            JSONArray list = new JSONArray();
            int skipped = 0;
            for (int i = 0; i < all.length() && (limit <= 0 || list.length() < limit); i++) {
                JSONObject d = all.getJSONObject(i);
                if (d.getLong("create_time") > queryTime) continue;
                if (skipped++ < start) continue;
                list.put(dynamicJson(st, d, req.get("uid")));
            }
            int executing = 0;
            for (JSONObject p : UserModule.donatedProjects(st, req.get("uid"))) if (UserModule.carriedOut(p)) executing++;
            return ok(new JSONObject().put("executing", executing)
                    .put("beauty_label", feed.optString("beauty_label")).put("query_time", queryTime)
                    .put("message_list", list));
        });

        // 901: the user's project news (message centre, first tab), newest first, paged by start/limit.
        server.on("message.php/inter", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            int start = Math.max(0, req.getInt("start", 0)), limit = req.getInt("limit", 20);
            JSONArray notices = sorted(st.array("notices"), "message_id");
            JSONArray list = new JSONArray();
            int skipped = 0;
            for (int i = 0; i < notices.length() && list.length() < limit; i++) {
                JSONObject n = notices.getJSONObject(i);
                if (!n.getString("uid").equals(req.get("uid")) || skipped++ < start) continue;
                list.put(ServerState.copyWithout(n, "uid"));
            }
            return ok(new JSONObject().put("list", list));
        });

        // 903: one piece of project news read.
        server.on("message.php/updatetoread", (req, st) -> {
            JSONObject n = st.find("notices", "message_id", req.get("message_id"));
            if (n == null || !n.getString("uid").equals(req.get("uid"))) return fail(1, "no such message");
            n.put("is_read", 1);
            return ok(new JSONObject());
        });

        // 912 / 913: like and unlike a dynamic.
        server.on("message.php/like", (req, st) -> like(req, st, true));
        server.on("message.php/cancellike", (req, st) -> like(req, st, false));

        // 1402: unread counts per module since each module's dot was last cleared.
        server.on("dot.php/show", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            String uid = req.get("uid");
            JSONObject marks = marks(st, uid);
            int personal = 0, chat = 0;
            JSONArray msgs = st.object("chat").getJSONArray("messages");
            for (int i = 0; i < msgs.length(); i++) {
                JSONObject m = msgs.getJSONObject(i);
                if (!m.getString("to").equals(uid)) continue;
                if (m.getInt("id") > marks.optInt("personal")) personal++;
                if (m.getInt("id") > marks.optInt("chat")) chat++;
            }
            int event = 0;
            JSONArray events = st.array("events");
            for (int i = 0; i < events.length(); i++) {
                JSONObject e = events.getJSONObject(i);
                if (e.getString("uid").equals(uid) && e.getInt("msg_event_id") > marks.optInt("event")) event++;
            }
            int recent = 0;
            JSONArray dyn = st.object("feed").getJSONArray("dynamics");
            for (int i = 0; i < dyn.length(); i++) if (dyn.getJSONObject(i).getInt("id") > marks.optInt("recent")) recent++;
            return ok(new JSONObject().put("personal", personal).put("chat", chat).put("event", event).put("recent", recent));
        });

        // 1403: clears one module's dot (any module name; those not counted above just keep the mark).
        server.on("dot.php/cleandot", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            if (!req.has("module")) return fail(1, "module missing");
            String module = req.get("module");
            long newest = 0;
            if (module.equals("personal") || module.equals("chat")) newest = nextId(st.object("chat").getJSONArray("messages"), "id") - 1;
            else if (module.equals("event")) newest = st.nextId("events", "msg_event_id", 1) - 1;
            else if (module.equals("recent")) {
                JSONArray dyn = st.object("feed").getJSONArray("dynamics");
                for (int i = 0; i < dyn.length(); i++) newest = Math.max(newest, dyn.getJSONObject(i).getLong("id"));
            }
            marks(st, req.get("uid")).put(module, newest);
            return ok(new JSONObject());
        });

        // 1503: the user's conversations, latest message first, paged after last_msg_personal_id.
        server.on("mymsg.php/personallist", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            String uid = req.get("uid");
            JSONArray rows = new JSONArray();
            JSONArray inbox = st.object("chat").getJSONArray("inbox");
            for (int i = 0; i < inbox.length(); i++) {
                JSONObject row = inbox.getJSONObject(i);
                if (!row.getString("owner").equals(uid)) continue;
                JSONObject last = null;
                int unread = 0;
                for (JSONObject m : thread(st, uid, row.getString("other"))) {
                    if (m.getInt("id") <= row.optInt("deleted_upto")) continue;
                    last = m;
                    if (m.getString("from").equals(row.getString("other")) && m.getInt("id") > row.optInt("read_upto")) unread++;
                }
                if (last == null) continue;
                JSONObject other = st.userByUid(row.getString("other"));
                rows.put(new JSONObject().put("msg_personal_id", row.getInt("msg_personal_id"))
                        .put("uid", row.getString("other")).put("nickname", other.optString("nickname"))
                        .put("avatar", other.optString("avatar")).put("user_type", other.optInt("user_type"))
                        .put("admin", 0).put("content", last.getInt("type") == 4 ? "[图片]" : last.optString("content"))
                        .put("new_msg_num", unread).put("time", last.getLong("time")));
            }
            rows = sorted(rows, "time");
            JSONArray page = new JSONArray();
            int after = req.getInt("last_msg_personal_id", 0);
            boolean on = after == 0;
            int limit = req.getInt("limit", 20);
            for (int i = 0; i < rows.length() && page.length() < limit; i++) {
                JSONObject r = rows.getJSONObject(i);
                if (on) page.put(r);
                else on = r.getInt("msg_personal_id") == after;
            }
            return ok(page);
        });

        // 1504: a conversation read up to its newest message (the app sends only the row id).
        server.on("mymsg.php/cleannewmsg", (req, st) -> {
            JSONObject row = find(st.object("chat").getJSONArray("inbox"), "msg_personal_id", req.get("msg_personal_id"));
            if (row == null) return fail(1, "no such conversation");
            for (JSONObject m : thread(st, row.getString("owner"), row.getString("other"))) row.put("read_upto", m.getInt("id"));
            return ok(new JSONObject());
        });

        // 1507: the owner hides a conversation up to its newest message; later messages show it again.
        server.on("mymsg.php/deletepersonal", (req, st) -> {
            JSONObject row = find(st.object("chat").getJSONArray("inbox"), "msg_personal_id", req.get("msg_personal_id"));
            if (row == null || !row.getString("owner").equals(req.get("uid"))) return fail(1, "no such conversation");
            for (JSONObject m : thread(st, row.getString("owner"), row.getString("other"))) {
                row.put("deleted_upto", m.getInt("id"));
                row.put("read_upto", m.getInt("id"));
            }
            return ok(new JSONObject());
        });

        // 1501: the messages between my_uid and other_uid. "backward": the page before
        // last_msg_personal_detail_id (the newest page when empty), newest first; "forward": those after it, oldest first.
        server.on("mymsg.php/personaldetail", (req, st) -> {
            JSONObject me = st.userByUid(req.get("my_uid")), other = st.userByUid(req.get("other_uid"));
            if (me == null || other == null) return fail(1001, "no such user");
            String myUid = me.getString("uid");
            JSONObject row = inboxRow(st, myUid, other.getString("uid"), false);
            int hidden = row == null ? 0 : row.optInt("deleted_upto");
            java.util.List<JSONObject> msgs = thread(st, myUid, other.getString("uid"));
            msgs.removeIf(m -> m.optInt("id") <= hidden);
            int limit = req.getInt("limit", 10);
            JSONArray out = new JSONArray();
            if (req.get("timeline", "backward").equals("forward")) {
                int after = req.getInt("last_msg_personal_detail_id", 0);
                for (JSONObject m : msgs) if (m.getInt("id") > after && out.length() < limit) out.put(messageJson(st, m, myUid));
            } else {
                int before = req.getInt("last_msg_personal_detail_id", Integer.MAX_VALUE);
                for (int i = msgs.size() - 1; i >= 0 && out.length() < limit; i--) {
                    if (msgs.get(i).getInt("id") < before) out.put(messageJson(st, msgs.get(i), myUid));
                }
            }
            return ok(out);
        });

        // 1502: sends a text, or (multipart, from the picture upload) the picture in part "img".
        // data.rs: the conversation's messages after last_msg_personal_detail_id (else the new one), oldest first.
        server.on("mymsg.php/sendpersonal", (req, st) -> {
            JSONObject from = st.userByUid(req.get("from_uid")), to = st.userByUid(req.get("to_uid"));
            if (from == null || to == null) return fail(1001, "no such user");
            if (from.optString("passport").isEmpty()) return fail(16007, "guests cannot send private messages");
            Req.Upload img = req.files.get("img");
            String content = req.get("content", "").trim();
            if (img == null && content.isEmpty()) return fail(1, "content missing");
            String fromUid = from.getString("uid"), toUid = to.getString("uid");
            java.util.List<JSONObject> msgs = thread(st, fromUid, toUid);
            int unanswered = 0;
            boolean answered = false;
            for (JSONObject m : msgs) {
                if (m.getString("from").equals(toUid)) answered = true;
                else unanswered++;
            }
            if (!answered && unanswered >= st.object("chat").optInt("stranger_limit", 3)) {
                return fail(16006, "too many messages to a stranger");
            }
            JSONObject m = new JSONObject().put("id", nextId(st.object("chat").getJSONArray("messages"), "id"))
                    .put("from", fromUid).put("to", toUid).put("time", System.currentTimeMillis() / 1000);
            if (img != null) {
                BufferedImage pic = ImageIO.read(new ByteArrayInputStream(img.bytes()));
                if (pic == null) return fail(1, "img is no picture");
                int rgb = pic.getRGB(pic.getWidth() / 2, pic.getHeight() / 2) & 0xffffff;
                m.put("type", 4).put("content", "").put("img", new JSONObject().put("name", "chat" + m.getInt("id"))
                        .put("w", pic.getWidth()).put("h", pic.getHeight()).put("color", String.format("%06x", rgb))
                        .put("size", img.bytes().length).put("original", req.get("img_original", "0")));
            } else {
                m.put("type", 1).put("content", content);
            }
            st.object("chat").getJSONArray("messages").put(m);
            inboxRow(st, fromUid, toUid, true).put("read_upto", m.getInt("id"));
            inboxRow(st, toUid, fromUid, true);
            JSONArray rs = new JSONArray();
            int after = req.getInt("last_msg_personal_detail_id", m.getInt("id") - 1);
            for (JSONObject x : thread(st, fromUid, toUid)) if (x.getInt("id") > after) rs.put(messageJson(st, x, fromUid));
            return ok(new JSONObject().put("rs", rs));
        });

        // 1505: the user's notices, newest first, paged before last_msg_event_id.
        server.on("mymsg.php/eventlist", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            int before = req.getInt("last_msg_event_id", 0);
            int limit = req.getInt("limit", 20);
            JSONArray events = sorted(st.array("events"), "msg_event_id");
            JSONArray out = new JSONArray();
            for (int i = 0; i < events.length() && out.length() < limit; i++) {
                JSONObject e = events.getJSONObject(i);
                if (!e.getString("uid").equals(req.get("uid")) || before > 0 && e.getInt("msg_event_id") >= before) continue;
                JSONObject from = st.userByUid(e.getString("from_uid"));
                JSONObject msg = ServerState.copyWithout(e, "msg_event_id", "uid", "module", "style", "read")
                        .put("nickname", from.optString("nickname")).put("avatar", from.optString("avatar"))
                        .put("user_type", from.optInt("user_type"));
                out.put(new JSONObject().put("msg_event_id", e.getInt("msg_event_id")).put("module", e.getInt("module"))
                        .put("style", e.getInt("style")).put("message", msg));
            }
            return ok(out);
        });

        // 1506: one notice read.
        server.on("mymsg.php/tageventtoread", (req, st) -> {
            JSONObject e = st.find("events", "msg_event_id", req.get("msg_event_id"));
            if (e == null || !e.getString("uid").equals(req.get("uid"))) return fail(1, "no such notice");
            e.put("read", 1);
            return ok(new JSONObject());
        });
    }

    private static JSONObject like(Req req, ServerState st, boolean like) throws JSONException {
        if (st.user(req) == null) return fail(1001, "no such user");
        JSONObject d = find(st.object("feed").getJSONArray("dynamics"), "id", req.get("id"));
        if (d == null) return fail(1, "no such dynamic");
        JSONArray uids = d.getJSONArray("like_uids");
        int at = -1;
        for (int i = 0; i < uids.length(); i++) if (uids.getString(i).equals(req.get("uid"))) at = i;
        if (like == (at >= 0)) return fail(1, like ? "already liked" : "not liked");
        if (like) uids.put(req.get("uid"));
        else uids.remove(at);
        return ok(new JSONObject().put("like_num", uids.length()));
    }

    /** A dynamic as DynamicMessage.fromJson reads it, for the user uid; its share built as a project's. */
    private static JSONObject dynamicJson(ServerState st, JSONObject d, String uid) throws JSONException {
        JSONObject u = st.userByUid(d.getString("uid"));
        JSONArray likes = d.getJSONArray("like_uids");
        boolean liked = false;
        for (int i = 0; i < likes.length(); i++) liked |= likes.getString(i).equals(uid);
        JSONObject o = ServerState.copyWithout(d, "uid", "pics", "page_info", "like_uids")
                .put("is_like", liked ? 1 : 0).put("like_num", likes.length())
                .put("share", ProgramModule.share(st, d.getString("title"), d.getString("text"), "dynamic", d.getInt("project_dynamic_id"),
                        st.find("projects", "project_id", d.get("project_id")).getString("color")))
                .put("user", new JSONObject().put("uid", u.getString("uid")).put("avatar", u.optString("avatar"))
                        .put("nickname", u.optString("nickname")).put("user_type", u.optInt("user_type")));
        JSONArray pics = d.optJSONArray("pics");
        if (pics != null) {
            JSONArray out = new JSONArray();
            for (int i = 0; i < pics.length(); i++) {
                JSONObject p = pics.getJSONObject(i);
                out.put(new JSONObject().put("original", image(st, p, 1)).put("large", image(st, p, 1))
                        .put("thumbnail", image(st, p, 4)));
            }
            o.put("pics", out);
        }
        JSONObject page = d.optJSONObject("page_info");
        if (page != null) {
            o.put("page_info", new JSONObject().put("title", page.getString("title"))
                    .put("img_url", image(st, page.getJSONObject("img"), 1).getString("url")).put("url", page.optString("url")));
        }
        return o;
    }

    /** One size (1/div of the stored one) of a stored picture {name, w, h, color}. */
    private static JSONObject image(ServerState st, JSONObject p, int div) throws JSONException {
        int w = Math.max(1, p.getInt("w") / div), h = Math.max(1, p.getInt("h") / div);
        return new JSONObject().put("url", st.imageUrl(p.getString("name") + "_" + div, w, h, p.getString("color")))
                .put("width", w).put("height", h);
    }

    /** A chat message as im.chat.ChatMessage.fromJson reads it, seen by myUid. */
    private static JSONObject messageJson(ServerState st, JSONObject m, String myUid) throws JSONException {
        JSONObject sender = st.userByUid(m.getString("from"));
        JSONObject o = new JSONObject().put("msg_personal_detail_id", m.getInt("id")).put("uid", m.getString("from"))
                .put("avatar", sender.optString("avatar")).put("content", m.optString("content"))
                .put("self", m.getString("from").equals(myUid) ? 1 : 0).put("time", m.getLong("time"))
                .put("user_type", sender.optInt("user_type")).put("type", m.getInt("type"));
        JSONObject img = m.optJSONObject("img");
        if (img != null) {
            o.put("img", new JSONObject().put("high", image(st, img, 1).put("size", img.optInt("size")))
                    .put("medium", image(st, img, 2)).put("thumbnail", image(st, img, 4)));
        }
        return o;
    }

    /** The messages between two users, oldest first. */
    private static java.util.List<JSONObject> thread(ServerState st, String a, String b) throws JSONException {
        java.util.List<JSONObject> out = new java.util.ArrayList<>();
        JSONArray msgs = st.object("chat").getJSONArray("messages");
        for (int i = 0; i < msgs.length(); i++) {
            JSONObject m = msgs.getJSONObject(i);
            String f = m.getString("from"), t = m.getString("to");
            if (f.equals(a) && t.equals(b) || f.equals(b) && t.equals(a)) out.add(m);
        }
        out.sort((x, y) -> Integer.compare(x.optInt("id"), y.optInt("id")));
        return out;
    }

    /** owner's inbox row for the conversation with other; made when create and missing. */
    private static JSONObject inboxRow(ServerState st, String owner, String other, boolean create) throws JSONException {
        JSONArray inbox = st.object("chat").getJSONArray("inbox");
        for (int i = 0; i < inbox.length(); i++) {
            JSONObject row = inbox.getJSONObject(i);
            if (row.getString("owner").equals(owner) && row.getString("other").equals(other)) return row;
        }
        if (!create) return null;
        JSONObject row = new JSONObject().put("msg_personal_id", nextId(inbox, "msg_personal_id"))
                .put("owner", owner).put("other", other).put("read_upto", 0).put("deleted_upto", 0);
        inbox.put(row);
        return row;
    }

    /** One more than the largest integer `key` in the array (1 when empty). */
    private static long nextId(JSONArray a, String key) throws JSONException {
        long max = 0;
        for (int i = 0; i < a.length(); i++) max = Math.max(max, a.getJSONObject(i).optLong(key));
        return max + 1;
    }

    private static JSONObject marks(ServerState st, String uid) throws JSONException {
        JSONObject dots = st.object("dots");
        if (!dots.has(uid)) dots.put(uid, new JSONObject());
        return dots.getJSONObject(uid);
    }

    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (value != null && o.get(key).toString().equals(value)) return o;
        }
        return null;
    }

    /** A copy of the array's objects, largest `key` first. */
    private static JSONArray sorted(JSONArray a, String key) throws JSONException {
        java.util.List<JSONObject> l = new java.util.ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        l.sort((x, y) -> Long.compare(y.optLong(key), x.optLong(key)));
        return new JSONArray(l);
    }
}
