package com.ixvozo.vault.media;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.ixvozo.vault.AVGWalletActivity;
import com.ixvozo.vault.R;
import com.ixvozo.vault.camera.CameraActivity;
import com.ixvozo.vault.file.chooser.FileBrowserView;
import com.ixvozo.vault.file.chooser.FileChooseActivity;
import com.ixvozo.vault.images.AsyncImageLoader;
import com.ixvozo.vault.images.ImagePreviewActivity;
import com.ixvozo.vault.images.edit.CropImage;

import hoststubs.CameraShadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaJobsTest {
	/**
	 * A one-element array, so the delivery lambdas can store the image.
	 */
	private final Bitmap[] delivered = new Bitmap[1];
	/**
	 * JUnit creates a new instance for each test, so each test gets a fresh host activity.
	 */
	private final AVGWalletActivity host = Robolectric.buildActivity(AVGWalletActivity.class).setup().get();

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the host started for a result, skipping others it may have started. */
	private Intent next(String className) {
		// Skips started activities until one whose intent mentions the class name. It fails with
		// NullPointerException when none is left.
		Intent i;
		do {
			i = shadowOf(host).getNextStartedActivity();
		} while (!i.toString().contains(className));
		return i;
	}

	/**
	 * Opens the screen with the host's own intent and presses the given button. It then hands the
	 * screen's result code back to the host, with no data.
	 */
	private void answer(Class<? extends Activity> type, Intent intent, int viewId) {
		Activity screen = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		screen.findViewById(viewId).performClick();
		assertTrue(screen.isFinishing());
		shadowOf(host).receiveResult(intent, shadowOf(screen).getResultCode(), null);
	}

	private static void writeJpeg(OutputStream os, Bitmap bitmap) throws Exception {
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, os);
		os.close();
	}

	@Test
	public void photoFromInAppCameraIsSizedCroppedAndDelivered() {
		host.takePhoto((image, uri) -> delivered[0] = image);
		Intent intent = next("CameraActivity");
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		SurfaceView surface = camera.findViewById(R.id.camera_surface);
		// Robolectric creates no real surface, so the callbacks are driven by hand with a 640x480
		// size.
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
			c.surfaceChanged(surface.getHolder(), 0, 640, 480);
		}
		camera.findViewById(R.id.capture_btn).performClick();
		// Gives the capture 600 ms of main-looper time to finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(camera.isFinishing());
		shadowOf(host).receiveResult(intent, Activity.RESULT_OK, null);
		answer(CropImage.class, next("CropImage"), android.R.id.button1);
		// down-sampled to the 470 px long side of the display, then saved uncropped
		assertEquals(400, delivered[0].getWidth());
		assertEquals(300, delivered[0].getHeight());
	}

	/** The device camera as a phone's: the JPEG of a capture comes later, so the capture stays in flight. */
	@Implements(Camera.class)
	public static class CameraInFlight extends CameraShadow {
		/**
		 * Static so the test can reach the shadow the activity used. The test clears it first
		 * because statics outlive a test.
		 */
		static CameraInFlight taking;

		/**
		 * Never calls any callback, so the capture never completes.
		 */
		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
			taking = this;
		}
	}

	@Test
	@Config(shadows = CameraInFlight.class)
	public void leavingTheInAppCameraDuringACaptureReleasesTheCamera() {
		CameraInFlight.taking = null;
		ActivityController<CameraActivity> screen = Robolectric.buildActivity(CameraActivity.class, new Intent(host, CameraActivity.class)).setup();
		SurfaceView surface = screen.get().findViewById(R.id.camera_surface);
		for (SurfaceHolder.Callback c : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			c.surfaceCreated(surface.getHolder());
			c.surfaceChanged(surface.getHolder(), 0, 640, 480);
		}
		screen.get().findViewById(R.id.capture_btn).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertNotNull(CameraInFlight.taking);
		// Tearing the screen down mid-capture must still release the camera.
		screen.pause().stop().destroy();
		assertTrue(CameraInFlight.taking.isReleased());
	}

	private static void writeRotatedJpeg(File file) throws Exception {
		// A 1600x1200 landscape picture whose EXIF says rotate 90, so upright it is 1200x1600.
		writeJpeg(new FileOutputStream(file), Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888));
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
	}

	@Test
	public void vendorCameraPictureIsRotatedAndSizedAndAMissingOneGivesNoResult() throws Exception {
		ReflectionHelpers.setStaticField(MediaFileUtils.class, "tempPicturePath", null); // per-process cache; each test has new dirs
		ResolveInfo camera = new ResolveInfo();
		camera.activityInfo = new ActivityInfo();
		camera.activityInfo.packageName = "com.android.camera";
		camera.activityInfo.name = "com.android.camera.Camera";
		// Registering a resolvable ACTION_IMAGE_CAPTURE activity makes the camera screen hand off
		// to it.
		shadowOf(host.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
		// The first round writes a picture and must answer OK. The second writes nothing and must
		// answer canceled, leaving the first picture to be checked below.
		for (boolean written : new boolean[] { true, false }) {
			CameraActivity screen = Robolectric.buildActivity(CameraActivity.class, new Intent(host, CameraActivity.class)).setup().get();
			Intent capture = shadowOf(screen).getNextStartedActivity();
			if (written) writeRotatedJpeg(new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
			shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
			assertEquals(written ? Activity.RESULT_OK : Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		}
		// halved until it fits the 320x470 display, then turned upright
		Bitmap saved = BitmapFactory.decodeFile(MediaFileUtils.getTempPicturePath(host));
		// 1600x1200 halves to 800x600, then 400x300, then 200x150, the first size within 320 wide.
		// Upright, that is 150x200.
		assertEquals(150, saved.getWidth());
		assertEquals(200, saved.getHeight());
	}

	@Test
	public void galleryPictureIsRotatedSizedApprovedAndDelivered() throws Exception {
		File picked = new File(host.getCacheDir(), "picked.jpg");
		writeRotatedJpeg(picked);
		host.pickImageFromGallery((image, uri) -> delivered[0] = image);
		shadowOf(host).receiveResult(next("CHOOSER"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// 1600x1200 is 1,920,000 pixels. One halving gives 800x600, which is 480,000, within
		// 640,000; upright, that is 600x800.
		answer(ImagePreviewActivity.class, next("ImagePreviewActivity"), R.id.nav_tick);
		// halved until within 800x800 pixels of area, then turned upright
		assertEquals(600, delivered[0].getWidth());
		assertEquals(800, delivered[0].getHeight());
		// a preview given no picture is reported, not shown empty
		assertTrue(Robolectric.buildActivity(ImagePreviewActivity.class, new Intent(host, ImagePreviewActivity.class)).setup().get().isFinishing());
		assertEquals(host.getString(R.string.image_preview_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void thumbnailKeepsAtLeastTheAskedSizeAndAGoneViewGetsNone() throws Exception {
		File picture = new File(host.getCacheDir(), "large.jpg");
		writeJpeg(new FileOutputStream(picture), Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888));
		Uri uri = Uri.fromFile(picture);
		// halved while both sides stay at or above 300
		Bitmap thumbnail = new AsyncImageLoader(300, 300, new ImageView(host), null).execute(uri).get();
		// 1000x800 halves once to 500x400. A second halving, to 250x200, would fall below 300.
		assertEquals(500, thumbnail.getWidth());
		assertEquals(400, thumbnail.getHeight());
		// the view's screen went away before the decode: nothing is decoded
		assertNull(new AsyncImageLoader(300, 300, null, null).execute(uri).get());
	}

	@Test
	public void sharedFileWhoseCachedCopyIsGoneEndsItsStream() throws Exception {
		boolean[] closed = { false };
		// Records close() so the test can see that the stream was ended.
		OutputStream pipe = new ByteArrayOutputStream() {
			@Override
			public void close() {
				closed[0] = true;
			}
		};
		// Built by reflection through its file, stream and context constructor, and run on the
		// test thread. With the cached copy missing it must still close the pipe so the reader
		// sees the end.
		Thread copy = ReflectionHelpers.callConstructor(
				Class.forName("com.ixvozo.vault.file.provider.DecryptingCopyThread").asSubclass(Thread.class),
				ClassParameter.from(File.class, new File(host.getCacheDir(), "tmp_share_gone.jpg")),
				ClassParameter.from(OutputStream.class, pipe), ClassParameter.from(Context.class, host));
		copy.run();
		assertTrue(closed[0]);
	}

	private CropImage crop(Bitmap picture, int maxEdge) throws Exception {
		// CropImage reads this name from the app's private files and writes its result back under
		// it.
		writeJpeg(host.openFileOutput("tmp_picture", Context.MODE_PRIVATE), picture);
		Intent intent = new Intent(host, CropImage.class).putExtra("image-path", "tmp_picture")
				.putExtra("aspectX", 0).putExtra("aspectY", 0).putExtra("scale", true).putExtra("max_edge_size", maxEdge)
				.putExtra("com.ixvozo.vault.confirmation_buttons", R.array.buttons_retake_save);
		CropImage screen = Robolectric.buildActivity(CropImage.class, intent).setup().get();
		idle();
		return screen;
	}

	@Test
	public void cropWritesTheDraggedRectangleWithinMaxEdge() throws Exception {
		Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		// The left half is red and the right half is blue.
		for (int x = 100; x < 200; x++) for (int y = 0; y < 100; y++) picture.setPixel(x, y, Color.BLUE);
		CropImage screen = crop(picture, 50);
		View view = ((ViewGroup) screen.getContentView()).getChildAt(0);
		// drag the left edge (picture x 0) to picture x 100
		float[] p = { 0, 50, 100, 50 };
		((ImageView) view).getImageMatrix().mapPoints(p);
		// The points were mapped from picture to view coordinates through the image matrix.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 1, MotionEvent.ACTION_MOVE, p[2], p[3], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 2, MotionEvent.ACTION_UP, p[2], p[3], 0));
		screen.findViewById(android.R.id.button1).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		Bitmap out = BitmapFactory.decodeStream(host.openFileInput("tmp_picture"));
		// The crop runs from x 100 to 200 at full height, so it is 100x100, scaled down to the
		// 50-pixel max edge.
		assertEquals(50, out.getWidth());
		assertEquals(50, out.getHeight());
		int left = out.getPixel(2, 25); // the red half is cut off
		assertTrue(Color.blue(left) > 200 && Color.red(left) < 60);
	}

	@Test
	public void retakeLeavesThePictureAndAnswersCanceled() throws Exception {
		CropImage screen = crop(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), 800);
		byte[] before = Files.readAllBytes(new File(host.getFilesDir(), "tmp_picture").toPath());
		// button2 is retake.
		screen.findViewById(android.R.id.button2).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
		assertArrayEquals(before, Files.readAllBytes(new File(host.getFilesDir(), "tmp_picture").toPath()));
		// an unreadable picture is reported, not shown empty
		Intent missing = new Intent(host, CropImage.class).putExtra("image-path", "no_such_picture");
		assertTrue(Robolectric.buildActivity(CropImage.class, missing).setup().get().isFinishing());
		assertEquals(host.getString(R.string.image_preview_failed), ShadowToast.getTextOfLatestToast());
	}

	/** The chooser opened at the external storage ext, whose sibling folders are the second storages. */
	private FileChooseActivity openChooser(File ext) {
		// The chooser finds second storages as siblings of the directory set here.
		ShadowEnvironment.setExternalStorageDirectory(ext.toPath());
		Intent intent = new Intent(host, FileChooseActivity.class).putExtra("path", ext.getPath());
		return Robolectric.buildActivity(FileChooseActivity.class, intent).setup().get();
	}

	@Test
	public void chooserClimbsOneFolderOnBackAlsoFromSecondStorageAndReturnsPickedFile() throws Exception {
		File base = Files.createTempDirectory("storage").toFile();
		// ext and sdcard are siblings under one temporary base.
		File ext = new File(base, "emulated"), sdcard = new File(base, "extsdcard");
		File file = new File(ext, "a/f.txt");
		new File(ext, "a/b").mkdirs();
		sdcard.mkdirs();
		file.createNewFile();
		FileChooseActivity chooser = openChooser(ext);
		FileBrowserView browser = (FileBrowserView) chooser.getContentView();
		ListView list = chooser.findViewById(R.id.files_list);
		// the root lists the second storage first, then "a"
		list.performItemClick(null, 1, 1);
		// Inside "a", the folder "b" is listed first.
		list.performItemClick(null, 0, 0);
		assertEquals(new File(ext, "a/b").getPath(), browser.getPath());
		// Back climbs one folder at a time.
		chooser.onBackPressed();
		assertEquals(new File(ext, "a").getPath(), browser.getPath());
		chooser.onBackPressed();
		assertEquals(ext.getPath(), browser.getPath());
		list.performItemClick(null, 0, 0);
		assertEquals(sdcard.getPath(), browser.getPath());
		// From the second storage, back returns to ext rather than to its parent, and at ext the
		// chooser stays open.
		chooser.onBackPressed();
		assertEquals(ext.getPath(), browser.getPath());
		assertFalse(chooser.isFinishing());
		// Opens "a", then picks f.txt, which is listed after the folder "b".
		list.performItemClick(null, 1, 1);
		list.performItemClick(null, 1, 1);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		assertEquals(file.getPath(), shadowOf(chooser).getResultIntent().getData().getPath());
	}

	@Test
	public void chooserOpensAndLeavesASecondStorageWhosePathIsNotLonger() throws Exception {
		// Second-storage names no longer than the external one: "sdcard" is shorter than
		// "emulated", and "sdcard1" is as long as "sdcard0".
		String[][] names = { { "emulated", "sdcard" }, { "sdcard0", "sdcard1" } };
		for (String[] name : names) {
			File base = Files.createTempDirectory("storage").toFile();
			File ext = new File(base, name[0]), sdcard = new File(base, name[1]);
			ext.mkdirs();
			sdcard.mkdirs();
			FileChooseActivity chooser = openChooser(ext);
			FileBrowserView browser = (FileBrowserView) chooser.getContentView();
			((ListView) chooser.findViewById(R.id.files_list)).performItemClick(null, 0, 0);
			assertEquals(sdcard.getPath(), browser.getPath());
			chooser.onBackPressed();
			assertEquals(ext.getPath(), browser.getPath());
			assertFalse(chooser.isFinishing());
		}
	}
}
