/*
 * Turns a numeric API id plus caller fields into an HTTP call against one PHP backend.
 * getScriptName picks the script for the id, and appendCommonParams puts device and version fields
 * on that script's query string. The caller's fields merged with those common fields are signed
 * with SignUtil. buildRequest then adds the per-id type value and chooses GET or POST, and sendGet
 * or sendPost hands the call to the shared HttpClientWrapper. downloadFile and uploadFiles follow
 * the same first steps but end in Uploader or in a POST that carries files, and every call goes
 * through the one instance from getInstance, so they all share the wrapper, its timeout and its
 * cookies.
 */
package com.dalmetia.ricedonate.framework.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DeviceInfo;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.net.http.HttpClientWrapper;
import com.dalmetia.ricedonate.framework.net.http.RequestParams;
import com.dalmetia.ricedonate.framework.net.http.ResponseCallback;
import com.dalmetia.ricedonate.framework.net.sign.SignUtil;
import com.dalmetia.ricedonate.framework.update.UpdateUtil;
import com.dalmetia.ricedonate.framework.widgets.upload.Uploader;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;

public class ApiClient {

    /**
     * Server root, read once at class load from the system property ricedonate.server, with the
     * literal used when that property is not set.
     */
    private static final String SERVER_ADDRESS = System.getProperty("ricedonate.server", "https://api.service.example");
    /**
     * buildUrl joins this prefix to a relative "script.php?query" string with no separator of its
     * own, so the trailing slash here is what keeps the path well formed.
     */
    private static final String BASE_URL = SERVER_ADDRESS + "/app/htdocs/app/public/";

    /**
     * Key handed to SignUtil.sign together with each map that sendRequest, downloadFile and
     * uploadFiles sign.
     */
    private static final String SIGN_KEY = "YOUR_SIGN_KEY";

    /**
     * One wrapper serves every request made through the instance, so the timeout and cookie policy
     * set in the constructor apply to all of them, and cookies the server sets stay with this
     * client for later calls.
     */
    private HttpClientWrapper client;

    private static ApiClient instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * Private, so getInstance is the only way to obtain a client, and the wrapper below is built
     * just once.
     */
    private ApiClient() {
        client = new HttpClientWrapper();
        // The value passed is 15 * 1000 = 15000, and it applies to every later request on this
        // wrapper.
        client.setTimeout(15 * 1000);
        // Sets the Apache HttpClient browser-compatibility cookie policy on the parameters of the
        // underlying client that the wrapper exposes, so cookie handling follows that policy for
        // every call.
        HttpClientParams.setCookiePolicy(client.getClient().getParams(), CookiePolicy.BROWSER_COMPATIBILITY);
    }

    /**
     * Holder that buildRequest fills in and that sendGet, sendPost, downloadFile and uploadFiles
     * read.
     */
    public static final class Request {
        /**
         * Relative address, the script name plus its query string, for example
         * "user.php?os=android&...&type=login"; BASE_URL is added only by buildUrl at send time.
         */
        public String url;
        /**
         * Built from a copy of the map passed to buildRequest, which in sendRequest already holds
         * the caller fields plus sign, and for some ids the type value as well.
         */
        public RequestParams params;
        /**
         * Chooses sendPost over sendGet in sendRequest; uploadFiles posts whatever this says, and
         * downloadFile does not read it.
         */
        public boolean isPost;
    }

