/*
 * Starts institution and experience pages from an id or a web link, through one shared instance
 * that keeps no state. navigate chooses the page by entry and type, navigateByTarget by a
 * NavigationTarget's type and mode, and openRequest goes straight to InstitutionActivity2. Each
 * builds an Intent with the extras its target page reads and starts it from the given context.
 */
package com.dalmetia.ricedonate.institution.detail;

import android.content.Context;
import android.content.Intent;

import com.dalmetia.ricedonate.institution.page.DonorInstitutionActivity;
import com.dalmetia.ricedonate.institution.page2.InstitutionActivity2;
import com.dalmetia.ricedonate.web.BannerWebViewActivity;

//统一所有的机构、个人经历详情页的跳转
public class InstitutionNavigator {
	
	private InstitutionNavigator(){}
	
	private static class InstanceHolder {
		private static final InstitutionNavigator instance = new InstitutionNavigator();
	}
	
	public static InstitutionNavigator getInstance() {
		return InstanceHolder.instance;
	}
	
	public void navigate(Context context, int type, String id, int entry, String url, String title) {
		Intent intent = new Intent();
		// entry 0 opens a native page: type 1 gives the donor page keyed by donorId, and type 3
		// gives InstitutionActivity2 keyed by requestUid. entry 1 opens url in a web view titled
		// by title. Any other entry or type starts nothing.
		if(entry==0) {
			if(type==1) {
				intent.setClass(context,DonorInstitutionActivity.class);
				intent.putExtra("donorId", id);
				context.startActivity(intent);
			} 
			else if(type==3){
			    intent.setClass(context,InstitutionActivity2.class);
				intent.putExtra("requestUid", id);
				context.startActivity(intent);
			}
		} else if(entry==1) {
			intent.setClass(context, BannerWebViewActivity.class);
			intent.putExtra("web_url", url);
			intent.putExtra("jump_back_name", title);
			intent.putExtra("has_share", false);
			context.startActivity(intent);
		}
	}
	
	public void navigateByTarget(Context context, NavigationTarget target) {
		Intent intent = new Intent();
		
		// The numbering differs from navigate: here type 2 opens InstitutionActivity2, while types
		// 1 and 3 use mode 1 for the web view.
		switch (target.type) {
		
			case 1:
				if (target.mode == 0) {
					intent.setClass(context, DonorInstitutionActivity.class);
					intent.putExtra("donorId", target.donorId);
					context.startActivity(intent);
					
				} else if (target.mode == 1) {
					intent.setClass(context, BannerWebViewActivity.class);
					intent.putExtra("web_url", target.webUrl);
					intent.putExtra("jump_back_name", target.jumpBackName);
					intent.putExtra("has_share", false);
					context.startActivity(intent);
				}
				
				break;
				
			case 2:
				intent.setClass(context, InstitutionActivity2.class);
				intent.putExtra("requestUid", target.requestUid);
				context.startActivity(intent);
				
				break;
				
			case 3:
				if (target.mode == 0) {
					
				} else if (target.mode == 1) {
					intent.setClass(context, BannerWebViewActivity.class);
					intent.putExtra("web_url", target.webUrl);
					intent.putExtra("jump_back_name", target.jumpBackName);
					intent.putExtra("has_share", false);
					context.startActivity(intent);
				}
		}
	}
	
	// 打开认捐经历详情页 
	public void openRequest(Context context, String uid) {
		Intent i = new Intent(context, InstitutionActivity2.class);
		i.putExtra("requestUid", uid);
		context.startActivity(i);
	}
	
	/**
	 * Only the fields for the chosen type and mode are read; the rest are ignored.
	 */
	public static class NavigationTarget {
		
		public NavigationTarget(int type, int mode, String donorId, 
				String requestUid, String webUrl, String jumpBackName) {
			this.type = type;
			this.mode = mode;
			this.donorId = donorId;
			this.requestUid = requestUid;
			this.webUrl = webUrl;
			this.jumpBackName = jumpBackName;
		}
		
		public int type;
		public int mode;
		
		// for type 1
		public String donorId;
		
		// for type 2
		public String requestUid;
		
		// for type 1 & type 3
		public String webUrl;
		public String jumpBackName;
	}
}
