/*
 * Hosts an HTML/JavaScript game in a full-screen WebView and serves its files from the app's
 * assets through an embedded NanoHTTPD server on a free localhost port. onCreate picks the port,
 * starts the server and builds a timer that polls the WebView size. browserReady then loads
 * index.html with locale, browser type and device flags as query parameters. The page talks back
 * through the "androidwrapper" bridge: gotMessage parses "json1:" messages into a JSCall,
 * processJavascriptMessage routes it by method name to platform helpers, and replies return as
 * Host.callResult script. The splash image is removed once the page has sent "showgame" and the
 * timer has seen the view size change.
 */
package com.evdero.stackthree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.evdero.admob.GoogleAdsConfiguration;
import com.evdero.admob.GoogleInterstitialAds;
import com.evdero.admob.GoogleVideoRewardAds;
import com.evdero.baseutils.Android;
import com.evdero.baseutils.AndroidNotifications;
import com.evdero.baseutils.FRVROneSignal;
import com.evdero.baseutils.Facebook;
import com.evdero.baseutils.FacebookEvent;
import com.evdero.baseutils.GameDelegate;
import com.evdero.baseutils.GooglePlay;
import com.evdero.baseutils.GooglePlayGameServices;
import com.evdero.baseutils.JSCall;
import com.evdero.baseutils.Preferences;
import com.evdero.googleplayiap.IAPProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import fi.iki.elonen.NanoHTTPD;

public class MainActivity extends AppCompatActivity implements GameDelegate {
    /**
     * Starting port for the local server. onCreate increments it until a bind test succeeds, and
     * browserReady builds the start URL from the final value, so both agree on the port.
     */
    private int portNumber = 19842;

    public static final String NOT_FIRST_RUN = "notFirstRun";
    public static final String CRASH_REASON = "crash-reason";

    public static final String TAG = "Wrapper";
    /**
     * Size sampled in browserReady and capped at 201 by 201. The timer compares the live size
     * against these values to detect the first layout change; -1 means not sampled yet.
     */
    private int initialWebWidth = -1;
    private int initialWebHeight = -1;
    private boolean showGameHappened = false;
    private Handler timerHandler = null;
    private Runnable timerRunnable = null;
    /**
     * Because String.matches must match the whole string, this accepts device names that end in
     * "_cheets" or start with "cheets_". The result is passed to the page as the isChromeOSDevice
     * query parameter.
     */
    private static final String ARC_DEVICE_PATTERN = ".+_cheets|cheets_.+";
    public static boolean isChromeOSDevice(){
        return Build.DEVICE != null && Build.DEVICE.matches(ARC_DEVICE_PATTERN);
    }

    private class WebViewBrowser extends BaseBrowser{
        private final WebView browser;

        public WebViewBrowser(MainActivity parent){
            super();
            browser = parent.findViewById(R.id.fullscreen_content_web);
            browser.setWebViewClient(new FRVRWebViewClient(parent));
            // Exposes postMessage to page script as window.androidwrapper.postMessage. This bridge
            // is the only channel from the page into processJavascriptMessage.
            browser.addJavascriptInterface(new JavaScriptInterface(parent), "androidwrapper");
            browser.setWebChromeClient(new WebChromeClient(){
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Returning true marks each console message as handled, so WebView does not
                    // pass it on to its default logging.
                    return true;
                }
            });
            WebSettings webSettings = browser.getSettings();
            // JavaScript, DOM storage and database storage are all turned on so the game page can
            // run script and keep data in the WebView.
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
        }

        @Override
        public void loadUrl(String url) {
            // Posted to the UI thread because WebView methods must run there, so callers do not
            // need to be on it.
            runOnUiThread(()->{
                browser.loadUrl(url);
            });
        }

        @Override
        public void executeJavascript(String js) {
            // Runs script by loading a javascript: URL. Unlike loadUrl it does not switch threads,
            // so gotMessage and scheduleWatchdog wrap their calls in runOnUiThread.
            browser.loadUrl("javascript:" + js);
        }

        @Override
        public View getView() {
            return browser;
        }

        @Override
        public void onPause() {
            browser.onPause();
        }

