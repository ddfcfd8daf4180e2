/*
 * Shows a user profile screen in one of two modes chosen by the "is_myself" extra: the signed-in
 * user's own center, or another user's profile. The own center binds from
 * DonateCache.cachedProfile and sends request 36 on every resume. Another user's profile is handed
 * over through DataCacheManager under an id in the intent. Both modes fill the same views through
 * bindUserInfo, which shows or hides the follow, modify, chat and footer widgets per mode. Follow,
 * unfollow and partner-cancel actions call showLoading and then send requests through
 * RequestManager with callbacks that receive this activity. EventBus pull-message events and
 * DataRefresher keep the tab red dot current, and onDestroy clears handler messages, the loading
 * dialog, the bus registration and the cache entry.
 */
package com.dalmetia.ricedonate.im;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DateUtils;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.reddot.DataRefresher;
import com.dalmetia.ricedonate.feedback.FeedbackActivity;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceCache;
import com.dalmetia.ricedonate.fetchrice.partner.InvitePartnerActivity;
import com.dalmetia.ricedonate.framework.cache.data.DataCacheManager;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.login.RegisterActivity;
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.im.model.UserProfile;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.message.pullmsg.PullMessageEvent;
import com.dalmetia.ricedonate.more.page.MoreActivity;
import com.dalmetia.ricedonate.other.qrcode.CaptureActivity;
import com.dalmetia.ricedonate.other.rank.RankTabActivity;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.self.page.EditSelfInfoActivity;
import de.greenrobot.event.EventBus;

import java.util.HashMap;

/**
 * Acts as the click listener for most of its own views, and onClick routes by view id; the back,
 * chat and dialog buttons use their own anonymous listeners.
 */
public class UserInfoActivity2 extends Activity implements OnClickListener {

    /**
     * Profile being shown, null until a cached profile is found, and every onClick returns early
     * while it is null. It is package-visible, as are bindUserInfo, showLoading, hideLoading,
     * handler and resumeTime, so classes in this package that receive the activity can reach them.
     */
    UserProfile userInfo;

    /**
     * Read once from the "is_myself" extra in onCreate; it picks the self or other-user branch in
     * onCreate, onResume, bindUserInfo, onClick and onKeyDown.
     */
    private boolean isMyself = false;

    /**
     * bindUserInfo shows exactly one of the three follow-state views for another user; the modify
     * row shows for self only while "friend" is unread.
     */
    private LinearLayout focusLayout, beFocusedLayout, focusedEachLayout, modifyLayout;

    private TextView footText;

    private AsyncImageView avatarView;

    private TextView nicknameView;

    private TextView levelView;

    /**
     * Bound to tv_num_list0 and written only in the self branch of bindUserInfo.
     */
    private TextView riceAddedView;

    private LoadingDialog loadingDialog;

    /**
     * The invite row and its divider are visible for self and gone for other users.
     */
    private View inviteRow;

    private View list1Divider;

    /**
     * Key of the other user's profile in DataCacheManager, or -1 when the extra is absent; it
     * stays 0 for self because only the other-user branch assigns it.
     */
    private int dataCacheId;

    /**
     * Renders the count at twice the size of the unit that follows it. For count 12 and unit "天"
     * the text is "12天", end is 2, and the span covers indices 0 to 2, so only the digits grow.
     * The exclusive flags keep text inserted later at either edge outside the span.
     */
    private static void setCountWithUnit(TextView view, int count, String unit) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append("" + count);
        int end = ssb.length();
        ssb.append(unit);
        RelativeSizeSpan rss = new RelativeSizeSpan(2f);
        ssb.setSpan(rss, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(ssb);
    }

