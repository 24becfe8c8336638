package com.ixvozo.vault.camera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixvozo.vault.media.CameraIntents;
import com.ixvozo.vault.media.MediaFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Takes a photo either through the system capture intent or through the in-app CameraView, then
 * ends with RESULT_OK once a picture has been saved.
 */
public class CameraActivity extends Activity {

	private CameraView cameraView;
	private String photoPath;

	private final static ArrayList<String> cameraModels = new ArrayList<String>();
	/**
	 * Build.MODEL values that skip the capture intent and always use the in-app CameraView.
	 */
	final static HashSet<String> cameraModelSet;


	private String waitingForImageKey = "com.ixvozo.vault.WAITING_FOR_IMAGE";
	private String photoPathKey = "com.ixvozo.vault.CURRENT_PHOTO_PATH";

	private Boolean launched = false;
	
	static {
		// models that always use the built-in camera view instead of the capture intent
		cameraModels.add("GT-I9500");
		cameraModels.add("GT-I9502");
		cameraModels.add("GT-I9505");
		cameraModels.add("GT-I9508");
		cameraModels.add("SGH-I337");
		cameraModels.add("SGH-M919");
		cameraModels.add("SCH-I545");
		cameraModels.add("SPH-L720");
		cameraModels.add("SCH-R970");
		cameraModels.add("SCV-E300K");
		cameraModels.add("SCH-I959");		
		cameraModels.add("SGH-N045");
		
		// adding to a set for fast look up
		cameraModelSet = new HashSet<String>();
		cameraModelSet.addAll(cameraModels);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// full-screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestFeature must run before super.onCreate and before any content view is set,
		// otherwise the window throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState!=null) {
			// After a restart this shows whether the capture intent was already started, so it is
			// not launched a second time while its result is still pending.
			launched = savedInstanceState.getBoolean(waitingForImageKey);
			// The target file path has to survive a restart, because onActivityResult reads it to
			// move the picture.
			photoPath = savedInstanceState.getString(photoPathKey);
		}
		
