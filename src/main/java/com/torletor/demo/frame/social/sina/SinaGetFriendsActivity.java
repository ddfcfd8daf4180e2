/*
 * Screen for choosing Sina friends, up to a limit passed in the launching intent's bundle. It
 * returns the chosen FriendItems with RESULT_OK when Next is tapped. onCreate clears the shared
 * SinaFriendStore, sets up the list with a paging footer, and starts Sina authorization with
 * FriendsFetchCallback. The footer loads the next page through loadMoreFriends, but only after the
 * first load and while no refresh or page load is running. The state flags and views are
 * package-visible so the handler and callback classes can update them.
 */
package com.torletor.demo.frame.social.sina;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import com.dalmetia.ricedonate.help.ToastHelper;

public class SinaGetFriendsActivity extends Activity {
	
	ListView listView = null;
	FriendListAdapter adapter = null;
	Handler handler = null;
	RelativeLayout footerView = null;
	/**
	 * Together with refreshing and loadingMore, this gates the footer: a tap only loads more when
	 * friendsLoaded is true and both others are false.
	 */
	boolean friendsLoaded = false;
	boolean refreshing = false;
	boolean loadingMore = false;
	/**
	 * The page number passed to loadFriends for the next request.
	 */
	int page = 1;
	SinaAuthHelper sinaApi = null;
	

	private static void clearSinaSession()
	{
		// The store is a shared singleton. It is cleared at create and destroy so one visit never
		// shows another visit's friends or cursor.
		SinaFriendStore.getInstance().clear();
		SinaFriendStore.getInstance().setCursor(0);
	}

	void loadMoreFriends()
	{
		// Set before the request so repeated footer taps are ignored. resetFooter clears it when
		// loading ends.
		loadingMore=true;
		
		footerView.findViewById(ToastHelper.getId(this, "footer_progress")).setVisibility(View.VISIBLE);
		((TextView) footerView.findViewById(ToastHelper.getId(this, "text_view"))).setText("正在加载数据...");
		sinaApi.loadFriends(page, new FriendsLoadCallback(this));
	}

	void resetFooter()
	{
		loadingMore=false;
		
		footerView.findViewById(ToastHelper.getId(this, "footer_progress")).setVisibility(View.GONE);
		((TextView) footerView.findViewById(ToastHelper.getId(this, "text_view"))).setText("获取更多");
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only forwarded while authorization is in progress.
		if(sinaApi.isAuthorizing())
		{
			sinaApi.authorizeCallback(requestCode, resultCode, intent);
		}
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The launching intent must carry this bundle. A missing limit key gives getInt's default
        // of 0, which rejects every selection.
        Bundle bundle  = getIntent().getBundleExtra("intent_bundle_name");
        int selectLimitNum = bundle.getInt("bundle_select_limit_num");
        String title = bundle.getString("bundle_select_title");
        // Default title when none is supplied.
        if(title == null)
        	title = "选择好友";
        
        sinaApi = new SinaAuthHelper(this);
        
        handler = new FriendsHandler(this,this);
        
        this.setContentView(ToastHelper.getLayoutId(this, "social_sina_friends"));
        TextView titleView = (TextView)findViewById(ToastHelper.getId(this, "title"));
        titleView.setText(title);
        Button rightBtn = (Button)findViewById(ToastHelper.getId(this, "title_btn_right"));
        rightBtn.setText("下一步");
        findViewById(ToastHelper.getId(this, "title_btn_left")).setOnClickListener(    
		         new View.OnClickListener(){
		        	public void onClick(View v) {               
		               finish();  
		             }         
		         }    
		);
        
        findViewById(ToastHelper.getId(this, "title_btn_right")).setOnClickListener(
		         new View.OnClickListener(){
		        	public void onClick(View v) {
		        		ArrayList<FriendItem> friends = adapter.getSelectedFriends();
		        		// Nothing selected: show a toast and keep the screen open.
		        		if(friends == null || friends.size() == 0){
		        			Toast.makeText(SinaGetFriendsActivity.this, "请选择好友", Toast.LENGTH_SHORT).show();
		        		}else{
		        			Intent intent = new Intent();
		        			intent.putParcelableArrayListExtra("intent_bilateralfriends", friends);
		        			setResult(RESULT_OK, intent);
		        			finish();
		        		}	
		             }         
		         }    
		);
        
        
        listView = (ListView) findViewById(ToastHelper.getId(this, "lv_interact"));
        // Inflated without a parent so it can be added as a list footer below.
        footerView = (RelativeLayout)getLayoutInflater().inflate(ToastHelper.getLayoutId(this, "social_sina_frinds_listfooter"), null);
        footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(friendsLoaded && !refreshing && !loadingMore)
				{
					loadMoreFriends();
				}
			}
		});
        listView.addFooterView(footerView);
        listView.setOnScrollListener(new FriendsScrollListener(this));
        
        
        // Cleared before the adapter is created, so the list starts from an empty store.
        clearSinaSession();
        
        adapter = new FriendListAdapter(this);
        // The list starts empty and fills once authorization and the first fetch finish.
        adapter.setFriends(new FriendItem[]{});
        adapter.setSelectLimit(selectLimitNum);
        listView.setAdapter(adapter);
        
        friendsLoaded = false;
	    refreshing = false;
	    loadingMore = false;
	    
	    // Authorization comes first. FriendsFetchCallback continues with the actual fetch.
	    sinaApi.authorize(new FriendsFetchCallback(this));
        
    }

    @Override
    protected void onDestroy() {
    	// The auth helper is released before the shared store is cleared.
    	sinaApi.release();
    	clearSinaSession();
    	super.onDestroy();
    }
}
