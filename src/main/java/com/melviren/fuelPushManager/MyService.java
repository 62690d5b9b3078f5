/*
 * A started Android service ticks once a second on a Handler, counting down six timers read from
 * the "TimeToNotify" preferences and writing each new value back after every tick. When a
 * countdown first drops below zero, it posts a notification that opens the launch activity of the
 * package named in PackageName. The static StopService flag is checked on each tick: when set, the
 * service zeroes all six stored values and stops. Otherwise it keeps rescheduling itself until
 * every counter has passed the tick on which its notification fires.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {
	/**
	 * While false, the next tick reloads all counters from preferences. onCreate resets it, so
	 * each new instance starts from the stored values.
	 */
	public static boolean isServiceActive = false;
	/**
	 * When true, the next tick zeroes the stored timers and stops the service. onCreate clears it.
	 */
	public static boolean StopService = false;
	public static String EnergyText;
	public static String ReminderText;
	public final String PackageName = "com.gng.subway.traffic.simulator";
	
	public MyService() {
	}
	/**
	 * Only this counter drops by 1000 per tick; the other five drop by 1 per tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;

	private final Handler mHandler = new Handler();
	/**
	 * An exception in a tick stops the service, and the tick is not posted again.
	 */
	Runnable mUpdateTime = new Runnable() {
		public void run() {

			try {
				updateTime();
			} catch (Exception e) {
				stopSelf();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		isServiceActive = false;
		StopService = false;
		// Removes any pending tick before the first one is posted a second later, so only one
		// chain of ticks runs.
		stopTimer();
		Log.e("", " Service Start");
		mHandler.postDelayed(mUpdateTime, 1000);

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky service is recreated after the system kills it, and onCreate then resumes
		// counting from the last stored values.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// A stop from another component ends the ticking too; onCreate starts it again.
		stopTimer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	void updateTime() {
		Log.e("", " timer started ");
		if (StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			// A later start reads these zeros, so its first tick takes energy to -1000 and each
			// other counter to -1.
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();
			
			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();
			

			isServiceActive = false;
			stopSelf();
		} else {
			if (!isServiceActive) {// first time called
				isServiceActive = true;
				SharedPreferences settings = this.getSharedPreferences(
						"TimeToNotify", Context.MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = " + energyPushTime);
				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = " + timeReminder);

				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;
				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
			}
			// Writing back on every tick lets a recreated service resume from the last completed
			// tick.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", "" + energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext()
					.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();

			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("", "" + reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();
			
			healthTimeLeft-=1;
			Log.e("", "" + healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();
			
			dailyTimeLeft-=1;
			Log.e("", "" + dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();
			
			weaklyTimeLeft-=1;
			Log.e("", "" + weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();
			
			monthlyTimeLeft-=1;
			Log.e("", "" + monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();

			// Each window spans exactly one tick, so each notification is shown once. For example,
			// a stored energy of 2500 goes 1500, 500, -500 (notify), -1500 (no notify).
			if (energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000) {
				CharSequence title = "Energy is Full";
				CharSequence disc = "Your Energy is now Full!!\nCome back and put the engine back in motion.";

				// Each id, 1 to 6, is both the notification id and the PendingIntent request code,
				// so a repeat replaces only its own notification.
				showPush(title, disc, 1);
			}
			if (reminderTimeLeft < 0 && reminderTimeLeft >= -1) {
				CharSequence title = "Come Back!";
				CharSequence disc = "Guide the awaited Train to its destination";

				showPush(title, disc, 2);
			}
			
			
			if (healthTimeLeft < 0 && healthTimeLeft >= -1) {
				CharSequence title = "Your health is full";
				CharSequence disc = "Come Back! Enemies are taking over.";

				showPush(title, disc, 3);
			}
			
			if (dailyTimeLeft < 0 && dailyTimeLeft >= -1) {
				CharSequence title = "Daily competition has ended";
				CharSequence disc = "Click to Claim Your Reward.";

				showPush(title, disc, 4);
			}
			
			if (weaklyTimeLeft < 0 && weaklyTimeLeft >= -1) {
				CharSequence title = "Weekly competition has ended";
				CharSequence disc = "Click to Claim Your Rewards";

				showPush(title, disc, 5);
			}
			
			if (monthlyTimeLeft < 0 && monthlyTimeLeft >= -1) {
				CharSequence title = "Monthly competition has ended";
				CharSequence disc = "Click to Claim Your Rewards";

				showPush(title, disc, 6);
			}

			// stop once every timer has run out and its notification was shown
			if (monthlyTimeLeft< -1 && weaklyTimeLeft< -1 &&  dailyTimeLeft< -1 && healthTimeLeft< -1
					&&  reminderTimeLeft< -1
					&& energyPushTimeLeft< -1000) {
				Log.e("", " Stopping Service ");
				stopSelf();
			} else
				mHandler.postDelayed(mUpdateTime, 1000);

		}

	}

	void showPush(CharSequence title,CharSequence disc, int id) {
		Log.e("showPush", title.toString());

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		int icon;
		
	     try
		{
	    	 // The icon comes from the other package's application info. If that package is
	    	 // missing, the code looks up a drawable named "app_icon", and getIdentifier returns 0
	    	 // when none matches.
	    	 icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
		}
		catch (PackageManager.NameNotFoundException e) 
		{
			icon = getResources().getIdentifier("app_icon", "drawable", PackageName);
			e.printStackTrace();
		}

		Notification note =new Notification(icon,title,System.currentTimeMillis());

		Intent appmain = getPackageManager().getLaunchIntentForPackage(
				PackageName);
		// FLAG_CANCEL_CURRENT drops any earlier pending intent that has the same request code
		// before creating this one.
		PendingIntent dataIntent = PendingIntent.getActivity(this, id,
				appmain, PendingIntent.FLAG_CANCEL_CURRENT);

		note.setLatestEventInfo(this, title, disc, dataIntent);
		// Auto-cancel removes the notification once the user taps it.
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		note.defaults |= Notification.DEFAULT_SOUND;
		note.defaults |= Notification.DEFAULT_VIBRATE;
		
		if (mNotificationManager != null)
			mNotificationManager.notify(id, note);
	}

	public void stopTimer() {

		try {
			// Removes every pending post of mUpdateTime from this handler's queue.
			mHandler.removeCallbacks(mUpdateTime);
		} catch (Exception e) {
		}

	}

}
