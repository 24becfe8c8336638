package hoststubs;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera under Robolectric (registered in robolectric.properties).
 * Robolectric's camera shadow hands an empty JPEG to the three-callback takePicture and lacks the
 * four-callback one; here both call the shutter callback and hand the JPEG callback a plain frame
 * of the picture size that the camera's parameters give. The device has two cameras, as a phone
 * does: camera 0 facing back and camera 1 facing front.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	protected static int getNumberOfCameras() {
		return 2;
	}

	@Implementation
	protected static void getCameraInfo(int cameraId, Camera.CameraInfo info) {
		info.facing = cameraId == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
		info.orientation = cameraId == 0 ? 90 : 270;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		takePicture(shutter, raw, null, jpeg);
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback postview, Camera.PictureCallback jpeg) {
		if (shutter != null) {
			shutter.onShutter();
		}
		if (jpeg != null) {
			Camera.Size size = getParameters().getPictureSize();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			jpeg.onPictureTaken(out.toByteArray(), camera);
		}
	}
}
