/*
 * Screen that shows the current story stage, the user's power against the goal, and entry points
 * to the map, finish, help and settings pages. onCreate wires the views and takes the MoveModel
 * from RiceDataManager. It builds the Stage and the story holder for moveData.storyId, and then
 * refreshView paints the background, the dialogs and the counters. The go button opens
 * MoveFinishActivity (request 258) and the map button opens RiceMoveMapsActivity (request 257);
 * onActivityResult routes their result codes to the story holder or to loadStage. The model's
 * finishPending flag is set before the finish screen opens and cleared on a non-zero result, so a
 * recreated page opens the finish screen again.
 */
package com.dalmetia.ricedonate.fetchrice.page;

import de.greenrobot.event.EventBus;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.MoveConfig;
import com.dalmetia.ricedonate.fetchrice.coefficient.CoefficientManager;
import com.dalmetia.ricedonate.fetchrice.coefficient.FollowDemonFactory;
import com.dalmetia.ricedonate.fetchrice.stage.Stage;
import com.dalmetia.ricedonate.fetchrice.stage.StageFactory;
import com.dalmetia.ricedonate.fetchrice.data.MoveDataEvent;
import com.dalmetia.ricedonate.fetchrice.data.RiceDataManager;
import com.dalmetia.ricedonate.fetchrice.data.RiceEventListener;
import com.dalmetia.ricedonate.fetchrice.model.FetchRiceModel;
import com.dalmetia.ricedonate.fetchrice.model.MoveModel;
import com.dalmetia.ricedonate.fetchrice.stroyview.MoveStoryHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryOneHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryTwoHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryThreeHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryFourHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryFiveHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StorySixHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StorySevenHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryEightHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryNineHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryTenHolder;
import com.dalmetia.ricedonate.fetchrice.stroyview.StoryElevenHolder;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.RiceAlertDialog;
import com.dalmetia.ricedonate.help.FaqWebViewActivity;
import com.dalmetia.ricedonate.help.ToastHelper;

/**
 * The class also serves as the click listener for its own buttons and for the more-popup items,
 * and onClick dispatches on the view id.
 */
public class RiceMovesActivity extends MBaseActivity implements View.OnClickListener {
    private Button backButton;
    private TextView powerText;
    private RelativeLayout moveLayout;
    /**
     * This is the inflated page root. Story holders bind to it, and the more popup is anchored to
     * it.
     */
    View rootView;
    /**
     * The holder for the current story's views. It stays null until createStoryView matches an id
     * from 1 to 11.
     */
    MoveStoryHolder storyView;
    private ImageView mapButton;

    /**
     * The model being displayed. It is taken from RiceDataManager in onCreate and re-read on every
     * MoveDataEvent. It has package access so MoveFirstFinishDialog's listener can reach it.
     */
    MoveModel moveData;
    private Stage stage;
    private ImageView freeMapIcon;
    
    private ImageView goButton;

    private ImageView errorIcon;
    private ImageView followDemonView;

    private TextView powerDifferenceText;

    private RiceAlertDialog netErrorDialog = null;
    /**
     * This field has package access so the first-finish dialog's listener can dismiss and replace
     * it, keeping at most one such dialog showing.
     */
    RiceAlertDialog moveErrorDialog = null;
    
    private RelativeLayout titleLayout;

    private PopupWindow morePopup;

    private ImageButton moreButton;
    
    /**
     * Power still needed to reach the goal; computed in updatePowerText.
     */
    private int powerDifference;
    /**
     * Makes refreshView show the story-one finish dialog at most once per activity instance.
     */
    private boolean firstFinishShown = false;
    
    /**
     * Created lazily by the retry dialog in onClick and set back to null by dismissLoading.
     */
    LoadingDialog progressDialog;
    
    /**
     * Added to RiceDataManager at the end of onCreate and removed in onDestroy, so it lives
     * exactly as long as the page.
     */
    private RiceEventListener riceListener = new RiceEventHandler(this);
    
    /**
     * Passed to the holders for stories 5 and 7 in place of the byte argument that the other
     * holders get.
     */
    Handler handler = new MoveHandler(this);
    
    // 显示新的页面
    final void loadStage(int id) {
        // The new stage must exist before refreshView reads its background, and storyView must be
        // bound before onStageLoaded runs. Note that createStoryView picks the holder from
        // moveData.storyId, not from id.
        stage = StageFactory.create(this, id);
        createStoryView();
        refreshView();
        
        // Records the analytics event "move_map" with the loaded id as its label.
        com.baidu.mobstat.StatService.onEvent(this, "move_map", String.valueOf(id));
        storyView.onStageLoaded();
    }
    
