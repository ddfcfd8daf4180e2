/*
 * Previews a chosen image before it is sent in a chat, then sends either the file itself or a
 * recompressed copy. onCreate reads the file path, recipient uid, local id and optional last
 * message id from the intent. initViews then decodes and rotates the image into the shared bitmap
 * field and sizes the preview from it. Only after that does onCreate shrink the bitmap and write a
 * JPEG copy to compressedPath, so the copy exists before the user can tap send. sendImage passes
 * the chosen path and a parameter map to ApiClient and returns the same data to the caller as the
 * activity result.
 */
package com.dalmetia.ricedonate.im.chat.UploadingImage;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.util.DebugLog;
import com.dalmetia.ricedonate.util.DensityUtil;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.app.DonateApplication;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.imageview.RoundImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

public class UploadActivity extends MBaseActivity implements View.OnClickListener {

    private RelativeLayout rootLayout;

    private RelativeLayout previewLayout;

    private RelativeLayout topBar;

    private RelativeLayout bottomBar;

    private ImageView originalIcon;

    private RoundImageView previewImage;

    /**
     * Path from the intent; it is also kept as originalPath and is the file sent when the original
     * option is on.
     */
    private String filePath;

    private String toUid = "";

    private String lastMessageDetailId = "";

    private String compressedPath;

    private String originalPath;

    /**
     * Toggled by the original row; decides whether sendImage uses originalPath or compressedPath
     * and which img_original value it sends.
     */
    private boolean isOriginal = false;

    /**
     * Tracks whether the top and bottom bars are on screen, so each tap on the preview alternates
     * between sliding them out and bringing them back.
     */
    private boolean barsVisible = true;

    // 上传图片的最大宽度
    private static float MAX_WIDTH = 1280;

    public static String EXTRA_FILE_PATH = "file_path";

    public static String EXTRA_TO_UID = "to_uid";

    /**
     * Decoded, rotation-corrected image; set in initViews, possibly replaced by a smaller copy in
     * limitBitmapSize, then read by saveCompressedImage.
     */
    private Bitmap bitmap;

    /**
     * Caller-supplied id, 0 when the extra is missing, passed to ApiClient and echoed back in the
     * result bundle.
     */
    private int localId;

    /**
     * Byte-count ceiling for the decoded bitmap, applied by limitBitmapSize.
     */
    private int maxBytes = 72000000;

    /**
     * Returns null when the file does not exist or decoding throws; the exception is only logged,
     * and initViews treats null as a reason to close the activity.
     */
    private Bitmap loadRotatedBitmap(String filePath) {
        Bitmap bitmap = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                bitmap = BitmapFactory.decodeFile(filePath);
                int rotation = AppUtils.getExifRotation(filePath);
                // Only quarter-turn EXIF values rotate the pixels; any other value leaves the
                // decoded bitmap as it is.
                if (rotation == 90 || rotation == 180 || rotation == 270) {
                    // 需要旋转
                    Matrix m = new Matrix();
                    m.postRotate(rotation);
                    // The rotated copy replaces the decoded one, so for 90 or 270 degrees width
                    // and height are swapped from here on.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                }
            }
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
        return bitmap;
    }

