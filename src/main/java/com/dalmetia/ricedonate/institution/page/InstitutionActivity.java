/*
 * Shows an institution's profile page: a header with its name, intro, image and project count, an
 * optional score list with follow and chat buttons, and below it a paged list of its projects.
 * onCreate takes the institution from ProgramState, then initViews builds the views and
 * bindInstitution fills them and uses recipientKey to decide whether to load projects. The network
 * callbacks in loadProjects, followInstitution and unfollowInstitution post numbered messages to
 * UiHandler, which appends results, redraws the follow button and shows toasts. The scroll
 * listener, loadProjects and the handler share the loading, noMoreData and requestTime fields so
 * that only one page request runs at a time.
 */
package com.dalmetia.ricedonate.institution.page;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.AsyncImageView;
import com.dalmetia.ricedonate.im.chat.ChatPage;
import com.dalmetia.ricedonate.institution.detail.InstitutionInfo;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.self.adapter.InstitutionScoreAdapter;
import com.dalmetia.ricedonate.self.adapter.OngoingProgramAdapter;
import com.dalmetia.ricedonate.self.model.ProjectCache;
import com.dalmetia.ricedonate.self.model.ProjectItem;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class InstitutionActivity extends MBaseActivity implements View.OnClickListener {

	private Button backButton;
	
	/**
	 * Copied from the institution in bindInstitution: requestType is the request code loadProjects
	 * sends, and requestKey is the parameter name under which requestId goes out.
	 */
	private int requestType;
	private String requestId;
	private String requestKey;
	/**
	 * Stamp of the latest loadProjects call; a response is applied only while its own captured
	 * start still equals this.
	 */
	private long requestTime;
	private LinearLayout normalLayout;
	private TextView focusButton;
	
	/**
	 * Created in onCreate before initViews, because initViews hands it to the adapter.
	 */
	private UiHandler handler;
	
	private OngoingProgramAdapter adapter;
	private InstitutionScoreAdapter scoreAdapter;
	/**
	 * Every project loaded so far for this page; its size is the start offset sent for the next
	 * page.
	 */
	private List<ProjectItem> projectList;
	private List<ScoreItem> scoreItems = new ArrayList<ScoreItem>() ;
	
	private View headView;
	private AsyncImageView headImage;
	private TextView companyNameView;
	private TextView introduceView;
	private ListView listView;
	private ListView scoreListView;
	private TextView programNumberView;
	/**
	 * Set once a page returns fewer than 20 items, which stops the scroll listener from asking for
	 * more.
	 */
	private boolean noMoreData = false;
	private boolean firstLoad = true;
	/**
	 * True while a project request is in flight; hideLoading and resetLoading clear it when the
	 * handler receives the result or the error.
	 */
	private boolean loading = false;
	private InstitutionInfo institution;
	
	/**
	 * One row of the score list: a label and the institution's integer value for it.
	 */
	public class ScoreItem{
		  
		  public String title ;
		  public int value ;
		  public ScoreItem (String ti , int va){
			  
			  title = ti ;
			  value = va ;
		  }
	  }
	
	/**
	 * Built with the no-argument Handler constructor in onCreate, so it runs on the main thread;
	 * network callbacks post here so that views are updated there.
	 */
	private class UiHandler extends Handler {
		private WeakReference<InstitutionActivity> activityRef;
		
		UiHandler(InstitutionActivity activity) {
			activityRef = new WeakReference<InstitutionActivity>(activity);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message message) {
			// If the activity has already been collected, the message is dropped.
			InstitutionActivity activity = activityRef.get();
			if (activity != null) {
				switch (message.what) {
				// Posted by loadProjects with one parsed page of ProjectItem objects in obj.
				case 3:
					hideLoading();
					List<ProjectItem> items = (List<ProjectItem>) message.obj;
					// projectList belongs to this page only, so appending here does not affect
					// other pages.
					projectList.addAll(items);
					adapter.setItems(projectList);
					adapter.notifyDataSetChanged();
					
					resetLoading();
					// A page shorter than the limit of 20 means the server has nothing more: 20
					// returned keeps paging, while 7 returned ends it.
					if (items.size() < 20) {
						noMoreData = true;
					}
					
					if (firstLoad) {
						firstLoad = false;
					}
					break;
				// Posted by loadProjects for a transport failure, a non-zero error code or a parse
				// exception.
				case 4:
					hideLoading();
					showLoadError();
					break;
				case 23:
					hideLoading();
					showLoadError();
					break;
				case 18:
					int programId;
					// arg2 carries the program id; 0 means there is none, so nothing opens.
					programId = message.arg2;

					if(programId != 0)
						ProgramDetailLoader.getInstance().openDetail(
							InstitutionActivity.this, programId);

					break;
				case 60:
					// Flips the local flag so the button can redraw without reloading the
					// institution.
					institution.follow = true ;
					refreshFocusButton() ;
					ToastUtil.showMessage("关注成功");
					LoadingDialog.dismissLoading() ;
					break ;
					
				case 61:
					// arg1 holds the server error code only when the server answered. After a
					// transport failure or a parse exception it stays 0, so those cases fall
					// through to the generic network toast.
					int erro = message.arg1;
					// 15011: the other user does not allow being followed
					if(erro == 15011){
					ToastUtil.showMessage("由于对方的设置，你不能关注他");
					}
					else{
					ToastUtil.showMessage("网络连接失败，请检查网络");
					}
					LoadingDialog.dismissLoading() ;
					break ;
				case 62:
					// Unfollow succeeded: clears the local flag and redraws the button.
					institution.follow = false ;
					refreshFocusButton() ;
					ToastUtil.showMessage("取消关注成功");
					LoadingDialog.dismissLoading() ;
					break ;
				case 63:
					ToastUtil.showMessage("网络连接失败，请检查网络");
					LoadingDialog.dismissLoading() ;
					break ;	
				default:
					break;
				}
			}
		}
	}
	
	
	/**
	 * Asks the server, with request code 1303, to make the current user follow followUid. The
	 * loading dialog shown here is dismissed by the handler in case 60 or 61. Error 0 maps to 60;
	 * any other code travels in arg1 of a 61; transport failures and parse exceptions send 61 with
	 * no code.
	 */
	private void followInstitution(final String followUid){
		LoadingDialog.showLoading(this) ;
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		// The uid is added only for a logged-in user; otherwise the request carries follow_uid
		// alone.
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid()) ;
		}
		
		params.put("follow_uid", followUid);

		ApiClient.getInstance().sendRequest(1303, params, new JsonResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				
				if (handler != null) {
					handler.obtainMessage(61).sendToTarget();
				} 
				Log.i("mholt", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				try {
					int error = response.getInt("error");
					if (error == 0) {
						
						if (handler != null) {
							Message m = handler.obtainMessage(60);
							m.obj = followUid ;
							m.sendToTarget();
						}
						Log.i("mholt", "Track Share Success data:" + response);
					} else {
						if (handler != null) {
							Message m = handler.obtainMessage(61);
							m.arg1 = error ;
							m.sendToTarget();
						}
						Log.i("mholt", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());

					if (handler != null) {
						handler.obtainMessage(61).sendToTarget();
					} 
					Log.i("mholt", "Track 22222 Fail");
				}
			}
		});
	}
	
	
	
