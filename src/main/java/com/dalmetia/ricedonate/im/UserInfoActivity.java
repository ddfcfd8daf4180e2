/*
 * Shows a user's profile as a ListView: a header with avatar, hat, nickname, level, follow counts
 * and follow or register buttons, followed by three summary rows fed to a PanelHost adapter. The
 * "is_myself" extra picks one of two modes. In own mode the header is first filled from
 * AccountManager, then loadUserInfo sends request 36. In the other mode the profile is taken from
 * a DataCacheManager entry named in the intent and bound at once. bindUserInfo turns userInfo into
 * header state and rows, and onResume runs it again whenever footerState is FINISH_END. Follow and
 * unfollow taps send requests 152 and 153 behind a loading dialog. onDestroy releases the adapter,
 * drops handler messages, closes the dialog and removes the cache entry.
 */
package com.dalmetia.ricedonate.im;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.feedback.FeedbackActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.LoginPage;
import com.dalmetia.ricedonate.framework.data.cache.DataCacheManager;
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.update.UpdateChecker;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.im.model.UserProfile;
import com.dalmetia.ricedonate.more.page.MoreActivity;
import com.dalmetia.ricedonate.other.qrcode.CaptureActivity;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.refresh.DataRefresher;
import com.dalmetia.ricedonate.self.page.EditSelfInfoActivity;
import com.dalmetia.ricedonate.self.widget.FooterStatusView;
import com.dalmetia.ricedonate.self.widget.LoadState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserInfoActivity extends Activity implements View.OnClickListener {

	/**
	 * Created lazily and reset to null on dismissal, so the next show after a dismissal builds a
	 * new dialog.
	 */
	private LoadingDialog progressDialog = null;
	/**
	 * Reuses an existing dialog. A null listener leaves any cancel listener set by an earlier call
	 * in place, so follow requests reuse whatever listener a page request installed.
	 */
	private void showProgressDialog(DialogInterface.OnCancelListener listener) {
	    if (progressDialog == null) {
	        progressDialog = LoadingDialog.create(this);
	    }

	    if (listener != null) {
	        progressDialog.setOnCancelListener(listener);
	    }

	    progressDialog.show();
	}
	/**
	 * Only a dialog that is currently showing is dismissed and forgotten. A dialog that was
	 * created but is hidden is kept for reuse.
	 */
	final void dismissProgressDialog() {
	    if (progressDialog != null && progressDialog.isShowing()) {
	        progressDialog.dismiss();
	        progressDialog = null;
	    }
	}
	
	/**
	 * Read once in onCreate from the "is_myself" extra, defaulting to false. It chooses between
	 * own-profile and other-user behaviour in every later method.
	 */
	private boolean isMyself = false;

	private ListView listView;
	private AsyncImageView headImage;
	private TextView nicknameText;
	private TextView levelText;
	private AsyncImageView hatImage;
	private TextView riceDonatedText;
	private TextView riceNowText;
	private TextView rocketNumText;
	private TextView focusCountText;
    private TextView befocusedCountText;
	private ImageView modifyImage;
	private View newFansMark;
	private LinearLayout rocketLayout;
	private TextView focusButton;
	private Button registButton;
	
	/**
	 * Holds the SummaryItem rows. A new list replaces it on every bindUserInfo call.
	 */
	private List itemList;
	private PanelHost adapter;

	private View headerView;
	private View footerView;
	private FooterStatusView footerController;
	/**
	 * Set to NORMAL while a load is pending and to FINISH_END once a profile has been bound.
	 * onResume rebinds only in the FINISH_END state.
	 */
	LoadState footerState = LoadState.NORMAL;
	/**
	 * Passed to the adapter in onCreate. onDestroy removes its pending messages with what codes
	 * 100001 and 1 to 4.
	 */
	Handler handler = new HeaderHandler(this, this);
	
	/**
	 * In other-user mode this is set from the data cache. The follow button and both friend-list
	 * clicks dereference it, so it must be set before any of them fire.
	 */
	UserProfile userInfo;
	/**
	 * Holds the account uid seen at the last onResume in own mode. A change in that uid triggers a
	 * reload.
	 */
	private String lastUid;
	/**
	 * Assigned from the intent only in other-user mode. onDestroy removes this id from
	 * DataCacheManager unless it is -1.
	 */
	private int dataCacheId;

	/**
	 * Adds the same slide-out animation that BackClickListener plays, so the hardware back key and
	 * the on-screen back button look alike.
	 */
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);          
        setContentView(R.layout.user_info_page);
        
        Intent intent = getIntent();
        isMyself = intent.getBooleanExtra("is_myself", false);

        View backBtn = findViewById(R.id.btn_back);
        backBtn.setOnClickListener(new BackClickListener(this));
        findViewById(R.id.ib_qrcode).setOnClickListener(this);
        findViewById(R.id.ib_feedback).setOnClickListener(this);
        findViewById(R.id.ib_more).setOnClickListener(this);

        // A single typeface is loaded from assets and shared by the four number views below.
        Typeface riceNumberType = Typeface.createFromAsset(getAssets(), "Number.ttf");
        
        // Inflated without a parent and added as a list header, so it scrolls with the rows. That
        // is why its children are looked up through headerView and not through the activity.
        headerView = getLayoutInflater().inflate(R.layout.user_info_list_head, null);
        headerView.findViewById(R.id.ll_focus).setOnClickListener(this);
        headerView.findViewById(R.id.rl_befocused).setOnClickListener(this);
        headerView.findViewById(R.id.iv_help).setOnClickListener(this);
        headerView.findViewById(R.id.btn_regist).setOnClickListener(this);
        newFansMark = headerView.findViewById(R.id.iv_new_fans_mark);
        headImage = (AsyncImageView)headerView.findViewById(R.id.iv_head);
        riceNowText = (TextView)headerView.findViewById(R.id.tv_rice_now);
        riceNowText.setTypeface(riceNumberType);
        riceDonatedText = (TextView)headerView.findViewById(R.id.tv_rice_donated);
        riceDonatedText.setTypeface(riceNumberType);
        hatImage = (AsyncImageView)headerView.findViewById(R.id.av_hat);
        nicknameText = (TextView)headerView.findViewById(R.id.tv_nickname);
        levelText = (TextView)headerView.findViewById(R.id.tv_level);
        rocketNumText = (TextView)headerView.findViewById(R.id.tv_rocket_num);
        rocketLayout = (LinearLayout)headerView.findViewById(R.id.ll_rocket);
        focusButton = (TextView)headerView.findViewById(R.id.tv_focus_btn);
        focusButton.setOnClickListener(this);
        registButton = (Button) headerView.findViewById(R.id.btn_regist);
        focusCountText = (TextView)headerView.findViewById(R.id.tv_focus);
        focusCountText.setTypeface(riceNumberType);
        befocusedCountText = (TextView)headerView.findViewById(R.id.tv_befocused);
        befocusedCountText.setTypeface(riceNumberType);
        modifyImage = (ImageView)headerView.findViewById(R.id.iv_modify);
        modifyImage.setOnClickListener(this);
        
        listView = (ListView)findViewById(R.id.lv_list);
        listView.setHeaderDividersEnabled(false);
        listView.setFooterDividersEnabled(false);
        listView.addHeaderView(headerView);
        // The header and this empty footer are added before setAdapter. The status footer added
        // later therefore sits below the empty one.
        LinearLayout emptyView = new LinearLayout(this);
        listView.addFooterView(emptyView);

        adapter = new PanelHost(this);
        adapter.setHandler(handler);
        listView.setAdapter(adapter);

        footerView = getLayoutInflater().inflate(R.layout.self_list_footer, null);
        footerController = new FooterStatusView(footerView);
        listView.addFooterView(footerView);

        // The more button shows its red icon variant while UpdateChecker reports a new version.
        if (UpdateChecker.hasNewVersion()) {
            ImageButton btn = (ImageButton) this.findViewById(R.id.ib_more);
            btn.setImageResource(R.drawable.ic_menu_more_red);
        } else {
            ImageButton btn = (ImageButton) this.findViewById(R.id.ib_more);
            btn.setImageResource(R.drawable.ic_menu_more);
        }
        
        // The header is filled from account data first so it shows something before request 36
        // returns. The current account uid is then the one that gets loaded.
        if (isMyself) {
            refreshHeader();
            updateActionButtons();
            loadUserInfo(AccountManager.getInstance().getUid());
        } else {
            // In other-user mode the profile must come from the cache entry whose id arrives in
            // the intent. A missing key, a missing entry or a non-UserProfile object shows a toast
            // and finishes the activity.
            boolean success = false;
            if (intent.hasExtra("intent_key_datacache_id")) {
                dataCacheId = intent.getIntExtra("intent_key_datacache_id", -1);
                Object obj = DataCacheManager.getInstance().get(dataCacheId);
                if (obj != null && obj instanceof UserProfile) {
                    success = true;
                    userInfo = (UserProfile) obj;
                    // When the cached profile belongs to the viewer, it is also stored in
                    // DonateCache.selfProfile.
                    if(userInfo.isSelf){
                    	DonateCache.selfProfile = userInfo;
                    }
                }
            }
            if (!success) {
                ToastHelper.showToast(this, "抱歉，数据获取失败", false);
                finish();
            }else{
            	// Setting the footer to FINISH_END first means the onResume that follows onCreate
            	// binds the same profile a second time.
            	setFooterFinished();
                bindUserInfo();
            }
        }
    }
	
	/**
	 * An empty account token shows the feedback button and hides the QR scanner. Any other token
	 * does the reverse.
	 */
	private void updateActionButtons() {
	    boolean fake = AccountManager.getInstance().getToken().equals("");
	    if (fake) {
            findViewById(R.id.ib_feedback).setVisibility(View.VISIBLE);
            findViewById(R.id.ib_qrcode).setVisibility(View.GONE);
        } else {
            findViewById(R.id.ib_feedback).setVisibility(View.GONE);
            findViewById(R.id.ib_qrcode).setVisibility(View.VISIBLE);
        }
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
        // Removing the pending messages stops queued handler work from running after the activity
        // is gone.
        handler.removeMessages(100001);
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        // Closing the dialog here keeps a showing dialog from outliving its window.
        dismissProgressDialog();
        if (dataCacheId != -1)
        	DataCacheManager.getInstance().remove(dataCacheId);
    }

    /**
     * In own mode this reloads only when the account uid changed. For example, the first resume
     * records uid "A" without reloading, because onCreate already loaded it. If the account
     * switches to "B" on another screen, the next resume sees that "A" differs from "B", stores
     * "B" and calls loadUserInfo("B").
     */
    @Override
    protected void onResume() {
        super.onResume();        
        if (isMyself) {
            updateActionButtons();
            refreshHeader();

            boolean needReload = false;
            if (lastUid == null) {
                lastUid = AccountManager.getInstance().getUid();
            } else {
                if (!lastUid.equals(AccountManager.getInstance().getUid())) {
                    lastUid = AccountManager.getInstance().getUid();
                    needReload = true;
                }
            }

            if (needReload) {
                loadUserInfo(AccountManager.getInstance().getUid());
            }
        }
        // Rebinding after every resume picks up changes made on other screens. Any exception
        // raised while rebinding is ignored.
        if(footerState == LoadState.FINISH_END){
        	try{
        		bindUserInfo();
        	}catch(Exception e){
        	}
        }
    }

    /**
     * Fills the header only from AccountManager data. For guests the register button is shown and
     * the nickname is left untouched.
     */
    private void refreshHeader() {       
        if(AccountManager.getInstance().isGuest()){
        	registButton.setVisibility(View.VISIBLE);
        }else{
        	nicknameText.setText(AccountManager.getInstance().getNickname());
        	registButton.setVisibility(View.GONE);
        }
        levelText.setText("Lv" + AccountManager.getInstance().getLevel());
        // A URL of 10 characters or fewer counts as absent. For example, a 6-character value
        // clears the image instead of loading it.
        if (AccountManager.getInstance().getHeadUrl().length() > 10) {
            headImage.setImageUrl(AccountManager.getInstance().getHeadUrl());
        } else {
            headImage.setImageUrl(null);
        }
        if (AccountManager.getInstance().getHatUrl().length() > 10) {
            hatImage.setImageUrl(AccountManager.getInstance().getHatUrl());
        } else {
            hatImage.setImageUrl(null);
        }
        // Only non-guests get a visible edit icon and a clickable avatar, both of which open
        // EditSelfInfoActivity.
        if(AccountManager.getInstance().isGuest()){
        	modifyImage.setVisibility(View.INVISIBLE);
        }else{
        	modifyImage.setVisibility(View.VISIBLE);
            modifyImage.setOnClickListener(this);
            headImage.setOnClickListener(this);
        }
     
		
    }
    /**
     * Handles clicks by view id for every view that registered this activity as its listener. The
     * QR scanner uses request code 0, whose result reaches onActivityResult.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.iv_head:
        case R.id.iv_modify:
        {
            startActivity(new Intent(this, EditSelfInfoActivity.class));
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
        break;
        case R.id.iv_help:
        {
        	Intent intent = new Intent(this, FaqWebViewActivity.class);
        	intent.putExtra("url_name", "level_explain_url");
        	startActivity(intent);
        }
        	break;
        case R.id.tv_focus_btn:
            // If the user is not followed yet, guests only get a toast and everyone else sends
            // request 152. If the user is already followed, request 153 is sent with no guest
            // check. The caller's uid is added to the query only when logged in.
            if (!userInfo.isFollowed) {
            	if(AccountManager.getInstance().isGuest()){
            		ToastHelper.showToast(this, "游客无法关注，快去注册吧！", false);
            	}else{
            		String uid = userInfo.uid;
                	showProgressDialog(null);
                    HashMap<String, String> query = new HashMap<String, String>();
                    if (AccountManager.getInstance().isLoggedIn()) {
                        query.put("uid", AccountManager.getInstance().getUid());
                    }
                    query.put("follow_uid", uid);
                    RequestManager.getInstance().sendRequest(152,
                            query, new FollowResponseCallback(this, uid));
            	}
               
            }else{
            	String uid = userInfo.uid;
            	showProgressDialog(null);
                HashMap<String, String> query = new HashMap<String, String>();
                if (AccountManager.getInstance().isLoggedIn()) {
                    query.put("uid", AccountManager.getInstance().getUid());
                }
                query.put("follow_uid", uid);
                RequestManager.getInstance().sendRequest(153,
                        query, new UnfollowResponseCallback(this, uid));
            }
            break;
        case R.id.btn_regist:
        	this.startActivity(new Intent(this, LoginPage.class));
        	break;
        // Both friend-list entries open FriendsActivity for the shown user. They differ only in
        // the show-follow flag: true here and false for the fans entry.
        case R.id.ll_focus:
        {
            Intent intent = new Intent(this, FriendsActivity.class);
            intent.putExtra("intent_key_userid", userInfo.uid);
            intent.putExtra("intent_key_is_show_follow", true);
            intent.putExtra("intent_key_is_show_myself", userInfo.isSelf);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
            break;
        case R.id.rl_befocused:
        {
            Intent intent = new Intent(this, FriendsActivity.class);
            intent.putExtra("intent_key_userid", userInfo.uid);
            intent.putExtra("intent_key_is_show_follow", false);
            intent.putExtra("intent_key_is_show_myself", userInfo.isSelf);
            this.startActivity(intent);
             this.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            // The "friend" new marker is cleared only on the viewer's own profile, which matches
            // where bindUserInfo shows the new-fans mark.
            if(isMyself){
            	DataRefresher.getInstance().clearNew("friend");
            }
        }
            break;
        case R.id.ib_qrcode:
        	startActivityForResult(new Intent(this, CaptureActivity.class),0);
            break;
        case R.id.ib_feedback:
            startActivity(new Intent(this, FeedbackActivity.class));
            break;
        case R.id.ib_more:
            startActivity(new Intent(this, MoreActivity.class));
            break;

        }
    }
    
    
	/**
	 * Handles any RESULT_OK, whatever the request code. The scanned "result" string is opened in a
	 * web view with the token and no-commit flags set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			String url = data.getExtras().getString("result");
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("web_url", url);
			intent.putExtra("is_need_token", true);
			intent.putExtra("is_no_commit", true);
			startActivity(intent);
		}
		
	}
    
    
    /**
     * requestFirstPage132 and requestFirstPage133 stamp loadRequestTime, and loadUserInfo stamps
     * pendingRequestTime. Each request also passes its own stamp to its callback.
     */
    long loadRequestTime;
    long pendingRequestTime;
    
    /**
     * Resets the page to a loading state: it hides the follow block, empties the rows and sets the
     * footer back to NORMAL. It then sends request 36 with the target uid, adding my_uid when
     * logged in.
     */
    private void loadUserInfo(String uid) {
        LinearLayout infoLayout = (LinearLayout)headerView.findViewById(R.id.ll_follow);
        infoLayout.setVisibility(View.GONE);

        List emptyList = new ArrayList();
        adapter.setItems(emptyList);
        adapter.notifyDataSetInvalidated();

        footerState = LoadState.NORMAL;
        footerController.setState(footerState);

        pendingRequestTime = System.currentTimeMillis();
        // The stamp is copied to a local variable, so the callback keeps this request's time even
        // if a later call overwrites the field.
        long requestTime = pendingRequestTime;

        HashMap<String, String> query = new HashMap<String, String>();
        query.put("uid", uid);
        if (AccountManager.getInstance().isLoggedIn()) {
            query.put("my_uid", AccountManager.getInstance().getUid());
        }

        RequestManager.getInstance().sendRequest(36, query,
                new UserInfoResponseCallback(this, requestTime));
    }

    // Requests the first 30 entries of list 132 for the logged-in user
    void requestFirstPage132() {
        // Each page has its own cancel listener. Because showProgressDialog reuses the dialog,
        // this listener replaces any earlier one.
        showProgressDialog(new Page132CancelListener(this));
        HashMap<String, String> query = new HashMap<String, String>();
        query.put("uid", AccountManager.getInstance().getUid());
        query.put("start", String.valueOf(0));
        query.put("limit", String.valueOf(30));
        // The chained assignment stores the same time in the field and in the value handed to the
        // callback.
        long requestTime = loadRequestTime = System.currentTimeMillis();
        RequestManager.getInstance().sendRequest(132, query,
                new Page132ResponseCallback(this, requestTime));
    }

    // Requests the first 30 entries of list 133 for the logged-in user
    void requestFirstPage133() {
        showProgressDialog(new Page133CancelListener(this));
        HashMap<String, String> query = new HashMap<String, String>();
        query.put("uid", AccountManager.getInstance().getUid());
        query.put("start", String.valueOf(0));
        query.put("limit", String.valueOf(30));
        long requestTime = loadRequestTime = System.currentTimeMillis();
        RequestManager.getInstance().sendRequest(133, query,
                new Page133ResponseCallback(this, requestTime));
    }

    /**
     * Requires userInfo to be set. It rebuilds every header field from userInfo and replaces the
     * list rows, so calling it again is how the page is refreshed.
     */
    final void bindUserInfo() {
        LinearLayout infoLayout = (LinearLayout)headerView.findViewById(R.id.ll_follow);
        infoLayout.setVisibility(View.VISIBLE);

        findViewById(R.id.root).setBackgroundColor(Color.parseColor("#f9f9f9")); 
        
        // For another user, btn_share2 becomes a chat button, and the feedback and more buttons
        // are hidden.
        ImageButton button = (ImageButton)findViewById(R.id.btn_share2);
        if(!isMyself) {
            button.setImageResource(R.drawable.icon_chat_message);
            button.setOnClickListener(new ChatClickListener(this));
            button.setVisibility(View.VISIBLE);
            findViewById(R.id.ib_feedback).setVisibility(View.GONE);
            findViewById(R.id.ib_more).setVisibility(View.GONE);
        } else {
            button.setVisibility(View.GONE);
        }

        TextView title = (TextView)findViewById(R.id.title);
        if (isMyself) {
            title.setText("个人中心");
        } else {
            title.setText(userInfo.nickname +"");
        }
        
        // The new-fans mark appears only on the viewer's own profile and only while DataRefresher
        // has a "friend" marker.
        if(isMyself){
        	if(DataRefresher.getInstance().hasNew("friend")){
        		newFansMark.setVisibility(View.VISIBLE);
        		modifyImage.setVisibility(View.VISIBLE);
        	}else{
        		newFansMark.setVisibility(View.INVISIBLE);
        	}
        }else{
        	newFansMark.setVisibility(View.INVISIBLE);
        }
        
        // The hat URL from the profile is written into AccountManager and then read back through
        // the same 10-character check used in refreshHeader. The level is also saved to the
        // account, while the head image stays as refreshHeader set it.
        if (isMyself) {
            hatImage.setImageUrl(userInfo.hatUrl);
            AccountManager.getInstance().setHatUrl(userInfo.hatUrl);
            if (AccountManager.getInstance().getHatUrl().length() > 10) {
                hatImage.setImageUrl(AccountManager.getInstance().getHatUrl());
            } else {
                hatImage.setImageUrl(null);
            }
            
            nicknameText.setText(AccountManager.getInstance().getNickname());
            AccountManager.getInstance().setLevel(userInfo.level);
            levelText.setText("Lv" + userInfo.level);
        } else {
            modifyImage.setVisibility(View.GONE);
            headImage.setImageUrl(userInfo.headUrl);
            hatImage.setImageUrl(userInfo.hatUrl);
            nicknameText.setText(userInfo.nickname);
            levelText.setText("Lv" + userInfo.level);
        }
        rocketNumText.setText(" x " + userInfo.rocketNum);
        // isSelf comes from the profile, not from the intent. The viewer's own profile shows the
        // rocket count, and any other profile shows the follow button styled by isFollowed.
        if (userInfo.isSelf) {
            rocketLayout.setVisibility(View.VISIBLE);
            focusButton.setVisibility(View.GONE);
        } else {
            rocketLayout.setVisibility(View.GONE);
            focusButton.setVisibility(View.VISIBLE);
            registButton.setVisibility(View.GONE);
            if (userInfo.isFollowed) {
            	focusButton.setText("已关注");
            	focusButton.setTextColor(Color.parseColor("#FFFFFF"));
            	focusButton.setBackgroundResource(R.drawable.round_button_dark_orange);
            } else {
            	focusButton.setText("关注");
            	focusButton.setTextColor(Color.parseColor("#F16400"));
            	focusButton.setBackgroundResource(R.drawable.round_button_white);
            }
        }
        focusCountText.setText(userInfo.followCount + "");
        befocusedCountText.setText(userInfo.fansCount + "");

        // Builds three rows, each with a left and a right label-value pair, using style 0, RICE
        // and RANK.
        itemList = new ArrayList();

        SummaryItem jiaoyi = new SummaryItem("在捐项目", "" + userInfo.donatingCount, "结束项目", "" + userInfo.finishedCount, 0);
        // Every cell is made non-clickable for other users. The rice row's right cell is never
        // clickable.
        if (!isMyself) {
            jiaoyi.leftClickable = false;
            jiaoyi.rightClickable = false;
        }
        itemList.add(jiaoyi);

        SummaryItem yu = new SummaryItem("现有米粒", "" + userInfo.riceNow, "捐赠总米粒", "" + userInfo.riceDonated, ItemStyle.RICE);
        if (!isMyself) {
            yu.leftClickable = false;
        }
        yu.rightClickable = false;
        boolean showMyself = userInfo.isSelf;
        itemList.add(yu);

        SummaryItem paimin = new SummaryItem("月排名", "" + userInfo.monthRank, "好友排名", "" + userInfo.friendRank, ItemStyle.RANK);
        if (!isMyself) {
            paimin.leftClickable = false;
            paimin.rightClickable = false;
        }
        itemList.add(paimin);
        // The rows are replaced and the list is invalidated, so the adapter redraws with the new
        // items.
        adapter.setItems(itemList);
        adapter.notifyDataSetInvalidated();
    }

    /**
     * Marks the data as fully loaded. From then on, every onResume calls bindUserInfo.
     */
    final void setFooterFinished() {
        footerState = LoadState.FINISH_END;
        footerController.setState(footerState);
    }

}
