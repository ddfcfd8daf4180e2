/*
 * Shows an institution's profile page as one list: a header with the institution's details and
 * field tags, then its dynamic messages in pages of twenty, and a footer for loading, error and
 * no-data states. loadData starts two requests, 314 for the details and 914 for a page of
 * dynamics. Their callbacks post numbered messages to InstitutionHandler, which binds results on
 * the main thread. It closes the loading dialog through onLoadFinished once both the
 * institutionLoaded and dynamicsLoaded flags are set, or on the first failure. A scroll listener
 * fades the top bar in with the scroll offset, slides the bottom bar out and back with scroll
 * direction, and asks for the next page when the list rests on its last row. Follow, unfollow and
 * taps on dynamics also report back through the same handler.
 */
package com.dalmetia.ricedonate.institution.page2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.institution.detail.InstitutionDetail;
import com.dalmetia.ricedonate.main.adapter.MessageAdapter;
import com.dalmetia.ricedonate.message.entity.DynamicMessage;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The loading, reachedEnd, institutionLoaded, dynamicsLoaded and tryAgainEnabled flags are read
 * and written only on the main thread, in listeners and in the handler, so they need no locking.
 */
public class InstitutionActivity2 extends MBaseActivity implements View.OnClickListener {
    private RoundImageView bgHeadImage, avatarImage;
    private TextView titleText, partnerText, shortContentText, contentText, projectNumText, nameText;
    private ImageButton backButton, rightButton;
    private Button tryAgainBackButton;
    private View topBarBackground;
    private View bottomBar;
    private TextView moreText;
    /**
     * True while the full intro is shown with up to 100 lines, false while it is clipped to 3; the
     * tv_more click toggles it.
     */
    private boolean expanded = false;
    private View followLayout;
    private TextView followText;
    private View addFollowView;

    private LinearLayout tryAgainLayout;
    private TextView tryAgainText;

    private ListView listView;
    private View headerView;
    private View footerView;
    private MessageAdapter adapter;
    private StateViewController footerController;
    /**
     * Pages are appended to this list, which is handed to the adapter again after each append; its
     * size is the start offset of the next dynamics request.
     */
    private List<DynamicMessage> dynamics = new ArrayList<>();
    /**
     * Set when a page comes back with fewer than the 20 items asked for; the scroll listener then
     * stops requesting pages.
     */
    private boolean reachedEnd = false;
    /**
     * True from loadData until onLoadFinished ends the round; it keeps the scroll listener from
     * starting a second round on top of the first.
     */
    private boolean loading = false;
    private boolean firstResume = true;
    /**
     * Each of these two flags is cleared by loadData and set by the handler when its request
     * succeeds; a round counts as done only when both are true.
     */
    private boolean institutionLoaded = false;
    private boolean dynamicsLoaded = false;
    /**
     * Cleared after the first complete successful round, so later failures, such as a failed page
     * load, only show a toast and no full-page retry layout.
     */
    private boolean tryAgainEnabled = true;

    /**
     * Replaced on each success of request 314 before message 22 is posted; the follow, chat and
     * program clicks read it.
     */
    private InstitutionDetail institution;
    private String recipientUid;
    private InstitutionHandler handler;

    /**
     * Six slots per layout; index i shows institution.flist.get(i).
     */
    private int[] field2TextIds = {R.id.tv_field2_0, R.id.tv_field2_1, R.id.tv_field2_2,
            R.id.tv_field2_3, R.id.tv_field2_4, R.id.tv_field2_5};

    private int[] field3TextIds = {R.id.tv_field3_0, R.id.tv_field3_1, R.id.tv_field3_2,
            R.id.tv_field3_3, R.id.tv_field3_4, R.id.tv_field3_5};

    /**
     * Offset from the previous onScroll call; updateBottomBar compares the new offset with it to
     * find the scroll direction.
     */
    private int scrollY = 0;
    /**
     * Tracks the bottom bar's intended state so a slide animation starts only when that state
     * changes.
     */
    private boolean bottomBarVisible = true;
    private long showDurationMs = 400, hideDurationMs = 200;
    /**
     * Overwritten with dip2px(80) on every updateTopBarAlpha call, so the initial 160 is never
     * used for the fade.
     */
    private int topBarThresholdPx = 160;

