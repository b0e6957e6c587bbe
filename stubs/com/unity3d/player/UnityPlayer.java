// Stand-in for Unity's Android player API (Unity brings the real one; not packaged).
// UnitySendMessage records each message, {gameObject, method, message} in order, and logs it.
package com.unity3d.player;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer {

	public static final List<String[]> messages = Collections.synchronizedList(new ArrayList<String[]>());

	public static void UnitySendMessage(String gameObject, String method, String message) {
		messages.add(new String[] { gameObject, method, message });
		Log.i("UnityPlayer", gameObject + "." + method + "(" + message + ")");
	}
}
