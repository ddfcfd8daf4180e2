/*
 * Shows the daily rice tasks screen: walking steps, morning check-in, weekly phone calls, a daily
 * quiz, partner rice, a horizontal list of recommended topics, and a button that opens a WeChat
 * mini program. onCreate first renders the cached FetchRiceBean and TreeHoleBean, then sends
 * requests 509 and 1805. Their callbacks post messages to RiceMessageHandler, which stores the
 * parsed bean and re-renders on the main thread. EventBus events bring in step updates, WeChat
 * login results and pushed messages. The WeChat flow runs from a mini-program tap through auth and
 * a LoginBean event to a binding check (request 317), then binding (request 318) or launching the
 * mini program.
 */
package com.dalmetia.ricedonate.main.page;

import de.greenrobot.event.EventBus;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.badge.UnreadManager;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.fetchrice.ricecard2.RiceCardActivity2;
import com.dalmetia.ricedonate.fetchrice.ricechat2.RiceChatActivity;
import com.dalmetia.ricedonate.fetchrice.ricechat2.ContactManager;
import com.dalmetia.ricedonate.fetchrice.riceknow2.RiceKnowActivity2;
import com.dalmetia.ricedonate.fetchrice.ricemove2.MoveActivity2;
import com.dalmetia.ricedonate.fetchrice.ricepartner.InvitePartnerActivity;
import com.dalmetia.ricedonate.fetchrice.ricepartner.RicePartnerActivity;
import com.dalmetia.ricedonate.fetchrice.step.StepCounter2;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.AutoPlusMinusTextView;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.BindWeixinAttentionDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.login.RegisterActivity;
import com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean;
import com.dalmetia.ricedonate.main.model.fetchrice.TreeHoleBean;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

@SuppressLint("NewApi") public class FetchRicePage extends MBaseActivity implements View.OnClickListener{
    private RelativeLayout cardLayout, moveLayout, chatLayout, knowLayout;
    private TextView moveText, cardText, chatText, knowText;
    private View moveProtectView, cardProtectView;
    private int gray4Color, gray3Color, orangeColor, yellowColor;
    private boolean viewsInitialized = false;
    /**
     * Status the render methods read: renderMoveRice checks its walkToday, and crossFadeViews gets
     * its protect values as the starting state. It starts empty, is replaced by the cached bean in
     * loadStatus, and is replaced again by each parsed network result.
     */
    private FetchRiceBean riceStatus = new FetchRiceBean();
    /**
     * Receives every network result and adapter message. onDestroy sets it to null, and each async
     * callback checks for null before posting, so late responses after destruction are dropped.
     */
    private Handler handler = new RiceMessageHandler(this);

    private AutoPlusMinusTextView myRiceText;
    private View inviteFriendView, getRiceView;
    private ImageView addRiceIcon;
    private AutoPlusMinusTextView addRiceText;
    private TextView getRiceText;
    private ImageView getRiceArrow;
    private TextView ricePartnerText;

    /**
     * Last numbers shown in myRiceText and addRiceText. They start at 0, so the first non-zero
     * render animates up from zero, and later renders animate only when the value changes.
     */
    private int myRiceCount = 0;
    private int addRiceCount = 0;
    /**
     * Time of the last topic-list fetch. onResume compares it against REFRESH_INTERVAL and the
     * current day to decide whether to fetch again.
     */
    private long lastRefreshTime = 0;
    /**
     * 10 * 60 * 1000 = 600000 ms, which is ten minutes between automatic topic-list refreshes on
     * resume.
     */
    private static long REFRESH_INTERVAL = 10 * 60 * 1000;

    private static String TREE_HOLE_PREFS = "tree_hole";
    /**
     * Preference key holding the uid hash of the account the topic list was last fetched for;
     * onResume refetches when it differs from the current account.
     */
    private static String KEY_LAST_REFRESH_UUID = "last_refresh_uuid";

    private View allView;
    private com.dalmetia.ricedonate.main.adapter.TopicListAdapter treeHoleAdapter;
    private RecyclerView treeHoleList;

    private com.dalmetia.ricedonate.main.model.fetchrice.TreeHoleBean treeHole;
    /**
     * Starts true, so taps on the topic header or items show the network toast until
     * refreshTreeHoleList sees a non-zero topic id.
     */
    private boolean treeHoleEmpty = true;
    /**
     * Set true only at the very end of onCreate, so onResume's refresh checks run only once the
     * page is fully built.
     */
    private boolean created = false;
    private static int LARGE_SIZE = 600;
    private static int SMALL_SIZE = 20;
    private IWXAPI wxApi; //微信登陆

    private com.dalmetia.ricedonate.login.LoginBean wxLoginInfo; //微信授权返回的用户信息

    private boolean checkingBound; //检查微信绑定状态的网络请求是否在进行
    private boolean binding; //绑定微信账号网络请求是否在进行

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long lastBackPressTime = 0;

    /**
     * Turns background network results into UI work on the main thread. It holds the page only
     * weakly, and it does nothing once that reference is cleared.
     */
    private class RiceMessageHandler extends Handler {
        private WeakReference<FetchRicePage> pageRef;

