/*
 * Robolectric tests of PermissionFragment in a started Main. requestPermission starts the system's
 * permission request intent, answer() replies as the device's dialog would, and the test reads the
 * granted or denied message sent to Unity. hasPermission is checked against the permissions
 * granted to the shadow application.
 */
package nl.zalsatec.nativeplugins.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import nl.zalsatec.plugin.Main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionFragmentTest {

	private static final String CAMERA = Manifest.permission.CAMERA;
	/**
	 * The trailing space shows that the message sent after the handler name is empty.
	 */
	private static final String GRANTED = "Scripts/Managers HandlePermissionGranted ";
	private static final String DENIED = "Scripts/Managers HandlePermissionDenied ";

	private Main main;

	@Before
	public void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		PermissionFragment.init();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String lastMessage() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		// Returns null when nothing has been logged, so a test can assert that no answer was sent
		// yet.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	/** Answers the system's permission dialog as the device does. */
	private void answer(int resultCode, int... grantResults) {
		// Takes the request off the queue and requires it to be the system's permission request.
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
		Intent data = null;
		// Only an OK answer carries the names and results; a canceled answer has no data, like an
		// interrupted dialog.
		if (resultCode == Activity.RESULT_OK) {
			data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{CAMERA})
					.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grantResults);
		}
		shadowOf(main).receiveResult(request, resultCode, data);
	}

	@Test
	public void initAddsFragmentToUnityActivity() {
		assertSame(PermissionFragment.instance, main.getFragmentManager().findFragmentByTag("permission_fragment"));
		assertTrue(PermissionFragment.instance.isAdded());
	}

	@Test
	public void hasPermissionTellsWhetherItIsHeld() {
		// The permission is not held until the shadow application grants it.
		assertFalse(PermissionFragment.instance.hasPermission(CAMERA));
		shadowOf(main.getApplication()).grantPermissions(CAMERA);
		assertTrue(PermissionFragment.instance.hasPermission(CAMERA));
	}

	@Test
	public void requestAnswersGrantedOrDeniedAsTheUserChooses() {
		PermissionFragment.instance.requestPermission(CAMERA);
		// Nothing is sent before the dialog is answered.
		assertNull(lastMessage());
		answer(Activity.RESULT_OK, PackageManager.PERMISSION_GRANTED);
		assertEquals(GRANTED, lastMessage());

		// The same fragment handles a second request, this time with a denial.
		PermissionFragment.instance.requestPermission(CAMERA);
		answer(Activity.RESULT_OK, PackageManager.PERMISSION_DENIED);
		assertEquals(DENIED, lastMessage());
	}

	@Test
	public void requestOfHeldPermissionIsGrantedAtOnce() {
		shadowOf(main.getApplication()).grantPermissions(CAMERA);
		PermissionFragment.instance.requestPermission(CAMERA);
		assertEquals(GRANTED, lastMessage());
		// A held permission is answered without starting the dialog.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void interruptedRequestWithEmptyAnswerIsDenied() {
		PermissionFragment.instance.requestPermission(CAMERA);
		answer(Activity.RESULT_CANCELED);
		// A canceled answer with no results counts as a denial.
		assertEquals(DENIED, lastMessage());
	}
}
