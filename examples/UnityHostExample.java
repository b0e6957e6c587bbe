/*
 * Acts as the Unity host in a Robolectric test: it builds an activity, constructs Knot on it and
 * calls showMessage, testPermission and getSDKVersion. For grantPermission it plays both the
 * system and the user. The permission request appears as an activity started for result. The
 * example reads the names that request asks for, grants them to the application and feeds back a
 * granted result. Knot's answer then appears in UnityPlayer.messages.
 */
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zensalor.frameworkFish.Knot;

/**
 * Does Unity's part: creates the plug-in with the current activity as Unity's C# code does and
 * calls its methods; the user grants the permission that it asks for.
 * Run with: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Knot knot = new Knot(activity);
		String camera = Manifest.permission.CAMERA;

		knot.showMessage("Hello from Unity");
		// Idling runs anything showMessage posted to the main looper, so the toast exists before
		// it is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("toast shown: " + ShadowToast.getTextOfLatestToast());
		System.out.println("testPermission(CAMERA) -> " + knot.testPermission(camera));
		System.out.println("getSDKVersion -> " + knot.getSDKVersion());

		knot.grantPermission(camera, "PermissionHandler");
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// The request intent lists the permissions under the platform's permission-request names
		// extra.
		String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		System.out.println("system asks the user for: " + String.join(", ", asked) + "; the user grants it");
		// Granting on the application is what makes the last testPermission return true. The
		// result intent only reports the answer.
		shadowOf(activity.getApplication()).grantPermissions(asked);
		Intent answer = new Intent();
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked);
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED });
		// Delivers the answer as the result for the request intent; the results array matches the
		// names index by index.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
		shadowOf(Looper.getMainLooper()).idle();
		// Each recorded message is {game object, method, text}; the list is static and is not
		// cleared here.
		for (String[] message : UnityPlayer.messages) {
			System.out.println("UnityPlayer received: " + message[0] + "." + message[1] + "(\"" + message[2] + "\")");
		}
		System.out.println("testPermission(CAMERA) -> " + knot.testPermission(camera));
	}
}