    /**
     * Asks for confirmation before unfollowing someone who is also a partner; the negative button
     * sends nothing.
     */
    private void showCancelPartnerDialog(final String partnerUid) {
        AlertDialogBuilder builder =
                new AlertDialogBuilder(this).setTitle("取消米伙伴").setMessage("对方是你的米伙伴，是否确定取消关注。")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Loading starts before the request. The callback receives this
                                // activity and the partner uid, and this method never hides the
                                // dialog itself.
                                showLoading();
                                HashMap<String, String> params = new HashMap<String, String>();
                                params.put("uid", AccountManager.getInstance().getUid());
                                params.put("partner_uid", partnerUid);
                                // Request 158 carries the current account uid and the partner's
                                // uid.
                                RequestManager.getInstance().request(
                                        158,
                                        params,
                                        new CancelPartnerCallback(UserInfoActivity2.this, partnerUid));
                            }

                        }).setNegativeButton("取消", null);
        builder.create().show();
    }

    /**
     * Switches the self view between guest and member styling. It runs in onCreate and again in
     * every onResume, because the account state can change while another screen is on top.
     * INVISIBLE rather than GONE keeps the hidden rows' space, so the layout does not shift
     * between the two states.
     */
    private void applyLoginStateStyle() {
        if (AccountManager.getInstance().isGuest()) {
            findViewById(R.id.user_show1).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_show2).setVisibility(View.INVISIBLE);
            findViewById(R.id.user_show3).setVisibility(View.INVISIBLE);


            // Guests get a register prompt in place of the user rows, and it is wired to onClick
            // only here, which opens RegisterActivity.
            findViewById(R.id.unuser_show1).setVisibility(View.VISIBLE);
            findViewById(R.id.unuser_show1).setOnClickListener(this);

            findViewById(R.id.iv_user_show0).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_user_show1).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_user_show2).setVisibility(View.INVISIBLE);
            findViewById(R.id.iv_user_show3).setVisibility(View.INVISIBLE);


            ((ImageView) findViewById(R.id.iv_list0)).setImageResource(R.drawable.ic_self_gift_gray);
            ((ImageView) findViewById(R.id.iv_list1)).setImageResource(R.drawable.ic_self_pigge_gray);
            ((ImageView) findViewById(R.id.iv_list2))
                    .setImageResource(R.drawable.ic_self_collect_gray);
            ((ImageView) findViewById(R.id.iv_list3))
                    .setImageResource(R.drawable.ic_self_project_gray);
            ((ImageView) findViewById(R.id.iv_list4))
                    .setImageResource(R.drawable.ic_self_paiming_gray);
            ((ImageView) findViewById(R.id.iv_foot)).setImageResource(R.drawable.ic_self_better_gray);

            ((TextView) findViewById(R.id.tv_move_num)).setTextColor(getResources().getColor(R.color.gray4));
            ((TextView) findViewById(R.id.tv_card_num)).setTextColor(getResources().getColor(R.color.gray4));
            ((TextView) findViewById(R.id.tv_know_num)).setTextColor(getResources().getColor(R.color.gray4));
            ((TextView) findViewById(R.id.tv_chat_num)).setTextColor(getResources().getColor(R.color.gray4));

            // Guest list rows get a flat white background while members get btn_white_f0; the
            // matching onClick cases also ignore taps from guests.
            findViewById(R.id.rl_list2).setBackgroundResource(R.color.white);
            findViewById(R.id.rl_list3).setBackgroundResource(R.color.white);
            findViewById(R.id.rl_list4).setBackgroundResource(R.color.white);
        } else {
            findViewById(R.id.user_show1).setVisibility(View.VISIBLE);
            findViewById(R.id.user_show2).setVisibility(View.VISIBLE);
            findViewById(R.id.user_show3).setVisibility(View.VISIBLE);


            findViewById(R.id.unuser_show1).setVisibility(View.INVISIBLE);

            findViewById(R.id.iv_user_show0).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_user_show1).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_user_show2).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_user_show3).setVisibility(View.VISIBLE);


            ((ImageView) findViewById(R.id.iv_list0)).setImageResource(R.drawable.ic_self_gift);
            ((ImageView) findViewById(R.id.iv_list1)).setImageResource(R.drawable.ic_self_pigge);
            ((ImageView) findViewById(R.id.iv_list2)).setImageResource(R.drawable.ic_self_collect);
            ((ImageView) findViewById(R.id.iv_list3)).setImageResource(R.drawable.ic_self_project);
            ((ImageView) findViewById(R.id.iv_list4)).setImageResource(R.drawable.ic_self_paiming);
            ((ImageView) findViewById(R.id.iv_foot)).setImageResource(R.drawable.ic_self_better);

            ((TextView) findViewById(R.id.tv_move_num)).setTextColor(getResources().getColor(R.color.orange1));
            ((TextView) findViewById(R.id.tv_card_num)).setTextColor(getResources().getColor(R.color.orange1));
            ((TextView) findViewById(R.id.tv_know_num)).setTextColor(getResources().getColor(R.color.orange1));
            ((TextView) findViewById(R.id.tv_chat_num)).setTextColor(getResources().getColor(R.color.orange1));

            findViewById(R.id.rl_list2).setBackgroundResource(R.drawable.btn_white_f0);
            findViewById(R.id.rl_list3).setBackgroundResource(R.drawable.btn_white_f0);
            findViewById(R.id.rl_list4).setBackgroundResource(R.drawable.btn_white_f0);
        }
    }

    /**
     * Adds uid only when logged in, so the request can go out with follow_uid alone. Request 152
     * follows, and FollowCallback3 holds this activity and the target uid.
     */
    private void followUser(String uid) {
        showLoading();
        HashMap<String, String> params = new HashMap<String, String>();
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put("uid", AccountManager.getInstance().getUid());
        }
        params.put("follow_uid", uid);
        RequestManager.getInstance().request(152, params, new FollowCallback3(this, uid));
    }

    /**
     * An empty QR code URL from the account hides the scan button and any other value shows it. It
     * runs for self only, on create and on each resume.
     */
    private void updateQrCodeVisibility() {
        if (AccountManager.getInstance().getQrCodeUrl().equals("")) {
            findViewById(R.id.ib_qrcode).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ib_qrcode).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of followUser using request 153 and UnfollowCallback3; onClick calls it directly,
     * without a dialog, when the target is not a partner.
     */
    private void cancelFollowUser(String uid) {
        showLoading();
        HashMap<String, String> params = new HashMap<String, String>();
        if (AccountManager.getInstance().isLoggedIn()) {
            params.put("uid", AccountManager.getInstance().getUid());
        }
        params.put("follow_uid", uid);
        RequestManager.getInstance().request(153, params, new UnfollowCallback3(this, uid));
    }

    /**
     * Fills the header, counters and mode-specific widgets from userInfo, which must be non-null.
     * For self it also stores the profile in DonateCache.cachedProfile so the next onCreate can
     * bind at once. It writes nickname and level into AccountManager before reading them for
     * display.
     */
    final void bindUserInfo() {
        findViewById(R.id.ib_feedback).setVisibility(View.GONE);
        ImageButton shareBtn = (ImageButton) findViewById(R.id.btn_share2);
        if (isMyself) {
            DonateCache.cachedProfile = userInfo;
            DataRefresher.getInstance();
            if (DataRefresher.isUnread("friend")) {
                modifyLayout.setVisibility(View.VISIBLE);
            }

            // Avatar URLs of 10 characters or fewer are treated as absent and null is passed
            // instead. A 24-character URL loads; a 0-length one does not.
            if (AccountManager.getInstance().getAvatarUrl().length() > 10) {
                avatarView.setImageUrl(AccountManager.getInstance().getAvatarUrl());
            } else {
                avatarView.setImageUrl(null);
            }
            // Only the self avatar gets a click listener, and a tap leads to the edit-profile case
            // in onClick.
            avatarView.setOnClickListener(this);

            ((TextView) findViewById(R.id.title)).setText("个人中心");

            AccountManager.getInstance().setNickname(userInfo.nickname);
            nicknameView.setText(AccountManager.getInstance().getNickname());
            AccountManager.getInstance().setLevel(userInfo.level);
            levelView.setText(userInfo.level + " ");

            // For a riceAdded of 5 this shows "+5 米".
            riceAddedView.setText("+" + userInfo.riceAdded + " 米");

            footText.setText("更好的自己");

            // The share button is hidden for self; for other users it becomes the chat entry
            // below.
            shareBtn.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.title)).setText("" + userInfo.userName);
            modifyLayout.setVisibility(View.GONE);
            avatarView.setImageUrl(userInfo.avatarUrl);
            nicknameView.setText(userInfo.userName);
            levelView.setText(userInfo.level + " ");

            footText.setText("更好的TA");

            // All three are hidden first so exactly one is visible after the chain. followState 0
            // shows focusLayout, 1 shows beFocusedLayout, and any other value, such as 2 or -1,
            // shows focusedEachLayout.
            focusLayout.setVisibility(View.GONE);
            beFocusedLayout.setVisibility(View.GONE);
            focusedEachLayout.setVisibility(View.GONE);

            if (userInfo.followState == 0) {
                focusLayout.setVisibility(View.VISIBLE);
            } else if (userInfo.followState == 1) {
                beFocusedLayout.setVisibility(View.VISIBLE);
            } else {
                focusedEachLayout.setVisibility(View.VISIBLE);
            }

            // Reuses the share button as a chat launcher, and ChatPage gets the target uid and
            // user name under its intent keys.
            shareBtn.setImageResource(R.drawable.icon_chat_message_white);
            shareBtn.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(UserInfoActivity2.this, ChatPage.class);
                    intent.putExtra("target_uid_intent_key", userInfo.uid);
                    intent.putExtra("target_name_intent_key", userInfo.userName);
                    startActivity(intent);
                }
            });
            shareBtn.setVisibility(View.VISIBLE);

            // The more menu is hidden for other users, so the update badge chosen in onCreate
            // shows for self only.
            findViewById(R.id.ib_more).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.tv_rice_now)).setText("" + userInfo.currentRice);
        ((TextView) findViewById(R.id.tv_follow)).setText("" + userInfo.followCount);
        ((TextView) findViewById(R.id.tv_fans)).setText("" + userInfo.fansCount);

        ((TextView) findViewById(R.id.tv_num_list1)).setText("" + userInfo.piggyBankCount);
        ((TextView) findViewById(R.id.tv_num_list2)).setText("" + userInfo.favProjectCount);
        ((TextView) findViewById(R.id.tv_num_list3)).setText("" + userInfo.donatedProjectCount);

        // Counts appear at double size with a smaller unit, as setCountWithUnit builds them; a
        // moveDays of 0 shows "0天".
        setCountWithUnit((TextView) findViewById(R.id.tv_move_num), userInfo.moveDays, "天");
        setCountWithUnit((TextView) findViewById(R.id.tv_card_num), userInfo.cardDays, "天");
        setCountWithUnit((TextView) findViewById(R.id.tv_know_num), userInfo.knowCount, "道");
        setCountWithUnit((TextView) findViewById(R.id.tv_chat_num), userInfo.chatCount, "次");
    }

    /**
     * Creates the dialog lazily and reuses it across calls until hideLoading drops it.
     */
    final void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }
        loadingDialog.show();
    }

    /**
     * Only a showing dialog is dismissed and released. If one was created but is no longer
     * showing, the reference is kept and the next showLoading reuses it.
     */
    final void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Built with this activity; onDestroy removes any messages with codes 1 through 6 so none run
     * after the screen is gone.
     */
    Handler handler = new UserInfoHandler(this, this);

    /**
     * Stamp of the latest onResume, also passed to ProfileRefreshCallback with its request.
     */
    long resumeTime;

    /**
     * EventBus calls this on the main thread because of its method name, so updateRedDot can touch
     * views directly. Events arrive only while the activity is registered in onCreate or onResume.
     */
    public void onEventMainThread(PullMessageEvent event) {
        updateRedDot();
    }

    /**
     * Any RESULT_OK is read as a scan from CaptureActivity, the only screen started for a result
     * here. The "result" string opens in FaqWebViewActivity with a token and without the commit
     * control.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            String scanResult = data.getExtras().getString("result");
            Intent intent = new Intent(this, FaqWebViewActivity.class);
            intent.putExtra("web_url", scanResult);
            intent.putExtra("is_need_token", true);
            intent.putExtra("is_no_commit", true);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Reverses the slide-in animation after the default back handling.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    public void onClick(View view) {
        // Taps are ignored until a profile is bound; this matters for self when no cached profile
        // existed at create time.
        if (userInfo == null) {
            return;
        }

        switch (view.getId()) {
            case R.id.rl_btn_1:
            case R.id.rl_btn_2:
            case R.id.rl_btn_3:
            case R.id.rl_btn_4:
                // Bottom-bar taps go to FetchRiceCache.switchTab with the tapped id; onCreate
                // wires buttons 1 to 3 and marks tab 4 as the current one.
                FetchRiceCache.switchTab(this, view.getId());
                break;

            case R.id.ll_focus:
                // The action depends on isFollowing, not on followState. If the viewer follows a
                // partner (partnerState 1), a dialog asks first; following anyone else unfollows
                // at once. A viewer who does not follow sends a follow request, unless a guest,
                // who only gets a toast.
                if (userInfo.isFollowing) {
                    if (userInfo.partnerState == 1) {
                        showCancelPartnerDialog(userInfo.uid);
                    } else {
                        cancelFollowUser(userInfo.uid);
                    }
                } else {
                    if (AccountManager.getInstance().isGuest()) {
                        ToastHelper.showToast(this, "游客无法关注，快去注册吧！", false);
                    } else {
                        followUser(userInfo.uid);
                    }
                }
                break;

            // Same toggle as ll_focus, so all three follow-state views act alike when tapped.
            case R.id.ll_befocused:
            case R.id.ll_focused_each:
                if (userInfo.isFollowing) {
                    if (userInfo.partnerState == 1) {
                        showCancelPartnerDialog(userInfo.uid);
                    } else {
                        cancelFollowUser(userInfo.uid);
                    }
                } else {
                    if (AccountManager.getInstance().isGuest()) {
                        ToastHelper.showToast(this, "游客无法关注，快去注册吧！", false);
                    } else {
                        followUser(userInfo.uid);
                    }
                }
                break;

            case R.id.iv_head:
            case R.id.ll_modify:
                // Guests cannot open the profile editor from the avatar or the modify row.
                if (!AccountManager.getInstance().isGuest()) {
                    startActivity(new Intent(this, EditSelfInfoActivity.class));
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
                break;

            case R.id.iv_help:
                Intent intent = new Intent(this, FaqWebViewActivity.class);
                intent.putExtra("url_name", "level_explain_url");
                intent.putExtra("is_no_commit", true);
                startActivity(intent);
                break;
            case R.id.ib_qrcode:
                // Request code 0; onActivityResult does not check it and treats any OK result as a
                // scan.
                startActivityForResult(new Intent(this, CaptureActivity.class), 0);
                break;
            case R.id.ib_feedback:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;
            case R.id.ib_more:
                startActivity(new Intent(this, MoreActivity.class));
                break;
            case R.id.ll_tap1: {
                // onCreate wires ll_tap1 only for self, so this screen opens only from the own
                // profile.
                Intent i = new Intent(this, RiceFragActivity.class);
                i.putExtra("project_status", "donated");
                startActivity(i);
                break;
            }
            case R.id.ll_tap2: {
                Intent i = new Intent(this, FriendsTabActivity.class);
                // Both tabs open FriendsTabActivity for the profile's uid and differ only in the
                // is_show_follow flag, true here and false under ll_tap3.
                i.putExtra("intent_key_userid", userInfo.uid);
                i.putExtra("intent_key_is_show_follow", true);
                i.putExtra("intent_key_is_show_myself", userInfo.isSelf);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            }
            case R.id.ll_tap3: {
                Intent i = new Intent(this, FriendsTabActivity.class);
                i.putExtra("intent_key_userid", userInfo.uid);
                i.putExtra("intent_key_is_show_follow", false);
                i.putExtra("intent_key_is_show_myself", userInfo.isSelf);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                // Opening this list from the own profile clears the "friend" unread mark, the same
                // mark that makes bindUserInfo show modifyLayout.
                if (isMyself) {
                    DataRefresher.getInstance();
                    DataRefresher.markRead("friend");
                }
                break;
            }
            case R.id.unuser_show1:
                Intent intent_register = new Intent(this, RegisterActivity.class);
                // Opens registration without a transition animation.
                intent_register.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent_register);
                break;
            case R.id.rl_list0:
                if (!AccountManager.getInstance().isGuest()) {
                    Intent i = new Intent(this, InvitePartnerActivity.class);
                    startActivity(i);
                }
                break;
            case R.id.rl_list2:
                if (!AccountManager.getInstance().isGuest()) {
                    Intent i = new Intent(this, FavProjectActivity.class);
                    // Passes the count shown on the row. The uid comes from AccountManager for
                    // self and from the profile otherwise, appended to "" so the extra is always a
                    // String.
                    i.putExtra("count", userInfo.favProjectCount);

                    if (isMyself) {
                        i.putExtra("uid", AccountManager.getInstance().getUid());
                    } else {
                        i.putExtra("uid", userInfo.uid + "");
                    }
                    startActivity(i);
                }
                break;
            case R.id.rl_list3:
                if (!AccountManager.getInstance().isGuest()) {
                    Intent i = new Intent(this, FavProjectTabActivity.class);
                    i.putExtra("donate_project_donated_num", userInfo.donatedProjectCount);
                    if (isMyself) {
                        i.putExtra("uid", AccountManager.getInstance().getUid());
                    } else {
                        i.putExtra("uid", userInfo.uid + "");
                    }
                    startActivity(i);
                }
                break;
            case R.id.rl_list4:
                if (!AccountManager.getInstance().isGuest()) {
                    Intent i = new Intent(this, RankTabActivity.class);
                    if (isMyself) {
                        i.putExtra("uid", AccountManager.getInstance().getUid());
                    } else {
                        i.putExtra("uid", userInfo.uid + "");
                    }
                    startActivity(i);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Per-day value read from the "customed_ver" preferences under "cv" plus today's date. A value
     * of 1 selects the ic_self_bg_chongqing header background; anything else, including the
     * default 0, selects ic_self_bg.
     */
    private int customVer = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.user_info_page2);


        // Stays true for self, even without a cached profile; only a failed cache lookup for
        // another user sets it false and closes the screen.
        boolean result = true;
        Intent intent = getIntent();

        isMyself = intent.getBooleanExtra("is_myself", false);

        // The key changes each day, so a value stored for one date is not seen on the next.
        customVer =
                DonateApplication
                        .getInstance()
                        .getSharedPreferences("customed_ver", Context.MODE_PRIVATE)
                        .getInt("cv" + DateUtils.getToday(), 0);


        ((TextView) findViewById(R.id.title)).setText("我");

        inviteRow = findViewById(R.id.rl_list0);
        inviteRow.setOnClickListener(this);

        riceAddedView = ((TextView) findViewById(R.id.tv_num_list0));

        list1Divider = findViewById(R.id.list1_break);

        findViewById(R.id.rl_list2).setOnClickListener(this);
        findViewById(R.id.rl_list3).setOnClickListener(this);
        findViewById(R.id.rl_list4).setOnClickListener(this);

        if (isMyself) {
            findViewById(R.id.ll_tap1).setOnClickListener(this);
        } else {
            findViewById(R.id.rl_footer).setVisibility(View.GONE);
        }

        findViewById(R.id.ll_tap2).setOnClickListener(this);
        findViewById(R.id.ll_tap3).setOnClickListener(this);

        findViewById(R.id.ll_modify).setOnClickListener(this);

        // The modify row has both a click listener and a ModifyTouchListener, each built with this
        // activity.
        findViewById(R.id.ll_modify).setOnTouchListener(new ModifyTouchListener(this));

        // The title-bar back button finishes directly and skips the double-press exit that
        // onKeyDown uses for self.
        findViewById(R.id.btn_back).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });
        findViewById(R.id.ib_qrcode).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
        findViewById(R.id.ib_more).setOnClickListener(this);
        findViewById(R.id.iv_help).setOnClickListener(this);

        avatarView = (AsyncImageView) findViewById(R.id.iv_head);

        nicknameView = (TextView) findViewById(R.id.tv_nickname);
        levelView = (TextView) findViewById(R.id.tv_level);

        focusLayout = (LinearLayout) findViewById(R.id.ll_focus);
        focusLayout.setOnClickListener(this);

        beFocusedLayout = (LinearLayout) findViewById(R.id.ll_befocused);
        beFocusedLayout.setOnClickListener(this);

        focusedEachLayout = (LinearLayout) findViewById(R.id.ll_focused_each);
        focusedEachLayout.setOnClickListener(this);

        modifyLayout = (LinearLayout) findViewById(R.id.ll_modify);
        modifyLayout.setOnClickListener(this);

        footText = (TextView) findViewById(R.id.tv_foot);

        // A red-dotted more icon marks an available update.
        if (UpdateChecker.hasNewVersion()) {
            ((ImageButton) findViewById(R.id.ib_more))
                    .setImageResource(R.drawable.ic_menu_more_red_white);
        } else {
            ((ImageButton) findViewById(R.id.ib_more))
                    .setImageResource(R.drawable.ic_menu_more_white);
        }

        if (customVer == 1) {
            ((ImageView) findViewById(R.id.iv_head_bg))
                    .setBackgroundResource(R.drawable.ic_self_bg_chongqing);
        } else {
            ((ImageView) findViewById(R.id.iv_head_bg))
                    .setBackgroundResource(R.drawable.ic_self_bg);
        }

        // The tab-3 dot reflects DataRefresher from the first show; onResume, onNewIntent and
        // pull-message events refresh it again.
        updateRedDot();

        findViewById(R.id.rl_btn_1).setOnClickListener(this);
        findViewById(R.id.rl_btn_2).setOnClickListener(this);
        findViewById(R.id.rl_btn_3).setOnClickListener(this);

        ((ImageView) findViewById(R.id.btn_4)).setImageResource(R.drawable.bottom_bar_me_click);
        ((TextView) findViewById(R.id.tv_4)).setTextColor(getResources().getColor(R.color.orange1));
        // Tab 4 is drawn as the selected tab with its red dot hidden.
        findViewById(R.id.red_dot4).setVisibility(View.INVISIBLE);
        if (isMyself) {
            updateQrCodeVisibility();
            applyLoginStateStyle();
            findViewById(R.id.rl_header_self).setVisibility(View.VISIBLE);
            findViewById(R.id.rl_header).setVisibility(View.INVISIBLE);

            inviteRow.setVisibility(View.VISIBLE);
            list1Divider.setVisibility(View.VISIBLE);

            // Without a cached profile the self view stays unbound until userInfo is set later,
            // and onClick ignores taps in the meantime.
            if (DonateCache.cachedProfile != null) {
                userInfo = DonateCache.cachedProfile;
                bindUserInfo();
            }
        } else {
            // Other-user profiles arrive through DataCacheManager under this id rather than in the
            // intent. A missing extra gives -1, and a missing entry or one that is not a
            // UserProfile fails the screen.
            dataCacheId = intent.getIntExtra("intent_key_datacache_id", -1);
            Object normalObj = DataCacheManager.getInstance().get(dataCacheId);
            if (null == normalObj || !(normalObj instanceof UserProfile)) {
                result = false;
            } else {
                userInfo = (UserProfile) normalObj;
                result = true;
            }

            inviteRow.setVisibility(View.GONE);
            list1Divider.setVisibility(View.GONE);

            findViewById(R.id.rl_header_self).setVisibility(View.INVISIBLE);
            findViewById(R.id.rl_header).setVisibility(View.VISIBLE);

            if (result) {
                bindUserInfo();
            }
        }

        // On failure a toast is shown and the activity finishes without registering on EventBus.
        if (result == false) {
            ToastHelper.showToast(this, "抱歉，数据获取失败", false);
            finish();
        } else {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Time of the last back press that showed the exit toast; 0 means none yet.
     */
    private long mBackPressTime = 0;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending handler messages with codes 1 to 6 so none reach this activity after
        // destruction.
        if (handler != null) {
            handler.removeMessages(1);
            handler.removeMessages(2);
            handler.removeMessages(3);
            handler.removeMessages(4);
            handler.removeMessages(5);
            handler.removeMessages(6);
        }
        hideLoading();
        EventBus.getDefault().unregister(this);
        // Releases the cached profile under dataCacheId; a value of -1 skips the removal.
        if (dataCacheId != -1) {
            DataCacheManager.getInstance().remove(dataCacheId);
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean result = true;
        // Returns true in every branch it handles, so the event is consumed. For other users any
        // key finishes the screen. For self, a back key-down goes through the double-press check,
        // and other keys fall through to the default handling.
        if (!isMyself) {
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second back press within 3 seconds exits
            if (System.currentTimeMillis() - mBackPressTime > 3000) {
                // Example: with mBackPressTime 0, a press at 10000 ms gives 10000 > 3000, so the
                // toast shows and 10000 is stored. A press at 12000 gives 2000 and exits the app,
                // and one at exactly 13000 gives 3000, which is not greater, so it also exits.
                ToastHelper.showShortToast(getApplicationContext(), R.string.back_exit_toast);
                mBackPressTime = System.currentTimeMillis();
            } else {
                if (isMyself) {
                    FetchRiceCache.exitApp(this);
                } else {
                    finish();
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Zero animations stop the reused instance from sliding when a new intent brings it back.
        overridePendingTransition(0, 0);
        updateRedDot();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The check comes first because onCreate also registers, and EventBus rejects a second
        // registration of the same subscriber.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        updateRedDot();
        // A refresh queued in FetchRiceCache is handled here the next time this screen resumes.
        if (FetchRiceCache.pendingRefresh) {
            FetchRiceCache.handlePendingRefresh(this);
        }

        // The self view re-reads QR and login state and requests its profile again on every
        // resume. Request 36 carries uid and, when logged in, my_uid, both set to the account's
        // own uid.
        if (isMyself) {
            updateQrCodeVisibility();
            applyLoginStateStyle();
            String uid = AccountManager.getInstance().getUid();
            // The same timestamp goes to the field and to the callback.
            resumeTime = System.currentTimeMillis();
            long time = resumeTime;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("uid", uid);
            if (AccountManager.getInstance().isLoggedIn()) {
                params.put("my_uid", AccountManager.getInstance().getUid());
            }
            RequestManager.getInstance().request(36, params, new ProfileRefreshCallback(this, time));
        }
    }

    /**
     * Shows the tab-3 red dot while DataRefresher reports any unread item and hides it otherwise.
     */
    private void updateRedDot() {
        DataRefresher.getInstance();
        if (DataRefresher.hasUnread()) {
            findViewById(R.id.red_dot3).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.red_dot3).setVisibility(View.INVISIBLE);
        }
    }
}
