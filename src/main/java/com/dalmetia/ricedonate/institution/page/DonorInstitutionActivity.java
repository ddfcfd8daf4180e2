/*
 * Shows one donor institution's page: a header with the institution's name, avatar, background
 * image, collapsible intro and up to six field tags, above a paged list of its projects. onCreate
 * creates the handler, builds the views and calls reload, which requests one page through
 * loadDynamics. The network callback turns the JSON into an InstitutionInfo and posts message 22
 * or 23 to ActivityHandler. On the main thread, that handler binds the header once and appends the
 * page to the list shared with ProjectCache. When scrolling stops at the bottom, the next page is
 * requested, and the scroll offset of the header row drives the fade of the top bar.
 */
package com.dalmetia.ricedonate.institution.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.institution.detail.InstitutionInfo;
import com.dalmetia.ricedonate.institution.page2.FieldProjectActivity;
import com.dalmetia.ricedonate.message.entity.DynamicMessage;
import com.dalmetia.ricedonate.program.model.StateViewController;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.self.adapter.OngoingProgramAdapter;
import com.dalmetia.ricedonate.self.model.ProjectCache;
import com.dalmetia.ricedonate.self.model.ProjectItem;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;
import com.dalmetia.ricedonate.web.FaqWebViewActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the intro toggle, the back button, the footer retry
 * text and the help icon.
 */
public class DonorInstitutionActivity extends MBaseActivity implements View.OnClickListener {

	private View topBarBackground;
    private TextView titleView;
    private ImageButton backButton;
    private ImageButton rightButton;

    private TextView nameView;
    private TextView shortContentView;
    private TextView contentView;
    private TextView moreView;
    /**
     * Tracks whether the intro is expanded; onClick switches the content view between 3 and 100
     * max lines.
     */
    private boolean expanded = false;

    private RoundImageView avatarView;
    
    private ListView listView;
    private View headView;
    private View footerView;
    private StateViewController footerState;

    private OngoingProgramAdapter adapter;
    private ActivityHandler handler;
    private String donorId;
    private com.dalmetia.ricedonate.institution.detail.InstitutionInfo donorDetail;
    /**
     * Replaced in initViews by the shared ProjectCache.projects list; its size is the offset sent
     * as "start" for the next page.
     */
    private List<ProjectItem> dynamicList = new ArrayList<ProjectItem>();
    /**
     * Set once a page returns fewer than 20 items, which stops further paging from the scroll
     * listener.
     */
    private boolean noMoreData = false;
    /**
     * True while a request is in flight, so the scroll listener cannot start a second one;
     * hideLoading clears it.
     */
    private boolean loading = false;
    /**
     * While true, a successful response binds the header and a failed response closes the page.
     */
    private boolean firstLoad = true;
    
    private int scrollY = 0;
    
    private ImageView bgHeadView;

    private TextView allDynamicView;
    
    /**
     * Two sets of six tag view ids, one per header layout; bindFields picks a set by screen
     * density.
     */
    private int[] fieldIdsNormal = {R.id.tv_field2_0, R.id.tv_field2_1, R.id.tv_field2_2, R.id.tv_field2_3, R.id.tv_field2_4, R.id.tv_field2_5};
    private int[] fieldIdsWide = {R.id.tv_field3_0, R.id.tv_field3_1, R.id.tv_field3_2, R.id.tv_field3_3, R.id.tv_field3_4, R.id.tv_field3_5};

