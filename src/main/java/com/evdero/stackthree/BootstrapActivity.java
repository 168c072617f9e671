/*
 * Acts as a launch step that sends the app on to MainActivity. On creation it may pass the
 * launching intent to a payload loader and registers a notification channel. It then starts
 * MainActivity with the "ncode" extra and finishes itself. On ChromeOS devices with API 24 or
 * higher, MainActivity opens in a new task, in a window centered at 80% of the screen size. While
 * this activity is showing, it hides the system UI each time its window gains focus.
 */
package com.evdero.stackthree;

import android.app.ActivityOptions;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import com.evdero.baseutils.Android;
import com.evdero.baseutils.AndroidNotifications;
import com.evdero.baseutils.Facebook;

public class BootstrapActivity extends AppCompatActivity {

    /**
     * The receptor class is set on every API level, but the icon and channel are set only on API
     * 26 and higher, because NotificationChannel does not exist on earlier versions.
     */
    private void createNotificationChannel() {
        String channelId = "FRVRGames";

        AndroidNotifications.receptorClass = BootstrapActivity.class;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AndroidNotifications.launcherIconForNotification = R.mipmap.ic_launcher;
            CharSequence name = "FRVR Games";
            String description = "Notifications for FRVR games.";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System UI is hidden again each time focus returns, for example after a dialog or an app
        // switch, because the system bars can come back.
        if (hasFocus) {
            Android.hideSystemUI(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The payload loader is skipped when the facebook_app_id string resource is empty.
        if(!getString(R.string.facebook_app_id).isEmpty()) {
            Facebook.loadPayload(getIntent());
        }
        createNotificationChannel();

        Intent intent = new Intent(this, MainActivity.class);
        // If the launching intent has no "ncode" extra, a null value is forwarded.
        intent.putExtra("ncode", getIntent().getStringExtra("ncode"));
        // The launch-bounds path needs API 24 (N), because setLaunchBounds is not available before
        // it.
        if (MainActivity.isChromeOSDevice() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

            //Use initial window bounds of 0.8 * screen size
            float horizontalBoundsFactor = 0.80f;
            float verticalBoundsFactor = 0.80f;
            Point screenBounds = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
            Point totalBounds = new Point((int) (screenBounds.x * horizontalBoundsFactor), (int) (screenBounds.y * verticalBoundsFactor));

            // The window is centered by halving the leftover space. For a 1920x1080 screen, the
            // window is 1536x864, so left = 960 - 768 = 192, top = 540 - 432 = 108, right = 1728
            // and bottom = 972.
            int left = (int) (screenBounds.x * 0.5f - totalBounds.x * 0.5f);
            int top = (int) (screenBounds.y * 0.5f - totalBounds.y * 0.5f);
            int right = left + totalBounds.x;
            int bottom = top + totalBounds.y;

            Rect bounds = new Rect(left, top, right, bottom);

            Bundle bundle = ActivityOptions.makeBasic().setLaunchBounds(bounds).toBundle();
            startActivity(intent, bundle);
        } else {
            startActivity(intent);
        }
        // This activity finishes right after starting MainActivity, so Back does not return to it.
        finish();
    }
}
