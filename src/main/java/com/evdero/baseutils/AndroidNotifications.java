/*
 * Schedules local notifications through AlarmManager and, as the broadcast receiver those alarms
 * target, posts them when they fire. scheduleLocalNotification packs an id, a code, a title, a
 * text and the name of the activity to open into an intent aimed at this class, then sets a
 * one-shot wake-up alarm. It also advances a request-code counter kept both in the static
 * currentCode and in shared preferences. cancelAllLocalNotifications reads that counter back to
 * cancel each pending alarm. onReceive rebuilds the notification from the intent extras and makes
 * tapping it open the activity class taken from receptorClass or from the intent.
 */
package com.evdero.baseutils;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Calendar;

public class AndroidNotifications extends BroadcastReceiver {

    /**
     * Resource id decoded as the notification's large icon; it defaults to a platform chat icon
     * and is public so the host can point it elsewhere.
     */
    public static int launcherIconForNotification = android.R.drawable.stat_notify_chat;

    /**
     * Extra keys shared by scheduling and onReceive; the NotificationCode value is also handed to
     * the opened activity.
     */
    public static final String NotificationId = "nid";
    public static final String NotificationCode = "ncode";
    public static final String NotificationTitle = "ntitle";
    public static final String NotificationText = "ntext";
    public static final String ACTIVITY_CLASS = "activity-class";

    /**
     * Kept in shared preferences too, so a new process does not hand out the request codes of
     * alarms that are still pending.
     */
    static int currentCode;
    /**
     * Names the preferences file that holds the "currentCode" counter.
     */
    private static final String CODES = "AndroidNotifications";

    /**
     * Activity opened when a notification is tapped; when it is null at scheduling time no class
     * name is attached, and onReceive can only use a value set in its own process.
     */
    public static Class receptorClass;
    public static void scheduleLocalNotification(JSCall c, AppCompatActivity activity) {
        SharedPreferences codes = activity.getSharedPreferences(CODES, Context.MODE_PRIVATE);
        // The stored counter takes precedence; the static value is used only when nothing has been
        // stored yet.
        currentCode = codes.getInt("currentCode", currentCode);
        Intent intent = new Intent(activity, AndroidNotifications.class);
        // Each schedule consumes two values: with a counter of 4 the notification id is 4, the
        // request code is 5 and 6 is stored.
        intent.putExtra(NotificationId, currentCode++);
        intent.putExtra(NotificationCode, c.getString("code", ""));
        intent.putExtra(NotificationTitle, c.getString("title", ""));
        intent.putExtra(NotificationText, c.getString("text", ""));

        if(receptorClass != null)
            intent.putExtra(ACTIVITY_CLASS, receptorClass.getCanonicalName());

        // A distinct request code per schedule gives each alarm its own PendingIntent, so a later
        // schedule does not overwrite an earlier one's extras.
        PendingIntent pIntent = PendingIntent.getBroadcast(activity, currentCode++, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        codes.edit().putInt("currentCode", currentCode).apply();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // A "seconds" of 0 or less puts the trigger at or before now, and AlarmManager delivers
        // past triggers at once.
        calendar.add(Calendar.SECOND, (int)c.getLong("seconds", 0) );

        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pIntent);

        // c is answered as soon as the alarm is set, not when the notification appears.
        c.done();
    }

    public static void cancelAllLocalNotifications(AppCompatActivity activity) {
        NotificationManager notifManager= (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancelAll();
        // Pending alarms are cancelled through every request code handed out so far.
        AlarmManager alarmManager = (AlarmManager)activity.getSystemService(Context.ALARM_SERVICE);
        int codes = activity.getSharedPreferences(CODES, Context.MODE_PRIVATE).getInt("currentCode", currentCode);
        // With a stored counter of 6, codes 0 to 5 are tried. FLAG_NO_CREATE returns null where no
        // live PendingIntent exists, so nothing new is created. Intent matching ignores extras, so
        // a bare intent to this class finds each scheduled alarm.
        for (int code = 0; code < codes; code++) {
            PendingIntent pIntent = PendingIntent.getBroadcast(activity, code, new Intent(activity, AndroidNotifications.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
            if (pIntent != null)
                alarmManager.cancel(pIntent);
        }
    }

    public static void requestPermissions(JSCall c, AppCompatActivity activity) {
        // Shows no prompt; it only reports whether notifications are currently enabled for the
        // app.
        boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        c.done("result", enabled);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The alarm may fire in a fresh process where the static is null, so the class is resolved
        // from the name carried in the intent and cached for later deliveries.
        if(receptorClass == null)
            try {
                receptorClass = Class.forName(intent.getStringExtra(ACTIVITY_CLASS));
            } catch (ClassNotFoundException e) {
            }

        // If no class could be resolved, no notification is posted.
        if(receptorClass != null) {
            Intent openIntent = new Intent(context, receptorClass);
            openIntent.putExtra(NotificationCode, intent.getStringExtra(NotificationCode));
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "FRVRGames");
            Bundle bundle = new Bundle();
            bundle.putString("id", intent.getStringExtra(NotificationCode));
            mBuilder.addExtras(bundle);
            mBuilder.setContentTitle(intent.getStringExtra(NotificationTitle));
            mBuilder.setContentText(intent.getStringExtra(NotificationText));
            mBuilder.setSmallIcon(R.drawable.notification);
            Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), launcherIconForNotification);
            mBuilder.setLargeIcon(largeIcon);
            // A time-based request code makes each tap intent distinct, so an existing
            // PendingIntent with older extras is not reused in its place.
            PendingIntent openGamePI = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), openIntent, PendingIntent.FLAG_IMMUTABLE);
            mBuilder.setContentIntent(openGamePI);
            mBuilder.setAutoCancel(true);
            NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Uses the id given at scheduling; posting again with the same id replaces the shown
            // notification.
            mgr.notify(intent.getIntExtra(NotificationId, 0), mBuilder.build());
        }
    }
}
