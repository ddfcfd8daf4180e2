// Stand-in for the app's server, which cannot be had: accounts (login/*, framework/account/login/
// PerfectFileActivity, the company code and the phone of self/page). SMS codes are not sent
// anywhere: the code "sent" to a phone is kept in section "sms" so a test can read it (smsCode).
// Company invite codes are seed section "companies"; third-party sign-ins are kept in section
// "third_accounts" ({account_type, openid, uid}).
package server;

import static server.ApiServer.fail;
import static server.ApiServer.ok;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AccountModule implements Module {
    /** sms_type of 604: 1 register, 3 reset the password, 4 change the phone. */
    static final int SMS_REGISTER = 1, SMS_RESET = 3, SMS_CHANGE_PHONE = 4;

    private final Random random = new Random();

    /** The code last sent to phone, or null. */
    public static String smsCode(ServerState st, String phone) throws JSONException {
        JSONObject s = st.object("sms").optJSONObject(phone);
        return s == null ? null : s.getString("code");
    }

    @Override
    public void register(ApiServer server) {
        // 604: sends (keeps) a six-digit code; a register code only to a new phone, a reset code
        // only to a registered one.
        server.on("user.php/sendsmscode", (req, st) -> {
            String phone = req.get("phone", "");
            int type = req.getInt("sms_type", 0);
            if (!phone.matches("1\\d{10}")) return fail(4011, "bad phone");
            if (type != SMS_REGISTER && type != SMS_RESET && type != SMS_CHANGE_PHONE) return fail(4011, "bad sms_type");
            boolean taken = st.find("users", "passport", phone) != null;
            if ((type == SMS_REGISTER || type == SMS_CHANGE_PHONE) && taken) return fail(4010, "phone taken");
            if (type == SMS_RESET && !taken) return fail(4016, "phone not registered");
            String code = String.format("%06d", random.nextInt(1000000));
            st.object("sms").put(phone, new JSONObject().put("code", code).put("sms_type", type));
            return ok(new JSONObject());
        });

        // 603: checks one step of a sign-up: a company invite code, a phone with its SMS code, or a
        // phone alone (not yet taken).
        server.on("user.php/validatereg", (req, st) -> {
            if (req.params.containsKey("invite_code")) {
                return company(st, req.get("invite_code")) == null ? fail(4013, "no such invite code") : ok(new JSONObject());
            }
            String phone = req.get("phone", "");
            if (!phone.matches("1\\d{10}")) return fail(4021, "bad phone");
            if (st.find("users", "passport", phone) != null) return fail(4010, "phone taken");
            if (req.params.containsKey("verification_code") && !codeMatches(st, phone, SMS_REGISTER, req.get("verification_code"))) {
                return fail(4012, "wrong code");
            }
            return ok(new JSONObject());
        });

        // 601 (not startup): registration by phone; the guest account named by uid becomes the
        // phone account, with the nickname and head picture sent.
        server.on("user.php/reg", (req, st) -> {
            String phone = req.get("passport", "");
            if (!phone.matches("1\\d{10}")) return fail(4021, "bad phone");
            if (st.find("users", "passport", phone) != null) return fail(4010, "phone taken");
            if (!codeMatches(st, phone, SMS_REGISTER, req.get("verification_code"))) return fail(4012, "wrong code");
            String password = req.get("password", "");
            if (password.length() < 6 || password.length() > 16) return fail(4008, "bad password");
            JSONObject refused = checkProfile(req, st);
            if (refused != null) return refused;
            JSONObject u = guestOrNew(req, st);
            u.put("passport", phone);
            u.put("password", password);
            u.put("reg_type", "phone");
            u.put("invite_code", req.get("invite_code", ""));
            fillProfile(u, req, st);
            st.object("sms").remove(phone);
            return ok(st.userJson(u));
        });

        // 602: log in with phone and password.
        server.on("user.php/login", (req, st) -> {
            JSONObject u = st.find("users", "passport", req.get("passport", ""));
            if (u == null || u.optString("passport").isEmpty() || !u.optString("password").equals(req.get("password", ""))) {
                return fail(4001, "wrong passport or password");
            }
            return ok(st.userJson(u));
        });

        // 1709: a new password for a registered phone, with the reset code; logs the user in.
        server.on("user.php/findpassword", (req, st) -> {
            String phone = req.get("phone", "");
            JSONObject u = st.find("users", "passport", phone);
            if (u == null || phone.isEmpty()) return fail(4016, "phone not registered");
            if (!codeMatches(st, phone, SMS_RESET, req.get("verification_code"))) return fail(4012, "wrong code");
            String password = req.get("password", "");
            if (password.length() < 6 || password.length() > 16) return fail(4015, "bad password");
            u.put("password", password);
            st.object("sms").remove(phone);
            return ok(st.userJson(u));
        });

        // 300: binds a company invite code (one validatereg takes) to the user's account.
        server.on("user.php/bindinvitecode", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            if (company(st, req.get("invite_code")) == null) return fail(4013, "no such invite code");
            u.put("invite_code", req.get("invite_code"));
            return ok(new JSONObject());
        });

        // 315: moves the user's passport to a new phone, with the code sent to it for the change,
        // or for a register: the code screen resends in that mode.
        server.on("user.php/updatephone", (req, st) -> {
            JSONObject u = st.user(req);
            if (u == null) return fail(1001, "no such user");
            String phone = req.get("phone", "");
            if (!phone.matches("1\\d{10}")) return fail(4021, "bad phone");
            if (st.find("users", "passport", phone) != null) return fail(4010, "phone taken");
            String code = req.get("verification_code");
            if (!codeMatches(st, phone, SMS_CHANGE_PHONE, code) && !codeMatches(st, phone, SMS_REGISTER, code)) {
                return fail(4012, "wrong code");
            }
            u.put("passport", phone);
            st.object("sms").remove(phone);
            return ok(new JSONObject());
        });

        // 1708: log in with a third-party account; 4027 when it has not registered here yet.
        server.on("user.php/thirdlogin", (req, st) -> {
            if (!req.has("openid") || !req.has("account_type") || !req.has("access_token")) return fail(4004, "third-party check failed");
            JSONObject t = third(st, req.get("account_type"), req.get("openid"));
            if (t == null) return fail(4027, "third-party account not registered");
            return ok(st.userJson(st.userByUid(t.getString("uid"))));
        });

        // 1707: registers a third-party account with nickname and head picture.
        server.on("user.php/thirdreg", (req, st) -> {
            if (!req.has("openid") || !req.has("account_type") || !req.has("access_token")) return fail(4004, "third-party check failed");
            if (third(st, req.get("account_type"), req.get("openid")) != null) return fail(4026, "third-party account registered");
            JSONObject refused = checkProfile(req, st);
            if (refused != null) return refused;
            JSONObject u = guestOrNew(req, st);
            u.put("reg_type", "third");
            fillProfile(u, req, st);
            String pass = req.get("account_type").equals("4001") ? "qq" : req.get("account_type").equals("4002") ? "weibo" : "weixin";
            u.getJSONObject("open_pass").put(pass, 1);
            st.array("third_accounts").put(new JSONObject().put("account_type", req.get("account_type"))
                    .put("openid", req.get("openid")).put("uid", u.getString("uid")));
            return ok(st.userJson(u));
        });
    }

    private static boolean codeMatches(ServerState st, String phone, int type, String code) throws JSONException {
        JSONObject s = st.object("sms").optJSONObject(phone);
        return s != null && s.getInt("sms_type") == type && s.getString("code").equals(code);
    }

    private static JSONObject company(ServerState st, String code) throws JSONException {
        return code == null || code.isEmpty() ? null : st.find("companies", "invite_code", code);
    }

    private static JSONObject third(ServerState st, String type, String openid) throws JSONException {
        JSONArray a = st.array("third_accounts");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.getJSONObject(i);
            if (t.getString("account_type").equals(type) && t.getString("openid").equals(openid)) return t;
        }
        return null;
    }

    /** The refusal for a nickname, head picture or invite code the server won't take, or null. */
    private static JSONObject checkProfile(Req req, ServerState st) throws JSONException {
        String nickname = req.get("nickname", "");
        if (nickname.isEmpty()) return fail(4022, "nickname missing");
        if (nickname.length() > 8) return fail(4025, "nickname too long");
        JSONObject same = st.find("users", "nickname", nickname);
        if (same != null && !same.getString("uid").equals(req.get("uid", ""))) return fail(4024, "nickname taken");
        if (!req.files.containsKey("avatar") || req.files.get("avatar").bytes().length == 0) return fail(4003, "head picture missing");
        if (req.has("invite_code") && company(st, req.get("invite_code")) == null) return fail(4013, "no such invite code");
        if (req.has("user_invite_code") && st.find("users", "user_invite_code", req.get("user_invite_code")) == null) {
            return fail(4028, "no such user invite code");
        }
        return null;
    }

    private static void fillProfile(JSONObject u, Req req, ServerState st) throws JSONException {
        u.put("nickname", req.get("nickname"));
        u.put("sex", req.getInt("sex", 0));
        u.put("avatar", st.imageUrl("avatar_" + u.getString("uid"), 120, 120, "f5a623"));
        u.put("user_type", 0);
    }

    /** The guest account named by uid (no passport, no third-party sign-in), else a new account. */
    private static JSONObject guestOrNew(Req req, ServerState st) throws JSONException {
        JSONObject u = st.user(req);
        boolean guest = u != null && u.optString("passport").isEmpty() && st.find("third_accounts", "uid", u.getString("uid")) == null;
        return guest ? u : st.newUser();
    }
}
