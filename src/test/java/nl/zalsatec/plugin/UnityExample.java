package nl.zalsatec.plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import nl.zalsatec.nativeplugins.gallery.GalleryFragment;
import nl.zalsatec.nativeplugins.permission.PermissionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.UncheckedIOException;

/**
 * The start: plays Unity's part under Robolectric. It starts Main, makes the calls that a game's
 * script makes, and prints what UnitySendMessage receives. The image file named by -Dimage stands
 * for the user's pick from the gallery. Started by the README's command, not by the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityExample {

	@Test
	public void run() {
		File picked = new File(System.getProperty("image", ""));
		if (!picked.isFile()) {
			throw new IllegalArgumentException("Name an image file: -Dimage=FILE");
		}
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		PermissionFragment.init();
		GalleryFragment.init();
		shadowOf(Looper.getMainLooper()).idle();

		// The script asks for the camera, and the user allows it in the system's dialog.
		PermissionFragment.instance.requestPermission(Manifest.permission.CAMERA);
		Intent dialog = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.CAMERA})
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));

		main.setFullScreen(true);
		shadowOf(Looper.getMainLooper()).idle();

		// The user picks the image in the gallery app, which hands back a content URI.
		GalleryFragment.instance.getImageFromGallery();
		Uri uri = Uri.parse("content://media/external/images/media/1");
		shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> {
			try {
				return new FileInputStream(picked);
			} catch (FileNotFoundException e) {
				throw new UncheckedIOException(e);
			}
		});
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));

		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			System.out.println("UnitySendMessage: " + item.msg);
		}
		File stored = new File(main.getFilesDir(), "images/image.jpg");
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stored.getPath(), options);
		System.out.println("Stored image: " + stored + ", " + options.outWidth + "x" + options.outHeight
				+ ", " + stored.length() + " bytes");
	}
}