		if (!launched) {
			// This is set before launching, so a restart during capture only shows the empty view
			// and waits for the result.
			launched = true;
			if (!cameraModelSet.contains(Build.MODEL)) {
				// check if there's an Intent to handle this
				Boolean isSupported = CameraIntents.isCameraActionSupported(this,
						MediaStore.ACTION_IMAGE_CAPTURE);
				if (isSupported.booleanValue()) {
					// got intent use it
					try {
						// an empty view is shown while the capture activity runs
						View dummy = new View(this);
						setContentView(dummy);
						launchCameraIntent();
					} catch (IOException e) {
						e.printStackTrace();
						// If the output file cannot be created, the in-app camera view is used
						// instead.
						showCameraView();
					}
				} else {
					// no intent for taking pictures switch to custom view
					showCameraView();
				}
			} else {
				showCameraView();
			}
		} else {
			// already launched before, showing an empty view
			View dummy = new View(this);
			setContentView(dummy);
		}
	}

	@Override
	protected void onDestroy() {
		super
		.onDestroy();
		if (cameraView!=null) {
			cameraView.release();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super
				.onSaveInstanceState(outState);
		outState.putBoolean(waitingForImageKey, launched);
		outState.putString(photoPathKey, photoPath);
	}
	
	@Override
	public int getRequestedOrientation() {
		// Always reports landscape, so CameraView's sensor listener always takes the 90 degree
		// branch.
		return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	}

	public void finishActivity() {		
		finish();
	}
	
	/**
	 * Falls back on our own photo taking view
	 */
	void showCameraView() {
		cameraView = new CameraView(this);
		cameraView.setListener(new PictureCallback() {

			@Override
			public void onPictureReady(final Bitmap bitmap) {

				// save it to the file
				if (bitmap != null) {
					try {

						OutputStream os;

						// The in-app path writes to a private file named tmp_picture, not to the
						// temp picture path used by the intent path.
						os = openFileOutput("tmp_picture", MODE_PRIVATE);
						// Saving the image
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
						os.close();
						os = null;

						setResult(RESULT_OK);
						finishActivity();

					} catch (final FileNotFoundException e) {
						Log.e("asd", "couldn't save picture from camera", e);
						// On a failed save, no result is set and the activity stays open.
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
		});
		setContentView(cameraView);
	}

	void launchCameraIntent() throws IOException {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		ComponentName componentName = CameraIntents.findSupportedCameraComponent(CameraActivity.this, intent);
		intent.setComponent(componentName);
		File photo = createPhotoFile();
		// The capture app writes the full picture into this file, and the result intent is not
		// used to carry it.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		startActivityForResult(intent, 1);
	}

	public File getPhotoDirectory() {
		// Get the app directory
		File photoDir = MediaFileUtils.getOldPictureDir();

		// Create the parent dir
		if (!photoDir.exists() && !photoDir.mkdirs())
			Log.e("CameraView",
					"Could not create directory "
							+ photoDir.getAbsolutePath());

		// Adding the .nomedia marker file to the directory
		File noMediaFile = new File(photoDir, ".nomedia");
		// A .nomedia marker file keeps the media scanner out of the directory; a failure to create
		// it is only logged.
		if (!noMediaFile.exists()) {
			try {
				noMediaFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return photoDir;
	}
	
	private File createPhotoFile() throws IOException {

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		String prefix = "avgvs_" + timeStamp + "_";
		// createTempFile adds a unique suffix, so two captures in the same second still get
		// different files.
		File image = File.createTempFile(prefix,
				".jpg", getPhotoDirectory());
		// This is saved so the path survives a restart and can be read in onActivityResult.
		photoPath = image.getAbsolutePath();
		return image;
	}

	void moveTempFile(String sourcePath, String destPath) throws IOException {
		File source = new File(sourcePath);
		// createPhotoFile made the file, so a camera app that wrote nothing leaves it empty
		if (source.length() > 0) {
			Log.d("CameraView", "processing file " + source.getAbsolutePath());

			File temp = new File(destPath);

			Log.d("CameraView", "Creating new file " + temp.getAbsolutePath());

			// Any existing destination is deleted before the copy; a failed copy throws.
			boolean b = temp.delete();
			Log.d("CameraView", "Temp file deleted " + b);
			b = MediaFileUtils.copyFile(this, sourcePath, destPath);
			Log.d("CameraView", "Temp file copied " + b);
			if (!b)
				throw new IOException("Copy failed " + sourcePath);

			if (!source.delete()) {
				// If the source cannot be deleted now, it is deleted when the VM exits.
				source.deleteOnExit();
			}

		} else {
			throw new IOException("File missing " + sourcePath);
		}
	}

	/**
	 * returns rotate degrees or 0 if orientation is unknown or it can't check
	 * it at all;
	 */
	int getExifRotation(String filePath) {
		int rotate = 0;
		try {
			ExifInterface exif = new ExifInterface(filePath);

			String exifOrientation = exif
					.getAttribute(ExifInterface.TAG_ORIENTATION);
			// parseInt throws NumberFormatException on a missing tag (null), and that case is
			// caught below as no rotation.
			int orientation = Integer.parseInt(exifOrientation);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NumberFormatException e) {
			// missing or invalid orientation tag, no rotation
		}

		return rotate;
	}

	/**
	 * Rotates and downscales the picture on the same place on the harddrive
	 * @param fullPath path of picture to rotate
	 */
	public void rotateAndDownscale(String fullPath) {
		int rotate = getExifRotation(fullPath);
		System.gc();

		// find a power of two sample size that fits the display
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeFile(fullPath, op);
		int w = getWindowManager().getDefaultDisplay().getWidth();
		int h = getWindowManager().getDefaultDisplay().getHeight();
		int sampleSize = 1;
		// Doubles the sample size until both sides fit the display. Example: a 3264x2448 picture
		// on a 1280x720 display needs 4, giving 816x612.
		while (op.outWidth / sampleSize > w || op.outHeight / sampleSize > h)
			sampleSize *= 2;

		// The file is rewritten only when it needs rotating or shrinking; otherwise it is left
		// untouched.
		if (rotate > 0 || sampleSize > 1) {
			Log.d("CameraActivity", "Rotating picture " + rotate);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inPurgeable = true;
			opts.inInputShareable = true;
			opts.inSampleSize = sampleSize;

			bitmap = BitmapFactory.decodeFile(fullPath, opts);
			Matrix m = new Matrix();
			m.preRotate(rotate);
			Bitmap rotatedBitmap = Bitmap.createBitmap(
					bitmap, 0, 0, 
					bitmap.getWidth(),
					bitmap.getHeight(), m, false);
			// createBitmap can return the same bitmap when nothing changes, so the source may be
			// recycled only when a new one was made.
			if (bitmap!=rotatedBitmap) {
				bitmap.recycle();
				bitmap = null;
				System.gc();
			} else
				Log.i("CameraActivity", "reusing picture bitmap");


			try {

				// delete the old file before rewriting it
				File file = new File(fullPath);
				// If writing fails after this delete, the original file is already gone.
				file.delete();
				OutputStream os = new FileOutputStream(file);
				rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
				os.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				if (intent != null)
					Log.d("CameraActivity", intent.getExtras() + "");
				try {

					moveTempFile(photoPath, MediaFileUtils.getTempPicturePath(this));
					// This runs only after a successful move, since an IOException skips it and
					// leaves the result RESULT_CANCELED.
					rotateAndDownscale(MediaFileUtils.getTempPicturePath(this));
					setResult(RESULT_OK);

				} catch (IOException e) {
					Log.e("CameraActivity", "moving file failed " + photoPath, e);
				}
			}
			// The activity finishes whatever the result code, including when the user cancels.
			finishActivity();
			break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
}
