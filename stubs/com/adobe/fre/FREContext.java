// Stand-in for the Adobe AIR runtime's Java API (the host brings the real one; not packaged).
// setActivity and events are the host's side: it hands the activity in and reads the status events.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FREContext {

	/** Each dispatched status event as {code, level}, in order. */
	public final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());

	private Activity activity;

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * In this stub the event is only recorded; the runtime delivers it to ActionScript.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		events.add(new String[] { code, level });
	}
}
