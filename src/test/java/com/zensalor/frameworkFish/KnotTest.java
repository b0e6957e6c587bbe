/*
 * Checks Knot under Robolectric by constructing it on a resumed activity, as the Unity host does,
 * and reading its effects through shadows. Those effects are the latest toast, the application's
 * granted permissions, the build level and the messages recorded in UnityPlayer.messages. The
 * permission tests play the system's part. They read the request from the activity's
 * started-for-result intent and answer it with receiveResult.
 */
package com.zensalor.frameworkFish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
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
import android.os.Build;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

@RunWith(RobolectricTestRunner.class)
public class KnotTest {

	private static final String CAMERA = Manifest.permission.CAMERA;

	private Activity activity;
	private Knot knot;

	@Before
	public void createAsUnityDoes() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		knot = new Knot(activity);
		// UnityPlayer.messages is static, so without clearing it would carry messages from one
		// test into the next.
		UnityPlayer.messages.clear();
	}

	@Test
	public void showMessageShowsAToast() {
		knot.showMessage("Saved");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void testPermissionFollowsWhatTheAppHolds() {
		// The Robolectric application starts without CAMERA granted, so the answer is false until
		// the next line grants it.
		assertFalse(knot.testPermission(CAMERA));
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		assertTrue(knot.testPermission(CAMERA));
	}

	@Test
	public void getSDKVersionIsTheRunningLevel() {
		assertEquals(Build.VERSION.SDK_INT, knot.getSDKVersion());
	}

	@Test
	public void grantPermissionForAHeldPermissionSucceedsWithoutAsking() {
		shadowOf(activity.getApplication()).grantPermissions(CAMERA);
		// With the permission already held, the Success message arrives and no request activity is
		// started at all.
		knot.grantPermission(CAMERA, "Player");
		shadowOf(Looper.getMainLooper()).idle();
		// The text is "Success:" or "Fail:" followed by the permission name, sent to the
		// requestCallback method of the given game object.
		assertArrayEquals(new String[] { "Player", "requestCallback", "Success:" + CAMERA }, UnityPlayer.messages.get(0));
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
	}

	/**
	 * Drives one full request. grantPermission must send nothing yet and must start a request for
	 * CAMERA alone. The answer then carries the given result, and afterwards no fragment tagged
	 * "request" may remain in the activity.
	 */
	private void answerRequest(int result) {
		knot.grantPermission(CAMERA, "Player");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(UnityPlayer.messages.isEmpty());
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertArrayEquals(new String[] { CAMERA }, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		Intent answer = new Intent();
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { CAMERA });
		answer.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, answer);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(activity.getFragmentManager().findFragmentByTag("request"));
	}

	@Test
	public void grantPermissionAsksAndSendsTheAnswer() {
		// Both outcomes run on the same Knot and activity, so the second request also proves the
		// first left nothing behind. The messages are cleared in between so index 0 is the new
		// answer.
		answerRequest(PackageManager.PERMISSION_GRANTED);
		assertArrayEquals(new String[] { "Player", "requestCallback", "Success:" + CAMERA }, UnityPlayer.messages.get(0));
		UnityPlayer.messages.clear();
		answerRequest(PackageManager.PERMISSION_DENIED);
		assertArrayEquals(new String[] { "Player", "requestCallback", "Fail:" + CAMERA }, UnityPlayer.messages.get(0));
	}
}