    /**
     * Must run after handler is created, because the adapter is given the handler's current value
     * here; onCreate keeps that order.
     */
    private void initViews() {
        tryAgainLayout = (LinearLayout) findViewById(R.id.ll_try_again);
        tryAgainText = (TextView) findViewById(R.id.tv_click_try_again);
        tryAgainText.setOnClickListener(this);
        tryAgainBackButton = (Button) findViewById(R.id.btn_back_ll_try_again);
        tryAgainBackButton.setOnClickListener(this);

        topBarBackground = findViewById(R.id.top_bar_background);
        titleText = (TextView) findViewById(R.id.title);
        backButton = (ImageButton) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        rightButton = (ImageButton) findViewById(R.id.btn_right);
        rightButton.setOnClickListener(this);

        bottomBar = findViewById(R.id.bottom_bar);
        partnerText = (TextView) findViewById(R.id.tv_parner);
        followLayout = findViewById(R.id.rl_follow);
        followLayout.setOnClickListener(this);
        followText = (TextView) findViewById(R.id.tv_follow);
        addFollowView = findViewById(R.id.tv_add_follow);

        // The header is inflated without a parent, so its own views are looked up through
        // headerView.
        headerView = getLayoutInflater().inflate(R.layout.institution_head2, null);
        bgHeadImage = (RoundImageView) headerView.findViewById(R.id.bg_head);
        avatarImage = (RoundImageView) headerView.findViewById(R.id.av_head);
        nameText = (TextView) headerView.findViewById(R.id.tv_name);
        shortContentText = (TextView) headerView.findViewById(R.id.tv_short_content);
        contentText = (TextView) headerView.findViewById(R.id.tv_content);
        moreText = (TextView) headerView.findViewById(R.id.tv_more);
        moreText.setOnClickListener(this);
        projectNumText = (TextView) headerView.findViewById(R.id.tv_project_num);

        headerView.findViewById(R.id.rl_program).setOnClickListener(this);

        adapter = new MessageAdapter(this);
        adapter.setMessages(dynamics);
        adapter.setHandler(handler);
        adapter.setHideHeat(true);

        listView = (ListView) findViewById(R.id.lv_list);
        footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
        // On older platform versions ListView only accepts header and footer views that are added
        // before setAdapter, so these two calls come first.
        listView.addHeaderView(headerView);
        listView.addFooterView(footerView);
        // The footer controller's state also gates paging: the scroll listener loads only while it
        // reports NORMAL.
        footerController = new StateViewController(footerView);
        footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);

