/*
 * Shows one donation program and lets the user donate rice, sign in, open rankings, comments and
 * profile pages from it. A program comes from the shared DonateCache when it is fresh enough, or
 * else from a request whose listener receives this page. bindProgram fills the views, and
 * setProgress starts the pie animation by posting message 11 to the handler. loadProgram runs only
 * once both onShow and onResume have happened, whichever comes second. Each sign-in, comment and
 * rank request stamps its own time field and passes the same value to its listener, and static
 * helpers reset those fields to 0.
 */
package com.dalmetia.ricedonate.program.page;

import de.greenrobot.event.EventBus;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.BaseFragment;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.dalmetia.ricedonate.refresh.DataRefresher;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.storage.PreferenceStore;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.CustomScrollView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.PieDiagramView;
import com.dalmetia.ricedonate.framework.widgets.PieItem;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.im.UserInfoActivity2;
import com.dalmetia.ricedonate.institution.navigation.InstitutionNavigator;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.ProgramInfo;
import com.dalmetia.ricedonate.program.model.ProgramTip;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.torletor.demo.frame.SocialShareHelper;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class QuickDonatePage extends BaseFragment implements View.OnClickListener {
    private SocialShareHelper shareHelper;
    /**
     * Current program; null until one is loaded, and while it is null onClick turns almost every
     * tap into a new fetch.
     */
    ProgramInfo project;
    PieDiagramView pieView = null;
    private PieDiagramView pieBgView = null;
    private PieDiagramView pieBgLineView = null;
    /**
     * DonateHandler created with each view; onDestroyView removes its queued message codes so none
     * run after the views are gone, and message 11 carries the pie's starting degree.
     */
    Handler handler = null;
    PreferenceStore cacheStore;

    /**
     * Copied from DonateCache.remoteFlag on every loadProgram; when set and no program is cached,
     * the page clears the cached id instead of fetching.
     */
    private boolean isRemoteFlag = false;
    /**
     * isStarted follows onShow/onHide and isResumed follows onResume/onPause; loadProgram needs
     * both to be true.
     */
    private boolean isStarted = false;
    private boolean isResumed = false;
    /**
     * Guards onHide, which can arrive when there are no views for resetLayout to touch.
     */
    private boolean isViewCreated = false;

    /**
     * Reference time for the five-minute cache check in loadProgram; while it is 0 the cached
     * program is dropped on every load.
     */
    long lastLoadTime = 0L;

    /**
     * Holds start, end, step and acceleration of the pie animation, all set together by
     * setProgress.
     */
    ShareUtil progressData = new ShareUtil();

    /**
     * Degree values derived by setProgress from percentages, rounded to whole degrees.
     */
    float sweepDegree;
    int pieStartDegree, pieEndDegree;

    Animation scaleAnim, showAnim;

    View errorMask;

    View contentView, rootView;

    CustomScrollView rootScroll;

    LoadingDialog loadingDialog;

    private TextView deadlineTime, programTitle, programDetail, peopleNum,
            donateAim, itemDesc, donateRice, riceNow, myRice, barnText;

    private ImageView checkinIcon, userAvatar, barnSharp, barnDetail;

    private LinearLayout moreLayout;

    private RelativeLayout barnDialog;

    TextView ratioTip, ratioTipNow;

    /**
     * Times of the latest sign-in, comment and rank requests; each request hands its value to its
     * listener, and the clear helpers set it back to 0.
     */
    long signinTime, commentTime, rankTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.quick_donate_page, container, false);
        handler = new DonateHandler(this, this);
        shareHelper = new SocialShareHelper();
        // The share helper is bound to the current activity here and released in onDestroyView, so
        // its life follows the view.
        shareHelper.init(getActivity());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holds the last program id under "quick_donate_id_cached", which fetchProgram sends as
        // project_id.
        cacheStore = new PreferenceStore(getActivity());
        errorMask = rootView.findViewById(R.id.ll_error_mask);
        // The retry area is the one view onClick lets through while project is null.
        errorMask.findViewById(R.id.ll_load_fail).setOnClickListener(this);

        rootView.findViewById(R.id.iv_donate_success);
        scaleAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.quick_donate_scale_anim);
        showAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.show_anim);
        scaleAnim.setAnimationListener(new MyAnimationListener(this));
        rootView.findViewById(R.id.v_detail_area);

        rootScroll = (CustomScrollView) rootView.findViewById(R.id.sv_root);

        // The number font is loaded from assets on each view creation and applied to the numeric
        // text views below.
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "Number.ttf");

        userAvatar = (ImageView) rootView.findViewById(R.id.iv_userinfo);

        contentView = rootView.findViewById(R.id.ll_content);

        ratioTip = (TextView) rootView.findViewById(R.id.tv_ratio_tip);
        ratioTip.setTypeface(typeFace);

        ratioTipNow = (TextView) rootView.findViewById(R.id.tv_ratio_tip_now);
        ratioTip.setTypeface(typeFace);

        riceNow = (TextView) rootView.findViewById(R.id.tv_rice_now);
        riceNow.setTypeface(typeFace);

        donateRice = (TextView) rootView.findViewById(R.id.tv_donate_rice);
        itemDesc = (TextView) rootView.findViewById(R.id.tv_item_des);

        programTitle = (TextView) rootView.findViewById(R.id.tv_program_title);
        programTitle.setOnClickListener(this);

        programDetail = (TextView) rootView.findViewById(R.id.tv_program_detail);
        programDetail.setOnClickListener(this);

        rootView.findViewById(R.id.tv_program_detail_more).setOnClickListener(this);

        peopleNum = (TextView) rootView.findViewById(R.id.tv_people_num);
        peopleNum.setTypeface(typeFace);

        donateAim = (TextView) rootView.findViewById(R.id.tv_donate_aim);
        donateAim.setTypeface(typeFace);

        deadlineTime = (TextView) rootView.findViewById(R.id.tv_deadline_time);
        deadlineTime.setTypeface(typeFace);

        rootView.findViewById(R.id.iv_donate_btn).setOnClickListener(this);

        rootView.findViewById(R.id.iv_tips_close).setOnClickListener(this);

        rootView.findViewById(R.id.tv_tips_close).setOnClickListener(this);

        rootView.findViewById(R.id.ll_signin).setOnClickListener(this);

        checkinIcon = (ImageView) rootView.findViewById(R.id.iv_checkin);

        rootView.findViewById(R.id.ll_rank_btn).setOnClickListener(this);

        rootView.findViewById(R.id.ll_userinfo).setOnClickListener(this);

        barnText = (TextView) rootView.findViewById(R.id.tv_barn);

        barnSharp = (ImageView) rootView.findViewById(R.id.iv_barn_sharp);

        moreLayout = (LinearLayout) rootView.findViewById(R.id.ll_more);
        moreLayout.setOnClickListener(this);

        barnDialog = (RelativeLayout) rootView.findViewById(R.id.rl_barn_dialog);

        myRice = (TextView) rootView.findViewById(R.id.tv_my_rice);

        barnDetail = (ImageView) rootView.findViewById(R.id.iv_barn_detail);
        barnDetail.setOnClickListener(this);

        rootView.findViewById(R.id.tv_barn_dismiss).setOnClickListener(this);
        rootView.findViewById(R.id.tv_barn_dismiss2).setOnClickListener(this);

        pieView = (PieDiagramView) rootView.findViewById(R.id.pv_pie);
        // All three pies share the same start angle so the stacked layers line up.
        pieView.setStartAngle(-91);
        List<PieItem> data = new ArrayList<PieItem>();
        // The foreground starts with a 0-degree slice; setProgress later replaces its data with
        // the real angle.
        data.add(new PieItem(Color.parseColor("#F16400"), 0));
        pieView.setData(data);

        pieBgView = (PieDiagramView) rootView.findViewById(R.id.pv_pie_bg);
        pieBgView.setStartAngle(-91);
        List<PieItem> dataBg = new ArrayList<PieItem>();
        // The two background layers are full 360-degree circles drawn beneath the foreground.
        dataBg.add(new PieItem(Color.parseColor("#ffe990"), 360));
        pieBgView.setData(dataBg);

        pieBgLineView = (PieDiagramView) rootView.findViewById(R.id.pv_pie_bg_line);
        pieBgLineView.setStartAngle(-91);
        List<PieItem> dataBgLine = new ArrayList<PieItem>();
        dataBgLine.add(new PieItem(Color.parseColor("#f7d85c"), 360));
        pieBgLineView.setData(dataBgLine);

        // From here on resetLayout can touch the views, so onHide may call it.
        isViewCreated = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pending handler messages are removed before the layout reset so no queued step can
        // redraw views that are being torn down.
        shareHelper.release();
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(9);
        handler.removeMessages(10);
        handler.removeMessages(11);
        handler.removeMessages(12);
        handler.removeMessages(13);
        handler.removeMessages(14);
        handler.removeMessages(15);
        handler.removeMessages(20);
        // resetLayout uses the view fields, so it runs before rootView is nulled and isViewCreated
        // cleared.
        resetLayout();
        rootView = null;
        isViewCreated = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with register in onResume, so the onEventMainThread methods receive events only
        // while resumed.
        EventBus.getDefault().unregister(this);
        isResumed = false;
        // Hiding tips on pause means a tip shown by cacheIdAndShowTips does not stay up across
        // pauses.
        resetLayout();
        hideTips();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
        isResumed = true;
        // If onShow already came, this second event triggers the load; otherwise onShow will.
        if (isStarted) {
            loadProgram();
        }
    }

    @Override
    public final void onShow() {
        super.onShow();
        isStarted = true;
        if (isResumed) {
            loadProgram();
        }
    }

    @Override
    public final void onHide() {
        // Before onViewCreated the layout reset is skipped, and isStarted keeps its value.
        if (isViewCreated) {
            resetLayout();
            isStarted = false;
        }
        // hideTips catches its own failures, so it runs even without a view.
        hideTips();
    }

    @Override
    public void onClick(View view) {
        // Any tap other than retry while no program is loaded starts a fetch and skips the
        // requested action.
        if (view.getId() != R.id.ll_load_fail && project == null) {
            fetchProgram();
            return;
        }
        switch (view.getId()) {
            case R.id.ll_load_fail:
                fetchProgram();
                break;

            case R.id.tv_barn_dismiss:
            case R.id.tv_barn_dismiss2:
                barnDialog.setVisibility(View.GONE);
                break;

            case R.id.iv_barn_detail:
                rootScroll.scrollTo(0, 0);
                // Scrolls to the top, then places the pointer at the detail icon's screen x plus 6
                // px; an icon at x=300 gives a left margin of 306.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(barnSharp.getLayoutParams());
                final int[] loc = new int[2];
                barnDetail.getLocationOnScreen(loc);
                lp.setMargins(loc[0] + 6, 0, 0, 0);
                barnSharp.setLayoutParams(lp);
                barnDialog.setVisibility(View.VISIBLE);
                break;

            case R.id.iv_share_btn:
                ShareUtil.share(shareHelper, project.shareInfo, getActivity());
                break;

            case R.id.iv_donate_btn:
                // Zero rice only shows a notice, 2000 or more asks for confirmation before
                // donating everything, and anything between is donated at once; 1500 submits
                // directly, 2500 asks first.
                int rice = project.rice;
                if (rice == 0) {
                    new AlertDialogBuilder(getActivity()).setTitle("没有米粒了")
                            .setMessage("米粒不足，快去“赚取大米”页获得大米吧")
                            .setPositiveButton("确定", null).create().show();
                } else if (rice >= 2000) {
                    new AlertDialogBuilder(getActivity()).setTitle("好多米")
                            .setMessage("米豪，是否确定捐出所有大米？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    submitDonate(rice);
                                }
                            }).setNegativeButton("取消", null).create().show();
                } else {
                    submitDonate(rice);
                }
                break;

            case R.id.tv_program_title:
            case R.id.tv_program_detail:
            case R.id.tv_program_detail_more:
                if (project != null) {
                    loadComments(project.id);
                }
                break;

            case R.id.ll_more:
                Intent intent2 = new Intent(getActivity(), FaqWebViewActivity.class);
                intent2.putExtra("url_name", "level_explain_url");
                intent2.putExtra("is_no_commit", true);
                startActivity(intent2);
                break;

            case R.id.ll_rank_btn:
                if (project != null) {
                    final int projectId = project.id;
                    // The rank request asks from offset 0 with a limit of 30, and its cancel
                    // listener is attached to the loading dialog.
                    showLoading(new RankCancelListener(this));

                    HashMap<String, String> request = new HashMap<String, String>();
                    request.put("uid", AccountManager.getInstance().getUid());
                    request.put("project_id", String.valueOf(projectId));
                    request.put("start", String.valueOf(0));
                    request.put("limit", String.valueOf(30));

                    // The stamp stored in rankTime is the same value given to RankListener;
                    // clearRankTime later sets the field back to 0.
                    rankTime = System.currentTimeMillis();
                    final long requestTime = rankTime;
                    RequestManager.getInstance().sendRequest(131, request,
                            new RankListener(this, requestTime));
                }
                break;

            case R.id.ll_userinfo:
                // Institution accounts open the navigator with their own uid; other accounts open
                // the user page flagged as their own.
                if (AccountManager.getInstance().isInstitution()) {
                    InstitutionNavigator.getInstance().open(getActivity(),
                            2,
                            AccountManager.getInstance().getUid());
                } else {
                    Intent intent = new Intent(getActivity(), UserInfoActivity2.class);
                    intent.putExtra("is_myself", true);
                    startActivity(intent);
                }
                break;

            case R.id.ll_signin:
                // Sign-in follows the same pattern as rank: cancel listener, time stamp, and the
                // same stamp passed to the listener.
                showLoading(new SigninCancelListener(this));
                signinTime = System.currentTimeMillis();
                final long requestTime = signinTime;
                HashMap<String, String> request = new HashMap<String, String>();
                request.put("uid", AccountManager.getInstance().getUid());
                RequestManager.getInstance().sendRequest(47, request, new SigninListener(this, requestTime));
                break;

            case com.dalmetia.ricedonate.R.id.tv_tips_close:
            case com.dalmetia.ricedonate.R.id.iv_tips_close:
                hideTips();
                break;

            default:
                break;
        }
    }

    final void hideTips() {
        // Exceptions are swallowed, e.g. when rootView is null after onDestroyView, so onPause and
        // onHide can call this at any point.
        try {
            rootView.findViewById(R.id.rl_tips).setVisibility(View.INVISIBLE);
            ((AsyncImageView) rootView.findViewById(R.id.av_tips_image_1)).setImage(null);
        } catch (Exception e) {
        }
    }

    /**
     * Undoes setProgress's visible state: stops message 11, clears running animations, hides both
     * ratio tips and shows the content again.
     */
    private void resetLayout() {
        handler.removeMessages(11);
        ratioTip.clearAnimation();
        contentView.clearAnimation();
        ratioTip.setVisibility(View.INVISIBLE);
        ratioTipNow.setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.VISIBLE);
    }

    final void loadProgram() {
        resetLayout();
        // The flag is read fresh on each load, so a change in DonateCache takes effect on the next
        // show or resume.
        isRemoteFlag = DonateCache.remoteFlag;

        // the cached program is dropped after five minutes
        if (lastLoadTime == 0 || System.currentTimeMillis() - lastLoadTime > 5 * 60 * 1000) {
            // The cache is a shared static field, so clearing it also drops the program for any
            // other reader of DonateCache.
            DonateCache.cachedProgram = null;
        }

        project = DonateCache.cachedProgram;
        if (project == null) {
            // With the remote flag set, the cached id is emptied instead of fetching, so the next
            // fetchProgram sends no project_id.
            if (!isRemoteFlag) {
                fetchProgram();
            } else {
                cacheStore.putString("quick_donate_id_cached", "");
            }
        } else {
            // A cached program is shown straight away and its pie animates from 0 up to its
            // progress.
            bindProgram(project);
            setProgress(0, project.progress);
        }
    }

    // Starts the pie animation from the start percentage towards the end percentage.
    final void setProgress(float start, float end) {
        // Calling resetLayout first cancels any earlier animation, so a second call restarts from
        // a clean state.
        resetLayout();
        ProgressRange range = new ProgressRange();
        range.start = start;
        range.end = end;
        handler.removeMessages(11);
        progressData.setStart(range.start);
        progressData.setEnd(range.end);
        // For start 0 and end 50: delta 50, step 50/20*0.4 = 1.0, acceleration 50*0.6*2/400 =
        // 0.15.
        float delta = range.end - range.start;
        progressData.setStep(delta / 20.0F * 0.4F);
        progressData.setAcceleration(delta * 0.6F * 2.0F / 400.0F);
        List<PieItem> data = new ArrayList<PieItem>();
        // The final angle is set on the data at once; 50% gives 50/100*360+0.5 = 180.5, truncated
        // to 180.
        data.add(new PieItem(Color.parseColor("#F16400"),
                (int) (range.end / 100.0F * 360.0F + 0.5F)));
        pieView.setData(data);
        // Adding 0.5 before the int cast rounds non-negative values to the nearest degree, e.g.
        // 12.4% gives 44.64+0.5, truncated to 45.
        pieStartDegree = (int) (range.start * 360.0F / 100.0F + 0.5F);
        pieEndDegree = (int) (range.end * 360.0F / 100.0F + 0.5F);
        sweepDegree = pieEndDegree - pieStartDegree;
        // Only the slice up to the start degree is drawn at first; message 11, carrying that
        // degree in arg1, hands the growth on to the handler.
        pieView.setAngleRange(0, pieStartDegree);
        Message message = handler.obtainMessage(11);
        message.arg1 = pieStartDegree;
        message.sendToTarget();
        // Ratio tips show and the content hides during the animation; resetLayout reverses these
        // three lines.
        ratioTip.setVisibility(View.VISIBLE);
        ratioTipNow.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.INVISIBLE);
    }

    private void fetchProgram() {
        // The cancel listener goes on the shared loading dialog before the request is sent.
        showLoading(new FetchCancelListener(this));

        final HashMap<String, String> request = new HashMap<String, String>();
        request.put("uid", AccountManager.getInstance().getUid());

        String quickDonateIdCached = cacheStore.getString("quick_donate_id_cached");
        // An empty or missing cached id leaves project_id out, so the request has no program id in
        // it.
        if (!TextUtils.isEmpty(quickDonateIdCached)) {
            request.put("project_id", quickDonateIdCached);
        }

        RequestManager.getInstance().sendRequest(15, request, new FetchListener(this));
    }

    private void submitDonate(final int rice) {
        // Passing null keeps any cancel listener already set on a dialog that still exists.
        showLoading(null);
        HashMap<String, String> request = new HashMap<String, String>();
        request.put("uid", AccountManager.getInstance().getUid());
        // Reached only from onClick after its project null check, so project is set here.
        request.put("project_id", String.valueOf(project.id));
        request.put("rice", String.valueOf(rice));
        request.put("from_module", "7");
        request.put("stats", "1");
        RequestManager.getInstance().sendRequest(18, request, new DonateListener(this));
    }

    final void loadComments(int projectId) {
        showLoading(new CommentCancelListener(this));
        commentTime = System.currentTimeMillis();
        final long requestTime = commentTime;

        HashMap<String, String> request = new HashMap<String, String>();
        request.put("project_id", String.valueOf(projectId));
        // Each project has its own preferences file, opened with mode 0 (private); without a
        // stored value the time sent is 0.
        long lastCommentTime = getActivity().
                getSharedPreferences("last_comment_time_" + projectId,
                        0).getLong("last_comment_time", 0);
        request.put("last_comment_time", new StringBuilder(lastCommentTime + "").toString());
        // The uid is added only for logged-in accounts, so the comment request also works without
        // one.
        if (AccountManager.getInstance().isLoggedIn()) {
            request.put("uid", AccountManager.getInstance().getUid());
        }

        RequestManager.getInstance().sendRequest(2, request, new CommentListener(this, requestTime));
    }

    private void showLoading(DialogInterface.OnCancelListener listener) {
        // The dialog is reused until dismissLoading nulls it; the next call after that builds a
        // new one.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(getActivity());
        }
        if (listener != null) {
            loadingDialog.setOnCancelListener(listener);
        }
        loadingDialog.show();
    }

    final void updateRiceState(int rice, boolean isExpired, int remainTime) {
        // Remaining time is in seconds: 86400 or less picks the first, more urgent text, and 90000
        // picks the second.
        myRice.setText(new StringBuilder(String.valueOf(rice)).toString());

        if (isExpired) {
            myRice.setTextColor(Color.parseColor("#ff4e3a"));
            barnDetail.setVisibility(View.VISIBLE);
            if (remainTime <= 24 * 3600) {
                barnText.setText("米袋满啦，今晚就过期啦！");
            } else {
                barnText.setText("米袋满啦，请尽快捐出！");
            }
        } else {
            myRice.setTextColor(Color.parseColor("#bababa"));
            barnDetail.setVisibility(View.GONE);
        }
    }

    private void bindProgram(ProgramInfo projectInfo) {
        // Gender 2 picks the girl icons and any other value the boy icons; the "_new" variant
        // appears when DataRefresher reports new "friend" data.
        if (AccountManager.getInstance().getGender() == 2) {
            if (DataRefresher.getInstance().hasNew("friend")) {
                userAvatar.setImageResource(R.drawable.icon_userinfo_girl_new);
            } else {
                userAvatar.setImageResource(R.drawable.icon_userinfo_girl);
            }
        } else {
            if (DataRefresher.getInstance().hasNew("friend")) {
                userAvatar.setImageResource(R.drawable.icon_userinfo_boy_new);
            } else {
                userAvatar.setImageResource(R.drawable.icon_userinfo_boy);
            }
        }

        riceNow.setText(projectInfo.rice + "");
        updateRiceState(projectInfo.rice, projectInfo.barnFull, projectInfo.barnExpireSeconds);
        programTitle.setText(projectInfo.title);

        SpannableStringBuilder style = new SpannableStringBuilder();
        int orange = getResources().getColor(R.color.orange);
        int color = orange;

        style.append(projectInfo.detailPrefix);
        int start = style.length();
        style.append(projectInfo.detail);
        int end = style.length();

        // The span covers 0 to start, so only detailPrefix is orange and the detail text keeps the
        // default color.
        style.setSpan(new ForegroundColorSpan(color), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        programDetail.setText(style);

        // With no rice the line shows the program progress with its percentage in orange;
        // otherwise it shows the rice equivalent.
        if (projectInfo.rice == 0) {
            SpannableStringBuilder style2 = new SpannableStringBuilder();
            int color2 = orange;

            style2.append("项目进度");
            int start2 = style2.length();
            style2.append(projectInfo.progress + "%");
            int end2 = style2.length();

            style2.setSpan(new ForegroundColorSpan(color2), start2, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            itemDesc.setText(style2);
        } else {
            itemDesc.setText("约" + projectInfo.riceEquivalent);
        }

        donateRice.setText(projectInfo.donatedRice + "");
        peopleNum.setText(projectInfo.peopleCount + "");
        donateAim.setText(ToastHelper.formatNumber(projectInfo.targetRice, 6, "粒米"));

        // Two fixed fraction digits: 12.5 formats as "12.50" in a locale using a dot, then "%" is
        // added.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        String minFloatValue = format.format(projectInfo.progress) + "%";

        TextView view2 = this.deadlineTime;
        String result = null;
        int remainTime = projectInfo.remainSeconds;
        // Counts round up: 0 shows 0 days, 90000 s is 1+1 = 2 days, exactly 86400 s goes to the
        // hour branch as 24+1 = 25 hours, and 5000 s shows 2 hours.
        if (remainTime == 0) {
            result = ToastHelper.formatNumber(0, 5, "天");
        } else if (remainTime > 24 * 60 * 60) {
            int daysLeft = remainTime / (24 * 60 * 60);
            result = ToastHelper.formatNumber(daysLeft + 1, 5, "天");
        } else {
            int hoursLeft = remainTime / 3600;
            result = ToastHelper.formatNumber(hoursLeft + 1, 5, "小时");
        }
        view2.setText(result);

        // The focus icon marks the state where the user has not signed in yet.
        if (projectInfo.signedIn) {
            checkinIcon.setImageResource(R.drawable.icon_checkin);
        } else {
            checkinIcon.setImageResource(R.drawable.icon_checkin_focus);
        }
    }

    /**
     * Same fixed two-decimal pattern as in bindProgram; 7.0 formats as "7.00%" in a locale using a
     * dot.
     */
    static String formatPercent(float value) {
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(2);
        return format.format(value) + "%";
    }

    static void dismissLoading(QuickDonatePage page) {
        if (page.loadingDialog != null) {
            page.loadingDialog.dismiss();
            // Nulling the field makes the next showLoading build a new dialog, so an old cancel
            // listener does not carry over.
            page.loadingDialog = null;
        }
    }

    // Remembers the loaded program and shows the tip about a finished program, if any.
    static void cacheIdAndShowTips(QuickDonatePage page, ProgramInfo projectInfo) {
        // Storing the id makes the next fetchProgram ask for this same program.
        String strId = String.valueOf(projectInfo.id);
        page.cacheStore.putString("quick_donate_id_cached", strId);
        ProgramTip tip = projectInfo.tip;
        // Without a tip nothing in the tip area changes and it keeps its current visibility.
        if (tip != null) {
            ((AsyncImageView) page.rootView.findViewById(R.id.av_tips_image_1)).setImageUrl(tip.imageUrl);
            // Status 1 selects the failure text about the finished program; any other status
            // selects the success text.
            if (tip.status == 1) {
                ((TextView) page.rootView.findViewById(R.id.tv_tips_content1))
                        .setText("很遗憾，“" + tip.finishedTitle
                                + "”项目没有成功筹得足够的大米，已失败...你为该项目所捐大米将全部返还。");
            } else {
                ((TextView) page.rootView.findViewById(R.id.tv_tips_content1))
                        .setText("感谢！在大家的共同努力下“" + tip.finishedTitle
                                + "”项目已经筹米完成！");
            }
            SpannableStringBuilder style = new SpannableStringBuilder();
            style.append("接下来，让我们继续为");
            int start = style.length();
            style.append("“" + tip.nextTitle + "”");
            int end = style.length();
            style.append("项目筹满大米，快叫上小伙伴们一起来吧！");
            // Only the quoted next-program title, including its quote marks, is colored orange.
            style.setSpan(new ForegroundColorSpan(page.getResources().getColor(R.color.orange)),
                    start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) page.rootView.findViewById(R.id.tv_tips_content2)).setText(style);
            page.rootView.findViewById(R.id.rl_tips).setVisibility(View.VISIBLE);
            // The empty listener makes the content panel clickable, so taps on it are consumed
            // instead of reaching views beneath.
            page.rootView.findViewById(R.id.rl_tips_content)
                    .setOnClickListener(new TipsClickListener());
            // The more link opens the comments of the tip's next program and then hides the tip.
            page.rootView.findViewById(R.id.tv_more)
                    .setOnClickListener(new TipsMoreListener(page, tip));
        }
    }

    static void openResultPage(QuickDonatePage page) {
        // Needs project to be set, since its id is put in the intent; the slide transition runs
        // after the activity starts.
        Intent intent = new Intent(page.getActivity(), QuickDonateResultPage2.class);
        intent.putExtra("intent_key_program_id", page.project.id);
        page.startActivity(intent);
        page.getActivity()
                .overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * These helpers let listeners outside the class reset the request stamps to 0.
     */
    static void clearSigninTime(QuickDonatePage page) {
        page.signinTime = 0L;
    }

    static void clearCommentTime(QuickDonatePage page) {
        page.commentTime = 0L;
    }

    static void clearRankTime(QuickDonatePage page) {
        page.rankTime = 0L;
    }

    public void onEventMainThread(PullMessageEvent opt) {
        // Rebinding refreshes derived views such as the avatar's "new" state; nothing happens
        // before a program is loaded.
        if (project != null) {
            bindProgram(project);
        }
    }

    public void onEventMainThread(ProgramEvent opt) {
        // Shows the event value as a toast, tagged "QuickDonate".
        ToastUtil.show(getActivity(), "QuickDonate", "" + opt.value);
    }

    public void onEventMainThread(ToastHelper opt) {
        // Each event of this type runs a full load, which may use the cache or fetch again.
        loadProgram();
    }
}
