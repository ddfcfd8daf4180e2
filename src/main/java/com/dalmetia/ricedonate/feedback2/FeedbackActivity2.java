/*
 * Runs a feedback form with text and an optional image from the gallery. Picking is done with
 * startActivityForResult under request code 3, and onActivityResult stores the decoded bitmap.
 * hasImage controls whether tapping the image opens the picker or the delete button clears the
 * image. On send, an image goes through UploadImageTask; plain text goes straight out as request
 * 81 with the uid and content. Static helpers let the text watcher and callbacks change the send
 * button colour and send the request that carries the image.
 */
package com.dalmetia.ricedonate.feedback2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.RoundImageView;
import com.dalmetia.ricedonate.help.ToastHelper;

import java.util.HashMap;

public class FeedbackActivity2 extends MBaseActivity implements View.OnClickListener {
    
    private Button backButton;
    /**
     * Package-visible so the text watcher and the helpers can reach the input.
     */
    EditText inputEdit;
    private View addLabel;
    private RoundImageView imageView;
    private ImageView deleteButton;
    
    private Bitmap selectedImage = null;
    /**
     * Tracks whether an image is attached; it blocks a second pick, and the delete button acts
     * only while it is true.
     */
    private boolean hasImage = false;
    
    private LoadingDialog loadingDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        
        ((TextView)findViewById(R.id.title)).setText(R.string.feedback);
        
        imageView = (RoundImageView) findViewById(R.id.iv_add);
        imageView.setOnClickListener(this);
        
        deleteButton = (ImageView) findViewById(R.id.iv_del);
        deleteButton.setOnClickListener(this);
        
        inputEdit = (EditText) findViewById(R.id.et_input);
        inputEdit.addTextChangedListener(new ContentTextWatcher(this));
        
        addLabel = findViewById(R.id.tv_add_round);
        
        findViewById(R.id.tv_send).setOnClickListener(this);
    }
    
    /**
     * Builds the loading dialog once and attaches a cancel listener; it does not show the dialog.
     */
    final void prepareLoading() {
        DialogCancelListener cancelListener = new DialogCancelListener();
        
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog.create(this);
        }

        loadingDialog.setOnCancelListener(cancelListener);
    }

    /**
     * Uses the same request type 81 as text-only sending, but passes imageParams as an extra
     * argument.
     */
    static void sendFeedbackWithImage(FeedbackActivity2 activity, String content, HashMap imageParams) {
        HashMap map = new HashMap();
        map.put("uid", AccountManager.getInstance().getUid());
        map.put("content", content);
        RequestManager.getInstance().send(81, map, imageParams, new ImageFeedbackSentCallback(activity));
    }

    static void highlightSendButton(FeedbackActivity2 activity) {
        ((TextView) activity.findViewById(R.id.tv_send)).setTextColor(activity.getResources().getColor(R.color.orange1));
    }

    static void dimSendButton(FeedbackActivity2 activity) {
        ((TextView) activity.findViewById(R.id.tv_send)).setTextColor(activity.getResources().getColor(R.color.gray5));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a successful result with non-null data changes the form; a cancelled pick leaves it
        // as it was.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            // Code 3 matches the request code used when the picker opens in onClick.
            case 3:
                if (intent.getData() != null) {
                    selectedImage = ToastHelper.decodeBitmap(this, intent.getData());
                    imageView.setBitmap(selectedImage);
                    addLabel.setVisibility(View.VISIBLE);
                    deleteButton.setVisibility(View.VISIBLE);
                    hasImage = true;
                }

                break;

            default:
                break;
            }
        }
    }
    
    /**
     * Built as the instance is created and given this activity.
     */
    Handler handler = new UiHandler(this);
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_back:
            this.finish();
            
            break;
        
        case R.id.iv_add:
            if (!hasImage) {
                Intent intent = new Intent(Intent.ACTION_PICK,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI);   
                
                startActivityForResult(intent, 3);
            }
            
            break;

        case R.id.iv_del:
            if (hasImage) {
                hasImage = false;
                selectedImage = null;
                deleteButton.setVisibility(View.GONE);
                addLabel.setVisibility(View.GONE);
                // Clearing the image puts back the add placeholder and hides the delete button and
                // its label.
                imageView.setImage(getResources().getDrawable(R.drawable.feedback_add));
            }
            
            break;
        
        case R.id.tv_send:
            prepareLoading();
            // The choice depends on selectedImage, not on hasImage; both are set and cleared
            // together above.
            if (selectedImage != null) {
                new UploadImageTask(this, selectedImage).execute(0);
            } else {
                // Takes the text as typed and sends it with no emptiness check.
                String inputStr = inputEdit.getEditableText().toString();
                HashMap map = new HashMap();
                map.put("uid", AccountManager.getInstance().getUid());
                map.put("content", inputStr);
                RequestManager.getInstance().send(81, map, new FeedbackSentCallback(this));
            }
            
            break;

        default:
            break;
        }
    }
}
