/*
 * Connects JavaScript calls to the Play in-app review API and keeps a count of prompt attempts in
 * private SharedPreferences. initialize must run before show, because show reads
 * sharedPreferences, which only initialize assigns. show raises the counter before it requests a
 * review and resets it to 0 once the launched review flow completes. initialize returns the
 * current count and whether a review manager exists.
 */
package com.evdero.stackthree;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatActivity;

import com.evdero.baseutils.JSCall;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;

import java.util.HashMap;

public class GoogleRateGamePlugin {

    static ReviewManager manager;
    private static SharedPreferences sharedPreferences;
    public static final String RATE_CTA_ATTEMPTS = "RATE_CTA_ATTEMPTS";

    public static void initialize(JSCall call, AppCompatActivity activity) {
        // Only the first call creates the preferences and the manager; later calls reuse them.
        if(manager == null) {
            sharedPreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            manager = ReviewManagerFactory.create(activity);
        }
        HashMap<String, Object> responseObject = new HashMap<>();
        int triedCount = sharedPreferences.getInt(RATE_CTA_ATTEMPTS, 0);
        responseObject.put("tried_attempts", triedCount);

        // This reports whether a manager was created; it is not a check on review quota.
        boolean allowToPrompt = manager != null;
        responseObject.put("result", allowToPrompt);
        call.done(responseObject);
    }

    public static void show(JSCall call, AppCompatActivity activity) {
        int triedCount = sharedPreferences.getInt(RATE_CTA_ATTEMPTS, 0);
        // The attempt is counted before the request, so failed requests still raise the stored
        // count.
        triedCount ++;
        sharedPreferences.edit().putInt(RATE_CTA_ATTEMPTS, triedCount).apply();

        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        // Both outcomes are handled on the UI thread, because launchReviewFlow needs the activity.
        request.addOnCompleteListener(task -> activity.runOnUiThread(() -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task1 -> {
                    // The listener fires whenever the launched flow completes, so "true" does not
                    // mean the user left a review.
                    call.done("result", true);
                    sharedPreferences.edit().putInt(RATE_CTA_ATTEMPTS, 0).apply();
                });
            } else {
                // A failed request reports false, and the counter keeps its incremented value.
                call.done("result", false);
            }
        }));
    }
}
