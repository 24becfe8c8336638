/*
 * Shows one picture from the app's private files, named by the last path segment of the intent
 * data, shrunk to fit in memory and shown in a zoomable ImagePreviewView. onCreate reads the
 * intent action into the action field first, because the window flags and setupNavigation both
 * depend on it. It then builds the nav bar and decodes the image in two passes: bounds only, then
 * a sampled decode. Any load failure shows a toast and finishes. Share asks for confirmation, then
 * sends the view's current bitmap as a JPEG in an ACTION_SEND intent.
 */
package com.ixvozo.vault.images;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.media.MediaFileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Full-screen image viewer whose mode comes from the launching intent action. In approve mode it
 * returns RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER; in other modes it offers sharing.
 */
public class ImagePreviewActivity extends AVGWalletActivity {
	/**** Data members *******/
	private ImagePreviewView previewView;
	/**
	 * navBack is set in setupNavigation and is used again after loading to show the title extra in
	 * its value text.
	 */
	private LinearLayout navBack;
	private LinearLayout navShare;
	private LinearLayout navTick;
	
	
	/**
	 * Preview activity can be launched in 2 different modes - Approve mode or Preview mode
	 */
	PreviewAction action = PreviewAction.ACTION_NONE;
	
	private LinearLayout navEdit;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		final Intent intent = getIntent();
		
		// This local shadows the field. A missing or unrecognised action leaves the field at
		// ACTION_NONE, which gets the same nav bar as preview mode.
		String action = null;
		if (intent != null) {
			action = intent.getAction();
			if (!TextUtils.isEmpty(action)) {
				 if (action.equals("com.ixvozo.vault.ImagePreviewActivity.APPROVE")) {
					 this.action = PreviewAction.ACTION_APPROVE;
				 }
				 else if (action.equals("com.ixvozo.vault.ImagePreviewActivity.PREVIEW")) {
					 this.action = PreviewAction.ACTION_PREVIEW;
				 }
			}			
		}
		
		// Window flags and requestFeature are applied before super.onCreate and setContentView,
		// because a window feature cannot be requested once content has been added.
		if (this.action == PreviewAction.ACTION_APPROVE) { // full screen
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		}
		getWindow().requestFeature(Window.FEATURE_NO_TITLE); // fully full screen
		
		super.onCreate(savedInstanceState);
		
		previewView = new ImagePreviewView(this);
		setContentView(previewView);
		
		// setup navbar
		if (intent != null) {
			// Runs after setContentView, because the nav views it looks up only exist once the
			// preview view is the content.
			setupNavigation(intent);
				
			String realPath = null;
			
			Uri loadUri = intent.getData();
			if (loadUri != null) {
				// the private file's name; Uri.fromFile made the path absolute against the working directory
				realPath = loadUri.getLastPathSegment();
			}
	
			try {		
				// try to load bitmap and reduce it if necessary (in order to prevent out of memory exceptions)
				// an intent without data names no picture, which is reported like a missing file
				if (realPath == null) {
					throw new FileNotFoundException("no picture given");
				}
				// openFileInput takes a bare file name in the app's private files directory and
				// rejects names containing a path separator, so a leading slash is stripped.
				if (realPath.startsWith("/")) {
					realPath = realPath.substring(1);
				}
				
				final BitmapFactory.Options options = new BitmapFactory.Options();
	            // With inJustDecodeBounds, decodeStream allocates no pixels and only fills
	            // outWidth and outHeight.
	            options.inJustDecodeBounds = true;
	            
				InputStream is = openFileInput(realPath);
				BitmapFactory.decodeStream(is, null, options);
				is.close();
				
				int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;
                
                // get device current display dimensions
                int displayWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
				int displayHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
				
				// create down sampled bitmap (to reduce memory need)
				final BitmapFactory.Options nativeOptions = new BitmapFactory.Options();
				nativeOptions.inSampleSize = 1;
				// Doubles the sample size until each dimension is at most twice the display's. For
				// a 4000x3000 image on a 1080x1920 display the limits are 2160 and 3840: at 1,
				// 4000 exceeds 2160, so the size becomes 2. At 2, 2000 and 1500 both fit, so the
				// image decodes at 2000x1500.
				while(imageWidth / nativeOptions.inSampleSize > displayWidth *2 || imageHeight / nativeOptions.inSampleSize > displayHeight *2 ) 			
					nativeOptions.inSampleSize *= 2;

				// read native image
				is = openFileInput(realPath);
				Bitmap bitmap = BitmapFactory.decodeStream(is, null, nativeOptions);
				is.close();
						        	
				// decodeStream returns null for data it cannot decode. That case gets the same
				// error path as a missing file.
				if (bitmap != null) {
					previewView.setImageBitmap(bitmap);
				} else {
					showLoadErrorAndFinish();
				}
			} catch (FileNotFoundException e) {			
				e.printStackTrace();
				showLoadErrorAndFinish();
			} catch (IOException e) {
				e.printStackTrace();
				showLoadErrorAndFinish();
			}
	    	
	    	// Only reached when there is an intent, so navBack has already been assigned by
	    	// setupNavigation.
	    	String itemName = intent.getStringExtra("com.ixvozo.vault.TITLE");
	    	if (!TextUtils.isEmpty(itemName)) {
	    		TextView title = (TextView) navBack.findViewById(R.id.value);
	    		title.setText(itemName);
	    	}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Drops the bitmap from both the zoom view and the stored reference before the activity
		// goes away.
		previewView.setImageBitmap(null);		
		super.onDestroy();
	}
	
