/*
 * Shows the user's own profile page: a header with avatar, hat, nickname, account and level, a tab
 * row, and a ListView whose content comes from three tabs. onCreate adds the header and footer
 * views to one ListView and sets up a SelfAdapter. It then creates the rice, project and friends
 * tabs, which all share that list, the header and one footer status holder, and requests the
 * profile (type 23) for the current uid. selectTab hides the other tabs, shows the chosen one and
 * records it as currentTab. onStart refreshes that tab and repaints the header from AccountManager
 * each time the page becomes visible.
 */
package com.dalmetia.ricedonate.self.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.LoginPage;
import com.dalmetia.ricedonate.framework.network.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.self.adapter.SelfAdapter;
import com.dalmetia.ricedonate.self.model.FooterStatusView;

import java.util.HashMap;

public class SelfActivity extends MBaseActivity implements View.OnClickListener {

	private Button backButton;
	private Button registButton;

	private LinearLayout headerView;
	private RelativeLayout footerView;
	private ListView listView;

	private AsyncImageView headImage;
	private AsyncImageView hatImage;
	private TextView nicknameView;
	private TextView accountView;
	private TextView levelView;
	private ImageView modifyButton;

	private RadioGroup tabGroup;

	private SelfTab riceTab;
	private SelfTab projectTab;
	private SelfTab friendsTab;

	private SelfAdapter adapter;
	private FooterStatusView footerHolder;

	/**
	 * A hat URL of 10 characters or fewer counts as no hat and clears the image with null.
	 * getHatUrl must not return null, or length() throws.
	 */
	final void loadHatImage() {
		if (AccountManager.getInstance().getHatUrl().length() > 10) {
			hatImage.setImageUrl(AccountManager.getInstance().getHatUrl());
		} else {
			hatImage.setImageUrl(null);
		}
	}

	/**
	 * Takes a radio button id. The two other tabs are hidden before the chosen one is shown. An id
	 * matching no case changes nothing, including currentTab.
	 */
	final void selectTab(int tab) {
		switch (tab) {
		case R.id.rb_rice:
			friendsTab.hide();
			projectTab.hide();
			riceTab.show();
			currentTab = riceTab;
			break;
		case R.id.rb_proj:
			riceTab.hide();
			friendsTab.hide();
			projectTab.show();
			currentTab = projectTab;
			break;
		case R.id.rb_friends:
			projectTab.hide();
			riceTab.hide();
			friendsTab.show();
			currentTab = friendsTab;
			break;
		}
	}

	/**
	 * Stays null until selectTab first matches. onCreate selects the project tab so that onStart
	 * can call refresh on it.
	 */
	SelfTab currentTab;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		case R.id.btn_regist:
			Intent registIntent = new Intent(this, LoginPage.class);
			startActivity(registIntent);
			break;
		// The modify icon and the head image open the same editor. Their listeners are attached
		// only in onStart for non-guest accounts.
		case R.id.iv_modify:
		case R.id.iv_head:
			Intent intent = new Intent(SelfActivity.this, EditSelfInfoActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);
			break;
		case R.id.iv_help:
			Intent faqIntent = new Intent(this, FaqWebViewActivity.class);
			// The FAQ page receives the key "level_explain_url" under the extra "url_name" instead
			// of a literal address.
			faqIntent.putExtra("url_name", "level_explain_url");
			startActivity(faqIntent);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selfpage);

		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText(R.string.self_info_title);

		listView = (ListView) findViewById(R.id.lv_list);
		// Inflated with a null parent and attached as a list footer before setAdapter; older
		// Android versions reject header or footer views added after the adapter is set.
		footerView = (RelativeLayout) this.getLayoutInflater().inflate(
				R.layout.self_list_footer, null);
		listView.addFooterView(footerView);

		headerView = (LinearLayout) this.getLayoutInflater().inflate(
				R.layout.self_list_head, null);
		nicknameView = (TextView) headerView.findViewById(R.id.tv_nickname);
		accountView = (TextView) headerView.findViewById(R.id.tv_account);
		
		registButton = (Button) headerView.findViewById(R.id.btn_regist);
		registButton.setOnClickListener(this);
		headerView.findViewById(R.id.iv_help).setOnClickListener(this);

		// The header also goes in before setAdapter below, so it scrolls with the list instead of
		// staying fixed.
		listView.addHeaderView(headerView);

		listView.setOnScrollListener(new SelfScrollListener(this));
		adapter = new SelfAdapter(this);
		listView.setAdapter(adapter);

		// One holder wraps the footer so that each tab can drive the same loading/status footer.
		this.footerHolder = new FooterStatusView(footerView);

		modifyButton = (ImageView) headerView.findViewById(R.id.iv_modify);

		headImage = (AsyncImageView) headerView.findViewById(R.id.iv_head);
		hatImage = (AsyncImageView) headerView.findViewById(R.id.av_hat);
		levelView = (TextView) headerView.findViewById(R.id.tv_level);

		tabGroup = (RadioGroup) headerView.findViewById(R.id.radioGroup);
		tabGroup.setOnCheckedChangeListener(new SelfCheckedListener(this));

		projectTab = new ProjectTab(this, listView, headerView, footerHolder);
		friendsTab = new FriendsTab(this, listView, headerView, footerHolder);

		projectTab = new ProjectTab(this, listView, headerView, footerHolder);
		friendsTab = new FriendsTab(this, listView, headerView, footerHolder);
		riceTab = new RiceTab(this, listView, headerView, footerHolder);
		// The project tab is the one selected at start.
		selectTab(R.id.rb_proj);

		HashMap params = new HashMap();
		String uid = AccountManager.getInstance().getUid();
		params.put("uid", uid);
		RequestManager.getInstance().send(23, params,
				new SelfProfileCallback(this));
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs on every start, so returning from the editor or the login page reloads the visible
		// tab's data.
		currentTab.refresh();
		// Guests see only the register button in place of their nickname and account.
		if (AccountManager.getInstance().isGuest()) {
			nicknameView.setVisibility(View.GONE);
			accountView.setVisibility(View.GONE);
			registButton.setVisibility(View.VISIBLE);
		} else {
			nicknameView.setText(AccountManager.getInstance().getNickname());
			// A hidden account keeps the view visible but blank.
			if (!AccountManager.getInstance().isAccountHidden()) {
			   accountView.setText(AccountManager.getInstance().getAccountName());
			} else {
				accountView.setText("");
			}
			nicknameView.setVisibility(View.VISIBLE);
			accountView.setVisibility(View.VISIBLE);
			registButton.setVisibility(View.GONE);
		}
		// Prefixes the level number, e.g. level 3 shows as "Lv3".
		levelView.setText("Lv" + AccountManager.getInstance().getLevel());
		// The same rule as the hat: a head URL of 10 characters or fewer clears the avatar.
		if (AccountManager.getInstance().getHeadUrl().length() > 10) {
			headImage.setImageUrl(AccountManager.getInstance().getHeadUrl());
		} else {
			headImage.setImageUrl(null);
		}
		loadHatImage();
		if (AccountManager.getInstance().isGuest()) {
			// INVISIBLE rather than GONE keeps the icon's space in the header layout for guests.
			modifyButton.setVisibility(View.INVISIBLE);
		} else {
			modifyButton.setVisibility(View.VISIBLE);
			modifyButton.setOnClickListener(this);
			headImage.setOnClickListener(this);			
		}
	}
}
