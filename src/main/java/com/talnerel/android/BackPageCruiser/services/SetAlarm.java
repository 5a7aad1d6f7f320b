package com.talnerel.android.BackPageCruiser.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talnerel.android.BackPageCruiser.data.Constants;

import java.util.Calendar;
import java.util.Random;

/**
 * Re-arms the hourly update alarm whenever it receives a broadcast.
 */
public class SetAlarm extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SetRepeatingAlarm(context);
	}
	
	public static void SetRepeatingAlarm(Context context) {
		
		//add a randomizer for minutes (10 to 25)
		int minute = new Random().nextInt(16) + 10;
		
		//set time of alarm
		Calendar alarmTime = Calendar.getInstance();
		alarmTime.add(Calendar.HOUR_OF_DAY, 1); //set alarm one hour from the current time (minus seconds, milliseconds)
		// Example: called at 14:40, the first run falls between 15:10 and 15:25, then repeats
		// hourly.
		alarmTime.set(Calendar.MINUTE, minute); //set minutes
		alarmTime.set(Calendar.SECOND, 0);
		alarmTime.set(Calendar.MILLISECOND, 0);
		
		//set intent for background service (true for purge)
		Intent startMasterServiceUpdate = new Intent(context, MasterService.class);
		startMasterServiceUpdate.putExtra("servicemode", Constants.SERVICE_MODE_UPDATE);
		startMasterServiceUpdate.putExtra("purge", true);
		// Request code 0 and flags 0 return the matching PendingIntent, so each call replaces the
		// same alarm instead of adding another.
		PendingIntent intentTokenSavedInAlarm = PendingIntent.getService(context, 0, startMasterServiceUpdate, 0);
		
		//set repeating alarm
		AlarmManager alarmManagerService = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device; MasterService then takes the app wake lock itself.
		alarmManagerService.setRepeating(AlarmManager.RTC_WAKEUP, alarmTime.getTimeInMillis(), AlarmManager.INTERVAL_HOUR, intentTokenSavedInAlarm);
	}
}
