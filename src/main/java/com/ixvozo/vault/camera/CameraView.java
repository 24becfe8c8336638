package com.ixvozo.vault.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.ixvozo.vault.R;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * In-app camera screen with preview, zoom, exposure, flash and capture controls. The decoded JPEG
 * is handed to the PictureCallback listener.
 */
public class CameraView extends FrameLayout {

	final SurfaceView surfaceView;
	/**
	 * The camera
	 */
	Camera camera;
	/**
	 * The camera's current state
	 */
	volatile CameraState state = CameraState.ECameraNotReady;
	/**
	 * How much we have to rotate the preview
	 */
	int previewRotation;
	/**
	 * How much to rotate the picture when we take it.
	 */
	int pictureRotation;
	int sensorRotation;
	/**
	 * Whether the camera is facing forward or backward
	 */
	Boolean frontFacing = false;
	/**
	 * Whether an auto focus is in progress
	 */
	Boolean focusing = false;
	/**
	 * Last time an auto focus was started
	 */
	private Date lastFocusTime = new Date();
	/**
	 * The ID of the camera to use
	 */
	private int cameraId;
	/**
	 * The camera's orientation reported by the API
	 */
	private int cameraOrientation;
	/**
	 * What to do once the picture is taken
	 */
	PictureCallback listener;
	/**
	 * The callbacks to use for the surface
	 */
	private SurfaceHolder.Callback surfaceCallback;
	