    /**
     * The starting value is overwritten on every call with 80dp converted to pixels.
     */
    private int topBarHeight = 160;
    /**
     * Fades the top bar in two stages. With topBarHeight 240 and y 360, alpha is 0.75 and
     * titleRate is 0.5. At y 240, alpha is 0.5, titleRate is 0, the title stays invisible and the
     * back icon stays white.
     */
    private void updateTopBarAlpha(int y) {
    	topBarHeight = DensityUtil.dpToPx(80.0f);
    	float alpha = y / (float)topBarHeight / 2.0f;
    	if (alpha < 0.0f) {
    		alpha = 0.0f;
    	}
    	
    	// Once alpha reaches 1 it is not applied here; the branch for y above twice topBarHeight
    	// sets full opacity instead.
    	if (alpha < 1.0) {
    		topBarBackground.setAlpha(alpha);
    	}
    	
    	// Maps background alpha 0.5..1 onto title alpha 0..1, so the title fades in during the
    	// second half of the fade.
    	float titleRate = alpha * 2.0f - 1.0f;
    	if ( titleRate > 0 && titleRate < 1 ) {
    		titleView.setAlpha(titleRate);
    	}
    	
    	// Three bands: past 2×height the bar is forced opaque; past 1×height the title shows with
    	// the dark back icon; otherwise the title is hidden and the back icon is white.
    	if (y > topBarHeight * 2) {
    		if (topBarBackground.getAlpha() < 1.0) {
    			topBarBackground.setAlpha(1.0f);
    			titleView.setAlpha(1.0f);
    		}
    	} else if (y > topBarHeight) {
    		titleView.setVisibility(View.VISIBLE);
    		backButton.setImageResource(R.drawable.ic_top_bar_back);
    	} else {
    		titleView.setVisibility(View.INVISIBLE);
    		backButton.setImageResource(R.drawable.ic_top_bar_back_white);
    	}


    }

    /**
     * Sends request 913 with the institution id and the signed-in uid, reads the response error
     * code, and logs any parse exception.
     */
    private void requestFollowState(int institutionId, int state) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("id", "" + institutionId);
        params.put("uid", AccountManager.getInstance().getUid());

        ApiClient.getInstance().sendRequest(913, params, new JsonResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject json) {
                super.onFailure(i, headers, throwable, json);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);

