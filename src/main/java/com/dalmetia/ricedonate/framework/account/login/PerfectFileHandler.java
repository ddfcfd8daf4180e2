package com.dalmetia.ricedonate.framework.account.login;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.account.UserAccount;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.main.page.ProgramMainActivity;
import com.dalmetia.ricedonate.program.model.ProgramState;

import java.io.File;
import java.util.HashMap;

/**
 * Main-thread steps of PerfectFileActivity: send the registration once the head picture is
 * saved, then keep the new account and open the main screen, or show why it failed.
 */
class PerfectFileHandler extends Handler {
	static final int MSG_REGISTER_START = 1;
	static final int MSG_HEAD_SAVE_FAIL = 2;
	static final int MSG_REGISTER_OK = 3;
	static final int MSG_REGISTER_FAIL = 4;

	private Context context;
	private PerfectFileActivity activity;

	PerfectFileHandler(Context context, PerfectFileActivity activity) {
		this.context = context;
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_REGISTER_START:
			HashMap<String, File> files = (HashMap<String, File>) msg.obj;
			if (activity.isThird) {
				PerfectFileActivity.registerThird(activity, files);
			} else {
				PerfectFileActivity.registerPhone(activity, files);
			}
			break;
		case MSG_HEAD_SAVE_FAIL:
			PerfectFileActivity.hideLoading(activity);
			ToastUtil.showMessage("上传头像失败，请尝试更换图片");
			break;
		case MSG_REGISTER_OK:
			PerfectFileActivity.hideLoading(activity);
			AccountManager.getInstance().saveAccount((UserAccount) msg.obj);
			ProgramState.reset();
			Intent intent = new Intent(context, ProgramMainActivity.class);
			intent.putExtra("is_myself", true);
			context.startActivity(intent);
			activity.finish();
			break;
		case MSG_REGISTER_FAIL:
			PerfectFileActivity.hideLoading(activity);
			if (!ErrorHandler.handle(context, msg.arg1)) {
				ToastUtil.showMessage("注册失败！请再次尝试！");
			}
			break;
		}
	}
}
