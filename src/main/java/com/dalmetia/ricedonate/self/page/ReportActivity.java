/*
 * Screen for reporting another user, whose id comes from the "accuse_uid" extra. Report reasons
 * are parsed from ConfigStore's JSON, and an "other" entry of type 0 is always added at the end.
 * The adapter posts message 18 with the chosen index in arg1. Up to three images can be attached
 * in footer slots, kept packed from index 0 with imageCount as the fill level. Sending runs
 * UploadImagesTask, which saves each image to a PNG and posts message 73 with the file map.
 * handler then calls submitReportWithImages to upload everything with request 1312. Success
 * finishes the screen; errors go to ErrorHandler.
 */
package com.dalmetia.ricedonate.self.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.config.ConfigStore;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.ErrorHandler;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;
import com.dalmetia.ricedonate.framework.widgets.roundbackground.RoundRelativeLayout;
import com.dalmetia.ricedonate.self.adapter.ReportReasonAdapter;
import com.dalmetia.ricedonate.self.model.ReportReason;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.BitmapUtil;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportActivity extends MBaseActivity implements View.OnClickListener {
    private RecyclerView recyclerView;
    private ReportReasonAdapter adapter ;
    private View headerView ;
    private View footerView ;

    private EditText contentInput ;
    private RoundRelativeLayout sendLayout ;
    private TextView sendText ;
    private View otherReasonLayout ;
    
    private String accuseUid = "" ;
    /**
     * -1 means no reason is chosen yet. Both submit methods read reasons.get(selectedIndex), so
     * they depend on updateSendState having allowed sending.
     */
    private int selectedIndex = -1 ;
    private List<ReportReason> reasons = new ArrayList<>() ;
    
    /**
     * Slots are filled from 0 upward; imageCount is both the number of images and the index of the
     * next slot to fill.
     */
    private Bitmap[] images = new Bitmap[3] ;
    private RoundImageView[] addImageViews = new RoundImageView[3] ;
    private ImageView[] deleteImageViews = new ImageView[3] ;
    private View[] addHintViews = new View[3] ;
    private int imageCount = 0 ;
    
    private boolean canSend = false ;
    
    
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle) ;
        this.setContentView(R.layout.report_activity) ;
        
        accuseUid = getIntent().getStringExtra("accuse_uid") ;
        
        initViews() ;
    }
    
    /**
     * Message 18 comes from the adapter, which receives this handler in initViews. Message 73
     * comes from UploadImagesTask, with a HashMap<String, File> of saved images in obj.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 18: 
                selectReason(msg.arg1) ;
                break ;
            case 73:
                HashMap<String, File> files = (HashMap<String, File>) msg.obj ;
                submitReportWithImages(contentInput.getEditableText().toString(), files) ;
                break ;
            }
        } ;
    } ;
    
    /**
     * Clears every reason's selected flag so only one stays marked. The last entry is the "other"
     * reason added in initViews, and choosing it shows the free-text area.
     */
    private void selectReason(int index) {
        for(int i = 0; i < reasons.size(); i++) {
            reasons.get(i).selected = false ;
        }
        
        reasons.get(index).selected = true ;
        selectedIndex = index ;
        
        if(index == reasons.size() - 1) {
            otherReasonLayout.setVisibility(View.VISIBLE) ;
        } else {
            otherReasonLayout.setVisibility(View.GONE) ;
        }
        
        adapter.notifyDataSetChanged() ;
        updateSendState() ;
    }
    
    private void submitReport(String content) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("accuse_uid", accuseUid);
        // Empty text is left out of the request rather than sent as an empty value. accuse_type is
        // the chosen reason's type as a string, which is "0" for the "other" entry.
        if (!content.equals("")) {
            params.put("content", content);
        }
        params.put("accuse_type", "" + reasons.get(selectedIndex).type);
        
        ApiClient.getInstance().sendRequest(1312, params, new JsonResponseHandler() {
            @Override
            public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onRequestFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.handle(activity, 0);
            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onRequestSuccess(statusCode, headers, response);
                try {
                    int error = response.getInt("error");
                    if (error == 0) {
                    	ToastUtil.showToast("举报成功", true);
                        finish();
                    } else {
                        ErrorHandler.handle(activity, error);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    ErrorHandler.handle(activity, 0);
                }   
            }
        });
    }
    
    private void submitReportWithImages(String content, HashMap<String, File> files) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uid", AccountManager.getInstance().getUid());
        params.put("accuse_uid", accuseUid);
        if (!content.equals("")) {
            params.put("content", content);
        }
        params.put("accuse_type", "" + reasons.get(selectedIndex).type);
        
        // Same parameters as submitReport, but sent through uploadFiles so the image files, keyed
        // img_0, img_1 and so on, go with the request.
        ApiClient.getInstance().uploadFiles(1312, params, files, new JsonResponseHandler() {
            @Override
            public void onRequestFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onRequestFailure(statusCode, headers, throwable, errorResponse);
                ErrorHandler.handle(activity, 0);
            }

            @Override
            public void onRequestSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onRequestSuccess(statusCode, headers, response);
                try {
                    int error = response.getInt("error");
                    if (error == 0) {
                    	ToastUtil.showToast("举报成功", true);
                        finish();
                    } else {
                        ErrorHandler.handle(activity, error);
                    }
                } catch (Exception e) {
                    DebugLog.logError(e.getMessage());
                    ErrorHandler.handle(activity, 0);
                }   
            }
        });
    }
    
    private void initViews() {
        findViewById(R.id.btn_back).setOnClickListener(this) ;
        TextView titleView = (TextView) findViewById(R.id.title) ;
        titleView.setText("举报") ;
        
        recyclerView = (RecyclerView) findViewById(R.id.rv_choice);
        
        // If the config JSON cannot be parsed, reasons keeps its empty initial list, and only the
        // "other" entry below is offered.
        try {
            reasons = ReportReason.parseList(new JSONArray(ConfigStore.getAccuseReason())) ;
        }catch(Exception e) {
            DebugLog.logError(e.getMessage()) ;
        }
        
        // Must stay last: selectReason and updateSendState treat the final index as the "other"
        // reason.
        reasons.add(new ReportReason("其他理由", 0)) ;
        adapter = new ReportReasonAdapter<>(this, R.layout.report_item, reasons) ;
        adapter.setHandler(handler) ;
        
        headerView = this.getLayoutInflater().inflate(R.layout.report_header, null) ;
        adapter.addHeaderView(headerView) ;
        footerView = this.getLayoutInflater().inflate(R.layout.report_footer, null) ;
        adapter.addFooterView(footerView) ;
        
        recyclerView.setLayoutManager(new GridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);        
        
        addImageViews[0] = (RoundImageView) footerView.findViewById(R.id.iv_add_1) ;
        addImageViews[0].setOnClickListener(this) ;
        addImageViews[1] = (RoundImageView) footerView.findViewById(R.id.iv_add_2) ;
        addImageViews[1].setOnClickListener(this) ;
        addImageViews[2] = (RoundImageView) footerView.findViewById(R.id.iv_add_3) ;
        addImageViews[2].setOnClickListener(this) ;
        
        deleteImageViews[0] = (ImageView) footerView.findViewById(R.id.iv_del_1) ;
        deleteImageViews[0].setOnClickListener(this) ;
        deleteImageViews[1] = (ImageView) footerView.findViewById(R.id.iv_del_2) ;
        deleteImageViews[1].setOnClickListener(this) ;
        deleteImageViews[2] = (ImageView) footerView.findViewById(R.id.iv_del_3) ;
        deleteImageViews[2].setOnClickListener(this) ;
        
        addHintViews[0] = footerView.findViewById(R.id.tv_add_round_1) ;
        addHintViews[1] = footerView.findViewById(R.id.tv_add_round_2) ;
        addHintViews[2] = footerView.findViewById(R.id.tv_add_round_3) ;
        
        otherReasonLayout = footerView.findViewById(R.id.rl_report_other) ;
        contentInput = (EditText) footerView.findViewById(R.id.et_input) ;
        // Recomputes the send state on every edit, because the "other" reason needs text or an
        // image.
        contentInput.addTextChangedListener(new TextWatcher(){
            @Override
            public void afterTextChanged(Editable s) {
                updateSendState() ;
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        }) ;
        
        sendLayout = (RoundRelativeLayout) footerView.findViewById(R.id.rl_send) ;
        sendLayout.setOnClickListener(this) ;
        sendText = (TextView) footerView.findViewById(R.id.tv_send) ;
    }
    
    private void pickImage(int index) {
        // index is 1-based. The gallery opens only when the tapped slot is not yet filled. For
        // example, with imageCount 1, tapping slot 1 does nothing and tapping slot 2 opens it. The
        // result always goes to slot imageCount.
        if(imageCount < index) {
            Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(mIntent, 3);
        }
    }
    
    private void updateSendState() {
        // Starts from the disabled gray state and only then enables sending. For example,
        // selectedIndex -1 keeps canSend false. Choosing "other" with empty text and no images
        // returns before any enabling step.
        canSend = false ;
        sendLayout.setRoundColor(this.getResources().getColor(R.color.gray5)) ;
        
        if(selectedIndex == reasons.size() - 1) {
            // the "other" reason needs some text or an image
            if(TextUtils.isEmpty(contentInput.getText().toString()) && imageCount == 0) {
                return ;
            }
            canSend = true ;
            sendLayout.setRoundColor(this.getResources().getColor(R.color.orange1)) ;
        }
        
        if(selectedIndex >= 0 && selectedIndex < reasons.size()) {
            canSend = true ;
            sendLayout.setRoundColor(this.getResources().getColor(R.color.orange1)) ;
        }
    }
    
    /**
     * index is 1-based. The loop moves each later image down one slot to keep the slots packed;
     * then the last filled slot loses its delete and hint views and shows the add icon again. For
     * example, with imageCount 3, removing slot 2 moves the image in index 2 to index 1 and lowers
     * imageCount to 2. The check for 3 avoids reading addImageViews[3], which is outside the
     * array.
     */
    private void removeImage(int index) {
        for(int i = index; i < imageCount; i++) {
            addImageViews[i - 1].setBitmap(images[i]) ;
            images[i - 1] = images[i] ;
        }
        
        if(imageCount >= index) {
            if(imageCount != 3) {
                addImageViews[imageCount].setVisibility(View.GONE) ;
            }
            imageCount-- ;
            deleteImageViews[imageCount].setVisibility(View.GONE) ;
            addHintViews[imageCount].setVisibility(View.GONE) ;
            addImageViews[imageCount].setImage(this.getResources().getDrawable(R.drawable.feedback_add)) ;
        }
        if(imageCount == 0) {
            findViewById(R.id.tv_add_word).setVisibility(View.VISIBLE) ;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode != RESULT_OK) {
            return ;
        }
        switch(requestCode) {
            case 3:
                if(data.getData() != null) {
                    // The bitmap kept in images is the one uploaded, and a second bitmap is loaded
                    // from the same URI for display. After the count rises, the next add slot is
                    // shown while fewer than three are filled.
                    images[imageCount] = BitmapUtil.loadBitmap(this, data.getData()) ;
                    Bitmap bm = BitmapUtil.loadBitmap(this, data.getData()) ;  
                    addImageViews[imageCount].setBitmap(bm) ;
                    addHintViews[imageCount].setVisibility(View.VISIBLE) ;
                    deleteImageViews[imageCount].setVisibility(View.VISIBLE) ;
                    imageCount++ ;
                    if(imageCount < 3) {
                        addImageViews[imageCount].setVisibility(View.VISIBLE) ;
                    }
                    findViewById(R.id.tv_add_word).setVisibility(View.GONE) ;
                    updateSendState() ;
                }
                break ; 
        }
    }
    
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
        case R.id.btn_back:
            finish() ;
            break ;
        case R.id.rl_send:
            // canSend is set only by updateSendState. This branch starts UploadImagesTask, and the
            // request itself is sent once message 73 arrives.
            if(canSend) {
                LoadingDialog.showLoading(this) ;
                if(images != null) {
                    new UploadImagesTask(images).execute(0) ;
                } else {
                    submitReport(contentInput.getEditableText().toString()) ;
                }
            }
            break ;
        case R.id.iv_add_1:
            pickImage(1) ;
            break ;
        case R.id.iv_del_1:
            removeImage(1) ;
            break ;
        case R.id.iv_add_2:
            pickImage(2) ;
            break ;
        case R.id.iv_del_2:
            removeImage(2) ;
            break ;
        case R.id.iv_add_3:
            pickImage(3) ;
            break ;
        case R.id.iv_del_3:
            removeImage(3) ;
            break ;
        }
    } 
    
    /**
     * doInBackground runs compressAndUpload on a worker thread and onPostExecute reports failures
     * on the main thread. The loop bound is the outer imageCount, not the length of the array
     * passed in.
     */
    private final class UploadImagesTask extends AsyncTask<Integer, Void, String> {  
        private Bitmap[] images = null ; 
        
        public UploadImagesTask(Bitmap[] bitmaps) {  
            this.images = bitmaps ; 
        }
        
        protected String compressAndUpload(Integer... urls) {
            HashMap<String, File> files = new HashMap<String, File>() ;
            
            for(int i = 0; i < imageCount; i++) {
                File imageFile = null ; 
                if(images[i] != null && !images[i].isRecycled()) {
                    String path = AppUtils.getStorageRoot() ;
                    try {
                        // Clears the temporary file before each save. A failure to delete is only
                        // logged.
                        AppUtils.deleteRecursively(path + "TEMPIMG.jpeg") ;
                    } catch(Exception e) {
                        DebugLog.logError(e.getMessage()) ;
                    }
                    // A random name per image keeps the saved files from overwriting each other.
                    String imgFilePath = path + AppUtils.generateRandomId() + ".png" ;
                    imageFile = ImageUtil.saveBitmap(images[i] , imgFilePath) ;
                } 
                // If any slot fails to save, the whole task ends with "", and onResult hides the
                // loading dialog and reports error code 0.
                if(imageFile == null) {
                    return "" ;
                }
                
                files.put("img_" + i, imageFile) ;
            }
            
            // Hands the file map to handler, whose case 73 sends the upload request.
            if(handler != null) {
                Message msg = handler.obtainMessage(73) ;
                msg.obj = files ;
                msg.sendToTarget() ;
                LoadingDialog.dismissLoading() ;
            }
            
            return "ok" ;
        }
      
        protected void onResult(String result) {
            if("".equals(result)) {
                LoadingDialog.dismissLoading() ;
                ErrorHandler.handle(activity, 0) ;
            }
        }
      
        @Override
        protected String doInBackground(Integer... urls) {
            return compressAndUpload(urls);
        }
      
        @Override
        protected void onPostExecute(String result) {
            onResult(result);
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialog.showLoading(activity) ;
        }
    }
}