/**
 * Works like followInstitution but sends request code 1304 and reports through messages 62 and 63;
 * the handler ignores arg1 on 63.
 */
private void unfollowInstitution(final String followUid){
		
		LoadingDialog.showLoading(this) ;
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("uid", AccountManager.getInstance().getUid()) ;
		}
		
		params.put("follow_uid", followUid);

		ApiClient.getInstance().sendRequest(1304, params, new JsonResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				
				if (handler != null) {
					handler.obtainMessage(63).sendToTarget();
				} 
				Log.i("mholt", "Track 33333 Fail");
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				try {
					int error = response.getInt("error");
					if (error == 0) {
						
						if (handler != null) {
							Message m = handler.obtainMessage(62);
							m.obj = followUid ;
							m.sendToTarget();
						}
						Log.i("mholt", "Track Share Success data:" + response);
					} else {
						if (handler != null) {
							Message m = handler.obtainMessage(63);
							m.arg1 = error ;
							m.sendToTarget();
						}
						Log.i("mholt", "Track 11111 Fail");
					}
				} catch (Exception e) {
					DebugLog.logError(e.getMessage());
					
					if (handler != null) {
						handler.obtainMessage(63).sendToTarget();
					} 
					Log.i("mholt", "Track 22222 Fail");
				}
			}
		});
	}

	/**
	 * Expects institution to be set and handler created beforehand, because it reads
	 * institution.recipientKey and gives the handler to the adapter.
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.btn_back);
		backButton.setOnClickListener(this);

		// The head view is inflated on its own and added as the list header, so it scrolls
		// together with the projects.
		headView = getLayoutInflater().inflate(R.layout.institution_head, null);
		headImage = (AsyncImageView) headView.findViewById(R.id.iv_head);
		companyNameView = (TextView) headView.findViewById(R.id.tv_company_name);
		introduceView = (TextView) headView.findViewById(R.id.tv_company_introduce);
		programNumberView = (TextView) headView.findViewById(R.id.tv_program_number) ;
		
		headView.findViewById(R.id.iv_institution_help).setOnClickListener(this) ;
		
		adapter = new OngoingProgramAdapter(this);
		adapter.setHandler(handler);
		
		// A list of this page's own makes paging start at offset 0 for this page.
		projectList = new ArrayList<ProjectItem>();
		
		listView = (ListView) findViewById(R.id.lv_list);
		// On older Android versions a header must be added before setAdapter, which is why this
		// comes first.
		listView.addHeaderView(headView);
		
		listView.setAdapter(adapter);
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (!noMoreData && !loading) {
						// Loads the next page only when the list comes to rest on its last row.
						// getCount includes the header, so with a header and 20 projects the last
						// position is 20.
						if (view.getLastVisiblePosition() == view.getCount() - 1) {
							loadProjects();
						}
					}
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});
		
		normalLayout = (LinearLayout) findViewById(R.id.ll_normal);
		focusButton = (TextView) headView.findViewById(R.id.tv_focus_btn) ;
		focusButton.setOnClickListener(this) ;
		
		 // Only recipient keys get the score list and the follow and chat setup; for other keys
		 // the focus button is never styled by refreshFocusButton here.
		 if(institution.recipientKey.equals("recipient_id") || institution.recipientKey.equals("recipient_uid")){
			  initScoreList() ;
		  }
		
	}
	
	/**
	 * Adds three fixed rows at indexes 0 to 2 and then sets up the follow and chat buttons; it
	 * runs once, from initViews.
	 */
	private void initScoreList(){
		
		headView.findViewById(R.id.rl_score).setVisibility(View.VISIBLE) ;
		scoreAdapter = new InstitutionScoreAdapter(this) ;
		scoreItems.add(0, new ScoreItem("真实性", institution.facticity)) ;
		scoreItems.add(1, new ScoreItem("时效性", institution.timeliness)) ;
		scoreItems.add(2, new ScoreItem("用户满意度", institution.satisfaction)) ;
		scoreAdapter.setItems(scoreItems) ;
		scoreListView = (ListView) headView.findViewById(R.id.lv_score_list);
		scoreListView.setAdapter(scoreAdapter) ;
		
		refreshFocusButton() ; 
		initChatButton() ;
	}
	
	/**
	 * Hidden on the user's own page; otherwise styled from institution.follow. The handler calls
	 * it again after each follow or unfollow.
	 */
	private void refreshFocusButton(){
		
		if (institution.oneself) {
			focusButton.setVisibility(View.GONE) ;
		} else {
			focusButton.setVisibility(View.VISIBLE) ;
			if (institution.follow) {
				focusButton.setText("已关注") ;
				focusButton.setTextColor(Color.parseColor("#FFFFFF")) ;
				focusButton.setBackgroundResource(R.drawable.round_button_dark_orange) ;
			} else {
				focusButton.setText("关注") ;
				focusButton.setTextColor(Color.parseColor("#F16400")) ;
				focusButton.setBackgroundResource(R.drawable.round_button_white) ;
			}
		}
		
		
	}
	
	private void initChatButton(){
		// Reuses the btn_share2 view as the chat entry: it opens ChatPage with the institution's
		// recipientUid and title, and is hidden on the user's own page.
		ImageButton chatButton = (ImageButton) findViewById(R.id.btn_share2);
		if (!institution.oneself) {
			chatButton.setImageResource(R.drawable.icon_chat_message_white) ;
			chatButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(InstitutionActivity.this, ChatPage.class) ;
					intent.putExtra("target_uid_intent_key", institution.recipientUid) ;
					intent.putExtra("target_name_intent_key", institution.title) ;
					startActivity(intent);
				}
			});
			chatButton.setVisibility(View.VISIBLE) ;
		} else {
			chatButton.setVisibility(View.GONE) ;
		}
	}
	
	/**
	 * Shows the cached institution data at once; loadProjects later overwrites the header with the
	 * server's copy. Donor and recipient keys show the loading layout and load the list. The
	 * gift_id and spokingman_id keys hide the list but still call loadProjects, so the header
	 * still gets the server data.
	 */
	private void bindInstitution(){
		// Any exception is logged, and the page keeps whatever was bound before it.
		try {
			requestType = institution.requestType;
			requestId = institution.requestId;
			requestKey = institution.recipientKey ;
			
			TextView title = (TextView) findViewById(R.id.title);
			title.setText(institution.title);
			
			companyNameView.setText(institution.title);
			introduceView.setText(institution.intro);
			programNumberView.setText("0") ;
			headImage.setImageUrl(institution.structImg);
			 
			if(requestKey.equals("donor_id")){
				 title.setText("资助方主页");
			 }
			 if(requestKey.equals("recipient_id") || requestKey.equals("recipient_uid")){
				 title.setText("执行方主页");
			 }
					 
			if(requestKey.equals("donor_id") || requestKey.equals("recipient_id") || requestKey.equals("recipient_uid")){
				showLoading();
				loadProjects();
			}
			
			if(requestKey.equals("gift_id") || requestKey.equals("spokingman_id")){
				findViewById(R.id.lv_list).setVisibility(View.GONE) ;
				loadProjects() ;
			}
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}
	
	private void closePage() {
		finish();
	}
	

	private void showLoading() {
		normalLayout.setVisibility(View.VISIBLE);
	}
	
	private void hideLoading() {
		// Clearing the flag here lets the scroll listener request again after a result or an
		// error.
		loading = false;

		normalLayout.setVisibility(View.GONE);
	}
	
	private void showLoadError() {
		ToastUtil.showMessage(R.string.req_detail_err);
	}
	
	private void resetLoading() {
		loading = false;
	}
	
	/**
	 * Requests 20 projects starting at projectList.size(). For example, with 40 loaded it sends
	 * start=40 and limit=20. The loading flag blocks a second call until the handler gets message
	 * 3 or 4.
	 */
	private void loadProjects() {
		
		if (loading) {
			return;
		}
		
		loading = true;
		
		// Each call stamps a new time, and the callback compares its captured start against it, so
		// a late reply to an earlier call is ignored.
		requestTime = System.currentTimeMillis();
		final long start = requestTime;
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(requestKey, String.valueOf(requestId));
		params.put("start", String.valueOf(projectList.size()));
		params.put("limit", String.valueOf(20));
		params.put("uid", AccountManager.getInstance().getUid()) ;

		// The request code comes from the institution, so one page serves the donor and recipient
		// project lists.
		ApiClient.getInstance().sendRequest(requestType, params, new JsonResponseHandler() {
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable,
					JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				
				if (handler != null) {
					handler.obtainMessage(4).sendToTarget();
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				// ignore responses that belong to an older request
				if (requestTime == 0 || requestTime == start) {
					try {
						int retCode = response.getInt("error") ;
						if (retCode == 0) {
							JSONObject data = response.getJSONObject("data");
							if (data != null) {
								JSONArray array = data.getJSONArray("project_list");
								// The header is refreshed from the server on every page, not only
								// on the first.
								companyNameView.setText(data.getString("title"));
								introduceView.setText(data.getString("intro"));
								programNumberView.setText("" +  data.getInt("project_count")) ;
								headImage.setImageUrl(data.getString("struct_img"));
								if (handler != null) {
									Message message = handler.obtainMessage(3);
									message.obj = ProjectItem.parseList(array);
									message.sendToTarget();
								}
							} else {
								if (handler != null) {
									handler.obtainMessage(4).sendToTarget();
								}
							}
						} else {
							// A non-zero error code, like a parse exception below, becomes message
							// 4 so that the handler clears loading and shows the error toast.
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
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.btn_back:
			closePage();
			
			break;
		case R.id.tv_focus_btn:
			// Special users get a toast instead of a follow request; unfollow runs whenever follow
			// is already true.
			if (!institution.follow) {
				if(AccountManager.getInstance().isSpecialUser()){
					ToastUtil.showMessage("游客无法关注，快去注册吧！");
				}
				else followInstitution(institution.recipientUid) ;
			} else {
				unfollowInstitution(institution.recipientUid) ;
			}
			break ;
		case R.id.iv_institution_help:
			 // Opens the FAQ web page, passing the name of the URL that explains the score.
			 Intent intent = new Intent(this, FaqWebViewActivity.class) ;
			 intent.putExtra("url_name", "institution_score_explain_url") ;
			 startActivity(intent);
			 break ;
		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.institution_page);
		
		// The handler must exist before initViews passes it to the adapter, and institution must
		// be set before initViews and bindInstitution read it.
		handler = new UiHandler(this);
		
		institution =  ProgramState.institutionA;
		initViews();
		bindInstitution();
	}
}
