package com.dalmetia.ricedonate.entry;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dalmetia.ricedonate.entry.model.ProgramDynamicJumpModel;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.web.ProgramDetailWebPage;

import de.greenrobot.event.EventBus;

/**
 * Landing screen of a project-progress notice (action PROGAM_PROGRESS_ACTION): loads the project
 * dynamic named by EXTRA_PROGRAM_DYNAMIC_ID, marks the notice ("intent_jump_message_id") read and
 * opens the dynamic's page.
 */
public class JumpTemporaryPage extends Activity {

	public static final String EXTRA_PROGRAM_DYNAMIC_ID = "extra_program_dynamic_id";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EventBus.getDefault().register(this);
		LoadingDialog.showLoading(this);
		ProgramDynamicJumpModel.loadDynamicAndMarkRead(
				getIntent().getIntExtra(EXTRA_PROGRAM_DYNAMIC_ID, 0),
				getIntent().getIntExtra("intent_jump_message_id", 0));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		LoadingDialog.dismissLoading();
	}

	public void onEventMainThread(ProgramDynamicJumpModel.ProgramDynamicEvent event) {
		LoadingDialog.dismissLoading();
		if (event.errorCode != 0) {
			ToastUtil.showMessage("请求失败，请刷新重试");
		} else {
			Intent intent = new Intent(this, ProgramDetailWebPage.class);
			intent.putExtra("url_key", event.url);
			intent.putExtra("page_type", event.type == 11 ? "反馈报告" : event.type == 13 ? "执行计划" : "项目动态");
			startActivity(intent);
		}
		finish();
	}
}
