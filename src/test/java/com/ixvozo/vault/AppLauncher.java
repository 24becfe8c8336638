package com.ixvozo.vault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import avgserver.AccountServerStub;
import com.ixvozo.vault.cloudservice.gdrive.GoogleDriveService;
import drivestub.DriveStubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a device would: `mvn -B test -Dtest=AppLauncher`.
 * Robolectric creates the Application the manifest names; this launches the manifest's launcher
 * activity (and the screens it opens), prints the texts on screen and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	/** Launches the launcher activity, follows the screens it starts, and returns the one on top. */
	static Activity launch() throws Exception {
		// The stand-ins: the account server and Google Drive on loopback (the Dropbox stand-in SDK
		// keeps its app folder on disk).
		AccountServerStub.start(0);
		// Port 0 gives each server a free port. The Drive client is pointed at that server's URL.
		GoogleDriveService.rootUrl = DriveStubServer.start(0).rootUrl();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity top = null;
		// At most five screens are followed, so screens that keep starting each other cannot loop
		// forever. Following stops when nothing was started or the intent names no component.
		for (int i = 0; intent != null && intent.getComponent() != null && i < 5; i++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			top = Robolectric.buildActivity(cls, intent).setup().get();
			// Runs posted tasks, so activities started from them are picked up as the next intent.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(app).getNextStartedActivity();
		}
		// Null when the package has no launch intent.
		return top;
	}

	static void printTexts(View view) {
		// A TextView is never searched for children. Hidden or empty texts print nothing.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch();
		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getClass().getName());
		printTexts(root);
		// The root must already be laid out; createBitmap throws on a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/app-start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window picture: " + png.getAbsolutePath());
	}
}