        @Override
        public void onResume() {
            browser.onResume();
        }

        private class JavaScriptInterface {
            public final MainActivity owner;

            public JavaScriptInterface(MainActivity parent) {
                owner = parent;
            }

            @JavascriptInterface
            public void postMessage(String message){
                // The string is forwarded unchanged. gotMessage ignores anything without a
                // colon-separated "json1" prefix.
                owner.gotMessage(message);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the system bars again each time the window regains focus, because the bars can
            // return while the window is in the background.
            Android.hideSystemUI(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View decorView = getWindow().getDecorView();
        int uiOptions = 0;
        // A value of 0 clears any system UI visibility flags. Hiding the bars is left to
        // onWindowFocusChanged.
        decorView.setSystemUiVisibility(uiOptions);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        //noinspection ConstantConditions
        findViewById(R.id.frame).setFitsSystemWindows(true);

        // Facebook is set up only when the facebook_app_id resource is non-empty. isFbAvailable
        // becomes true even if init fails, so later facebook.* calls still reach the Facebook
        // helpers.
        if (!getString(R.string.facebook_app_id).isEmpty()) {
            if (!Facebook.init(getApplication())) {
                Android.trackError("Failed to initialize Facebook");
            }
            isFbAvailable = true;
        }

        // Probes upward until a port can be bound. For example, if 19842 and 19843 are in use, the
        // server and the start URL use 19844.
        while (!isLocalPortFree(portNumber)) {
            portNumber += 1;
        }

        WebServer web = new WebServer(getApplicationContext(), portNumber);
        try {
            web.start();
        } catch (IOException e) {
            e.printStackTrace();
        }

        timerHandler = new Handler();

        // Polls every 100 ms until the WebView size differs from the sampled initial size. The
        // first change sets resizeHappened, tries showBrowser and delivers any pending Facebook
        // payload to the page as "onPayload". After that the runnable stops rescheduling itself.
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                int width = browser.getView().getWidth();
                int height = browser.getView().getHeight();
                if (initialWebWidth == width && initialWebHeight == height) {
                    // Nothing has changed. Let's see again soon.
                    timerHandler.postDelayed(this, 100L);
                }
                else {
                    resizeHappened = true;
                    showBrowser();

                    // The null check comes before synchronized because synchronizing on null
                    // throws NullPointerException. The field is cleared after firing, so each
                    // payload is sent once.
                    if(pendingFBPayloadForWebView != null)
                        synchronized(pendingFBPayloadForWebView){
                            Android.fireEvent("onPayload", pendingFBPayloadForWebView);
                            pendingFBPayloadForWebView = null;
                        }
                }
            }
        };

        // Runs after the timer fields are set, so browserReady can post the runnable straight
        // away.
        browserReady();
    }

    /**
     * Assigned in browserReady. onPause and onResume check it for null because lifecycle callbacks
     * can in principle arrive before it exists.
     */
    private BaseBrowser browser;

    public void browserReady(){
        browser = new WebViewBrowser(this);

        // Before layout getWidth returns 0, so the stored value is 0 and the first real width
        // differs from it. If the view is already 1080 wide, the stored 201 differs at once, and
        // the first timer run counts as a resize.
        initialWebWidth = Math.min(browser.getView().getWidth(), 201);
        initialWebHeight = Math.min(browser.getView().getHeight(), 201);
        if (timerHandler != null && timerRunnable != null) {
            timerHandler.postDelayed(timerRunnable, 0);
        }

        String locale = getString(R.string.jsLocale);
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String browserType = preferences.getString("browserType", "");
        String startUrl = "http://localhost:" + portNumber + "/index.html?" +
                "locale=" + locale + "&" +
                "browserType=" + browserType + "&" +
                "androidStore=google&" +
                "isChromeOSDevice=" + isChromeOSDevice();

        browser.loadUrl(startUrl);
    }

