/*
 * Shows one donation program's detail screen and lets the user favorite, share, comment, view a
 * ranking and donate rice. It reads program, experts, comments, riceInfo and recent donors from
 * DonateCache static fields. onCreate adds seven inflated header sections and one comment footer
 * around the expert ListView, fills each from program, and builds a slide-up donate dialog. In
 * that dialog the selected index picks a preset option, a typed amount or the full myRice count.
 * Taps go through onClick's id switch or become numbered messages sent to a DetailHandler, and
 * server replies come back through callback objects passed to RequestManager. Shared flags such as
 * expertsCollapsed and limitRecent decide what the fill methods show each time they rerun.
 */
package com.dalmetia.ricedonate.program.page;

import de.greenrobot.event.EventBus;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.common.DateUtils;
import com.dalmetia.ricedonate.common.PageCallback;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.HorizontalListView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.RoundImageView;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.FaqWebViewBannerActivity;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.institution.navigator.InstitutionNavigator;
import com.dalmetia.ricedonate.program.comment.CommentItem;
import com.dalmetia.ricedonate.program.comment.CommentPage;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.ExpertItem;
import com.dalmetia.ricedonate.program.model.Program;
import com.dalmetia.ricedonate.program.model.ProgramEvent;
import com.dalmetia.ricedonate.program.model.RecentDonation;
import com.dalmetia.ricedonate.program.model.RiceDonateInfo;
import com.dalmetia.ricedonate.program.model.RiceOption;
import com.dalmetia.ricedonate.program.model.ShareChannel;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.dalmetia.ricedonate.program.model2.ExpertAdapter;
import com.dalmetia.ricedonate.program.model2.PurposeAdapter;
import com.dalmetia.ricedonate.program.model2.RecentViewIds;
import com.dalmetia.ricedonate.program.model2.RiceDonateAdapter;
import com.dalmetia.ricedonate.util.ToastUtil;
import com.torletor.demo.frame.SocialShareHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class ProgramDetailPage2 extends MBaseActivity implements View.OnClickListener, PageCallback{
	/**
	 * Root layout of the screen; onCreate attaches a DonateLayoutListener to its view tree
	 * observer, which runs on every global layout pass.
	 */
	LinearLayout donateRoot;
	EditText freeRiceInput;
	/**
	 * Stamp of the latest user-info request; loadUserInfo overwrites it on each call and hands the
	 * same value to its callback.
	 */
	long requestTime;
	/**
	 * Set by showKeyboard and cleared by hideKeyboard, so it reflects the last keyboard call made
	 * here and not necessarily what the system shows.
	 */
	boolean inputFocused = false;
	
	private ListView riceListView;
	RiceDonateAdapter riceAdapter;
	ExpertAdapter expertAdapter;
	View riceHeaderView;
	View riceFooterView;
	
	/**
	 * Filled lazily by fillExpertTags; slots past experts.size() stay null, so only indexes below
	 * min(experts.size(), 5) may be read.
	 */
	TextView[] tagViews = new TextView[5];
	private ListView expertList;
	private View commentFooter;
	
	private View avHead;
	private View recentHead;
	private View sponsorHead;
	private View purposeHead;
	private View bannerHead;
	private View donorHead;
	private View progressHead;
	
	View donateDialog;
	View sponsorDialog;
	View donateBackground;
	
	/**
	 * Ten slots, one per row id in the RecentViewIds arrays, so fillRecentSituation can show at
	 * most ten recent donations even when limitRecent is false.
	 */
	private RecentViewHolder[] recentViews = new RecentViewHolder[10];
	
	/**
	 * Has room for five entries, but fillComments fills only indexes 0 to 2.
	 */
	private CommentViewHolder[] commentViews = new CommentViewHolder[5];
	
	/**
	 * Header order here is the order the sections appear above the expert rows, because onCreate
	 * adds them to the list in this order.
	 */
	private List<View> headerViews = new ArrayList<View>();
	
	View donateBottomBar;
	
	ImageView favButton;
	private TextView donateButton;
	
	private SocialShareHelper shareHelper;
	
	/**
	 * The comment id arrays below are parallel: index i across all of them names the views of the
	 * i-th comment row in the footer layout.
	 */
	private int[] commentItemIds = {R.id.rl_item1, R.id.rl_item2, R.id.rl_item3, R.id.rl_item4, R.id.rl_item5,};
	private int[] commentAvatarIds = {R.id.av_image1, R.id.av_image2, R.id.av_image3, R.id.av_image4, R.id.av_image5,};
	private int[] commentContentIds = {R.id.tv_content1, R.id.tv_content2, R.id.tv_content3, R.id.tv_content4, R.id.tv_content5,};
	private int[] commentTimeIds = {R.id.tv_time1, R.id.tv_time2, R.id.tv_time3, R.id.tv_time4, R.id.tv_time5,};
	private int[] commentNameIds = {R.id.tv_name1, R.id.tv_name2, R.id.tv_name3, R.id.tv_name4, R.id.tv_name5,};
	private int[] commentVerifiedIds = {R.id.iv_v1, R.id.iv_v2, R.id.iv_v3, R.id.iv_v4, R.id.iv_v5,};
	private int[] commentLineIds = {R.id.tv_line1, R.id.tv_line2, R.id.tv_line3, R.id.tv_line4, R.id.tv_line5,};
	
	/**
	 * Parallel to tagViews; its length of five caps how many expert tags fillExpertTags sets.
	 */
	private int[] tagIds = {R.id.tv_heikeji1, R.id.tv_heikeji2, R.id.tv_heikeji3, R.id.tv_heikeji4, R.id.tv_heikeji5,};
	
	/**
	 * Set from DonateCache.recentSituations in onCreate just before the first fillRecentSituation
	 * call; until then it is null.
	 */
	List recentDonors;
	/**
	 * These initializers copy DonateCache references when the activity object is built, and
	 * onCreate later replaces comments with program.comments.
	 */
	List comments = DonateCache.comments;
	Program program = DonateCache.program;
	List experts = DonateCache.experts;
	RiceDonateInfo riceInfo = DonateCache.riceInfo;
	
	private LoadingDialog loadingDialog;
	/**
	 * Created first thing in onCreate, because the click listeners and adapters set up afterwards
	 * send messages to it. onDestroy sets it back to null.
	 */
	Handler handler = null;
	
	/**
	 * Starts true, so the expert list opens showing two rows; the footer's more button sets it
	 * false, and refreshExperts also sets it false when there are two or fewer experts.
	 */
	boolean expertsCollapsed = true;
	/**
	 * Read only in onExpertTagReady, which refreshes the experts once this reaches experts.size().
	 */
	int expertCursor = 0;
	
	/**
	 * Read and cleared only in onResume, which then hides the donate dialog and its background at
	 * once, without the slide-out animation.
	 */
	boolean pendingDialogClose = false;
	
	/**
	 * When true, the recent section shows three rows plus a more link; the link's handler sets it
	 * false and refills, and nothing here sets it back.
	 */
	boolean limitRecent = true;
	
	/**
	 * The dialog is created lazily and kept until dismissLoading nulls it. A null listener leaves
	 * any listener set earlier on the same dialog in place, so a reused dialog can keep an old
	 * cancel action.
	 */
	private void showLoading(DialogInterface.OnCancelListener l) {
        if (this.loadingDialog == null) {
            this.loadingDialog = LoadingDialog.create(this);
        }
        if (l != null) {
            this.loadingDialog.setOnCancelListener(l);
        }
        this.loadingDialog.show();
    }
	
	/**
	 * The view starts one full screen height below its place and moves up to it over 300 ms,
	 * accelerating. For example, on a 1920 px tall screen it begins 1920 px down. The dim
	 * background is shown at once with no animation.
	 */
	private void slideInView(View v) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);
			
			donateBackground.setVisibility(View.VISIBLE);
			v.setVisibility(View.VISIBLE);
			
			TranslateAnimation ta = new TranslateAnimation(0, 0, dm.heightPixels, 0);
			ta.setDuration(300);
			ta.setInterpolator(new AccelerateInterpolator());
			v.startAnimation(ta);
	}
	
	// Loads the user's info; the request time lets a cancelled request be ignored.
	void loadUserInfo(String uid) {
		// The cancel listener is installed before the request goes out, so cancelling the loading
		// dialog can mark this request as stale.
		showLoading(new UserInfoCancelListener(this));
		this.requestTime = System.currentTimeMillis();
		// Copied to a local so the callback keeps this request's stamp even if a later call
		// overwrites requestTime.
		long time = this.requestTime;
		HashMap param = new HashMap();
		param.put("uid", uid);
		// my_uid is sent only for a logged-in user; the uid of the user being looked up is always
		// sent.
		if(AccountManager.getInstance().isLogin()){
			param.put("my_uid", AccountManager.getInstance().getUid());
		}
		RequestManager.getInstance().request(36, param, new UserInfoCallback(this, time));
	}
	
	/**
	 * Tags are filled per expert index; only the first five experts get tags, matching the five tag
	 * views and ids.
	 */
	private void fillExpertTags() {
		for (int i = 0; i < this.experts.size() && i < this.tagIds.length; i++) {
			String tag = ((ExpertItem)this.experts.get(i)).tag;
			this.tagViews[i] = ((TextView)findViewById(this.tagIds[i]));
			this.tagViews[i].setText(tag);
			
			// Posting to the tag view defers the work until after the view has been laid out, so
			// the runnable sees real sizes for tag i.
			this.tagViews[i].post(new FillTagRunnable(this, i));
			
		}
	}
	
	/**
	 * Mirrors slideInView: the view moves down by the screen height over 200 ms while the
	 * background fades from full to zero opacity over the same time. Without fillAfter the fade
	 * does not leave the background transparent, and any hiding at the end depends on
	 * SlideOutListener.
	 */
	private void slideOutView(View v) {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			display.getMetrics(dm);

			AlphaAnimation aa = new AlphaAnimation(1.0f, 0.0f);
			aa.setDuration(200);
			TranslateAnimation ta = new TranslateAnimation(0, 0, 0, dm.heightPixels);
			ta.setDuration(200);
			ta.setInterpolator(new AccelerateInterpolator());
			ta.setAnimationListener(new SlideOutListener(this, v));
			v.startAnimation(ta);

			donateBackground.startAnimation(aa);
	}
	
	/**
	 * While collapsed, at most two experts are shown. With five experts, rows 0 and 1 are shown
	 * and the flag stays true; after the more button clears the flag, all five are shown. With
	 * zero experts the expert head is hidden, the empty list is set, and the flag turns false
	 * through the else branch.
	 */
	final void refreshExperts() {
		if(expertsCollapsed){
			int rice_size = this.experts.size();
			
			if (rice_size == 0) {
				findViewById(R.id.rl_expert_head).setVisibility(View.GONE);
			}
			if (rice_size > 2) {
				expertsCollapsed = true;
				// A new two-item list is built so the adapter never holds the full experts list
				// while collapsed.
				List list = new ArrayList();
				for (int i = 0; i < 2; i++) {
					list.add((ExpertItem)experts.get(i));
				}
				this.expertAdapter.setData(list);
				this.expertAdapter.notifyDataSetChanged();
			}else{
				this.expertAdapter.setData(this.experts);
				this.expertAdapter.notifyDataSetChanged();
				expertsCollapsed = false;
			}
		}else{
			this.expertAdapter.setData(this.experts);
			this.expertAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The divider under the top section is hidden when recent rows follow it and shown when the
	 * section is empty. The method can run again, from the more link, and it rebuilds every row
	 * holder each time.
	 */
	final void fillRecentSituation() {
		avHead.findViewById(R.id.tv_av_line).setVisibility(View.INVISIBLE);
		
		if((recentDonors != null) && (recentDonors.size() != 0)){
			recentHead.setVisibility(View.VISIBLE);
			recentHead.findViewById(R.id.rl_recentsituation).setVisibility(View.VISIBLE);
			int recentAmount = 0;
			
			// With six donors and limitRecent true, three rows and the more link are shown; with
			// three donors, or after more is tapped, every donor up to the ten slots is shown and
			// the link is hidden.
			if((recentDonors.size() > 3)&&(limitRecent)){
				recentHead.findViewById(R.id.tv_more).setVisibility(View.VISIBLE);
				recentAmount = 3;
			}else{
				recentHead.findViewById(R.id.tv_more).setVisibility(View.GONE);
				recentAmount = recentDonors.size();
			}
			
			// Every one of the ten slots is visited so rows left over from an earlier, longer fill
			// are hidden again.
			for (int i = 0; i < 10; i++) {
				// The final copy of i lets the click listener send this row's position after the
				// loop has moved on.
				final int index = i;
				recentViews[i] = new RecentViewHolder();
				recentViews[i].itemView = recentHead.findViewById(RecentViewIds.itemIds[i]);
				if (i < recentAmount) {
					recentViews[i].itemView.setVisibility(View.VISIBLE);
					
					recentViews[i].avatar = (RoundImageView) recentHead.findViewById(RecentViewIds.avatarIds[i]);
					recentViews[i].avatar.setImageUrl(((RecentDonation)recentDonors.get(i)).imageUrl);
					
					recentViews[i].content = (TextView) recentHead.findViewById(RecentViewIds.contentIds[i]);
					recentViews[i].content.setText(((RecentDonation)recentDonors.get(i)).content);
					Calendar cal = Calendar.getInstance();
					// Donation time is stored in seconds and scaled to milliseconds for Calendar.
					cal.setTimeInMillis(((RecentDonation)recentDonors.get(i)).time*1000L);
					// Calendar months start at zero, so one is added. Month 2 becomes 3 and is
					// padded to 03; day 7 is padded to 07, giving 03/07, with the year shown in
					// its own view.
					String s = String.valueOf(cal.get(Calendar.MONTH) + 1);
					if (s.length() < 2)
						s = "0" + s;
					String date = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
					if (date.length() < 2)
						date = "0" + date;
					recentViews[i].date = (TextView) recentHead.findViewById(RecentViewIds.dateIds[i]);
					recentViews[i].date.setText(s + "/" + date);
					recentViews[i].year = (TextView) recentHead.findViewById(RecentViewIds.yearIds[i]);
					recentViews[i].year.setText(String.valueOf(cal.get(Calendar.YEAR)));
					
					recentHead.findViewById(RecentViewIds.clickIds[i]).setOnClickListener(new View.OnClickListener() {
				        
						public void onClick(View v) {
							// Row taps become message 3 with the row index in arg1, so
							// DetailHandler decides what opening a donor does.
							Message message = handler.obtainMessage(3);
							message.arg1 = index;
							message.sendToTarget();
							
						}
					});
				}else{
					recentViews[i].itemView.setVisibility(View.GONE);
				}
			}
			recentHead.findViewById(R.id.tv_more).setOnClickListener(new View.OnClickListener() {
		        
				public void onClick(View v) {
					// Ignored while the donate dialog is open, so the list behind it does not
					// change under the dialog.
					if(donateDialog.getVisibility() != View.VISIBLE){
						limitRecent = false;
						fillRecentSituation();
					}
				}
			});
		}else{
			avHead.findViewById(R.id.tv_av_line).setVisibility(View.VISIBLE);
			recentHead.findViewById(R.id.rl_recentsituation).setVisibility(View.GONE);
			Log.e("err", "none");
		}
	}
	
	/**
	 * Walks the five star ids while i+1 does not exceed program.rating; a rating of 3 fills stars
	 * 1 to 3, and the rest keep the layout's image. The ids array has five entries, so the rating
	 * must stay at or below five.
	 */
	private void fillDonorStars(){
		int[] stars = {R.id.iv_star1, R.id.iv_star2, R.id.iv_star3, R.id.iv_star4, R.id.iv_star5,};
		for(int i = 0;i+1 <= program.rating; i++){
			((ImageView)donorHead.findViewById(stars[i])).setImageResource(R.drawable.program_star);
		}
	}
	
	/**
	 * In onCreate this runs before refreshExperts, so at that point expertsCollapsed still holds
	 * its initial true and the more button starts visible.
	 */
	final void fillComments() {
		final View moreBtn = commentFooter.findViewById(R.id.rl_expert_more);
		// The more button switches the expert list to the full list and then removes itself;
		// nothing here shows it again.
		moreBtn.setOnClickListener(new View.OnClickListener() {
	        
			public void onClick(View v) {
				expertsCollapsed = false;
				refreshExperts();
				moreBtn.setVisibility(View.GONE);
				
			}
		});
		if(!expertsCollapsed){
			moreBtn.setVisibility(View.GONE);
		}
		
		
		((TextView)commentFooter.findViewById(R.id.tv_comment_number)).setText(program.commentCount + "条");
		// Shows at most three comments even though the id arrays hold five.
		for(int i = 0; (i < 3)&&(i < comments.size()); i++){
			final int index = i;
			commentViews[i] = new CommentViewHolder();
			commentViews[i].itemLayout = (RelativeLayout)commentFooter.findViewById(commentItemIds[i]);
			commentViews[i].avatar = (AsyncImageView)commentFooter.findViewById(commentAvatarIds[i]);
			commentViews[i].content = (TextView)commentFooter.findViewById(commentContentIds[i]);
			commentViews[i].time = (TextView)commentFooter.findViewById(commentTimeIds[i]);
			commentViews[i].name = (TextView)commentFooter.findViewById(commentNameIds[i]);
			commentViews[i].verifiedIcon = (ImageView)commentFooter.findViewById(commentVerifiedIds[i]);
			
			commentViews[i].itemLayout.setVisibility(View.VISIBLE);
			// The divider is hidden under the last row shown: index 2 when three or more comments
			// exist, otherwise the last comment's index. For example, with two comments the
			// divider under row 1 is hidden.
			if((i == 2 || i == comments.size()-1)){
				commentFooter.findViewById(commentLineIds[i]).setVisibility(View.INVISIBLE);
			}
			
			final CommentItem cItem = (CommentItem)comments.get(i);
			commentViews[i].avatar.setImageUrl(cItem.avatarUrl);
			commentViews[i].avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// handler is null after onDestroy, so late taps on an avatar send nothing.
					if(null != handler){
						// Message 100002 carries the row index in arg1 and the comment itself in
						// obj.
						Message msg = handler.obtainMessage(100002);
						msg.arg1 = index;
						msg.obj = cItem;
						msg.sendToTarget();
					}
				}
			});
			
			// A replyId of 0 means plain text. Otherwise the text becomes an @name prefix colored
			// orange1 over [0, start) and the body colored gray3 over [start, end).
			if(cItem.replyId == 0){
				commentViews[i].content.setText(cItem.content);
			}else{
				SpannableStringBuilder sb = new SpannableStringBuilder();

				sb.append("@" + cItem.replyName + ": ");
				int start = sb.length();
				sb.append(cItem.content);
				int end = sb.length();

				ForegroundColorSpan tagSpan = new ForegroundColorSpan(getResources().getColor(R.color.orange1));
				sb.setSpan(tagSpan, 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				ForegroundColorSpan spn = new ForegroundColorSpan(getResources().getColor(R.color.gray3));
				sb.setSpan(spn, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				commentViews[i].content.setText(sb);
			}
			
			// Comment time is in seconds. A comment from today shows a fixed prefix plus HH:mm;
			// older ones show MM-dd only.
			if(DateUtils.isToday(cItem.time*1000L)){
				commentViews[i].time.setText("今天 " + new SimpleDateFormat("HH:mm").format(cItem.time*1000L));
			}else{
				commentViews[i].time.setText(new SimpleDateFormat("MM-dd").format(cItem.time*1000L));
			}
			commentViews[i].name.setText(cItem.userName);
			
			// User types 21 and 22 get the orange2 name color, and only type 22 also shows the
			// verified icon.
			if ((cItem.userType == 21)||(cItem.userType == 22)) {
				commentViews[i].name.setTextColor(getResources().getColor(R.color.orange2));
			}else{
				commentViews[i].name.setTextColor(getResources().getColor(R.color.gray3));
			}
			if ((cItem.userType == 22)){
				commentViews[i].verifiedIcon.setVisibility(View.VISIBLE);
			}else{
				commentViews[i].verifiedIcon.setVisibility(View.GONE);
			}
		}
		commentFooter.findViewById(R.id.ll_comment_read_all).setOnClickListener(this);
		// With no experts, the more button is hidden even if the collapse check above left it
		// visible.
		if(experts.size() == 0){
			commentFooter.findViewById(R.id.rl_expert_more).setVisibility(View.GONE);
		}
		((TextView)commentFooter.findViewById(R.id.tv_show_more_expert)).setText("展开更多" + (experts.size()-2) + "条");
	}
	
	/**
	 * Nulling the dialog after dismissing it makes the next showLoading create a fresh one. A
	 * dialog that was never shown is left as it is.
	 */
	final void dismissLoading() {
        if ((this.loadingDialog != null) && (this.loadingDialog.isShowing())) {
            this.loadingDialog.dismiss();
            this.loadingDialog = null;
        }
    }
	
	final void hideKeyboard(){
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(freeRiceInput.getWindowToken(), 0);
		inputFocused = false;
	}
	
	final void showKeyboard(){
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Flag 2 is InputMethodManager.SHOW_FORCED.
		imm.showSoftInput(freeRiceInput, 2);
		inputFocused = true;
	}
	
	// Refreshes the expert list once every tag has been laid out.
	final void onExpertTagReady(){
		if(expertCursor >= experts.size()){
			refreshExperts();
		}
	}
	
	/**
	 * Called by EventBus on the main thread for each ProgramEvent while this activity is
	 * registered.
	 */
	public void onEventMainThread(ProgramEvent event){
		ToastUtil.showToast(this, "" + event.channel);
		ShareChannel channel = event.channel;
	}
	
	/**
	 * Forwards every result to the share helper, so share flows it started can finish after
	 * returning to this screen.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (this.shareHelper != null)
			this.shareHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onCallback() {
	}
	
	/**
	 * All clicks on views that registered this activity are routed through this one switch by view
	 * id; ids with no case do nothing.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back is ignored while the donate dialog is open; the hardware back key in onKeyDown
			// closes the dialog instead.
			if (donateDialog.getVisibility() != View.VISIBLE) {
				hideKeyboard();
				finish();
			}
			break;
		case R.id.iv_share:
		case R.id.iv_sponsor_dialog_share:
			ShareUtil.share(shareHelper, program.shareContent, this);
			break;
		case R.id.iv_fav:
			// The icon flips to the opposite state before the request is sent. program.isFavorite
			// is not changed here; FavoriteCallback receives whether this was an add.
			if (program.isFavorite) {
				favButton.setImageResource(R.drawable.ic_program_fav);
			} else {
				favButton.setImageResource(R.drawable.ic_program_fav_heat);
			}
			
			// flag is 1 when the program is not yet a favorite, which selects request type 9; a
			// current favorite gives flag 0 and type 10.
			int flag = program.isFavorite ? 0 : 1;
			HashMap param = new HashMap();
			param.put("project_id", String.valueOf(program.id));
			param.put("uid", AccountManager.getInstance().getUid());
			int type;
			if (flag != 0) {
				type = 9;
			} else {
				type = 10;
			}
			
			RequestManager.getInstance().request(type, param, new FavoriteCallback(this, flag != 0));
			
			break;
		case R.id.iv_comment:
		case R.id.ll_comment_read_all:
		{
			Intent intent = new Intent(this, CommentPage.class);
			intent.putExtra("id_intent_key", program.id);
			startActivity(intent);
			break;
		}
		case R.id.tv_donate:
			// The donate dialog opens only for state 1, the only state whose button onCreate
			// leaves active, and never on top of itself.
			if ((program.state == 1)&&(donateDialog.getVisibility() != View.VISIBLE)) {
				slideInView(donateDialog);
			}
			break;
		case R.id.iv_program_rank:
			// No cancel listener is given, so the loading dialog keeps any listener set earlier
			// until dismissLoading discards it.
			showLoading(null);
			
			int id = program.id;
			param = new HashMap();
			param.put("uid", AccountManager.getInstance().getUid());
			param.put("project_id", String.valueOf(id));
			// Asks for the first page of up to 30 rank entries starting at offset 0.
			param.put("start", String.valueOf(0));
			param.put("limit", String.valueOf(30));
			RequestManager.getInstance().request(131, param, new RankCallback(this));

			break;
		case R.id.iv_close:
			slideOutView(donateDialog);
			break;
		case R.id.tv_donate_ok:
			// selectedIndex encodes the chosen row: below the adapter count is a preset option,
			// equal to the count is the free-input row, and count+1 is the all row. -1 means
			// nothing is chosen and the tap does nothing.
			if(riceInfo.selectedIndex != -1){
				int amount = 0;
				// For example, with four preset options, index 2 takes option 2's amount, index 4
				// reads the typed number, and index 5 takes all of myRice.
				if(riceInfo.selectedIndex < riceAdapter.getCount()){
					amount = ((RiceOption)riceInfo.options.get(riceInfo.selectedIndex)).amount;
				}
				// An empty free-input box leaves amount at 0, which the check below rejects.
				if((riceInfo.selectedIndex == riceAdapter.getCount())&&(!freeRiceInput.getEditableText().toString().equals(""))){
					try {
						amount = Integer.valueOf(freeRiceInput.getEditableText().toString());
					} catch (NumberFormatException e) {
						// Only digits can be typed, so this is an amount beyond int: more than any balance.
						amount = Integer.MAX_VALUE;
					}
				}
				if(riceInfo.selectedIndex == riceAdapter.getCount()+1){
					amount = riceInfo.myRice;
				}
				
				// The balance check runs before the positive check, so a typed value too large for
				// int, turned into Integer.MAX_VALUE above, is reported as too little rice.
				if(amount > riceInfo.myRice){

					new AlertDialogBuilder(this)
							.setTitle("米粒不足").setMessage("去多赚取大米吧！")
							.setIcon(R.drawable.dialog_no_rice)
							.setButton("知道了", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();

				}else if(amount <= 0){

					new AlertDialogBuilder(this)
							.setTitle("捐米失败").setMessage("米粒数必须大于0")
							.setButton("知道了", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create().show();

				} else {

					// Only an amount between 1 and myRice reaches the request; DonateCallback
					// receives the amount so it does not have to read it back from the request.
					showLoading(null);

					String uid = AccountManager.getInstance().getUid();
					int pid = program.id;
					param = new HashMap();
					param.put("uid", uid);
					param.put("project_id", String.valueOf(pid));
					param.put("rice", String.valueOf(amount));
					param.put("from_module", "1");
					param.put("stats", "1");
					RequestManager.getInstance().request(20, param,
							new DonateCallback(this, amount));
				}
			}
			break;
		case R.id.tv_donor_more:
			InstitutionNavigator.getInstance().open(this, 11, program.donorId);
			break;
		case R.id.iv_recipient_message:{
			Intent intent = new Intent(this, ChatPage.class);
			intent.putExtra("target_uid_intent_key", program.recipientUid);
			intent.putExtra("target_name_intent_key", program.recipientName);
			startActivity(intent);
			break;
		}
		case R.id.tv_recipient_more:
			InstitutionNavigator.getInstance().open(this, 1, program.recipientId);
			break;
		case R.id.tv_init_more:{
			Intent intent = new Intent(this, FaqWebViewActivity.class);
			intent.putExtra("url_name", program.initiatorUrl);
			intent.putExtra("is_no_commit", true);
			startActivity(intent);
			break;
		}
		case R.id.iv_sponsor_dialog_close:
			slideOutView(sponsorDialog);
			break;
		}
	}
	
	/**
	 * Each part of the screen is filled from program in the order its sections appear, and the
	 * donate dialog is wired last. The try block covers all view setup, so an exception skips the
	 * rest of that setup but still lets the share helper and EventBus registration run.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.program_detail_page2);
		
		this.handler = new DetailHandler(this, this);
		
		try{
			
			findViewById(R.id.btn_back).setOnClickListener(this);
			((TextView) findViewById(R.id.title)).setText("项目详情");
			findViewById(R.id.iv_program_rank).setOnClickListener(this);
			this.donateButton = ((TextView) findViewById(R.id.tv_donate));
			this.donateButton.setOnClickListener(this);
			findViewById(R.id.iv_close).setOnClickListener(this);
			
			expertList = (ListView) findViewById(R.id.list_expert);
			// donateFinished only controls the finished label; whether the donate button works
			// depends on program.state.
			if (program.donateFinished){
				findViewById(R.id.tv_donate_finish).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.tv_donate_finish).setVisibility(View.GONE);
			}
			
			donateDialog = findViewById(R.id.rl_donate_dialog);
			donateBackground = findViewById(R.id.donate_rice_background);
			favButton = ((ImageView) findViewById(R.id.iv_fav));
			favButton.setOnClickListener(this);
			if (program.isFavorite) {
				favButton.setImageResource(R.drawable.ic_program_fav_heat);
			} else {
				favButton.setImageResource(R.drawable.ic_program_fav);
			}
			
			findViewById(R.id.rl_bottom_bar).setOnClickListener(this);
			findViewById(R.id.iv_comment).setOnClickListener(this);
			findViewById(R.id.iv_share).setOnClickListener(this);

			// Any state other than 1 turns the bottom button gray with ended text, matching the
			// state check in onClick.
			if(program.state != 1){
				TextView tv_donate = (TextView) findViewById(R.id.tv_donate);
				tv_donate.setBackgroundResource(R.drawable.round_button_gray5);
				tv_donate.setText("已结束");
			}

			// Inflated with a null parent because the ListView becomes their parent when they are
			// added as headers.
			avHead = getLayoutInflater().inflate(R.layout.program_detail_page_head_av, null);
			recentHead = getLayoutInflater().inflate(R.layout.program_detail_page_head_recentsituation, null);
			sponsorHead = getLayoutInflater().inflate(R.layout.program_detail_page_head_sponsor, null);
			purposeHead = getLayoutInflater().inflate(R.layout.program_detail_page_head_purpose, null);
			bannerHead = getLayoutInflater().inflate(R.layout.program_detail_page_head_banner, null);
			donorHead = getLayoutInflater().inflate(R.layout.program_detail_page_head_donor, null);
			progressHead = getLayoutInflater().inflate(R.layout.program_detail_page_head_progress, null);
			headerViews.add(avHead);
			headerViews.add(recentHead);
			headerViews.add(sponsorHead);
			headerViews.add(purposeHead);
			headerViews.add(bannerHead);
			headerViews.add(donorHead);
			headerViews.add(progressHead);

			// Headers, and the footer added later, are attached before setAdapter, which older
			// Android versions require for ListView headers and footers.
			for (int i = 0; i < this.headerViews.size(); i++) {
				expertList.addHeaderView((View)headerViews.get(i));
			}
			
			// From here on, comments points at the program's own list, not the cached one copied
			// at construction.
			comments = program.comments;
			
			((AsyncImageView) avHead.findViewById(R.id.av_image)).setImageUrl(program.imageUrl);
			((TextView) avHead.findViewById(R.id.tv_title)).setText(program.title);
			
			
			
			// Builds donor name + joiner + recipient name, with either a second joiner, the
			// initiator name and an ending, or a single ending when there is no initiator. Offsets
			// are recorded as each piece is appended, so they stay valid in the longer final
			// string.
			SpannableString ss = null;
			
			String info = program.donorName;
			// Example: donor name of 2 chars gives one=2. The six-char joiner makes two=8, and a
			// 2-char recipient gives three=10. With a 2-char initiator after the second six-char
			// joiner, four=16 and five=18, so the spans cover [0,2), [8,10) and [16,18).
			int one = info.length();
			String infoo = info + " 资助 · ";
			int two = infoo.length();
			String infooo = infoo + program.recipientName;
			int three = infooo.length();
			ss = new SpannableString(infooo);
			if(!TextUtils.isEmpty(program.initiatorName)){
				String infoooo = infooo + " 执行 · ";
				int four = infoooo.length();
				String infooooo = infoooo + program.initiatorName;
				int five = infooooo.length();
				String infoFinal = infooooo + " 发起";
				// The initiator span is added only in this branch because only this string
				// contains the initiator name.
				ss = new SpannableString(infoFinal);
				ss.setSpan(new ClickableSpan(){
					  
		            @Override  
		            public void onClick(View widget) {
		            	Intent intent = new Intent(ProgramDetailPage2.this, FaqWebViewActivity.class);
		    			intent.putExtra("url_name", program.initiatorUrl);
		    			intent.putExtra("is_no_commit", true);
		    			startActivity(intent);
		            }  
		              
		            // Each clickable name keeps the gray3 text color without an underline, so it
		            // looks like the text around it.
		            public void updateDrawState(TextPaint ds) {  
		                super.updateDrawState(ds);  
		                ds.setColor(getResources().getColor(R.color.gray3));
		                ds.setUnderlineText(false);
		            }  
		              
		        }, four, five, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}else{
				String infoFinal = infooo + " 发起并执行";
				ss = new SpannableString(infoFinal);
			}
			// The donor and recipient spans apply to either form of the string, since both start
			// with the same donor and recipient text.
			ss.setSpan(new ClickableSpan(){
				  
	            @Override  
	            public void onClick(View widget) {
	            	InstitutionNavigator.getInstance().open(ProgramDetailPage2.this, 11, program.donorId);
	            }  
	              
	            public void updateDrawState(TextPaint ds) {  
	                super.updateDrawState(ds);  
	                ds.setColor(getResources().getColor(R.color.gray3));
	                ds.setUnderlineText(false);
	            }  
	              
	        }, 0, one, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			ss.setSpan(new ClickableSpan(){  
		        
	            @Override  
	            public void onClick(View widget) {  
	            	InstitutionNavigator.getInstance().open(ProgramDetailPage2.this, 1, program.recipientId);
	            }  
	              
	            public void updateDrawState(TextPaint ds) {  
	                super.updateDrawState(ds);  
	                ds.setColor(getResources().getColor(R.color.gray3));
	                ds.setUnderlineText(false);
	            }  
	              
	        }, two, three, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			
			((TextView) avHead.findViewById(R.id.tv_donor)).setText(ss);
			((TextView) avHead.findViewById(R.id.tv_donor)).setMovementMethod(LinkMovementMethod.getInstance()); 
			
			
			
			// Hidden up front; fillRecentSituation shows it again only when there are recent
			// donors.
			recentHead.setVisibility(View.GONE);
			recentDonors = DonateCache.recentSituations;
			fillRecentSituation();
			
			
			
			((TextView) sponsorHead.findViewById(R.id.tv_sponsor)).setText(program.sponsorText);
			sponsorDialog = findViewById(R.id.rl_sponsor_dialog);
			sponsorDialog.findViewById(R.id.iv_sponsor_dialog_close).setOnClickListener(this);
			sponsorDialog.findViewById(R.id.iv_sponsor_dialog_share).setOnClickListener(this);
			((WebView) sponsorDialog.findViewById(R.id.wv_sponsor)).loadUrl(program.sponsorUrl);
			((WebView) sponsorDialog.findViewById(R.id.wv_sponsor)).getSettings().setJavaScriptEnabled(true);
			((TextView) sponsorHead.findViewById(R.id.read_more)).setOnClickListener(new View.OnClickListener() {
		        
				public void onClick(View v) {
					slideInView(sponsorDialog);
				}
			});
			
			
			
				WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
				Display display = windowManager.getDefaultDisplay(); 
				DisplayMetrics dm = new DisplayMetrics();
				display.getMetrics(dm);
				
				PurposeAdapter purposeAdapter = new PurposeAdapter(this);
				purposeAdapter.setData(program);
				HorizontalListView horizontalListView = (HorizontalListView) purposeHead.findViewById(R.id.list_purpose);
				horizontalListView.setAdapter(purposeAdapter);
				RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams)horizontalListView.getLayoutParams();
				// The horizontal list is made exactly wide enough for its items: 96 dp per purpose
				// plus 24 dp, each passed through ToastHelper.dipToPx. Three purposes give 3×96+24
				// = 312 dp before conversion.
				rp.width = program.purposes.size()*ToastHelper.dipToPx(this, 96f)+ToastHelper.dipToPx(this, 24f);
				horizontalListView.setLayoutParams(rp);
			// With no purposes the whole section is hidden, although the width was still set
			// above.
			if(program.purposes.size() == 0){
				purposeHead.findViewById(R.id.rl_purpose).setVisibility(View.GONE);
			}
			
			
			
			// An empty banner image URL hides the banner section; the click listener below is
			// attached either way.
			if(!program.banner.imageUrl.equals("")){
				((RoundImageView) bannerHead.findViewById(R.id.av_banner)).setImageUrl(program.banner.imageUrl);
			}else{
				bannerHead.findViewById(R.id.rl_banner).setVisibility(View.GONE);
			}
			((RoundImageView) bannerHead.findViewById(R.id.av_banner)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ProgramDetailPage2.this, FaqWebViewBannerActivity.class);
					intent.putExtra("web_url", program.banner.webUrl);
					intent.putExtra("share_title", program.banner.shareTitle);
					intent.putExtra("share_summary", program.banner.shareSummary);
					intent.putExtra("share_img_url", program.banner.shareImageUrl);
					intent.putExtra("share_url", program.banner.shareUrl);
					intent.putExtra("jump_back_name", "活动");
					intent.putExtra("has_comment", true);
					intent.putExtra("has_close", true);
					intent.putExtra("banner_id", program.banner.bannerId);
					
					startActivity(intent);
					
				}
			});
			
			
			
			((TextView) donorHead.findViewById(R.id.tv_donor_title)).setText(program.donorName);
			((RoundImageView) donorHead.findViewById(R.id.av_donor)).setImageUrl(program.donorAvatar);
			((TextView) donorHead.findViewById(R.id.tv_donor_summary)).setText(program.donorSummary);
			donorHead.findViewById(R.id.tv_donor_more).setOnClickListener(this);
			donorHead.findViewById(R.id.av_donor).setOnClickListener(this);
			
			((TextView) donorHead.findViewById(R.id.tv_recipient_title)).setText(program.recipientName);
			((RoundImageView) donorHead.findViewById(R.id.av_recipient)).setImageUrl(program.recipientAvatar);
			((TextView) donorHead.findViewById(R.id.tv_recipient_summary)).setText(program.recipientSummary);
			donorHead.findViewById(R.id.iv_recipient_message).setOnClickListener(this);
			
			fillDonorStars();
			((TextView) donorHead.findViewById(R.id.tv_point)).setText("" + program.rating);
			// A count of 0 hides the finished-programs line instead of showing a zero count.
			if(program.finishedProgramCount == 0){
				((TextView) donorHead.findViewById(R.id.program_number)).setVisibility(View.GONE);
			}else{
				((TextView) donorHead.findViewById(R.id.program_number)).setText("已完成" + program.finishedProgramCount + "个项目");
			}
			donorHead.findViewById(R.id.tv_recipient_more).setOnClickListener(this);
			donorHead.findViewById(R.id.av_recipient).setOnClickListener(this);
			
			// Without an initiator, its block is hidden and the recipient's link text changes to
			// cover both roles.
			if(program.hasInitiator){
				donorHead.findViewById(R.id.rl_init).setVisibility(View.VISIBLE);
				((TextView) donorHead.findViewById(R.id.tv_init_title)).setText(program.initiatorName);
				((RoundImageView) donorHead.findViewById(R.id.av_init)).setImageUrl(program.initiatorAvatar);
				((TextView) donorHead.findViewById(R.id.tv_init_summary)).setText(program.initiatorSummary);
				donorHead.findViewById(R.id.av_init).setOnClickListener(this);
				donorHead.findViewById(R.id.tv_init_more).setOnClickListener(this);
			}else{
				
				donorHead.findViewById(R.id.rl_init).setVisibility(View.GONE);
				((TextView) donorHead.findViewById(R.id.tv_recipient_more)).setText("发起&执行方详情");
			}
			
			
			
			
			
			
			WindowManager wm3 = (WindowManager) getSystemService(Context.WINDOW_SERVICE); 
			Display display3 = wm3.getDefaultDisplay(); 
			DisplayMetrics dm3 = new DisplayMetrics();
			display3.getMetrics(dm3);
			// The bar fills the screen width minus 32 dp of margin, scaled by progress percent,
			// with a 6 dp minimum. At 1080 px wide and density 3, 40% gives (1080−96)×40/100 = 393
			// px, while 1% gives 9 px, which is raised to 18 px.
			int bar_length = (int) ((dm3.widthPixels - dm3.density*32) * program.progress/100);
			int pix = (int) (dm3.density*6);
			if(bar_length < pix){
				bar_length = pix;
			}
			ViewGroup.LayoutParams params = ((TextView) progressHead.findViewById(R.id.tv_progress_fg_bar)).getLayoutParams(); 
			params.width = bar_length;
			((TextView) progressHead.findViewById(R.id.tv_progress_fg_bar)).setLayoutParams(params);
			// At 0% the bar is hidden instead of drawn at its minimum width.
			if(program.progress == 0){
				((TextView) progressHead.findViewById(R.id.tv_progress_fg_bar)).setVisibility(View.INVISIBLE);
			}else{
				((TextView) progressHead.findViewById(R.id.tv_progress_fg_bar)).setVisibility(View.VISIBLE);
			}
			((TextView) progressHead.findViewById(R.id.tv_progress_number)).setText(program.progress + "%");
			
			((TextView) progressHead.findViewById(R.id.tv_progress_number)).setTextColor(getResources().getColor(R.color.orange1));
			((TextView) progressHead.findViewById(R.id.tv_progress_bg_bar)).setBackgroundResource(R.drawable.program_pgbar_bg_ok);
			((TextView) progressHead.findViewById(R.id.tv_progress_fg_bar)).setBackgroundResource(R.drawable.program_pgbar_fg_ok);
			((TextView) progressHead.findViewById(R.id.tv_progress_title)).setText("筹米进度");
			int rice = program.riceCount;
			String riceStr = "";
			// Over 1000, the rice count is shown in whole thousands with a k suffix, rounded down:
			// 2500 shows 2k, and exactly 1000 still shows 1000.
			if(rice > 1000){
				riceStr = (rice/1000) + "k";
			}else{
				riceStr = rice + "";
			}
			((TextView) progressHead.findViewById(R.id.tv_rice_num)).setText(riceStr);
			((TextView) progressHead.findViewById(R.id.tv_people_num)).setText(program.donorCount + "");
			// Under one day the time left is shown in hours, otherwise in days. Both add one to
			// the whole quotient: 5400 s shows 2h, 3600 s also shows 2h, and 90000 s shows 2 days.
			if(program.remainingSeconds < 86400){
				((TextView) progressHead.findViewById(R.id.tv_deadline_time)).setText((program.remainingSeconds/3600 + 1) + "h");
				((TextView) progressHead.findViewById(R.id.tv_shengyushijian)).setText("剩余时间");
			}else{
				((TextView) progressHead.findViewById(R.id.tv_deadline_time)).setText((program.remainingSeconds/86400 + 1) + "");
				((TextView) progressHead.findViewById(R.id.tv_shengyushijian)).setText("剩余天数");
			}
			
			// Only state 1 keeps the countdown visible; states 0, 2, 3 and 4 hide it, and any
			// other value leaves it as set above.
			switch (program.state) {
			case 0: 
			case 2: 
			case 3: 
			case 4: 
				((TextView) progressHead.findViewById(R.id.tv_deadline_time)).setText("0");
				((TextView) progressHead.findViewById(R.id.tv_deadline_time)).setVisibility(View.INVISIBLE);
				((TextView) progressHead.findViewById(R.id.tv_shengyushijian)).setVisibility(View.GONE);
			  break;
			case 1: 
				((TextView) progressHead.findViewById(R.id.tv_deadline_time)).setVisibility(View.VISIBLE);
				((TextView) progressHead.findViewById(R.id.tv_shengyushijian)).setVisibility(View.VISIBLE);
			  break;
			}
			
			// States 0, 2 and 3 show the success label, state 4 shows the failure label and
			// switches the bar and percent to the fail style, and state 1 shows neither.
			switch (program.state) {
			case 0: 
			case 2: 
			case 3: 
				progressHead.findViewById(R.id.tv_program_fail).setVisibility(View.GONE);
				progressHead.findViewById(R.id.tv_program_ok).setVisibility(View.VISIBLE);
			  break;
			case 1: 
				progressHead.findViewById(R.id.tv_program_fail).setVisibility(View.GONE);
				progressHead.findViewById(R.id.tv_program_ok).setVisibility(View.GONE);
			  break;
			case 4: 
				progressHead.findViewById(R.id.tv_program_fail).setVisibility(View.VISIBLE);
				progressHead.findViewById(R.id.tv_program_ok).setVisibility(View.GONE);
				
				((TextView) progressHead.findViewById(R.id.tv_progress_fg_bar)).setBackgroundResource(R.drawable.program_pgbar_fg_fail);
				((TextView) progressHead.findViewById(R.id.tv_progress_bg_bar)).setBackgroundResource(R.drawable.program_pgbar_bg_fail);
				((TextView) progressHead.findViewById(R.id.tv_progress_number)).setTextColor(getResources().getColor(R.color.gray4));
				
			  break;
			
			}
			if(program.isUrgent){
				((TextView) progressHead.findViewById(R.id.tv_deadline_time)).setTextColor(getResources().getColor(R.color.orange1));
			}else{
				((TextView) progressHead.findViewById(R.id.tv_deadline_time)).setTextColor(getResources().getColor(R.color.gray2));
			}
			// An empty title hides both after-finish lines; otherwise both are shown with the
			// title and the text.
			if(program.afterFinishTitle.equals("")){
				((TextView) progressHead.findViewById(R.id.tv_program_after_finish1)).setVisibility(View.GONE);
				((TextView) progressHead.findViewById(R.id.tv_program_after_finish2)).setVisibility(View.GONE);
			}else{
				((TextView) progressHead.findViewById(R.id.tv_program_after_finish1)).setVisibility(View.VISIBLE);
				((TextView) progressHead.findViewById(R.id.tv_program_after_finish2)).setVisibility(View.VISIBLE);
				((TextView) progressHead.findViewById(R.id.tv_program_after_finish1)).setText(program.afterFinishTitle);
				((TextView) progressHead.findViewById(R.id.tv_program_after_finish2)).setText(program.afterFinishText);
			}
			
			
			
			// The footer is added before fillComments reads its child views and before the list
			// gets its adapter.
			commentFooter = getLayoutInflater().inflate(R.layout.program_detail_page_foot_comment, null);
			expertList.addFooterView(commentFooter);
			
			fillComments();
			
			
			
			
			riceHeaderView = getLayoutInflater().inflate(R.layout.donate_rice_head, null);
			riceFooterView = getLayoutInflater().inflate(R.layout.donate_rice_foot, null);
			
			((TextView) riceHeaderView.findViewById(R.id.tv_my_rice)).setText("我的米数：" + riceInfo.myRice);
			((TextView) riceFooterView.findViewById(R.id.tv_number_all)).setText(riceInfo.myRice + "");
			
			// The rice options list sits inside the donate dialog, with the balance header above
			// it and the all and free-input rows in its footer.
			riceListView = (ListView)donateDialog.findViewById(R.id.lv_donate_rice);
			
			// Both footer rows send message 10 with the index scheme decoded in the tv_donate_ok
			// case: count+1 for all and count for free input. riceAdapter is read when the row is
			// tapped, so it can still be null while these listeners are installed.
			riceFooterView.findViewById(R.id.rl_donate_rice_choice_all).setOnClickListener(new View.OnClickListener() {
		        
				public void onClick(View v) {
					Message msg = handler.obtainMessage(10);
					msg.arg1 = riceAdapter.getCount()+1;
					msg.sendToTarget();
				}
			});
			
			riceFooterView.findViewById(R.id.rl_donate_rice_choice_free).setOnClickListener(new View.OnClickListener() {
		        
				public void onClick(View v) {
					
					Message msg = handler.obtainMessage(10);
					msg.arg1 = riceAdapter.getCount();
					msg.sendToTarget();
				}
			});
			
			freeRiceInput = (EditText)riceFooterView.findViewById(R.id.et_number_free);
			freeRiceInput.setOnFocusChangeListener(new FreeRiceFocusListener(this));
			
			if(riceInfo.activityText.equals("")){
				riceFooterView.findViewById(R.id.rl_huodong).setVisibility(View.INVISIBLE);
			}else{
				riceFooterView.findViewById(R.id.rl_huodong).setVisibility(View.VISIBLE);
				((TextView) riceFooterView.findViewById(R.id.tv_huodong2)).setText(riceInfo.activityText);
			}
			
			riceListView.addHeaderView(riceHeaderView);
			riceListView.addFooterView(riceFooterView);
			// The notice for no choice is hidden when riceInfo already carries a selection.
			if (riceInfo.selectedIndex != -1) {
				donateDialog.findViewById(R.id.tv_no_donate).setVisibility(View.GONE);
			}
			
			this.donateBottomBar = donateDialog.findViewById(R.id.rl_donate_bottom);
			donateRoot = (LinearLayout) findViewById(R.id.donate_root);
			
			donateRoot.getViewTreeObserver().addOnGlobalLayoutListener(new DonateLayoutListener(this));
			
			findViewById(R.id.tv_donate_ok).setOnClickListener(this);
			
			// The rice adapter gets the handler so its option rows can report selections as
			// messages, like the footer rows do.
			riceAdapter = new RiceDonateAdapter(this, handler);
			riceAdapter.setData(riceInfo);
			riceListView.setAdapter(riceAdapter);
			
			expertAdapter = new ExpertAdapter(this);
			expertAdapter.setHandler(handler);
			// Tags are posted for layout before the first refresh, and the adapter is attached
			// after its data is set.
			fillExpertTags();
			refreshExperts();
			expertList.setAdapter(expertAdapter);
			expertAdapter.notifyDataSetChanged();
			
		}catch(Exception e){
			Log.e("err", "e1:" + e);
		}
		

		// Outside the try block, so sharing and activity results still work if view setup failed.
		this.shareHelper = new SocialShareHelper(); 
		this.shareHelper.attachActivity(this);
		
		// Registration here is paired with unregistration in onPause and onDestroy, and
		// re-registration in onResume, which skips it while still registered.
		EventBus.getDefault().register(this);
	}
	
	/**
	 * Queued messages with the listed codes are removed before the handler is nulled, so they are
	 * not delivered to a destroyed activity. The loading dialog is dismissed and the EventBus
	 * registration is removed.
	 */
	public void onDestroy() {
		super.onDestroy();
		
		this.handler.removeMessages(100002);
		this.handler.removeMessages(1);
		this.handler.removeMessages(2);
		this.handler.removeMessages(8);
		this.handler.removeMessages(9);
		this.handler.removeMessages(10);
		this.handler.removeMessages(11);
		this.handler.removeMessages(12);
		this.handler = null;
		
		if (this.shareHelper != null)
			this.shareHelper.release();
		
		
		dismissLoading();
		EventBus.getDefault().unregister(this);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		// Key code 4 is KEYCODE_BACK and action 0 is ACTION_DOWN. Back closes the sponsor dialog
		// first, then the donate dialog, and only finishes the activity when neither is open. The
		// event is always consumed.
		if ((keyCode == 4) && (event.getAction() == 0)) {
			
			if(sponsorDialog.getVisibility() == View.VISIBLE){
				slideOutView(sponsorDialog);
				// The background is hidden right away here, while slideOutView's fade is still
				// starting.
				donateBackground.setVisibility(View.GONE);
			}else if (donateDialog.getVisibility() == View.VISIBLE) {
				slideOutView(donateDialog);
				donateBackground.setVisibility(View.GONE);
			} else {
				finish();
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}

		return flag;
	}
	
	protected void onPause() {
		super.onPause();
		
		// Unregistering on every pause means ProgramEvents posted while the screen is in the
		// background are not delivered here.
		EventBus.getDefault().unregister(this);
	}
	
	public void onResume() {
		super.onResume();
		
		if (pendingDialogClose) {
			donateDialog.setVisibility(View.GONE);
			donateBackground.setVisibility(View.GONE);
			pendingDialogClose = false;
		}
		
		// The check avoids a second register call on the first resume, right after onCreate has
		// already registered.
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
		
		// Every resume asks for the comment list again from time 0. The uid is added only when
		// logged in, so the request also works for a guest.
		int pid = program.id;
		HashMap param2 = new HashMap();
		param2.put("project_id", String.valueOf(pid));
		if(AccountManager.getInstance().isLogin()){
			param2.put("uid", AccountManager.getInstance().getUid());
		}
		param2.put("last_comment_time", "0");
		RequestManager.getInstance().request(2, param2, new CommentListCallback(this));
	}
}