        RiceMessageHandler(FetchRicePage activity) {
            this.pageRef = new WeakReference<FetchRicePage>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // A null page means the activity was collected, and then the message is ignored.
            FetchRicePage page = pageRef.get();
            if (page != null) {
                switch (msg.what) {
                    case 10: { // 领米状态获取成功
                        // The parsed bean becomes the current status and is saved as the cache
                        // that loadStatus reads on the next launch, before rendering.
                        com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean status = (com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean) msg.obj;
                        riceStatus = status;
                        status.save(page);
                        renderStatus(status);
                        LoadingDialog.dismissLoading();
                        break;
                    }
                    case 11:
                        LoadingDialog.dismissLoading();
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                        break;
                    case 176: // 树洞数据获取成功
                        // The new topic data replaces the cached bean, and the list is rebuilt
                        // from it.
                        com.dalmetia.ricedonate.main.model.fetchrice.TreeHoleBean bean = (com.dalmetia.ricedonate.main.model.fetchrice.TreeHoleBean) msg.obj;
                        treeHole = bean;
                        refreshTreeHoleList();
                        LoadingDialog.dismissLoading();
                        break;
                    case 177:
                        LoadingDialog.dismissLoading();
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                        break;
                    case 179: // 打开推荐列表中第 arg1 项
                        // arg1 is an index into treeHole.recommendList, so it must be within the
                        // list loaded by the last refresh.
                        if (treeHoleEmpty) {
                            ToastUtil.showMessage("网络连接失败，请检查网络");
                        } else {
                            Intent intent = new Intent(activity, com.dalmetia.ricedonate.web.BannerWebViewActivity.class);
                            intent.putExtra("share_title", treeHole.todayTopicShare.title);
                            intent.putExtra("share_summary", treeHole.todayTopicShare.summary);
                            intent.putExtra("share_img_url", treeHole.todayTopicShare.imgUrl);
                            intent.putExtra("share_url", treeHole.todayTopicShare.url);
                            intent.putExtra("share_weibo_summary", treeHole.todayTopicShare.weiboSummary);
                            intent.putExtra("share_weibo_img_url", treeHole.todayTopicShare.imgUrlWeibo);
                            intent.putExtra("has_comment", false);
                            // The help flag is read from the same "tree_hole" preferences the web
                            // page uses, and is passed on so the page knows whether its help was
                            // already shown.
                            intent.putExtra("has_show_tree_hole_help", PrefsUtil.getBoolean2("tree_hole", "has_show_tree_hole_help", false));
                            intent.putExtra("web_url", treeHole.recommendList.get(msg.arg1).url);
                            startActivity(intent);
                        }
                        break;
                    // Writes arg1 as plain text into the TextView passed as obj.
                    case 116:
                        ((TextView)msg.obj).setText(msg.arg1 + "");
                        break;
                    case 178:
                        // Counts of 1000 and above are shown in whole thousands with integer
                        // division, so 2500 becomes "2K" and 999 stays "999".
                        if(msg.arg1 >= 1000) {
                            ((TextView)msg.obj).setText(msg.arg1 / 1000+"K");
                        } else {
                            ((TextView)msg.obj).setText(msg.arg1+"");
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }


    // 状态为 0 时显示文字，否则显示保护标记；状态变化时淡入淡出切换
    private void crossFadeViews(View view, View viewRemove, int fromValue, int toValue){
        // No change: only visibility is set, with no animation. A value of 0 leaves the text
        // visible and the protect view gone, and any other value swaps them.
        if (fromValue == toValue){
            if (toValue != 0){
                View t = view;
                view = viewRemove;
                viewRemove = t;
            }
            viewRemove.setVisibility(View.GONE);
            view.setVisibility(View.VISIBLE);
        }else{
            // After the swap, view is always the one to show and viewRemove the one to hide. For
            // example, 0 to 1 fades the text out and the protect marker in.
            if (toValue != 0){
                View t = view;
                view = viewRemove;
                viewRemove = t;
            }
            // Both views stay VISIBLE during the 200 ms cross-fade. setFillAfter keeps the removed
            // view at zero alpha afterwards instead of setting it GONE.
            view.setVisibility(View.VISIBLE);
            viewRemove.setVisibility(View.VISIBLE);

            AlphaAnimation animationRemove = new AlphaAnimation(1.0f, 0.0f);
            animationRemove.setDuration(200);
            animationRemove.setFillAfter(true);

            AlphaAnimation animationAdd = new AlphaAnimation(0.0f, 1.0f);
            animationAdd.setDuration(200);
            viewRemove.startAnimation(animationRemove);
            view.startAnimation(animationAdd);
        }
    }

    /**
     * Each task row and the partner area render from the same bean. The order among them carries
     * no dependency.
     */
    private void renderStatus(com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean status){
        renderMoveRice(status);
        renderCardCheckIn(status);
        renderChatCalls(status);
        renderKnowAnswer(status);
        renderRicePartner(status);
    }

    private void loadStatus(){
        // The cached bean may be absent, for example on first launch. A fresh bean keeps
        // riceStatus non-null, because initViews renders it at once.
        riceStatus = com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean.load(this);
        if (riceStatus == null){
            riceStatus = new com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean();
        }
    }

    // 今天已兑米时显示"已兑米"，否则显示当日步数，满 2000 步提示可兑米
    private void renderMoveRice(com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean status) {
        String str_day = "";
        // Streak suffix, for example walkGoalConsDays 3 gives " · 3 天". Below 1 there is no
        // suffix.
        if (status.walkGoalConsDays >= 1) {
            str_day = " · " + status.walkGoalConsDays + " 天";
        }
        int limit = 2000;
        int current = StepCounter2.getInstance().getRecord().getTodaySteps();
        // Counts as exchanged when the local step record shows an exchange today, or the stored
        // status says so. Either source is enough.
        if (AppUtils.isToday(StepCounter2.getInstance().getRecord().getLastExchangeTime()) || riceStatus.walkToday == 1){
            moveText.setText("已兑米" + str_day);
            moveText.setTextColor(gray4Color);
        } else {
            // At or above 2000 steps the row turns orange, for example "2500 步 · 可兑米", and the
            // streak suffix is dropped. Below that it reads, for example, "1500 步 · 3 天".
            if (current >= limit){
                moveText.setText(current + " 步" + " · " + "可兑米");
                moveText.setTextColor(orangeColor);
            } else {
                moveText.setText(current + " 步" + str_day);
                moveText.setTextColor(gray4Color);
            }
        }
        // Switches between the step text and the streak-protect marker depending on walkProtect.
        crossFadeViews(moveText, moveProtectView, riceStatus.walkProtect, status.walkProtect);
    }


    /**
     * Must run before initViews, whose first render uses these colors.
     */
    private void loadColors(){
        gray4Color = getResources().getColor(R.color.gray4);
        gray3Color = getResources().getColor(R.color.gray3);
        orangeColor = getResources().getColor(R.color.orange1);
        yellowColor = getResources().getColor(R.color.yellow1);
    }

    private void renderCardCheckIn(com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean status){
        String str_day = "";
        // Same streak suffix rule as the steps row, using getupConsDays.
        if (status.getupConsDays >= 1) {
            str_day = " · " + status.getupConsDays + " 天";
        }
        // Only getupToday 1 counts as checked in. Every other value shows the orange "not checked
        // in" text.
        if (status.getupToday == 1) {
            cardText.setText("已打卡" + str_day);
            cardText.setTextColor(gray4Color);
        } else {
            cardText.setText("今天未打卡" + str_day);
            cardText.setTextColor(orangeColor);
        }
        // Switches between the check-in text and its protect marker depending on getupProtect.
        crossFadeViews(cardText, cardProtectView, riceStatus.getupProtect, status.getupProtect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call in the init methods below.
        setContentView(R.layout.page_fetchrice3);
        // Starts the step counter and asks it to sync, so renderMoveRice and the forget-rice check
        // read current step data.
        StepCounter2.getInstance().start(this);
        StepCounter2.getInstance().requestSync(null);
        loadColors();
        // loadStatus and loadColors come before initViews, which renders riceStatus immediately.
        // initTreeHole follows, and hands the adapter the handler field.
        loadStatus();
        initViews();
        initTreeHole();
        initBottomBar();
        // Set here and again in fetchRiceCardData, so onResume's ten-minute check measures from
        // the latest fetch.
        lastRefreshTime = System.currentTimeMillis();
        com.dalmetia.ricedonate.util.AppUtils.cacheEnabled = true;
        MainNavigator.fetchReuseTask = true;
        fetchShareInfo();
        // Registered before the login and step events can arrive. onPause unregisters and onResume
        // registers again.
        EventBus.getDefault().register(this);
        fetchUserInfoIfMissing();
        showForgetRiceDialog();
        fetchRiceCardData();
        created = true;
        // wxApi exists only after this call. sendWeChatAuth relies on it, so it is usable only
        // once onCreate has run.
        registerWeChat();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainNavigator.resetReuseFlags();
        // Pending messages are removed and the handler is nulled, so callbacks of requests still
        // running skip posting to a dead page.
        HandlerUtils.removeAllMessages(handler);
        handler = null;
    }

    private void initBottomBar(){
        // Tab 2 is this page: it gets the highlighted icon and orange label and no listener, while
        // tabs 1, 3 and 4 open their pages through onClick.
        findViewById(R.id.rl_btn_1).setOnClickListener(this);
        ((ImageView)findViewById(R.id.btn_2)).setImageResource(R.drawable.bottom_bar_fetchrice_click);
        ((TextView)findViewById(R.id.tv_2)).setTextColor(getResources().getColor(R.color.orange1));
        findViewById(R.id.rl_btn_3).setOnClickListener(this);
        findViewById(R.id.rl_btn_4).setOnClickListener(this);
    }

    // 本周已打满时显示"已打满"，否则显示本周通话次数
    private void renderChatCalls(com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean status){
        // Per-account keys use the uid hash as a suffix. A finished time in the current week means
        // all calls for the week are done.
        long last = PrefsUtil.getLong2("chat",
                "finished_time2_" + AccountManager.getInstance().getUidMd5(), 0L);
        ContactManager.isSameWeekAsNow(last);
        if (ContactManager.isSameWeekAsNow(last)){
            chatText.setText("已打满 6 次电话");
            chatText.setTextColor(gray4Color);
        } else {
            // The last call time defaults to now, so with no record the week test passes and
            // previous == 0 alone picks "not contacted yet". For example, 3 calls this week shows
            // "已打 3 次电话".
            int previous = PrefsUtil.getInt2("chat",
                    "this_week_num_" + AccountManager.getInstance().getUidMd5(), 0);
            long lastPhoneTime= PrefsUtil.getLong2("chat",
                    "last_phone_time_" + AccountManager.getInstance().getUidMd5(), System.currentTimeMillis());
            if (previous == 0 || !ContactManager.isSameWeekAsNow(lastPhoneTime)){
                chatText.setText("本周还未联系");
                chatText.setTextColor(orangeColor);
            } else {
                chatText.setText("已打 " + previous + " 次电话");
                chatText.setTextColor(gray4Color);
            }
        }
    }

    private void fetchUserInfoIfMissing(){
        // Runs initConfig only while the greeting expression setting is empty. Otherwise nothing
        // is requested.
        if (ConfigStore.getGreetExpression().equals("")){
            ConfigStore store = new ConfigStore();
            store.initConfig(this);
        }
    }

    private void renderKnowAnswer(com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean status) {
        // dailyToday 2 means answered right, 1 answered wrong, any other value not yet answered.
        if (status.dailyToday == 2) {
            // Answered states use gray text and the unanswered state uses orange, the same color
            // scheme as the other task rows.
            knowText.setText("今天答对啦" + "");
            knowText.setTextColor(gray4Color);
        } else if (status.dailyToday == 1) {
            knowText.setText("好可惜答错了" + "");
            knowText.setTextColor(gray4Color);
        } else {
            knowText.setText("快来答题");
            knowText.setTextColor(orangeColor);
        }
    }

    // 上次领米早于昨天且步数达标时，仅提示一次打开领米提醒
    private void showForgetRiceDialog(){
        // Only the last entry of the seven-day step array is checked against the 2000-step goal.
        int[] steps = StepCounter2.getInstance().getRecord().getDaysSteps().getLast7DaysSteps();

        long lastFetchTime2 = PrefsUtil.getLong2("rice_move", "fetch_rice_time", 0L);
        // Day math: the start of today minus 86400000 ms is the start of yesterday. The last fetch
        // must be earlier than that and non-zero, because 0 means rice was never fetched and then
        // no prompt is shown.
        if (lastFetchTime2 < AppUtils.startOfDay(System.currentTimeMillis()) - 24 * 60 * 60 * 1000 && lastFetchTime2 != 0 && steps[6] >= 2000){
            boolean isFirstForget = PrefsUtil.getBoolean2("move", "is_first_forget", false);
            if (!isFirstForget){
                // The flag is written before the dialog is built, so even if the dialog is never
                // seen the prompt is not offered again.
                PrefsUtil.putBoolean2("move", "is_first_forget", true);
                RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(this);
                builder.setTitle("哎呀，米有氧忘记兑米？");
                builder.setIconRes(R.drawable.dialog_forget_notice);
                builder.setMessage("在米有氧「设置」里打开领米提醒，每天领米会有满满成就感！注意一定要打开「系统通知权限」才能收到提醒哦~");
                builder.setPositiveButton("知道了", (DialogInterface.OnClickListener) null);
                // The dialog is queued through DialogManager rather than shown directly.
                com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager.getInstance().enqueue(builder.create());
            }
        }
    }

    // 没有伙伴时显示邀请入口，否则显示伙伴米数与领米入口
    private void renderRicePartner(com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean status){
        if (myRiceCount != status.userRiceRemain){
            // Counts from the last shown value to the new one over 400 ms, then records the new
            // value as the next start point.
            myRiceText.animateNumber(myRiceCount, status.userRiceRemain, 400);
            myRiceCount = status.userRiceRemain;
        }
        if (status.userRiceRemain >= 100){
            // Once the balance reaches 100, the donate-guide flag is committed to the default
            // preferences. Nothing here ever clears it.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("should_show_guide_donate", true).commit();
        }

        // partnerPeopleTotal 0 means no partner, so the invite entry replaces the rice entry.
        if (status.partnerPeopleTotal == 0){
            inviteFriendView.setVisibility(View.VISIBLE);
            getRiceView.setVisibility(View.GONE);
            findViewById(R.id.tv_line).setVisibility(View.VISIBLE);
        } else {
            inviteFriendView.setVisibility(View.GONE);
            getRiceView.setVisibility(View.VISIBLE);
            // The divider stays visible in both branches.
            findViewById(R.id.tv_line).setVisibility(View.VISIBLE);
            if (status.partnerRiceTotal > 0){
                // When the partner total is unchanged the number is set directly, which also
                // restores it after the "0" branch below.
                if (addRiceCount != status.partnerRiceTotal) {
                    addRiceText.animateNumber(addRiceCount, status.partnerRiceTotal, 400);
                    addRiceCount = status.partnerRiceTotal;
                }else{
                    addRiceText.setText(addRiceCount+"");
                }
                // With rice waiting from partners, the whole entry turns orange and shows the "领米"
                // label.
                addRiceText.setTextColor(orangeColor);
                addRiceIcon.setImageResource(R.drawable.rice_partner_add_rice_ok);
                ricePartnerText.setTextColor(gray3Color);
                getRiceText.setTextColor(orangeColor);
                getRiceText.setText("领米");
                getRiceArrow.setImageResource(R.drawable.arrow_fetch_rice_orange);
            } else {
                if (addRiceCount != status.partnerRiceTotal) {
                    addRiceText.animateNumber(addRiceCount, status.partnerRiceTotal, 400);
                    addRiceCount = status.partnerRiceTotal;
                }else{
                    addRiceText.setText(addRiceCount+"");
                }
                // Zero or negative partner totals end with the text "0", gray styling, an empty
                // label and a light arrow.
                addRiceText.setText("0");
                addRiceText.setTextColor(gray4Color);
                addRiceIcon.setImageResource(R.drawable.rice_partner_add_rice);
                ricePartnerText.setTextColor(gray4Color);
                getRiceText.setTextColor(gray4Color);
                getRiceText.setText("");
                getRiceArrow.setImageResource(R.drawable.arrow_fetch_rice_gray_light);
            }
        }
    }

    private void updateMoveRedDot(){
        if (UnreadManager.getInstance().hasRecentUnread()){
            findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE, so the dot keeps its space and the tab layout does not
            // shift.
            findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
        }
    }

    private void updateUpdateRedDot(){
        // The dot shows for either a pending update prompt or unread items for the "my" tab.
        if (UpdateChecker.shouldShowMorePrompt() || UnreadManager.getInstance().hasMytabUnread()) {
            findViewById(R.id.red_dot4).setVisibility(View.VISIBLE);
        }
        else {
            findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
        }
    }

    private void onMiniProgramClick() {
        // Only bound accounts launch directly. Others get a dialog whose confirm starts WeChat
        // auth, and the launch happens later in checkWeixinBinding.
        if (AccountManager.getInstance().isWeixinBound()) {
            launchMiniProgram();
        } else {
            RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(this);
            builder.setTitle("需要绑定微信账号");
            builder.setMessage("去小程序开宝箱需要先绑定微信账号，绑定后就可以体验米公益好玩的小程序了！");
            builder.setNegativeButton("取消", null);
            builder.setPositiveButton("去绑定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendWeChatAuth();
                }
            });
            DialogManager.getInstance().enqueue(builder.create());
        }
    }

    private void launchMiniProgram() {
        // A separate IWXAPI instance is created for each launch instead of reusing wxApi.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
        // userName names the mini program to open.
        req.userName = "YOUR_MINI_PROGRAM_ID";
        api.sendReq(req);
    }

    private void registerWeChat() {
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        wxApi.registerApp("YOUR_WECHAT_APP_ID");
    }

    private void sendWeChatAuth() {
        // Without the WeChat app there is no auth, so the loading dialog is closed and an install
        // prompt is shown.
        if (!wxApi.isWXAppInstalled()){
            LoadingDialog.dismissLoading();
            ToastUtil.showMessage("请先安装微信");
        } else {
            SendAuth.Req req = new SendAuth.Req();
            // Requests user-info scope, so the returned login data can carry the unionid, avatar
            // and nickname that the bind requests send. The page continues when a LoginBean event
            // arrives.
            req.scope = "snsapi_userinfo";
            req.state = "wechat_sdk_demo_test";
            wxApi.sendReq(req);
        }
    }

    private void initViews(){
        ((TextView)findViewById(R.id.title)).setText("更好的自己");

        moveLayout = (RelativeLayout)findViewById(R.id.rl_move);
        cardLayout = (RelativeLayout)findViewById(R.id.rl_card);
        knowLayout = (RelativeLayout)findViewById(R.id.rl_know);
        chatLayout = (RelativeLayout)findViewById(R.id.rl_chat);

        moveLayout.setOnClickListener(this);
        cardLayout.setOnClickListener(this);
        knowLayout.setOnClickListener(this);
        chatLayout.setOnClickListener(this);

        moveText = (TextView)findViewById(R.id.tv_move);
        cardText = (TextView)findViewById(R.id.tv_card);
        knowText = (TextView)findViewById(R.id.tv_know);
        chatText = (TextView)findViewById(R.id.tv_chat);

        // Set before the remaining lookups. onResume checks it before calling fetchShareInfo.
        viewsInitialized = true;
        myRiceText = (AutoPlusMinusTextView)findViewById(R.id.tv_my_rice);
        inviteFriendView = findViewById(R.id.ll_invite_friend);
        inviteFriendView.setOnClickListener(this);
        getRiceView = findViewById(R.id.ll_get_rice);
        getRiceView.setOnClickListener(this);
        addRiceIcon = (ImageView)findViewById(R.id.iv_add);
        addRiceText = (AutoPlusMinusTextView)findViewById(R.id.tv_add);
        getRiceText = (TextView)findViewById(R.id.tv_get_rice);
        getRiceArrow = (ImageView)findViewById(R.id.iv_get_rice_arrow);

        ricePartnerText = (TextView)findViewById(R.id.tv_ricepartner);
        findViewById(R.id.rl_parenter).setOnClickListener(this);
        findViewById(R.id.rl_get_rice).setOnClickListener(this);

        // The protect views must be found before renderStatus, since crossFadeViews changes their
        // visibility.
        moveProtectView = findViewById(R.id.ll_protect_move);
        cardProtectView = findViewById(R.id.ll_protect_card);
        renderStatus(riceStatus);
        updateMoveRedDot();

        findViewById(R.id.rl_mini).setOnClickListener(this);
    }

    private void initTreeHole() {
        // The cached bean is used right away, both for the adapter list and in
        // refreshTreeHoleList, so load must return a non-null bean with a list.
        treeHole = com.dalmetia.ricedonate.main.model.fetchrice.TreeHoleBean.load(this);
        findViewById(R.id.rl_top).setOnClickListener(this);
        allView = findViewById(R.id.tv_all);
        treeHoleAdapter = new com.dalmetia.ricedonate.main.adapter.TopicListAdapter(activity, R.layout.page_fetchrice3_tree_hole_item, treeHole.recommendList);
        // Gives the adapter the message handler, so it can post messages that RiceMessageHandler
        // handles.
        treeHoleAdapter.setHandler(handler);
        treeHoleAdapter.addHeaderView(getLayoutInflater().inflate(R.layout.page_fetchrice3_tree_hole_header, null));
        treeHoleAdapter.addFooterView(getLayoutInflater().inflate(R.layout.page_fetchrice3_tree_hole_footer, null));
        treeHoleList = (RecyclerView)findViewById(R.id.rv_tree_hole);
        LinearLayoutManager layout = new LinearLayoutManager(this);
        // Horizontal scrolling, with the inflated header and footer at the two ends of the row.
        layout.setOrientation(LinearLayoutManager.HORIZONTAL);
        treeHoleList.setLayoutManager(layout);
        treeHoleList.setAdapter(treeHoleAdapter);
        refreshTreeHoleList();
    }

    private void refreshTreeHoleList() {
        // A zero topic id marks the list as not loaded; taps on the header or items then show
        // the network error toast.
        if (treeHole.todayTopicId == 0) {
            treeHoleEmpty = true;
        } else {
            treeHoleEmpty = false;
        }
        // Reloads the adapter from the current bean's list and redraws it fully.
        treeHoleAdapter.setData(treeHole.recommendList);
        treeHoleAdapter.notifyDataSetChanged();
    }

    private void fetchShareInfo(){
        // The loading dialog is closed only by the handler, through message 10 or 11, so every
        // path below posts one of them unless the handler is gone.
        LoadingDialog.showLoading(this);
        HashMap<String, String> map = new HashMap<String, String>();
        // Sends only the uid. The response is parsed as a FetchRiceBean for the task rows and
        // partner area.
        map.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(
                509, map, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            // Response contract: an int "error" of 0 means success with a "data"
                            // object. Any other value, or a parse exception, goes to message 11
                            // for the failure toast.
                            int errno = response.getInt("error");
                            if (errno == 0) {
                                JSONObject data = response.getJSONObject("data");
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(10);
                                    // Parsing happens in the callback, and the handler only stores
                                    // and renders the result.
                                    msg.obj = com.dalmetia.ricedonate.main.model.fetchrice.FetchRiceBean.parse(data);
                                    msg.sendToTarget();
                                }
                                Log.i("tracker", "Track Share Success data:" + response);
                            } else {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(11);
                                    msg.sendToTarget();
                                }
                                Log.i("tracker", "Track 11111 Fail");
                            }
                        } catch (Exception e) {
                        	DebugLog.logError(e.getMessage());
                            if (handler != null) {
                                Message msg = handler.obtainMessage(11);
                                msg.sendToTarget();
                            }
                            Log.i("tracker", "Track 22222 Fail");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,

                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (handler != null){
                            Message msg = handler.obtainMessage(11);
                            msg.sendToTarget();
                        }
                        Log.i("tracker", "Track 333333 Fail");
                    }
                }
        );
    }

    private void fetchRiceCardData(){
        // The time and account hash are recorded when the request is sent, not when it succeeds,
        // so a failed fetch still counts for onResume's refresh checks.
        lastRefreshTime = System.currentTimeMillis();
        PrefsUtil.putString2(TREE_HOLE_PREFS, KEY_LAST_REFRESH_UUID, com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().getUidMd5());
        LoadingDialog.showLoading(this);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(
                1805, map, new JsonResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        super.onSuccess(statusCode, headers, response);
                        try {
                            int errno = response.getInt("error");
                            if (errno == 0) {
                                JSONObject data = response.getJSONObject("data");
                                if (handler != null) {
                                    // The raw data text is saved as the cache before parsing, so a
                                    // later launch starts from this response through
                                    // TreeHoleBean.load.
                                    treeHole.save(activity, data+"");
                                    Message msg = handler.obtainMessage(176);
                                    msg.obj = TreeHoleBean.parse(data);
                                    msg.sendToTarget();
                                }
                                Log.i("tracker", "Track Share Success data:" + response);
                            } else {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(177);
                                    msg.sendToTarget();
                                }
                                Log.i("tracker", "Track 11111 Fail");
                            }
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());
                            if (handler != null) {
                                Message msg = handler.obtainMessage(177);
                                msg.sendToTarget();
                            }
                            Log.i("tracker", "Track 22222 Fail");
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers,

                                          Throwable throwable, JSONObject errorResponse) {
                        super.onFailure(statusCode, headers, throwable, errorResponse);
                        if (handler != null){
                            Message msg = handler.obtainMessage(177);
                            msg.sendToTarget();
                        }
                        Log.i("tracker", "Track 333333 Fail");
                    }
                }
        );
    }

    private void checkWeixinBinding(){
        // The flag blocks overlapping checks. Both callbacks clear it first, so a parse exception
        // cannot leave it stuck.
        if (!checkingBound) {
            LoadingDialog.showLoading(this);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("uid", AccountManager.getInstance().getUid());
            // Needs wxLoginInfo from the LoginBean event; this method is only reached from that
            // event handler.
            map.put("unionid", wxLoginInfo.unionId);
            checkingBound = true;
            ApiClient.getInstance().sendRequest(317, map, new JsonResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            checkingBound = false;
                            LoadingDialog.dismissLoading();
                            try {
                                int errno = response.getInt("error");
                                if (errno == 0) {
                                    JSONObject data = response.getJSONObject("data");

                                    int userBound = data.getInt("user_bound");
                                    int weixinBound = data.getInt("weixin_bound");
                                    int weixinUsed = data.getInt("weixin_used");

                                    // Already bound on the server: the local account is marked
                                    // with weixinPass 1 and saved, so isWeixinBound can pass next
                                    // time, and the mini program opens at once.
                                    if(userBound == 1){ //账号已绑定微信
                                        UserAccount account = AccountManager.getInstance().getAccount();
                                        account.weixinPass = 1;
                                        AccountManager.getInstance().saveAccount(account);

                                        launchMiniProgram();
                                    } else {
                                        // The WeChat account is in use: if it is bound to another
                                        // account only a toast is shown; if it is not, a
                                        // confirmation dialog must be accepted before binding.
                                        if(weixinUsed == 1){ //该微信号已被使用
                                            if(weixinBound == 1){
                                                ToastUtil.showMessage("该微信号已绑定其他账号");
                                            } else {
                                                BindWeixinAttentionDialog dialog = new BindWeixinAttentionDialog(activity, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        bindWeixinAccount();
                                                    }
                                                });
                                                dialog.show();
                                            }
                                        } else {
                                            bindWeixinAccount();
                                        }
                                    }
                                    Log.i("tracker", "Track Share Success data:" + response);
                                } else {
                                    Log.i("tracker", "Track 11111 Fail");
                                }
                            } catch (Exception e) {
                            	DebugLog.logError(e.getMessage());
                                Log.i("tracker", "Track 22222 Fail");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,

                                              Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            checkingBound = false;
                            LoadingDialog.dismissLoading();
                            Log.i("tracker", "Track 333333 Fail");
                        }
                    }
            );
        }
    }

    // 将授权得到的微信账号绑定到当前账号
    private void bindWeixinAccount(){
        // The binding flag prevents duplicate bind requests, for example from repeated dialog
        // confirms, and both callbacks reset it.
        if (!binding) {
            binding = true;
            LoadingDialog.showLoading(this);
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("uid", AccountManager.getInstance().getUid());
            map.put("unionid", wxLoginInfo.unionId);
            map.put("avatar", wxLoginInfo.avatarUrl);
            map.put("nickname", wxLoginInfo.nickname);
            ApiClient.getInstance().sendRequest(318, map, new JsonResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            super.onSuccess(statusCode, headers, response);
                            LoadingDialog.dismissLoading();
                            binding = false;
                            try {
                                int errno = response.getInt("error");
                                if (errno == 0) {
                                    // After a successful bind, the user is asked to tap again. The
                                    // mini program does not open here; the next tap finds the
                                    // account bound.
                                    ToastUtil.showToast("绑定成功，再次点击链接到小程序", true);
                                    UserAccount account = AccountManager.getInstance().getAccount();
                                    account.weixinPass = 1;
                                    AccountManager.getInstance().saveAccount(account);

                                    Log.i("tracker", "Track Share Success data:" + response);
                                } else {
                                    ToastUtil.showMessage("网络连接失败，请检查网络");
                                    Log.i("tracker", "Track 11111 Fail");
                                }
                            } catch (Exception e) {
                            	DebugLog.logError(e.getMessage());
                                ToastUtil.showMessage("网络连接失败，请检查网络");
                                Log.i("tracker", "Track 22222 Fail");
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers,

                                              Throwable throwable, JSONObject errorResponse) {
                            super.onFailure(statusCode, headers, throwable, errorResponse);
                            LoadingDialog.dismissLoading();
                            binding = false;
                            ToastUtil.showMessage("网络连接失败，请检查网络");
                            Log.i("tracker", "Track 333333 Fail");
                        }
                    }
            );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Two back presses within 3000 ms go home. For example, a press at time t shows the toast,
        // another at t + 1500 goes home, and one at t + 3500 shows the toast again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            long current = System.currentTimeMillis();
            if (current - lastBackPressTime > 3000){
                ToastUtil.showMessage(R.string.back_exit_toast);
                lastBackPressTime = current;
            } else {
                MainNavigator.goHome(this);
            }
            // The key is always consumed, so the default back handling never finishes this
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_btn_1:
            case R.id.rl_btn_2:
            case R.id.rl_btn_3:
            case R.id.rl_btn_4:
                // The bottom tabs share one handler, and MainNavigator chooses the page from the
                // clicked view id.
                MainNavigator.openTab(this, v.getId());
                break;
            case R.id.rl_move: {
                Intent intent = new Intent(this, MoveActivity2.class);
                startActivity(intent);
                break;
            }
            case R.id.rl_card:{
                Intent intent = new Intent(this, RiceCardActivity2.class);
                startActivity(intent);
                break;}
            case R.id.rl_know:
                startActivity(new Intent(this, RiceKnowActivity2.class));
                break;
            case R.id.rl_chat:
                startActivity(new Intent(this, RiceChatActivity.class));
                break;

            case R.id.rl_get_rice:
            case R.id.rl_parenter:
                startActivity(new Intent(this, RicePartnerActivity.class));
                break;

            case R.id.ll_invite_friend:
                // Special users are sent to registration instead of the invite page, and the
                // mini-program entry below does the same.
                if (AccountManager.getInstance().isSpecialUser()) {
                    Intent intent = new Intent(this, RegisterActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, InvitePartnerActivity.class);
                    startActivity(intent);
                }
                break;

            case R.id.rl_top: {
                // Needs a loaded topic list, which refreshTreeHoleList marks by a non-zero topic
                // id. It opens the main topic page with its share fields.
                if (treeHoleEmpty){
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                } else {
                    Intent intent = new Intent(this, BannerWebViewActivity.class);
                    intent.putExtra("share_title", treeHole.mainShare.title);
                    intent.putExtra("share_summary", treeHole.mainShare.summary);
                    intent.putExtra("share_img_url", treeHole.mainShare.imgUrl);
                    intent.putExtra("share_url", treeHole.mainShare.url);
                    intent.putExtra("share_weibo_summary", treeHole.mainShare.weiboSummary);
                    intent.putExtra("share_weibo_img_url", treeHole.mainShare.imgUrlWeibo);
                    intent.putExtra("has_comment", false);
                    intent.putExtra("has_show_tree_hole_help", PrefsUtil.getBoolean2("tree_hole", "has_show_tree_hole_help", false));
                    intent.putExtra("web_url", treeHole.mainUrl);
                    startActivity(intent);
                }
                break;
            }
            case R.id.rl_mini:
                if (AccountManager.getInstance().isSpecialUser()) {
                    Intent intent = new Intent(activity, RegisterActivity.class);
                    startActivity(intent);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                } else {
                    onMiniProgramClick();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Zero transition animations make switching back to this tab instant. The unread counts
        // are requested again before the red dots are refreshed.
        overridePendingTransition(0,0);
        UnreadManager.getInstance().fetchUnreadCounts();
        updateMoveRedDot();
        updateUpdateRedDot();
    }

    @Override
    public void onResume(){
        // When MainNavigator has a home exit pending, the welcome screen is opened first.
        if (MainNavigator.homeExitPending){
            MainNavigator.openWelcome(this);
        }
        // On the first resume onCreate has registered already; EventBus 2.4 throws on a second register.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateUpdateRedDot();
        updateMoveRedDot();

        if (created) {
            // Refetch rules: more than ten minutes since the last fetch, or a different account
            // than the last fetch, or the last fetch was before today. For example, a fetch at
            // 23:58 and a resume at 00:03 is only five minutes apart but still refetches.
            if (System.currentTimeMillis() - lastRefreshTime > REFRESH_INTERVAL) {
                fetchRiceCardData();
            } else {
                if(!TextUtils.equals(PrefsUtil.getString2(TREE_HOLE_PREFS, KEY_LAST_REFRESH_UUID, ""), com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().getUidMd5())) {
                    fetchRiceCardData();
                } else if (! AppUtils.isToday(lastRefreshTime)) {
                    fetchRiceCardData();
                }
            }
        }
        // Committed on every resume, so the rice guide counts as shown once this page has
        // appeared.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("has_show_guide_rice", true).commit();
        if (viewsInitialized){
            // Status is requested again on every resume once views exist, including the first
            // resume right after onCreate's own request.
            fetchShareInfo();
        }
        super.onResume();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Subscription ends while paused, so step, login and message events are not delivered
        // until onResume registers again.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Re-renders from the stored status, so the steps row picks up new counts without a network
     * call.
     */
    public void onEventMainThread(com.dalmetia.ricedonate.fetchrice.step.StepReserved event) {
        renderStatus(riceStatus);
    }

    public void onEventMainThread(com.dalmetia.ricedonate.login.LoginBean bean) {
        // Stores the WeChat login result that checkWeixinBinding and bindWeixinAccount read for
        // the unionid, avatar and nickname.
        wxLoginInfo = bean;
        Log.e("wxlogin", "fetch");
        checkWeixinBinding();
    }

    /**
     * A pushed message can change both unread indicators, so both dots are recomputed.
     */
    public void onEventMainThread(com.dalmetia.ricedonate.message.pullmsg.PullMessage event){
        updateMoveRedDot();
        updateUpdateRedDot();
    }

}
