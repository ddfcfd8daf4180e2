// Stand-in for the app's server, which cannot be had: search (main/page/search) and sharing
// (share/*, the pages that report a share). Search looks through the seed sections "users",
// "projects" and "institutions"; short links, share counts and daily share rewards are kept in
// the sections "short_urls", "share_stats" and "share_rewards"; share texts come from "share_texts".
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SearchShareModule implements Module {
    /** Results of each kind the "all" page shows before its "more" button. */
    static final int ALL_PAGE_ROWS = 2;
    /** The share channels, as the app names them in s_sc. */
    static final List<String> CHANNELS = List.of("weibo", "wechat", "moments", "qq", "qzone");

    @Override
    public void register(ApiServer server) {
        // 1901: the first results of each kind, and whether there are more.
        server.on("search.php/search", (req, st) -> {
            String word = req.get("keyword", "");
            if (word.isEmpty()) return fail(1, "keyword missing");
            JSONObject data = new JSONObject();
            putFirst(data, "user", users(st, word));
            putFirst(data, "project", projects(st, word));
            putFirst(data, "institution", institutions(st, word));
            return ok(data);
        });

        // 1902 / 1903 / 1904: one page (start, limit) of one kind.
        server.on("search.php/searchuser", (req, st) -> pageOf(req, "user_list", users(st, req.get("keyword", ""))));
        server.on("search.php/searchproject", (req, st) -> pageOf(req, "project_list", projects(st, req.get("keyword", ""))));
        server.on("search.php/searchorg", (req, st) -> pageOf(req, "institution_list", institutions(st, req.get("keyword", ""))));

        // 807: a short link for a long one; the same long link keeps its short one.
        server.on("stuff.php/shorturl", (req, st) -> {
            String url = req.get("url_long", "");
            if (!url.startsWith("http")) return fail(1, "url_long missing");
            JSONObject links = st.object("short_urls");
            String code = null;
            for (String k : ServerState.keys(links)) if (links.getString(k).equals(url)) code = k;
            if (code == null) {
                code = Integer.toString(links.length() + 1, 36);
                links.put(code, url);
            }
            return ok(new JSONObject().put("url_short", st.address() + "/t/" + code));
        });

        // 808: the share texts of a module (77: invite friends) for each channel, with the
        // user's own invite link.
        server.on("stuff.php/getshare", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            JSONObject text = st.object("share_texts").optJSONObject(req.get("module", ""));
            if (text == null) return fail(1, "no share for this module");
            String url = st.address() + "/web/invite.html?code=" + u.getString("user_invite_code");
            JSONObject share = new JSONObject();
            for (String channel : CHANNELS) {
                share.put(channel, new JSONObject().put("title", text.getString("title"))
                        .put("summary", text.getString("summary").replace("${nickname}", u.getString("nickname")))
                        .put("url", url).put("img_url", st.imageUrl("share_" + req.get("module"), 200, 200, text.getString("color"))));
            }
            return ok(new JSONObject().put("share", share));
        });

        // 1702: a share button was tapped; 1703: a share went out. Both are counted.
        server.on("stats.php/appsharebtn", (req, st) -> countShare(req, st, "button"));
        server.on("stats.php/appsharesuccess", (req, st) -> {
            if (!CHANNELS.contains(req.get("s_sc", ""))) return fail(1, "unknown channel");
            return countShare(req, st, "shared");
        });

        // 406: the rice for the first share of the day (config share_per_day, as the app shows it); 12002 once given.
        server.on("gain.php/share", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            if (!req.has("from_module")) return fail(1, "from_module missing");
            String today = LocalDate.now().toString();
            JSONArray given = st.array("share_rewards");
            for (int i = 0; i < given.length(); i++) {
                JSONObject g = given.getJSONObject(i);
                if (g.getString("uid").equals(u.getString("uid")) && g.getString("day").equals(today)) {
                    return fail(12002, "share reward already given today");
                }
            }
            int rice = st.object("config").optInt("share_per_day");
            st.moveRice(u, rice, "分享领米");
            given.put(new JSONObject().put("uid", u.getString("uid")).put("day", today)
                    .put("from_module", req.get("from_module")).put("rice", rice));
            return ok(new JSONObject().put("rice", rice));
        });

    }

    private static JSONObject countShare(Req req, ServerState st, String kind) throws JSONException {
        if (st.user(req) == null) return fail(1001, "no such user");
        if (!req.has("module")) return fail(1, "module missing");
        JSONObject c = new JSONObject().put("kind", kind);
        for (String k : new String[] {"uid", "module", "module_id", "s_sc", "stats_param"}) c.put(k, req.get(k, ""));
        st.array("share_stats").put(c);
        return ok(new JSONObject());
    }

    private static boolean matches(String text, String word) {
        return !word.isEmpty() && text.toLowerCase().contains(word.toLowerCase());
    }

    /** Users (not start-up guests) whose nickname holds the word. */
    private static List<JSONObject> users(ServerState st, String word) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = st.array("users");
        for (int i = 0; i < a.length(); i++) {
            JSONObject u = a.getJSONObject(i);
            if (u.optInt("user_type") == 4 || !matches(u.optString("nickname"), word)) continue;
            list.add(new JSONObject().put("uid", u.getString("uid")).put("nickname", u.getString("nickname"))
                    .put("avatar", u.optString("avatar")).put("user_type", u.optInt("user_type"))
                    .put("introduction", u.optString("introduction")));
        }
        return list;
    }

    /** Projects whose title holds the word. */
    private static List<JSONObject> projects(ServerState st, String word) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = st.array("projects");
        for (int i = 0; i < a.length(); i++) {
            JSONObject p = a.getJSONObject(i);
            if (!matches(p.getString("title"), word)) continue;
            list.add(new JSONObject().put("project_id", p.getInt("project_id")).put("title", p.getString("title"))
                    .put("cover_img", st.imageUrl("project" + p.getInt("project_id"), 400, 300, p.getString("color")))
                    .put("status", p.getInt("project_status")).put("site_tag_name", p.optString("site_tag_name")));
        }
        return list;
    }

    /** Institutions whose name holds the word: donors as user type 21, recipients as 22. */
    private static List<JSONObject> institutions(ServerState st, String word) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray a = st.array("institutions");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            if (!matches(o.getString("title"), word)) continue;
            list.add(new JSONObject().put("uid", o.getString("uid")).put("id", o.getInt("id"))
                    .put("nickname", o.getString("title"))
                    .put("avatar", st.imageUrl("institution" + o.getInt("id"), 96, 96, o.getString("color")))
                    .put("user_type", o.getInt("type") == 1 ? 21 : 22).put("group", o.optInt("group"))
                    .put("intro_url", st.address() + "/web/institution.html?id=" + o.getInt("id")));
        }
        return list;
    }

    private static void putFirst(JSONObject data, String kind, List<JSONObject> all) throws JSONException {
        data.put(kind + "_list", new JSONArray(all.subList(0, Math.min(ALL_PAGE_ROWS, all.size()))));
        data.put("more_" + kind, all.size() > ALL_PAGE_ROWS ? 1 : 0);
    }

    private static JSONObject pageOf(Req req, String key, List<JSONObject> all) throws JSONException {
        if (!req.has("keyword")) return fail(1, "keyword missing");
        return ok(new JSONObject().put(key, new JSONArray(req.page(all))));
    }
}