    // 接口请求 start
    // 获取接口名称
    private String getScriptName(int apiKey) {
        // Maps an API id to the PHP script that serves it, with many ids sharing one script, for
        // example 1 → "project.php", 602 → "user.php" and 1804 → "comment.php", although the other
        // 18xx ids go to "treehole.php". The result is the empty string for any id not listed, and
        // appendCommonParams then turns that into a bare "?os=..." query placed straight after
        // BASE_URL.
        String apiName = "";
        switch (apiKey) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 101:
                apiName = "project.php";
                break;
            case 5:
            case 6:
            case 104:
            case 105:
            case 106:
                apiName = "exchange.php";
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 1003:
            case 1004:
            case 1006:
            case 1007:
            case 1008:
            case 1804:
            case 2001:
            case 2002:
                // Besides 7 to 10, this group holds ids from other ranges, 1003 to 1008, 1804,
                // 2001 and 2002, so the numeric range alone does not tell which script an id uses.
                apiName = "comment.php";
                break;
            case 102:
            case 103:
                apiName = "instantnews.php";
                break;
            case 201:
            case 202:
            case 203:
            case 204:
            case 205:
            case 206:
            case 207:
            case 208:
            case 209:
            case 300:
            case 301:
            case 302:
            case 303:
            case 304:
            case 310:
            case 312:
            case 315:
            case 317:
            case 318:
            case 1707:
            case 1708:
            case 1709:
            case 1710:
                // Ids 201 and 202 get a script here but have no case in buildRequest, so they are
                // sent as GET with no type value added.
                apiName = "user.php";
                break;
            case 305:
            case 306:
            case 307:
            case 308:
            case 309:
            case 503:
            case 504:
            case 505:
            case 506:
            case 507:
            case 508:
            case 509:
                apiName = "game.php";
                break;
            case 311:
            case 313:
            case 314:
            case 316:
                apiName = "space.php";
                break;
            case 401:
            case 402:
            case 403:
            case 404:
            case 406:
            case 408:
            case 409:
            case 410:
            case 1307:
            case 1308:
            case 1311:
                apiName = "gain.php";
                break;
            case 405:
            case 407:
            case 1601:
            case 1602:
            case 1603:
            case 1604:
            case 1605:
            case 1606:
            case 1607:
            case 1608:
            case 1609:
            case 1610:
            case 1613:
            case 1614:
                apiName = "daily.php";
                break;
            case 601:
            case 602:
            case 603:
            case 604:
            case 1101:
                // Same script as the 201 to 318 group above, so 601 to 604 and 1101 reach
                // "user.php" as well.
                apiName = "user.php";
                break;
            case 701:
                apiName = "config.php";
                break;
            case 801:
            case 802:
            case 803:
            case 804:
            case 805:
            case 806:
            case 807:
            case 808:
            case 809:
            case 810:
            case 1611:
            case 1612:
                apiName = "stuff.php";
                break;
            case 901:
            case 902:
            case 903:
            case 904:
            case 905:
            case 906:
            case 907:
            case 908:
            case 909:
            case 910:
            case 911:
            case 912:
            case 913:
            case 914:
            case 915:
                apiName = "message.php";
                break;
            case 1001:
            case 1002:
            case 1005:
            case 1009:
                apiName = "banner.php";
                break;
            case 1201:
            case 1202:
            case 1203:
                apiName = "rank.php";
                break;
            case 1301:
            case 1302:
            case 1303:
            case 1304:
            case 1305:
            case 1306:
            case 1309:
            case 1310:
            case 1312:
            case 1313:
            case 1314:
            case 1315:
                apiName = "friend.php";
                break;
            case 1401:
            case 1402:
            case 1403:
                apiName = "dot.php";
                break;
            case 1501:
            case 1502:
            case 1503:
            case 1504:
            case 1505:
            case 1506:
            case 1507:
            case 1508:
                apiName = "mymsg.php";
                break;
            case 1701:
            case 1702:
            case 1703:
            case 1704:
                apiName = "stats.php";
                break;
            case 1705:
            case 1706:
                apiName = "ricebarn.php";
                break;
            case 1801:
            case 1802:
            case 1803:
            case 1805:
            case 1806:
            case 1807:
            case 1808:
            case 1809:
            case 1810:
            case 1811:
            case 1812:
            case 1813:
            case 1814:
            case 1815:
            case 1816:
            case 1817:
            case 1818:
            case 1819:
            case 1820:
            case 1821:
            case 1822:
            case 1823:
            case 1824:
            case 1825:
            case 1826:
            case 1827:
                apiName = "treehole.php";
                break;
            case 1901:
            case 1902:
            case 1903:
            case 1904:
                apiName = "search.php";
                break;
            // Unlisted ids leave apiName as the empty string set before the switch.
            default:
                break;
        }
        return apiName;
    }

    // Puts the request type either on the url or into the params and decides between GET and POST.
    private Request buildRequest(int api, String url, HashMap<String, String> params) {
        // The caller's map is copied, so the type value put below never reaches the caller's map;
        // a null map becomes an empty one, and the request then carries only what this switch
        // adds.
        HashMap<String, String> map;
        if (params != null) {
            map = new HashMap<String, String>(params);
        } else {
            map = new HashMap<String, String>();
        }
        // GET is the default, so an id becomes POST only when its case sets this flag.
        boolean isPost = false;
        switch (api) {
            // Cases send the type in one of two ways: map.put adds it to the request params, and
            // appendParam adds it to the url query. Case 1 puts type=list into the map and stays
            // GET.
            case 1:
                map.put("type", "list");
                break;
            case 2:
                map.put("type", "detail");
                break;
            case 3:
                map.put("type", "recentSituation");
                break;
            case 4:
                map.put("type", "projectItem");
                break;
            case 5:
                // Trace for case 5: "exchange.php?os=android&..." becomes
                // "exchange.php?os=android&...&type=child" and isPost is true, so the type rides
                // in the URL while the params map carries only what the caller passed and sign.
                url = appendParam(url, "type", "child");
                isPost = true;
                break;
            case 6:
                url = appendParam(url, "type", "donate");
                isPost = true;
                break;
            case 7:
                map.put("type", "list");
                break;
            case 8:
                url = appendParam(url, "type", "add");
                isPost = true;
                break;
            case 9:
                url = appendParam(url, "type", "detail");
                isPost = true;
                break;
            case 10:
                url = appendParam(url, "type", "chosenlist");
                isPost = true;
                break;
            case 11:
                url = appendParam(url, "type", "addfav");
                isPost = true;
                break;
            case 12:
                url = appendParam(url, "type", "cancelfav");
                isPost = true;
                break;
            case 13:
                map.put("type", "recentdetail");
                break;
            case 14:
                url = appendParam(url, "type", "pushtoonekey");
                isPost = true;
                break;
            case 15:
                url = appendParam(url, "type", "projectscore");
                isPost = true;
                break;
            case 16:
                url = appendParam(url, "type", "puttomyonekey");
                isPost = true;
                break;
            case 17:
                url = appendParam(url, "type", "unputtomyonekey");
                isPost = true;
                break;
            case 18:
                url = appendParam(url, "type", "likedynamic");
                isPost = true;
                break;
            case 19:
                url = appendParam(url, "type", "cancellikedynamic");
                isPost = true;
                break;
            case 20:
                map.put("type", "exchangepage");
                break;
            case 21:
                map.put("type", "friendexchange");
                // Here the type goes into the map even though the request is a POST, so whether
                // type sits in the URL or in the params does not follow from the HTTP method.
                isPost = true;
                break;
            case 22:
                map.put("type", "fieldproject");
                isPost = true;
                break;
            case 23:
                map.put("type", "orgproject");
                isPost = true;
                break;
            case 24:
                map.put("type", "chosenlist");
                isPost = true;
                break;
            case 25:
                map.put("type", "processlist");
                isPost = true;
                break;
            case 26:
                map.put("type", "donelist");
                isPost = true;
                break;
            case 27:
                map.put("type", "fieldprocesslist");
                isPost = true;
                break;
            case 101:
                map.put("type", "mydonate");
                break;
            case 102:
                map.put("type", "list");
                break;
            case 103:
                url = appendParam(url, "type", "add");
                isPost = true;
                break;
            case 104:
                url = appendParam(url, "type", "onekey");
                isPost = true;
                break;
            case 105:
                url = appendParam(url, "type", "guide");
                isPost = true;
                break;
            case 106:
                url = appendParam(url, "type", "optionalrice");
                isPost = true;
                break;
            case 203:
                map.put("type", "detail");
                break;
            case 204:
                url = appendParam(url, "type", "modifynickname");
                isPost = true;
                break;
            case 205:
                url = appendParam(url, "type", "modifyavatar");
                isPost = true;
                break;
            case 206:
                map.put("type", "addemail");
                break;
            case 207:
                // Case 207 mixes both ways: proto_ver=2 goes on the url while type=riceflow goes
                // into the params, and the call is sent as POST.
                url = appendParam(url, "proto_ver", "2");
                map.put("type", "riceflow");
                isPost = true;
                break;
            case 208:
                map.put("type", "favlist");
                break;
            case 209:
                url = appendParam(url, "type", "modifypassword");
                isPost = true;
                break;
            case 300:
                url = appendParam(url, "type", "bindinvitecode");
                isPost = true;
                break;
            case 301:
                url = appendParam(url, "type", "getcontact");
                isPost = true;
                break;
            case 302:
                url = appendParam(url, "type", "addcontact");
                isPost = true;
                break;
            case 303:
                url = appendParam(url, "type", "modifysex");
                isPost = true;
                break;
            case 304:
                url = appendParam(url, "type", "donateprojectlist");
                isPost = true;
                break;
            case 305:
                url = appendParam(url, "type", "xiaomistepsync");
                isPost = true;
                break;
            case 306:
                // proto_ver is appended before type here, but case 504 appends them the other way
                // round; the order only changes where each pair appears in the query string.
                url = appendParam(url, "proto_ver", "2");
                url = appendParam(url, "type", "bindxiaomi");
                isPost = true;
                break;
            case 307:
                url = appendParam(url, "type", "walkmain");
                isPost = true;
                break;
            case 308:
                url = appendParam(url, "type", "comeacross");
                isPost = true;
                break;
            case 309:
                url = appendParam(url, "type", "unbindxiaomi");
                isPost = true;
                break;
            case 310:
                url = appendParam(url, "type", "bindphone");
                isPost = true;
                break;
            case 311:
                url = appendParam(url, "proto_ver", "2");
                map.put("type", "personalCenter");
                isPost = true;
                break;
            case 312:
                map.put("type", "searchuser");
                break;
            case 313:
                map.put("type", "donorCenter");
                break;
            case 314:
                map.put("type", "recipientCenter");
                break;
            case 315:
                map.put("type", "updatephone");
                isPost = true;
                break;
            case 316:
                map.put("type", "personalDetail");
                isPost = true;
                break;
            case 317:
                url = appendParam(url, "type", "checkwx");
                isPost = true;
                break;
            case 318:
                url = appendParam(url, "type", "bindwx");
                isPost = true;
                break;
            case 401:
                url = appendParam(url, "type", "boxing");
                isPost = true;
                break;
            case 402:
                url = appendParam(url, "type", "walk");
                isPost = true;
                break;
            case 403:
                url = appendParam(url, "type", "daily");
                isPost = true;
                break;
            case 404:
                url = appendParam(url, "type", "chat");
                isPost = true;
                break;
            case 405:
                map.put("type", "main");
                break;
            case 406:
                url = appendParam(url, "type", "share");
                isPost = true;
                break;
            case 407:
                map.put("type", "dailyattendmain");
                break;
            case 408:
                url = appendParam(url, "type", "dailyattend");
                isPost = true;
                break;
            case 409:
                map.put("type", "walkgoal");
                isPost = true;
                break;
            case 410:
                map.put("type", "tenDaysRemind");
                isPost = true;
                break;
            case 503:
                // The type goes on the url, but isPost is never set, so 503 is one of the ids sent
                // as GET with its type in the query.
                url = appendParam(url, "type", "getwalkprocess");
                break;
            case 504:
                url = appendParam(url, "type", "walksync");
                url = appendParam(url, "proto_ver", "2");
                isPost = true;
                break;
            case 505:
                url = appendParam(url, "type", "boxingsync");
                isPost = true;
                break;
            case 506:
                url = appendParam(url, "type", "rollbackWalkProcess");
                isPost = true;
                break;
            case 507:
                url = appendParam(url, "type", "walkgoalconsday");
                isPost = true;
                break;
            case 508:
                url = appendParam(url, "type", "chatsync");
                isPost = true;
                break;
            case 509:
                url = appendParam(url, "type", "getricemain");
                isPost = true;
                break;
            case 601:
                url = appendParam(url, "type", "reg");
                isPost = true;
                break;
            case 602:
                url = appendParam(url, "type", "login");
                isPost = true;
                break;
            case 603:
                url = appendParam(url, "type", "validatereg");
                isPost = true;
                break;
            case 604:
                url = appendParam(url, "type", "sendsmscode");
                isPost = true;
                break;
            case 701:
                map.put("type", "get");
                break;
            case 801:
                url = appendParam(url, "type", "feedback");
                isPost = true;
                break;
            case 802:
                map.put("type", "updateapk");
                isPost = true;
                break;
            case 803:
                map.put("type", "channellist");
                break;
            case 804:
                map.put("type", "getcoreuserpetitioninfo");
                break;
            case 805:
                map.put("type", "applyforcoreuser");
                break;
            case 806:
                map.put("type", "feedbackpageinfo");
                break;
            case 807:
                map.put("type", "shorturl");
                break;
            case 808:
                map.put("type", "getshare");
                break;
            case 809:
                map.put("type", "gettoken");
                break;
            case 810:
                map.put("type", "getcustomedver");
                break;
            case 901:
                map.put("type", "inter");
                break;
            case 902:
                map.put("type", "follow");
                break;
            case 903:
                url = appendParam(url, "type", "updatetoread");
                isPost = true;
                break;
            case 904:
                url = appendParam(url, "type", "allread");
                isPost = true;
                break;
            case 905:
                url = appendParam(url, "type", "delete");
                isPost = true;
                break;
            case 906:
                map.put("type", "startup");
                break;
            case 907:
                map.put("type", "timing");
                break;
            case 908:
                map.put("type", "interdetail");
                break;
            case 909:
                url = appendParam(url, "type", "interfeedback");
                isPost = true;
                break;
            case 910:
                url = appendParam(url, "type", "dot");
                isPost = true;
                break;
            case 911:
                map.put("type", "pushtransfer");
                break;
            case 912:
                url = appendParam(url, "type", "like");
                isPost = true;
                break;
            case 913:
                url = appendParam(url, "type", "cancellike");
                isPost = true;
                break;
            case 914:
                url = appendParam(url, "type", "orgmessage");
                isPost = true;
                break;
            case 915:
                url = appendParam(url, "type", "img");
                isPost = true;
                break;
            case 1001:
                map.put("type", "getricetop");
                isPost = true;
                break;
            case 1002:
                map.put("type", "projectlisttop");
                break;
            case 1003:
                map.put("type", "listbanner");
                break;
            case 1004:
                map.put("type", "addbanner");
                isPost = true;
                break;
            case 1005:
                map.put("type", "exhibitionlist");
                isPost = true;
                break;
            case 1006:
                map.put("type", "listdynamic");
                break;
            case 1007:
                map.put("type", "adddynamic");
                isPost = true;
                break;
            case 1008:
                map.put("type", "projectexpertlist");
                break;
            case 1009:
                map.put("type", "columnlist");
                isPost = true;
                break;
            case 1101:
                url = appendParam(url, "type", "setdevicepushid");
                url = appendParam(url, "proto_ver", "2");
                isPost = true;
                break;
            case 1201:
                map.put("type", "project");
                break;
            case 1202:
                map.put("type", "monthdonate");
                break;
            case 1203:
                map.put("type", "friendDonate");
                break;
            case 1301:
                map.put("type", "followlist");
                break;
            case 1302:
                map.put("type", "fanslist");
                break;
            case 1303:
                url = appendParam(url, "type", "follow");
                isPost = true;
                break;
            case 1304:
                url = appendParam(url, "type", "unfollow");
                isPost = true;
                break;
            case 1305:
                url = appendParam(url, "type", "partnerlist");
                isPost = true;
                break;
            case 1306:
                url = appendParam(url, "type", "ricedetail");
                isPost = true;
                break;
            case 1307:
                url = appendParam(url, "type", "getpartnerrice");
                isPost = true;
                break;
            case 1308:
                url = appendParam(url, "type", "partnerchated");
                isPost = true;
                break;
            case 1309:
                url = appendParam(url, "type", "unpartner");
                isPost = true;
                break;
            case 1310:
                url = appendParam(url, "type", "orgfriendlist");
                isPost = true;
                break;
            case 1311:
                url = appendParam(url, "type", "windowchose");
                isPost = true;
                break;
            case 1312:
                url = appendParam(url, "type", "accuse");
                isPost = true;
                break;
            case 1313:
                url = appendParam(url, "type", "pushblack");
                isPost = true;
                break;
            case 1314:
                url = appendParam(url, "type", "popblack");
                isPost = true;
                break;
            case 1315:
                url = appendParam(url, "type", "blacklist");
                isPost = true;
                break;
            case 1401:
                map.put("type", "projectcommentdot");
                break;
            case 1402:
                map.put("type", "show");
                break;
            case 1403:
                url = appendParam(url, "type", "cleandot");
                isPost = true;
                break;
            case 1501:
                map.put("type", "personaldetail");
                break;
            case 1502:
                url = appendParam(url, "type", "sendpersonal");
                url = appendParam(url, "proto_ver", "2");
                isPost = true;
                break;
            case 1503:
                map.put("type", "personallist");
                break;
            case 1504:
                url = appendParam(url, "type", "cleannewmsg");
                isPost = true;
                break;
            case 1505:
                map.put("type", "eventlist");
                break;
            case 1506:
                url = appendParam(url, "type", "tageventtoread");
                isPost = true;
                break;
            case 1507:
                url = appendParam(url, "type", "deletepersonal");
                isPost = true;
                break;
            case 1508:
                url = appendParam(url, "type", "greet");
                isPost = true;
                break;
            case 1601:
                url = appendParam(url, "type", "getgetupattendinfo");
                isPost = true;
                break;
            case 1602:
                url = appendParam(url, "type", "getupattend");
                isPost = true;
                break;
            case 1603:
                url = appendParam(url, "type", "addgetupwish");
                isPost = true;
                break;
            case 1604:
                url = appendParam(url, "type", "getmygetupwishlist");
                isPost = true;
                break;
            case 1605:
                url = appendParam(url, "type", "getgetupwishlist");
                isPost = true;
                break;
            case 1606:
                url = appendParam(url, "type", "likewish");
                isPost = true;
                break;
            case 1607:
                url = appendParam(url, "type", "cancellikewish");
                isPost = true;
                break;
            case 1608:
                url = appendParam(url, "type", "deletegetupwish");
                isPost = true;
                break;
            case 1609:
                url = appendParam(url, "type", "updatemygetupwish");
                isPost = true;
                break;
            case 1610:
                url = appendParam(url, "type", "getupwishhandpicktag");
                isPost = true;
                break;
            case 1611:
                map.put("type", "getservertime");
                break;
            case 1612:
                map.put("type", "startupimg");
                isPost = true;
                break;
            case 1613:
                url = appendParam(url, "type", "dailyhistory");
                isPost = true;
                break;
            case 1614:
                url = appendParam(url, "type", "contributedaily");
                isPost = true;
                break;
            case 1701:
                map.put("type", "page");
                isPost = true;
                break;
            case 1702:
                map.put("type", "appsharebtn");
                isPost = true;
                break;
            case 1703:
                map.put("type", "appsharesuccess");
                isPost = true;
                break;
            case 1704:
                map.put("type", "getstatsproperty");
                isPost = true;
                break;
            case 1705:
                map.put("type", "show");
                isPost = true;
                break;
            case 1706:
                map.put("type", "closeshow");
                isPost = true;
                break;
            case 1707:
                url = appendParam(url, "type", "thirdreg");
                isPost = true;
                break;
            case 1708:
                url = appendParam(url, "type", "thirdlogin");
                isPost = true;
                break;
            case 1709:
                url = appendParam(url, "type", "findpassword");
                isPost = true;
                break;
            case 1710:
                url = appendParam(url, "type", "modifyintro");
                isPost = true;
                break;
            case 1801:
                url = appendParam(url, "proto_ver", "2");
                map.put("type", "mytreehole");
                isPost = true;
                break;
            case 1802:
                map.put("type", "like");
                isPost = true;
                break;
            case 1803:
                map.put("type", "cancellike");
                isPost = true;
                break;
            case 1804:
                map.put("type", "addtreehole");
                isPost = true;
                break;
            case 1805:
                map.put("type", "main");
                isPost = true;
                break;
            case 1806:
                map.put("type", "topic");
                isPost = true;
                break;
            case 1807:
                map.put("type", "alltopic");
                isPost = true;
                break;
            case 1808:
                map.put("type", "recommend");
                isPost = true;
                break;
            case 1809:
                map.put("type", "likelist");
                isPost = true;
                break;
            case 1810:
                map.put("type", "uninterest");
                isPost = true;
                break;
            case 1811:
                map.put("type", "sumbitcontent");
                isPost = true;
                break;
            case 1812:
                map.put("type", "uploadfile");
                isPost = true;
                break;
            case 1813:
                map.put("type", "delete");
                isPost = true;
                break;
            case 1814:
                map.put("type", "accuse");
                isPost = true;
                break;
            case 1815:
                map.put("type", "setvisible");
                isPost = true;
                break;
            case 1816:
                map.put("type", "fav");
                isPost = true;
                break;
            case 1817:
                map.put("type", "unfav");
                isPost = true;
                break;
            case 1818:
                map.put("type", "favlist");
                isPost = true;
                break;
            case 1819:
                map.put("type", "followtopic");
                isPost = true;
                break;
            case 1820:
                map.put("type", "topicdetail");
                isPost = true;
                break;
            case 1821:
                map.put("type", "chosen");
                isPost = true;
                break;
            case 1822:
                map.put("type", "all");
                isPost = true;
                break;
            case 1823:
                map.put("type", "detail");
                isPost = true;
                break;
            case 1824:
                map.put("type", "commentlist");
                isPost = true;
                break;
            case 1825:
                map.put("type", "more");
                isPost = true;
                break;
            case 1826:
                map.put("type", "topictips");
                isPost = true;
                break;
            case 1827:
                map.put("type", "createtopic");
                isPost = true;
                break;
            case 1901:
                map.put("type", "search");
                isPost = true;
                break;
            case 1902:
                map.put("type", "searchuser");
                isPost = true;
                break;
            case 1903:
                map.put("type", "searchproject");
                isPost = true;
                break;
            case 1904:
                map.put("type", "searchorg");
                isPost = true;
                break;
            case 2001:
                map.put("type", "reply");
                isPost = true;
                break;
            case 2002:
                map.put("type", "replyweb");
                isPost = true;
                break;
            // Any id with no case here, such as 201, 202 or an unlisted id, keeps its params
            // unchanged and is sent as GET.
            default:
                break;
        }
        // The returned url holds every query pair added above on top of the common params, and
        // params holds the map with any type put into it.
        Request re = new Request();
        re.isPost = isPost;
        re.url = url;
        re.params = new RequestParams(map);
        return re;
    }

    // 接口请求 end


    // utils
    private String appendCommonParams(String url) {
        // A fresh map of common fields is built on each call and each entry is appended in turn,
        // the first after "?" and the rest after "&", because a bare script name has no "?".
        // HashMap iteration order is not fixed, so the order of these pairs in the query string
        // can differ from the order they are put in.
        Map<String, String> commonParams = buildCommonParams();
        for (String key : commonParams.keySet()) {
            url = appendParam(url, key, commonParams.get(key));
        }
        return url;
    }

    /**
     * Adds one key=value pair, choosing the separator from what the url already holds. For
     * example, "user.php" with type/reg gives "user.php?type=reg", and adding proto_ver/2 after
     * that gives "user.php?type=reg&proto_ver=2".
     */
    private String appendParam(String url, String key, String value) {
        String splitStr = "&";
        // In sendRequest the url already holds the common query from appendCommonParams, so the
        // pairs added in buildRequest always take "&".
        if (url.indexOf("?") == -1) {
            splitStr = "?";
        }
        try {
            // Only the value is URL-encoded with UTF-8, for example a space becomes "+"; the key
            // is inserted as written, so keys must already be URL-safe.
            url = url + splitStr + key + "=" + URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
        }
        // If encoding had thrown, the url comes back unchanged and without the pair.
        return url;
    }

    /**
     * Logs the full address under the tag "netlog", then sends it with the params through the
     * shared client, which delivers the response to callback.
     */
    private void sendGet(Request request, ResponseCallback callback) {
        Log.i("netlog", "send url:" + buildUrl(request.url));
        client.get(buildUrl(request.url), request.params, callback);
    }

    /**
     * Plain string concatenation: "user.php?os=android&..." becomes BASE_URL followed by that
     * text.
     */
    private String buildUrl(String url) {
        return BASE_URL + url;
    }

    /**
     * Gathers the device and app fields sent with every request, and reads them again on each
     * call, so a value that changes between two requests, such as the stored screen size, is
     * picked up by the second one.
     */
    private HashMap<String, String> buildCommonParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("os", "android");
        params.put("imei", DeviceInfo.getInstance().getImei());
        params.put("device", DeviceInfo.getInstance().getDeviceModel());
        // sv is the app version that UpdateUtil reports for the application context.
        params.put("sv", UpdateUtil.getVersion(DonateApplication.getInstance()));
        // cv is an int from the "customed_ver" preferences file under the key "cv" plus the
        // current version name, for example "cv2.1" for version name "2.1". It is 0 when nothing
        // is stored under that key, so a version name with no saved value sends cv=0.
        params.put("cv", "" + DonateApplication.getInstance().getSharedPreferences("customed_ver", Context.MODE_PRIVATE)
                .getInt("cv" + AppUtils.getAppVersionName(), 0));
        // The Android release string of the device, taken from Build.VERSION.RELEASE.
        params.put("os_ver", "" + Build.VERSION.RELEASE);
        // Width and height from the "base" preferences are joined with "x", so 1080 and 1920 give
        // "1080x1920".
        params.put("screen", "" + PrefsUtil.getIntDefault("base", "width") + "x" + PrefsUtil.getIntDefault("base", "height"));
        params.put("density", "" + PrefsUtil.getIntDefault("base", "density"));
        return params;
    }

    /**
     * Same as sendGet apart from the log text and the POST call, so for POST the common fields
     * still travel in the URL while request.params goes to client.post.
     */
    private void sendPost(Request request, ResponseCallback callback) {
        Log.i("netlog", "post url:" + buildUrl(request.url));
        client.post(buildUrl(request.url), request.params, callback);
    }

    /**
     * Main entry point: it resolves the script, puts the common fields on the query string, signs,
     * builds the Request and sends it. For example, api 1 with {page=1} becomes
     * "project.php?os=android&..." with params page=1, sign=... and type=list, sent as GET.
     */
    public void sendRequest(int api, HashMap<String, String> params, ResponseCallback callback) {
        HashMap<String, String> tempMap;
        // A non-null caller map is used as is rather than copied, so after the call it also holds
        // the sign entry put in below.
        if (params != null) {
            tempMap = params;
        } else {
            tempMap = new HashMap<String, String>();
        }
        // buildCommonParams runs here and again two lines below, so the fields in the URL and in
        // the signed map are read at nearly the same moment but separately.
        String url = appendCommonParams(getScriptName(api));

        // The signed map holds the caller fields first and the common fields second, so a caller
        // key that matches a common key such as "os" is replaced by the common value. Type and
        // proto_ver are added later by buildRequest, so they are not part of this map.
        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(tempMap);
        map.putAll(buildCommonParams());
        // The signature is computed before it is put back, so the sign value itself is not in the
        // signed map. Only tempMap receives it, so the common fields travel in the URL, and the
        // caller fields plus sign travel in the params.
        tempMap.put("sign", SignUtil.sign(map, SIGN_KEY));

        // buildRequest copies tempMap, so the type value it adds stays out of the caller's map
        // even though sign is already in it.
        Request request = buildRequest(api, url, tempMap);
        if (request.isPost) {
            sendPost(request, callback);
        } else {
            sendGet(request, callback);
        }
    }

    /**
     * The same as sendRequest, under the name some screens call it by.
     */
    public void request(int api, HashMap<String, String> params, ResponseCallback callback) {
        // Behaves exactly as sendRequest, with the same arguments and the same effect on the
        // caller's map.
        sendRequest(api, params, callback);
    }

    /**
     * Signs like sendRequest but hands the transfer to Uploader instead of the HTTP client. params
     * must be non-null, because it goes straight to putAll and has sign put into it, and unlike
     * sendRequest there is no empty-map fallback.
     */
    public void downloadFile(int api, HashMap<String, String> params, String savePath, int saleType) {
        String url = appendCommonParams(getScriptName(api));

        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(params);
        map.putAll(buildCommonParams());
        // sign lands in the caller's map, and that same map is what Uploader.upload receives
        // below.
        params.put("sign", SignUtil.sign(map, SIGN_KEY));

        // Passing null means buildRequest starts from an empty map, so request.params holds the
        // type value for ids whose case puts it in the map, and nothing else.
        Request request = buildRequest(api, url, null);
        // The address is the full url plus "&" plus the text form of request.params; the signed
        // caller params, the save path and saleType go to Uploader as separate arguments, and
        // isPost is not consulted.
        Uploader.upload(buildUrl(request.url) + "&" + request.params.toString(),
                params, savePath, saleType);
    }

    /**
     * Uploads files with a signed POST: the fields go through the same signing and buildRequest
     * steps as sendRequest, then each file is added to the params under its map key.
     */
    public void uploadFiles(int api, HashMap<String, String> params, HashMap<String, File> files, ResponseCallback callback) {
        HashMap<String, String> tempMap;
        if (params != null) {
            tempMap = params;
        } else {
            tempMap = new HashMap<String, String>();
        }
        // The script name is resolved once and then given its common query pairs, as in
        // sendRequest.
        String scriptName = getScriptName(api);
        String url = appendCommonParams(scriptName);

        HashMap<String, String> map = new HashMap<String, String>();
        map.putAll(tempMap);
        map.putAll(buildCommonParams());
        // As in sendRequest, a non-null params map is the caller's own, and it gains the sign
        // entry here.
        tempMap.put("sign", SignUtil.sign(map, SIGN_KEY));

        // The files are added after buildRequest, so they are not part of the signed map and do
        // not affect the signature.
        Request request = buildRequest(api, url, tempMap);
        try {
            // A null files map skips the loop, and the request is still posted with only its
            // fields.
            if (files != null) {
                Iterator<?> iter = files.entrySet().iterator();
                while (iter.hasNext()) {
                    // Each key becomes the field name its file is attached under in
                    // request.params.
                    Map.Entry<String, File> entry = (Entry<String, File>) iter.next();
                    request.params.addFile(entry.getKey(), entry.getValue());
                }
            }
        } catch (Exception e) {
            // A failure while adding files is only logged by message. Files added before the
            // failure stay in the params, and the POST below is still sent.
            DebugLog.logError(e.getMessage());
        }
        // This always posts, whatever isPost buildRequest chose, so an id that sendRequest would
        // send as GET goes out as POST here.
        sendPost(request, callback);
    }
}