        listView.setAdapter(adapter);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Child 0 is the topmost visible row; before layout there are no children and the
                // callback does nothing.
                final View c = listView.getChildAt(0);
                if (c != null) {
                    // approximate scroll position: item index weighted far above any row height
                    int offset = firstVisibleItem * 10000 - c.getTop();
                    // The top bar is updated only while the header is the first visible item. For
                    // example, with the header's top at -120 the offset is 120. Once row 1 leads,
                    // the offset jumps past 10000 and the bar keeps its last state.
                    if (firstVisibleItem == 0) {
                        updateTopBarAlpha(offset);
                    }
                    // With the last item on screen the bar is always shown, whatever the scroll
                    // direction, so it can't stay hidden at the end of the list.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        showBottomBar();
                    } else {
                        updateBottomBar(offset);
                    }
                    // Stored after updateBottomBar has run, so that call still compares against
                    // the previous offset.
                    scrollY = offset;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    // The footer is the last position, so this fires when the list comes to rest
                    // with the footer in view.
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (!reachedEnd && !loading && footerController.getState() == StateViewController.State.NORMAL) {
                            // Pins the list to the footer so its loading state is in view, then
                            // starts a round that also re-requests the institution details.
                            listView.setSelection(view.getCount() - 1);
                            loadData(false);
                        }
                    }
                }
            }
        });
        // Sets the starting look for offset 0: transparent bar background, invisible title and
        // white icons.
        updateTopBarAlpha(0);
    }

    /**
     * Maps the header's scroll offset to the top bar's look, with T = dip2px(80) and alpha =
     * offset / T / 2, which reaches 1 at offset 2T. With T = 160: offset 160 gives alpha 0.5, so
     * the background is at 0.5 and the title term 0 is not applied. Offset 240 gives 0.75, with
     * the background at 0.75 and the title at 0.5. Between T and 2T the title becomes visible and
     * the icons switch to their dark variants.
     */
    private void updateTopBarAlpha(int offset) {
        topBarThresholdPx = DensityUtil.dip2px(80);
        float alpha = (float)offset / topBarThresholdPx / 2;
        if (alpha < 0) {
            alpha = 0;
        }
        // Values of 1 and above are skipped here and in the title check below; the offset > 2T
        // branch then sets both to full.
        if (alpha < 1.0) {
            topBarBackground.setAlpha(alpha);
        }

        // alpha*2-1 turns the second half of the fade, alpha 0.5 to 1, into a title alpha of 0 to
        // 1, so the title appears only after the background is half opaque.
        if (alpha*2-1 > 0  && alpha*2-1 < 1.0) {
            titleText.setAlpha(alpha*2 - 1);
        }

        // A fling can jump past 2T in one callback, leaving the last partial alpha; this snaps
        // both views to fully opaque.
        if (offset > topBarThresholdPx * 2) {
            if(topBarBackground.getAlpha() < 1.0) {
                topBarBackground.setAlpha(1);
                titleText.setAlpha(1);
            }
        } else if (offset > topBarThresholdPx) {
            titleText.setVisibility(View.VISIBLE);
            backButton.setImageResource(R.drawable.ic_top_bar_back);
            rightButton.setImageResource(R.drawable.icon_chat_message_orange);
        } else {
            titleText.setVisibility(View.INVISIBLE);
            backButton.setImageResource(R.drawable.ic_top_bar_back_white);
            rightButton.setImageResource(R.drawable.icon_chat_message_white);
        }
    }
    /**
     * An unchanged offset or a negative one, from overscroll above the header, is ignored. A
     * growing offset means the content moved up, so the bar hides; a shrinking one shows it.
     */
    private void updateBottomBar(int offset) {
        if (offset == scrollY || offset < 0) {
            return;
        }
        if (offset > scrollY) {
            hideBottomBar();
        } else {
            showBottomBar();
        }
    }

    /**
     * Slides the bar up from 49dp below its place over showDurationMs (400 ms).
     */
    private void showBottomBar() {
        if(!bottomBarVisible) {
            bottomBarVisible = true;
            bottomBar.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0, 0, DensityUtil.dip2px(49), 0);
            animation.setDuration(showDurationMs);
            bottomBar.startAnimation(animation);
        }
    }

    /**
     * Keeps the bar visible while it slides 49dp down over hideDurationMs (200 ms). A view
     * animation only moves the drawing, so the bar would be drawn back in place once the slide
     * ends; the INVISIBLE set in onAnimationEnd keeps it hidden.
     */
    private void hideBottomBar() {
        if(bottomBarVisible) {
            bottomBarVisible = false;
            bottomBar.setVisibility(View.VISIBLE);
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, DensityUtil.dip2px(49));
            animation.setDuration(hideDurationMs);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    bottomBar.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            bottomBar.startAnimation(animation);
        }
    }

    /**
     * Fills up to six field tags. Screens with density ≥ 3.0 use the rl_field3 layout, others use
     * rl_field2. Slots beyond institution.flist.size() are hidden, and fields past the sixth are
     * not shown.
     */
    private void bindFieldTags() {
        View field2Layout = headerView.findViewById(R.id.rl_field2);
        View field3Layout = headerView.findViewById(R.id.rl_field3);
        final int[] textIds;
        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Picks one of the two layouts by screen density, 3.0 and above getting rl_field3, and
        // hides the other so only one row of tags shows.
        if (metrics.density >= 3.0) {
            textIds = field3TextIds;
            field2Layout.setVisibility(View.GONE);
            field3Layout.setVisibility(View.VISIBLE);
        } else {
            textIds = field2TextIds;
            field2Layout.setVisibility(View.VISIBLE);
            field3Layout.setVisibility(View.GONE);
        }
        TextView[] tvArray = new TextView[6];
        for (int i=0; i<6; i++) {
            // Looked up through headerView, so this resolves whether or not the header is
            // currently attached to the list.
            tvArray[i] = (TextView) headerView.findViewById(textIds[i]);
            if (i < institution.flist.size()) {
                // Copies for the click listener: the id and title are captured when the tags are
                // bound, not when a tag is tapped.
                final int fieldUid = institution.flist.get(i).field_id;
                final String title = institution.flist.get(i).title;
                tvArray[i].setText(institution.flist.get(i).title);
                tvArray[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(InstitutionActivity2.this, FieldProjectActivity.class);
                        // Both extras are sent as Strings, built by concatenating with "".
                        intent.putExtra("field_uid", "" + fieldUid);
                        intent.putExtra("title", "" + title);
                        startActivity(intent);
                    }
                });
            } else {
                // Slots past the end of flist are hidden; with 2 fields, slots 2 to 5 are GONE.
                tvArray[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the fans count and the button's followed or not-followed look; the 117 and 119 handler
     * cases call it after changing follow and fans_num locally.
     */
    private void updateFollowButton() {
        partnerText.setText(institution.fans_num + " 个公益小伙伴");
        if (institution.follow) {
            followLayout.setBackgroundResource(R.drawable.round_button_orange1_2dp);
            followText.setTextColor(getResources().getColor(R.color.white));
            addFollowView.setVisibility(View.GONE);
            followText.setText("互为公益伙伴");
        } else {
            followLayout.setBackgroundResource(R.drawable.btn_main_follow);
            followText.setTextColor(getResources().getColor(R.color.orange1));
            addFollowView.setVisibility(View.VISIBLE);
            followText.setText("公益伙伴");
        }
    }

    /**
     * Called on the main thread from message 22, after institution has been replaced; every text
     * view reads from it.
     */
    private void bindInstitution() {
        titleText.setText(institution.title);
        avatarImage.setImageUrl(institution.struct_img);
        if (!TextUtils.isEmpty(institution.background_img)) {
            // The background image is decoded off the main thread, and handler.post returns the
            // bitmap to the main thread, where views may be touched. If decoding yields null, the
            // image is left as it is.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final Bitmap bitmap = BitmapUtil.loadBitmap(institution.background_img, 3);
                    if (bitmap != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                bgHeadImage.setBitmap(bitmap);
                            }
                        });
                    }
                }
            }).start();
        }
        partnerText.setText(institution.fans_num + " 个公益小伙伴");
        projectNumText.setText("执行 " + institution.project_count + " 个项目");
        nameText.setText(" " + institution.title +" ");
        shortContentText.setText(institution.short_intro);
        contentText.setText(institution.intro);

        // These two steps read institution too, so they must follow its assignment, as the rest of
        // this method does.
        bindFieldTags();
        updateFollowButton();
    }

    /**
     * Starts one round of loading: dialog, footer spinner, both flags cleared, then the two
     * requests. isRefresh only reaches the details request, where true sends start 0. The dynamics
     * request always uses the current list size, so after 40 loaded items it asks for start 40.
     */
    private void loadData(boolean isRefresh) {
        LoadingDialog.showLoading(activity);
        footerController.show();
        footerController.showDefaultLoading(activity);
        if(!isRefresh){
            footerController.showDefaultLoading(activity);
        }
        loading = true;
        // Both flags are cleared before either request starts, so a flag left over from an earlier
        // round can't let onLoadFinished end this one early.
        institutionLoaded = false;
        dynamicsLoaded = false;
        loadInstitutionInfo(isRefresh);
        loadDynamics(false);
    }

    /**
     * A success ends the round only when both halves have arrived; a failure ends it at once. The
     * other request's result may still arrive later and call this again with loading already
     * false.
     */
    private void onLoadFinished(boolean success) {
        if (success) {
            if (institutionLoaded && dynamicsLoaded) {
                tryAgainEnabled = false;
                LoadingDialog.dismissLoading();
                loading = false;
            }
        } else {
            // The full-page retry layout appears only until the first complete success; after
            // that, failures show just the toast from the handler.
            if (tryAgainEnabled) {
                tryAgainLayout.setVisibility(View.VISIBLE);
            }
            LoadingDialog.dismissLoading();
            loading = false;
        }
    }

    private void closePage() {
        finish();
    }

    /**
     * Created in onCreate on the main thread, so every message sent to it is handled there; it
     * returns early once the weakly referenced activity has been collected.
     */
    private class InstitutionHandler extends Handler {
        private WeakReference<InstitutionActivity2> activityRef;
        InstitutionHandler(InstitutionActivity2 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final InstitutionActivity2 activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Codes posted in this class: 3 and 4 for dynamics, 22 and 23 for details, and 117 to
            // 120 for follow and unfollow. Codes 18, 123, 24 and 25 are not posted here; the
            // handler is also handed to the adapter.
            switch (msg.what) {
                case 3:
                    dynamicsLoaded = true;
                    List<DynamicMessage> dataList = (List<DynamicMessage>) msg.obj;
                    // 20 is the limit sent by loadDynamics, so a short page marks the end. Pages
                    // of 20 then 7 stop after the second; an exact final 20 needs one more request
                    // that returns 0.
                    if (dataList.size() < 20) {
                        reachedEnd = true;
                        footerController.hide();
                        footerView.setVisibility(View.GONE);
                    }
                    // The page is appended, not swapped in. The redo flag in arg1 is not read
                    // here.
                    dynamics.addAll(dataList);
                    adapter.setMessages(dynamics);
                    adapter.notifyDataSetChanged();
                    // The list can be empty only when the first page came back empty; then the
                    // footer shows the no-data text and the all_dynamic section and two lines are
                    // hidden.
                    if (dynamics.size() == 0) {
                        footerController.showNoDataWithTitle("暂无动态");
                        findViewById(R.id.all_dynamic).setVisibility(View.GONE);
                        findViewById(R.id.line3).setVisibility(View.GONE);
                        findViewById(R.id.line4).setVisibility(View.GONE);
                    }
                    onLoadFinished(true);
                    break;
                // 4 comes from the dynamics request and 23 from the details request; either one
                // ends the round as failed.
                case 4:
                case 23:
                    onLoadFinished(false);
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    break;
                case 18:
                    try {
                        DynamicMessage message = (DynamicMessage) msg.obj;
                        // Only these three perform values open a page, the web view with share
                        // data and the page URL. The module picks the back label and whether the
                        // id goes in as dynamic_id or, for module 30, as banner_id. Other modules
                        // get neither extra.
                        if (message.perform == 2001
                                || message.perform == 2002
                                || message.perform == 2003) {
                            Intent intent = new Intent(activity, BannerWebViewActivity.class);
                            intent.putExtra("share_title", message.share.title);
                            intent.putExtra("share_summary", message.share.summary);
                            intent.putExtra("share_img_url", message.share.imgUrl);
                            intent.putExtra("share_url", message.share.url);
                            intent.putExtra("has_comment", true);
                            intent.putExtra("forward_module", message.module);
                            intent.putExtra("web_url", message.pageUrl);
                            if (message.module == 20) {
                                intent.putExtra("jump_back_name", "项目动态");
                                intent.putExtra("dynamic_id", message.id);
                            } else if (message.module == 21) {
                                intent.putExtra("jump_back_name", "执行反馈");
                                intent.putExtra("dynamic_id", message.id);
                            } else if (message.module == 28) {
                                intent.putExtra("jump_back_name", "执行计划");
                                intent.putExtra("dynamic_id", message.id);
                            } else if (message.module == 29) {
                                intent.putExtra("jump_back_name", "动态");
                                intent.putExtra("dynamic_id", message.id);
                            } else if (message.module == 30) {
                                intent.putExtra("jump_back_name", "动态");
                                intent.putExtra("banner_id", message.id);
                            }

                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                    }
                    break;
                case 123:
                    try {
                        // arg1 holds the project uid; zero or negative values are ignored.
                        int projectUid = msg.arg1;
                        if (projectUid > 0) {
                            ProgramDetailLoader.getInstance().openDetail(activity, projectUid);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                    }
                    break;
                case 24:
                    requestDynamicOp(msg.arg1, msg.arg2);
                    break;
                case 25:
                    requestDynamicCancel(msg.arg1, msg.arg2);
                    break;
                case 22:
                    institutionLoaded = true;
                    bindInstitution();
                    onLoadFinished(true);
                    break;
                // Follow succeeded: the state and count are changed locally, one added to
                // fans_num, with no new request for the details.
                case 117:
                    institution.follow = true;
                    institution.fans_num = institution.fans_num + 1;
                    updateFollowButton();
                    ToastUtil.showMessage("关注成功");
                    LoadingDialog.dismissLoading();
                    break;
                case 118:
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    LoadingDialog.dismissLoading();
                    break;
                case 119:
                    institution.follow = false;
                    institution.fans_num = institution.fans_num - 1;
                    updateFollowButton();
                    ToastUtil.showMessage("取消关注成功");
                    LoadingDialog.dismissLoading();
                    break;
                case 120:
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    LoadingDialog.dismissLoading();
                    break;
            }
        }
    }

    /**
     * Sends request 912 with the dynamic id and the user's uid; on success only the error code is
     * read. The ms argument is not sent.
     */
    private void requestDynamicOp(final int dynamicId, final int ms) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", dynamicId + "");
        params.put("uid", com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(912, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);

                try {
                    int error = jsonObject.getInt("error");
                    if (error == 0) {
                        if(handler != null){
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }

            }
        });
    }

    /**
     * Sends request 913 with the dynamic id and the user's uid; the response's error code is read
     * and nothing else.
     */
    private void requestDynamicCancel(final int dynamicId, final int ms) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", dynamicId + "");
        params.put("uid", com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(913, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);

                try {
                    int error = jsonObject.getInt("error");
                    if (error == 0) {
                        if(handler != null){
                        }
                    }else{
                        if(handler != null){
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }

            }
        });
    }

    /**
     * Requests the institution details as request 314, with proto_ver 3 and the same start and
     * limit scheme as loadDynamics. A network failure, a nonzero error, missing data and a parse
     * exception all post 23.
     */
    public void loadInstitutionInfo(final boolean isRedo) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (isRedo) {
            params.put("start", "0");
        } else {
            params.put("start", "" + dynamics.size());
        }

        params.put("limit", String.valueOf(20));
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("recipient_uid", recipientUid);
        params.put("proto_ver", "3");

        ApiClient.getInstance().sendRequest(314, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                if (handler != null) {
                    handler.obtainMessage(23).sendToTarget();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);
                try {
                    int error = jsonObject.getInt("error");
                    if (error == 0) {
                        JSONObject dataJson = jsonObject.getJSONObject("data");
                        if (dataJson != null) {
                            // Assigned before message 22 is posted, so bindInstitution sees the
                            // new object when the handler runs.
                            institution = InstitutionDetail.fromJson(dataJson);
                            if (handler != null) {
                                handler.obtainMessage(22).sendToTarget();
                            }
                        } else {
                            if (handler != null) {
                                handler.obtainMessage(23).sendToTarget();
                            }
                        }

                    } else {
                        if (handler != null) {
                            handler.obtainMessage(23).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null) {
                        handler.obtainMessage(23).sendToTarget();
                    }
                }

            }
        });
    }

    /**
     * Requests a page of dynamics as request 914. On success it posts message 3 with the parsed
     * list as obj and arg1 set to 1 for a redo, else 0. On any failure it posts 4.
     */
    public void loadDynamics(final boolean isRedo) {
        HashMap<String, String> params = new HashMap<String, String>();
        if (isRedo) {
            params.put("start", "0");
        } else {
            // Without redo, start is the number already loaded, so pages follow one another: 0,
            // then 20, then 40.
            params.put("start", "" + dynamics.size());
        }

        params.put("limit", String.valueOf(20));
        params.put("uid", com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().getUid());
        params.put("recipient_uid", recipientUid);

        ApiClient.getInstance().sendRequest(914, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);
                if (handler != null) {
                    handler.obtainMessage(4).sendToTarget();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);

                try {
                    int error = jsonObject.getInt("error");
                    if (error == 0) {
                        JSONArray dataJson = jsonObject.getJSONArray("data");
                        if (handler != null) {
                            Message msg = handler.obtainMessage(3);
                            msg.obj = DynamicMessage.fromJsonArray(dataJson);
                            if (isRedo) {
                                msg.arg1 = 1;
                            } else {
                                msg.arg1 = 0;
                            }
                            msg.sendToTarget();
                        }
                    } else {
                        if (handler != null) {
                            handler.obtainMessage(4).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null) {
                        handler.obtainMessage(4).sendToTarget();
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.tv_more:
                // Collapses the intro to 3 lines or opens it to 100 lines, with the link text
                // switched to match.
                if (expanded) {
                    expanded = false;
                    moreText.setText("展开");
                    contentText.setMaxLines(3);
                } else {
                    expanded = true;
                    moreText.setText("收起");
                    contentText.setMaxLines(100);
                }
                break;
            case R.id.iv_institution_help:
                intent = new Intent( this , FaqWebViewActivity.class );
                intent.putExtra("url_name", "institution_score_explain_url");
                startActivity(intent);
                break;
            case R.id.rl_program:
                intent = new Intent(this, FieldProjectActivity.class);
                // The institution's recipientUid is sent under the "project_uid" key.
                intent.putExtra("project_uid", institution.recipientUid);
                intent.putExtra("title", "执行项目");
                startActivity(intent);
                break;
            case R.id.btn_back:
            case R.id.btn_back_ll_try_again:
                closePage();
                break;
            case R.id.rl_follow:
                // isSpecialUser blocks following, and only following; a followed institution can
                // always be unfollowed here.
                if (!institution.follow) {
                    if (AccountManager.getInstance().isSpecialUser()) {
                        ToastUtil.showMessage("需要注册或登录");
                        break;
                    }
                    followInstitution(institution.recipientUid);
                } else {
                    unfollowInstitution(institution.recipientUid);
                }
                break;
            case R.id.btn_right:
                // Chat opens only when institution.oneself is false, and special users get a toast
                // instead.
                if (!institution.oneself) {
                    if (AccountManager.getInstance().isSpecialUser()) {
                        ToastUtil.showMessage("需要注册或登录");
                        break;
                    }
                    Intent stIntent = new Intent(InstitutionActivity2.this, ChatPage.class);
                    stIntent.putExtra("target_uid_intent_key", institution.recipientUid);
                    stIntent.putExtra("target_name_intent_key", institution.title);
                    startActivity(stIntent);
                }
                break;
            case R.id.tv_click_try_again:
                // Hides the full-page retry layout and reruns the whole round.
                tryAgainLayout.setVisibility(View.GONE);
                loadData(false);
                break;
            case R.id.tv_click_try_again_error:
                // The footer's own retry: puts it back into loading, then reruns the round.
                footerController.showDefaultLoading(activity);
                loadData(false);
                break;
        }
    }


    /**
     * Sends request 1303 to follow the given uid; the user's uid is added only when logged in. The
     * dialog shown here is closed by the handler on 117 or 118. On 118 the server error code rides
     * in arg1, which the handler doesn't read.
     */
    private void followInstitution(final String institutionUid) {
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        if(com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().isLoggedIn())
            params.put("uid", com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().getUid());
        params.put("follow_uid", institutionUid);

        ApiClient.getInstance().sendRequest(1303, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);

                if (handler != null) {
                    handler.obtainMessage(118).sendToTarget();
                }
                Log.i("lihua", "Track 33333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);

                try {
                    int error = jsonObject.getInt("error");
                    if (error == 0) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(117);
                            msg.obj = institutionUid;
                            msg.sendToTarget();
                        }

                        Log.i("lihua", "Track Share Success data:" + jsonObject);
                    } else {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(118);
                            msg.arg1 = error;
                            msg.sendToTarget();
                        }
                        Log.i("lihua", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null) {
                        handler.obtainMessage(118).sendToTarget();
                    }
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * Sends request 1304 to unfollow, as followInstitution does, with 119 for success and 120 for
     * failure.
     */
    private void unfollowInstitution(final String institutionUid) {
        LoadingDialog.showLoading(this);
        HashMap<String, String> params = new HashMap<String, String>();
        if(com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().isLoggedIn())
            params.put("uid", com.dalmetia.ricedonate.framework.account.AccountManager.getInstance().getUid());
        params.put("follow_uid", institutionUid);

        ApiClient.getInstance().sendRequest(1304, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject jsonObject) {
                super.onFailure(statusCode, headers, throwable, jsonObject);

                if (handler != null) {
                    handler.obtainMessage(120).sendToTarget();
                }
                Log.i("lihua", "Track 33333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonObject) {
                super.onSuccess(statusCode, headers, jsonObject);

                try {
                    int error = jsonObject.getInt("error");
                    if (error == 0) {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(119);
                            msg.obj = institutionUid;
                            msg.sendToTarget();
                        }

                        Log.i("lihua", "Track Share Success data:" + jsonObject);
                    } else {
                        if (handler != null) {
                            Message msg = handler.obtainMessage(120);
                            msg.arg1 = error;
                            msg.sendToTarget();
                        }
                        Log.i("lihua", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if (handler != null) {
                        handler.obtainMessage(120).sendToTarget();
                    }
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.institution_page2);

        // The handler must exist before initViews hands it to the adapter and before loadData's
        // callbacks post to it.
        handler = new InstitutionHandler(this);

        Intent intent = getIntent();
        // The "requestUid" extra becomes the recipient_uid parameter of both load requests.
        recipientUid = intent.getStringExtra("requestUid");

        initViews();

        loadData(false);
        // These resets run after loadData has started the requests; loading stays true, which
        // loadData had already set.
        reachedEnd = false;
        loading = true;
        firstResume = true;
        tryAgainEnabled = true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the footer is put back into its loading state, since the first round
        // is still running.
        if (firstResume) {
            footerController.showDefaultLoading(activity);
            firstResume = false;
        }
    }
}
