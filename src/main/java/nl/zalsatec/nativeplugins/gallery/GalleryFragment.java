/*
 * Lets a Unity game take a photo or video with the camera app, or pick one from the device
 * gallery, and sends the local file path back to Unity. init attaches one fragment with no view to
 * Unity's current activity. The public methods start a system activity with a request code, and
 * the result returns to onActivityResult. Results go to fixed files under the app's files
 * directory (images/image.jpg and videos/video.mp4), so each new result overwrites the last one.
 * Images are turned upright from their EXIF data, scaled so the longer side is 2048 pixels and
 * saved again as JPEG, and picked videos are copied into the video file. An empty string is sent
 * when a capture cannot start, is cancelled or fails.
 */
package nl.zalsatec.nativeplugins.gallery;

import android.app.Activity;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class GalleryFragment extends Fragment {

	/**
	 * Set by init. Callers reach the fragment through this field, so init must run before any
	 * capture or pick method.
	 */
	public static GalleryFragment instance;

	private static final String TAG = "gallery_fragment";

	/**
	 * UnitySendMessage sends to this GameObject name, and the four handler names below are methods
	 * on it, one for each kind of result.
	 */
	private static final String UNITY_SCRIPT_LOCATION = "Scripts/Managers";
	private static final String UNITY_HANDLE_CAMERA_IMAGE_RECEIVED = "HandleImagePathReceived";
	private static final String UNITY_HANDLE_GALLERY_IMAGE_RECEIVED = "HandleImageGalleryPathReceived";
	private static final String UNITY_HANDLE_CAMERA_VIDEO_RECEIVED = "HandleVideoPathReceived";
	private static final String UNITY_HANDLE_GALLERY_VIDEO_RECEIVED = "HandleVideoGalleryPathReceived";

	/**
	 * onActivityResult uses these request codes to tell which of the four flows a result belongs
	 * to, so they must stay distinct.
	 */
	private static final int REQUEST_IMAGE_CAPTURE = 1;
	private static final int REQUEST_VIDEO_CAPTURE = 2;
	private static final int REQUEST_IMAGE_GALLERY = 3;
	private static final int REQUEST_VIDEO_GALLERY = 4;


	private static final String IMAGE_FILE_NAME = "image.jpg";
	private static final String VIDEO_FILE_NAME = "video.mp4";

	private static final String IMAGES_PATH = "images";
	private static final String VIDEOS_PATH = "videos";

	/**
	 * Content URI of the file the camera app writes to. createMediaIntent sets it and
	 * onActivityResult reads it back, so it lives on the retained instance.
	 */
	private Uri fileUri;

	/**
	 * Appended to the package name to form the FileProvider authority, which must match the
	 * provider declared for the app.
	 */
	private static final String AUTHORITY_SUFFIX = ".galleryprovider";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retain this fragment to prevent recreation on rotation
		setRetainInstance(true);
	}

	/**
	 * Adds the fragment under TAG without a view, so its only job is to receive activity results.
	 * The commit is asynchronous, so the fragment is attached a little after this returns.
	 */
	public static void init() {
		instance = new GalleryFragment();
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
	}

	public void takePicture() {
		createMediaIntent(MediaStore.ACTION_IMAGE_CAPTURE, REQUEST_IMAGE_CAPTURE, IMAGES_PATH, IMAGE_FILE_NAME, UNITY_HANDLE_CAMERA_IMAGE_RECEIVED);
	}

	public void takeVideo() {
		createMediaIntent(MediaStore.ACTION_VIDEO_CAPTURE, REQUEST_VIDEO_CAPTURE, VIDEOS_PATH, VIDEO_FILE_NAME, UNITY_HANDLE_CAMERA_VIDEO_RECEIVED);
	}

	/**
	 * Starts the camera only when the device has a camera, some app handles the action and the
	 * target file exists; otherwise it falls through and sends Unity an empty path. The camera
	 * writes straight into the file through the FileProvider URI passed as EXTRA_OUTPUT.
	 */
	private void createMediaIntent(String action, int requestCode, String folderName, String fileName, String messageName) {

		if (UnityPlayer.currentActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Intent intent = new Intent(action);
			if (intent.resolveActivity(UnityPlayer.currentActivity.getPackageManager()) != null) {
				File file = getOrCreateFile(folderName, fileName);
				if (file != null) {
					fileUri = FileProvider.getUriForFile(UnityPlayer.currentActivity,
							UnityPlayer.currentActivity.getPackageName() + AUTHORITY_SUFFIX, file);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

					// On Lollipop and below, grant read/write access to the file
					// through the flags and ClipData.
					if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
						intent.setClipData(ClipData.newRawUri("", fileUri));
						intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}
					// The return skips the empty failure message below, because the real result
					// arrives later in onActivityResult.
					startActivityForResult(intent, requestCode);
					return;
				}
			}
		}
		// If the capture cannot be started, send empty message
		UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, messageName, "");
	}

	/**
	 * Returns the named file inside the given subfolder of the app's files directory, creating the
	 * folder and file when needed. An existing file is reused as it is, so callers overwrite it.
	 * Returns null when the folder cannot be made, the file cannot be created, or creation throws.
	 */
	private File getOrCreateFile(String dir, String name) {
		File file = null;
		File dirFile = new File(UnityPlayer.currentActivity.getFilesDir(), dir);
		if (dirFile.exists() || dirFile.mkdirs()) {
			try {
				file = new File(dirFile, name);
				if (!file.exists()) {
					if (!file.createNewFile()) {
						Log.d(TAG, "FAILED file: " + file.getAbsolutePath());
						return null;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		return file;
	}

	public void getImageFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
	}

	public void getVideoFromGallery() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("video/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_VIDEO_GALLERY);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		String result = "";
		// Camera and gallery images follow one path and both end up in images/image.jpg; only the
		// source and the Unity handler differ.
		if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_GALLERY) {

			String unityHandler = requestCode == REQUEST_IMAGE_CAPTURE ? UNITY_HANDLE_CAMERA_IMAGE_RECEIVED : UNITY_HANDLE_GALLERY_IMAGE_RECEIVED;
			File file = null;
			// Any other result code leaves the result as an empty string.
			if (resultCode == Activity.RESULT_OK) {
				file = getOrCreateFile(IMAGES_PATH, IMAGE_FILE_NAME);
				if (file == null) {
					UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, unityHandler, result);
					return;
				}

				Bitmap bitmap;
				int srcWidth;
				int srcHeight;
				try {
					Uri uri;
					// A captured photo is already in the file, while a picked image is decoded
					// from the content URI it came back with.
					if (requestCode == REQUEST_IMAGE_CAPTURE) {
						uri = fileUri;
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					} else {
						uri = data.getData();
						InputStream in = UnityPlayer.currentActivity.getContentResolver().openInputStream(uri);
						bitmap = BitmapFactory.decodeStream(in);
						in.close();
					}
					srcWidth = bitmap.getWidth();
					srcHeight = bitmap.getHeight();

					// EXIF data is read from the URI through a second stream, because decoding
					// used up the first one.
					InputStream exifIn = UnityPlayer.currentActivity.getContentResolver().openInputStream(uri);
					ExifInterface exif = new ExifInterface(exifIn);
					exifIn.close();
					// Defaults to normal orientation when the tag is missing. Mirrored
					// orientations also leave the angle at 0.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

					int angle = 0;
					switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_270:
							angle = 270;
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							angle = 180;
							break;
						case ExifInterface.ORIENTATION_ROTATE_90:
							angle = 90;
							break;
					}

					// A rotation of 90 or 270 swaps the sides, so the sizes are read again: a
					// 4000x3000 photo tagged ROTATE_90 becomes 3000x4000 before scaling.
					if (angle > 0) {
						Matrix matrix = new Matrix();
						matrix.postRotate(angle);
						bitmap = Bitmap.createBitmap(bitmap, 0, 0, srcWidth, srcHeight, matrix, true);
						srcWidth = bitmap.getWidth();
						srcHeight = bitmap.getHeight();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, unityHandler, result);
					return;
				}

				// Scales so the longer side becomes MAX_SIZE, which also enlarges smaller images.
				// For 3000x4000, heightRatio is 1.33, so the width is (int)(2048*0.75)=1536 and
				// the height 2048. For 1000x500 the width is 2048 and the height
				// (int)(2048/2)=1024, and a square takes the else branch at 2048x2048.
				float ratio = (float) srcWidth / srcHeight;

				// Scale to a size based on MAX_SIZE, keeping the aspect ratio
				int MAX_SIZE = 2048;
				int newWidth;
				int newHeight;

				float heightRatio = (float) srcHeight / srcWidth;
				if (heightRatio > 1f) {
					newWidth = (int) (MAX_SIZE * ratio);
					newHeight = MAX_SIZE;
				} else {
					newWidth = MAX_SIZE;
					newHeight = (int) (MAX_SIZE / ratio);
				}

				// Compresses at JPEG quality 40 in memory first, then the bytes replace the file's
				// contents, so a captured photo is overwritten by its processed copy.
				bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 40, bos);
				try {
					// createNewFile does nothing when the file exists, and the FileOutputStream
					// empties it before writing.
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(bos.toByteArray());
					fos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
					UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, unityHandler, result);
					return;
				}
			}
			// file is only read when the result was OK, and in that branch it is non-null.
			UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, unityHandler, resultCode == Activity.RESULT_OK ? file.getPath() : result);
		} else if (requestCode == REQUEST_VIDEO_CAPTURE) {
			// The camera has already written the video through fileUri, so only the file's path is
			// returned.
			if (resultCode == Activity.RESULT_OK) {
				result = getOrCreateFile(VIDEOS_PATH, VIDEO_FILE_NAME).getPath();
			}

			UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, UNITY_HANDLE_CAMERA_VIDEO_RECEIVED, result);
		} else if (requestCode == REQUEST_VIDEO_GALLERY) {
			if (resultCode == Activity.RESULT_OK) {
				// The picked video comes back as a content URI, so it is copied into
				// videos/video.mp4 and that path is returned.
				try {
					File file = getOrCreateFile(VIDEOS_PATH, VIDEO_FILE_NAME);
					InputStream in = UnityPlayer.currentActivity.getContentResolver().openInputStream(data.getData());
					FileOutputStream fos = new FileOutputStream(file);
					// Copies in 8 KB chunks until read returns -1 at the end of the stream. On any
					// exception the result stays empty, so Unity gets an empty path.
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						fos.write(buffer, 0, read);
					}
					fos.close();
					in.close();
					result = file.getPath();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, UNITY_HANDLE_GALLERY_VIDEO_RECEIVED, result);
		}
	}

	/**
	 * Reads the video's has-audio metadata and maps it to "yes" or "no"; a missing (null) value
	 * counts as "no".
	 */
	private String getHasAudio(String videoPath) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		mediaMetadataRetriever.setDataSource(videoPath);
		String hasAudio = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
		return hasAudio != null && hasAudio.equals("yes") ? "yes" : "no";
	}
}
