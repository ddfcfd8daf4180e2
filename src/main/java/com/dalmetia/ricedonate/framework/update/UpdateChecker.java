/*
 * Asks the server for the latest version, prompts the user, downloads the APK and launches its
 * installer. checkUpdate sends the request. The response callback fills fields and posts message 3
 * to the handler, which stores the version code and shows a forced or optional dialog. Accepting
 * opens a progress dialog and starts DownloadThread, which posts progress (1) and completion (2)
 * back to the handler. installApk installs only an archive whose package name and signatures match
 * the running app. The shared cancelled flag stops handler work and the download loop. The static
 * methods compare the stored version with per-screen acknowledged codes to decide on prompts.
 */
package com.dalmetia.ricedonate.framework.update;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.PrefsUtil;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.storage.path.AppInitializer;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.dialog.RiceAlertDialog;
import com.dalmetia.ricedonate.config.ConfigStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.http.Header;
import org.json.JSONObject;

public class UpdateChecker {
	private Context context;
	private String apkUrl = "";
	private String apkDir;
	private String dialogTitle = "title";
	private String dialogMessage = "message";
	/**
	 * Set by the skip and cancel buttons, by cancelling the loading dialog and by download
	 * failure; while set, the handler drops every message, until checkUpdate clears it.
	 */
	private boolean cancelled = false;
	/**
	 * Written by the download thread and read on the handler's thread when message 1 arrives.
	 */
	private int progress;
	/**
	 * Taken from the server; 1 selects the dialog that cannot be dismissed, anything else the
	 * optional one.
	 */
	private int forceUpdate = 0;				// 是否强制更新
	private RiceAlertDialog updateDialog = null;
	private RiceAlertDialog progressDialog;
	private ProgressBar progressBar;
	private MyProgressBar progressTextBar;		// 用来显示进度
	private TextView progressTextView;			// 进度背景
	private boolean isAutoCheck = true;			// 是否为后台自动检测更新（无加载框和提示）
	
	/**
	 * A Handler built with no Looper binds to the creating thread's Looper, so the checker must be
	 * created on a thread that has one, normally the UI thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (cancelled) {
				return;
			}
			// 1 refreshes progress, 2 means the download finished, 3 carries a version code in
			// arg1, and 4 reports a network or server failure.
			switch (msg.what) {
			case 1:
				progressBar.setProgress(progress);
				progressTextBar.setProgress(progress);
				break;
			case 2:
				installApk();
				break;
			case 3:
				handleVersionResult(msg.arg1);
				break;
			case 4:
				if (!isAutoCheck) {
					ToastUtil.showMessage("网络连接失败，请检查网络");
				}
				break;
			default:
				break;
			}
		}
	};

	private UpdateListener listener = null;
	
	/**
	 * Zero means no request is awaiting a reply.
	 */
	private long requestTime = 0;	// 当前请求的开始时间，用于忽略过期请求的响应
	
	/**
	 * 更新版本处理方法选择
	 */
	private void handleVersionResult(int newVercode) {
		// Stored even when no prompt follows, so the static prompt checks see the latest server
		// version.
		saveNewVersion(newVercode);
		if (shouldPromptUpdate(newVercode)) {
			if (forceUpdate == 1) {
				showForceDialog();
			} else {
				showOptionalDialog();
			}
		} else if (!isAutoCheck) {
			ToastUtil.showMessage(R.string.soft_update_no);
		}
	}
	
	public UpdateChecker(Context context) {
		cancelled = false;
		this.context = context;
	}

	/**
	 * Example: stored new 12, acknowledged 10, installed 11 gives true; once 12 is acknowledged it
	 * gives false.
	 */
	public static boolean shouldShowMainPrompt() {
		int newVercode = PrefsUtil.getInt2("rice_donate", "new_vercode", 0);
		int promptedVercode = PrefsUtil.getInt2("rice_donate", "main_clicked_vercode", 0);
		int currentVercode = UpdateUtil.getVersionCode(DonateApplication.getInstance());
		return promptedVercode < newVercode && currentVercode < newVercode;
	}

	public static void markMainPromptShown() {
		int newVercode = PrefsUtil.getInt2("rice_donate", "new_vercode", 0);
		// 记录的版本号和软件实际版本做比较，以决定小红点是否需要显示
		int currentVercode = UpdateUtil.getVersionCode(DonateApplication.getInstance());
		// Storing the larger value means a stored new code below the installed one still
		// acknowledges the installed version: installed 12 and stored 11 store 12.
		int versionCode = Math.max(currentVercode, newVercode);
		PrefsUtil.putInt2("rice_donate", "main_clicked_vercode", versionCode);
	}