    /**
     * Matching is exact and case-sensitive. An unknown method name falls through without calling
     * done, so the page gets no reply. Most cases hand the call to a helper that completes it; a
     * few complete it here.
     */
    public void processJavascriptMessage(final JSCall call)
    {
        switch (call.method) {
            case "android.openurl":
                Android.openURL(call, this);
                break;
            case "android.sharelink":
                Android.shareLink(call, this);
                break;
            case "android.getcountry":
                Android.getCountry(call, this);
                break;
            case "android.listenforevent":
                Android.listenForEvent(call);
                break;
            case "android.dobackpress":
                doBackPress(call);
                break;
            // Restarts this activity with a crash reason extra and finishes the current one.
            // onResume in the new instance reports that reason after a delay.
            case "android.handledeath": {
                final Intent attachIntent = new Intent(this, MainActivity.class);
                attachIntent.putExtra(CRASH_REASON, "WebGL context lost.");
                this.startActivity(attachIntent);
                this.finish();
            }
            break;
            case "android.firstInstall": {
                isFirstInstall(call);
            }
            break;
            case "androidnotifications.schedulelocalnotification":
                AndroidNotifications.scheduleLocalNotification(call, this);
                break;
            case "androidnotifications.requestnotificationpermission":
                AndroidNotifications.requestPermissions(call, this);
                break;
            case "androidnotifications.cancelalllocalnotifications":
                AndroidNotifications.cancelAllLocalNotifications(this);
                call.done();
                break;
            case "facebook.login":
                // When Facebook is not configured, this case and the other facebook.* cases except
                // getFbAccountUserIdForAppId reply result false at once instead of calling the
                // helper.
                if (isFbAvailable) {
                    Facebook.login(call, this);
                } else {
                    call.done("result", false);
                }
                break;
            case "facebook.logout":
                if (isFbAvailable) {
                    Facebook.logout();
                } else {
                    call.done("result", false);
                }
                break;
            case "facebook.tokenavailable":
                if (isFbAvailable) {
                    Facebook.checkExpressLogin(call, this);
                } else {
                    call.done("result", false);
                }
                break;
            case "facebook.sharelink":
                if (isFbAvailable) {
                    Facebook.shareLink(call, this);
                } else {
                    call.done("result", false);
                }
                break;
            case "facebook.getauthtoken":
                if (isFbAvailable) {
                    Facebook.getAuthToken(call);
                } else {
                    call.done("result", false);
                }
                break;
            case "facebook.getFbAccountUserIdForAppId":
                // Called whether or not isFbAvailable is set.
                Facebook.getFbAccountUserIdForAppId(call);
                break;
            case "facebook.interstitialshow":
                if (isFbAvailable) {
                    Facebook.interstitialShow(call);
                } else {
                    call.done("result", false);
                }
                break;
            case "facebook.interstitialinit":
                if (isFbAvailable) {
                    Facebook.interstitialInit(call, this);
                } else {
                    call.done("result", false);
                }
                break;
            case "facebook.interstitialrelease":
                if (isFbAvailable) {
                    Facebook.interstitialRelease(call);
                } else {
                    call.done("result", false);
                }
                break;
            case "facebook.facebookAppAvailable":
                if (isFbAvailable) {
                    Facebook.facebookAppAvailable(call, this);
                } else {
                    call.done("result", false);
                }
                break;
            case "facebookevents.log":
                if (isFbAvailable) {
                    FacebookEvent.logCustomEvent(call, this);
                } else {
                    call.done("result", false);
                }
                break;
            case "preferences.getint":
                // Integer preference calls are handled by the long-valued helpers.
                Preferences.getLong(call, this);
                break;
            case "preferences.setint":
                Preferences.setLong(call, this);
                break;
            case "preferences.getstring":
                Preferences.getString(call, this);
                break;
            case "preferences.setstring":
                Preferences.setString(call, this);
                break;
            case "preferences.getfloat":
                Preferences.getFloat(call, this);
                break;
            case "preferences.setfloat":
                Preferences.setFloat(call, this);
                break;
            case "preferences.getbool":
                Preferences.getBool(call, this);
                break;
            case "preferences.setbool":
                Preferences.setBool(call, this);
                break;
            case "preferences.remove":
                Preferences.remove(call, this);
                break;
            case "rate.canShowRate":
                GoogleRateGamePlugin.initialize(call, this);
                break;
            case "rate.showRate":
                GoogleRateGamePlugin.show(call, this);
                break;
            case "showgame":
                // Supplies one of the two conditions showBrowser waits for; the other comes from
                // the resize timer.
                showGame();
                break;
            case "googleplay.initialize":
                GooglePlay.initialize(call, this);
                break;
            case "googleplaygames.submitscore":
                GooglePlayGameServices.submitScore(call);
                break;
            case "googleplaygames.showleaderboard":
                GooglePlayGameServices.showLeaderboard(call, this);
                break;
            case "googlemobileadsinterstitial.configure":
                GoogleAdsConfiguration.configure(call, this);
                break;
            // Two method names share each of the next handlers. "googleads.configure" initializes
            // interstitials, while "googlemobileadsinterstitial.configure" goes to
            // GoogleAdsConfiguration.
            case "googleads.getidfa":
            case "googlemobileadsinterstitial.getidfa":
                GoogleAdsConfiguration.getIDFA(call, this);
                break;
            case "googleads.configure":
            case "googlemobileadsinterstitial.interstitialinit":
                GoogleInterstitialAds.interstitialInit(call, this);
                break;
            case "googlemobileadsinterstitial.interstitialshow":
                GoogleInterstitialAds.interstitialShow(call, this);
                break;
            case "googlemobileadsinterstitial.interstitialrelease":
                GoogleInterstitialAds.interstitialRelease(call);
                break;
            case "googleinappbilling.initialize":
                IAPProvider.initialize(call, this);
                break;
            case "googleinappbilling.hasproduct":
                IAPProvider.hasProduct(call);
                break;
            case "googleinappbilling.buyproduct":
                IAPProvider.buyProduct(call);
                break;
            case "googleinappbilling.requestproductdata":
                IAPProvider.requestProductData(call);
                break;
            case "googleinappbilling.consumeproduct":
                IAPProvider.consumeProduct(call);
                break;
            case "googleinappbilling.restorepurchases":
                IAPProvider.getPurchases(call);
                break;
            case "googlemobileadsreward.rewardinit":{
                GoogleVideoRewardAds.rewardVideoInit(call, this);
            }
                break;
            case "googlemobileadsreward.rewardshow":
                GoogleVideoRewardAds.rewardVideoShow(call, this);
                break;
            case "googlemobileadsreward.configure":
                GoogleAdsConfiguration.configure(call, this);
                break;
            case "onesignal.initialize": {
                FRVROneSignal.init(call, this);
            }
            break;
        }
    }

