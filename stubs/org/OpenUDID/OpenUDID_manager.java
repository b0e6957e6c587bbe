// Replacement for the OpenUDID library, which no registry serves: sync(Context) loads the id saved
// in the app's SharedPreferences, or makes a new random one and saves it.
package org.OpenUDID;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static final String PREFS = "openudid_prefs";
	private static final String KEY = "openudid";
	private static String openUDID;

	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(KEY, null);
		if (id == null) {
			id = Long.toHexString(new SecureRandom().nextLong());
			prefs.edit().putString(KEY, id).commit();
		}
		openUDID = id;
	}

	public static synchronized String getOpenUDID() {
		return openUDID;
	}
}
