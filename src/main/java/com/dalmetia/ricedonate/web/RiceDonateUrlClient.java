/*
 * Intercepts navigations in a WebView and turns custom scheme links into app actions. handleUrl
 * finds the first of twelve scheme prefixes that the address contains and rewrites the remaining
 * query text into a JSON object of string values. dispatchAction then routes that object by index
 * to share, page opening, browser, comment or image saving handlers. The share init and popup
 * actions share the project field, so a popup can reuse what an earlier init stored. Handlers that
 * start screens, show dialogs or send broadcasts need the activity passed to the one-argument
 * constructor.
 */
package com.dalmetia.ricedonate.web;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.framework.data.cache.DataCache;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.SelectDialog;
import com.dalmetia.ricedonate.im.mainpage.model.UserProfile;
import com.dalmetia.ricedonate.im.mainpage.page.UserMainActivity;
import com.dalmetia.ricedonate.institution.detail.InstitutionNavigator;
import com.dalmetia.ricedonate.program.comment2.CommentPage2;
import com.dalmetia.ricedonate.program.model.ShareInfo;
import com.dalmetia.ricedonate.program.page.ProgramDetailLoader;
import com.dalmetia.ricedonate.share.helper.SocialShare;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理页面中 ricedonate:// 协议的链接，将其参数转为 JSON 后分发到对应操作
 */
public class RiceDonateUrlClient extends WebViewClient {
	private Activity activity;
	/**
	 * Holds the last ShareInfo parsed from an init or popup link, and keeps it across links for
	 * the life of this client.
	 */
	private ShareInfo project;
	
	public RiceDonateUrlClient(){
		
	}
	
	public RiceDonateUrlClient(Activity activity){
		this.activity = activity;
	}

	private String getActionScheme(int action) {
		String scheme = "ricedonate://";
		switch (action) {
		case 0:
			scheme += "share?type=init&";
			break;
		case 1:
			scheme += "share?type=popup&";
			break;
		case 2:
			scheme += "page?type=project_detail&";
			break;
		case 3:
			scheme += "jump?type=browser&";
			break;
		case 4:
			scheme += "page?type=recipient_center&";
			break;
		case 5:
			scheme += "page?type=personal_detail&";
			break;
		case 6:
			scheme += "page?type=dynamic_comment&";
			break;
		case 7:
			scheme += "page?type=banner_comment&";
			break;
		case 8:
			scheme += "page?type=project_comment&";
			break;
		case 9:
			scheme += "config?type=set_title&";
			break;
		case 10:
			scheme += "page?";
			break;
		case 11:
			scheme += "download?type=img&";
			break;
		}
		return scheme;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// Every link is offered to handleUrl, but only links that AppUtils.isWebUrl rejects are
		// blocked from loading in the WebView; web addresses load normally even when they also
		// contained a scheme match.
		handleUrl(url);
		return !AppUtils.isWebUrl(url);
	}

	public boolean handleUrl(String url) {
		boolean hasHandle = false;
		String urlScheme = "";
		String data = "";
		// Indexes are tried in order and the first prefix found wins, which is why the specific
		// page types come before the bare page prefix at index 10.
		for (int i = 0; i < 12; i++) {
			urlScheme = getActionScheme(i);
			if (url.indexOf(urlScheme) != -1) {
				data = toJson(url.replace(urlScheme, ""));
				try {
					// Decoding happens after the split on & and =, so a percent-encoded %26 or %3D
					// inside a value survives as a literal character instead of splitting it.
					data = URLDecoder.decode(data, "utf-8");
				} catch (UnsupportedEncodingException e2) {
					DebugLog.logError(e2.getMessage());
				}
				try {
					JSONObject json = new JSONObject(data);
					dispatchAction(i, json);
				} catch (JSONException e1) {
					DebugLog.logError(e1.getMessage());
				}
				// The link counts as handled even when its JSON failed to parse and no action ran.
				hasHandle = true;
				break;
			}
		}

		return hasHandle;
	}

	private String toJson(String data) {
		// Every value becomes a JSON string, and handlers that call getInt rely on JSONObject
		// converting numeric strings. A parameter without = gives malformed JSON, for example
		// {"a","b":"c"}, which handleUrl then rejects.
		data = "{\"" + data.replace("&", "\",\"").replace("=", "\":\"") + "\"}";
		return data;
	}

	public void dispatchAction(int action, JSONObject json) {
		// Index 10 has no branch here, so a bare page link is consumed without any action.
		switch (action) {
		case 0:
			parseProject(json);
			break;
		case 1:
			shareContent(json);
			break;
		case 2:
			openProjectDetail(json);
			break;
		case 3:
			openBrowser(json);
			break;
		case 4:
			openInstitution(json);
			break;
		case 5:
			openUserInfo(json);
			break;
		case 6:
			openDynamicComment(json);
			break;
		case 7:
			openBannerComment(json);
			break;
		case 8:
			openProjectComment(json);
			break;
		case 9:
			setTitle(json);
			break;
		case 11:
			showSaveImageDialog(json);
			break;
		}
	}

