/*
 * Shows a list of recommended apps. onCreate sends request type 83 with paging parameters and
 * hands a RecommendCallback bound to this activity. addItem turns one JSON object into a row map
 * and appends it to the shared items list. After each append it builds a fresh RecommendAdapter
 * over the whole list and sets it on the ListView.
 */
package com.dalmetia.ricedonate.recommend.page;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.network.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends MBaseActivity implements View.OnClickListener {

	private Button backButton;
	
	ListView listView;
	RecommendAdapter adapter;
	/**
	 * Shared row list; each map carries "title", "content", "url" and "icon", read by the adapter
	 * and its click handlers.
	 */
	ArrayList items = new ArrayList();

	// Adds one recommended app from the response and rebuilds the list adapter
	static void addItem(RecommendActivity activity, JSONObject object) {
		// All four getString calls run before any map is built, so an object missing any key
		// throws, is logged, and adds no row at all.
		try {
			String appName = object.getString("app_name");
			String description = object.getString("description");
			String downloadUrl = object.getString("download_url");
			String appIcon = object.getString("app_icon");
			HashMap item = new HashMap();
			item.put("title", appName);
			item.put("content", description);
			item.put("url", downloadUrl);
			item.put("icon", appIcon);
			activity.items.add(item);
			// A new adapter over the full list is created and attached on every call, so the
			// ListView always shows every item added so far.
			activity.adapter = new RecommendAdapter(activity, activity.items);
			activity.listView = (ListView) activity.findViewById(R.id.lv_list_recommend);
			activity.listView.setAdapter(activity.adapter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			finish();
			break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.recommend);
	
		backButton = (Button) findViewById(R.id.btn_back);		
		backButton.setOnClickListener(this);
		((TextView) findViewById(R.id.title)).setText("应用推荐");
		
		HashMap params = new HashMap();
		// The paging values are sent as strings: the first 20 entries starting at offset 0.
		params.put("start", "0");
		params.put("limit", "20");
		RequestManager.getInstance().send(83, params, new RecommendCallback(this));
	}
}
