/*
 * Screen with no interaction of its own that picks a head photo. On the first onResume it reads
 * the "pick_app" mode and opens the gallery (1) or the camera (2); any other mode finishes at
 * once. The chosen image is loaded into a bitmap, written as a JPEG to TEMPIMG.jpeg under the
 * storage root, and handed to a crop activity with request code 3. The crop result's
 * "headfile_tmp" value goes back to the caller in an intent whose action is "inline-data". started
 * and photoUri are saved in the instance state, so recreation neither relaunches the picker nor
 * loses the camera output path.
 */
package com.dalmetia.ricedonate.self.page;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.util.AppUtils;
import com.dalmetia.ricedonate.util.BitmapUtil;

import java.io.File;
import java.io.FileOutputStream;

public class PickHeadPhotoActivity extends MBaseActivity {
    
    /**
     * Output file given to the camera. The camera result is read from this file, not from the
     * returned intent.
     */
    private Uri photoUri = null ;
    
    /**
     * Stops onResume from opening a picker again when the activity resumes after a child activity
     * returns.
     */
    private boolean started = false ;
    private Bitmap bitmap = null ;
    private int pickMode = 0 ;
    
    private void recycleBitmap(Bitmap image ) {
        if(image != null && !image.isRecycled()) {
            image.recycle() ;
        }
    }
    
    private void dispatchPickMode() {
        switch(pickMode) {
        case 1:
            launchGallery() ;
            break ;
        case 2:
            launchCamera() ;
            break ;
        default :
            finish() ;
        }
    }
    
    private void launchCamera() {
        Intent mIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        String pathString = AppUtils.getStorageRoot() ;  
        File file = new File(pathString, "TEMPIMG.jpeg");
        photoUri = Uri.fromFile(file);
        mIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        startActivityForResult(mIntent, 2);
    }


    private void launchGallery() {
        Intent mIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(mIntent, 1);
    }
    
    private void resetAndFinish() {
        started = false ;
        this.finish() ;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancel at any stage, including the crop step, returns RESULT_CANCELED to the caller
        // and ends the screen.
        if(resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED) ;
            resetAndFinish() ;
            return ;
        }
        
        switch(requestCode) {
        case 1:
            if(data.getData() != null) {
            	bitmap = BitmapUtil.loadBitmap(this, data.getData());
            }
            break ;
        case 2:
            if(photoUri != null) {
            	bitmap = BitmapUtil.loadBitmap(this, photoUri);
            }
            break ;
        // Final step: passes the cropped file path on and returns early, so the bitmap handling
        // below is skipped.
        case 3:
            String headfile_tmp = data.getStringExtra("headfile_tmp");
            Bundle extras = new Bundle();
            extras.putString("headfile_tmp", headfile_tmp);
            Intent bitmapIntent = new Intent().setAction("inline-data").putExtras(extras);
            setResult(RESULT_OK, bitmapIntent);
            resetAndFinish();
            
            return ;
        }
        
        // A missing image finishes without calling setResult, and an activity's default result is
        // RESULT_CANCELED.
        if(bitmap != null) {
        	String path = AppUtils.getStorageRoot() + "TEMPIMG.jpeg" ;
            try {
            	FileOutputStream fos = new FileOutputStream(path);
                // Writes the image at JPEG quality 100, then starts the crop activity with request
                // 3, so its answer comes back into case 3 above. An exception here finishes the
                // screen without starting the crop.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                BitmapUtil.startCropActivity(this, path, 3);
            }catch(Exception e) {
            	
                resetAndFinish() ;
                return ;
            }
            
            // The JPEG is already on disk, so the bitmap can be freed now. recycleBitmap skips
            // bitmaps that are already recycled, so the second call in onDestroy has no effect.
            recycleBitmap(bitmap) ;
        } else {
            resetAndFinish() ;
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig) ;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState) ;
        outState.putParcelable("photoUri", photoUri) ;
        outState.putBoolean("started", started) ;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle) ;
        if(icicle != null) {
            photoUri = icicle.getParcelable("photoUri") ;
            started = icicle.getBoolean("started", false) ;
        }
         
        this.setContentView(R.layout.tabcamera) ;
        // Without a launching intent the screen closes. pickMode stays 0, and dispatchPickMode
        // would also finish.
        if(getIntent() == null) {
            finish() ;
        }else {
            pickMode = getIntent().getIntExtra("pick_app", 0) ;
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy() ;
        recycleBitmap(bitmap) ;
    }
    
    @Override
    protected void onResume() {
        super.onResume() ;
        // onResume also runs after the gallery, camera or crop returns. Only the first run
        // dispatches, and resetAndFinish clears the flag when the flow ends.
        if(!started) {
            started = true ;
            dispatchPickMode() ;
        }
    }
    
}