    /**
     * A missing key reads as true, which counts as a first install. The method then stores false
     * and replies true. Every later call finds false and replies false. getPreferences uses this
     * activity's private file, the same one that holds browserType.
     */
    private void isFirstInstall(JSCall c) {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(!preferences.getBoolean(NOT_FIRST_RUN, true)){
            c.done("result", false);
        }else {
            preferences.edit().putBoolean(NOT_FIRST_RUN, false).apply();
            c.done("result", true);
        }
    }

    private void showGame()
    {
        showGameHappened = true;
        showBrowser();
    }

    /**
     * Shows the browser only after both showgame and a resize have happened, whichever comes last.
     * Clearing the timer fields stops onResume from restarting the polling. The view changes run
     * on the UI thread, where the splash imageView is removed from the frame before the watchdog
     * is started.
     */
    private void showBrowser() {
        if (showGameHappened && resizeHappened) {
            timerHandler = null;
            timerRunnable = null;
            runOnUiThread(()->{
                browser.getView().setVisibility(View.VISIBLE);
                FrameLayout layout = findViewById(R.id.frame);
                View vw = findViewById(R.id.imageView);
                if (layout != null && vw != null) {
                    layout.removeView(findViewById(R.id.imageView));
                }

                scheduleWatchdog();
            });
        }
    }

    private void scheduleWatchdog() {
        runOnUiThread(()->{
            // After the game is revealed, asks the page script to start its watchdog through
            // Host.Android.setWatchdog.
            browser.executeJavascript("Host.Android.setWatchdog();");
        });
    }

