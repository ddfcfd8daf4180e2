// Stand-in for the app's server, which cannot be had: the requests of the app's start-up chain
// (welcome/GuideNewPage, framework/account/AutoRegisterPage, main/page/MainActivity).
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;

import org.json.JSONObject;

public final class StartModule implements Module {
    @Override
    public void register(ApiServer server) {
        // 601: a guest account for this install; the same guid gets the same user back.
        server.on("user.php/reg?reg_type=startup", (req, st) -> {
            if (!req.has("guid")) return fail(4002, "guid missing");
            JSONObject u = st.find("users", "guid", req.get("guid"));
            if (u == null) {
                u = st.newUser();
                u.put("reg_type", "startup");
                u.put("user_type", 4); // the app's guest (UserAccount.isSpecialUser)
                u.put("guid", req.get("guid"));
            }
            JSONObject data = st.userJson(u);
            JSONObject d = st.object("user_defaults");
            data.put("welcome_title", d.optString("welcome_title"));
            data.put("welcome_words", d.optString("welcome_words"));
            return ok(data);
        });

        // 203: the user named by uid.
        server.on("user.php/detail", (req, st) -> {
            JSONObject u = st.user(req);
            return u == null ? fail(1001, "no such user") : ok(st.userJson(u));
        });

        // 810: the customised version number; counts installs and upgrades.
        server.on("stuff.php/getcustomedver", (req, st) -> {
            String when = req.get("call_time", "");
            if (!when.equals("install") && !when.equals("upgrade")) return fail(1, "call_time must be install or upgrade");
            if (req.has("uid") && st.user(req) == null) return fail(1001, "no such user");
            JSONObject s = st.object("startup");
            s.put(when + "s", s.optInt(when + "s") + 1);
            return ok(new JSONObject().put("customed_ver", s.optInt("customed_ver", 0)));
        });

        // 1612: the launch image, sized to the screen the app reports.
        server.on("stuff.php/startupimg", (req, st) -> {
            int w = req.getInt("width", 0), h = req.getInt("height", 0);
            if (w <= 0 || h <= 0) return fail(1, "width and height required");
            JSONObject img = st.object("startup").optJSONObject("launch_img");
            JSONObject data = new JSONObject();
            if (img != null) {
                data.put("img_url", st.imageUrl(img.optString("name", "startup"), w, h, img.optString("color", "ffffff")));
            }
            return ok(data);
        });

        // 701: the app's config values (seed section "config").
        server.on("config.php/get", (req, st) -> ok(ServerState.copyWithout(st.object("config"))));
    }
}