    // 打开结算界面
    final void openFinish(int storyId, int stage, int rice) {
        // Stages above 4 are sent as 4; for example, stage 6 opens the finish screen as stage 4.
        // The parameter shadows the stage field.
        if (stage > 4) stage = 4;
        Intent intent = new Intent(this, MoveFinishActivity.class);
        intent.putExtra("story_id", storyId);//关卡id
        intent.putExtra("stage", stage);
        intent.putExtra("rice", rice);//米粒
        // Request code 258 is handled in onActivityResult, which clears finishPending on a
        // non-zero result and hands that result to storyView.
        this.startActivityForResult(intent, 258);
        
        // 修改数据中间状态
        RiceDataManager.getInstance().getMoveModel().finishPending = true;
        // The flag is saved at once, so if this page is recreated before a result arrives,
        // onCreate sees finishPending and opens the finish screen again.
        RiceDataManager.getInstance().saveData();
    }
    
    private void refreshView() {
        // 设置背景图片
        if ((Integer) moveLayout.getTag() != stage.getBackgroundRes()) {
            // The layout tag caches the last background resource (1 right after onCreate), so the
            // background is replaced only when the stage's resource changes. A running frame
            // animation is stopped before its drawable is dropped.
            Drawable drawable = moveLayout.getBackground();
            if (drawable instanceof AnimationDrawable)
                ((AnimationDrawable) drawable).stop();
            moveLayout.setBackgroundResource(stage.getBackgroundRes());
            moveLayout.setTag(stage.getBackgroundRes());
        }
        
        // Applies only to story 1 after its story is finished.
        if (moveData.storyFinished && moveData.storyId == 1 && !firstFinishShown) {
            MoveFirstFinishDialog dialog = new MoveFirstFinishDialog(this, this);
            dialog.show();

            firstFinishShown = true; // 本页面仅触发一次
        }
        
        // 切换错误图标
        updateMapIcon();
        
        // 本体状态显示
        updatePowerText();
        
        // This replaces the power number just set by updatePowerText with the active count.
        // onStart and MoveDataEvent later call updatePowerText on its own, which puts the power
        // number back.
        powerText.setText(String.format(getResources().getString(R.string.move_active), moveData.getActiveCount()));

        RiceDataManager.getInstance().getMoveModel().getPower();

        // 检查捡石子任务
        boolean checkStone = FetchRiceModel.getInstance().hasStoneTask();
        // The stone marker is only ever made visible here; nothing on this page hides it again.
        if (checkStone) {
        	View stoneIv = rootView.findViewById(R.id.iv_stone);
        	stoneIv.setVisibility(View.VISIBLE);
        }
    }
    
    // 打开地图页面
    final void openMap() {
        // Reaching stage 4 marks the story finished in the shared model itself, not just for this
        // call.
        if (moveData.getStage() >= 4)
            moveData.storyFinished = true;

        Intent intent = new Intent(this, RiceMoveMapsActivity.class);
        // The free-map extra is sent only when the story is finished and failedRiceList is empty.
        if (moveData.storyFinished && moveData.failedRiceList.size() == 0) {
            intent.putExtra("map_ready_free", true);//全部关卡开图
        }
        
        intent.putExtra("stage", moveData.getStage());
        intent.putExtra("story_id", moveData.storyId);
        // For request code 257, onActivityResult treats a positive result code as the story id to
        // load.
        this.startActivityForResult(intent, 257);
    }

    private void dismissMorePopup() {
        if (morePopup != null && morePopup.isShowing()) {
            morePopup.dismiss();
        }
    }
    
    final void updateMapIcon() {
        // INVISIBLE rather than GONE keeps the icon's space in the layout. When the icon shows, it
        // is the entry point to the retry dialog in onClick.
        if (moveData.failedRiceList.size() > 0) {
            errorIcon.setVisibility(View.VISIBLE);
        } else {
            errorIcon.setVisibility(View.INVISIBLE);
        }
    }
    
    private void updatePowerText() {
        powerText.setText(String.valueOf(moveData.getPower()));
        // Power comes from moveData, while the goal and spent values come from the manager's
        // model. For example, goal 10000, power 6000 and spent 1000 give 3000 still needed. A
        // result of 0 or less shows the fixed ready message instead.
        powerDifference = RiceDataManager.getInstance().getMoveModel().goalPower
                - moveData.getPower() - RiceDataManager.getInstance().getMoveModel().spentPower;
                
        if (powerDifference > 0) {
            powerDifferenceText.setText(String
                    .format(getResources().getString(
                            R.string.move_actives_difference), powerDifference));
        } else {
            powerDifferenceText.setText("米动力足够啦，快去探险吧！");
        }
    }
    