	private void parseProject(JSONObject json) {
		try {
			project = ShareInfo.parse(json);
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}

	private void shareContent(JSONObject json) {
		try {
			project = ShareInfo.parse(json);
		} catch (Exception e) {
			// If this link's data fails to parse, project keeps the value from an earlier init or
			// popup link, and that older project is shared instead.
			DebugLog.logError(e.getMessage());
		}
		if (project != null) {
			try {
				// The share module in the link counts from 1 and is passed on counting from 0, so
				// module=2 becomes share type 1.
				int type = json.getInt("module");
				SocialShare.openShareActivity(project.toShareBean(),
						activity, type - 1);
			} catch (JSONException e) {
				DebugLog.logError(e.getMessage());
			}
		}
	}

	private void openProjectDetail(JSONObject json) {
		try {
			int project_id = json.getInt("project_id");
			ProgramDetailLoader.getInstance().openDetail(activity, project_id);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}

	private void openBrowser(JSONObject json) {
		try {
			Intent intent = new Intent();
			// ACTION_VIEW with the decoded url lets the system choose which app opens it.
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(json.getString("url")));
			activity.startActivity(intent);
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}

	private void openInstitution(JSONObject json) {
		try {
			InstitutionNavigator.getInstance().openRequest(activity, json.getString("uid"));
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}

	private void openUserInfo(JSONObject json) {
		try {
			showUserInfo(json.getString("uid"));
		} catch (JSONException e) {
			DebugLog.logError(e.getMessage());
		}
	}

	private void openDynamicComment(JSONObject json) {
		try {
			// The three comment openers start the same page and differ only in the extra key
			// (dynamic_id, banner_id or project_id), which is filled from the link's id.
			Intent intent = new Intent(activity, CommentPage2.class);
			intent.putExtra("dynamic_id",
					json.getInt("id"));
			activity.startActivity(intent);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}

	private void openBannerComment(JSONObject json) {
		try {
			Intent intent = new Intent(activity, CommentPage2.class);
			intent.putExtra("banner_id",
					json.getInt("id"));
			activity.startActivity(intent);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}

	private void openProjectComment(JSONObject json) {
		try {
			Intent intent = new Intent(activity, CommentPage2.class);
			intent.putExtra("project_id",
					json.getInt("id"));
			activity.startActivity(intent);
		} catch (Exception e) {
			DebugLog.logError(e.getMessage());
		}
	}

	private void setTitle(JSONObject json) {
	}

	private void showSaveImageDialog(final JSONObject json) {
		SelectDialog selectDialog = new SelectDialog(activity)
				.addButton(0, "保存照片", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Saving runs on a new thread so the download stays off the UI thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								saveImage(json);
							}
						}).start();
					}
				});

		selectDialog.buildContent().show();
	}

	private void saveImage(JSONObject json) {
		String message = "";
		try {
			// optString does not throw for a missing img_url, unlike the getString calls in the
			// other handlers.
			String url = json.optString("img_url");
			String dir = Environment.getExternalStorageDirectory().toString()
					+ "/Download";
			// Files are named by the current time in milliseconds, so each save gets a new name in
			// the Download folder of external storage.
			String path = dir + "/" + (new Date()).getTime() + ".jpg";

			File file = new File(dir);
			if (!file.exists()) {
				file.mkdirs();
			}

			if (AppUtils.downloadImageAsJpeg(url, path)) {
				message = "保存成功！";
			} else {
				message = "保存失败！";
			}

			// The media scanner broadcast is sent after every download attempt that did not throw,
			// whether or not it succeeded, so saved images appear in galleries.
			Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			scan.setData(Uri.fromFile(new File(path)));
			activity.sendBroadcast(scan);
		} catch (Exception e) {
			message = "保存失败！";
			DebugLog.logError(e.getMessage());
		}

		ToastUtil.showMessage(message);
	}

	private void showUserInfo(String uid) {
		// Every response path below dismisses this loading dialog before showing a result.
		LoadingDialog.showLoading(activity);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("uid", uid);

		// my_uid is sent only when a user is logged in.
		if (AccountManager.getInstance().isLoggedIn()) {
			params.put("my_uid", AccountManager.getInstance().getUid());
		}

		ApiClient.getInstance().sendRequest(316, params,
				new JsonResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						super.onSuccess(statusCode, headers, response);

						try {
							// An error field of 0 means success; any other value, or a missing
							// error field or data object, ends in the same error toast.
							if (response.getInt("error") == 0) {
								LoadingDialog.dismissLoading();

								UserProfile user = UserProfile
										.parse(response
												.getJSONObject("data"));

								Intent intent = new Intent(activity,
										UserMainActivity.class);
								// The profile is stored in DataCache, and only the id that put
								// returns travels in the intent, under intent_key_datacache_id.
								intent.putExtra(
										"intent_key_datacache_id",
										DataCache.getInstance().put(user));

								activity.startActivity(intent);
								activity.overridePendingTransition(
										R.anim.slide_in_right,
										R.anim.slide_out_left);

								Log.i("webdebug", "Track Share Success data:" + response);
							} else {
								LoadingDialog.dismissLoading();
								ToastUtil.showMessage("用户数据获取错误");
								Log.i("webdebug", "Track 11111 Fail");
							}
						} catch (Exception e) {
							DebugLog.logError(e.getMessage());
							LoadingDialog.dismissLoading();
							ToastUtil.showMessage("用户数据获取错误");
							Log.i("webdebug", "Track 22222 Fail");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// A network or HTTP failure ends the same way as a bad response: the
						// loading dialog is dismissed and the error toast is shown.
						super.onFailure(statusCode, headers, throwable,
								errorResponse);
						LoadingDialog.dismissLoading();
						ToastUtil.showMessage("用户数据获取错误");
						Log.i("webdebug", "Track 333333 Fail");
					}
				});
	}
}
