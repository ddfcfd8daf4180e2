/*
 * Reports page visits to the Baidu mobile statistics service. initStats is meant for a page's
 * start and endSession for its end, and both skip the guide page so its time is not counted.
 * initStats also logs an event tagged with the account type. On the day the app was first used, it
 * logs a first-use event carrying the page name. Page names come from the context's toString text,
 * and the first-use day is kept in shared preferences.
 */
package com.dalmetia.ricedonate.framework.stats;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.mobstat.StatService;
import com.dalmetia.ricedonate.framework.account.AccountManager;

import java.util.Calendar;

public class ActivityTracker {
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;


    //页面开始时进行统计（引导页除外）
    public static void initStats(Context context) {
        if (!isGuidePage(context)) {
            StatService.onResume(context);
            //统计账户类型
            recordAccountType(context, getActivityName(context));
            //统计首次使用当天访问的页面
            recordFirstUsed(context, getActivityName(context));
        }
    }

    //若今天为首次使用的日期，记录当前页面
    private static void recordFirstUsed(Context context, String name) {
        if (isFirstUseToday(context)) {
            StatService.onEvent(context, "first_used", name, 1);
        }
    }

    //页面结束时进行统计（引导页除外）
    public static void endSession(Context context) {
        if (!isGuidePage(context)) {
            StatService.onPause(context);
        }
    }

    //根据用户的账户类型分别统计
    private static void recordAccountType(Context context, String name) {
        // A value of 0 is logged as guest and 1 as boy; any other value falls through to girl.
        if (AccountManager.getInstance().getSex() == 0) {
            StatService.onEvent(context, "guest", name, 1);
        } else if (AccountManager.getInstance().getSex() == 1) {
            StatService.onEvent(context, "boy", name, 1);
        } else {
            StatService.onEvent(context, "girl", name, 1);
        }
    }

    //获得显式Activity名称
    private static String getActivityName(Context context) {
        String classNameLong = context.toString();
        // Assumes the default Object.toString form, package name then class name then @ and hash
        // code, so a.b.MainActivity@1a2b gives MainActivity. A string without @ makes substring
        // throw.
        String className = classNameLong.substring(
                classNameLong.lastIndexOf(".") + 1,
                classNameLong.indexOf("@"));
        return className;
    }

    //判断是否指定引导页面
    private static boolean isGuidePage(Context context) {
        boolean isGuide = false;
        String name = getActivityName(context);
        String[] guideAct = new String[]{"GuideNewPage"};
        for (int i = 0; i < guideAct.length; i++) {
            if (name.equals(guideAct[i])) {
                isGuide = true;
                break;
            }
        }
        return isGuide;
    }


    //判断今天是否为首次使用应用的日期
    private static boolean isFirstUseToday(Context context) {
        Calendar cal = Calendar.getInstance();
        int date = 0;
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);
        // Packs the day into one integer with the zero-based month in the hundreds and the year
        // above that, so each calendar day gets its own value.
        date = day + month * 100 + year * 10000;
        prefs = context.getSharedPreferences("sendbaidu.xml", Context.MODE_PRIVATE);
        // Defaulting to today means the first call stores today as the first-use day. On any later
        // day the stored value differs and the method returns false.
        int last_date = prefs.getInt("first_used_date", date);
        if (last_date == date) {
            editor = prefs.edit();
            editor.putInt("first_used_date", date);
            editor.commit();
            return true;
        } else {
            return false;
        }
    }
}
