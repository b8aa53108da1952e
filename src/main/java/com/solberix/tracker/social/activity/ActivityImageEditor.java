/*
 * Shows a chosen photo in a PostImageView under a square crop overlay and, on confirm, crops the
 * visible area into SocialUtility.croppedBitmap. The image_path and image_source extras decide how
 * a BitmapDownloaderTask loads the photo: from a content Uri through the content resolver when the
 * source is OPEN_DOCUMENT_REQUEST, and from a path otherwise. The task reports to
 * BitmapTaskHandler, which rotates path-based images, sets the preview and hides the loading
 * overlay. clickRightItem returns RESULT_OK with the crop held in SocialUtility rather than in the
 * intent.
 */
package com.solberix.tracker.social.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLayoutChangeListener;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;
import com.solberix.tracker.utils.BitmapDownloaderTask;
import com.solberix.tracker.utils.BitmapManipulatorUtil;
import com.solberix.tracker.utils.PostImageView;
import com.solberix.tracker.utils.SocialUtility;

import java.lang.ref.WeakReference;

public class ActivityImageEditor extends SuperActivity {

	/**
	 * Compared with the image_source extra; a match means image_path holds a Uri string rather
	 * than a file path.
	 */
	private static final int OPEN_DOCUMENT_REQUEST = 3888;
	
	private PostImageView previewImageView;
	private View cropView;
	private String selectedPhotoPath;
	private int selectedPhotoSource;
    private View loadingView;

    /**
     * Created along with the activity and handed to each loader task; it holds the activity only
     * weakly.
     */
    private final BitmapTaskHandler bitmapHandler = new BitmapTaskHandler(this);
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_image_editor);
	    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_image_editor_titlebar), (v, insets) -> {
	        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
	        v.setPadding(0, systemBars.top, 0, 0);
	        return WindowInsetsCompat.CONSUMED;
	    });

        // Overlay shown while the bitmap loads; the handler hides it once the bitmap arrives.
        loadingView = findViewById(R.id.layout_editor_loading);
        ((TextView) loadingView.findViewById(R.id.textView_loading)).setTextColor(Color.WHITE);
	    
	    previewImageView = (PostImageView) findViewById(R.id.imageview_preview);
	    // Places the crop square again whenever the preview's layout changes.
	    previewImageView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int nWidth = previewImageView.getWidth();
				int nHeight = previewImageView.getHeight();
				
				setCropViewRect(nWidth, nHeight);
			}
		});
	    
	    cropView = (View) findViewById(R.id.view_size_pattern);
	    // A layout pass resets the crop view's own bounds, so they are set again from the preview
	    // size after each of its layouts too.
	    cropView.addOnLayoutChangeListener(new OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int nWidth = previewImageView.getWidth();
				int nHeight = previewImageView.getHeight();
				
				setCropViewRect(nWidth, nHeight);
			}
		});
	    // Returning false leaves every touch unconsumed by the overlay.
	    cropView.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
	    });
	    
	    Intent i = this.getIntent();
	    Bundle b = i.getExtras();
	    if(b != null) {
	    	selectedPhotoPath = b.getString("image_path");
	    	selectedPhotoSource = b.getInt("image_source");
	    }
	    
	    // With no image_path, no load is started.
	    if(selectedPhotoPath != null) {
            loadingView.setVisibility(View.VISIBLE);
	    	if(selectedPhotoSource == OPEN_DOCUMENT_REQUEST) {
	    		BitmapDownloaderTask task = new BitmapDownloaderTask(11, bitmapHandler);
	    		task.execute(640, 960, Uri.parse(selectedPhotoPath), getContentResolver());
	    	} else {
	            new BitmapDownloaderTask(10, bitmapHandler)
	            .execute(640, 960, selectedPhotoPath);
	    	}
	    }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		applySkin();
	}
	
	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
		
		// title bar
		setBackgroundById(R.id.layout_image_editor_titlebar);
		
		// title bar buttons
		setBackgroundById(R.id.button_image_editor_back);
		setBackgroundById(R.id.button_image_editor_right_item);	
	}
	
	@Override
	public void onDestroy() {
		// Drops the preview's reference to the loaded bitmap before the activity is torn down.
		previewImageView.setImageDrawable(null);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void backClick(View v) {
		onBackPressed();
	}
	
	public void clickRightItem(View v) {
		// Cleared first, so a crop left over from an earlier run is not taken as this run's
		// result.
		SocialUtility.resetCroppedBitmap();
		try {
			BitmapDrawable bd = (BitmapDrawable)previewImageView.getDrawable();
			if(bd != null) {
				Bitmap bm = bd.getBitmap();
				// Passes the preview's current image matrix, view size and scale value along with
				// the source bitmap.
				SocialUtility.getCroppedImage(bm, previewImageView.getImageMatrix(), 
						previewImageView.getWidth(), previewImageView.getHeight(), previewImageView.getScaleValue());
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
		}
		if(SocialUtility.croppedBitmap != null) {
			Intent returnIntent = this.getIntent();
			
			// 0xFFFFFFFF is -1 as an int, the same value as RESULT_OK; the crop itself stays in
			// SocialUtility.croppedBitmap for the caller to read.
			setResult(0xFFFFFFFF, returnIntent);
			finish();
		} else {
			AlertDialog.Builder adb = new AlertDialog.Builder(this);
			adb.setMessage("There was a problem cropping the image.");
			adb.setPositiveButton(this.getString(R.string.button_ok), null);
			AlertDialog ad = adb.create();
			ad.show();
		}
	}
	
	// Places the crop view as a square vertically centered in the preview
	private void setCropViewRect(int nWidth, int nHeight) {
		// A 640 by 960 preview gives a top of (960 - 640) / 2 = 160 and a bottom of 800. A preview
		// wider than it is tall gives a negative top.
		int nSquareTop = (nHeight - nWidth)/2;
		
		cropView.setLeft(0);
		cropView.setRight(nWidth);
		cropView.setTop(nSquareTop);
		cropView.setBottom(nSquareTop+nWidth);
	}

    /**
     * Static, with a weak reference, so a pending load does not keep a closed activity alive; a
     * message that arrives after the activity is collected is dropped.
     */
    private static class BitmapTaskHandler extends Handler {

        private final WeakReference<ActivityImageEditor> parentReference;

        public BitmapTaskHandler(ActivityImageEditor parent) {
            parentReference = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            final ActivityImageEditor parent = parentReference.get();
            if (parent != null && msg != null) {
                Bitmap bitmap = (Bitmap) msg.obj;
                // Path-based images are passed through BitmapManipulatorUtil with the stored path;
                // Uri-based loads are shown as delivered.
                if (parent.selectedPhotoSource != OPEN_DOCUMENT_REQUEST) {
                    bitmap = BitmapManipulatorUtil.rotateBitmapWithPath(bitmap, parent.selectedPhotoPath);
                }

                parent.previewImageView.setImageBitmap(bitmap);

                parent.loadingView.setVisibility(View.INVISIBLE);
            }
        }
    }

}