                try {
                    int error = response.getInt("error");
                    if (error == 0) {
                        if(handler != null) {
                        }
                    } else {
                        if(handler != null) {
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                }
            }
        });
    }

    /**
     * Shows the modal dialog and the footer spinner, and sets loading before requesting, so the
     * scroll listener stays idle until hideLoading runs.
     */
    private void reload(boolean refresh) {
        LoadingDialog.showLoading(activity);
        footerState.hide();
        footerState.showDefaultLoading(activity);
        if (!refresh) {
        	footerState.showDefaultLoading(activity);
        }
        loading = true;
        loadDynamics();
    }
    
    private void initViews() {
        topBarBackground = findViewById(R.id.top_bar_background);
        titleView = (TextView)findViewById(R.id.title);
        backButton = (ImageButton)findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        rightButton = (ImageButton)findViewById(R.id.btn_right);
        rightButton.setVisibility(View.GONE);

        // The header is inflated without a parent and added as a list header, so it scrolls with
        // the rows and is list position 0.
        headView = getLayoutInflater().inflate(R.layout.donor_institution_head, null);
        bgHeadView = (ImageView)headView.findViewById(R.id.bg_head);
        avatarView = (RoundImageView)headView.findViewById(R.id.av_head);
        nameView = (TextView)headView.findViewById(R.id.tv_name);
        shortContentView = (TextView)headView.findViewById(R.id.tv_short_content);
        contentView = (TextView)headView.findViewById(R.id.tv_content);
        moreView = (TextView)headView.findViewById(R.id.tv_more);
        moreView.setOnClickListener(this);
        allDynamicView = (TextView)headView.findViewById(R.id.all_dynamic);
        
        adapter = new OngoingProgramAdapter(this);
        // The adapter gets the same handler, so messages it posts are processed by
        // ActivityHandler.
        adapter.setHandler(handler);
        // reuse the shared cached list, emptied before loading
        dynamicList = ProjectCache.projects;
        dynamicList.clear();
        listView = (ListView)findViewById(R.id.lv_list);
        footerView = getLayoutInflater().inflate(R.layout.common_footer, null);
        // The header and footer are added before setAdapter, which older Android versions require.
        listView.addHeaderView(headView);
        listView.addFooterView(footerView);
        // The footer controller switches the footer between its loading, error, no-data and finish
        // states; its retry text is handled in onClick.
        footerState = new StateViewController(footerView);
        footerView.findViewById(R.id.tv_click_try_again_error).setOnClickListener(this);
        
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                View firstVisibleItemView = listView.getChildAt(0);
                if (firstVisibleItemView != null) {
                	// approximate scroll offset: each position counts as 10000 px
                	int currentY = -firstVisibleItemView.getTop() + firstVisibleItem*10000;
                         // The fade updates only while the header row is first visible; after it
                         // scrolls off, the bar keeps its last state.
                         if (firstVisibleItem == 0) {
                         	 updateTopBarAlpha(currentY);
                         }
                         scrollY = currentY;
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Paging starts only when scrolling stops with the last list position, the footer,
                // in view.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == view.getCount() - 1) {
                    // Requires that more data exists, that no request is running and that the
                    // footer is in its NORMAL state.
                    if (!noMoreData && !loading && footerState.getState() == StateViewController.State.NORMAL) {
                        // Jumps to the last row so the footer spinner is visible while the page
                        // loads.
                        listView.setSelection(view.getCount()-1);
                        reload(false);
                    }
                }
            }
        });
        // Sets the starting state: transparent background, hidden title and white back icon.
        updateTopBarAlpha(0);
    }

    /**
     * Runs once, after the first successful response, on the main thread through ActivityHandler.
     */
    private void bindHeader(){
        titleView.setText(donorDetail.title);

        avatarView.setImageUrl(donorDetail.struct_img);

        if (!TextUtils.isEmpty(donorDetail.struct_img)) {
			// The background bitmap is decoded on a worker thread, and the result is posted back
			// through the handler because views may only be changed on the main thread.
			new Thread(new Runnable() {

			            public void run() {
			                final Bitmap bitmap = BitmapUtil.loadBitmap(donorDetail.struct_img, 3);
			                if (bitmap != null) {
			                    handler.post(new Runnable() {

			                        @Override
			                        public void run() {
			                            bgHeadView.setImageBitmap(bitmap);
			                        }
			                    });
			                    return;
			                }
			            }

			            }).start();
		}
        
        // Shows the project count reported by the server, not the number of rows loaded so far.
        allDynamicView.setText(donorDetail.project_count + " 个资助项目");
        nameView.setText(" " + donorDetail.title + " ");
		shortContentView.setText(donorDetail.short_intro);
		contentView.setText(donorDetail.intro);
		bindFields();
		

    }

    /**
     * Density 3 or higher uses the rl_field3 layout; anything lower uses rl_field2. Each of the
     * six slots takes the matching flist entry or is hidden, so 4 entries leave slots 4 and 5
     * hidden, and any entries past the sixth are not shown.
     */
    private void bindFields() {
    	View layout2 = headView.findViewById(R.id.rl_field2);
    	View layout3 = headView.findViewById(R.id.rl_field3);
    	int[] ids = fieldIdsWide;
    	if (getResources().getDisplayMetrics().density >= 3) {
    		ids = fieldIdsWide;
    		layout2.setVisibility(View.GONE);
    		layout3.setVisibility(View.VISIBLE);
    	} else {
    		ids = fieldIdsNormal;
    		layout2.setVisibility(View.VISIBLE);
    		layout3.setVisibility(View.GONE);
    	}
    	
    	
        TextView[] fieldViews = new TextView[6];
        for (int i = 0; i < fieldViews.length; i++) {
        	fieldViews[i] = (TextView)findViewById(ids[i]);
        	if (i < donorDetail.flist.size()) {

        		final int fieldId = donorDetail.flist.get(i).field_id;
        		final String fieldName = donorDetail.flist.get(i).title;
	            fieldViews[i].setText(donorDetail.flist.get(i).title);
	            fieldViews[i].setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    Intent intent = new Intent(DonorInstitutionActivity.this, FieldProjectActivity.class);
	                    // The field id and title are passed as strings to FieldProjectActivity.
	                    intent.putExtra("field_uid", "" + fieldId);
	                    intent.putExtra("title", "" + fieldName);
                    	startActivity(intent);
	                }
	            });
        	} else {
        		fieldViews[i].setVisibility(View.GONE);
        	}
		}

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // Toggles the intro between 3 lines with "展开" and 100 lines with "收起".
        case R.id.tv_more:
        	if (expanded) {
        		expanded = false;
        		moreView.setText("展开");
        		contentView.setMaxLines(3);
        	} else {
        		expanded = true;
        		moreView.setText("收起");
        		contentView.setMaxLines(100);
        	}
            break;
        

        case R.id.btn_back:

            goBack();

            break;

        // Retrying requests the same page again, because dynamicList.size() has not changed since
        // the failed request.
        case R.id.tv_click_try_again_error:
            footerState.showDefaultLoading(activity);
            reload(false);
            break;

        // Opens the FAQ page by a URL name key rather than a literal URL.
        case R.id.iv_institution_help: {
            Intent intent = new Intent(DonorInstitutionActivity.this, FaqWebViewActivity.class);
            intent.putExtra("url_name", "institution_score_explain_url");
            startActivity(intent);
            break;
        }

        default:
            break;
        }
    }

    private void goBack() {
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.donor_institution_page);

        donorId = getIntent().getStringExtra("donorId");

        // The handler must exist before initViews, because initViews passes it to the adapter.
        handler = new ActivityHandler(this);
        initViews();
        reload(false);
        
     	// These flags are set after reload has already sent the request; the response arrives
     	// later through the handler.
     	noMoreData = false;
     	loading = true;
     	firstLoad = true;
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Dismisses the dialog, clears loading so scrolling can request more, and resets the footer to
     * its default loading view.
     */
    private void hideLoading() {
        LoadingDialog.dismissLoading();

        loading = false;
        footerState.show();
        footerState.showDefaultLoading(activity);
    }
    
    /**
     * Static, holding the activity through a WeakReference, so queued messages do not keep a
     * closed activity alive; once the activity is collected, messages are ignored.
     */
    private static class ActivityHandler extends Handler {
        private WeakReference<DonorInstitutionActivity> activityRef;

        ActivityHandler(DonorInstitutionActivity activity) {
            activityRef = new WeakReference<DonorInstitutionActivity>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            DonorInstitutionActivity activity = activityRef.get();
            if(activity != null) {
                switch (msg.what) {
                // data loaded
                case 22:
                    activity.hideLoading();
                    // 重新加载头像和名称
                    if (activity.firstLoad) {
                    	activity.bindHeader();
                    	activity.firstLoad = false;
                    }
                     activity.appendDynamics();
                    
                    break;

                // loading failed
               case 23:
                    // If the first page fails, the page closes because it has no header data;
                    // later failures only show the toast.
                    activity.hideLoading();
                    if (activity.firstLoad) {
                        activity.activity.finish();
                    }
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    break;

		        // follow state changed
		        case 25:
		            activity.requestFollowState(msg.arg1, msg.arg2);
		            break;

            
                // Only perform values 2001 to 2003 open the web page. The module decides the back
                // label and whether the id is sent as dynamic_id or, for module 30, banner_id. Any
                // exception, such as a missing share object, is logged.
                case 18:
                    try{
    		            DynamicMessage msgBox = (DynamicMessage)msg.obj;
    		            if (msgBox.perform != 2001 && msgBox.perform != 2002 && msgBox.perform != 2003)  {
    		                break;
    		            }
    		
    		            Intent infoIntent = new Intent(activity, BannerWebViewActivity.class);
    		            infoIntent.putExtra("share_title", msgBox.share.title);
    		            infoIntent.putExtra("share_summary", msgBox.share.summary);
    		            infoIntent.putExtra("share_img_url", msgBox.share.imgUrl);
    		            infoIntent.putExtra("share_url", msgBox.share.url);
    		
    		            infoIntent.putExtra("has_comment", true);
    		            infoIntent.putExtra("forward_module", msgBox.module);
    		            infoIntent.putExtra("web_url", msgBox.pageUrl);
    		            if (msgBox.module == 20) {
    		                infoIntent.putExtra("jump_back_name", "项目动态");
    		                infoIntent.putExtra("dynamic_id", msgBox.id);
    		            } else if (msgBox.module == 21) {
    		                infoIntent.putExtra("jump_back_name", "执行反馈");
    		                infoIntent.putExtra("dynamic_id", msgBox.id);
    		            } else if(msgBox.module == 28) {
    		                infoIntent.putExtra("jump_back_name", "执行计划");
    		                infoIntent.putExtra("dynamic_id", msgBox.id);
    		            } else if(msgBox.module == 29) {
    		                infoIntent.putExtra("jump_back_name", "动态");
    		                infoIntent.putExtra("dynamic_id", msgBox.id);
    		            } else if(msgBox.module == 30) {
    		                infoIntent.putExtra("jump_back_name", "动态");
    		                infoIntent.putExtra("banner_id", msgBox.id);
    		            }
    		            activity.startActivity(infoIntent);
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                    }
    	            break;
		        	
                // open program detail
                case 123:
                    try{
                        // arg1 carries the program id; values of zero or less are ignored.
                        int forwardId = msg.arg1;
                        if (forwardId > 0) {
                            ProgramDetailLoader.getInstance().openDetail(activity, forwardId);
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                    }
                    break;

                // Messages 118 and 120 only show the network toast and dismiss the dialog.
                case 118:
                	ToastUtil.showMessage("网络连接失败，请检查网络");
                	LoadingDialog.dismissLoading();
                    break;
                case 120:
                	ToastUtil.showMessage("网络连接失败，请检查网络");
                	LoadingDialog.dismissLoading();
                    break;

                default:
                    break;
                }
            }
        }
    }
    
    /**
     * donorDetail is rebuilt from every response, so plist holds only the latest page. With 45
     * items the pages are 20, 20 and 5. The third page is short, so it marks the end, hides the
     * spinner footer and adds the finish footer.
     */
    private void appendDynamics() {
    	List<ProjectItem> list = donorDetail.plist;
        if(list.size() < 20)  {
        	noMoreData = true;
            footerState.hideFinish();
            footerView.setVisibility(View.GONE);
            View footView2 = LayoutInflater.from(activity).inflate(R.layout.footer_donro_listview_finish, null);
        	listView.addFooterView(footView2);

        }
        
        // Appends the page to the shared list, hands the whole list to the adapter and redraws it.
        dynamicList.addAll(list);
        adapter.setItems(dynamicList);
        adapter.notifyDataSetChanged();

        // An empty list after loading shows "暂无动态" and hides the project count and both divider
        // lines.
        if (dynamicList.size() == 0) {
        	footerState.showNoDataWithLayout("暂无动态", true);
        	allDynamicView.setVisibility(View.GONE);
        	findViewById(R.id.line3).setVisibility(View.GONE);
        	findViewById(R.id.line4).setVisibility(View.GONE);
        }
        
        
    }

    /**
     * Requests 20 items starting at the current list size, so after two full pages start is 40. An
     * HTTP failure, a nonzero error, missing data or a parse exception each post message 23; only
     * a parsed response posts 22.
     */
    public void loadDynamics() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("donor_id", String.valueOf(donorId));

        params.put("start", String.valueOf(dynamicList.size()));
        params.put("limit", String.valueOf(20));
        params.put("uid", AccountManager.getInstance().getUid());
        ApiClient.getInstance().sendRequest(313, params,new JsonResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, Throwable throwable, JSONObject json) {
                super.onFailure(i, headers, throwable, json);
                if(handler != null) {
                    handler.obtainMessage(23).sendToTarget();
                }
           }

             @Override
             public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                 super.onSuccess(statusCode, headers, response);
                try {
                    // An error code of 0 means success; any other code is treated as a failed
                    // load.
                    int error = response.getInt("error");
                    if (error == 0) {
                        JSONObject data = response.getJSONObject("data");
                        if(data != null) {
                            donorDetail = InstitutionInfo.fromJson(data);
                            if(handler != null) {
                                handler.obtainMessage(22).sendToTarget();
                            }
                        } else {
                            if(handler != null) {
                                handler.obtainMessage(23).sendToTarget();
                            }
                        }
                    } else {
                        if(handler != null) {
                            handler.obtainMessage(23).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    if(handler != null) {
                        handler.obtainMessage(23).sendToTarget();
                    }
                }
            }
        });
    }
    

}
