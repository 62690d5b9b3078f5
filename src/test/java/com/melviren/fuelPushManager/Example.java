/*
 * Drives MyService the way the game and Android would, printing one line of timer values per
 * simulated second so its behaviour can be watched rather than asserted. The timers from the
 * "timers" property are stored first, then the service is created and started, and the main looper
 * is advanced one second at a time. Each notification is printed the first time it appears. The
 * optional stopAt and restartAt seconds set the static stop flag or destroy and recreate the
 * service.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.notification.StatusBarNotification;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

// Does what the game and Android do: mvn -q test -Dtest=Example -Dtimers=3000,2,5,1,4,6 -Dseconds=10
// (and -DstopAt=N, -DrestartAt=N); see the README.
@RunWith(RobolectricTestRunner.class)
public class Example {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MyServiceTest.installTarget(context);
		SharedPreferences prefs = MyServiceTest.prefs(context);
		// Values map to KEYS by position: a blank entry leaves that key as stored, an unset
		// property gives one blank entry, and a seventh value would index past KEYS and throw.
		String[] timers = System.getProperty("timers", "").split(",");
		for (int i = 0; i < timers.length; i++)
			if (!timers[i].isEmpty())
				prefs.edit().putInt(MyServiceTest.KEYS[i], Integer.parseInt(timers[i])).commit();
		ServiceController<MyService> controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posted notifications stay active across seconds, so this set keeps each one from being
		// printed again.
		Set<Notification> seen = new HashSet<Notification>();
		for (int second = 1; second <= Integer.getInteger("seconds", 10); second++) {
			MyServiceTest.tick(1);
			StringBuilder line = new StringBuilder("second " + second + ":");
			for (String key : MyServiceTest.KEYS)
				line.append(" " + key + "=" + prefs.getInt(key, 0));
			System.out.println(line + " stopped=" + shadowOf(controller.get()).isStoppedBySelf());
			for (StatusBarNotification posted : manager.getActiveNotifications()) {
				Notification note = posted.getNotification();
				if (seen.add(note))
					System.out.println("  notification " + posted.getId() + ": "
							+ note.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
							+ note.extras.getCharSequence(Notification.EXTRA_TEXT) + " / tap opens "
							+ shadowOf(note.contentIntent).getSavedIntent());
			}
			// The default of -1 never matches, because the loop counts from 1.
			if (second == Integer.getInteger("stopAt", -1)) {
				System.out.println("  the game sets MyService.StopService");
				MyService.StopService = true;
			}
			if (second == Integer.getInteger("restartAt", -1)) {
				System.out.println("  Android kills the service and creates it again");
				// The preferences and the seen set outlive the old instance, so the new service
				// carries on from the stored timers.
				controller.destroy();
				controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
			}
		}
	}
}
