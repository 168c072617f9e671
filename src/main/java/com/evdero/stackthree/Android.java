/*
 * Lets script calls open links, read the country code of the device locale, share a link, and
 * subscribe to named events. Listeners added through listenForEvent stay in a shared static map
 * until the process ends, and fireEvent answers every matching one, so a single JSCall can receive
 * done many times.
 */
package com.evdero.stackthree;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;

import com.evdero.baseutils.JSCall;

public class Android {
    /**
     * Maps an event name to the calls waiting on it; entries are only ever added, never removed.
     */
    private static HashMap<String,ArrayList<JSCall>> callbacks = new HashMap<String,ArrayList<JSCall>> ();

    public static void openURL(JSCall call, Activity owner) {
        Intent browserTask = new Intent(Intent.ACTION_VIEW, Uri.parse( call.getString("url", "http://missingurl.com")));
        owner.startActivity(browserTask);
	}

	public static void getCountry(JSCall call, Activity owner){
		call.done( "localeCountryCode", owner.getResources().getConfiguration().locale.getCountry());
	}

    public static void shareLink(JSCall call, Activity owner) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, call.getString("title", "[Title Missing]"));
        shareIntent.putExtra(Intent.EXTRA_TEXT, call.getString("url", "http://urlmissing.com"));
        owner.startActivity(
                Intent.createChooser(
                        shareIntent,
                        call.getString("dialogtitle", "Share Link!")));
    }

    public static void listenForEvent(JSCall call){
        // A missing event name registers the call under the empty string.
        String event = call.getString("event", "");
        ArrayList<JSCall> list = callbacks.get(event);
        if( list == null) list = new ArrayList<JSCall>();
        list.add(call);
        callbacks.put( event, list);
    }

    public static void fireEvent(String event, HashMap<String,Object> data){
        // The "_event" key is written into the caller's own map, so the caller sees that change
        // too.
        if( data == null) data = new HashMap<String,Object>();
        data.put( "_event", event);
        ArrayList<JSCall> list = callbacks.get(event);
        if( list != null){
            for( JSCall c : list){
                c.done(data);
            }
        }
        // Listeners registered for "*" receive every event
        list = callbacks.get("*");
        if( list != null){
            for( JSCall c: list){
                c.done( data);
            }
        }
    }
}
