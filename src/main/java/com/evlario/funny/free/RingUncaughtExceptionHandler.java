/*
 * Turns any uncaught exception into a crash report and a relaunch. It logs the throwable to
 * Crashlytics and starts StartActivity at once. It also schedules the same launch through
 * AlarmManager 800 ms later, then ends the process. If the application instance is null, only the
 * logging and the exit happen.
 */
package com.evlario.funny.free;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.crashlytics.android.Crashlytics;

/**
 * Creates an error handler that fires up CrashLytics and breaks <br>
 * to restart the app if need be
 *
 */
public class RingUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler defaultUncaught; 
	public RingUncaughtExceptionHandler(Thread.UncaughtExceptionHandler defaultUncaught){
		this.defaultUncaught = defaultUncaught;
	}
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {			
			Crashlytics.logException(ex);
			MainApplication ringApp = MainApplication.getInstance();
			if(ringApp != null){				
				Context context = ringApp.getApplicationContext();
				Intent restartIntent = new Intent(context, StartActivity.class);
				// NEW_TASK is needed to start an activity from the application context, and
				// together with CLEAR_TASK it empties the existing task before the launch.
				restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				// Marks the launch as a restart; the value is the string "true", not a boolean
				// extra.
				restartIntent.putExtra("restart", "true");

				MainApplication.getInstance()
						.getApplicationContext()
						.startActivity(restartIntent); // restarts start activity

				// The second launch is scheduled on the RTC clock so it fires after the process is
				// gone; FLAG_ONE_SHOT lets the pending intent be sent only once.
				PendingIntent intent = PendingIntent.getActivity(context, 0,
						restartIntent, PendingIntent.FLAG_ONE_SHOT);
				AlarmManager mgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 800,
						intent); // After 0.8 second
			}
			
		} catch (Exception e) {			
			e.printStackTrace();
		} finally {
			// Runs from finally so that exit code 2 is reached even if logging or the restart
			// throws; the handler never returns normally.
			System.exit(2); // kills entire Android VM running the application
		}
	  }
	  
}
