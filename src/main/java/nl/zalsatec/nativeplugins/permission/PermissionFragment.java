/*
 * Checks and requests one Android runtime permission for Unity and reports the outcome as a
 * granted or denied message with an empty payload. init attaches a fragment with no view to
 * Unity's current activity, so the result of the system permission dialog comes back to this
 * fragment's onRequestPermissionsResult. requestPermission answers at once when the permission is
 * already held or the OS is below Marshmallow; otherwise the answer waits for the dialog result.
 */
package nl.zalsatec.nativeplugins.permission;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.unity3d.player.UnityPlayer;

public class PermissionFragment extends Fragment {

	public static PermissionFragment instance;

	private static final String TAG = "permission_fragment";

	private static final String UNITY_SCRIPT_LOCATION = "Scripts/Managers";

	private static final String UNITY_HANDLE_PERMISSION_GRANTED = "HandlePermissionGranted";
	private static final String UNITY_HANDLE_PERMISSION_DENIED = "HandlePermissionDenied";

	private static final int REQUEST_PERMISSION = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// retain this fragment to prevent recreation on rotation
		setRetainInstance(true);
	}

	public static void init() {
		instance = new PermissionFragment();
		UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
	}

	public boolean hasPermission(String permission) {
		return ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public void requestPermission(String permission) {
		if (hasPermission(permission)) {
			UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, UNITY_HANDLE_PERMISSION_GRANTED, "");
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, UNITY_HANDLE_PERMISSION_DENIED, "");
		} else {
			requestPermissions(new String[]{permission}, REQUEST_PERMISSION);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case REQUEST_PERMISSION:
				// Only the first grant result is checked, matching the single permission
				// requested. An empty array, as when the request is interrupted, counts as denied.
				UnityPlayer.UnitySendMessage(UNITY_SCRIPT_LOCATION, grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ? UNITY_HANDLE_PERMISSION_GRANTED : UNITY_HANDLE_PERMISSION_DENIED, "");
				break;
		}
	}
}
