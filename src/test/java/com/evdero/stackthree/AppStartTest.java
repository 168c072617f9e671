/*
 * Starts the main activity through the harness, then checks the page URL it loads and the local
 * asset server behind that URL. Each test reads the last script given to the page, takes the
 * server address from it and makes plain HTTP requests against it.
 */
package com.evdero.stackthree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** The start job (README's start command) and the app's own asset server. */
public class AppStartTest extends PageHarness {

    @Test
    public void startsAsTheLauncherDoes() throws Exception {
        start();
        String url = lastScript();
        HttpURLConnection answer = get(url);
        System.out.println("MainActivity loads " + url);
        System.out.println("asset server answers " + answer.getResponseCode() + " " + answer.getContentType());

        // The port can vary, but the query string is fixed: locale en, an empty browserType, the
        // google store and isChromeOSDevice false.
        assertTrue(url, url.matches("http://localhost:\\d+/index\\.html\\?locale=en&browserType=&androidStore=google&isChromeOSDevice=false"));
        assertEquals(200, answer.getResponseCode());
        assertEquals("text/html", answer.getContentType());
    }

    @Test
    public void assetServerAnswersByPathAndSuffix() throws Exception {
        start();
        // Cuts everything from /index.html onward, leaving the server root with scheme, host and
        // port.
        String base = lastScript().replaceAll("/index\\.html.*", "");

        HttpURLConnection root = get(base + "/");
        assertEquals(200, root.getResponseCode());
        assertEquals("text/html", root.getContentType());

        HttpURLConnection missingScript = get(base + "/missing.js");
        assertEquals(404, missingScript.getResponseCode());
        assertEquals("text/javascript", missingScript.getContentType());

        // The content type follows the suffix even for a missing file, and an unknown suffix gets
        // text/text.
        assertEquals("text/text", get(base + "/missing.unknown").getContentType());
    }

    @Test
    public void eachActivityServesOnTheNextFreePort() throws Exception {
        start();
        int first = Uri.parse(lastScript()).getPort();
        start();
        assertTrue(first >= 19842);
        // A second activity serves on a higher port than the first, whose port is at least 19842.
        assertTrue(Uri.parse(lastScript()).getPort() > first);
    }

    private static HttpURLConnection get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Calling getResponseCode sends the request, so the status and content type can be read
        // afterwards; a 404 is returned as a code here, not thrown.
        connection.getResponseCode();
        return connection;
    }
}
