/*
 * Robolectric tests that drive GalleryFragment inside a started Main activity the way a game
 * script would. A capture or pick call starts an intent, the test answers it through the shadow
 * activity, and then it checks the last message sent to Unity, read from the log tag "Unity".
 * Camera apps are faked through the shadow package manager, and gallery content through the shadow
 * content resolver. Images are real JPEGs with an EXIF orientation, so the tests can check the
 * stored file's size and type.
 */
package nl.zalsatec.nativeplugins.gallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import nl.zalsatec.plugin.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/**
 * Native graphics makes Bitmap.compress write real JPEG bytes and BitmapFactory report real sizes,
 * which the size checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryFragmentTest {

	/**
	 * Every expected message starts with this game object and the space that UnitySendMessage's
	 * log puts after it, followed by the handler name, a space and the path.
	 */
	private static final String MESSAGE = "Scripts/Managers ";
	/**
	 * The URI the simulated gallery app returns; pick registers its content for each test.
	 */
	private static final Uri PICKED = Uri.parse("content://media/external/file/7");

	private Main main;

	@Before
	public void start() throws Exception {
		// FileProvider keeps the paths of the first test's files folder in a static cache.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The cache field is private, so reflection must open it before it can be read.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();

		// setup() takes the activity through create, start and resume, so its fragment manager is
		// ready for init().
		main = Robolectric.buildActivity(Main.class).setup().get();
		GalleryFragment.init();
		// Running pending main-thread work attaches the fragment before a test calls it, which
		// initAddsFragmentToUnityActivity relies on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns the newest UnitySendMessage; at least one message must have been sent, or get(-1)
	 * throws.
	 */
	private static String lastMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		return logs.get(logs.size() - 1).msg;
	}

	/**
	 * Gives the absolute path under the activity's files directory, which is the form that
	 * messages report; for example, "images/image.jpg" becomes filesDir plus "/images/image.jpg".
	 */
	private String stored(String path) {
		return new File(main.getFilesDir(), path).getPath();
	}

	/**
	 * Declares the camera feature and registers one camera activity for each given action, so
	 * intents with that action resolve. With no actions, only the feature is set.
	 */
	private void installCamera(String... actions) {
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		for (String action : actions) {
			ResolveInfo camera = new ResolveInfo();
			camera.activityInfo = new ActivityInfo();
			camera.activityInfo.packageName = "com.example.camera";
			camera.activityInfo.name = "Capture";
			shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(action), camera);
		}
	}

	/**
	 * Writes a blank bitmap of the given size as a JPEG at quality 90, then adds the orientation
	 * tag. The same cache file is reused on each call, and its bytes are returned.
	 */
	private byte[] jpeg(int width, int height, int orientation) throws Exception {
		File file = new File(main.getCacheDir(), "picked.jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The orientation goes in afterwards because Bitmap.compress writes no EXIF orientation;
		// saveAttributes rewrites the file.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return Files.readAllBytes(file.toPath());
	}

	/** The gallery app answers the started pick intent with a content URI to the given bytes. */
	private void pick(byte[] bytes) {
		// Takes the pick request off the started-activity queue and requires it to be a
		// GET_CONTENT intent.
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		// With null, the URI gets no registered content, which is the unreadable case that
		// unreadablePickSendsEmptyPath uses.
		if (bytes != null) {
			shadowOf(main.getContentResolver()).registerInputStreamSupplier(PICKED, () -> new ByteArrayInputStream(bytes));
		}
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().setData(PICKED));
	}

	@Test
	public void initAddsFragmentToUnityActivity() {
		assertSame(GalleryFragment.instance, main.getFragmentManager().findFragmentByTag("gallery_fragment"));
		assertTrue(GalleryFragment.instance.isAdded());
	}

	@Test
	public void takePictureStoresScaledJpegAndSendsPath() throws Exception {
		installCamera(MediaStore.ACTION_IMAGE_CAPTURE);
		GalleryFragment.instance.takePicture();
		Intent capture = shadowOf(main).getNextStartedActivity();
		Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals("content://nl.gallevia.hhb.galleryprovider/images/image.jpg", output.toString());
		// Plays the camera app by writing the photo through the content resolver to the URI the
		// fragment supplied.
		try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
			out.write(jpeg(400, 300, ExifInterface.ORIENTATION_NORMAL));
		}
		// The camera returns no data intent, so the result must come from the file written at the
		// output URI.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

		assertEquals(MESSAGE + "HandleImagePathReceived " + stored("images/image.jpg"), lastMessage());
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stored("images/image.jpg"), options);
		assertEquals("image/jpeg", options.outMimeType);
		// A 400x300 photo is stored at 2048x1536: 2048 / 400 = 5.12, and 300 × 5.12 = 1536, so the
		// 4:3 ratio holds.
		assertEquals(2048, options.outWidth);
		assertEquals(1536, options.outHeight);
	}

	@Test
	public void takeVideoSendsPath() {
		installCamera(MediaStore.ACTION_VIDEO_CAPTURE);
		GalleryFragment.instance.takeVideo();
		Intent capture = shadowOf(main).getNextStartedActivity();
		assertEquals("content://nl.gallevia.hhb.galleryprovider/videos/video.mp4",
				capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString());
		// Nothing is written to the output URI; only the reported path is checked.
		shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(MESSAGE + "HandleVideoPathReceived " + stored("videos/video.mp4"), lastMessage());
	}

	@Test
	public void galleryImageIsStoredUpright() throws Exception {
		GalleryFragment.instance.getImageFromGallery();
		pick(jpeg(400, 300, ExifInterface.ORIENTATION_ROTATE_90));

		assertEquals(MESSAGE + "HandleImageGalleryPathReceived " + stored("images/image.jpg"), lastMessage());
		Bitmap image = BitmapFactory.decodeFile(stored("images/image.jpg"));
		// The 400x300 image tagged ROTATE_90 becomes 300x400 upright. Scaling by 5.12 then gives
		// 1536x2048, so the rotation was applied to the pixels.
		assertEquals(1536, image.getWidth());
		assertEquals(2048, image.getHeight());
	}

	@Test
	public void galleryVideoIsCopiedAndItsPathSent() throws Exception {
		byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
		GalleryFragment.instance.getVideoFromGallery();
		pick(video);

		assertEquals(MESSAGE + "HandleVideoGalleryPathReceived " + stored("videos/video.mp4"), lastMessage());
		// The picked bytes must reach the stored file unchanged.
		assertArrayEquals(video, Files.readAllBytes(new File(stored("videos/video.mp4")).toPath()));
	}

	@Test
	public void captureWithoutCameraOrAppSendsEmptyPathAtOnce() {
		// Neither the camera feature nor a camera app is present, so the empty path is sent
		// without starting anything.
		GalleryFragment.instance.takePicture();
		assertEquals(MESSAGE + "HandleImagePathReceived ", lastMessage());
		// Sets the feature but registers no app, so video capture still finds no handler.
		installCamera();
		GalleryFragment.instance.takeVideo();
		assertEquals(MESSAGE + "HandleVideoPathReceived ", lastMessage());
		// Confirms that neither call started an activity.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void cancelSendsEmptyPathToEachHandler() {
		installCamera(MediaStore.ACTION_IMAGE_CAPTURE, MediaStore.ACTION_VIDEO_CAPTURE);
		GalleryFragment gallery = GalleryFragment.instance;
		// Calls and handler names are paired by index. The gallery calls start their intent with
		// no installed app, as the pick tests show.
		Runnable[] calls = {gallery::takePicture, gallery::takeVideo, gallery::getImageFromGallery, gallery::getVideoFromGallery};
		String[] handlers = {"HandleImagePathReceived", "HandleVideoPathReceived", "HandleImageGalleryPathReceived", "HandleVideoGalleryPathReceived"};
		for (int i = 0; i < calls.length; i++) {
			calls[i].run();
			// A canceled result with null data must produce the handler name followed by an empty
			// path.
			shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			assertEquals(MESSAGE + handlers[i] + " ", lastMessage());
		}
	}

	@Test
	public void unreadablePickSendsEmptyPath() {
		GalleryFragment.instance.getImageFromGallery();
		// Each pick answers OK with a URI that cannot be read, and the empty path is expected.
		pick(null);
		assertEquals(MESSAGE + "HandleImageGalleryPathReceived ", lastMessage());
		GalleryFragment.instance.getVideoFromGallery();
		pick(null);
		assertEquals(MESSAGE + "HandleVideoGalleryPathReceived ", lastMessage());
	}
}
