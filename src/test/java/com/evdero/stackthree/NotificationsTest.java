/*
 * Checks local notifications and BootstrapActivity through page messages and through activities
 * built directly. One test follows a scheduled alarm from AlarmManager to the receiver the
 * manifest names, then to the posted notification, whose content intent leads back to
 * BootstrapActivity. Another test resets the class's code counter between two schedules and checks
 * that both alarms remain until cancel-all. Others read what BootstrapActivity starts, the
 * notification channel it creates, and, under a ChromeOS device name, the window bounds it asks
 * for. Build.DEVICE is changed by one test, so it is saved when the test object is made and
 * restored after each test.
 */
package com.evdero.stackthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evdero.baseutils.AndroidNotifications;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 10 and 11: local notifications and BootstrapActivity. */
public class NotificationsTest extends PageHarness {
    /**
     * Read when each test instance is constructed, before any test body can change it.
     */
    private final String device = Build.DEVICE;

    @After
    public void restoreDevice() {
        // Build.DEVICE is process-wide, so without this step the ChromeOS name would stay for
        // later tests.
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void scheduledAlarmPostsANotificationThatOpensTheGame() throws Exception {
        start();
        // Read before the call, so the trigger time minus this value is at least the requested
        // delay.
        long before = System.currentTimeMillis();
        call("androidnotifications.schedulelocalnotification", "code", "c7", "title", "Come back", "text", "Your tower waits", "seconds", 3600);

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        long delay = alarm.getTriggerAtMs() - before;
        // 3600 seconds must give a trigger at least 3,600,000 ms after before. The 10,000 ms
        // margin covers the time between the two clock reads.
        assertTrue(String.valueOf(delay), delay >= 3_600_000 && delay < 3_610_000);

        // Robolectric does not route explicit broadcasts to manifest receivers: deliver it here
        // to the receiver that the manifest declares for the alarm's component.
        Intent delivered = shadowOf(alarm.operation).getSavedIntent();
        // The saved intent names a component. The receiver the manifest declares for it is looked
        // up, built from its class name and called directly.
        ActivityInfo receiver = activity.getPackageManager().getReceiverInfo(delivered.getComponent(), 0);
        ((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance()).onReceive(activity, delivered);
        // The receiver posts a notification carrying the title and text from the call.
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your tower waits", notification.extras.getString(Notification.EXTRA_TEXT));

        // Tapping the notification opens BootstrapActivity with the code as the ncode extra.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(BootstrapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("c7", open.getStringExtra("ncode"));

        // The permission request answers result true here.
        call("androidnotifications.requestnotificationpermission");
        assertEquals(true, reply().getBoolean("result"));
        // Cancel-all also removes notifications already posted, not only pending alarms.
        call("androidnotifications.cancelalllocalnotifications");
        assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
    }

    @Test
    public void alarmsOutliveAProcessRestartUntilCancelAll() throws Exception {
        start();
        call("androidnotifications.schedulelocalnotification", "code", "a", "seconds", 60);
        // A new process starts with the class's counter back at zero.
        ReflectionHelpers.setStaticField(AndroidNotifications.class, "currentCode", 0);
        // Two alarms must remain although b is scheduled after the counter went back to zero.
        call("androidnotifications.schedulelocalnotification", "code", "b", "seconds", 120);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        assertEquals(2, alarms.getScheduledAlarms().size());

        // Cancel-all must remove both alarms, including the one scheduled before the reset.
        call("androidnotifications.cancelalllocalnotifications");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Each of the three calls answers once.
        assertEquals(3, replies().size());
    }

    @Test
    public void bootstrapCreatesChannelForwardsCodeAndFinishes() {
        // Built directly rather than through start(), to inspect what BootstrapActivity does with
        // an ncode extra.
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class,
                new Intent(Intent.ACTION_MAIN).putExtra("ncode", "c9")).setup().get();
        NotificationManager manager = bootstrap.getSystemService(NotificationManager.class);
        // Setting up BootstrapActivity creates the notification channel.
        assertNotNull(manager.getNotificationChannel("FRVRGames"));

        Intent main = shadowOf(bootstrap).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("c9", main.getStringExtra("ncode"));
        // On a device that is not ChromeOS, the forwarded intent has no FLAG_ACTIVITY_NEW_TASK.
        assertEquals(0, main.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        // BootstrapActivity finishes itself after forwarding.
        assertTrue(bootstrap.isFinishing());
    }

    @Test
    public void bootstrapOnChromeOsOpensACentredWindow() {
        // This device name sends BootstrapActivity down its ChromeOS path.
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", "x_cheets");
        BootstrapActivity bootstrap = Robolectric.buildActivity(BootstrapActivity.class).setup().get();

        // On this path the activity is started with an options bundle, which Robolectric records
        // as a for-result start.
        ShadowActivity.IntentForResult started = shadowOf(bootstrap).getNextStartedActivityForResult();
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // The mask checks only that NEW_TASK and MULTIPLE_TASK are both set.
        assertEquals(flags, started.intent.getFlags() & flags);
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        // The window is 80% of the screen, centred. For a 1000 by 2000 screen that gives width
        // 800, height 1600, left 500 - 400 = 100 and top 1000 - 800 = 200.
        int width = (int) (screen.widthPixels * 0.8f);
        int height = (int) (screen.heightPixels * 0.8f);
        int left = (int) (screen.widthPixels * 0.5f - width * 0.5f);
        int top = (int) (screen.heightPixels * 0.5f - height * 0.5f);
        // The bounds are recovered from the options bundle and compared as launch bounds.
        assertEquals(new Rect(left, top, left + width, top + height), ActivityOptions.fromBundle(started.options).getLaunchBounds());
        assertTrue(bootstrap.isFinishing());
    }
}
