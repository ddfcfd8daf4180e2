/*
 * Starts the app's main screens and tracks navigation state in static fields shared across the
 * process. openTab maps a bottom-tab view id to its activity, always without animation. The reuse
 * flags decide whether an existing instance is moved to the front or started single-top. goHome
 * sends the user to the launcher, sets homeExitPending and clears the reuse flags. openWelcome
 * clears homeExitPending again.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.main.page.DynamicActivity;
import com.dalmetia.ricedonate.main.page.FetchRicePage;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.main.page.UserInfoActivity;
import com.dalmetia.ricedonate.welcome.WelcomeActivity;

/**
 * Process-wide navigation state for the bottom tabs. The static flags live as long as the process
 * and are reset only by resetReuseFlags().
 */
public class MainNavigator {

    /**
     * When one of these is true, openTab brings the existing activity to the front instead of
     * starting it single-top. Something else sets them.
     */
    public static boolean fetchReuseTask = false;
    public static boolean s_programReuseTask = false;
    public static boolean dynamicReuseTask = false;
    public static boolean userInfoReuseTask = false;

    public static boolean s_anim = true;
    /**
     * Set to true by goHome and back to false by openWelcome.
     */
    public static boolean homeExitPending = false;

    /**
     * Resets only the tab reuse flags; s_anim and homeExitPending keep their values.
     */
    public static void resetReuseFlags() {
        fetchReuseTask = false;
        s_programReuseTask = false;
        dynamicReuseTask = false;
        userInfoReuseTask = false;
    }

    public static void goHome(Context act){
        Intent i = new Intent(Intent.ACTION_MAIN);
        i.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK lets this start work from a non-Activity Context, which Android otherwise
        // rejects.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        act.startActivity(i);
        homeExitPending = true;
        resetReuseFlags();
    }

    /**
     * act must be an Activity for every tab, because each case casts it to call
     * overridePendingTransition(0, 0). An id that matches no case does nothing.
     */
    public static void openTab(Context act, int id) {
        switch (id) {
            case R.id.rl_btn_1:
                // i is declared in this first case but stays in scope for the later cases, each of
                // which assigns a fresh Intent before using it.
                Intent i = new Intent(act, ProgramMainActivity.class);

                //切换tab时不使用动画
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                //已存在时用FLAG_ACTIVITY_REORDER_TO_FRONT将其移到前台，否则用FLAG_ACTIVITY_SINGLE_TOP启动
                if (s_programReuseTask) {
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else {
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                act.startActivity(i);
                ((Activity)act).overridePendingTransition(0, 0);
                break;
            case R.id.rl_btn_2:
                i = new Intent(act, FetchRicePage.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (fetchReuseTask) {
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else {
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                act.startActivity(i);
                ((Activity)act).overridePendingTransition(0, 0);
                break;
            case R.id.rl_btn_3:
                i = new Intent(act, DynamicActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                if (dynamicReuseTask) {
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                } else {
                    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                act.startActivity(i);
                ((Activity)act).overridePendingTransition(0, 0);
                break;
            // Unlike the other tabs, this tab never checks a reuse flag. It always starts the
            // user's own profile, with is_myself set to true.
            case R.id.rl_btn_4:
                i = new Intent(act, UserInfoActivity.class);
                i.putExtra("is_myself", true);
                i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                act.startActivity(i);
                ((Activity)act).overridePendingTransition(0, 0);
                break;
        }
    }

    /**
     * Going back to the welcome screen clears the exit mark set by goHome.
     */
    public static void openWelcome(Context act){
        Intent i = new Intent(act, WelcomeActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        act.startActivity(i);
        homeExitPending = false;
    }
}
