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
 * of the picture size that the camera's parameters give.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
	@RealObject
	private Camera camera;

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
