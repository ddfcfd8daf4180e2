/*
 * Screen for editing and posting a Sina Weibo status from the "weibo_data" bundle. The bundle
 * holds an optional title, the content text, an optional extra_url appended on send, an optional
 * image source in "img", and optional preview bytes in "bitmap". onCreate fills the editor and the
 * remaining-count label, and when a URL is present it caps the typed text to leave room for it.
 * Send shows a progress dialog, builds the status API from the token returned by
 * ToastHelper.getSinaAuth, and posts with or without an image file, leaving the outcome to
 * WeiboSendCallback.
 */
package com.torletor.demo.frame.social.sina;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.help.ToastHelper;
import com.torletor.demo.frame.bitmapprovider.ImageDownloadTask;

public class SinaWeiboSendAcitivity extends Activity {


    /**
     * @Fields shareData : 分享的对象
     */
    Bundle shareData;
    
    /**
     * Static, so each onCreate replaces the handler seen by every instance of this screen.
     */
    static Handler handler = null;
    /**
     * @Fields contentEdit : 分享的内容文字
     */
    EditText contentEdit;
    
    TextView remainCountView;

    /**
     * Read from the bundle's "stay_mark" flag, which defaults to false.
     */
    boolean stayMark = false;
    
    private Button sendButton;
    private Button cancelButton;


    /**
     * @Fields imageView : 显示图片
     */
    private ImageView imageView;

    private ProgressDialog progressDialog;

    /*
     * 弹出处理中提示框
     */
    public final void showProgress()
    {
    	// Any open dialog is closed first, so at most one progress dialog is tracked at a time.
    	hideProgress();
		progressDialog = ProgressDialog.show(this, null, "正在分享");
    }
    
    /*
     * 关闭处理中提示框
     */
    public final void hideProgress()
    {
        // Only a dialog that is still showing is cancelled and dropped.
        if(progressDialog != null && progressDialog.isShowing())
        {
            progressDialog.cancel();
            progressDialog = null;
        }
    }

    /*
     * 初始化微博分享界面
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ToastHelper.getLayoutId(this, "social_sina_share_activity"));
        shareData = getIntent().getBundleExtra("weibo_data");
        handler = new WeiboHandler(this);
        
        cancelButton = (Button)findViewById(ToastHelper.getId(this, "title_btn_left"));
        cancelButton.setOnClickListener(    
		         new View.OnClickListener(){
		        	public void onClick(View v) {               
		               finish();  
		             }         
		         }    
		);
        
        final TextView titleView = (TextView)findViewById(ToastHelper.getId(this, "title"));
        if(shareData.getString("title")!=null)
        {
        	titleView.setText(shareData.getString("title"));
        }
        remainCountView = (TextView)findViewById(ToastHelper.getId(this, "remain"));
        // The starting count is 130 with a URL and 140 without. For example, 20 characters of
        // content shows 110 or 120.
        if(shareData.getString("extra_url") != null)
        	remainCountView.setText(String.valueOf(130 - shareData.getString("content").length()));
        else
        	remainCountView.setText(String.valueOf(140 - shareData.getString("content").length()));
        
        contentEdit = (EditText) findViewById(ToastHelper.getId(this, "share_edit"));
        contentEdit.setText(shareData.getString("content"));
        contentEdit.setFocusable(true);
        // Places the cursor after the prefilled text.
        contentEdit.setSelection(shareData.getString("content").length());
        
        if(shareData.getString("extra_url") != null){
	        // With a URL, typed text is capped at 130 minus the URL length. For example, a
	        // 23-character URL leaves 107 characters for the text.
	        InputFilter[] filters = {new InputFilter.LengthFilter(130 - shareData.getString("extra_url").length())};
	        findViewById(ToastHelper.getId(this, "remain")).requestFocus();
	        contentEdit.setFilters(filters);
        }
        
        contentEdit.addTextChangedListener(new TextCountWatcher (this));

        sendButton = (Button)findViewById(ToastHelper.getId(this, "title_btn_right"));
        sendButton.setOnClickListener(    
		         new View.OnClickListener(){
		        	
		        	public void onClick(View v) {
		        	showProgress();
		            com.weibo.sdk.android.a_2 weibo = ToastHelper.getSinaAuth(SinaWeiboSendAcitivity.this).getAccessToken();
		            com.weibo.sdk.android.a.a_2 weiboStatusesAPI = new com.weibo.sdk.android.a.a_2(weibo);
		            
		            String content = "";
		            
		            // The URL is concatenated directly after the text, with no separator added.
		            if(shareData.getString("extra_url") == null)
		            	content = contentEdit.getText().toString();
		            else
		            	content = contentEdit.getText().toString() + shareData.getString("extra_url");
		            
		            if(shareData.getString("img")!=null)
		            {
		            	// Local files have every "file:/" removed. For example, "file:/mnt/a.jpg"
		            	// becomes "/mnt/a.jpg".
		            	if(shareData.getString("img").startsWith("file:/"))
		            	{
		            		String filePath = shareData.getString("img").replace("file:/", "");
		            		weiboStatusesAPI.a(content, filePath, "", "", new WeiboSendCallback());
		            	}
		            	else
		            	{
		            		// Any other image string is turned into a local file path by
		            		// ImageDownloadTask.getLocalPath before upload.
		            		String filePath = ImageDownloadTask.getLocalPath(shareData.getString("img"));
		            		
		            		weiboStatusesAPI.a(content, filePath, "", "", new WeiboSendCallback());
		            	}
		            }
		            else
		            {
		            	// Without an image, the overload that takes no file path is used.
		            	weiboStatusesAPI.a(content, "", "", new WeiboSendCallback());
		            }
		        	}
		         }    
		);

        imageView = (ImageView)findViewById(ToastHelper.getId(this, "img"));
		// The preview is decoded from the bundled bytes. Without them, the image is hidden but
		// still keeps its space in the layout (INVISIBLE, not GONE).
		if(shareData.getByteArray("bitmap") != null) {
			byte[] in = shareData.getByteArray("bitmap");
			Bitmap bmpout = BitmapFactory.decodeByteArray(in, 0, in.length);
        	imageView.setImageBitmap(bmpout);
        }
        else {
        	imageView.setVisibility(View.INVISIBLE);
        }
        
		stayMark = shareData.getBoolean("stay_mark", false);

    }
}
