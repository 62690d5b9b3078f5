/*
 * Unit tests that pin down MyService's countdown through Robolectric. Each test writes the
 * starting timers to the shared preferences before the service is created and started, then
 * advances the main looper in one-second steps. It checks the values written back, the
 * notifications posted and whether the service stopped itself. installTarget, prefs, tick and KEYS
 * are shared with Example.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest {
	/**
	 * The order matches the timer arguments and the notification ids 1 to 6.
	 */
	static final String[] KEYS = { "TimeInMilis", "ReminderCallDuration", "healthTimer",
			"dailyLeaderBoardTimer", "weaklyLeaderBoardTimer", "MonthlyLeaderBoardTimer" };
	/**
	 * The icon the installed target is given; notifications are expected to carry it.
	 */
	static final int ICON = 0x7f020000;

	// The host's part: the target package installed with an icon and a launcher activity, as on a phone.
	static void installTarget(Context context) throws Exception {
		// The instance is built only to read PackageName; it is never created or started.
		String target = new MyService().PackageName;
		PackageInfo info = new PackageInfo();
		info.packageName = target;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = target;
		info.applicationInfo.icon = ICON;
		PackageManager pm = context.getPackageManager();
		shadowOf(pm).installPackage(info);
		// The tests expect a tap on a notification to open this launcher activity.
		ComponentName main = new ComponentName(target, target + ".Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, filter);
	}

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
	}

	ServiceController<MyService> controller;
	MyService service;

	/**
	 * Fewer than six values leave the remaining keys as stored, so start() with none restarts from
	 * what an earlier instance saved.
	 */
	void start(int... timers) {
		SharedPreferences.Editor editor = prefs(RuntimeEnvironment.getApplication()).edit();
		for (int i = 0; i < timers.length; i++)
			editor.putInt(KEYS[i], timers[i]);
		editor.commit();
		controller = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
		service = controller.get();
	}

	/**
	 * Each step advances the clock one second and runs whatever has fallen due by then.
	 */
	static void tick(int seconds) {
		for (int i = 0; i < seconds; i++)
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	void assertStored(int... timers) {
		for (int i = 0; i < KEYS.length; i++)
			assertEquals(KEYS[i], timers[i], prefs(service).getInt(KEYS[i], 99));
	}

	ShadowNotificationManager notes() {
		return shadowOf(service.getSystemService(NotificationManager.class));
	}

	@Test
	public void countsDownAndSaves() {
		start(5000, 6, 7, 8, 9, 10);
		tick(1);
		// Energy drops 1000 per tick, the other timers drop by one.
		assertStored(4000, 5, 6, 7, 8, 9);
	}

	@Test
	public void notifiesEachOnceOnTheTickItRunsOut() throws Exception {
		// The energy timer counts milliseconds, the others seconds; a stored 0 notifies on the first tick.
		start(2000, 0, 1, 3, 4, 5);
		installTarget(service);
		String[][] texts = {
				{ "Energy is Full", "Your Energy is now Full!!\nCome back and put the engine back in motion." },
				{ "Come Back!", "Guide the awaited Train to its destination" },
				{ "Your health is full", "Come Back! Enemies are taking over." },
				{ "Daily competition has ended", "Click to Claim Your Reward." },
				{ "Weekly competition has ended", "Click to Claim Your Rewards" },
				{ "Monthly competition has ended", "Click to Claim Your Rewards" } };
		// A stored n notifies on tick n+1: the 0 on tick 1, the 1 on tick 2, and 2000 after two
		// drops to 0 on tick 3.
		int[] order = { 2, 3, 1, 4, 5, 6 };
		for (int id : order) {
			tick(1);
			assertEquals(1, notes().size());
			Notification note = notes().getNotification(id);
			assertEquals(texts[id - 1][0], note.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
			assertEquals(texts[id - 1][1], note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
			assertEquals(ICON, note.icon);
			assertEquals(Notification.FLAG_AUTO_CANCEL, note.flags & Notification.FLAG_AUTO_CANCEL);
			assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, note.defaults);
			Intent tap = shadowOf(note.contentIntent).getSavedIntent();
			assertEquals(service.PackageName + ".Main", tap.getComponent().getClassName());
			// Clearing the notifications makes the size check on the next tick see only the new
			// one.
			service.getSystemService(NotificationManager.class).cancelAll();
		}
		// A seventh tick posts nothing, since each timer notifies once.
		tick(1);
		assertEquals(0, notes().size());
	}

	@Test
	public void stopsOnRequest() {
		start(5000, 5, 5, 5, 5, 5);
		tick(1);
		// The flag is static and is set from outside the service.
		MyService.StopService = true;
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// No further tick runs, so one that cleared the flag would count on from the stored zeros.
		MyService.StopService = false;
		tick(3);
		assertStored(0, 0, 0, 0, 0, 0);
		assertEquals(0, notes().size());
	}

	@Test
	public void stopsByItselfOnceAllHaveNotified() {
		start(0, 0, 0, 0, 0, 0);
		tick(1);
		assertEquals(6, notes().size());
		assertFalse(shadowOf(service).isStoppedBySelf());
		tick(1);
		assertTrue(shadowOf(service).isStoppedBySelf());
		tick(2);
		// The timers stop at -2 after two ticks, so nothing counts on once the service has
		// stopped.
		assertStored(-2000, -2, -2, -2, -2, -2);
	}

	@Test
	public void goesOnAfterARestart() {
		start(5000, 5, 6, 7, 8, 9);
		tick(2);
		// Stopped by another component: no tick runs until it is created again.
		controller.destroy();
		tick(2);
		start();
		// A null intent models Android restarting the service after it was killed.
		assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
		tick(1);
		// Counting resumes from 3000 and 3, not from the starting values.
		assertStored(2000, 2, 3, 4, 5, 6);
	}

	@Test
	public void fallsBackWhenTheTargetIsNotInstalled() {
		// No installTarget here, so the target package is absent.
		start(0, 5, 5, 5, 5, 5);
		tick(2);
		assertEquals(1, notes().size());
		assertFalse(shadowOf(service).isStoppedBySelf());
		// The energy notification is still posted once, and the other timers keep counting.
		assertStored(-2000, 3, 3, 3, 3, 3);
	}
}