    final void dismissLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            // Clearing the field makes the next retry create a fresh LoadingDialog.
            progressDialog = null;
        }   
    }
    
    private void createStoryView() {
        // 创建故事内容
        switch (moveData.storyId) {
        case 1:
            storyView = new StoryOneHolder(this, (byte) 0);
            break;
        case 2:
            storyView = new StoryTwoHolder(this, (byte) 0);
            break;
        case 3:
            storyView = new StoryThreeHolder(this, (byte) 0);
            break;
        case 4:
            storyView = new StoryFourHolder(this, (byte) 0);
            break;
        case 5:
            storyView = new StoryFiveHolder(this, handler);
            break;
        case 6:
            storyView = new StorySixHolder(this, (byte) 0);
            break;
        case 7:
            storyView = new StorySevenHolder(this, handler);
            break;
        case 8:
        	storyView = new StoryEightHolder(this, (byte) 0);
        	break;
        case 9:
        	storyView = new StoryNineHolder(this, (byte) 0);
        	break;
        case 10:
        	storyView = new StoryTenHolder(this, (byte) 0);
        	break;
        case 11:
        	storyView = new StoryElevenHolder(this, (byte) 0);
        	break;
        default:
            return;
        }
        
        storyView.bindView(rootView);

        storyView.initView();
    }
    
    // 数据变化才会用到
    public void onEventMainThread(MoveDataEvent event) {
        // EventBus calls this on the main thread only between onStart and onStop. It re-reads the
        // model reference from the manager before refreshing the power text.
        moveData = RiceDataManager.getInstance().getMoveModel();
        updatePowerText();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 257) {
            // The result is taken as a story id and loaded only if it is positive and not below
            // the current story. For example, with storyId 3 a result of 5 loads story 5, while 2
            // or 0 is ignored.
            if (resultCode > 0 && resultCode >= moveData.storyId) {
                RiceDataManager.getInstance().getMoveModel().finishPending = false;
                loadStage(resultCode);
            }
        } else if (requestCode == 258) {
            // A zero result leaves finishPending set, so the finish screen opens again the next
            // time onCreate runs.
            if (resultCode != 0) {
                RiceDataManager.getInstance().getMoveModel().finishPending = false;
                storyView.onFinishResult(resultCode);
            }
            
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            finish();
            break;

        case R.id.iv_map:
            openMap();
            break;
            
        case R.id.iv_fetchrice_err:
            // Retry action: shows a cancellable loading dialog, reusing one still held in
            // progressDialog, and asks the manager to fetch rice again. dismissLoading later
            // closes it.
            DialogInterface.OnClickListener oc1 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    
                    LoadingCancelListener listener = new LoadingCancelListener();
                    if (progressDialog == null) {
                        progressDialog = LoadingDialog.create(RiceMovesActivity.this);
                    }
                    
                    progressDialog.setOnCancelListener(listener);
                    progressDialog.show();
                    
                    RiceDataManager.getInstance().fetchRice();
                }
            };
            
            DialogInterface.OnClickListener oc2 = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            };
            
            // 显示对话框
            if (this != null && !this.isFinishing()) {
                // Any error dialog still showing is dismissed first, so only one is on screen at a
                // time.
                if (netErrorDialog != null && netErrorDialog.isShowing()) {
                    netErrorDialog.dismiss();
                    netErrorDialog = null;
                }
                
                netErrorDialog = new AlertDialogBuilder(this)
                    .setTitle(R.string.move_net_err_title)
                    .setMessage(R.string.move_fetchrice_notify)
                    .setPositiveButton("领取", oc1)
                    .setNegativeButton("取消", oc2)
                    .create();
                
                netErrorDialog.show();
            }
            break;
            
        case R.id.iv_go:
            // A positive result lets the move go ahead, and -2 shows the first-finish dialog. Any
            // other value does nothing here.
            int result = RiceDataManager.getInstance().checkGo();
            if (result > 0) {
                RiceDataManager.getInstance().refresh();
                
                float c = CoefficientManager.getInstance().getCoefficient();
                // Adding 0.1 before the int cast keeps a product such as 2.99999 from truncating
                // to 2. For example, c = 1.5 and 20 configured rice gives 30.
                int rice = (int) (c * MoveConfig.getInstance().getRice(moveData.storyId, moveData.getStage()) + 0.1f);
                this.openFinish(moveData.storyId, moveData.getStage(), rice);
            }
            
            if (result == -2) {
                MoveFirstFinishDialog dialog = new MoveFirstFinishDialog(this, this);
                dialog.show();
            }
            
            break;
            
        case R.id.iv_more:
            // The popup is built once and reused. Each item uses this activity as its listener, so
            // taps come back through onClick with the item's id.
            if (morePopup == null) {
                View view = LayoutInflater.from(this).inflate(R.layout.popwindow_move_more,
                        null);
                morePopup = new PopupWindow(view,
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                morePopup.setFocusable(true);
                morePopup.setOutsideTouchable(true);
                // The background drawable lets the focusable, outside-touchable popup close when
                // the user touches outside it.
                morePopup.setBackgroundDrawable(new PaintDrawable());

                view.findViewById(R.id.ll_pop_help).setOnClickListener(this);
                view.findViewById(R.id.ll_pop_setting).setOnClickListener(this);
                view.findViewById(R.id.ll_pop_goal).setOnClickListener(this);
                view.findViewById(R.id.ll_count_conf).setOnClickListener(this);
            }

            // The more button toggles the popup open and closed.
            if (morePopup.isShowing()) {
                morePopup.dismiss();
            } else {
                Rect r = new Rect();
                this.getWindow().getDecorView()
                        .getWindowVisibleDisplayFrame(r);
                // r.top is the top of the visible window frame, below the status bar. Adding the
                // title height places the popup just under the title bar, 16dp from the right
                // edge.
                int topOffset = r.top;

                morePopup.showAtLocation(rootView, Gravity.TOP
                        | Gravity.RIGHT, ToastHelper.dipToPx(this,
                        16), titleLayout.getHeight() + topOffset);
            }
            break;
            
        case R.id.ll_pop_setting:
            // Each popup item starts its own page and then closes the popup.
            Intent settings = new Intent(this, MoveUserSettingActivity.class);
            startActivity(settings);
            this.dismissMorePopup();
            break;
            
        case R.id.ll_pop_help:
            Intent faqIntent = new Intent(this, FaqWebViewActivity.class);
            faqIntent.putExtra("url_name", "faq_walk_url");
            startActivity(faqIntent);
            this.dismissMorePopup();
            break;

        case R.id.ll_pop_goal:
            Intent active = new Intent(this, MoveGoalActivity.class);
            startActivity(active);
            this.dismissMorePopup();
            break;

        case R.id.ll_count_conf:
            Intent moveIntent = new Intent(this, RiceMoveCountConfigActivity.class);
            startActivity(moveIntent);
            this.dismissMorePopup();
            break;
            
        default:
            break;
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = this.getLayoutInflater();
        rootView = inflater.inflate(R.layout.movepage, null);
        this.setContentView(rootView);
        
        // 取得数据
        RiceDataManager.getInstance().init(this.getApplicationContext());
        // The model is read after RiceDataManager.init. If the manager still has none, it is
        // loaded through ToastHelper.loadMoveModel instead.
        moveData = RiceDataManager.getInstance().getMoveModel();
        if (moveData == null) {
            moveData = ToastHelper.loadMoveModel(this);
        }
        
        // 从数据取得最新的stage
        stage = StageFactory.create(this, moveData.storyId);
        
        // 设置标题栏
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        backButton.setText(R.string.rice_move);
        
        // 更多
        moreButton = (ImageButton) findViewById(R.id.iv_more);
        moreButton.setVisibility(View.VISIBLE);
        moreButton.setOnClickListener(this);

        // 标题栏
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        
        // 小孩图标
        ImageView boy = (ImageView) findViewById(R.id.iv_boy);
        
        // 地图图标
        mapButton = (ImageView) findViewById(R.id.iv_map);
        mapButton.setOnClickListener(this);
        
        // 免费地图图标
        freeMapIcon = (ImageView) findViewById(R.id.iv_mapfree);
        if (moveData.getStage() >= 4) {
            freeMapIcon.setVisibility(View.VISIBLE);
        }
        
        // 第一层布局
        moveLayout = (RelativeLayout) findViewById(R.id.rl_move);
        // Tag 1 seeds the background cache that refreshView compares against.
        moveLayout.setTag(1);
        
        // 错误图标
        errorIcon = (ImageView) findViewById(R.id.iv_fetchrice_err);
        errorIcon.setOnClickListener(this);
        
        // 活动数差异
        powerDifferenceText = (TextView) findViewById(R.id.tv_movepower_difference);

        // 大门
        ImageView door = (ImageView) findViewById(R.id.iv_door);

        // 出发按钮
        goButton = (ImageView) findViewById(R.id.iv_go);
        goButton.setOnClickListener(this);

        // 爪子
        ImageView claw1 = (ImageView) findViewById(R.id.iv_claw1);
        ImageView claw2 = (ImageView) findViewById(R.id.iv_claw2);
        ImageView claw3 = (ImageView) findViewById(R.id.iv_claw3);

        // 进度条
        View progressBar = (View) findViewById(R.id.v_progressbar);
        
        // 活动数
        powerText = (TextView) findViewById(R.id.tv_powers);
        
        // 数字字体
        Typeface mFace = Typeface.createFromAsset(this.getAssets(),
                "Number.ttf");
        powerText.setTypeface(mFace);
        
        // 跟随小妖
        int follow = CoefficientManager.getInstance().getFollowDemon();
        // follow holds a type level in its high 16 bits and a status in its low 16 bits. Values up
        // to 0xFFFF have no high part and leave the default views untouched.
        if (follow > 0xFFFF) {
            ImageView demonView = (ImageView) rootView.findViewById(R.id.iv_followdemon);
            demonView.setVisibility(View.GONE);
            ImageView demonViewFlower1 = (ImageView) rootView.findViewById(R.id.iv_followdemon1);
            demonViewFlower1.setVisibility(View.GONE);
            ImageView demonViewFlower2 = (ImageView) rootView.findViewById(R.id.iv_followdemon2);
            demonViewFlower2.setVisibility(View.GONE);

            // For example, 0x40001 gives type level 4 and status 1, which selects the first flower
            // view. 0x60001 selects the second flower view, and anything else uses the plain view.
            int typeLevel = follow >> 16;
            int status = follow & 0xFFFF;
            
            if ((typeLevel == 4) && (status == 1)) {
                this.followDemonView = demonViewFlower1;
            } else if ((typeLevel == 6) && (status == 1)) {
                this.followDemonView = demonViewFlower2;
            } else {
                this.followDemonView = demonView;
            }
            
            followDemonView.setVisibility(View.VISIBLE);
            followDemonView.setImageResource(FollowDemonFactory.create(this, follow).getImageRes());
        }
        
        // 第一次开始
        SharedPreferences prefs = DonateApplication.getInstance()
                .getSharedPreferences("rice_donate", 0);
        // The preference defaults to true, so the first-go dialog shows on the first visit. The
        // flag is committed as false straight after.
        boolean first = prefs.getBoolean("move_first_go", true);
        if (first) {
            MoveFirstGoDialog dialog = new MoveFirstGoDialog(this);
            dialog.show();

            prefs.edit().putBoolean("move_first_go", false).commit();
        }
        
        // 创建故事界面
        createStoryView();
        // Both calls need moveData, stage and every view field assigned above, so they must stay
        // after the view lookups.
        refreshView();
        
        // 已经移到完成页面了，但是未完成加米
        if (RiceDataManager.getInstance().getMoveModel().finishPending) {
            // If finishPending is still set, the finish screen was opened earlier without a result
            // coming back, so it is opened again. Here the product is truncated without the 0.1
            // added in onClick.
            float c = CoefficientManager.getInstance().getCoefficient();
            int rice = (int) (c * MoveConfig.getInstance().getRice(moveData.storyId, moveData.getStage()));
            this.openFinish(moveData.storyId, moveData.getStage(), rice);
        }
        
        // 注册事件
        RiceDataManager.getInstance().addListener(riceListener);
        
        RiceDataManager.getInstance().refresh();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // 取消注册事件
        RiceDataManager.getInstance().removeListener(riceListener);
        
        // Closes a loading dialog left open by a retry, so it does not outlive the page.
        dismissLoading();
        
        RiceDataManager.getInstance().refresh();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        
        switch (keyCode) {
        // Back finishes the page directly and reports the key as handled.
        case KeyEvent.KEYCODE_BACK:
            finish();
            flag = true;
            break;

        default:
            flag = super.onKeyDown(keyCode, event);
            break;
        }

        return flag;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus registration runs from onStart to onStop, so MoveDataEvents reach only a
        // started page. The power text is refreshed on each start to pick up changes made while
        // the page was stopped.
        EventBus.getDefault().register(this);
        this.updatePowerText();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The model is saved on every stop, before EventBus unregisters.
        RiceDataManager.getInstance().saveData();
        EventBus.getDefault().unregister(this);
    }
}