	/**
	 * Back is always shown. Share is shown only in NONE and PREVIEW, while edit and save are shown
	 * only in APPROVE, so the two groups never appear together.
	 */
	private void setupNavigation(Intent intent) {
		navBack = (LinearLayout)findViewById(R.id.nav_back);
		navBack.setVisibility(View.VISIBLE);
		ImageView navImage = (ImageView)navBack.findViewById(R.id.image);
		navImage.setImageResource(R.drawable.navigation_previous_item);
		TextView navText = (TextView)navBack.findViewById(R.id.value);
		navText.setTextColor(getResources().getColor(R.color.nav_col_enabled));
		navBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Outside approve mode no result is set, so the caller gets the default result.
				if (action == PreviewAction.ACTION_APPROVE) {
					setResult(RESULT_CANCELED);
				}
				ImagePreviewActivity.this.finish();
			}});
		
		if (action == PreviewAction.ACTION_NONE || action == PreviewAction.ACTION_PREVIEW) {
			navShare = (LinearLayout)findViewById(R.id.nav_share);
			navShare.setVisibility(View.VISIBLE);
			navShare.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					shareImage(v);
				}});
		}		
		
		if (action == PreviewAction.ACTION_APPROVE) {
			navEdit = (LinearLayout)findViewById(R.id.nav_edit);
			navEdit.setVisibility(View.VISIBLE);
			navEdit.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// RESULT_FIRST_USER tells the caller the user chose to edit.
					setResult(RESULT_FIRST_USER);
					ImagePreviewActivity.this.finish();					
				}});
			
			navTick= (LinearLayout)findViewById(R.id.nav_tick);
			TextView tickText = (TextView)navTick.findViewById(R.id.value);
			tickText.setText(R.string.nav_save);
			tickText.setTextColor(getResources().getColor(R.color.nav_col_enabled));
			ImageView tickIcon = (ImageView)navTick.findViewById(R.id.image);
			tickIcon.setImageResource(R.drawable.navigation_accept);
			
			navTick.setVisibility(View.VISIBLE);
			navTick.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					setResult(RESULT_OK);
					ImagePreviewActivity.this.finish();					
				}});	
		}					
	}
	
	private void showLoadErrorAndFinish() {
		Toast.makeText(this, R.string.image_preview_failed, Toast.LENGTH_SHORT).show();
		finish();
	}
	
	
	/****************************************************************************************************
	 * 
	 * 		share image stuff
	 * 
	 ****************************************************************************************************/
	public void shareImage(View view) {
		// Confirmation dialog: Cancel only dismisses it, and OK dismisses it and then runs
		// shareBitmap.
		new AlertDialog.Builder(this)
		.setNegativeButton(getString(R.string.common_cancel_txt), new DialogInterface.OnClickListener() {            	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(getString(R.string.common_ok_txt), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareBitmap();
			}}).setMessage(R.string.share_item_message).setTitle(R.string.share_item_title).show();	
	}

	/**
	 * shares the activity bitmap
	 */
	final void shareBitmap() {
		// Shares whatever bitmap the preview view currently holds, which is the sampled decode,
		// not the full-size file. The title extra is passed along with it.
		Bitmap bitmap = previewView.getBitmap();
		String title = getIntent().getStringExtra("com.ixvozo.vault.TITLE");

		try {

			// create a shareable content uri for the bitmap
			Uri uri = MediaFileUtils.createJpegShareUri(this, bitmap, title);

			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("image/jpeg");

			share.putExtra(Intent.EXTRA_STREAM ,uri);
			// explicitly grant read permission for the attached stream
			share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);			

			startActivityForResult(share, 11111);
		} catch (IOException e) {
			e.printStackTrace();
			// An IOException while building the share uri only shows a toast; the activity stays
			// open.
			Toast.makeText(this, "Image sharing error, please try again", Toast.LENGTH_SHORT).show();
		}
	}
}
