/*
 * Click handler for one recommended-app row: it reads the "url" stored for that row and opens it
 * with a VIEW intent, letting the system pick a handler.
 */
package com.dalmetia.ricedonate.recommend.page;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import java.util.HashMap;

class RecommendItem$1 implements View.OnClickListener {
	private final int position;
	private RecommendAdapter adapter;

	RecommendItem$1(RecommendAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public void onClick(View view) {
	    // Fetches the row map at this handler's fixed position and casts its "url" value to
	    // String.
	    String text = (String)((HashMap)adapter.items.get(position)).get("url");
	    Log.i("button", text);
	    Intent intent= new Intent();
	    intent.setData(Uri.parse(text));
	    intent.setAction("android.intent.action.VIEW");
	    adapter.context.startActivity(intent);
	}
}
