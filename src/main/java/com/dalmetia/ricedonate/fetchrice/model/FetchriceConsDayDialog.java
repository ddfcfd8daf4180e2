/*
 * Shows a pop-up with a check-in streak or cumulative count for one kind of task, plus the rice
 * earned and the number of projects helped. It also holds a hidden copy of the same content that
 * is used as a shareable screenshot. The constructor runs init, which fills texts and images from
 * consData and type. It then requests up to three ongoing projects and passes this dialog to
 * ProjectsCallback. A share button shows a loading dialog, renders the hidden layout to a bitmap,
 * saves it and posts a ShareEvent on EventBus.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import de.greenrobot.event.EventBus;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.message.pullmsg.PullMsgManager;
import com.dalmetia.ricedonate.program.model.ProgramState;
import com.dalmetia.ricedonate.program.model.ShareChannel;
import com.dalmetia.ricedonate.self.model.ProjectInfo;
import com.torletor.demo.frame.social.BitmapSaver;
import com.torletor.demo.frame.social.share.image.ShareImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FetchriceConsDayDialog extends Dialog implements View.OnClickListener {
	private ImageView dayImage;
	private ImageView dayIcon;
	/**
	 * Each task kind has exactly two pictures, so the random index drawn in init (0 or 1) can pick
	 * either entry.
	 */
	private int[] cardImages = { R.drawable.cons_card_1, R.drawable.cons_card_2 };
	private int[] knowImages = { R.drawable.cons_know_1, R.drawable.cons_know_2 };
	private int[] moveImages = { R.drawable.cons_move_1, R.drawable.cons_move_2 };
	private int[] chatImages = { R.drawable.cons_chat_1, R.drawable.cons_chat_2 };

	private RelativeLayout imageLayout;
	private FetchriceDayData consData;
	private LoadingDialog loadingDialog;
	/**
	 * Chooses both the wording and the picture set, and fetchTaskStatus sends it offset by 72, so
	 * type 3 sends from_module "75".
	 */
	private int type = 0;
	
	/**
	 * Raw list read by updateProjectCards, which casts each element to ProjectInfo; null or empty
	 * hides the whole card block.
	 */
	List projects = null;
	Context context;

	public FetchriceConsDayDialog(Context context, FetchriceDayData consData, int type) {
		super(context, R.style.FetchriceConsDayDialog);
		this.context = context;
		this.consData = consData;
		this.type = type;
		// init runs inside the constructor, so context, consData and type must already be assigned
		// above it.
		init(context);
	}

	private void init(Context context) {
		setContentView(R.layout.fetchrice_cons_day_dialog);
		setCanceledOnTouchOutside(true);

		String wordBegin = "连续打卡";
		String wordEnd = "天";
		// Types 0 and any unknown value keep the check-in wording; type 1 with dayCount 12 yields
		// wordBegin + "12" + "题".
		switch (type) {
		case 1:
			wordBegin = "已累计答对";
			wordEnd = "题";
			break;
		case 2:
			wordBegin = "已经累计联系亲友";
			wordEnd = "次";
			break;
		case 3:
			wordBegin = "已经累计完成步行任务";
			wordEnd = "天";
			break;
		case 4:
			wordBegin = "已累计早起";
			wordEnd = "天";
			break;
		case 0:
			wordBegin = "连续打卡";
			wordEnd = "天";
			break;
		default:
			break;
		}
		// 加载数据
		((TextView) findViewById(R.id.tv_cons_word)).setText(wordBegin + consData.dayCount + wordEnd);
		((TextView) findViewById(R.id.tv_donate_rice_word)).setText("赚取" + consData.riceAmount + "粒大米，捐助了"
				+ consData.projectCount + "个项目");
		((TextView) findViewById(R.id.tv_cons_word_image)).setText(wordBegin + consData.dayCount + wordEnd);
		((TextView) findViewById(R.id.tv_donate_rice_word_image)).setText("赚取" + consData.riceAmount + "粒大米，捐助了"
				+ consData.projectCount + "个项目");
		// 获取截图布局
		imageLayout = (RelativeLayout) findViewById(R.id.rl_image);
		// INVISIBLE rather than GONE keeps the layout measured, so shareScreenshot can later draw
		// it at its real width and height.
		imageLayout.setVisibility(View.INVISIBLE);// 截图的布局不显示

		// 分享的文字
		((TextView) findViewById(R.id.tv_share)).setText("分享获"
				+ DonateApplication.getInstance().getSharedPreferences("rice_donate_pref", 0).getString("get_rice_share", "") + "粒米");

		// 关闭窗口
		findViewById(R.id.rl_dissmiss).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// 关闭窗口
		findViewById(R.id.rl_dissmiss2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// 返回关闭窗口
		findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// 分享
		findViewById(R.id.iv_share_weibo).setOnClickListener(this);
		findViewById(R.id.iv_share_space).setOnClickListener(this);
		findViewById(R.id.iv_share_timeline).setOnClickListener(this);

		dayImage = (ImageView) findViewById(R.id.iv_cons_day_image);
		dayIcon = (ImageView) findViewById(R.id.iv_cons_day);
		
		// nextInt(2) gives 0 or 1; type 0 and unknown types ignore it and always use the first
		// card image.
		int t = new Random(System.currentTimeMillis()).nextInt(2);
		int tt = cardImages[0];
		switch (type) {
		case 1:
			tt = knowImages[t];
			break;
		case 2:
			tt = chatImages[t];
			break;
		case 3:
			tt = moveImages[t];
			break;
		case 4:
			tt = cardImages[t];
			break;
		default:
			break;
		}
		// The same resource goes to the visible icon and to the screenshot copy, so the shared
		// picture matches what the user sees.
		dayImage.setImageResource(tt);
		dayIcon.setImageResource(tt);
		
		// Runs before the project request returns, so projects is still null here and the card
		// block starts hidden.
		updateProjectCards();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", AccountManager.getInstance().getUid());
		params.put("start", String.valueOf(0));
		params.put("limit", String.valueOf(3));
        params.put("project_status", "ongoing");
		// start 0 and limit 3 ask for at most three ongoing projects, matching the three project
		// rows in the screenshot layout.
		RequestManager.getInstance().request(34, params, new ProjectsCallback(this));

	}

	// 分享成功：提示获得的米数并更新分享按钮
	static void onShareSuccess(FetchriceConsDayDialog dialog, int rice) {
		// Refreshes program state, shows the rice reward, restarts message pulling, stores the
		// current time under back_long_time, then turns the share label into plain gray "分享".
		ProgramState.refresh();
		ToastHelper.showToast(dialog.context, "分享成功，获得" + rice + "粒大米", false);
		PullMsgManager.restart(dialog.context);
		DonateApplication.getInstance().getSharedPreferences("wake_up_silence", 0).edit()
				.putLong("back_long_time", System.currentTimeMillis()).commit();
		((TextView) dialog.findViewById(R.id.tv_share)).setText("分享");
		((TextView) dialog.findViewById(R.id.tv_share)).setTextColor(dialog.context.getResources().getColor(R.color.gray_ba));
	}
	
	private void shareScreenshot(ShareChannel chancel) {
		// The layout is shown only while it is drawn and is hidden again after saving.
		imageLayout.setVisibility(View.VISIBLE);
		imageLayout.setDrawingCacheEnabled(true);
		Bitmap bitmap = null;
		try {
			// createBitmap throws if the layout has zero width or height; the catch turns that
			// into a null bitmap, which leads to a toast and an early return.
			bitmap = Bitmap.createBitmap(imageLayout.getWidth(), imageLayout.getHeight(), Bitmap.Config.ARGB_8888);
			imageLayout.draw(new Canvas(bitmap));
		} catch (Exception e) {
			bitmap = null;
		}
		if (bitmap == null) {
			ToastHelper.showToast(context, "截图数据错误，分享失败", false);
			return;
		}
		// The file name is fixed, so each share overwrites the previous image in the image
		// directory.
		String path = ToastHelper.getImageDir() + "/sinaBitmap.jpg";
		BitmapSaver.save(bitmap, path);
		ShareImage img = ShareImage.fromPath("file:/" + path);
		imageLayout.setVisibility(View.INVISIBLE);
		// Sharing itself is left to whatever subscribes to ShareEvent; the title and text come
		// from consData.
		EventBus.getDefault().post(new ShareEvent(chancel, img, consData.shareTitle, consData.shareText));
	}
	
	final void updateProjectCards() {
		DisplayMetrics dm = imageLayout.getResources().getDisplayMetrics();
		int imageHeight = imageLayout.getHeight();
		int limitHeight = 575;
		// The height is converted to dp, so 1500 px at density 3.0 is 500 dp, below 575, and the
		// block is hidden.
		if (imageHeight/dm.density < limitHeight) {
			findViewById(R.id.rl_card2_image).setVisibility(View.GONE);
		}
		if (projects == null || projects.size() == 0) {
			findViewById(R.id.rl_card2_image).setVisibility(View.GONE);
		} else {
			// Rows 2 and 3 start hidden and are re-shown only when enough projects exist; with two
			// projects, rows 1 and 2 show and row 3 stays hidden.
			findViewById(R.id.rl_card2_image).setVisibility(View.VISIBLE);
			findViewById(R.id.rl_project2_image).setVisibility(View.GONE);
			findViewById(R.id.rl_project3_image).setVisibility(View.GONE);
			if (projects.size() >= 1) {
				((TextView) findViewById(R.id.tv_project1_name_image)).setText(((ProjectInfo)projects.get(0)).getName());
				((TextView) findViewById(R.id.rl_project1_progress_image)).setText("完成" + ((ProjectInfo)projects.get(0)).getProgress() + "%");
			}

			if (projects.size() >= 2) {
				findViewById(R.id.rl_project2_image).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_project2_name_image)).setText(((ProjectInfo)projects.get(1)).getName());
				((TextView) findViewById(R.id.rl_project2_progress_image)).setText("完成" + ((ProjectInfo)projects.get(1)).getProgress() + "%");
			}

			if (projects.size() >= 3) {
				findViewById(R.id.rl_project3_image).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.tv_project3_name_image)).setText(((ProjectInfo)projects.get(2)).getName());
				((TextView) findViewById(R.id.rl_project3_progress_image)).setText("完成" + ((ProjectInfo)projects.get(2)).getProgress() + "%");
			}
		}
	}
	
	private void showLoading() {
		// The loading dialog is created lazily and reused, and show is skipped if it is already on
		// screen.
		if (loadingDialog == null) {
			loadingDialog = LoadingDialog.create(context);
		}
		if (!loadingDialog.isShowing())
			loadingDialog.show();
	}

	public final void fetchTaskStatus() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("from_module", String.valueOf(type + 72));
		params.put("uid", AccountManager.getInstance().getUid());
		// Request 46 gets its reply through TaskStatusCallback, which holds this dialog.
		RequestManager.getInstance().request(46, params, new TaskStatusCallback(this));
	}
	
	public final void dismissLoading() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			// Clearing the field makes the next showLoading create a fresh loading dialog.
			loadingDialog = null;
		}
	}
	
	@Override
	public void onClick(View v) {
		// If imageLayout is null, clicks do nothing, because every share path draws that layout.
		if (imageLayout == null)
			return;
		switch (v.getId()) {
		case R.id.iv_share_weibo:
			// The loading dialog is shown before the screenshot is taken, so it stays up while the
			// bitmap is rendered and saved.
			showLoading();
			shareScreenshot(ShareChannel.weibo);
			break;
		case R.id.iv_share_space:
			showLoading();
			shareScreenshot(ShareChannel.qzone);
			break;
		case R.id.iv_share_timeline:
			showLoading();
			shareScreenshot(ShareChannel.moments);
			break;
		default:
			break;
		}
	}

}