	/**
	 * Locking the device closes the camera, except while a capture is in progress so the shot can
	 * finish.
	 */
	BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				if (state != CameraState.ECameraPreparingForPicture)
					CameraView.this.getActivity().finishActivity();
			}
		}
	};
	
	
	/**
	 * Creates the camera view
	 */
	public CameraView(CameraActivity activity) {
		super(activity);
		this.activity = activity;
		activity.getLayoutInflater().inflate(R.layout.camera, this);
		
		// listening to screen off on order to finish camera when the user locks the device
		activity.registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		
		// Initialize the surface holder
		surfaceView = (SurfaceView) findViewById(R.id.camera_surface);
		SurfaceHolder holder = surfaceView.getHolder();
		surfaceCallback = new SurfaceHolder.Callback() {

			public void surfaceChanged(SurfaceHolder holder, int format,
					int width, int height) {
				Log.i("CameraView", "WxH = " + width + "x" + height);
				if (state == CameraState.ECameraReadyForPreview) {
					configureParameters();
					advanceState();
				}
			}

			public void surfaceCreated(SurfaceHolder holder) {
				// This locks on the current state object, but state is reassigned, so code that
				// holds a different state value does not exclude this block.
				synchronized (state) {
					if (camera == null) {
						try {
							camera = openCamera();
						} catch (RuntimeException e) {
							Log.e("CameraView", "Unable to open camera", e);
							camera = null;
						}
					}
					if (camera == null) {
						showError();
						return;
					}
					try {
						camera.setPreviewDisplay(holder);
						camera.setDisplayOrientation(getCameraDisplayRotation());
					} catch (IOException e) {
						Log.e("CameraView", "Unable to set preview display", e);
						showError();
						return;
					}
					// The preview starts only in surfaceChanged, after the parameters have been
					// configured for the new surface size.
					state = CameraState.ECameraReadyForPreview;
				}
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				synchronized (state) {
					if (camera != null) {
						releaseCamera();
						camera = null;
					}
				}
			}
		};
		holder.addCallback(surfaceCallback);
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// Zoom bar
		zoomBar = (SeekBar) findViewById(R.id.zoom_bar);
		zoomBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromuser) {
						if (fromuser) {
							Log.i("Camera", "Zooming to " + progress);
							// Progress 0..100 is mapped to a fraction of the maximum zoom; for
							// example, 50 with a maximum of 30 gives zoom 15.
							setZoom(progress / 100.0f);
						}
					}

					public void onStartTrackingTouch(SeekBar sb) {
					}

					public void onStopTrackingTouch(SeekBar sb) {
					}
				});

		// EV button
		evButton = (Button) findViewById(R.id.ev_btn);
		evButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				cycleExposure();
			}
		});

		// Flash button
		flashButton = (Button) findViewById(R.id.flash_btn);
		flashButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				updateFlashMode();
			}
		});

		// Capture button
		captureButton = findViewById(R.id.capture_btn);
		captureButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				Log.i("CameraView", "Capture button clicked");
				advanceState();
			}
		});

		flashView = findViewById(R.id.flash);
		flashView.setVisibility(GONE);

		// Create a sensor listener for rotating the camera
		SensorManager sm = (SensorManager) getActivity().getSystemService(
				Context.SENSOR_SERVICE);
		Sensor accelerometer = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		sensorListener = new SensorEventListener() {
			public void onSensorChanged(SensorEvent event) {
				
				if (camera != null && !frontFacing) {

					Parameters camParams = camera.getParameters();

					int degrees;
					// the activity always requests landscape
					switch (getActivity().getRequestedOrientation()) {
					case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
						degrees = 90;
						break;
					case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
					default:
						degrees = 0;
						break;
					}

					// Devices that report metering areas get the complementary angle, so 90
					// becomes 90 and 0 becomes 180.
					if (camParams.getMaxNumMeteringAreas() > 0) {
						degrees = 180 - degrees;
					}

					pictureRotation = degrees;

					if (previewRotation == degrees)
						return;

					try {

						camera.setDisplayOrientation(getCameraDisplayRotation());

						previewRotation = degrees;
					} catch (RuntimeException e) {
						Log.e("CameraView", "Preview rotation unsupported", e);
					}
					
				}

			}

			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}
		};

		sm.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);

		
	}

	/**
	 * The flash and EV buttons
	 */
	private Button flashButton;
	private Button evButton;
	private View flashView;

	/**
	 * The zoom bar attached to the camera view
	 */
	SeekBar zoomBar;

	/**
	 * The capture button
	 */
	private final View captureButton;

	/**
	 * Move the camera into a different state
	 */
	public void advanceState() {
		// ReadyForPreview starts the preview, and ReadyForPicture starts a capture. Any other
		// state, such as a capture already under way, is ignored.
		synchronized(state) {
			switch (state) {
			case ECameraReadyForPreview:
				// Once the camera gets the ready signal, start the preview
				Log.i("CameraView", "Enabling preview");
				camera.startPreview();
				// Ready for taking pictures
				state = CameraState.ECameraReadyForPicture;
				break;
			case ECameraReadyForPicture:
				Log.i("CameraView", "Preparing for picture");
				state = CameraState.ECameraPreparingForPicture;
				setButtonsEnabled(false);
				setContinousAutoFocusEnabled(false);
				Log.i("CameraView", "Cancelling old focus");
				camera.cancelAutoFocus();
				focusing = false;
				// Call the camera to take a picture
				postDelayed(new Runnable() {
					public void run() {
						takePicture();
					}
				}, 500);
				break;
			default:
				Log.i("CameraView", "Unknown camera state " + state);
			}
		}
	}

	/**
	 * Auto focus if we haven't done it too recently. This should always be
	 * called from the UI thread.
	 */
	final void tryAutoFocus() {
		synchronized (state) {
		// Check that the camera is open
		Date now = new Date();
		if (state != CameraState.ECameraNotReady && !focusing
				&& (now.getTime() - lastFocusTime.getTime() >= 3000)) {
			focusing = true;
			lastFocusTime = now;

			// Queue up the auto-complete
			camera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {

					focusing = false;

				}

			});
			postDelayed(new Runnable() {
				public void run() {
					// Repeats only for a front-facing camera with continuous autofocus on.
					if (frontFacing && isContinousAutoFocusEnabled())
						tryAutoFocus();
				}
			}, 1000);

		}
		}
	}

	/**
	 * Actually take the picture
	 */
	final void takePicture() {
		if (state == CameraState.ECameraPreparingForPicture) {
			// Lock out future frames
			state = CameraState.ECameraNotReady;
			camera.takePicture(new Camera.ShutterCallback() {
				public void onShutter() {
					// show the flash overlay as shutter feedback
					flashView.setVisibility(View.VISIBLE);
				}
			}, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera cam) {
					// raw data is not used
				}
			}, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera cam) {
					// postview data is not used
				}
			}, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera cam) {
					flashView.setVisibility(View.GONE);
					// The preview is not restarted here, so another capture needs advanceState to
					// start it again.
					state = CameraState.ECameraReadyForPreview;
					setContinousAutoFocusEnabled(true);

					if (data != null && data.length > 0) {

						// downsample the picture to about the display size
						Display display = getActivity().getWindowManager().getDefaultDisplay();
						// Uses the longer display side. For example, a 3264-wide picture with a
						// 1280 screen gives 3, since 3264/3 rounds to 1088.
						int downsample = computeDownsample(Math.max(display.getWidth(), display.getHeight()));
						BitmapFactory.Options opts = new BitmapFactory.Options();
						opts.inPurgeable = true;
						opts.inInputShareable = true;
						opts.inSampleSize = downsample;
						final Bitmap bitmap = BitmapFactory.decodeByteArray(
								data, 0, data.length, opts);

						// We don't need the jpg data anymore
						data = null;
						System.gc();

						if (listener != null) {

							listener.onPictureReady(bitmap);
						} else {
							Log.wtf("CameraView", "onPictureTaken" + " "
									+ listener);
							showError();
						}

					} else {
						showError();
					}

				}
			});
		}
	}

	/**
	 * Enable or disable button
	 * 
	 * @param enable
	 */
	final void setButtonsEnabled(Boolean enable) {
		zoomBar.setEnabled(enable);
		captureButton.setEnabled(enable);
		evButton.setEnabled(enable);
		flashButton.setEnabled(enable);
	}

	/**
	 * Computes the sample size that brings the picture's bigger side down to
	 * the given size
	 * 
	 * @param outputSize
	 *            Maximum allowed dimension.
	 * @return Number to use for inSampleSize
	 */
	private int computeDownsample(int outputSize) {
		int ret = 1; // no scaling
		// Get the maximum size of the picture
		Camera.Size size = camera.getParameters().getPictureSize();
		if (size != null) {
			// Get the bigger of the two dimensions
			int maxSize = (size.width > size.height ? size.width : size.height);
			// Keep increasing the divisor until we're roughly what we need
			for (ret = 1; Math.round(maxSize / (float) ret) > outputSize; ret++)
				/* empty */;
		}
		return ret;
	}

	/**
	 * Given a collection of supported values and an array of ideal values in
	 * order of decreasing preference, pick the most-preferred one.
	 */
	private static Integer pickFirstSupportedInt(
			Collection<Integer> supportedValues,
			Integer... idealValues) {
		Log.i("CameraView", "Supported values: " + supportedValues);
		if (supportedValues != null)
			for (Integer u : idealValues)
				if (supportedValues.contains(u)) {
					Log.i("CameraView", "Settable value: " + u);
					return u;
				}
		Log.i("CameraView", "Settable value: null");
		return null;
	}

	/**
	 * Given a collection of supported values and an array of ideal values in
	 * order of decreasing preference, pick the most-preferred one.
	 */
	private static String pickFirstSupportedString(
			Collection<String> supportedValues, String... idealValues) {
		Log.i("CameraView", "Supported values: " + supportedValues);
		if (supportedValues != null)
			for (String u : idealValues)
				if (supportedValues.contains(u)) {
					Log.i("CameraView", "Settable value: " + u);
					return u;
				}
		Log.i("CameraView", "Settable value: null");
		return null;
	}

	/**
	 * Sets the zoom as a fraction of the maximum zoom
	 * 
	 * @param zoom
	 */
	protected void setZoom(float zoom) {
		if (camera != null && camera.getParameters().isZoomSupported()) {
			// Update the parameters appropriately
			Parameters parameters = camera.getParameters();
			parameters.setZoom((int) (parameters.getMaxZoom() * zoom));
			try {
				camera.setParameters(parameters);
			} catch (RuntimeException e) {
				// A rejected value leaves the zoom as it was.
				Log.e("CameraView", "Zoom unsupported " + zoom, e);
			}
		}
	}

	protected void cycleExposure() {
		if (camera != null) {
			// Update the parameters appropriately
			Parameters parameters = camera.getParameters();

			int exposure = parameters.getExposureCompensation() + 1;
			// Past the maximum it wraps to the minimum, so repeated presses cycle through the
			// whole range.
			if (exposure > parameters.getMaxExposureCompensation())
				exposure = parameters.getMinExposureCompensation();
			parameters.setExposureCompensation(exposure);
			camera.setParameters(parameters);
			evButton.setText("EV "
					+ (exposure > 0 ? "+" : "")
					+ String.format("%.1f",
							exposure * parameters.getExposureCompensationStep()));
			// The button stays usable only when the exposure range spans both negative and
			// positive values.
			evButton.setEnabled(parameters.getMinExposureCompensation() < 0
					&& parameters.getMaxExposureCompensation() > 0);
		}
	}

	/**
	 * Turns off the button if flash is not supported. Otherwise it lets the
	 * user cycle between auto, on and off.
	 */
	protected void updateFlashMode() {
		if (camera != null) {
			Parameters parameters = camera.getParameters();

			if (parameters.getSupportedFlashModes() == null) {
				flashButton.setText("NO FLASH");
				flashButton.setEnabled(false);
			} else {
				try {
					String flashMode = parameters.getFlashMode();
					// Cycles auto, then on, then off, then back to auto. Any other current mode is
					// left unchanged.
					if (TextUtils.equals(flashMode, Parameters.FLASH_MODE_AUTO)) { // auto -> on
						parameters.setFlashMode(Parameters.FLASH_MODE_ON);
						camera.setParameters(parameters);
						flashButton.setText("FLASH");
					} else if (TextUtils.equals(flashMode, // on -> off
							Parameters.FLASH_MODE_ON)) {
						parameters.setFlashMode(Parameters.FLASH_MODE_OFF);
						camera.setParameters(parameters);
						flashButton.setText("NO FLASH");
					} else if (TextUtils.equals(flashMode, // off -> auto
							Parameters.FLASH_MODE_OFF)) {
						parameters.setFlashMode(Parameters.FLASH_MODE_AUTO);
						camera.setParameters(parameters);
						flashButton.setText("AUTO");
					}
				} catch (Exception e) {
					Log.e("FLASH", " " + e.toString());
				}

			}
		}
	}

	private CameraActivity activity;
	private SensorEventListener sensorListener;

	final CameraActivity getActivity() {
		return activity;
	}

	/**
	 * Quickly set the content view without reconstructing everything else
	 * 
	 * @param content
	 *            the view to set active
	 */
	private void setContent(View content) {

		
		removeAllViews();
		addView(content);
	}

	final int getCameraDisplayRotation()
	{
	     Camera.CameraInfo info = new Camera.CameraInfo();
	     Camera.getCameraInfo(this.cameraId, info);
		 this.cameraOrientation = info.orientation;
	     int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();

	     int degrees = 0;
		 switch (rotation) {
			 case Surface.ROTATION_0: degrees = 0; break;
			 case Surface.ROTATION_90: degrees = 90; break;
			 case Surface.ROTATION_180: degrees = 180; break;
			 case Surface.ROTATION_270: degrees = 270; break;
		 }

		int result = 0;

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			frontFacing = true;
			// The front camera is mirrored, so the angle is negated. For example, orientation 270
			// at rotation 0 gives 90.
			result = (360 - (degrees + cameraOrientation) % 360) % 360;
		} else {
			frontFacing = false;
			// Back camera example: orientation 90 at rotation 90 gives 0.
			result = (cameraOrientation - degrees + 360) % 360;
		}

		Log.i("CameraView", "Setting " +  (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT? "front": "back") + " Camera Display rotated:" + result + " for screen rotated:" + rotation + " and camera orientation:" + info.orientation);

		return result;
	}

	final Camera openCamera() {

		Camera camera = null;

		int nCamerasCount = Camera.getNumberOfCameras();
		if (nCamerasCount == 0) {
			Log.w("CameraView", "No cameras!");
			camera = null;
		} else {
			findCameraId(nCamerasCount);
			// This is always true after findCameraId, which resets an out-of-range id to 0.
			if (cameraId < nCamerasCount) {
				Log.i("CameraView", "Opening camera #" + cameraId);
				camera = Camera.open(cameraId);
			} else {
				Log.i("CameraView", "No camera facing back; returning camera 0");
				camera = Camera.open(0);
			}
		}
		return camera;
	}

	final void releaseCamera() {
		synchronized (state) {
			// An open camera is released in any state, also while a capture is in flight or when
			// setting the preview display failed.
			if (camera != null) {
				camera.stopPreview();
				camera.release();
			}
			state = CameraState.ECameraNotReady;
		}
	}

	public int findCameraId(int cameras) {

		// The search runs only when cameraId is -1. The field defaults to 0, so as shown camera 0
		// is used.
		if (cameraId == -1) {
			while (cameraId < cameras) {
				Camera.CameraInfo ci = new Camera.CameraInfo();
				Camera.getCameraInfo(cameraId, ci);
				if (ci.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
					break;
				cameraId++;
			}
			if (cameraId < cameras) {
				Log.i("CameraView", "Opening camera #" + cameraId);
			} else {
				Log.i("CameraView", "No camera facing back; returning camera 0");
				cameraId = 0;
			}
		}
		return cameraId;
	}

	private boolean continuousAutoFocus;

	public boolean isContinousAutoFocusEnabled() {
		return continuousAutoFocus;
	}

	public void setContinousAutoFocusEnabled(boolean enabled) {
		continuousAutoFocus = enabled;
	}

	public void release() {
		setContinousAutoFocusEnabled(false);
		if (surfaceView != null)
			surfaceView.getHolder().removeCallback(
					surfaceCallback);
		
		if (sensorListener != null) {
			SensorManager sm = (SensorManager) getActivity().getSystemService(
					Context.SENSOR_SERVICE);
			sm.unregisterListener(sensorListener);
		}
		
		sensorListener = null;
		
		try {
			getActivity().unregisterReceiver(screenOffReceiver);
		} catch (Exception e) {
			
		}
		
		if (camera != null) {
			releaseCamera();
			camera = null;
		}

	}

	/**
	 * Configure camera's parameters
	 */
	protected Camera.Parameters configureParameters() {
		// Configure the camera
		if (camera == null)
			return null;
		Camera.Parameters parameters = camera.getParameters();
		Display display = getActivity().getWindowManager().getDefaultDisplay();
		Point screenSize = new Point(display.getWidth(),
						display.getHeight());
		
		// lookup for the largest 4:3 picture not wider than 2048
		Camera.Size bestSize = parameters.getPictureSize();
		if (bestSize == null) {
			return null;
		}
		// Zeroing the current size makes it the baseline, so any acceptable supported size
		// replaces it. The loop keeps the widest 4:3 size up to 2048 wide.
		bestSize.width=0;
		bestSize.height=0;
		List<Camera.Size> sizes = parameters.getSupportedPictureSizes();
		for (Camera.Size size: sizes) {
			boolean acceptableOrientation = Math.abs(((float)size.width/(float)size.height)-1.33333f)<0.1f;
			// If no size matches, the width stays 0 and setPictureSize fails inside the try below.
			if (acceptableOrientation && size.width>bestSize.width && size.width<=2048) {
				bestSize = size;
			}
		}
		Log.d("CameraView","selected picture size is " + bestSize.width + "x" + bestSize.height);

		// the largest preview size with the screen's aspect ratio
		Camera.Size bestPreviewSize = parameters.getPreviewSize();
		bestPreviewSize.height=0;
		bestPreviewSize.width=0;
		float screenSizeRatio = (float)screenSize.x/(float)screenSize.y;
		List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
		for (Camera.Size size : previewSizes) {
			float pictureRatio = (float)bestSize.width/(float)bestSize.height;
			boolean acceptableOrientation = Math.abs(screenSizeRatio-(float)size.width/(float)size.height)<0.1f;
			if (acceptableOrientation && size.width>bestPreviewSize.width) {
				bestPreviewSize = size;
			}
		}
		
		Log.d("CameraView","optimal preview size is " + bestPreviewSize.width + "x" + bestPreviewSize.height);
	
		// Configure the camera's picture resolution and format
		parameters.setPictureFormat(pickFirstSupportedInt(parameters
				.getSupportedPictureFormats(), ImageFormat.JPEG));
		

		try {
			parameters.setPictureSize(bestSize.width, bestSize.height);
			parameters.setPreviewSize(bestPreviewSize.width, bestPreviewSize.height);
			camera.setParameters(parameters);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The parameters are read again so the layout uses the preview size the driver actually
		// accepted.
		parameters = camera.getParameters();
		Camera.Size previewSize = parameters.getPreviewSize();
		
		// scaling preview size
		View surfaceParent = (View) surfaceView.getParent(); // hack to manage the scaling by modifying the parent of the surfaceview
		
		Point screen = new Point(surfaceParent.getWidth(), surfaceParent.getHeight()); // available space
		Point preview = new Point(previewSize.width, previewSize.height); // preview size (incompatible with screen, so must be scaled)
		
		Point optimal = new Point(); // optimal preview layout must keep the ratio, must be <= screen size
		float screenRatio = (float)screen.x/(float)screen.y;
		float previewRatio = (float)preview.x/(float)preview.y;
		// Letterboxes the parent view to keep the preview's aspect ratio. For example, a 1280x720
		// area with a 4:3 preview gives 960x720.
		if (screenRatio>previewRatio) { // go to max height
			optimal.y = screen.y;
			optimal.x = (int) (screen.y*previewRatio);
		} else if (screenRatio<previewRatio) { // go to max width
			optimal.x = screen.x;
			optimal.y = (int) (screen.x/previewRatio);
		} else { // already on a ratio just need to match the screen
			optimal.x = screen.x;
			optimal.y = screen.y;
		}
		ViewGroup.LayoutParams layoutParams = surfaceParent.getLayoutParams();
		layoutParams.width = optimal.x;
		layoutParams.height = optimal.y;
		surfaceParent.setLayoutParams(layoutParams);
		return parameters;
	}

	public PictureCallback getListener() {
		return listener;
	}

	public void setListener(PictureCallback listener) {
		this.listener = listener;
	}

	/**
	 * Shows the camera error and disables the controls
	 */
	final void showError() {
		Toast.makeText(getActivity(), R.string.camera_error, Toast.LENGTH_SHORT).show();
		zoomBar.setEnabled(false);
		evButton.setEnabled(false);
		captureButton.setEnabled(false);
		flashButton.setEnabled(false);
	}
	
}
