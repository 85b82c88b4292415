/*
 * Schedules local notifications with the alarm service and shows them when the alarm broadcast
 * comes back to this receiver. TriggerNotification packs title, message, sound flag and a slot ID
 * into an intent and sets a wake-up alarm. onReceive reads those extras and posts the
 * notification, which opens MainActivity when tapped. Alarms and notifications share one cycling
 * block of ten IDs, and ClearAllNotification cancels the alarms in that block.
 */
package com.obsavik.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.meldebex.happyhotel.MainActivity;
import com.meldebex.happyhotel.R;

public class NotificationsManager extends BroadcastReceiver
{
	private static final int START_ID = 80000;
	/**
	 * Exclusive bound, so the slots are 80000 to 80009, ten in all.
	 */
	private static final int END_ID   = START_ID + 10;
	
	private static int m_nRunningID   = START_ID;
	  
	@Override
	public void onReceive(Context context, Intent intent)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		String szTitle = intent.getExtras().getString("title");
		String szMsg   = intent.getExtras().getString("msg");
		boolean bSound = intent.getExtras().getBoolean("se");
		int     nID    = intent.getExtras().getInt("nID");
		
		PendingIntent contentIntent = PendingIntent.getActivity
		(
			context, 
			0, 
			new Intent(context, MainActivity.class), 
			0
		);
		
		Notification n;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		Resources res = context.getResources();
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		
		builder.setContentIntent(contentIntent)
		    .setSmallIcon(R.drawable.ic_launcher)
		    .setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher))
		    .setContentTitle(szTitle)
		    .setContentText(szMsg);
		
		// Without the flag the notification gets no sound.
		if (bSound)
		{
			builder.setSound(soundUri);
		}
		
		n = builder.build();
		
		// A notification still shown in the same slot is replaced.
		nm.notify(nID, n);
	}
	
	public static void TriggerNotification(String szMsg, String szTitle, int nSecDelay, boolean bSound)
	{
		MainActivity cMaster = MainActivity.GetStaticActivity();
		if (null != cMaster)
		{
			Intent intent = new Intent(cMaster, NotificationsManager.class);
			intent.putExtra("title", szTitle);
			intent.putExtra("msg", szMsg);
			intent.putExtra("se", bSound);
			intent.putExtra("nID", m_nRunningID);
			
		    // The request code is the slot ID, so each slot has its own pending intent.
		    // FLAG_UPDATE_CURRENT replaces the extras when a slot is reused, so an eleventh
		    // pending alarm replaces the first one.
		    PendingIntent pendingIntent = PendingIntent.getBroadcast(cMaster, m_nRunningID, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			// Wraps from 80009 back to 80000; the counter is static and starts again at 80000 in
			// each new process.
			m_nRunningID++;
			if (END_ID <= m_nRunningID)
			{
				m_nRunningID = START_ID;
			}
		    
		    AlarmManager am = (AlarmManager)cMaster.getSystemService(Context.ALARM_SERVICE);

		    // The delay is converted from seconds to milliseconds and counted from the current
		    // wall-clock time, and the alarm wakes the device.
		    am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + nSecDelay*1000, pendingIntent);
		}
	}
	
	public static void ClearAllNotification()
	{
		MainActivity cMaster = MainActivity.GetStaticActivity();
		if (null != cMaster)
		{
			// Pending intents match on the component and the request code, not on extras, so a
			// bare intent finds each slot's alarm.
			Intent intent = new Intent(cMaster, NotificationsManager.class);
			AlarmManager am = (AlarmManager)cMaster.getSystemService(Context.ALARM_SERVICE);
			
			for (int nIndex = START_ID; END_ID > nIndex; nIndex++)
			{
			    PendingIntent pendingIntent = PendingIntent.getBroadcast(cMaster, nIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			    
			    // Only pending alarms are cancelled; notifications already shown stay.
			    am.cancel(pendingIntent);
			}
			m_nRunningID = START_ID;
		}
	}
}
