/*
 * Runs the daily wake-up check-in screen: a list header with check-in statistics and a paged list
 * of wish entries below it. onCreate requests card info (1601). Its success fills the header and,
 * when an average getup time exists, starts the first wish page (1604); that page's result then
 * decides what the add-wish row shows. Every network callback posts a message with one of the
 * codes below to CardHandler, so views are only updated on the main thread. Check-in (1602),
 * delete (1608) and the add and edit screens all write back into the one wishes list that the
 * adapter displays. The loading and noMoreWishes flags decide when scrolling may request another
 * page.
 */
package com.dalmetia.ricedonate.fetchrice.ricecard;

import de.greenrobot.event.EventBus;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.HandlerUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.DialogManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.message.pullmsg.PullAlarmScheduler;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RiceCardPage extends MBaseActivity implements View.OnClickListener {

    /**
     * Number of wishes asked for per request; a page shorter than this marks the end of paging.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * Default-preferences key for the streak-protection dialog; its default of true means the
     * dialog has not been shown yet.
     */
    private static final String IS_PROTECT_FIRST = "is_protect_card_first";

    /**
     * Message what-codes handled by CardHandler; it also handles the literal codes 19 and 28, and
     * the adapter is given this same handler.
     */
    private final static int FETCH_SUCCESS = 3;
    private final static int FETCH_FAILED = 4;
    private final static int FETCH_CARD_INFO_SUCCESS = 10;
    private final static int FETCH_CARD_INFO_FAILED = 11;
    private final static int DELETE_SUC = 12;
    private final static int DELETE_FAILED = 13;
    private final static int FETCH_TAKE_CARD_SUCCESS = 26;
    private final static int FETCH_TAKE_CARD_FAILED = 27;

    /**
     * Created in onCreate and set to null in onDestroy; callbacks check it so responses arriving
     * after destroy are dropped.
     */
    private Handler handler = null;

    private ListView listView;
    private TextView consecutiveDaysView;
    private TextView averageTimeView;
    private TextView dayTimeView;
    private TextView dayMarkView;
    private TextView protectDaysView;
    private TextView addWishText;
    private View addWishLayout;
    private View editPanel;
    private Animation showAnim;
    private TextView takeCardText;

    /**
     * Set by message 19; read by the update and delete actions and compared with the deleted id in
     * DELETE_SUC.
     */
    private WishBean selectedWish = null;
    private View takeCardButton;
    private View takeCardIcon;

    private View headerView;
    private WishListAdapter adapter;
    /**
     * Mirrors the flag last passed to updateAddWishHint; while true, the add-wish button shows a
     * check-in prompt instead of opening the editor.
     */
    private boolean needCheckIn;
    /**
     * Null until the first FETCH_CARD_INFO_SUCCESS; the FETCH_SUCCESS and DELETE_SUC branches read
     * its server time and tips.
     */
    private RiceCardWakeInfo cardInfo;
    /**
     * Shared with the adapter through setWishes; its size is the start offset of the next page
     * request.
     */
    private List<WishBean> wishes = new ArrayList<>();
    /**
     * Makes the first onResume after onCreate put the footer into its loading state exactly once.
     */
    private boolean pendingLoad = true;

    /**
     * Wraps the list footer; its NORMAL state is one of the conditions for scroll-triggered
     * paging.
     */
    private StateViewController loadMoreController;
    /**
     * Set once a short page arrives and reset by reloadWishes; while true, scrolling requests
     * nothing.
     */
    private boolean noMoreWishes = false;
    /**
     * True while a page request is in flight, so scrolling cannot start a duplicate request.
     */
    private boolean loading = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler must exist before initViews, because initViews hands it to the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ricecard_activity);
        pendingLoad = true;
        wishes.clear();
        handler = new CardHandler(this);
        initViews();
        // Cancelling the blocking dialog closes the page, since the screen has nothing to show
        // until card info arrives.
        LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        // Starts the load chain; the card-info result is what triggers the first wish page.
        fetchCardInfo();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The adapter's handler is cleared and queued messages removed before the field is nulled,
        // so late results never reach a destroyed page.
        if (null != adapter) {
            adapter.clearHandler();
        }
        HandlerUtils.removeAllMessages(handler);
        handler = null;
        LoadingDialog.dismissLoading();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only the first resume after onCreate sets the footer's loading state.
        if (pendingLoad) {
            loadMoreController.showDefaultLoading(activity);
            pendingLoad = false;
        }
        // Dismisses any loading dialog on every resume, including the one shown in onCreate.
        LoadingDialog.dismissLoading();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 2222 is the add-wish editor, 2223 the edit editor and 2232 the wish square.
        if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
            if (null != data && data.hasExtra("wish_bean_intent_key")) {
                WishBean newWish = data.getParcelableExtra("wish_bean_intent_key");
                // The new wish goes to the front, the position that FETCH_SUCCESS checks for a
                // same-day wish.
                wishes.add(0, newWish);
                // An empty text with false hides the add-wish row, since a wish has just been
                // written.
                updateAddWishHint("", false);
                adapter.setWishes(wishes);
                showFirstUseDialog();
            } else {
                // With no wish returned, the list is refetched from offset zero behind a blocking
                // dialog.
                reloadWishes();
                LoadingDialog.showLoading(this, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
            }
        } else if (requestCode == 2223 && resultCode == Activity.RESULT_OK) {
            if (null != data && data.hasExtra("wish_bean_intent_key")) {
                WishBean newWish = data.getParcelableExtra("wish_bean_intent_key");
                // Matches by id and merges the returned fields into the existing object, so the
                // list keeps its instances; only the first match is updated.
                for (WishBean wish : wishes) {
                    if (wish.id == newWish.id) {
                        wish.update(newWish);
                        adapter.setWishes(wishes);
                        break;
                    }
                }
            }
        } else if (requestCode == 2232) {
            // Returning from the square with any result code only redraws the rows.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open edit panel; otherwise it clears the list published to
        // ProgramState and leaves.
        if (editPanel.getVisibility() == View.VISIBLE) {
            editPanel.setVisibility(View.INVISIBLE);
        } else {
            ProgramState.setWishes(null);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                // Clears the list published to ProgramState when the wish square was opened.
                ProgramState.setWishes(null);
                finish();
                break;
            case R.id.tv_delete:
                editPanel.setVisibility(View.INVISIBLE);
                // The panel hides either way; a request is sent only when a wish is selected.
                if (null != selectedWish) {
                    LoadingDialog.showLoading(this);
                    deleteWish(selectedWish.id);
                }
                break;
            case R.id.btn_right:
                // The current list is published through ProgramState before the square opens, and
                // cleared again on leaving this page.
                ProgramState.setWishes(wishes);
                startActivityForResult(new Intent(this, RiceCardWishSquarePage.class), 2232);
                break;
            case R.id.tv_click_try_again_error:
                // Retrying after a failed page reuses the same offset, because failures leave
                // wishes unchanged.
                loadMoreController.showDefaultLoading(activity);
                startLoadingWishes();
                break;
            case R.id.tv_update:
                editPanel.setVisibility(View.INVISIBLE);
                if (null != selectedWish) {
                    Intent intent = new Intent(this, RiceCardEditPage.class);
                    // The editor receives the selected wish; its result comes back under 2223.
                    intent.putExtra("UPDATE_INTENT_KEY", selectedWish);
                    startActivityForResult(intent, 2223);
                }
                break;
            case R.id.ll_take_card_btn:
                // This listener is attached only while check-in is allowed; see
                // updateTakeCardButton.
                LoadingDialog.showLoading(this);
                takeCard();
                break;
            case R.id.ll_btn_add_wish:
                // Before today's check-in, the row only repeats a check-in prompt; guest accounts
                // get a toast instead of the editor.
                if (needCheckIn) {
                    updateAddWishHint("先打卡，把我叫醒", true);
                } else {
                    boolean specialUser = AccountManager.getInstance().isSpecialUser();
                    if(specialUser) {
                        ToastUtil.showMessage("游客不能使用此功能，请先去注册吧");
                    }else  {
                        startActivityForResult(new Intent(this, RiceCardEditPage.class), 2222);
                    }
                }
                break;
        }
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        Button back = (Button) findViewById(R.id.btn_back);
        TextView title = (TextView) findViewById(R.id.title);
        title.setText("米早起");
        back.setOnClickListener(this);

        ImageButton right = (ImageButton) findViewById(R.id.btn_right);
        right.setImageResource(R.drawable.ic_ricecard_wish);
        right.setOnClickListener(this);
        right.setVisibility(View.VISIBLE);

        takeCardButton = findViewById(R.id.ll_take_card_btn);
        takeCardText = (TextView) findViewById(R.id.tv_take_card_btn);
        takeCardIcon = findViewById(R.id.iv_take_card_btn);

        showAnim = AnimationUtils.loadAnimation(this, R.anim.show_anim);

        editPanel = findViewById(R.id.rl_edit_panel);
        // Taps on the panel background hide it; the update and delete children use this activity
        // as their listener.
        editPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_update || v.getId() == R.id.tv_delete) {

                } else {
                    editPanel.setVisibility(View.GONE);
                }
            }
        });
        findViewById(R.id.tv_update).setOnClickListener(this);
        findViewById(R.id.tv_delete).setOnClickListener(this);

        // The header and both footers are added before setAdapter, which older ListView versions
        // require.
        View footer = getLayoutInflater().inflate(R.layout.common_footer, null);
        headerView = getLayoutInflater().inflate(R.layout.ricecard_list_header, null);
        consecutiveDaysView = (TextView) headerView.findViewById(R.id.tv_consecutive_days);
        averageTimeView = (TextView) headerView.findViewById(R.id.tv_average_time);

        dayTimeView = (TextView) headerView.findViewById(R.id.tv_day_time);
        dayMarkView = (TextView) headerView.findViewById(R.id.tv_day_mark);
        protectDaysView = (TextView) headerView.findViewById(R.id.tv_protect_days);

        addWishLayout = headerView.findViewById(R.id.ll_btn_add_wish);
        addWishLayout.setOnClickListener(this);
        addWishText = (TextView) headerView.findViewById(R.id.tv_btn_add_wish);
        listView = (ListView) findViewById(R.id.lv_list);
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
        listView.addHeaderView(headerView);
        listView.addFooterView(footer);

        //列表底部留出50dp空白
        View dummyView = new View(this);
        dummyView.setMinimumHeight(DensityUtil.dip2px(50.0F));
        listView.addFooterView(dummyView);

        // The controller starts hidden; startLoadingWishes shows it when a page is requested.
        loadMoreController = new StateViewController(footer);
        footer.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
        loadMoreController.hide();

        adapter = new WishListAdapter(this);
        adapter.setWishes(wishes);
        // The adapter receives the same handler, which onDestroy clears through clearHandler.
        adapter.setHandler(handler);
        listView.setAdapter(adapter);
        // When scrolling stops with the last row visible (the spacer footer), the next page is
        // requested. For example, 10 wishes plus a header and two footers give a count of 13, so a
        // last visible position of 12 triggers the load. This happens only if paging is not
        // exhausted, no load is running and the footer is in NORMAL.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == SCROLL_STATE_IDLE) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1) {
                        if (!noMoreWishes && !loading
                                && loadMoreController.getState() == StateViewController.State.NORMAL) {
                            listView.setSelection(view.getCount() - 1);
                            startLoadingWishes();
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        // Hides the add-wish row until card info decides what it should show.
        updateAddWishHint("", false);
    }

    private Drawable loadDrawable(int resId) {
        // Each call decodes a fresh bitmap from the resource and wraps it in a drawable for
        // compound-drawable use.
        Bitmap addImg = BitmapFactory.decodeResource(getResources(), resId);
        return new BitmapDrawable(getResources(), addImg);
    }

    private void setConsecutiveDays(TextView textView, int days) {
        // Builds prefix, number and suffix, then shrinks the prefix and suffix to 70% so the
        // number stands out. For days = 7: the prefix is 5 characters, so s = 5; the number ends
        // at th = 6; the suffix ends at 8. The spans cover [0,5) and [6,8).
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append("连续打卡 ");
        int s = builder.length();
        builder.append(days + "");
        int th = builder.length();
        builder.append(" 天");
        int end = builder.length();
        builder.setSpan(new RelativeSizeSpan(0.7f), 0, s, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new RelativeSizeSpan(0.7f), th, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    private void setSmallText(TextView textView, String text) {
        // Shrinks the whole text to 70%, for placeholder values shown in place of a time.
        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(text);
        builder.setSpan(new RelativeSizeSpan(0.7f), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    private void updateAddWishHint(String string, boolean needCheckin) {
        // Stores the flag that onClick reads, then picks one of four looks. Check-in needed with
        // no text: a sleep icon and a gray add icon, no text. Check-in needed with text: a gray
        // add icon and the text. No check-in needed with no text: the row is hidden. No check-in
        // needed with text: the normal add icon, the text and a visible row.
        needCheckIn = needCheckin;

        if (needCheckIn) {
            addWishLayout.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(string)) {
                addWishText.setCompoundDrawablesWithIntrinsicBounds(
                        loadDrawable(R.drawable.ic_ricecard_sleep_tip), null,
                        loadDrawable(R.drawable.ic_ricecard_wish_add_gray), null);
                addWishText.setText("");
            } else {
                addWishText.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, loadDrawable(R.drawable.ic_ricecard_wish_add_gray), null);
                addWishText.setText(string);
            }
        } else {
            if (TextUtils.isEmpty(string)) {
                addWishLayout.setVisibility(View.GONE);
            } else {
                addWishText.setCompoundDrawablesWithIntrinsicBounds(
                        null, null, loadDrawable(R.drawable.ic_ricecard_wish_add), null);
                addWishText.setText(string);
                addWishLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updateTakeCardButton(boolean canTake) {
        // Removing the listener makes the button ignore taps once today is checked in, and the
        // icon marks that state.
        if (canTake) {
            takeCardButton.setOnClickListener(this);
            takeCardIcon.setVisibility(View.GONE);
            takeCardText.setText("我要打卡");
        } else {
            takeCardButton.setOnClickListener(null);
            takeCardIcon.setVisibility(View.VISIBLE);
            takeCardText.setText("今天已打卡");
        }
    }

    private void reloadWishes() {
        // Clearing the list resets the next start offset to zero, and both paging flags are reset
        // before the request.
        wishes.clear();
        noMoreWishes = false;
        loading = true;
        startLoadingWishes();
    }

    private void saveContinueDays(int days) {
        // Stores the streak count in the rice_card preferences under continue_days.
        PrefsUtil.putInt2("rice_card", "continue_days", days);
    }

    private void deleteWish(final int wishid) {
        // Sends request 1608 with uid and wish id. Success posts DELETE_SUC with the id in arg1; a
        // server error posts DELETE_FAILED with the error code; transport or parse failures post
        // DELETE_FAILED with no code.
        HashMap<String, String> requestMap = new HashMap<>();
        requestMap.put("uid", AccountManager.getInstance().getUid());
        requestMap.put("getup_wish_id", String.valueOf(wishid));

        ApiClient.getInstance().sendRequest(1608, requestMap, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                if (handler != null) {
                    handler.obtainMessage(DELETE_FAILED).sendToTarget();
                }
                Log.i("lihua", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    int errorId = response.getInt("error");
                    if (errorId == 0) {
                        Message message = handler.obtainMessage(DELETE_SUC);
                        // arg1 carries the deleted id so the handler can confirm it still matches
                        // selectedWish.
                        message.arg1 = wishid;
                        if (handler != null) {
                            message.sendToTarget();
                        }
                    } else {
                        if (handler != null) {
                            Message message = handler.obtainMessage(DELETE_FAILED);
                            message.arg1 = errorId;
                            message.sendToTarget();
                        }
                        Log.i("lihua", "Track 11111 Fail");
                    }

                } catch (Exception e) {
                    if (handler != null) {
                        handler.obtainMessage(DELETE_FAILED).sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * @see CardHandler#handleMessage(Message)
     */
    private void fetchCardInfo() {
        // Sends request 1601 with protocol version 2. Any failure posts FETCH_CARD_INFO_FAILED,
        // which closes the page.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("uid", AccountManager.getInstance().getUid());
        parameters.put("proto_ver", "2");

        ApiClient.getInstance().sendRequest(1601, parameters, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (handler != null) {
                    handler.obtainMessage(FETCH_CARD_INFO_FAILED).sendToTarget();
                }
                Log.i("lihua", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int errorId = response.getInt("error");
                    if (errorId == 0) {
                        Log.i("lihua", "Track Share Success data:" + response);
                        if (handler != null) {
                            JSONObject data = response.getJSONObject("data");
                            Message message = handler.obtainMessage(FETCH_CARD_INFO_SUCCESS);
                            // Parsing happens in the callback; a parse exception falls into the
                            // catch below and is reported as a failure.
                            message.obj = RiceCardWakeInfo.parse(data);
                            message.sendToTarget();
                        }
                    } else {
                        if (handler != null) {
                            Message message = handler.obtainMessage(FETCH_CARD_INFO_FAILED);
                            message.arg1 = errorId;
                            message.sendToTarget();
                        }
                        Log.i("lihua", "Track 11111 Fail");
                    }
                } catch (Exception e) {
                    if (handler != null) {
                        handler.obtainMessage(FETCH_CARD_INFO_FAILED).sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * @see CardHandler#handleMessage(Message)
     */
    private void takeCard() {
        // Sends request 1602 with the device's UTC offset in seconds as time_sec.
        HashMap<String, String> parameters = new HashMap<>();
        String uid = AccountManager.getInstance().getUid();
        parameters.put("uid", uid);
        parameters.put("time_sec", getTimeZoneOffset() + "");

        ApiClient.getInstance().sendRequest(1602, parameters, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (handler != null) {
                    handler.obtainMessage(FETCH_TAKE_CARD_FAILED).sendToTarget();
                }
                Log.i("lihua", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    int errorId = response.getInt("error");
                    if (errorId == 0) {
                        Message message = handler.obtainMessage(FETCH_TAKE_CARD_SUCCESS);
                        JSONObject data = response.getJSONObject("data");
                        message.obj = RiceCardStatus.parse(data);
                        // The full response goes to DialogManager before the parsed status is
                        // posted.
                        DialogManager.getInstance().handleResponse(response);
                        Log.i("lihua", "Track Share Success data:" + response);
                        if (handler != null) {
                            message.sendToTarget();
                        }
                    } else {
                        if (handler != null) {
                            Message message = handler.obtainMessage(FETCH_TAKE_CARD_FAILED);
                            message.arg1 = errorId;
                            message.sendToTarget();
                        }
                        Log.i("lihua", "Track 11111 Fail");
                    }

                } catch (Exception e) {
                    if (handler != null) {
                        handler.obtainMessage(FETCH_TAKE_CARD_FAILED).sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }

    /**
     * @see CardHandler#handleMessage(Message)
     */
    private void fetchWishes() {
        // The start offset is the number of wishes already held: after two full pages, start is 20
        // and limit is 10.
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("uid", AccountManager.getInstance().getUid());
        parameters.put("start", String.valueOf(wishes.size()));
        parameters.put("limit", String.valueOf(PAGE_SIZE));

        ApiClient.getInstance().sendRequest(1604, parameters, new JsonResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);

                if (handler != null) {
                    handler.obtainMessage(FETCH_FAILED).sendToTarget();
                }
                Log.i("lihua", "Track 333333 Fail");
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                try {
                    int errorId = response.getInt("error");
                    if (errorId == 0) {
                        Message message = handler.obtainMessage(FETCH_SUCCESS);
                        JSONArray array = response.getJSONArray("data");
                        // The parsed page travels in obj; FETCH_SUCCESS appends it to wishes.
                        List<WishBean> wishList = WishBean.parseBeans(array);
                        message.obj = wishList;
                        Log.i("lihua", "Track Share Success data:" + response);
                        if (handler != null) {
                            message.sendToTarget();
                        }
                    } else {
                        if (handler != null) {
                            Message message = handler.obtainMessage(FETCH_FAILED);
                            message.arg1 = errorId;
                            message.sendToTarget();
                        }
                        Log.i("lihua", "Track 11111 Fail");
                    }

                } catch (Exception e) {
                    if (handler != null) {
                        handler.obtainMessage(FETCH_FAILED).sendToTarget();
                    }
                    DebugLog.logError(e.getMessage());
                    Log.i("lihua", "Track 22222 Fail");
                }
            }
        });
    }

    private void startLoadingWishes() {
        // Marks a request in flight and shows the footer in its loading state before sending.
        loading = true;
        loadMoreController.show();
        loadMoreController.showDefaultLoading(activity);
        fetchWishes();
    }

    private void stopLoading() {
        // Clears the in-flight flag so scrolling can request again; callers may then switch the
        // footer to finished or error.
        loading = false;
        loadMoreController.showDefaultLoading(activity);
    }

    /**
     * Receives every network result on the thread it was created on (the main thread, from
     * onCreate) through a weak reference; once that reference is cleared, messages are ignored.
     */
    private class CardHandler extends Handler {
        private WeakReference<RiceCardPage> pageRef;

        CardHandler(RiceCardPage page) {
            pageRef = new WeakReference<>(page);
        }

        @Override
        public void handleMessage(final Message msg) {
            final RiceCardPage page = pageRef.get();
            //由于Handler的handleMessage是在主线程中，所以不用操心同步
            if (page != null) {
                switch (msg.what) {
                    // Appends the page, then decides the add-wish row. If the newest wish was
                    // written on the server's current day, the row is hidden. Otherwise, if today
                    // is already checked in, the row prompts for a first wish (empty list) or
                    // shows the server's attend tip, with an animation.
                    case FETCH_SUCCESS: {
                        LoadingDialog.dismissLoading();
                        stopLoading();
                        List<WishBean> list = (List<WishBean>) msg.obj;
                        wishes.addAll(list);
                        adapter.setWishes(wishes);
                        // Both timestamps are in seconds and are scaled to milliseconds for
                        // Calendar; the day is compared in the device time zone.
                        if (!wishes.isEmpty() && isSameDay(wishes.get(0).timeStamp * 1000L, cardInfo.serverTime * 1000L)) {
                            updateAddWishHint("", false);
                        } else {
                            if (!TextUtils.isEmpty(cardInfo.getupTimeLast)) {
                                if (wishes.isEmpty()) {
                                    updateAddWishHint("点击写下对今天的期盼", false);
                                } else {
                                    updateAddWishHint(cardInfo.getupAttendTip, false);
                                }
                                addWishLayout.startAnimation(showAnim);
                            }
                        }
                        // A short page ends paging: with 7 of 10 it stops at once, and after a
                        // full page of 10, the next request returns 0 and stops.
                        if (list.size() < PAGE_SIZE) {
                            noMoreWishes = true;
                            loadMoreController.hideFinish();
                        }
                    }
                    break;
                    case FETCH_FAILED: {
                        // Leaves wishes unchanged and shows the footer's error state, whose retry
                        // button calls startLoadingWishes.
                        stopLoading();
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                        loadMoreController.showDefaultError();
                    }
                    break;
                    case FETCH_TAKE_CARD_SUCCESS: {
                        // After check-in it resets program state, reschedules both pull alarms,
                        // stamps both pull times, clears is_first_pull and shows the reward toast.
                        // It then refreshes the card info, whose success also dismisses the
                        // loading dialog.
                        RiceCardStatus cardStatus = (RiceCardStatus) msg.obj;
                        ProgramState.reset();
                        PullAlarmScheduler.scheduleBackLongPull(DonateApplication.getInstance().getApplicationContext());
                        PullAlarmScheduler.scheduleBackShortPull(DonateApplication.getInstance().getApplicationContext());
                        PrefsUtil.putLong2("wake_up_silence", "back_short_time", System.currentTimeMillis());
                        PrefsUtil.putLong2("wake_up_silence", "back_long_time", System.currentTimeMillis());
                        PrefsUtil.putInt2("rice_card", "is_first_pull", 0);

                        // A reward of 40 gets a toast saying only that much could be earned,
                        // worded by status 1 or any other status; every other amount gets the
                        // plain reward toast.
                        if(cardStatus.rice == 40) {
                            if(cardStatus.status == 1) {
                                ToastUtil.showToast("还没有睡觉吧亲，只能赚取" + cardStatus.rice + "大米啦！", true);
                            }else {
                                ToastUtil.showToast("起晚了哦，只能赚取" + cardStatus.rice + "大米啦！", true);
                            }
                        }else {
                            ToastUtil.showToast("获得" + cardStatus.rice + "大米！", true);
                        }

                        // Shown once per install; commit writes the flag synchronously so the
                        // dialog is not queued twice.
                        if (!PreferenceManager.getDefaultSharedPreferences(page).getBoolean("has_show_card_first", false)) {
                            DialogManager.getInstance().enqueue(new RiceAlertDialog.Builder(pageRef.get())
                                    .setTitle("首次打卡成功")
                                    .setIconRes(R.drawable.dialog_card_first)
                                    .setMessage("每天早上5-10点打卡才能赚取更多大米，连续多日有加倍奖励")
                                    .setPositiveButton("好的！", (DialogInterface.OnClickListener) null)
                                    .create());
                            PreferenceManager.getDefaultSharedPreferences(page).edit().putBoolean("has_show_card_first", true).commit();
                        }
                        saveLastCardTime();
                        // Refreshing the card info flips the button to its checked-in state and
                        // reloads the list.
                        fetchCardInfo();
                    }
                    break;
                    case FETCH_TAKE_CARD_FAILED: {
                        LoadingDialog.dismissLoading();
                        if (msg.arg1 == 18001) {//'今日打过卡了'
                            // The server already holds today's check-in, so the card info is
                            // refreshed to match it.
                            fetchCardInfo();
                            ToastUtil.showMessage("错误，今日已经打过卡了");
                        } else {
                            ToastUtil.showMessage("网络连接失败，请检查网络");
                        }
                    }
                    break;
                    case FETCH_CARD_INFO_SUCCESS://END then fetchWishes
                    {
                        // An object of the wrong type is treated like a failure and closes the
                        // page.
                        if (msg.obj != null && msg.obj instanceof RiceCardWakeInfo) {
                            cardInfo = (RiceCardWakeInfo) msg.obj;
                            LoadingDialog.dismissLoading();

                            RiceCardPlotView plotView = (RiceCardPlotView) headerView.findViewById(R.id.ricecard_plot);
                            plotView.setPlotData(cardInfo.getupRatios);

                            setConsecutiveDays(consecutiveDaysView, cardInfo.consDay);
                            saveContinueDays(cardInfo.consDay);
                            // No average time means no history: wishes are not fetched, the footer
                            // is marked finished and check-in is allowed.
                            if (TextUtils.isEmpty(cardInfo.avgGetupTime)) {
                                averageTimeView.setText("平均起床时间 无");
                                setSmallText(dayTimeView, "无记录");
                                dayMarkView.setText("今天");
                                addWishText.setText("点击写下对今天的期盼");
                                updateTakeCardButton(true);
                                loadMoreController.hideFinish();
                                loadMoreController.show();
                            } else {
                                // With history, the list is reloaded from offset zero. If there is
                                // no time for today, yesterday's time (or a placeholder) is shown
                                // and check-in is required; otherwise today's time is shown and
                                // the button is disabled.
                                reloadWishes();
                                averageTimeView.setText("平均起床时间 " + cardInfo.avgGetupTime);
                                if (TextUtils.isEmpty(cardInfo.getupTimeLast)) {
                                    if (TextUtils.isEmpty(cardInfo.getupTimeSecondLast)) {
                                        setSmallText(dayTimeView, "未打卡");
                                        dayMarkView.setText("昨天");
                                    } else {
                                        dayTimeView.setText(cardInfo.getupTimeSecondLast);
                                        dayMarkView.setText("昨天");
                                    }
                                    updateTakeCardButton(true);
                                    updateAddWishHint("", true);
                                } else {
                                    dayTimeView.setText(cardInfo.getupTimeLast);
                                    dayMarkView.setText("今天");
                                    updateTakeCardButton(false);
                                }
                            }

                            // Protection flag 1 shows the rules link and, once per install via
                            // IS_PROTECT_FIRST, queues the explanatory dialog.
                            if (cardInfo.getupAttendProtect == 1) {
                                protectDaysView.setVisibility(View.VISIBLE);
                                protectDaysView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(RiceCardPage.this, FaqWebViewActivity.class);
                                        intent.putExtra("web_url", cardInfo.getupAttendProtectUrl);
                                        intent.putExtra("jump_back_name", "连续天数保护");
                                        startActivity(intent);
                                    }
                                });

                                if (PreferenceManager.getDefaultSharedPreferences(page).getBoolean(IS_PROTECT_FIRST, true)) {
                                    DialogManager.getInstance().enqueue(new RiceAlertDialog.Builder(pageRef.get())
                                            .setTitle("连续天数保护")
                                            .setIconRes(R.drawable.dialog_protect)
                                            .setMessage("你的连续天数在昨天中断了！不过别担心，我们将提供一次保护（5天一次）。请注意，这种机会非常宝贵~")
                                            .setMoreLink("查看保护规则 ", cardInfo.getupAttendProtectUrl, "连续天数保护")
                                            .setPositiveButton("知道了", (DialogInterface.OnClickListener) null)
                                            .create());
                                    PreferenceManager.getDefaultSharedPreferences(page).edit().putBoolean(IS_PROTECT_FIRST, false).commit();
                                }
                            } else {
                                protectDaysView.setVisibility(View.GONE);
                            }
                        } else {
                            ToastUtil.showMessage("网络连接失败，请检查网络");
                            finish();
                        }
                    }
                    break;
                    // Without card info the header cannot be built, so the page closes.
                    case FETCH_CARD_INFO_FAILED:
                        ToastUtil.showMessage("网络连接失败，请检查网络");
                        finish();
                        break;
                    case DELETE_SUC:
                        LoadingDialog.dismissLoading();
                        // Acts only if the deleted id still matches the selection. A removed wish
                        // from the server's current day brings back the attend tip so a new one
                        // can be written.
                        if (selectedWish != null && selectedWish.id == msg.arg1) {
                            ToastUtil.showMessage("删除成功");
                            if (wishes.contains(selectedWish)) {//存在 并且是同一天的 则需要重新显示文本
                                wishes.remove(selectedWish);
                                if (isSameDay(selectedWish.timeStamp * 1000L, cardInfo.serverTime * 1000L)) {
                                    updateAddWishHint(cardInfo.getupAttendTip, false);
                                }
                                adapter.setWishes(wishes);
                            }
                        }
                        break;
                    case DELETE_FAILED:
                        LoadingDialog.dismissLoading();
                        ToastUtil.showMessage("删除失败");
                        break;
                    case 19://选中心愿，显示编辑面板
                        // A negative position in arg1 is ignored.
                        if (msg.arg1 >= 0) {
                            selectedWish = (WishBean) msg.obj;
                            editPanel.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 28://打开对应话题的心愿广场
                    {
                        Intent intent = new Intent(page, RiceCardWishSquarePage.class);
                        // The topic tag arrives in obj and is passed to the square page.
                        intent.putExtra("topic_tag", (String) msg.obj);
                        startActivity(intent);
                    }
                    break;
                    default:

                        break;
                }
            }
        }
    }

    public boolean isSameDay(long timestamp1, long timestamp2) {
        // Compares year and day-of-year in the default time zone, so 23:59 and 00:01 the next day
        // differ even though they are two minutes apart.
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTimeInMillis(timestamp1);
        calendar2.setTimeInMillis(timestamp2);
        return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
                && calendar1.get(Calendar.DAY_OF_YEAR) == calendar2.get(Calendar.DAY_OF_YEAR);
    }

    private void showFirstUseDialog() {
        // Shown once, after the first wish is added; the flag lives in the rice_donate
        // preferences.
        if (PrefsUtil.getBoolean2("rice_donate", "card_card_first", true)) {
            FirstCardDialog firstDialog = new FirstCardDialog(this);
            firstDialog.show();

            PrefsUtil.putBoolean2("rice_donate", "card_card_first", false);
        }
    }

    private void saveLastCardTime() {
        // Records the device time in milliseconds of the latest successful check-in.
        PrefsUtil.putLong2("rice_card", "last_card_time", System.currentTimeMillis());
    }

    private String getTimeZoneOffset() {
        // Offset from UTC at the current moment, daylight saving included; for UTC+8 it is
        // 28800000 ms, so the result is "28800".
        TimeZone timeZone = TimeZone.getDefault();
        long timeZoneOffset = timeZone.getOffset(System.currentTimeMillis());
        return (timeZoneOffset / 1000) + "";
    }

    /**
     * A full-layout hint dialog that closes when its root view is tapped.
     */
    private class FirstCardDialog extends Dialog {

        public FirstCardDialog(Context context) {
            super(context, R.style.MoveFirstDialog);
            setContentView(R.layout.card_card_first);
            findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirstCardDialog.this.dismiss();
                }
            });
        }
    }
}
