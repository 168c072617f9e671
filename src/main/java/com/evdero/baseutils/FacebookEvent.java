/*
 * Translates a logging request from the JS side into a Facebook App Events call. The incoming
 * event name and each string parameter name and value are rewritten through three fixed lookup
 * tables, and anything not in a table passes through unchanged. One AppEventsLogger is created on
 * first use and kept in a static field for all later events. Every call is answered with result
 * "true" after the event is logged.
 */
package com.evdero.baseutils;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookEvent {
        /**
         * Short uppercase event keys from JS mapped to the names sent to Facebook; an event
         * missing from this table is logged under its raw name.
         */
        private static final Map<String, String> appEventNames;
        /**
         * Parameter-name table, applied to keys in the same way as appEventNames is applied to
         * event names: matches are renamed, other keys stay as given.
         */
        private static final Map<String, String> appEventParameterNames;
        /**
         * Value table applied to every string parameter whatever its key, so a value "yes" under
         * any key is sent as "1" and "no" as "0".
         */
        private static final Map<String, String> appEventParameterValues;

        static {
            appEventNames = new HashMap<String, String>();
            appEventNames.put("ACHIEVED_LEVEL",             "fb_mobile_level_achieved");
            appEventNames.put("AD_CLICK",                   "AdClick");
            appEventNames.put("AD_IMPRESSION",              "AdImpression");
            appEventNames.put("ADDED_PAYMENT_INFO",         "fb_mobile_add_payment_info");
            appEventNames.put("ADDED_TO_CART",              "fb_mobile_add_to_cart");
            appEventNames.put("ADDED_TO_WISHLIST",          "fb_mobile_add_to_wishlist");
            appEventNames.put("COMPLETED_REGISTRATION",     "fb_mobile_complete_registration");
            appEventNames.put("COMPLETED_TUTORIAL",         "fb_mobile_tutorial_completion");
            appEventNames.put("CONTACT",                    "Contact");
            appEventNames.put("CUSTOMIZE_PRODUCT",          "CustomizeProduct");
            appEventNames.put("DONATE",                     "Donate");
            appEventNames.put("FIND_LOCATION",              "FindLocation");
            appEventNames.put("INITIATED_CHECKOUT",         "fb_mobile_initiated_checkout");
            appEventNames.put("RATED",                      "fb_mobile_rate");
            appEventNames.put("SCHEDULE",                   "Schedule");
            appEventNames.put("SEARCHED",                   "fb_mobile_search");
            appEventNames.put("SPENT_CREDITS",              "fb_mobile_spent_credits");
            appEventNames.put("START_TRIAL",                "StartTrial");
            appEventNames.put("SUBMIT_APPLICATION",         "SubmitApplication");
            appEventNames.put("SUBSCRIBE",                  "Subscribe");
            appEventNames.put("UNLOCKED_ACHIEVEMENT",       "fb_mobile_achievement_unlocked");
            appEventNames.put("VIEWED_CONTENT",             "fb_mobile_content_view");

            appEventParameterNames = new HashMap<String, String>();
            appEventParameterNames.put("AD_TYPE",                   "ad_type");
            appEventParameterNames.put("CONTENT",                   "fb_content");
            appEventParameterNames.put("CONTENT_ID",                "fb_content_id");
            appEventParameterNames.put("CONTENT_TYPE",              "fb_content_type");
            appEventParameterNames.put("CURRENCY",                  "fb_currency");
            appEventParameterNames.put("DESCRIPTION",               "fb_description");
            appEventParameterNames.put("LEVEL",                     "fb_level");
            appEventParameterNames.put("MAX_RATING_VALUE",          "fb_max_rating_value");
            appEventParameterNames.put("NUM_ITEMS",                 "fb_num_items");
            appEventParameterNames.put("ORDER_ID",                  "fb_order_id");
            appEventParameterNames.put("PAYMENT_INFO_AVAILABLE",    "fb_payment_info_available");
            appEventParameterNames.put("REGISTRATION_METHOD",       "fb_registration_method");
            appEventParameterNames.put("SEARCH_STRING",             "fb_search_string");
            appEventParameterNames.put("SUCCESS",                   "fb_success");

            appEventParameterValues = new HashMap<String, String>();
            appEventParameterValues.put("yes",  "1");
            appEventParameterValues.put("no",   "0");
        }

        /**
         * Created lazily from the first Activity passed in and reused for every later event, even
         * if a later call passes a different Activity.
         */
        private static AppEventsLogger eventsLogger;

        /**
         * The JS call must supply "event" and a "params" object; an absent event name defaults to
         * the empty string, which has no mapping and is logged as is.
         */
        public static void logCustomEvent(JSCall call, Activity activity) {
            // set up handler
            if (eventsLogger == null) {
                eventsLogger = AppEventsLogger.newLogger(activity);
            }

            // get params
            String eventName = call.getString("event", "");
            JSONObject eventParams = call.getJSONObject("params");
            // An event sent without params is logged with none.
            if (eventParams == null) eventParams = new JSONObject();

            // first we change the event name to FB event name
            if (appEventNames.containsKey(eventName)) {
                eventName = appEventNames.get(eventName);
            }

            // now we convert the params to FB event params
            Bundle fbParams = new Bundle();
            // Example: event "ACHIEVED_LEVEL" with params {"LEVEL":"5","SUCCESS":"yes","score":10}
            // is logged as "fb_mobile_level_achieved" with fb_level=5 and fb_success=1; "score" is
            // dropped because its value is a number, not a String.
            Iterator<String> keys = eventParams.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // The key comes from the object's own iterator, so get normally finds it; any
                    // JSONException is swallowed and that one parameter is skipped.
                    Object value = eventParams.get(key);
                    // Only String values are copied into the Bundle; numbers, booleans, nested
                    // objects and arrays are ignored.
                    if (value instanceof String) {
                        String paramName = key;
                        if (appEventParameterNames.containsKey(paramName)) {
                            paramName = appEventParameterNames.get(paramName);
                        }

                        String paramValue = (String)value;
                        if (appEventParameterValues.containsKey(paramValue)) {
                            paramValue = appEventParameterValues.get(paramValue);
                        }

                        if (paramName != null && paramValue != null) {
                            fbParams.putString(paramName, paramValue);
                        }
                    }
                } catch (JSONException e) {}
            }
            // Reached even when every parameter was skipped, in which case the event is logged
            // with an empty Bundle.
            eventsLogger.logEvent(eventName, fbParams);

            // return
            call.done("result", "true");
        }
}
