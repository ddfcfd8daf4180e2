// Stand-in for the app's server, which cannot be had: the projects area (tab 1). Project lists,
// a project's detail, favourites, rice donations, comments and replies (on a feed dynamic too),
// the newest comment's time (dot.php projectcommentdot), donating friends, columns, exhibitions
// and the institution pages, all computed from the seed sections
// "projects", "project_donations", "project_favs", "follows", "project_comments",
// "project_dynamics", "project_experts", "institutions", "project_banners", "project_columns",
// "project_exhibitions", "rice_options", "rice_barn" and the "feed" dynamics that project news names.
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;
import static server.ServerState.where;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProgramModule implements Module {
    @Override
    public void register(ApiServer server) {
        // 24: the featured list with its banners and the count of ongoing projects.
        server.on("project.php/chosenlist", (req, st) -> {
            List<JSONObject> chosen = new ArrayList<>();
            int ongoing = 0;
            for (JSONObject p : projects(st)) {
                if (p.getInt("project_status") == 1) ongoing++;
                if (p.optInt("chosen") == 1) chosen.add(listItem(st, p, req.get("uid")));
            }
            JSONArray banners = new JSONArray();
            JSONArray seed = st.array("project_banners");
            for (int i = 0; i < seed.length(); i++) {
                JSONObject b = seed.getJSONObject(i);
                banners.put(new JSONObject().put("id", b.getInt("id")).put("title", b.getString("title"))
                        .put("label", b.optString("label"))
                        .put("cover_img_url", st.imageUrl("banner" + b.getInt("id"), 640, 360, b.getString("color")))
                        .put("click_url", page(st, "banner", b.getInt("id")))
                        .put("share", share(st, b.getString("title"), b.getString("title"), "banner", b.getInt("id"), b.getString("color"))));
            }
            return ok(new JSONObject().put("list", new JSONArray(req.page(chosen)))
                    .put("banner_list", banners).put("count", ongoing).put("guide_flag", 0));
        });

        // 25: the ongoing feed: projects, with the exhibition row after the first and a column
        // article after the second; paged by start/limit over the feed.
        server.on("project.php/processlist", (req, st) -> {
            List<JSONObject> feed = new ArrayList<>();
            for (JSONObject p : projects(st)) {
                if (p.getInt("project_status") != 1) continue;
                feed.add(new JSONObject().put("style", 1).put("data", projectData(st, p, req.get("uid"))));
                if (feed.size() == 1) feed.add(new JSONObject().put("style", 3).put("data", exhibitionRow(st)));
                if (feed.size() == 3 && st.array("project_columns").length() > 0) {
                    JSONObject column = st.array("project_columns").getJSONObject(0);
                    feed.add(new JSONObject().put("style", 4).put("data", article(st, column, column.getJSONArray("articles").getJSONObject(0))));
                }
            }
            return ok(new JSONArray(req.page(feed)));
        });

        // 26: finished projects; project_status filters by one status.
        server.on("project.php/donelist", (req, st) -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : projects(st)) {
                int status = p.getInt("project_status");
                if (status == 1 || req.has("project_status") && status != req.getInt("project_status", -1)) continue;
                list.add(projectData(st, p, req.get("uid")));
            }
            return ok(new JSONObject().put("list", new JSONArray(req.page(list))));
        });

        // 1009: one column: intro, cover and its articles.
        server.on("banner.php/columnlist", (req, st) -> {
            JSONObject column = st.find("project_columns", "column_id", req.get("column_id"));
            if (column == null) return fail(1, "no such column");
            List<JSONObject> list = new ArrayList<>();
            JSONArray articles = column.getJSONArray("articles");
            for (int i = 0; i < articles.length(); i++) list.add(article(st, column, articles.getJSONObject(i)));
            return ok(new JSONObject().put("intro", column.getString("intro"))
                    .put("cover_img", st.imageUrl("column" + column.getInt("column_id"), 640, 320, column.getString("color")))
                    .put("banner_list", new JSONArray(req.page(list))));
        });

        // 1005: the exhibitions, paged, and the share of the "apply for one" page.
        server.on("banner.php/exhibitionlist", (req, st) -> {
            JSONObject row = exhibitionRow(st);
            List<JSONObject> list = new ArrayList<>();
            for (int i = 0; i < row.getJSONArray("exhibits").length(); i++) list.add(row.getJSONArray("exhibits").getJSONObject(i));
            return ok(new JSONObject().put("exhibits_list", new JSONArray(req.page(list)))
                    .put("intro_share", share(st, "发起资助专场", "和米公益一起发起一个专场", "exhibition", 0, "f5a623")));
        });

        // 2: a project's detail.
        server.on("project.php/detail", (req, st) -> {
            JSONObject p = project(st, req);
            return p == null ? fail(1006, "no such project") : ok(detail(st, p, req.get("uid")));
        });

        // 3: the project's dynamics, newest first.
        server.on("project.php/recentSituation", (req, st) -> {
            JSONObject p = project(st, req);
            if (p == null) return fail(1006, "no such project");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject d : dynamics(st, p.getInt("project_id"))) {
                list.add(new JSONObject().put("project_id", d.getInt("id")).put("type", d.getInt("type"))
                        .put("show_time", d.getLong("time")).put("title", d.getString("title"))
                        .put("cover_img", st.imageUrl("dynamic" + d.getInt("id"), 160, 160, d.getString("color")))
                        .put("readmore_url", page(st, "dynamic", d.getInt("id")))
                        .put("share", share(st, d.getString("title"), p.getString("title"), "dynamic", d.getInt("id"), d.getString("color"))));
            }
            return ok(new JSONObject().put("rs", new JSONArray(req.page(list))));
        });

        // 13: the dynamic of the feed that a project news notice names (dynamic_id): its page,
        // its module, whether the user gave rice to its project and that project's detail (as 2
        // gives it); no project scores are kept.
        server.on("project.php/recentdetail", (req, st) -> {
            if (st.user(req) == null) return fail(1001, "no such user");
            List<JSONObject> found = where(st.object("feed").getJSONArray("dynamics"), "id", req.get("dynamic_id"));
            if (found.isEmpty()) return fail(1, "no such dynamic");
            JSONObject d = found.get(0);
            int web = d.getInt("project_dynamic_id");
            return ok(new JSONObject().put("url", page(st, "dynamic", web)).put("type", d.getInt("module")).put("web_id", web)
                    .put("is_donate", myRice(st, d.getInt("project_id"), req.get("uid")) > 0 ? 1 : 0).put("user_score", 0)
                    .put("project", detail(st, st.find("projects", "project_id", d.get("project_id")), req.get("uid"))));
        });

        // 1008: what experts say about the project.
        server.on("comment.php/projectexpertlist", (req, st) -> {
            JSONObject p = project(st, req);
            if (p == null) return fail(1006, "no such project");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject e : where(st.array("project_experts"), "project_id", p.get("project_id"))) {
                list.add(new JSONObject().put("type", e.getInt("type")).put("uid", e.optString("uid"))
                        .put("nickname", e.getString("nickname")).put("title", e.getString("title"))
                        .put("avatar", st.imageUrl("expert", 96, 96, e.getString("color")))
                        .put("score", e.getDouble("score")).put("content", e.getString("content")));
            }
            return ok(new JSONObject().put("rs", new JSONArray(req.page(list))));
        });

        // 20: the donate dialog: the user's rice and the preset amounts.
        server.on("project.php/exchangepage", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            if (project(st, req) == null) return fail(1006, "no such project");
            JSONObject o = st.object("rice_options");
            return ok(new JSONObject().put("user_rice_remain", u.optInt("rice"))
                    .put("freedom_title", o.getString("freedom_title")).put("allrice_title", o.getString("allrice_title"))
                    .put("user_activity", o.optString("user_activity")).put("rice_list", o.getJSONArray("rice_list")));
        });

        // 21: the friends (people the user follows) who donated to the project, most rice first.
        server.on("project.php/friendexchange", (req, st) -> {
            JSONObject p = project(st, req);
            if (p == null) return fail(1006, "no such project");
            Map<String, Integer> given = donors(st, p.getInt("project_id"));
            List<JSONObject> friends = new ArrayList<>();
            for (JSONObject f : where(st.array("follows"), "uid", req.get("uid"))) {
                String fuid = f.getString("follow_uid");
                if (!given.containsKey(fuid)) continue;
                JSONObject who = person(st, fuid);
                friends.add(new JSONObject().put("follow_uid", fuid).put("nickname", who.getString("nickname"))
                        .put("avatar", who.getString("avatar")).put("user_type", who.getInt("user_type"))
                        .put("rice_num", given.get(fuid)));
            }
            friends.sort((a, b) -> b.optInt("rice_num") - a.optInt("rice_num"));
            return ok(new JSONObject().put("friend_also", new JSONArray(req.page(friends))).put("friend_count", friends.size()));
        });

        // 11 / 12: mark and unmark a favourite; 2001 already marked, 2003 not marked.
        server.on("project.php/addfav", (req, st) -> {
            JSONObject p = project(st, req);
            if (st.user(req) == null) return fail(1001, "no such user");
            if (p == null) return fail(1006, "no such project");
            if (fav(st, req.get("uid"), p.getInt("project_id")) >= 0) return fail(2001, "already a favourite");
            st.array("project_favs").put(new JSONObject().put("uid", req.get("uid")).put("project_id", p.getInt("project_id")));
            return ok(selfItem(st, p, req.get("uid")).put("time", System.currentTimeMillis() / 1000));
        });
        server.on("project.php/cancelfav", (req, st) -> {
            JSONObject p = project(st, req);
            if (st.user(req) == null) return fail(1001, "no such user");
            if (p == null) return fail(1006, "no such project");
            int at = fav(st, req.get("uid"), p.getInt("project_id"));
            if (at < 0) return fail(2003, "not a favourite");
            st.array("project_favs").remove(at);
            return ok(new JSONObject());
        });

        // 106: donate rice to a project: 1002 more rice than the user holds, 1007 project ended.
        server.on("exchange.php/optionalrice", (req, st) -> {
            JSONObject u = st.user(req);
            JSONObject p = project(st, req);
            int rice = req.getInt("rice", 0);
            if (u == null) return fail(1001, "no such user");
            if (p == null) return fail(1006, "no such project");
            if (p.getInt("project_status") != 1) return fail(1007, "project ended");
            if (rice <= 0) return fail(4, "rice must be more than 0");
            if (rice > u.optInt("rice")) return fail(1002, "not enough rice");
            int id = p.getInt("project_id");
            boolean first = !donors(st, id).containsKey(u.getString("uid"));
            st.moveRice(u, -rice, "捐给「" + p.getString("title") + "」");
            p.put("rice_donate", p.getInt("rice_donate") + rice);
            if (first) p.put("join_member_num", p.getInt("join_member_num") + 1);
            if (p.getInt("rice_donate") >= p.getInt("rice_total")) p.put("project_status", 0);
            st.array("project_donations").put(new JSONObject().put("project_id", id).put("uid", u.getString("uid"))
                    .put("rice", rice).put("time", System.currentTimeMillis() / 1000));
            return ok(donateResult(st, p, u, rice));
        });

        // 7 / 10: a project's comments (10: only the chosen ones), newest first, after the
        // cursor start_comment_id.
        server.on("comment.php/list", (req, st) -> comments(req, st, false));
        server.on("comment.php/chosenlist", (req, st) -> comments(req, st, true));

        // 8: post a comment, or a reply when reply_id is given.
        server.on("comment.php/add", (req, st) -> {
            JSONObject p = project(st, req);
            if (p == null) return fail(1006, "no such project");
            return add(req, st, "project_id", p.getInt("project_id"));
        });

        // 1006 / 1007: a feed dynamic's comments (dynamic_id), listed and posted as a project's are.
        server.on("comment.php/listdynamic", (req, st) -> {
            JSONObject d = dynamic(st, req);
            return d == null ? fail(1, "no such dynamic") : commentList(req, "dynamic_id", d.getInt("id"), st, false);
        });
        server.on("comment.php/adddynamic", (req, st) -> {
            JSONObject d = dynamic(st, req);
            return d == null ? fail(1, "no such dynamic") : add(req, st, "dynamic_id", d.getInt("id"));
        });

        // 1401: when the project's newest comment was posted, in milliseconds as the project page
        // compares it with the time it saved on opening the comments (0: none).
        server.on("dot.php/projectcommentdot", (req, st) -> {
            JSONObject p = project(st, req);
            if (p == null) return fail(1006, "no such project");
            long last = 0;
            for (JSONObject c : where(st.array("project_comments"), "project_id", p.get("project_id"))) last = Math.max(last, c.getLong("time"));
            return ok(new JSONObject().put("last_comment_time", last * 1000));
        });

        // 2001: a reply from the message centre to the comment reply_id.
        server.on("comment.php/reply", (req, st) -> {
            JSONObject target = st.find("project_comments", "id", req.get("reply_id"));
            if (target == null) return fail(5006, "no such comment");
            String key = target.has("dynamic_id") ? "dynamic_id" : "project_id";
            return addComment(req, st, key, target.getInt(key), target);
        });

        // 9: one comment with its replies, oldest first, after the cursor start_comment_id.
        server.on("comment.php/detail", (req, st) -> {
            JSONObject c = st.find("project_comments", "id", req.get("comment_id"));
            if (c == null) return fail(5006, "no such comment");
            List<JSONObject> replies = replies(st, c.getInt("id"));
            List<JSONObject> list = new ArrayList<>();
            int after = req.getInt("start_comment_id", 0);
            for (JSONObject r : replies) if (r.getInt("id") > after) list.add(comment(st, r, false));
            int limit = req.getInt("limit", 0);
            if (limit > 0 && list.size() > limit) list = list.subList(0, limit);
            return ok(new JSONObject().put("count", replies.size()).put("comment", comment(st, c, false))
                    .put("reply_list", new JSONArray(list)));
        });

        // 313: a donor's page with the projects it funds.
        server.on("space.php/donorCenter", (req, st) -> {
            JSONObject in = st.find("institutions", "id", req.get("donor_id"));
            if (in == null || in.getInt("type") != 1) return fail(1, "no such donor");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : projects(st)) {
                if (p.getInt("donor_id") == in.getInt("id")) list.add(selfItem(st, p, req.get("uid")));
            }
            return ok(institution(st, in, req.get("uid")).put("project_count", list.size())
                    .put("project_list", new JSONArray(req.page(list))));
        });

        // 314: a recipient's page, by recipient_uid or recipient_id.
        server.on("space.php/recipientCenter", (req, st) -> {
            JSONObject in = req.has("recipient_uid") ? st.find("institutions", "uid", req.get("recipient_uid"))
                    : st.find("institutions", "id", req.get("recipient_id"));
            if (in == null || in.getInt("type") != 2) return fail(1, "no such recipient");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : projects(st)) {
                if (p.getInt("recipient_id") == in.getInt("id")) list.add(selfItem(st, p, req.get("uid")));
            }
            return ok(institution(st, in, req.get("uid")).put("project_count", list.size())
                    .put("project_list", new JSONArray(req.page(list))));
        });

        // 914: the dynamics of a recipient's projects, newest first.
        server.on("message.php/orgmessage", (req, st) -> {
            JSONObject in = st.find("institutions", "uid", req.get("recipient_uid"));
            if (in == null) return fail(1, "no such recipient");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : projects(st)) {
                if (p.getInt("recipient_id") != in.getInt("id")) continue;
                for (JSONObject d : dynamics(st, p.getInt("project_id"))) {
                    int id = d.getInt("id");
                    list.add(new JSONObject().put("id", id).put("module", d.getInt("type")).put("perform", 2001)
                            .put("title", p.getString("title")).put("text", d.getString("title"))
                            .put("create_time", d.getLong("time")).put("project_id", p.getInt("project_id"))
                            .put("user", new JSONObject().put("uid", in.getString("uid")).put("nickname", in.getString("title"))
                                    .put("avatar", logo(st, in)).put("user_type", 22))
                            .put("page_info", new JSONObject().put("title", d.getString("title")).put("url", page(st, "dynamic", id))
                                    .put("img_url", st.imageUrl("dynamic" + id, 160, 160, d.getString("color")))
                                    .put("share", share(st, d.getString("title"), p.getString("title"), "dynamic", id, d.getString("color")))));
                }
            }
            list.sort((a, b) -> Long.compare(b.optLong("create_time"), a.optLong("create_time")));
            return ok(new JSONArray(req.page(list)));
        });

        // 22: projects of a field; 23: projects a recipient carries out; 27: ongoing projects of
        // a field, or (empty_flag 1) the other ongoing projects when the field has none.
        server.on("project.php/fieldproject", (req, st) -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : projects(st)) if (inField(p, req)) list.add(selfItem(st, p, req.get("uid")));
            return ok(new JSONObject().put("project_list", new JSONArray(req.page(list))));
        });
        server.on("project.php/orgproject", (req, st) -> {
            JSONObject in = st.find("institutions", "uid", req.get("recipient_uid"));
            if (in == null) return fail(1, "no such recipient");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : projects(st)) {
                if (p.getInt("recipient_id") == in.getInt("id")) list.add(selfItem(st, p, req.get("uid")));
            }
            return ok(new JSONObject().put("project_list", new JSONArray(req.page(list))));
        });
        server.on("project.php/fieldprocesslist", (req, st) -> {
            List<JSONObject> list = new ArrayList<>(), other = new ArrayList<>();
            for (JSONObject p : projects(st)) {
                if (p.getInt("project_status") != 1) continue;
                (inField(p, req) ? list : other).add(selfItem(st, p, req.get("uid")));
            }
            JSONObject data = new JSONObject().put("project_list", new JSONArray(req.page(list)));
            if (list.isEmpty()) data.put("other_list", new JSONArray(other));
            return ok(data.put("empty_flag", list.isEmpty() ? 1 : 0));
        });

        // 1705 / 1706: the rice barn notice above the featured list, shown while the user holds
        // more rice than the barn's limit, until the user closes it.
        server.on("ricebarn.php/show", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            JSONObject barn = st.object("rice_barn");
            JSONArray closedBy = barn.getJSONArray("closed");
            boolean closed = false;
            for (int i = 0; i < closedBy.length(); i++) closed |= closedBy.getString(i).equals(u.getString("uid"));
            return ok(new JSONObject().put("is_show", !closed && u.optInt("rice") > barn.getInt("limit_rice") ? 1 : 0)
                    .put("limit_rice", barn.getInt("limit_rice")).put("deadline_second", barn.getInt("deadline_second")));
        });
        server.on("ricebarn.php/closeshow", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            st.object("rice_barn").getJSONArray("closed").put(u.getString("uid"));
            return ok(new JSONObject());
        });
    }

    // ---- projects ----

    private static List<JSONObject> projects(ServerState st) throws JSONException {
        return where(st.array("projects"), null, null);
    }

    private static JSONObject project(ServerState st, Req req) throws JSONException {
        return st.find("projects", "project_id", req.get("project_id"));
    }

    /** The feed dynamic named by dynamic_id, or null. */
    private static JSONObject dynamic(ServerState st, Req req) throws JSONException {
        List<JSONObject> found = where(st.object("feed").getJSONArray("dynamics"), "id", req.get("dynamic_id"));
        return found.isEmpty() ? null : found.get(0);
    }

    private static int progress(JSONObject p) throws JSONException {
        return (int) Math.min(100, 100L * p.getInt("rice_donate") / Math.max(1, p.getInt("rice_total")));
    }

    private static String cover(ServerState st, JSONObject p) throws JSONException {
        return st.imageUrl("project" + p.getInt("project_id"), 400, 300, p.getString("color"));
    }

    /** Rice given to the project, by donor uid. */
    private static Map<String, Integer> donors(ServerState st, int projectId) throws JSONException {
        Map<String, Integer> given = new LinkedHashMap<>();
        for (JSONObject d : where(st.array("project_donations"), "project_id", projectId)) {
            given.merge(d.getString("uid"), d.getInt("rice"), Integer::sum);
        }
        return given;
    }

    private static int myRice(ServerState st, int projectId, String uid) throws JSONException {
        Integer r = uid == null ? null : donors(st, projectId).get(uid);
        return r == null ? 0 : r;
    }

    /** A row of the featured list (ProgramItem). */
    private static JSONObject listItem(ServerState st, JSONObject p, String uid) throws JSONException {
        int id = p.getInt("project_id");
        List<String> friends = new ArrayList<>();
        Map<String, Integer> given = donors(st, id);
        for (JSONObject f : where(st.array("follows"), "uid", uid)) {
            if (given.containsKey(f.getString("follow_uid"))) friends.add(person(st, f.getString("follow_uid")).getString("nickname"));
        }
        return new JSONObject().put("project_id", id).put("status", p.getInt("project_status"))
                .put("title", p.getString("title")).put("cover_img_url", cover(st, p)).put("progress", progress(p))
                .put("join_member_num", p.getInt("join_member_num")).put("rice_donate", p.getInt("rice_donate"))
                .put("rice_total", p.getInt("rice_total")).put("operation_tag", p.getInt("operation_tag"))
                .put("deadline_second", p.getInt("deadline_second"))
                .put("donor", new JSONObject().put("title", st.find("institutions", "id", p.get("donor_id")).getString("title")))
                .put("time_progress", p.getInt("project_status") == 1 ? 1 : 2)
                .put("fav", fav(st, uid, id) >= 0 ? 1 : 0).put("site_tag_name", p.getString("site_tag_name"))
                .put("my_donate_project_rice", myRice(st, id, uid)).put("short_summary", p.getString("short_summary"))
                .put("friend_also", friends.isEmpty() ? "" : friends.get(0) + (friends.size() > 1 ? "等" + friends.size() + "位好友" : "") + "也在捐");
    }

    /** A project row of the ongoing and finished lists. */
    private static JSONObject projectData(ServerState st, JSONObject p, String uid) throws JSONException {
        int id = p.getInt("project_id");
        return new JSONObject().put("project_id", id).put("cover_img", cover(st, p)).put("title", p.getString("title"))
                .put("rice_donate", p.getInt("rice_donate")).put("rice_total", p.getInt("rice_total"))
                .put("progress", progress(p)).put("status", p.getInt("project_status"))
                .put("deadline_second", p.getInt("deadline_second")).put("site_tag_name", p.getString("site_tag_name"))
                .put("my_donate_project_rice", myRice(st, id, uid)).put("operation_tag", p.getInt("operation_tag"));
    }

    /** A project row of the institution and field lists and of a favourite (self ProjectItem). */
    private static JSONObject selfItem(ServerState st, JSONObject p, String uid) throws JSONException {
        return projectData(st, p, uid).put("project_thumb", cover(st, p));
    }

    private static JSONObject detail(ServerState st, JSONObject p, String uid) throws JSONException {
        int id = p.getInt("project_id");
        JSONObject donor = st.find("institutions", "id", p.get("donor_id"));
        JSONObject recipient = st.find("institutions", "id", p.get("recipient_id"));
        int done = 0;
        for (JSONObject q : projects(st)) {
            if (q.getInt("recipient_id") == recipient.getInt("id") && q.getInt("project_status") != 1 && q.getInt("project_status") != 4) done++;
        }
        JSONArray fields = new JSONArray();
        for (int i = 0; i < p.getJSONArray("fields").length(); i++) {
            int f = p.getJSONArray("fields").getInt(i);
            fields.put(new JSONObject().put("field_id", f).put("field_title", fieldTitle(st, f)));
        }
        List<JSONObject> chosen = new ArrayList<>();
        for (JSONObject c : topComments(st, "project_id", id)) if (c.optInt("chosen") == 1) chosen.add(comment(st, c, true));
        return new JSONObject().put("project_id", id).put("title", p.getString("title"))
                .put("detail_img_url", st.imageUrl("project" + id, 640, 400, p.getString("color")))
                .put("summary", p.getString("summary")).put("rice_donate", p.getInt("rice_donate"))
                .put("rice_total", p.getInt("rice_total")).put("progress", progress(p))
                .put("join_member_num", p.getInt("join_member_num"))
                .put("donor", new JSONObject().put("id", donor.getInt("id")).put("title", donor.getString("title"))
                        .put("avatar", logo(st, donor)).put("summary", donor.getString("short_intro"))
                        .put("type", 1).put("group", donor.getInt("group")))
                .put("recipient", new JSONObject().put("id", recipient.getInt("id")).put("uid", recipient.getString("uid"))
                        .put("title", recipient.getString("title")).put("avatar", logo(st, recipient))
                        .put("summary", recipient.getString("short_intro")).put("project_num", done)
                        .put("score", recipient.getDouble("score")).put("type", 2))
                .put("project_status", p.getInt("project_status"))
                .put("time_progress", p.getInt("project_status") == 1 ? 1 : 2)
                .put("readmore_url", page(st, "project", id))
                .put("share", share(st, p.getString("title"), p.getString("summary"), "project", id, p.getString("color")))
                .put("fav", fav(st, uid, id) >= 0 ? 1 : 0).put("deadline_second", p.getInt("deadline_second"))
                .put("onekey_project", 0).put("purposes", p.getJSONArray("purposes"))
                .put("comment_handpick", new JSONObject().put("count", chosen.size())
                        .put("rs", new JSONArray(chosen.subList(0, Math.min(3, chosen.size())))))
                .put("site_tag_name", p.getString("site_tag_name")).put("fields_desc", fields)
                .put("operation_tag", p.getInt("operation_tag"));
    }

    private static JSONObject donateResult(ServerState st, JSONObject p, JSONObject u, int rice) throws JSONException {
        int id = p.getInt("project_id");
        Map<String, Integer> given = donors(st, id);
        int mine = given.get(u.getString("uid")), rank = 1;
        for (int r : given.values()) if (r > mine) rank++;
        JSONObject item = p.getJSONObject("about_item");
        JSONObject donor = st.find("institutions", "id", p.get("donor_id"));
        JSONObject recipient = st.find("institutions", "id", p.get("recipient_id"));
        return new JSONObject().put("project_title", p.getString("title")).put("join_member_num", p.getInt("join_member_num"))
                .put("the_donate_rice", rice).put("avatar", u.optString("avatar")).put("nickname", u.optString("nickname"))
                .put("rank", rank)
                .put("the_about_item", new JSONObject().put("name", item.getString("name"))
                        .put("measure_word", item.getString("measure_word"))
                        .put("count", String.valueOf(Math.round(10.0 * rice / item.getInt("rice")) / 10.0)))
                .put("share", share(st, u.optString("nickname") + "为「" + p.getString("title") + "」捐了" + rice + "粒米",
                        p.getString("summary"), "project", id, p.getString("color")))
                .put("donor", new JSONObject().put("id", donor.getInt("id")).put("title", donor.getString("title"))
                        .put("type", 1).put("group", donor.getInt("group")))
                .put("recipient", new JSONObject().put("id", recipient.getInt("id")).put("title", recipient.getString("title"))
                        .put("uid", recipient.getString("uid")))
                .put("donate_show_content", recipient.getString("title") + "会把你的爱心送到需要的人手里。")
                .put("stick_top", 0)
                .put("card_img", st.imageUrl("card" + id, 600, 400, p.getString("color")))
                .put("card_content", p.getString("short_summary")).put("card_url", page(st, "project", id))
                .put("windows", new JSONArray());
    }

    private static int fav(ServerState st, String uid, int projectId) throws JSONException {
        JSONArray favs = st.array("project_favs");
        for (int i = 0; i < favs.length(); i++) {
            JSONObject f = favs.getJSONObject(i);
            if (f.getString("uid").equals(uid) && f.getInt("project_id") == projectId) return i;
        }
        return -1;
    }

    private static List<JSONObject> dynamics(ServerState st, int projectId) throws JSONException {
        List<JSONObject> list = where(st.array("project_dynamics"), "project_id", projectId);
        list.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
        return list;
    }

    private static boolean inField(JSONObject p, Req req) throws JSONException {
        JSONArray fields = p.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) if (String.valueOf(fields.getInt(i)).equals(req.get("field_id"))) return true;
        return false;
    }

    // ---- comments ----

    private static JSONObject comments(Req req, ServerState st, boolean chosenOnly) throws JSONException {
        JSONObject p = project(st, req);
        if (p == null) return fail(1006, "no such project");
        return commentList(req, "project_id", p.getInt("project_id"), st, chosenOnly);
    }

    /** The comments on the project or dynamic (key, id), paged as the app asks. */
    private static JSONObject commentList(Req req, String key, int id, ServerState st, boolean chosenOnly) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject c : topComments(st, key, id)) if (!chosenOnly || c.optInt("chosen") == 1) all.add(c);
        List<JSONObject> list = new ArrayList<>();
        int before = req.getInt("start_comment_id", Integer.MAX_VALUE);
        int limit = req.getInt("limit", 0);
        for (JSONObject c : all) {
            if (c.getInt("id") < before && (limit <= 0 || list.size() < limit)) list.add(comment(st, c, true));
        }
        return ok(new JSONObject().put("count", all.size()).put("rs", new JSONArray(list)));
    }

    /** Top-level comments of a project or dynamic (key project_id or dynamic_id), newest first. */
    private static List<JSONObject> topComments(ServerState st, String key, int id) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject c : where(st.array("project_comments"), key, id)) if (c.getInt("reply_to") == 0) list.add(c);
        list.sort((a, b) -> b.optInt("id") - a.optInt("id"));
        return list;
    }

    /** Replies of a comment, oldest first. */
    private static List<JSONObject> replies(ServerState st, int commentId) throws JSONException {
        List<JSONObject> list = where(st.array("project_comments"), "reply_to", commentId);
        list.sort((a, b) -> a.optInt("id") - b.optInt("id"));
        return list;
    }

    /** A comment as the app's Comment parser reads it; with its first two replies when asked. */
    private static JSONObject comment(ServerState st, JSONObject c, boolean withReplies) throws JSONException {
        JSONObject who = person(st, c.getString("uid"));
        JSONObject o = new JSONObject().put("id", c.getInt("id")).put("uid", c.getString("uid"))
                .put("nickname", who.getString("nickname")).put("avatar", who.getString("avatar"))
                .put("user_type", who.getInt("user_type")).put("time", c.getLong("time")).put("content", c.getString("content"));
        if (c.getInt("reply_to") != 0 && !c.optString("reply_uid").isEmpty()) {
            JSONObject to = person(st, c.getString("reply_uid"));
            o.put("reply_user", new JSONObject().put("at_uid", c.getString("reply_uid"))
                    .put("at_nickname", to.getString("nickname")).put("at_user_type", to.getInt("user_type")));
        }
        if (withReplies) {
            List<JSONObject> replies = replies(st, c.getInt("id"));
            JSONArray shown = new JSONArray();
            for (int i = 0; i < Math.min(2, replies.size()); i++) shown.put(comment(st, replies.get(i), false));
            o.put("reply_total", replies.size()).put("reply_list", shown);
        }
        return o;
    }

    /** Posts on the project or dynamic (key, id): a comment, or a reply to reply_id. */
    private static JSONObject add(Req req, ServerState st, String key, int id) throws JSONException {
        JSONObject target = req.has("reply_id") ? st.find("project_comments", "id", req.get("reply_id")) : null;
        if (req.has("reply_id") && target == null) return fail(5006, "no such comment");
        return addComment(req, st, key, id, target);
    }

    /** Stores a comment (a reply when target is given); 5004 guest account, 5005 empty text. */
    private static JSONObject addComment(Req req, ServerState st, String key, int id, JSONObject target) throws JSONException {
        JSONObject u = st.user(req);
        if (u == null) return fail(1001, "no such user");
        if (u.optInt("user_type") == 4) return fail(5004, "register first");
        String text = req.get("content", "").trim();
        if (text.isEmpty()) return fail(5005, "empty comment");
        JSONObject c = new JSONObject().put("id", st.nextId("project_comments", "id", 1)).put(key, id)
                .put("uid", u.getString("uid")).put("content", text).put("time", System.currentTimeMillis() / 1000)
                .put("reply_to", 0).put("reply_uid", "").put("chosen", 0);
        if (target != null) {
            c.put("reply_to", target.getInt("reply_to") == 0 ? target.getInt("id") : target.getInt("reply_to"));
            c.put("reply_uid", req.get("reply_uid", target.getString("uid")));
        }
        st.array("project_comments").put(c);
        return ok(comment(st, c, false));
    }

    // ---- institutions and people ----

    private static JSONObject institution(ServerState st, JSONObject in, String uid) throws JSONException {
        JSONArray fields = new JSONArray();
        for (int i = 0; i < in.getJSONArray("fields").length(); i++) {
            int f = in.getJSONArray("fields").getInt(i);
            fields.put(new JSONObject().put("field_id", f).put("title", fieldTitle(st, f)));
        }
        String iuid = in.getString("uid");
        return new JSONObject().put("title", in.getString("title")).put("struct_img", logo(st, in))
                .put("background_img", st.imageUrl("institution_bg" + in.getInt("id"), 640, 320, in.getString("color")))
                .put("intro", in.getString("intro")).put("short_intro", in.getString("short_intro"))
                .put("group", in.getInt("group")).put("recipient_uid", iuid)
                .put("oneself", iuid.equals(uid) ? 1 : 0)
                .put("follow", follows(st, uid, iuid) ? 1 : 0)
                .put("fans_num", where(st.array("follows"), "follow_uid", iuid).size()).put("fields", fields);
    }

    private static boolean follows(ServerState st, String uid, String followUid) throws JSONException {
        for (JSONObject f : where(st.array("follows"), "uid", uid)) if (f.getString("follow_uid").equals(followUid)) return true;
        return false;
    }

    private static String logo(ServerState st, JSONObject in) throws JSONException {
        return st.imageUrl("institution" + in.getInt("id"), 120, 120, in.getString("color"));
    }

    /** Nickname, avatar and user_type of a user or (user_type 22) an institution. */
    private static JSONObject person(ServerState st, String uid) throws JSONException {
        JSONObject u = st.userByUid(uid);
        if (u != null) {
            return new JSONObject().put("nickname", u.optString("nickname")).put("avatar", u.optString("avatar"))
                    .put("user_type", u.optInt("user_type"));
        }
        JSONObject in = st.find("institutions", "uid", uid);
        if (in != null) return new JSONObject().put("nickname", in.getString("title")).put("avatar", logo(st, in)).put("user_type", 22);
        return new JSONObject().put("nickname", "").put("avatar", "").put("user_type", 0);
    }

    private static String fieldTitle(ServerState st, int fieldId) throws JSONException {
        JSONObject f = null;
        JSONArray list = st.object("config").optJSONArray("fields_list");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("field_id") == fieldId) f = list.getJSONObject(i);
        }
        return f == null ? "" : f.getString("title");
    }

    // ---- columns and exhibitions ----

    private static JSONObject article(ServerState st, JSONObject column, JSONObject a) throws JSONException {
        return new JSONObject().put("id", a.getInt("id")).put("title", a.getString("title"))
                .put("cover_img_url", st.imageUrl("article" + a.getInt("id"), 600, 300, a.getString("color")))
                .put("click_url", page(st, "article", a.getInt("id"))).put("article_title", a.getString("article_title"))
                .put("article_desc", a.getString("article_desc")).put("author", a.getString("author"))
                .put("share", share(st, a.getString("article_title"), a.getString("article_desc"), "article", a.getInt("id"), a.getString("color")))
                .put("column_id", column.getInt("column_id"));
    }

    private static JSONObject exhibitionRow(ServerState st) throws JSONException {
        JSONObject seed = st.object("project_exhibitions");
        JSONArray exhibits = new JSONArray();
        JSONArray list = seed.optJSONArray("exhibits");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject e = list.getJSONObject(i);
            int id = e.getInt("exhibit_id");
            exhibits.put(new JSONObject().put("exhibit_id", id).put("title", e.getString("title"))
                    .put("subtitle", e.optString("subtitle")).put("district", e.optString("district"))
                    .put("money", e.getString("money")).put("field", e.getString("field")).put("status", e.getInt("status"))
                    .put("img", st.imageUrl("exhibit" + id, 300, 200, e.getString("color")))
                    .put("cover_img", st.imageUrl("exhibit_cover" + id, 640, 320, e.getString("color")))
                    .put("click_url", page(st, "exhibit", id)).put("web_title", e.getString("title"))
                    .put("share", share(st, e.getString("title"), e.optString("subtitle"), "exhibit", id, e.getString("color"))));
        }
        return new JSONObject().put("title", seed.optString("title")).put("exhibits_total", exhibits.length()).put("exhibits", exhibits);
    }

    // ---- small helpers ----

    /** Address of a web page of the given kind (not served: the app only hands it to a WebView). */
    private static String page(ServerState st, String kind, int id) {
        return st.address() + "/web/" + kind + ".html?id=" + id;
    }

    static JSONObject share(ServerState st, String title, String summary, String kind, int id, String color) throws JSONException {
        return new JSONObject().put("title", title).put("summary", summary).put("url", page(st, kind, id))
                .put("img_url", st.imageUrl(kind + "_share" + id, 200, 200, color));
    }
}
