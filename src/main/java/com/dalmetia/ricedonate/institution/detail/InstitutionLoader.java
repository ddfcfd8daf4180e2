/*
 * Turns a page-type code and an id into an opened institution page. loadInstitution maps the type
 * to a request key, request code and protocol version, and fetchData shows a loading dialog and
 * sends the request. The response is parsed into an InstitutionDetail when proto_ver is 2, or into
 * an InstitutionInfo otherwise. The parsed object reaches the next activity through a static field
 * on ProgramState, and that activity is started from the stored context. One shared instance holds
 * context, type, idKey, recipientId, requestCode and recipientUid, and the asynchronous callback
 * reads them, so they reflect the most recent loadInstitution call.
 */
package com.dalmetia.ricedonate.institution.detail;

import android.content.Context;
import android.content.Intent;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.institution.page.DonorInstitutionActivity;
import com.dalmetia.ricedonate.institution.page.SpacialInstitutionActivity;
import com.dalmetia.ricedonate.institution.page2.InstitutionActivity2;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

//从其他页面跳转到机构详情时，一般只能传递简单的类型和id之类的参数，通过本类去获取详情信息并跳转
public class InstitutionLoader {
	private static int pageSize;
	
	private Context context;
	private int type;
	private String idKey = "";
	private String recipientId;
	private int requestCode;
	private String recipientUid;
	
	private InstitutionLoader(){}
	
	private static class InstanceHolder {
		private static final InstitutionLoader instance = new InstitutionLoader();
	}
	
	public static InstitutionLoader getInstance() {
		return InstanceHolder.instance;
	}
	
	public void loadInstitution(Context context, int type, String recipient_id) {
		this.context = context;
		this.type = type;
		int proto_ver = 0;
		
		// Types 1 and 2 use request code 314 and type 11 uses 313. Only type 2 sends proto_ver 2
		// and records recipientUid. Any other type leaves these fields as an earlier call set
		// them.
		switch (type) {

			case 1:
				idKey = "recipient_id";
				this.recipientId = recipient_id;
				requestCode = 314;
				break;
				
			case 2:
				idKey = "recipient_uid";
				this.recipientId = recipient_id;
				requestCode = 314;
				proto_ver = 2;
				recipientUid = recipient_id;
				break;
				
			case 11:
				idKey = "donor_id";
				this.recipientId = recipient_id;
				requestCode = 313;
				break;	
		}
		
		fetchData(proto_ver);
	}
	
	private void fetchData(final int proto_ver) {
		LoadingDialog.showLoading(context);
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put(idKey, recipientId);
		params.put("start", "0");
		params.put("limit", String.valueOf(pageSize));
		
		// proto_ver 0 leaves the parameter out; type 2 sends "proto_ver" as "2".
		if (proto_ver != 0)
			params.put("proto_ver", ("" + proto_ver));
				
		ApiClient.getInstance().sendRequest(requestCode, params, new JsonResponseHandler() {
			@Override
			public void onSuccess(int code, Header[] headers, JSONObject jo) {
				super.onSuccess(code, headers, jo);					
				try {
					// Only error 0 leads to a page. A nonzero error, a JSONException from the
					// fromJson parsers or any other exception ends in showNetError, which also
					// closes the loading dialog.
					if (jo.getInt("error") == 0) {
						LoadingDialog.dismissLoading();
						JSONObject data = jo.getJSONObject("data");
						
						if (data != null) {
							if (proto_ver == 2) {
								openInstitutionDetail(InstitutionDetail.fromJson(data));
							} else {
								openInstitution(InstitutionInfo.fromJson(data));
							}
							
						} else {
							showNetError();
						}
						
					} else {	
						showNetError();
					}
				} catch (Exception e) {
					showNetError();
					DebugLog.logError(e.getMessage());
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
				showNetError();
			}
		});
	}
	
	@SuppressWarnings("incomplete-switch")
	private void openInstitution(InstitutionInfo ii) {
		LoadingDialog.dismissLoading();
		Intent intent;
		
		switch (type) {
			case 1:	
			case 2:
			case 11:
				// group 1 picks SpacialInstitutionActivity; any other value, including the default
				// 0, picks DonorInstitutionActivity.
				if(ii.group == 1)
					intent = new Intent(context, SpacialInstitutionActivity.class);
				else
					intent = new Intent(context, DonorInstitutionActivity.class);				
				ii.requestType = requestCode;
				ii.requestId = recipientId;
				ii.recipientKey = idKey;
				// The object goes through a static field, ProgramState.institutionInfo; the page
				// itself reads the id from the Intent.
				ProgramState.institutionInfo = ii;
				intent.putExtra("donorId", recipientId);
				context.startActivity(intent);
				break;	
		}
	}
	
	//处理2.0机构详情页
	@SuppressWarnings("incomplete-switch")
	private void openInstitutionDetail(InstitutionDetail ii) {
		LoadingDialog.dismissLoading();
		Intent intent;
		
		switch (type) {
			case 1:	
			case 2:
			case 11:	
			    intent = new Intent(context, InstitutionActivity2.class);
				// recipientUid here is the one set by a type 2 call, because type 2 is the only
				// type that uses proto_ver 2 and reaches this method.
				ii.requestType = requestCode;
				ii.requestId = recipientId;
				ii.requestKey = idKey;
				ii.recipientUid = recipientUid;
				ProgramState.institutionDetail = ii;
				intent.putExtra("requestUid", recipientUid);
				context.startActivity(intent);
				break;	
		}
	}
	
	private void showNetError() {
		LoadingDialog.dismissLoading();
		ToastUtil.showMessage(R.string.fetchdata_err_net);
	}
}
