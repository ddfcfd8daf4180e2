/*
 * Turns server-sent "windows" entries into dialogs and shows them one at a time through a single
 * shared queue. handleResponse or performWindows takes the current activity as context and
 * dispatches each entry by its perform code to a builder method. Each builder hands its dialog to
 * enqueue. showNext takes the head of pendingDialogs only while no dialog is showing, and each
 * dialog's dismiss triggers the next one. When the queue drains, a one-shot finish listener set
 * through withFinishListener is called and cleared.
 */
package com.dalmetia.ricedonate.framework.widgets.dialog;

import de.greenrobot.event.EventBus;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.fetchrice.model.DialogInfo;
import com.dalmetia.ricedonate.fetchrice.model.EggsDialog;
import com.dalmetia.ricedonate.fetchrice.ricemove2.IntPair;
import com.dalmetia.ricedonate.framework.widgets.ActivityCollector;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogManager {

	/**
	 * One-shot callback: showNext invokes it once nothing is pending and then sets it back to
	 * null.
	 */
	private GuideManager.OnCompleteListener finishListener = null;

	/**
	 * Shared by all rice alerts and overwritten by each one; a missing toast object resets them to
	 * 0 and "".
	 */
	int toastType = 0;
	String toastWord = "";
    
    /**
     * FIFO of dialogs waiting to be shown; the head is removed at the moment it is shown.
     */
    private List<Dialog> pendingDialogs = new ArrayList<Dialog>();
    /**
     * True from show() until that dialog is dismissed; while it is set, enqueue only adds to
     * pendingDialogs.
     */
    private boolean showing = false;
    private Dialog currentDialog = null;

    private Context context;
    
    private String activityName;
    
    /**
     * Holder idiom: INSTANCE is created on the first getInstance or withFinishListener call, and
     * class initialization guarantees a single instance.
     */
    private static class DialogManagerHolder {
        static final DialogManager INSTANCE = new DialogManager();
    }

    public static DialogManager getInstance() {
        return DialogManagerHolder.INSTANCE;
    }

    /**
     * Replaces any earlier listener on the shared instance. It fires when showNext next runs with
     * nothing pending, that is after the last queued dialog is dismissed.
     */
    public static DialogManager withFinishListener(GuideManager.OnCompleteListener listener) {
    	DialogManagerHolder.INSTANCE.finishListener = listener;
    	return DialogManagerHolder.INSTANCE;
    }

    /**
     * Maps a perform code to a builder, and codes outside 1 to 6 are ignored. A missing JSON key
     * throws JSONException, which aborts the rest of the windows array in performWindows.
     */
    private void dispatchType(final int type, JSONObject data) throws JSONException {
    	switch (type) {
		case 1: // 勋章
			showBannerDialog(data);
			break;
			
		case 2: // 彩蛋
			showPictureDialog(data);
			break;
			
		case 3: // 米粒提示框
			showRiceAlert(data);
			break;
			
		case 4: // 项目筹米成功
			showProjectSuccess(data);
			break;
			
		case 5: // 分享弹窗
			// Code 5 builds the share dialog inline from ShareDialogInfo instead of through a
			// helper.
			final ShareDialogInfo info = ShareDialogInfo.fromJson(data);
            enqueue(new FetchriceConsDayDialog2(context, info));
			break;
			
		case 6:
		    showTwoButtonDialog(data);
		    break;

		default:
			break;
		}
    }
    
    /**
     * The left button maps to the negative listener and the right to the positive one. Each posts
     * an IntPair of act_no on EventBus, with 1 for the right button and 0 for the left.
     * RiceAlertDialog dismisses after the listener runs, which advances the queue.
     */
    private void showTwoButtonDialog(JSONObject data) throws JSONException {
        
        String pic = data.getString("main_pic");
        String title = data.getString("title");
        String content = data.getString("content");
        String leftName = data.getString("left_button");
        String rightName = data.getString("right_button");
        final int actNo = data.getInt("act_no");
        
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                EventBus.getDefault().post(new IntPair(actNo, 1));
            }
        };
        
        DialogInterface.OnClickListener negativeButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                EventBus.getDefault().post(new IntPair(actNo, 0));
            }
        };
        
        enqueue(new RiceAlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(content)
                .setIconUrl(pic)
                .setNegativeButton(leftName, negativeButtonListener)
                .setPositiveButton(rightName, positiveButtonListener)
                .create());
    }
    
    /**
     * The medal dialog is not queued here. MedalDialog is given info, and only a call to
     * info.readyListener.onReady puts a dialog into the queue. The constructed object itself is
     * not kept.
     */
    private void showBannerDialog(JSONObject data) throws JSONException {
		final BannerInfo info = new BannerInfo();
		info.star1Url = data.getString("star_1");
		info.star2Url = data.getString("star_2");
		info.star3Url = data.getString("star_3");
		info.middleUrl = data.getString("main_pic");
		info.toastUrl = data.getString("banner_pic");
		info.title = data.getString("title");
		info.content = data.getString("content");
		info.okText = data.getString("button");
		
		info.readyListener = new DialogReadyListener() {
			@Override
			public void onReady(Dialog dialog) {
				enqueue(dialog);
			}
		};
		new MedalDialog(context, info);
    }
    
    /**
     * Dequeue step. Nothing happens while a dialog is showing. Otherwise the head is removed,
     * given a dismiss listener that clears showing and recurses, and shown. With an empty queue
     * the finish listener fires once. Exceptions are logged, not rethrown.
     */
    private void showNext() {
    	try {
    		if(!this.showing) {
    			if(this.pendingDialogs.size() != 0) {
    				this.currentDialog = this.pendingDialogs.get(0);
    				this.pendingDialogs.remove(0);
    				// This replaces any dismiss listener the dialog already had, such as one set
    				// through RiceAlertDialog.Builder.
    				this.currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							showing = false;
							showNext();
						}
					});
    			
    				this.currentDialog.show();
    				this.showing = true;
    			} else if(this.pendingDialogs.size() == 0 && finishListener != null) {
    				finishListener.onComplete();
    				finishListener = null;
    			}
    		}
    	} catch(Exception e) {
    		DebugLog.logError(e.getMessage());
    	}
    }

    /**
     * main_pic and button are nested objects here: main_pic supplies url, height and width, and
     * button supplies word, word_color and bg_color.
     */
    private void showPictureDialog(JSONObject data) throws JSONException {
    	final DialogInfo info = new DialogInfo();
		info.headImageUrl = data.getJSONObject("main_pic").getString("url");
		info.headHeight = data.getJSONObject("main_pic").getInt("height");
		info.headWidth = data.getJSONObject("main_pic").getInt("width");
		info.titleText = data.getString("title");
		info.describeText = data.getString("content");
		info.titleImageUrl = data.getString("title_pic");
		info.buttonText = data.getJSONObject("button").getString("word");
		info.buttonTextColor = data.getJSONObject("button").getString("word_color");
		info.buttonBackgroundColor = data.getJSONObject("button").getString("bg_color");
		enqueue(new EggsDialog(context, info));
	}
	
	private void showRiceAlert(JSONObject data) throws JSONException {
		String pic = data.getString("main_pic");
		String title = data.getString("title");
		String content = data.getString("content");
		String button = data.getString("button");

		// The toast values are stored on shared fields; the listener keeps its own copies so a
		// later rice alert cannot change them.
		if(data.has("toast")) {
			// optInt and optString give 0 and "" for absent fields, so a toast object without
			// toast_word attaches no listener.
			toastType = data.getJSONObject("toast").optInt("toast_type");
			toastWord = data.getJSONObject("toast").optString("toast_word");
		} else {
			toastType = 0;
			toastWord = "";
		}
		
		DialogInterface.OnClickListener listener = null;

		final int alertToastType = toastType;
		final String alertToastWord = toastWord;

		// Only a non-empty toast word attaches a listener. A toast_type of 1 passes true to
		// showToast, and any other value passes false.
		if(!TextUtils.isEmpty(toastWord)) {
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ToastUtil.showToast(alertToastWord, (alertToastType == 1) ? true : false);
				}
			};
		}

		// A null listener still leaves the button visible; RiceAlertDialog skips the null listener
		// and just dismisses.
		enqueue(new RiceAlertDialog.Builder(context).setTitle(title)
				.setMessage(content).setIconUrl(pic)
				.setPositiveButton(button, listener)
				.create());
	}
	
	/**
	 * Builds a fixed-title alert whose message highlights the project title in yellow.
	 */
	private void showProjectSuccess(JSONObject data) throws JSONException {
		
		final String pic = data.getString("main_pic");
		final String button = data.getString("button");
		int type = data.getInt("type");
		final String title = data.getString("project_title");
		final int num = data.getInt("project_end_num");
		
		DialogInterface.OnClickListener listener = null;
		
		SpannableString spannableString = new SpannableString("");
        String string = "";
        string += "Hi,你捐赠的 ";
        // The prefix is 8 chars, so start is 8. With the title "Well", end is 12, and the span
        // covers exactly the title.
        int start = string.length();
        string += title;
        int end = string.length();
        string += " ";
        
        // The count phrase is added only when num is above 1, so for num 1 or 0 the message names
        // just the one title.
        if(num > 1) {
        	string += "等" + num + "个";
        }
         
        string += "项目已经筹米成功！感谢你和小伙伴们的努力，美好的事情就要发生了！";
        
        spannableString = new SpannableString(string);
        ForegroundColorSpan span = new ForegroundColorSpan(context.getResources().getColor(R.color.yellow1));
        spannableString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        
        enqueue(new RiceAlertDialog.Builder(context).setTitle("告诉你一件美好的事")
				.setMessageSpan(spannableString).setIconUrl(pic)
				.setPositiveButton(button, listener)
				.create());
	}

	/**
	 * Null dialogs are ignored. Each add calls showNext, so a dialog queued while idle shows at
	 * once.
	 */
	public void enqueue(Dialog dialog) {
		if(dialog != null) {
			this.pendingDialogs.add(dialog);
			showNext();
		}
	}

    /**
     * Uses the current activity from ActivityCollector as the context for every dialog built in
     * this call; with no activity the whole array is skipped. One try wraps the loop, so a bad
     * entry drops itself and every later entry, while earlier ones stay queued.
     */
    public void performWindows(JSONArray windows) {
    	context = ActivityCollector.getInstance().getActivity();
    	if(context != null) {
    		activityName = context.getClass().getName();
    		try {
    			for(int i=0; i<windows.length(); i++) {
    				JSONObject window = windows.getJSONObject(i);
    				int perform = window.getInt("perform");
    				JSONObject data = window.getJSONObject("data");
    				dispatchType(perform, data);
    			}
    		} catch (Exception e) {
    			DebugLog.logError(e.getMessage());
    		}
    	}
    }

    /**
     * Expects response.data.windows. A response without data logs the JSONException, and one
     * without windows does nothing.
     */
    public void handleResponse(JSONObject response) {
    	try {
    		JSONObject data = response.getJSONObject("data");
    		String windows = "windows";
    		if(data.has(windows)) {
    			this.performWindows(data.getJSONArray(windows));
    		}
    	} catch (Exception e) {
    		DebugLog.logError(e.getMessage());
    	}
    }

    /**
     * Only clears the flag; nothing more is shown until the next enqueue calls showNext.
     */
    public void clearShowingFlag() {
    	this.showing = false;
    }
}
