/*
 * Schedules local notifications through AlarmManager and shows them when the alarm broadcast
 * reaches this receiver. scheduleLocalNotification packs id, code, title and text into the
 * broadcast intent under the four key constants, and onReceive reads them back to build the
 * notification, whose tap opens BootstrapActivity carrying the code. A counter kept both in memory
 * and in shared preferences hands out notification ids and request codes, and
 * cancelAllLocalNotifications walks every request code below it.
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

import com.evdero.baseutils.JSCall;

public class AndroidNotifications extends BroadcastReceiver {
	/**
	 * These extra keys are shared by the scheduling intent and onReceive; renaming one side alone
	 * breaks the hand-off.
	 */
	static public String NotificationId = "nid";
	static public String NotificationCode = "ncode";
	static public String NotificationTitle = "ntitle";
	static public String NotificationText = "ntext";
    
	static int currentCode = 0;
    public static void scheduleLocalNotification(JSCall call, Activity owner) {
		SharedPreferences codes = owner.getSharedPreferences("AndroidNotifications", Context.MODE_PRIVATE);
		// The stored value wins; the static value is only the default when nothing has been saved
		// yet.
		currentCode = codes.getInt("currentCode", currentCode);
	    Intent notIntent = new Intent(owner, AndroidNotifications.class );
		// Each schedule uses two counter values: with a stored 4, nid is 4, the request code is 5,
		// and 6 is saved for the next call.
		int nid = currentCode;
		++currentCode;
		
		notIntent.putExtra(NotificationId, nid);
	    notIntent.putExtra(NotificationCode, call.getString("code", ""));
	    notIntent.putExtra(NotificationTitle, call.getString("title", ""));
	    notIntent.putExtra(NotificationText, call.getString("text", ""));
	    
		// The request code is the odd value after nid, so each schedule gets its own PendingIntent
		// and FLAG_UPDATE_CURRENT never overwrites an earlier alarm; currentCode is kept in shared
		// preferences, so a new process goes on from it.
		PendingIntent pIntent = PendingIntent.getBroadcast(owner, currentCode, notIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		++currentCode;
		codes.edit().putInt("currentCode", currentCode).apply();
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		// A missing "seconds" gives zero, so the alarm is set for the current time and fires at
		// once.
		cal.add(Calendar.SECOND, call.getInt("seconds", 0));
		
		AlarmManager am = (AlarmManager)owner.getSystemService(Context.ALARM_SERVICE);
	    // From KitKat on, plain set may be deferred by the system, so setExact is used there.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
	    }
	    else{
	        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pIntent);
	    }
	    call.done();
	}
    
    /**
     * Removes notifications already shown and cancels the alarms scheduled through every request
     * code handed out so far.
     */
    public static void cancelAllLocalNotifications(JSCall call, Activity owner) {
    	NotificationManager nm = (NotificationManager)owner.getSystemService( Context.NOTIFICATION_SERVICE );
    	nm.cancelAll();
    	AlarmManager am = (AlarmManager)owner.getSystemService(Context.ALARM_SERVICE);
    	// Reads the same persisted counter, so alarms scheduled by an earlier process are reached
    	// too.
    	int codes = owner.getSharedPreferences("AndroidNotifications", Context.MODE_PRIVATE).getInt("currentCode", currentCode);
    	for (int code = 0; code < codes; code++) {
    		// FLAG_NO_CREATE returns the existing PendingIntent or null; intent matching ignores
    		// extras, so this bare intent to the same receiver finds each scheduled one by its
    		// request code.
    		PendingIntent pIntent = PendingIntent.getBroadcast(owner, code, new Intent(owner, AndroidNotifications.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
    		if (pIntent != null) am.cancel(pIntent);
    	}
    	call.done();
    }

    public static void requestPermissions(JSCall call, Activity owner){
        // Only reports whether notifications are currently enabled for the app; no permission
        // prompt is shown here.
        call.done("result", NotificationManagerCompat.from(owner).areNotificationsEnabled());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent activityIntent = new Intent( context, BootstrapActivity.class);
        // The tap intent carries only the code, not the title or text.
        activityIntent.putExtra(NotificationCode, intent.getStringExtra( NotificationCode) );
        
    	NotificationCompat.Builder builder = new NotificationCompat.Builder( context, "FRVRGames" );
        
        Bundle bundle = new Bundle();
        // The code is also stored as the notification's "id" extra.
        bundle.putString( "id", intent.getStringExtra( NotificationCode ));
        builder.addExtras(bundle);
        
        builder.setContentTitle( intent.getStringExtra( NotificationTitle ) );
        builder.setContentText( intent.getStringExtra( NotificationText ) );
        
        builder.setSmallIcon( R.drawable.notification );
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        // The request code from the current time keeps each tap intent separate; API 31 and later
        // require the mutability flag.
        builder.setContentIntent(
        		PendingIntent.getActivity(
        			context,(int)System.currentTimeMillis(),
        			activityIntent,
					PendingIntent.FLAG_IMMUTABLE));
        builder.setAutoCancel( true );
        
		NotificationManager manager = (NotificationManager)context.getSystemService( Context.NOTIFICATION_SERVICE );
		// Using the scheduled nid as the notification id keeps notifications from replacing each
		// other; a missing id falls back to 0.
		manager.notify( intent.getIntExtra( NotificationId, 0 ), builder.build());
    }

}
