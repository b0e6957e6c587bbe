/*
 * Runs the notification round trip. scheduleNotification takes a title, a text and a delay in
 * seconds and sets an alarm. Firing that alarm delivers the broadcast that NotificationReceiver
 * turns into a notification. cancelNotification is then called with the same title. Robolectric's
 * alarm and notification shadows let each step be read back.
 */
package fabulous.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

	@Test
	public void scheduleFiresTheNotificationAndCancelRemovesBoth() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FREContext context = new Initializer().createContext("");
		context.setActivity(activity);
		context.getFunctions().get("init").call(context, new FREObject[0]);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));

		// Taken before the call as a lower bound: a 60 s delay must put the trigger at or after
		// before + 60000 ms.
		long before = System.currentTimeMillis();
		context.getFunctions().get("scheduleNotification").call(context, new FREObject[] {
				FREObject.newObject("Energy"), FREObject.newObject("Your energy is full"), FREObject.newObject(60) });
		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		// The 60 seconds become 60000 ms, used for both the delay and the repeat interval.
		assertEquals(60000, scheduled.get(0).getIntervalMs());
		assertTrue(scheduled.get(0).getTriggerAtMs() >= before + 60000);

		// Sending the alarm's PendingIntent delivers the broadcast. Idling the main looper then
		// runs onReceive, which posts under "Energy".hashCode().
		scheduled.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification shown = notifications.getNotification("Energy".hashCode());
		assertEquals("Energy", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your energy is full", shown.extras.getString(Notification.EXTRA_TEXT));

		// Cancelling by the same title removes both the alarm and the posted notification, so both
		// counts drop to 0.
		context.getFunctions().get("cancelNotification").call(context, new FREObject[] { FREObject.newObject("Energy") });
		assertEquals(0, alarms.getScheduledAlarms().size());
		assertEquals(0, notifications.size());
	}
}
