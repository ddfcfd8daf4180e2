/*
 * Runs the daily wake-up check-in screen: it loads the user's attendance card from the server,
 * draws the clock, the weekly plot and the streak figures, and lets the user press a card button
 * to check in. Network callbacks never touch views; they post numbered messages to
 * RiceCardHandler, which updates riceCardData and the UI on the main thread. A check-in press
 * plays a scale-down and scale-up animation and then calls punchCard. On success the button
 * collapses, local data is patched and the morning card slides in. The morning card can be opened
 * as a Dialog that supports liking and opening the contributor's profile through loadSharedCard.
 * Share events from EventBus open the share screen or upload statistics.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard2;

import de.greenrobot.event.EventBus;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.fetchrice.model.MainNavigator;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ObserveScrollView;
import com.dalmetia.ricedonate.framework.widgets.DebugToast;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.SlideAnimation;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.AnchoredGuideDialog;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.FetchriceConsDayDialog2;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.roundbackground.RoundRelativeLayout;
import com.dalmetia.ricedonate.framework.widgets.showimage.ShowImageActivity;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.main.page.FetchRicePage;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareBean;
import com.dalmetia.ricedonate.share.helper.ShareTypeEvent;
import com.dalmetia.ricedonate.share.helper.SocialShare;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONObject;

public class RiceCardActivity2 extends MBaseActivity implements View.OnClickListener {

    /**
     * Created in onCreate after the first loadCardData request is sent; every network callback
     * checks it for null before posting, and it carries all message codes used below.
     */
    private RiceCardHandler handler;

    /**
     * Four control values for each easing curve, passed to CubicBezier to produce keyframes:
     * pressCurve is used for the press and release scaling and the hook fade-in, expandCurve for
     * the button collapse, and fadeCurve for the final shrink-and-fade.
     */
    private static float[] pressCurve = {0.33f, 0.2f, 0.58f, 1.0f};
    private static float[] expandCurve = {0.4f, 0.8f, 0.74f, 1.0f};
    private static float[] fadeCurve = {0.42f, 0.0f, 1.0f, 1.0f};

    private TextView timeHourText;
    private TextView timeMinText;
    private View timeDotView;
    private TextView todayTimeText;
    private AsyncImageView cardBgImage;

    private TextView avgTimeText;
    private TextView earliestTimeText;
    private TextView latestTimeText;
    /**
     * One label per weekday column under the plot; index dayOfWeek - 1 is today's label, so
     * dayOfWeek must be 1 to 7.
     */
    private TextView[] plotTexts = new TextView[7];
    private RiceCardPlotView2 plotView;

    private ObserveScrollView scrollView;

    private View loadingBlankView;

    // card color
    private View topBackgroundView;
    private RoundRelativeLayout cardBtnProspect;
    private View cardBtnShadow;

    private View cardView;
    private View cardBtnView;
    private View cardWordView;
    private View cardWordText;
    private View cardHookView;

    private MorningCardDialog morningCardDialog;

    private View morningCardView;
    private View morningCardContent;
    /**
     * Prefs key for the morning card's opened flag; showMorningCard replaces it with a key for one
     * user and one day, and the morning card click writes whichever value it holds at that moment.
     */
    private String morningCardKey = "morning_card";
    private View morningCardBackground;
    private TextView morningTimeText;
    private TextView morningWordText;
    private ImageView morningCardIcon;

    private View commTitleView;
    private View headView;
    private View bodyFootView;
    private TextView consWordText;
    private TextView consTimesText;
    private TextView consAnswerText;
    private View cardBlankView;
    private View consDotView;

    private View firstHelpView;

    /**
     * Set only by message 1 and then patched in place by message 26 after a check-in;
     * refreshCardUi and the like button read it without null checks, so they rely on a successful
     * load having happened first.
     */
    private RiceCardData riceCardData = null;

    /**
     * Starts as a dp figure and is replaced with the pixel value of 212dp in initViews;
     * adjustTopSpacer treats it as pixels.
     */
    private int topSpacerHeight = 212;
    private View webLoadFailView;

    /**
     * True while playCardCollapse runs, so refreshCardUi does not hide cardView before the fade
     * finishes; the final fade's end listener hides the card and clears the flag.
     */
    private boolean isHiding = false;
    /**
     * Allows one finger release to trigger a check-in; it is cleared on release and restored only
     * by message 27, so after a successful check-in the button cannot fire again.
     */
    private boolean canPress = true;
    /**
     * pressEnded and pressStarted together gate releaseCard: one is set when the finger lifts, the
     * other when the 150 ms press-down animation ends, and the release animation runs only when
     * both are true.
     */
    private boolean pressEnded = false;
    private boolean pressStarted = false;

    /**
     * Receives results on the main thread: 1 and 2 are card load success and failure, 14 and 15
     * are profile load success and failure, 26 and 27 are check-in success and failure, 157 is a
     * clock tick and 158 shows a delayed toast.
     */
    private class RiceCardHandler extends Handler {
        private WeakReference<RiceCardActivity2> activityRef;

        RiceCardHandler(RiceCardActivity2 activity1) {
            activityRef = new WeakReference<RiceCardActivity2>(activity1);
        }

        @Override
        public void handleMessage(Message msg) {
            // Handling stops if the weakly referenced activity has been collected; the cases below
            // still reach the outer instance's fields directly.
            if (activityRef.get() == null) {
                return;
            }

            switch (msg.what) {
                case 1:
                    LoadingDialog.dismissLoading();
                    loadingBlankView.setVisibility(View.GONE);
                    // Replaces the whole data object with the parsed server result before
                    // redrawing; the loading placeholder is hidden first so the drawn card shows.
                    riceCardData = (RiceCardData) msg.obj;
                    refreshCardUi();

                    break;

                case 2:
                    LoadingDialog.dismissLoading();
                    webLoadFailView.setVisibility(View.VISIBLE);

                    ErrorHandler.showError(activity, msg.arg1);
                    break;

                case 14:
                    LoadingDialog.dismissLoading();

                    // Only a parsed UserProfile opens the profile page; the object is handed over
                    // through DataCache and only its integer id goes into the Intent extra.
                    if (msg.obj != null && msg.obj instanceof UserProfile) {
                        Intent intent = new Intent(activity, UserMainActivity.class);
                        int id = DataCache.getInstance().put(msg.obj);
                        intent.putExtra("intent_key_datacache_id", id);

                        startActivity(intent);
                    }

                    break;

                case 15:
                    LoadingDialog.dismissLoading();

                    ErrorHandler.showError(activity, msg.arg1);
                    break;

                case 26:
                    LoadingDialog.dismissLoading();

                    // Before the result is read, the success path resets ProgramState, schedules
                    // both background pulls and stores the current time under the wake_up_silence
                    // and rice_card prefs, with is_first_pull set to 0.
                    ProgramState.reset();

                    PullAlarmScheduler.scheduleBackLongPull(DonateApplication
                                    .getInstance().getApplicationContext());
                    PullAlarmScheduler.scheduleBackShortPull(DonateApplication
                                    .getInstance().getApplicationContext());
                    PrefsUtil.putLong2("wake_up_silence", "back_short_time",
                            System.currentTimeMillis());
                    PrefsUtil.putLong2("wake_up_silence", "back_long_time",
                            System.currentTimeMillis());

                    PrefsUtil.putInt2("rice_card", "is_first_pull", 0);
                    PrefsUtil.putLong2("rice_card", "last_card_time", System.currentTimeMillis());

                    CardResult result = (CardResult) msg.obj;

                    // Starts the button collapse chain, whose stages add up to 1050 ms: 300 ms
                    // collapse, 250 ms hook fade-in, 250 ms start delay and 250 ms fade. The toast
                    // delay below and the morning card's start offset use the same 1050 ms.
                    playCardCollapse();

                    // The toast reports the awarded rice count; status 1 and 2 append a remark,
                    // status 0 prepends a greeting, and any other status leaves the plain count.
                    String toastText = "获得 " + result.rice + " 粒米";
                    if (result.status == 1) {
                        toastText += "，今天打卡有点早哦";
                    } else if (result.status == 2) {
                        toastText += "，今天起晚了哦";
                    } else if (result.status == 0) {
                        toastText = "早上好！" + toastText;
                    }

                    if (handler != null) {
                        Message hmsg = handler.obtainMessage(158);
                        hmsg.obj = toastText;
                        handler.sendMessageDelayed(hmsg, 1050);
                    } else {
                        ToastUtil.showToast(toastText, true);
                    }

                    // update dailySeconds
                    try {
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.SECOND, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.MILLISECOND, 0);
                        riceCardData.attendTimes.put(riceCardData.dayOfWeek - 1,
                                (System.currentTimeMillis() - cal.getTimeInMillis()) / 1000);
                        riceCardData = RiceCardData.applyAttendTimes(riceCardData.attendTimes, riceCardData);
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                    }

                    // Updates the local copy to match the server without reloading: marks today
                    // checked in, adds one to the streak and the total, and stores the returned
                    // morning card, which may be null.
                    riceCardData.getupToday = 1;
                    riceCardData.consecutiveDays++;
                    riceCardData.total++;
                    riceCardData.morningCard = result.blessCard;
                    if (result.blessCard == null) {
                        morningCardView.setVisibility(View.GONE);
                        refreshCardUi();
                    } else {
                        // When a card is returned, refreshCardUi runs when the slide-in starts,
                        // 1050 ms later, instead of right away.
                        animateMorningCardIn(result.blessCard);
                    }

                    break;

                case 27:
                    LoadingDialog.dismissLoading();
                    // Re-enables the button so the user can retry after a failed check-in; arg1 is
                    // the server error code, or 0 when the request failed or the response could
                    // not be parsed.
                    canPress = true;

                    ErrorHandler.showError(activity, msg.arg1);
                    break;

                // Drives the clock's blinking dot: once today is checked in, the dot is left
                // visible and no further tick is scheduled; otherwise the time is redrawn and the
                // next tick is queued 500 ms later with the parity flipped.
                case 157:
                    if (riceCardData.getupToday == 1) {
                        updateClock(lastTimeTick, 0);
                    } else {
                        updateClock(lastTimeTick, msg.arg1);
                        scheduleClockTick(lastTimeTick + 500, msg.arg1 + 1, 500);
                    }

                    break;

                case 158:
                    ToastUtil.showToast(msg.obj + "", true);

                    break;
            }
        }
    }

    /**
     * Time used for the clock display, advanced by 500 ms per tick from the moment refreshCardUi
     * started the chain instead of being read again from the system clock.
     */
    private long lastTimeTick;
    /**
     * Redraws the hour and minute from nowTime and shows the colon dot only when ticks is 0, so
     * alternating 0 and 1 makes it blink. The minute is zero-padded and the hour is not, e.g. 7:05
     * shows "7" and "05".
     */
    private void updateClock(long nowTime, int ticks) {
        long now = nowTime;
        timeDotView.setVisibility(View.INVISIBLE);
        if (ticks == 0) {
            timeDotView.setVisibility(View.VISIBLE);
        }

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(now);
        String hour = "" + cal.get(Calendar.HOUR_OF_DAY);
        String min = "" + cal.get(Calendar.MINUTE);
        if (min.length() == 1) {
            min = "0" + min;
        }

        timeHourText.setText(hour);
        timeMinText.setText(min);
    }

    /**
     * Stores nowTime as the tick time and posts message 157 after delay with arg1 = tick % 2.
     * Starting from tick 0, the chain shows the dot at t, hides it at t + 500 ms, shows it at t +
     * 1000 ms, and so on.
     */
    private void scheduleClockTick(long nowTime, int tick, long delay) {
        lastTimeTick = nowTime;
        if (handler != null) {
            Message hmsg = handler.obtainMessage(157);
            hmsg.arg1 = tick % 2;

            handler.sendMessageDelayed(hmsg, delay);
        }
    }

    /**
     * Binds the dialog and sets the entry row's style from a per-user, per-day opened flag. The
     * day part is card.date divided by 86400000 ms, e.g. 172800000 gives 2; an unopened card gets
     * blue text and the base icon, an opened one gray text and the opened icon.
     */
    private void showMorningCard(MorningCardInfo card) {
        if (card == null) {
            morningCardView.setVisibility(View.GONE);
        } else {
            morningCardDialog.bindData(card);

            morningCardKey = AccountManager.getInstance().getUidMd5()
                    + "_" + (card.date / 86400000L) + "_morning_card";

            Drawable drawable;
            if (!PrefsUtil.getBoolean2("card", morningCardKey, false)) {
                morningTimeText.setTextColor(getResources().getColor(R.color.blue2));
                morningWordText.setTextColor(getResources().getColor(R.color.blue2));
                morningWordText.setText("打开今天的早安卡");
                drawable = getResources().getDrawable(R.drawable.arrow_card_morning_blue);
                morningCardIcon.setImageResource(R.drawable.icon_card_morning_base);
            } else {
                morningTimeText.setTextColor(getResources().getColor(R.color.gray4));
                morningWordText.setTextColor(getResources().getColor(R.color.gray4));
                drawable = getResources().getDrawable(R.drawable.arrow_card_morning_gray);
                morningCardIcon.setImageResource(R.drawable.icon_card_morning_opened);
                morningWordText.setText("早安卡已开启");
            }
            morningTimeText.setText(card.dateText);
            morningWordText.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

    /**
     * Redraws every card widget from riceCardData. It is called after a load, after a check-in,
     * and when the morning dialog starts closing so the opened style appears.
     */
    private void refreshCardUi() {
        RiceCardData card = riceCardData;
        timeHourText.setText("" + card.hourText);
        timeMinText.setText("" + card.minuteText);

        avgTimeText.setText("" + card.averageText);
        earliestTimeText.setText("" + card.earliestText);
        latestTimeText.setText("" + card.latestText);
        plotView.setPlotData(card.progressRatios);

        // Labels today's column and then puts a check icon above every day whose progress ratio is
        // zero or more; a negative ratio leaves that day unmarked.
        plotTexts[card.dayOfWeek - 1].setText("今天");
        for (int i=0; i<7; i++) {
            if (card.progressRatios[i] >= 0) {
                Drawable dwOk = getResources().getDrawable(R.drawable.icon_card_ok);
                plotTexts[i].setCompoundDrawablesWithIntrinsicBounds(null, dwOk, null, null);
            }
        }

        // Checked-in state shows the morning card row, hides the press button unless the collapse
        // animation is still running, and shows the streak hint dot. Not checked in starts a clock
        // tick chain at the current time and shows the button.
        if (card.getupToday == 1) {
            morningCardView.setVisibility(View.VISIBLE);
            showMorningCard(riceCardData.morningCard);

            todayTimeText.setText("今天打卡时间");
            if (!isHiding) {
                this.cardView.setVisibility(View.GONE);
            }
            cardBlankView.setVisibility(View.GONE);

            showConsDot();
        } else {
            scheduleClockTick(System.currentTimeMillis(), 0, 0);
            this.cardView.setVisibility(View.VISIBLE);
            morningCardView.setVisibility(View.GONE);
            todayTimeText.setText("" + card.attendTip);
            cardBlankView.setVisibility(View.VISIBLE);
        }

        // timeSlot 0, 1 and 2 pick a matching top gradient, button gradient, shadow and bundled
        // illustration. A non-empty remote URL then replaces the illustration, so the illus fields
        // must not be null. Any other slot only resets the top gradient.
        switch (card.timeSlot) {
            case 0:
                topBackgroundView.setBackgroundResource(R.drawable.gradient_1e88e5_to_03a9f4);
                cardBtnProspect.setGradient(Color.parseColor("#1e88e5"), Color.parseColor("#03a9f4"));
                cardBtnShadow.setBackgroundResource(R.drawable.icon_card_shadow02);

                cardBgImage.setImage(getResources().getDrawable(R.drawable.illus02));
                if (!card.illus02.equals("")) {
                    cardBgImage.setImageUrl(card.illus02);
                }
                break;

            case 1:
                topBackgroundView.setBackgroundResource(R.drawable.gradient_ff6464_to_ff8a80);
                cardBtnProspect.setGradient(Color.parseColor("#ff6464"), Color.parseColor("#ff8a80"));
                cardBtnShadow.setBackgroundResource(R.drawable.icon_card_shadow03);

                cardBgImage.setImage(getResources().getDrawable(R.drawable.illus03));
                if (!card.illus03.equals("")) {
                    cardBgImage.setImageUrl(card.illus03);
                }
                break;

            case 2:
                topBackgroundView.setBackgroundResource(R.drawable.gradient_3f51b5_to_5b6cb0);
                cardBtnProspect.setGradient(Color.parseColor("#3f51b5"), Color.parseColor("#5b6cb0"));
                cardBtnShadow.setBackgroundResource(R.drawable.icon_card_shadow01);

                cardBgImage.setImage(getResources().getDrawable(R.drawable.illus01));
                if (!card.illus01.equals("")) {
                    cardBgImage.setImageUrl(card.illus01);
                }

                break;

            default:
                topBackgroundView.setBackgroundResource(R.drawable.gradient_1e88e5_to_03a9f4);
                break;
        }

        // Streak multiplier shown beside the count: under 5 days gives 1×, 5 to 9 days gives 1.5×,
        // and 10 or more gives 2×; e.g. a 7-day streak shows 1.5×.
        consWordText.setText("已连续打卡 " + card.consecutiveDays + " 天");
        String timeVal = "1×";
        if (card.consecutiveDays < 5) {
            timeVal = "1×";
        } else if (card.consecutiveDays >= 5 && card.consecutiveDays < 10) {
            timeVal = "1.5×";
        } else if (card.consecutiveDays >= 10) {
            timeVal = "2×";
        }

        consTimesText.setText(timeVal);

        consAnswerText.setText("累计打卡 " + card.total + " 天");
    }

    /**
     * Shows the dialog and then animates both halves: the activity's dim background fades in over
     * 300 ms while the dialog's content slides up from a full screen height below.
     */
    private void showMorningDialog() {
        morningCardDialog.show();

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);

        morningCardBackground.setVisibility(View.VISIBLE);
        morningCardContent.setVisibility(View.VISIBLE);

        AlphaAnimation alphaAnim = new AlphaAnimation(0, 1);
        alphaAnim.setDuration(300);

        TranslateAnimation animation = new TranslateAnimation(0, 0, metric.heightPixels, 0);
        animation.setDuration(300);
        animation.setInterpolator(new AccelerateInterpolator());

        morningCardBackground.startAnimation(alphaAnim);
        morningCardContent.startAnimation(animation);
    }

    /**
     * Reverses showMorningDialog in 200 ms; the dialog is dismissed only when the slide ends, so
     * the views stay visible while they animate.
     */
    private void hideMorningDialog() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metric = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metric);

        AlphaAnimation alphaAnim = new AlphaAnimation(1, 0);
        alphaAnim.setDuration(200);

        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, metric.heightPixels);
        animation.setDuration(200);
        animation.setInterpolator(new AccelerateInterpolator());

        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation anim) {
                morningCardContent.setVisibility(View.GONE);
                morningCardBackground.setVisibility(View.GONE);
                morningCardDialog.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation anim) {

            }

            @Override
            public void onAnimationStart(Animation anim) {
                // Redrawing when the close starts lets the entry row switch to its opened style,
                // because the click handler has already stored the opened flag.
                refreshCardUi();
            }
        });

        morningCardContent.startAnimation(animation);
        morningCardBackground.startAnimation(alphaAnim);
    }

    /**
     * Sends statistics request 1702 with the share channel name; the result is not acted on, and a
     * failure is only logged.
     */
    private void uploadStatistics(String channelName) {
        HashMap<String,String> query = new HashMap<String,String>();

        query.put("module", "rice_daily");
        query.put("s_sc", channelName);
        query.put("uid", AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(1702, query,
                new JsonResponseHandler() {

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable error,
                            JSONObject response) {
                        super.onFailure(status, headers, error, response);

                        Log.i("xiaoming", "Track Statistics upload Fail");
                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject response) {
                        super.onSuccess(status, headers, response);
                        try {
                            response.getInt("error");

                        } catch (Exception e) {
                        }
                    }
                });
    }

    /**
     * Looks up every view used elsewhere and installs listeners. It must run before showFirstHelp,
     * loadCardData and any handler message, because those use these fields without null checks.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.title)).setText("米早起");
        findViewById(R.id.btn_back).setOnClickListener(this);

        loadingBlankView = findViewById(R.id.tv_loading_blank);

        timeHourText = (TextView) findViewById(R.id.tv_time_hour);
        timeMinText = (TextView) findViewById(R.id.tv_time_min);
        timeDotView = findViewById(R.id.iv_time_dot);

        todayTimeText = (TextView) findViewById(R.id.tv_today_time);
        cardBgImage = (AsyncImageView) findViewById(R.id.av_card_bg);

        avgTimeText = (TextView) findViewById(R.id.tv_avg_time);
        earliestTimeText = (TextView) findViewById(R.id.tv_earliest_time);
        latestTimeText = (TextView) findViewById(R.id.tv_lastest_time);

        plotView = (RiceCardPlotView2) findViewById(R.id.ricecard_plot);
        plotTexts[0] = (TextView) findViewById(R.id.tv_plot_0);
        plotTexts[1] = (TextView) findViewById(R.id.tv_plot_1);
        plotTexts[2] = (TextView) findViewById(R.id.tv_plot_2);
        plotTexts[3] = (TextView) findViewById(R.id.tv_plot_3);
        plotTexts[4] = (TextView) findViewById(R.id.tv_plot_4);
        plotTexts[5] = (TextView) findViewById(R.id.tv_plot_5);
        plotTexts[6] = (TextView) findViewById(R.id.tv_plot_6);

        cardView = findViewById(R.id.rl_card);
        // ACTION_DOWN always starts the press-down animation. The first UP or CANCEL while
        // canPress is true marks the finger as lifted, and releaseCard then continues only if the
        // press-down has also finished. Returning true keeps the gesture's later events coming to
        // this view.
        cardView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressCard();
                        break;

                    case MotionEvent.ACTION_UP:
                        if (canPress) {
                            canPress = false;
                            pressEnded = true;
                            releaseCard();
                        }
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        if (canPress) {
                            canPress = false;
                            pressEnded = true;
                            releaseCard();
                        }
                        break;
                }

                return true;
            }
        });

        cardBtnView = findViewById(R.id.rl_card_btn);
        cardBtnProspect = (RoundRelativeLayout) findViewById(R.id.rl_card_btn_prospect);
        cardBtnShadow = findViewById(R.id.rl_card_btn_shadow);
        cardWordView = findViewById(R.id.rl_card_word);
        cardWordText = findViewById(R.id.tv_card_word);
        cardHookView = findViewById(R.id.iv_card_hook);

        topBackgroundView = findViewById(R.id.tv_top_background);
        // Converts the 212dp spacer height to pixels for the current density; adjustTopSpacer
        // shrinks from this value.
        topSpacerHeight = DensityUtil.dpToPx(212);

        scrollView = (ObserveScrollView) findViewById(R.id.sv);
        scrollView.setScrollListener(new ObserveScrollView.ScrollListener() {
            @Override
            public void onScrolled(int l, int t, int oldl, int oldt) {
                adjustTopSpacer(t);
            }
        });

        morningCardView = findViewById(R.id.sv_morning_card);
        findViewById(R.id.rl_morning_card).setOnClickListener(this);

        morningCardDialog = new MorningCardDialog(this);
        // The dialog content is found in the dialog's own layout, while the dim background belongs
        // to the activity layout; show and hide animate both.
        morningCardContent = morningCardDialog.findViewById(R.id.rl_morning_card_dialog);
        morningCardBackground = findViewById(R.id.morning_card_background);
        morningTimeText = (TextView) findViewById(R.id.tv_morning_time);
        morningWordText = (TextView) findViewById(R.id.tv_morning_word);
        morningCardIcon = (ImageView) findViewById(R.id.iv_morning_card);

        commTitleView = findViewById(R.id.rl_comm_title);
        headView = findViewById(R.id.rl_head);
        bodyFootView = findViewById(R.id.rl_body_and_foot);

        consWordText = (TextView) findViewById(R.id.tv_cons_word);
        consTimesText = (TextView) findViewById(R.id.tv_cons_times);
        consAnswerText = (TextView) findViewById(R.id.tv_cons_answar);
        cardBlankView = findViewById(R.id.tv_card_blank);
        consTimesText.setOnClickListener(this);

        consDotView = findViewById(R.id.iv_dot);
        consDotView.setVisibility(View.INVISIBLE);

        webLoadFailView = (LinearLayout) findViewById(R.id.ll_webload_fail);
        findViewById(R.id.tv_click_try_again_webload).setOnClickListener(this);
    }

    /**
     * Shrinks the colored header as the page scrolls, never below 48dp. At density 2, 212dp is 424
     * px: a scroll of 300 gives 124 px, and a scroll of 400 gives 24 px, which is raised to the 96
     * px minimum.
     */
    private void adjustTopSpacer(int scrolly) {
        int minHeight = DensityUtil.dpToPx(48);
        int adjusted = topSpacerHeight - scrolly;
        int newHeight = adjusted >= minHeight ? adjusted : minHeight;

        topBackgroundView.getLayoutParams().height = newHeight;
        topBackgroundView.requestLayout();
    }

    /**
     * Scales the button and its label to 95% over 150 ms. When it finishes it sets pressStarted
     * and tries releaseCard, which only proceeds if the finger is already up; otherwise the touch
     * listener's call will do it.
     */
    private void pressCard() {
        ObjectAnimator scaleBtnX = ObjectAnimator.ofFloat(cardBtnView, "scaleX",
                CubicBezier.sampleCurve(pressCurve, 1.0f, 0.95f));
        ObjectAnimator scaleBtnY = ObjectAnimator.ofFloat(cardBtnView, "scaleY",
                CubicBezier.sampleCurve(pressCurve, 1.0f, 0.95f));

        ObjectAnimator scaleTextX = ObjectAnimator.ofFloat(cardWordView, "scaleX",
                CubicBezier.sampleCurve(pressCurve, 1.0f, 0.95f));
        ObjectAnimator scaleTextY = ObjectAnimator.ofFloat(cardWordView, "scaleY",
                CubicBezier.sampleCurve(pressCurve, 1.0f, 0.95f));

        AnimatorSet fetchScale = new AnimatorSet();
        fetchScale.play(scaleBtnX).with(scaleBtnY).with(scaleTextX).with(scaleTextY);
        fetchScale.setDuration(150);
        fetchScale.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                pressStarted = true;
                releaseCard();
            }
        });
        fetchScale.start();
    }

    /**
     * Scales the button back to full size over 200 ms. The X-scale animator's end listener starts
     * the network check-in and clears both flags, so each press that completes both halves sends
     * exactly one request.
     */
    private void releaseCard() {
        // runs only once both the press-down animation and the finger release have happened
        if (pressEnded && pressStarted) {
            ObjectAnimator scaleBtnX = ObjectAnimator.ofFloat(cardBtnView, "scaleX",
                    CubicBezier.sampleCurve(pressCurve, 0.95f, 1.0f));
            scaleBtnX.addListener(new AnimatorListenerAdapter() {
                public void onAnimationEnd(Animator animation) {
                    punchCard();

                    pressEnded = false;
                    pressStarted = false;
                }
            });

            ObjectAnimator scaleBtnY = ObjectAnimator.ofFloat(cardBtnView, "scaleY",
                    CubicBezier.sampleCurve(pressCurve, 0.95f, 1.0f));

            ObjectAnimator scaleTextX = ObjectAnimator.ofFloat(cardWordView, "scaleX",
                    CubicBezier.sampleCurve(pressCurve, 0.95f, 1.0f));
            ObjectAnimator scaleTextY = ObjectAnimator.ofFloat(cardWordView, "scaleY",
                    CubicBezier.sampleCurve(pressCurve, 0.95f, 1.0f));

            AnimatorSet fetchScale = new AnimatorSet();
            fetchScale.playTogether(scaleBtnX, scaleBtnY, scaleTextX, scaleTextY);
            fetchScale.setDuration(200);

            fetchScale.start();
        }
    }

    /**
     * Plays the check-in success animation as a chain: width collapse and label fade, then the
     * hook fades in, then the button and label shrink and fade, then the card is hidden. The
     * scaleX keyframes go from 1 to 1, so the animators serve as clocks for the width update
     * listeners.
     */
    private void playCardCollapse() {
        isHiding = true;

        ObjectAnimator anim = ObjectAnimator.ofFloat(cardBtnProspect, "scaleX",
                CubicBezier.sampleCurve(expandCurve, 1.0f, 1.0f));
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The button's layout width is set on every frame to 279dp times the value
                // CubicBezier.cubicBezierY returns for the animator's current fraction, with 1.0
                // and 0.1577061 as its end arguments.
                float bezierVal = CubicBezier.cubicBezierY(expandCurve,
                        1.0f, 0.1577061f, valueAnimator.getAnimatedFraction());
                cardBtnProspect.getLayoutParams().width =
                        (int)(bezierVal * DensityUtil.dpToPx(279));
                cardBtnProspect.requestLayout();
            }
        });

        ObjectAnimator anim2 = ObjectAnimator.ofFloat(cardBtnShadow, "scaleX",
                CubicBezier.sampleCurve(expandCurve, 1.0f, 1.0f));
        anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                // The shadow follows the same pattern against 297dp with its own end value, so it
                // narrows along with the button.
                float bezierVal = CubicBezier.cubicBezierY(expandCurve,
                        1.0f, 0.20735785f, valueAnimator.getAnimatedFraction());
                cardBtnShadow.getLayoutParams().width =
                        (int)(bezierVal * DensityUtil.dpToPx(297));
                cardBtnShadow.requestLayout();
            }
        });

        ObjectAnimator fadeImgX = ObjectAnimator.ofFloat(cardBtnView, "scaleX",
                CubicBezier.sampleCurve(fadeCurve, 1.0f, 0.0f));
        ObjectAnimator fadeImgY = ObjectAnimator.ofFloat(cardBtnView, "scaleY",
                CubicBezier.sampleCurve(fadeCurve, 1.0f, 0.0f));
        ObjectAnimator fadeImgAlpha = ObjectAnimator.ofFloat(cardBtnView, "alpha",
                CubicBezier.sampleCurve(fadeCurve, 1.0f, 0.0f));
        ObjectAnimator fadeTextX = ObjectAnimator.ofFloat(cardWordView, "scaleX",
                CubicBezier.sampleCurve(fadeCurve, 1.0f, 0.0f));
        ObjectAnimator fadeTextY = ObjectAnimator.ofFloat(cardWordView, "scaleY",
                CubicBezier.sampleCurve(fadeCurve, 1.0f, 0.0f));
        ObjectAnimator fadeTextAlpha = ObjectAnimator.ofFloat(cardWordView, "alpha",
                CubicBezier.sampleCurve(fadeCurve, 1.0f, 0.0f));

        final AnimatorSet fetchFade = new AnimatorSet();
        fetchFade.setDuration(250);
        fetchFade.playTogether(fadeImgX, fadeImgY, fadeTextX, fadeTextY, fadeImgAlpha, fadeTextAlpha);
        // The 250 ms start delay holds the check hook on screen before the button fades out.
        fetchFade.setStartDelay(250);
        fetchFade.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                cardView.setVisibility(View.GONE);

                isHiding = false;
            }
        });

        final ObjectAnimator showHook = ObjectAnimator.ofFloat(cardHookView, "alpha",
                CubicBezier.sampleCurve(pressCurve, 0.0f, 1.0f));
        showHook.setDuration(250);
        showHook.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animator) {
                cardHookView.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(Animator animator) {
                fetchFade.start();
            }
        });

        ObjectAnimator cardWordAnim = ObjectAnimator.ofFloat(cardWordText, "alpha",
                CubicBezier.sampleCurve(expandCurve, 1.0f, 0.0f));
        cardWordAnim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                // Starting the hook from the label fade's end listener, rather than putting it in
                // the set, makes the stages run one after another.
                showHook.start();
            }
        });

        AnimatorSet fetchCollapse2 = new AnimatorSet();
        fetchCollapse2.playTogether(anim, anim2, cardWordAnim);
        fetchCollapse2.setDuration(300);

        fetchCollapse2.start();
    }

    /**
     * Shows the help overlay only on the first visit; the flag is cleared before the overlay is
     * shown, so leaving the screen without tapping OK still counts as seen.
     */
    private void showFirstHelp() {
        if (PrefsUtil.getBoolean2("card", "is_first_help", true)) {
            PrefsUtil.putBoolean2("card", "is_first_help", false);
            firstHelpView = findViewById(R.id.rl_first_help);
            firstHelpView.setVisibility(View.VISIBLE);
            findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideFirstHelp();
                }
            });
        }
    }

    private void hideFirstHelp() {
        // Slides the help overlay from its current height to 0 over 300 ms; fill-after keeps the
        // collapsed state until the end listener sets it GONE.
        final SlideAnimation anim = new SlideAnimation(
                firstHelpView, firstHelpView.getHeight(), 0, 300);
        anim.setFillAfter(true);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                firstHelpView.setVisibility(View.GONE);
            }
        });

        firstHelpView.startAnimation(anim);
    }

    /**
     * Shows the streak hint dot until the multiplier tip is opened once; onClick clears the flag
     * and hides the dot.
     */
    private void showConsDot() {
        if (PrefsUtil.getBoolean2("card", "is_first_cons_dot", true)) {
            consDotView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Full-screen morning card view. Its fields are bound once in the constructor; bindData fills
     * them each time the entry row is refreshed, and the like and contributor clicks read and
     * change riceCardData.morningCard.
     */
    private class MorningCardDialog extends Dialog {
        public TextView dateText;
        public TextView sourceText;
        public TextView contentText;

        public TextView tagText;
        public ImageView likeIcon;
        public TextView likeCountText;

        public AsyncImageView cardImage;
        public AsyncImageView contributeHead;
        public TextView contributeName;
        public TextView contributeIntro;

        public View guideView;

        public MorningCardDialog(Context context) {
            super(context, R.style.MorningCardDialog);

            setContentView(R.layout.ricecard_morning_card);

            findViewById(R.id.iv_morning_card_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    hideMorningDialog();
                }
            });

            // Covers dismissal that bypasses hideMorningDialog, such as the back key, by hiding
            // the activity's dim background too.
            setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    morningCardBackground.setVisibility(View.GONE);
                }
            });

            bindViews();
        }

        private void bindViews() {
            dateText = (TextView) findViewById(R.id.tv_morning_card_date);
            sourceText = (TextView) findViewById(R.id.tv_morning_card_name);
            contentText = (TextView) findViewById(R.id.tv_morning_card_content);

            tagText = (TextView) findViewById(R.id.tv_morning_card_tag);
            likeIcon = (ImageView) findViewById(R.id.iv_like);
            likeCountText = (TextView) findViewById(R.id.tv_like);

            cardImage = (AsyncImageView) findViewById(R.id.av_morning_card_image);
            contributeHead = (AsyncImageView) findViewById(R.id.iv_contribute_head);
            contributeName = (TextView) findViewById(R.id.tv_contribute_name);
            contributeIntro = (TextView) findViewById(R.id.tv_contribute_intro);

            guideView = findViewById(R.id.rl_guide);

            findViewById(R.id.rl_like).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // likeState -1 disables liking. Otherwise it toggles between 1 and 0. The
                    // count and icon change at once without waiting for the server, and unliking
                    // calls reportCardLike while liking calls fetchContributionCard.
                    if (riceCardData.morningCard.likeState != -1) {
                        if (riceCardData.morningCard.likeState == 1) {
                            reportCardLike(riceCardData.morningCard.thumbId);

                            riceCardData.morningCard.likeCount --;
                            riceCardData.morningCard.likeState = 0;

                            likeCountText.setText("" + riceCardData.morningCard.likeCount);
                            likeIcon.setImageResource(R.drawable.ic_message_heat_gray);

                        } else {
                            fetchContributionCard(riceCardData.morningCard.thumbId);

                            riceCardData.morningCard.likeCount ++;
                            riceCardData.morningCard.likeState = 1;

                            likeCountText.setText("" + riceCardData.morningCard.likeCount);
                            likeIcon.setImageResource(R.drawable.ic_message_heat_red);
                        }
                    }
                }
            });
        }

        /**
         * Fills the dialog from one card. An empty tag hides the label, likeState -1 hides the
         * like row, and both together hide the whole tag row. The intro is the only optional view
         * made visible again when present.
         */
        public void bindData(final MorningCardInfo info) {
            dateText.setText(info.dateText);
            sourceText.setText("来自 " + info.nickname + " 的早安卡");

            contentText.setText(info.content);

            tagText.setText(info.tag);
            if (info.tag.equals("")) {
                findViewById(R.id.rl_morning_card_label).setVisibility(View.GONE);
            }

            likeCountText.setText("" + info.likeCount);
            if (info.likeState == -1) {
                findViewById(R.id.rl_like).setVisibility(View.GONE);
            } else if (info.likeState == 1) {
                likeIcon.setImageResource(R.drawable.ic_message_heat_red);
            } else {
                likeIcon.setImageResource(R.drawable.ic_message_heat_gray);
            }

            if (info.tag.equals("") && info.likeState == -1) {
                findViewById(R.id.rl_morning_card_tag).setVisibility(View.GONE);
            }
            if (info.images.size() != 0) {
                WindowManager wm = activity.getWindowManager();
                DisplayMetrics outMetric= new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(outMetric);

                // The image fills the screen width minus 32dp and keeps the first image's aspect
                // ratio with integer math, so the width must be nonzero. E.g. a 1080 px screen at
                // density 3 gives 984 px, and an 800 by 600 image gives 984 * 600 / 800 = 738 px
                // high.
                int showPix = outMetric.widthPixels - DensityUtil.dpToPx(32);
                int inWidth = info.images.get(0).large.width;
                int inHeight = info.images.get(0).large.height;
                int realHeight = showPix * inHeight/inWidth;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)cardImage.getLayoutParams();
                params.height = realHeight;
                params.width = showPix;
                cardImage.setLayoutParams(params);
                cardImage.setAutoLengthWidthRatio((float) inHeight/inWidth);
                cardImage.setImageUrl(info.images.get(0).large.url);

                // The full image list is passed to ShowImageActivity as a Serializable, with the
                // count and start position 0, so tapping opens the viewer on the first image.
                final Bundle args = new Bundle();
                args.putSerializable("bean", (Serializable)info.images);
                cardImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(activity,ShowImageActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        intent.putExtras(args);
                        intent.putExtra("bean_number", info.images.size());
                        intent.putExtra("pos",0);
                        activity.startActivity(intent);
                    }
                });
            } else {
                cardImage.setVisibility(View.GONE);
            }

            contributeHead.setImageUrl(info.avatar);
            contributeName.setText(info.nickname);

            if (info.intro.equals("")) {
                contributeIntro.setVisibility(View.GONE);
            } else {
                contributeIntro.setVisibility(View.VISIBLE);
                contributeIntro.setText(info.intro);
            }

            // The guide inside the card is shown only on the first bind ever, and the flag is
            // cleared at that moment.
            if (PrefsUtil.getBoolean2("card", "rice_morning_card_first", true)) {
                guideView.setVisibility(View.VISIBLE);
                PrefsUtil.putBoolean2("card", "rice_morning_card_first", false);
            } else {
                guideView.setVisibility(View.GONE);
            }

            findViewById(R.id.tv_guide_ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guideView.setVisibility(View.GONE);
                }
            });

            findViewById(R.id.rl_contribute).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSharedCard(info.uid);
                }
            });
        }
    }

    /**
     * Token of the latest profile request: each call stores a new timestamp, and cancelling the
     * loading dialog sets it to 0, so callbacks from superseded or cancelled requests fail the
     * stamp check and post nothing.
     */
    private long requestStamp;
    /**
     * Requests the contributor's profile (request 316) with both the target uid and the viewer's
     * uid. Success posts 14 with the parsed UserProfile; an error code, a parse exception or a
     * network failure posts 15.
     */
    private void loadSharedCard(String uid) {
        LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                requestStamp = 0;
            }
        });

        requestStamp = System.currentTimeMillis();
        final long stamp = requestStamp;

        HashMap<String,String> query = new HashMap<String,String>();
        query.put("uid", uid);

        query.put("my_uid", AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(316, query,
                new JsonResponseHandler() {

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable error,
                            JSONObject response) {
                        super.onFailure(status, headers, error, response);

                        if (stamp == requestStamp) {
                            if (handler != null) {
                                handler.obtainMessage(15).sendToTarget();
                            }

                            Log.i("xiaoming", "Track 333333 Fail");
                        }
                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject response) {
                        super.onSuccess(status, headers, response);
                        DebugToast.show(response + "");

                        if (stamp == requestStamp) {
                            try {
                                int errorCode = response.getInt("error");
                                if (errorCode == 0) {
                                    JSONObject data = response.getJSONObject("data");

                                    Log.i("xiaoming", "Track Share Success data:" + response);

                                    if (handler != null) {
                                        Message msg = handler.obtainMessage(14);
                                        msg.obj = UserProfile.parse(data);

                                        msg.sendToTarget();
                                    }

                                } else {
                                    if (handler != null) {
                                        handler.obtainMessage(15).sendToTarget();
                                    }

                                    Log.i("xiaoming", "Track 11111 Fail");
                                }
                            } catch (Exception e) {
                                DebugLog.logError(e.getMessage());

                                if (handler != null) {
                                    handler.obtainMessage(15).sendToTarget();
                                }
                                Log.i("xiaoming", "Track 22222 Fail");
                            }
                        }
                    }
                });
    }

    /**
     * Returns to the main page: it starts FetchRicePage unless MainNavigator.fetchReuseTask is
     * set, and finishes this activity either way.
     */
    private void goBackToMain() {
        if (!MainNavigator.fetchReuseTask) {
            Intent intent = new Intent(this, FetchRicePage.class);
            startActivity(intent);
        }

        finish();
    }

    /**
     * Offset of the default time zone from UTC at the current moment, in whole seconds, including
     * any daylight saving in effect; e.g. UTC+8 gives "28800".
     */
    private String timezoneOffsetSeconds() {
        TimeZone zone = TimeZone.getDefault();
        return "" + zone.getOffset(System.currentTimeMillis())/1000;
    }

    /**
     * Loads the card (request 1601) with the uid, the time zone offset and protocol version 3.
     * Success posts 1 with the parsed RiceCardData and passes the response to DialogManager; an
     * error code posts 2 with that code, and a failure or exception posts 2 with arg1 0.
     */
    private void loadCardData() {
        LoadingDialog.showLoading(this);

        HashMap<String,String> query = new HashMap<String,String>();
        query.put("uid", AccountManager.getInstance().getUid());
        query.put("time_sec", "" + timezoneOffsetSeconds());
        query.put("proto_ver", "3");

        ApiClient.getInstance().sendRequest(1601, query,
                new JsonResponseHandler() {

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable error,
                            JSONObject response) {
                        super.onFailure(status, headers, error, response);
                        if (handler != null) {
                            handler.sendMessage(
                                    handler.obtainMessage(2));
                        }

                        Log.i("xiaoming", "Track 333333 Fail");
                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject response) {
                        super.onSuccess(status, headers, response);
                        try {
                            int errorCode = response.getInt("error");
                            if (errorCode == 0) {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(1);
                                    msg.obj = RiceCardData.fromJson(response.getJSONObject("data"));

                                    msg.sendToTarget();
                                }

                                DialogManager.getInstance().handleResponse(response);
                            } else {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(2);
                                    msg.arg1 = errorCode;
                                    msg.sendToTarget();

                                    Log.i("xiaoming", "Track 11111 Fail");
                                }
                            }
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());
                            if (handler != null) {
                                handler.sendMessage(
                                        handler.obtainMessage(2));
                            }
                            Log.i("xiaoming", "Track 222222 Fail");
                        }
                    }
                });
    }

    /**
     * Sends the check-in (request 1602) with the same parameters as loadCardData. Error code 0
     * passes the response to DialogManager and posts 26 with the parsed CardResult; every other
     * outcome posts 27, which re-enables the button.
     */
    private void punchCard() {
        LoadingDialog.showLoading(this);

        HashMap<String,String> query = new HashMap<String,String>();
        query.put("uid", AccountManager.getInstance().getUid());
        query.put("time_sec", "" + timezoneOffsetSeconds());
        query.put("proto_ver", "3");

        ApiClient.getInstance().sendRequest(1602, query,
                new JsonResponseHandler() {

                    @Override
                    public void onFailure(int status, Header[] headers, Throwable error,
                            JSONObject response) {
                        super.onFailure(status, headers, error, response);
                        if (handler != null) {
                            handler.obtainMessage(27).sendToTarget();
                        }

                        Log.i("xiaoming", "Track 333333 Fail");
                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject response) {
                        super.onSuccess(status, headers, response);
                        try {
                            int errorCode = response.getInt("error");
                            if (errorCode == 0) {
                                DialogManager.getInstance().handleResponse(response);

                                Log.i("xiaoming", "Track Share Success data:" + response);

                                if (handler != null) {
                                    Message msg = handler.obtainMessage(26);
                                    msg.obj = CardResult.fromJson(response.getJSONObject("data"));
                                    msg.sendToTarget();
                                }
                            } else {
                                if (handler != null) {
                                    Message msg = handler.obtainMessage(27);
                                    msg.arg1 = errorCode;
                                    msg.sendToTarget();
                                }

                                Log.i("xiaoming", "Track 11111 Fail");
                            }
                        } catch (Exception e) {
                            if (handler != null) {
                                handler.obtainMessage(27).sendToTarget();
                            }

                            DebugLog.logError(e.getMessage());
                            Log.i("xiaoming", "Track 22222 Fail");
                        }
                    }
                });
    }

    /**
     * Request 1802 for the given card id, sent from the like toggle when liking. Only a response
     * without an integer "error" field triggers the catch, which logs and posts message 118.
     */
    private void fetchContributionCard(int id) {
        HashMap<String,String> query = new HashMap<String,String>();
        query.put("id", id + "");
        query.put("uid", AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(1802, query,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int status, Header[] headers, Throwable error,
                            JSONObject response) {
                        super.onFailure(status, headers, error, response);

                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject response) {
                        super.onSuccess(status, headers, response);

                        try {
                            response.getInt("error");
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());

                            if (handler != null) {handler.obtainMessage(118).sendToTarget();}
                        }
                    }

                });
    }

    /**
     * Request 1803 for the given card id, sent from the like toggle when unliking; the response is
     * not acted on beyond logging a parse error.
     */
    private void reportCardLike(int id) {
        HashMap<String,String> query = new HashMap<String,String>();
        query.put("id", id + "");
        query.put("uid", AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(1803, query,
                new JsonResponseHandler() {
                    @Override
                    public void onFailure(int status, Header[] headers, Throwable error,
                            JSONObject response) {
                        super.onFailure(status, headers, error, response);

                    }

                    @Override
                    public void onSuccess(int status, Header[] headers, JSONObject response) {
                        super.onSuccess(status, headers, response);

                        try {
                            response.getInt("error");
                        } catch (Exception e) {
                            DebugLog.logError(e.getMessage());
                        }
                    }

                });
    }

    /**
     * Slides the morning card row open from 0 to 100dp over 300 ms after a 1050 ms offset,
     * matching the end of playCardCollapse; the row is made visible and the card redrawn when the
     * slide starts.
     */
    private void animateMorningCardIn(MorningCardInfo morningCard) {
        if (morningCard == null) {
            morningCardView.setVisibility(View.GONE);
        } else {
            final Animation anim = new SlideAnimation(
                    morningCardView, 0, DensityUtil.dpToPx(100), 300);
            anim.setStartOffset(150+900);
            anim.setFillAfter(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {

                }

                @Override
                public void onAnimationRepeat(Animation arg0) {

                }

                @Override
                public void onAnimationStart(Animation arg0) {
                    morningCardView.setVisibility(View.VISIBLE);
                    refreshCardUi();
                }
            });

            morningCardView.startAnimation(anim);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                goBackToMain();
                break;

            case R.id.tv_cons_times:
                // Shows the streak multiplier rules in a dialog anchored to the multiplier text,
                // then permanently clears the hint dot that showConsDot displays.
                AnchoredGuideDialog dlg = new AnchoredGuideDialog(
                        this, consTimesText, "连续打卡 5 天，每日获米数 ×1.5\n连续打卡 10 天，每日获米数×2\n非 5-10 点打卡，当日获米数减半");
                dlg.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                dlg.show();

                PrefsUtil.putBoolean2("card", "is_first_cons_dot", false);
                consDotView.setVisibility(View.INVISIBLE);
                break;

            // Retry after a failed load hides the failure view and reloads; message 2 shows the
            // view again if the retry fails.
            case R.id.tv_click_try_again_webload:
                webLoadFailView.setVisibility(View.GONE);
                loadCardData();
                break;

            // The opened flag is saved before the dialog opens, so the gray opened style appears
            // when refreshCardUi runs as the dialog closes.
            case R.id.rl_morning_card:
                PrefsUtil.putBoolean2("card", morningCardKey, true);
                showMorningDialog();

                break;
        }
    }

    /**
     * Order matters: the layout and views come first, then the first-use help and the card
     * request. MainNavigator.homeExitPending is cleared, and the EventBus registration lets the
     * share events below reach this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ricecard_activity2);

        initViews();
        showFirstHelp();

        loadCardData();

        handler = new RiceCardHandler(this);

        MainNavigator.homeExitPending = false;

        EventBus.getDefault().register(this);
    }

    /**
     * Unregisters from EventBus and passes the handler to HandlerUtils.removeAllMessages; the 157
     * tick chain keeps rescheduling itself until today is checked in.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
        HandlerUtils.removeAllMessages(handler);
    }

    /**
     * Channel 2 and channel 4 share only the image, through the moments bean and the qzone bean.
     * Channel 0 shares the image with the event's text and URL through the weibo bean. Other
     * channels are ignored.
     */
    public void onEventMainThread(FetchriceConsDayDialog2.ShareEvent event) {
        ShareBean sb = new ShareBean();
        if (event.channel == 2) {
            sb.momentsBean.setImagePath(event.picPath);
            sb.momentsBean.imageOnly = true;

            SocialShare.openShareActivity(sb, this, 2);

        } else if (event.channel == 4) {
            sb.qzoneBean.setImagePath(event.picPath);
            sb.qzoneBean.imageOnly = true;

            SocialShare.openShareActivity(sb, this, 4);

        } else if (event.channel == 0) {

            sb.weiboBean.setImagePath(event.picPath);
            sb.weiboBean.summary = event.text;
            sb.weiboBean.url = event.url;

            SocialShare.openShareActivity(sb, this, 0);

        }
    }

    /**
     * A share type other than -1 uploads the current channel name through uploadStatistics and
     * reports entry 4 to FetchriceConsDayDialog2.
     */
    public void onEventMainThread(ShareTypeEvent event) {
        if (SocialShare.getShareType() != -1) {
            uploadStatistics(SocialShare.getCurrentChannelName());
            FetchriceConsDayDialog2.reportEntry(4);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