    private void animateProperty(View view, String propertyName, float... values) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, propertyName, values);
        // 150 ms is the duration of every bar slide started from onClick.
        animator.setDuration(150);
        animator.start();
    }

    private void initViews() {
        Button btnBack = (Button) this.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);
        TextView title = (TextView) this.findViewById(R.id.title);
        title.setText("预览");

        this.findViewById(R.id.rl_send).setOnClickListener(this);
        this.findViewById(R.id.rl_original).setOnClickListener(this);

        rootLayout = (RelativeLayout) findViewById(R.id.rl_root);

        previewLayout = (RelativeLayout) findViewById(R.id.rl_upload_image);
        previewLayout.setOnClickListener(this);

        topBar = (RelativeLayout) findViewById(R.id.top_bar);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom_bar);

        originalIcon = (ImageView) findViewById(R.id.iv_original);
        previewImage = (RoundImageView) findViewById(R.id.av_upload_image);
        // Must run before fitImageToScreen and before limitBitmapSize in onCreate, because both
        // read the bitmap field.
        bitmap = loadRotatedBitmap(filePath);
        if (bitmap == null) {
            finish();
            return;
        }
        fitImageToScreen();
    }

    /**
     * Fits the image into the screen minus 97dp of bar space, keeping its aspect ratio.
     */
    private void fitImageToScreen() {

        int bitmapHeight = bitmap.getHeight();
        int bitmapWidth = bitmap.getWidth();
        DisplayMetrics metrics = DonateApplication.getInstance().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        int previewWidth = screenWidth;
        int previewHeight = screenHeight - DensityUtil.dpToPx(97.0F);
        float scaleX = 1;
        float scaleY = 1;
        // An image taller than the preview box keeps the full box height and gets a narrower
        // width; otherwise it keeps the full width and gets a shorter height. Example: a 1000x3000
        // image in a 1080x1600 box gives 3.0 > 1.48, so the width becomes 1600*1000/3000 = 533.
        if ((float) bitmapHeight / (float) bitmapWidth > (float) previewHeight / (float) previewWidth) {
            previewWidth = previewHeight * bitmapWidth / bitmapHeight;
        } else {
            previewHeight = previewWidth * bitmapHeight / bitmapWidth;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewImage.getLayoutParams();
        params.height = previewHeight;
        params.width = previewWidth;
        previewImage.setLayoutParams(params);

        Matrix matrix = new Matrix();
        // Only an image larger than the box is scaled down, and both axes use the height ratio.
        // The 1000x3000 example becomes about 533x1600, which matches the layout size set above.
        if (bitmapHeight > previewHeight || bitmapWidth > previewWidth) {
            scaleY = (float) previewHeight / bitmapHeight;
            scaleX = (float) previewHeight / bitmapHeight;
        }

        matrix.setScale(scaleX, scaleY);
        Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
        previewImage.setBitmap(resizeBmp);
    }

    /**
     * Divides both sides by the byte-count ratio. Example: 144,000,000 bytes against 72,000,000
     * gives a ratio of 2, so a 4000x3000 bitmap is rescaled to 2000x1500.
     */
    private void limitBitmapSize() {
        if (bitmap.getByteCount() > maxBytes) {
            float ratio = (float) bitmap.getByteCount() / (float) maxBytes;
            int w = (int) (bitmap.getWidth() / ratio);
            int h = (int) (bitmap.getHeight() / ratio);
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
    }

    /**
     * Writes the upload copy. Widths above MAX_WIDTH are scaled down proportionally, so 2560x1920
     * becomes 1280x960, and the result is saved as JPEG at quality 80 to compressedPath. Write
     * failures are only logged.
     */
    private void saveCompressedImage() {
        Bitmap bmp = bitmap;
        int oldWidth = bmp.getWidth();
        float scaleWidth = 1;
        float scaleHeight = 1;
        if (oldWidth > MAX_WIDTH) {
            Matrix matrix = new Matrix();
            scaleWidth = MAX_WIDTH / oldWidth;
            scaleHeight = MAX_WIDTH / oldWidth;
            matrix.postScale(scaleWidth, scaleHeight);
            bmp = Bitmap.createBitmap(bmp, 0, 0, oldWidth, bmp.getHeight(), matrix, true);
        }
        try {
            File file = new File(compressedPath);
            FileOutputStream out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            DebugLog.logError(e.getMessage());
        }
    }

    private void sendImage() {
        // Nothing is sent and the screen stays open when the recipient uid is empty.
        if (!toUid.equals("")) {
            HashMap<String, String> extra = new HashMap<String, String>();
            extra.put("from_uid", AccountManager.getInstance().getUid());
            extra.put("to_uid", toUid);
            extra.put("proto_ver", "2");
            String path;
            if (isOriginal) {
                extra.put("img_original", "1");
                path = originalPath;
            } else {
                extra.put("img_original", "0");
                path = compressedPath;
            }
            // The last message id is added only when the intent supplied one.
            if(!lastMessageDetailId.equals("")){
                extra.put("last_msg_personal_detail_id", lastMessageDetailId);
            }
            ApiClient.getInstance().downloadFile(1502, extra, path, localId);
            Bundle bundle = new Bundle();
            bundle.putString("file_path", path);
            // The map goes back as its toString text, not as separate extras.
            bundle.putString("map", "" + extra);
            bundle.putInt("local_id", localId);
            Intent intent = new Intent().setAction("inline-data").putExtras(bundle);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.rl_original:
                // Each tap flips the flag and swaps the check icon between its plain and orange
                // forms.
                if (isOriginal) {
                    isOriginal = false;
                    originalIcon.setImageResource(R.drawable.icon_sel);
                } else {
                    isOriginal = true;
                    originalIcon.setImageResource(R.drawable.icon_sel_orange);
                }
                break;
            case R.id.rl_send:
                sendImage();
                break;
            case R.id.rl_upload_image:
                // Hiding slides the top bar up by 49dp and the bottom bar down by 48dp and turns
                // the background black. Showing returns both bars to offset 0.
                if (barsVisible) {
                    rootLayout.setBackgroundColor(ContextCompat.getColor(activity, R.color.black));
                    animateProperty(topBar, "translationY", -DensityUtil.dpToPx(49.0F));
                    animateProperty(bottomBar, "translationY", DensityUtil.dpToPx(48.0F));
                    barsVisible = false;
                } else {
                    animateProperty(topBar, "translationY", 0);
                    animateProperty(bottomBar, "translationY", 0);
                    barsVisible = true;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_upload_activity);
        Intent intent = getIntent();
        filePath = intent.getStringExtra(EXTRA_FILE_PATH);
        // local_id falls back to 0 when absent.
        localId = intent.getIntExtra("local_id",0);
        toUid = intent.getStringExtra(EXTRA_TO_UID);
        if (toUid == null) {
            ToastUtil.showMessage("网络连接失败，请检查网络");
            finish();
        }
        if (intent.hasExtra("last_msg_personal_detail_id")) {
            lastMessageDetailId = intent.getStringExtra("last_msg_personal_detail_id");
        }
        initViews();
        // Both paths are set after initViews, so they only matter when the bitmap loaded.
        originalPath = filePath;
        // A timestamp gives each session its own temp file in the cache dir.
        compressedPath = getExternalCacheDir() + "/" + System.currentTimeMillis() + "_tamp";
        // initViews has already called finish when decoding failed; returning here skips resizing
        // and saving with a null bitmap.
        if (bitmap == null) {
            return;
        }
        limitBitmapSize();
        saveCompressedImage();
    }
}