    /**
     * Expects "proto:json" and splits at the first colon, so the JSON may contain colons. For
     * example, json1:{"_method":"showgame","_callback":"7"} gives the method showgame and callback
     * id "7". Malformed JSON leaves the payload empty, and the missing _method then ends
     * processing without a reply.
     */
    public void gotMessage(String message)
    {
        int colon = message.indexOf(":");
        if (colon != -1) {
            String proto = message.substring(0, colon);
            String jsonMsg = message.substring(colon + 1);
            switch(proto){
                case "json1":{
                    HashMap<String, Object> payload = new HashMap<>();
                    JSONObject json = null;
                    try {
                        json = new JSONObject(jsonMsg);
                    } catch (Exception e) {

                    }
                    if (json != null) {
                        try {
                            payload.putAll(JSCall.toMap(json));
                        } catch (JSONException ignored) {
                        }
                    }

                    Object methodName = payload.get("_method");
                    if(!(methodName instanceof String))
                        return;

                    // The reply callback sends a result only when the request carried a string
                    // _callback. The reply object holds that id plus every entry of the result
                    // map; entries that JSONObject rejects are skipped.
                    JSCall call = new JSCall((String)methodName, payload, (result)->{
                        Object callbackId = payload.get("_callback");
                        if(callbackId instanceof String) {
                            JSONObject replyPayload = new JSONObject();
                            try {
                                replyPayload.put("_callback", callbackId);
                            } catch (JSONException ignored) {
                            }
                            for(Map.Entry<String, Object> entry : result.entrySet())
                                try {
                                    replyPayload.put(entry.getKey(), entry.getValue());
                                } catch (JSONException ignored) {
                                }

                            // Backslashes are escaped before single quotes so the JSON fits inside
                            // a single-quoted JS literal. Reversing the order would double the
                            // backslashes added for quotes. For example, it's becomes it\'s.
                            final String js = "Host.callResult('json1:" + replyPayload.toString().replace("\\", "\\\\").replace("'","\\'") + "')";

                            runOnUiThread(()->{
                                browser.executeJavascript(js);
                            });
                        }
                    });

                    processJavascriptMessage(call);
                }
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops polling while paused. onResume creates a new handler if no resize has been seen
        // yet.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
            timerHandler = null;
        }

        if(browser != null)
            browser.onPause();

        Android.fireEvent("onPause", null);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling does not finish the activity. The page
        // decides what to do and answers through android.dobackpress.
        Android.fireEvent("onBackPressed", null);
    }

    private void closeApp()
    {
        // Posted to the UI thread because doBackPress can be reached from the JavaScript bridge.
        runOnUiThread(this::finish);
    }

    private void doBackPress(final JSCall c)
    {
        // "Exit" closes the app, "ShowModal" asks first, and any other type, including a missing
        // one, also closes. Confirming closes without replying. The cancel button or dismissing
        // the dialog replies playerAction PlayerCancel.
        switch (c.getString("type", "")) {
            case "Exit":
                closeApp();
                break;
            case "ShowModal":
                String titleTxt = c.getString("titleTxt", "");
                String msgTxt = c.getString("msgTxt", "");
                String confirmTxt = c.getString("confirmTxt", "");
                String cancelTxt = c.getString("cancelTxt", "");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(titleTxt).
                        setMessage(msgTxt);
                builder.setPositiveButton(confirmTxt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        closeApp();
                    }
                });
                builder.setNegativeButton(cancelTxt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        c.done("playerAction", "PlayerCancel");
                    }
                });
                //noinspection Convert2Lambda
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        c.done("playerAction", "PlayerCancel");
                    }
                });

                // Messages arrive on the WebView's bridge thread; the dialog is built and shown
                // on the UI thread.
                runOnUiThread(()->{
                    AlertDialog dialog = builder.create();

                    dialog.show();
                });

                break;
            default:
                closeApp();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts polling only while no resize has been seen and showBrowser has not cleared the
        // runnable.
        if (!resizeHappened && timerRunnable != null && timerHandler == null) {
            timerHandler = new Handler();
            timerHandler.postDelayed(timerRunnable, 0);
        }

        if(browser != null)
            browser.onResume();

        Android.fireEvent("onResume", null);

        // getIntent is the intent that launched this activity, so its ncode extra is fired as
        // "localNotification" on every resume while that intent stands.
        String localnotificationcode = getIntent().getStringExtra("ncode");
        if (localnotificationcode != null) {
            HashMap<String,Object> notificationData = new HashMap<>();
            notificationData.put("code", localnotificationcode);
            Android.fireEvent("localNotification", notificationData);
        }

        String crashReason = getIntent().getStringExtra(CRASH_REASON);
        if(crashReason != null){
            // Reports the crash reason 30000 ms (30 seconds) after resume. Like the notification
            // code, this repeats on each resume of the restarted instance.
            new Handler().postDelayed(()->{
                Android.trackError(crashReason);
            }, 30000);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        GooglePlay.onStart();
        Facebook.restorePayload(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        GooglePlay.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        IAPProvider.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(isFbAvailable) {
            Facebook.onActivityResult(requestCode, resultCode, data);
        }
        GooglePlay.onActivityResult(requestCode, resultCode);
        IAPProvider.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Static, so the value outlives a single activity instance in the same process. Only onCreate
     * sets it, and only to true.
     */
    private static boolean isFbAvailable = false;

    /**
     * Static slot for a Facebook payload. It is written through the GameDelegate methods below and
     * consumed by the resize timer, which fires it to the page and clears it.
     */
    public static HashMap<String, Object> pendingFBPayloadForWebView = null;

    @Override
    public void initFBPayload() {
        pendingFBPayloadForWebView = new HashMap<>();
    }

    @Override
    public void setFBPayload(HashMap<String, Object> payload) {
        pendingFBPayloadForWebView = payload;
    }

    /**
     * Static and never set back to false here. A new instance in the same process, such as one
     * started by handledeath, therefore begins with it true, and showBrowser then waits only for
     * showgame.
     */
    public static boolean resizeHappened = false;

    @Override
    public boolean hasResizeHappenned() {
        return resizeHappened;
    }

    @Override
    public HashMap<String, Object> getFBPayload() {
        return pendingFBPayloadForWebView;
    }

    @Override
    public void invalidadeFBPayload() {
        pendingFBPayloadForWebView = null;
    }

    /**
     * Reads the first signing certificate of this package, parses it as X.509 and returns the
     * SHA-1 of its encoding in colon-separated hex. Each failure is printed, and the next
     * requireNonNull then throws NullPointerException.
     */
    private String getCertificateSHA1Fingerprint() {
        PackageManager pm = getPackageManager();
        String packageName = getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Signature[] signatures = Objects.requireNonNull(packageInfo).signatures;
        byte[] cert = signatures[0].toByteArray();
        InputStream input = new ByteArrayInputStream(cert);
        CertificateFactory cf = null;
        try {
            cf = CertificateFactory.getInstance("X509");
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        X509Certificate c = null;
        try {
            c = (X509Certificate) Objects.requireNonNull(cf).generateCertificate(input);
        } catch (CertificateException e) {
            e.printStackTrace();
        }
        String hexString = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(Objects.requireNonNull(c).getEncoded());
            hexString = byte2HexFormatted(publicKey);

        } catch (NoSuchAlgorithmException | CertificateEncodingException e1) {
            e1.printStackTrace();
        }
        return hexString;
    }

    public static String byte2HexFormatted(byte[] arr) {
        StringBuilder str = new StringBuilder(arr.length * 2);
        for (int i = 0; i < arr.length; i++) {
            // Integer.toHexString sign-extends negative bytes, so (byte)0xAB gives "ffffffab" and
            // only the last two digits are kept. Single digits are zero-padded. For example,
            // {0x0A, (byte)0xAB} becomes "0A:AB".
            String h = Integer.toHexString(arr[i]);
            int l = h.length();
            if (l == 1) h = "0" + h;
            if (l > 2) h = h.substring(l - 2, l);
            str.append(h.toUpperCase());
            if (i < (arr.length - 1)) str.append(':');
        }
        return str.toString();
    }

    /**
     * Handles WebView renderer loss by restarting the activity with a crash reason that onResume
     * reports.
     */
    private static class FRVRWebViewClient extends WebViewClient {
        private final MainActivity activity;
        FRVRWebViewClient(MainActivity parent){
            activity = parent;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            final Intent attachIntent = new Intent(activity, MainActivity.class);
            attachIntent.putExtra(CRASH_REASON, "Rendering process is gone.");
            activity.startActivity(attachIntent);
            activity.finish();

            // Returning true tells WebView the loss was handled, so the app process is not killed
            // with the renderer.
            return true;
        }


        @Override
        public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
            // Logs the error and falls back to the default handling, which cancels the load.
            Log.i(TAG, "Unacceptable SSL Error Intercepted:: " + error.toString());
            super.onReceivedSslError(view, handler, error);
        }
    }

    /**
     * Binds a ServerSocket to the port and closes it at once. Any IOException, such as the port
     * already being in use, counts as not free.
     */
    private boolean isLocalPortFree(int port) {
        try {
            (new ServerSocket(port)).close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Serves files from the APK assets over HTTP to the WebView. Content types are looked up by
     * suffix including the dot, with case-sensitive keys.
     */
    private static class WebServer extends NanoHTTPD {
        public final Context context;
        private final HashMap<String, String> mimeTypes;

        public WebServer(Context context, int port) {
            super(port);
            this.context = context;
            HashMap<String, String> aMimeTypes = new HashMap<>();
            aMimeTypes.put(".html", "text/html");
            aMimeTypes.put(".htm", "text/html");
            aMimeTypes.put(".svg", "image/svg+xml");
            aMimeTypes.put(".js", "text/javascript");
            aMimeTypes.put(".png", "image/png");
            aMimeTypes.put(".gif", "image/gif");
            aMimeTypes.put(".jpg", "image/jpg");
            aMimeTypes.put(".jpeg", "image/jpeg");
            aMimeTypes.put(".mp3", "audio/mpeg3");
            this.mimeTypes = aMimeTypes;
        }

        // NOTE: This implementation could be improved.
        // - support for content-range and/or etag headers (for performance)
        // - Don't read the whole file into memory. Create an inputstream that
        //   proxies the open inputstream and adds headers on top.
        @Override
        public Response serve(IHTTPSession session) {
            // NanoHTTPD gives the path without the query string. For example, "/" becomes
            // "index.html". "/img/a.PNG" keeps the suffix ".PNG", which is not in the map, so it
            // is served as text/text.
            String name = session.getUri();

            // default to index.html
            if (name.endsWith("/")) {
                name = name + "index.html";
            }

            // trim leading '/'
            String filename = name.substring(1);

            // guess mime type
            int lastDot = filename.lastIndexOf(".");
            String suffix = "";
            if (lastDot != -1) {
                suffix = filename.substring(lastDot);
            }

            String mimeType = this.mimeTypes.get(suffix);
            if (mimeType == null) {
                mimeType = "text/text";
            }

            byte[] buf = {};
            // Reads the whole asset into memory in 16 KiB chunks. A missing asset returns 404 with
            // an empty body. Another IOException leaves buf empty, so the response is 200 with no
            // content.
            try (InputStream is = this.context.getAssets().open(filename)) {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                int nRead;
                byte[] data = new byte[16384];

                while ((nRead = is.read(data, 0, data.length)) != -1) {
                    outputStream.write(data, 0, nRead);
                }

                outputStream.flush();
                buf = outputStream.toByteArray();
            } catch (FileNotFoundException e) {
                return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.NOT_FOUND, mimeType, new ByteArrayInputStream(buf), 0);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mimeType, new ByteArrayInputStream(buf), buf.length);
        }
    }

    /**
     * Small interface the activity uses for its web view, with WebViewBrowser as its
     * implementation. Page loading, script execution and pause/resume all go through it.
     */
    private static abstract class BaseBrowser {
        public abstract void loadUrl(String url);
        public abstract void executeJavascript(String js);
        public abstract View getView();

        public abstract void onPause();
        public abstract void onResume();
    }
}