	private boolean shouldPromptUpdate(int newVercode) {
		int currentVercode = UpdateUtil.getVersionCode(context);
		// Automatic checks prompt only while the main-screen prompt is unacknowledged, and
		// showOptionalDialog acknowledges it, so an optional prompt appears once per version;
		// manual checks prompt whenever the server version is newer.
		return (!isAutoCheck || shouldShowMainPrompt()) && newVercode > currentVercode;
	}

	/**
	 * 请求是否需要更新
	 */
	private void requestUpdateInfo(final int currentVercode) {
		if (!isAutoCheck) {
			showLoadingDialog();
		}
		
		requestTime = System.currentTimeMillis();
		// requestStart keeps this request's time; a newer request overwrites requestTime, so this
		// callback's checks then fail and its reply is dropped.
		final long requestStart = requestTime;
		HashMap<String, String> parms = new HashMap<String, String>();
		parms.put("version", String.valueOf(currentVercode));
		parms.put("uid", AccountManager.getInstance().getUid());
		
		// 802: 版本检测接口
		ApiClient.getInstance().sendRequest(802, parms, new JsonResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable, errorResponse);
    	        
				// A requestTime of 0, left by a reset or a cancelled loading dialog, also lets the
				// reply through, and the handler then drops the message if cancelled is set.
				if ((requestTime == 0) || (requestTime == requestStart)) {
    	            if (handler != null) {
    	            	handler.obtainMessage(4).sendToTarget();
    	            }
    	            resetRequestState();
    	        }
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				super.onSuccess(statusCode, headers, response);
				
				if ((requestTime == 0) || (requestTime == requestStart)) {
					try {
						if (response.getInt("error") == 0) {
							String data = response.optString("data");
							// Missing or short data counts as no update: the installed version
							// code is reported, so handleVersionResult finds nothing newer and
							// stores that code.
							if (data == null || data.length() <= 6) {
								Message message = handler.obtainMessage(3);
								int verCode = UpdateUtil.getVersionCode(DonateApplication.getInstance());
								message.arg1 = verCode;
								message.sendToTarget();
							} else {
								JSONObject dataObj = response.getJSONObject("data");
								if (handler != null) {
									Message message = handler.obtainMessage(3);
									apkUrl = dataObj.optString("apk_url");
									message.arg1 = dataObj.optInt("version");
									// getString throws when the tip title or content is missing;
									// the catch below turns that into failure message 4.
									dialogTitle = dataObj.getJSONObject("tip").getString("title");
									dialogMessage = dataObj.getJSONObject("tip").getString("content");

									if (dataObj.has("force_update")) {
										// When the field is absent, forceUpdate keeps the value
										// from an earlier reply, 0 at first.
										forceUpdate = dataObj.getInt("force_update");
									}

									if (dataObj.getJSONObject("tip").has("exponent")) {
										// exponent 字段暂不处理
									}

									message.sendToTarget();
								}
							}
						} else {
							if (handler != null) {
								handler.obtainMessage(4).sendToTarget();
							}
						}
					} catch (Exception e) {
						if (handler != null) {
							handler.obtainMessage(4).sendToTarget();
						}
					}
					// Clears requestTime and the loading dialog after any accepted reply, whether
					// it succeeded or failed.
					resetRequestState();
				}
			}
		});
	}
	
	public static boolean hasNewVersion() {
		int newVercode = PrefsUtil.getInt2("rice_donate", "new_vercode", 0);
		int verCode = UpdateUtil.getVersionCode(DonateApplication.getInstance());
		
		// With nothing stored the stored code is 0, so the result is false.
		return newVercode > verCode;
	}
	
	private static void saveNewVersion(int avercode) {
		PrefsUtil.putInt2("rice_donate", "new_vercode", avercode);
	}

	public static boolean shouldShowMorePrompt() {
		int newVercode = PrefsUtil.getInt2("rice_donate", "new_vercode", 0);
		int promptedVercode = PrefsUtil.getInt2("rice_donate", "more_clicked_vercode", 0);
		int currentVercode = UpdateUtil.getVersionCode(DonateApplication.getInstance());
		// Same test as shouldShowMainPrompt, but against the code acknowledged on the "more"
		// screen.
		return newVercode > promptedVercode && newVercode > currentVercode;
	}

	public static void markMorePromptShown() {
		int newVercode = PrefsUtil.getInt2("rice_donate", "new_vercode", 0);
		// 记录的版本号和软件实际版本做比较，以决定小红点是否需要显示
		int currentVercode = UpdateUtil.getVersionCode(DonateApplication.getInstance());
		int versionCode = Math.max(currentVercode, newVercode);
		PrefsUtil.putInt2("rice_donate", "more_clicked_vercode", versionCode);
	}
	
	/**
	 * 可选版本更新
	 */
	private void showOptionalDialog() {
		DialogInterface.OnClickListener updateClick = new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					showDownloadDialog();
					// 更新配置表
					new ConfigStore().reloadConfig();
				} catch (Exception e) {
					Log.e("err", "e:" + e);
				}
			}
		};
		
		DialogInterface.OnClickListener laterClick = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Setting cancelled makes the handler ignore any later messages until the next
				// checkUpdate.
				cancelled = true;
				if (listener != null) {
					listener.onUpdateSkipped();
				}
			}
		};
		
		// Dismisses an open prompt first so only one update dialog shows at a time.
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
			updateDialog = null;
		}

		updateDialog = new RiceAlertDialog
				.Builder(context)
				.setTitleRes(R.string.soft_update_title)
				.setTitleAndMessage(dialogTitle, dialogMessage)
				.setIconRes(R.drawable.dialog_update)
				.setPositiveButton("更新",  updateClick)
				.setNegativeButton("不理你", laterClick)
				.create();
		
		// A listener takes over showing the optional dialog; the forced dialog is always shown
		// directly.
		if (listener != null) {
			listener.showDialog(updateDialog);
		} else {
			updateDialog.show();
		}
		// The version is acknowledged as soon as the dialog is offered, before the user picks a
		// button.
		markMainPromptShown();
	}
	
	/**
	 * 强制版本更新
	 */
	private void showForceDialog() {
		DialogInterface.OnClickListener updateClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
				showDownloadDialog();
			}
		};
		
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
			updateDialog = null;
		}

		updateDialog = new RiceAlertDialog
				.Builder(context)
				.setTitleRes(R.string.soft_update_title)
				.setTitleAndMessage(dialogTitle, dialogMessage)
				.setPositiveButtonRes(R.string.soft_update_updatebtn, updateClick)
				.create();
		// With no way to cancel and only one button, the user can leave this dialog only by
		// starting the download.
		updateDialog.setCanceledOnTouchOutside(false);
		updateDialog.setCancelable(false);
		updateDialog.show();
	}
	
	/**
	 * 下载进度条
	 */
	private void showDownloadDialog() {
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		RiceAlertDialog.Builder builder = new RiceAlertDialog.Builder(context);

		final LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.softupdate_progress, null);
		progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
		progressTextBar = (MyProgressBar) view.findViewById(R.id.update_progress_text);
		progressTextView = (TextView) view.findViewById(R.id.tv_progress_bg_bar);

		builder.setCustomView(view);
		builder.setTitleRes(R.string.soft_updating);
		// Cancel sets cancelled, which ends the download loop after its current chunk and makes
		// the handler drop the install message.
		builder.setPositiveButtonRes(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				cancelled = true;
			}
		});

		progressDialog = builder.create();
		progressDialog.show();
		
		startDownload();
	}
	
	private void startDownload() {
		boolean isConnected = AppUtils.isNetworkConnected(context);
		if (isConnected) {
			// progressBar is set by showDownloadDialog, so startDownload must run after it.
			progressBar.setProgress(0);
			
			// 下载文件
			new DownloadThread().start();
		} else {
			progressDialog.dismiss();
			cancelled = true;
			String msgStr = "网络连接失败，请检查网络";
			ToastUtil.showMessage(msgStr);
		}
	}
	
	/**
	 * 下载文件线程
	 */
	private class DownloadThread extends Thread {
		@Override
		public void run() {
			FileOutputStream fos = null;
			InputStream is = null;
			
			try {
				String sdcard = Environment.getExternalStorageState();
				// Without mounted external storage nothing is fetched, but the finally block still
				// closes the progress dialog.
				if (sdcard.equals(Environment.MEDIA_MOUNTED)) {
					URL url = new URL(apkUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					conn.connect();
					// Used as the denominator of the percentage; for example, 2,048,000 bytes read
					// out of 4,096,000 gives 50.
					int length = conn.getContentLength();

					is = conn.getInputStream();
					
					apkDir = AppInitializer.getApkDir();
					File apkFile = new File(apkDir, "RiceDonate.apk");
					
					fos = new FileOutputStream(apkFile);
					
					byte[] buffer = new byte[1024*4];
					int count = 0;
					while (true) {
						// The loop ends when read returns 0 or less; the -1 at end of stream
						// triggers message 2.
						int numread = is.read(buffer);
						count += numread;
						// 计算进度条的当前位置
						progress = (int) (((float) count / length) * 100);
						// 更新进度条
						handler.sendEmptyMessage(1);
						
						// 下载完成
						if (numread <= 0) {
							handler.sendEmptyMessage(2);
							break;
						} else {
							// 写入文件
							fos.write(buffer, 0, numread);
						}
						
						// 被取消了
						if (cancelled) {
							// Cancellation is checked only after each 4 KB chunk is written.
							break;
						}
					}
					fos.close();
					is.close();
				}
			} catch (Exception e) {
				// Marks the run cancelled so the handler ignores any queued progress or install
				// messages.
				cancelled = true;
				// 在带Looper的新线程中显示Toast
				new Thread(new Runnable() {
					@Override
					public void run() {
						// A toast from a background thread needs a Looper; prepare gives this
						// thread one and loop runs its queue.
						Looper.prepare();
						ToastUtil.showMessage("网络连接失败，请检查网络");
						Looper.loop();
					}
				}).start();
			} finally {
				// 关闭流
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception ex) {}
				}
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {}
				}
				// 关闭对话框
				progressDialog.dismiss();
			}
		}
	}
	
	/**
	 * 安装APK
	 */
	private void installApk() {
		// apkDir is set by the download thread, so this relies on a download having run.
		File apkFile = new File(apkDir, "RiceDonate.apk");
		if (!apkFile.exists()) {
			return;
		}
		// An archive whose package or signatures differ from the installed app is deleted instead
		// of installed.
		if (!isSignedLikeInstalledApp(apkFile)) {
			apkFile.delete();
			return;
		}

		Intent i = new Intent(Intent.ACTION_VIEW);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A file URI with the package-archive MIME type opens the system installer; NEW_TASK is
		// needed because context may not be an Activity.
		i.setDataAndType(Uri.parse("file://" + apkFile.toString()), "application/vnd.android.package-archive");
		context.startActivity(i);
		
		markMainPromptShown();
	}
	
	/**
	 * 检查APK的包名与签名是否与当前应用一致
	 */
	private boolean isSignedLikeInstalledApp(File apkFile) {
		try {
			PackageManager pm = context.getPackageManager();
			// Parses the downloaded archive; an unparsable file gives null and so false.
			PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || installed == null || !context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			Signature[] archiveSigs = archive.signatures;
			Signature[] installedSigs = installed.signatures;
			if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) {
				return false;
			}
			// Comparing sets ignores order and duplicates but demands exactly the same signatures
			// on both sides.
			return new HashSet<Signature>(Arrays.asList(archiveSigs))
					.equals(new HashSet<Signature>(Arrays.asList(installedSigs)));
		} catch (Exception e) {
			return false;
		}
	}

	private void resetRequestState() {
    	requestTime = 0;
    	LoadingDialog.dismissLoading();
    }

	private void showLoadingDialog() {
		LoadingDialog.showLoading(context, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Clearing requestTime lets the pending reply pass its check, and cancelled then
				// makes the handler discard the result.
				requestTime = 0;
				cancelled = true;
			}
		});
	}
	
	/**
	 * 更新版本监听器，一般请在 checkUpdate 前使用
	 */
	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}
	
	/**
	 * 检测新版本，若有新版本则更新
	 *
	 * @param isAutoCheck true 为自动检测更新（后台），false 为手动检测更新（视觉提示）
	 */
	public void checkUpdate(boolean isAutoCheck) {
		// Clears any earlier skip or cancel so the same checker can run again.
		cancelled = false;
		// Read later by the handler and the response callback, so a second call before the first
		// reply changes how that reply is handled.
		this.isAutoCheck  = isAutoCheck;

		int verCode = UpdateUtil.getVersionCode(context);
		requestUpdateInfo(verCode);
	}
}
