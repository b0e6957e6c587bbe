/*
 * Bridges a Unity game to Android runtime permissions. grantPermission checks a permission and,
 * when it is not held on Android 6.0 or later, adds a temporary headless fragment that asks the
 * user and reports the answer. Every outcome ends in sendCallback, which calls the named Unity
 * object's requestCallback method with "Success:" or "Fail:" followed by the permission name. The
 * wrapped activity is shared by all methods and is used for toasts, permission checks and fragment
 * transactions.
 */
package com.zensalor.frameworkFish;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

public class Knot {

    /**
     * Result prefixes that sendCallback joins to the permission name with a colon.
     */
    public static final String SUCCESS = "Success";
    public static final String FAIL = "Fail";

    private Activity activity;

    public Knot(Activity activity) {
        this.activity = activity;
    }

    public void showMessage(final String message) {
        // Toasts must be shown on the UI thread, so the message is posted there and callers on
        // other threads can use this method.
        activity.runOnUiThread(
                new Runnable() {
                    public void run() {
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
        );
    }

    public boolean testPermission(String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    public void grantPermission(String permission, String callbackObjectName) {
        // Below API 23 permissions are granted at install time, so the request is reported as
        // successful without asking the user.
        if (getSDKVersion() < Build.VERSION_CODES.M) {
            sendCallback(callbackObjectName, true, permission);
        }
        else {
            try {
                if (testPermission(permission)) {
                    sendCallback(callbackObjectName, true, permission);
                }
                else {
                    final FragmentManager fragmentManager = activity.getFragmentManager();
                    // Headless fragment that requests the permission and removes itself once answered
                    Fragment fragment = new Fragment() {
                        @Override
                        public void onStart() {
                            super.onStart();
                            String[] permissions = { permission };
                            // The request is made in onStart, once the fragment is attached to the
                            // activity; request code 0 is the one matched in the result handler.
                            requestPermissions(permissions, 0);
                        }

                        @Override
                        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                            if (requestCode == 0) {
                                // An empty grantResults array, as when the request is interrupted,
                                // counts as a denial.
                                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                    sendCallback(callbackObjectName, true, permission);
                                }
                                else {
                                    sendCallback(callbackObjectName, false, permission);
                                }
                            }
                            // The fragment removes itself after any result, so each request leaves
                            // no fragment behind.
                            FragmentTransaction transaction = fragmentManager.beginTransaction();
                            transaction.remove(this);
                            transaction.commit();
                        }
                    };
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(fragment, "request");
                    transaction.commit();
                }
            } catch (Exception e) {
                // Any exception while checking or adding the fragment is reported as a failure, so
                // the caller still receives a callback.
                sendCallback(callbackObjectName, false, permission);
            }
        }
    }

    public int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }

    public void sendCallback(String objectName, boolean success, String permission) {
        // For example, a granted camera request sends "Success:android.permission.CAMERA".
        UnityPlayer.UnitySendMessage(objectName, "requestCallback", (success ? SUCCESS : FAIL) + ":" + permission);
    }
}
