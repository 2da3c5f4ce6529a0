/*
 * Robolectric tests for the rating prompt and the update and ad prompts. The rater tests seed the
 * launch counters and call AppRater.app_launched directly. The advertiser tests start a loopback
 * HttpServer whose handler answers only paths containing "flapixad" with the current json, and
 * they count those requests. HttpRequest is given a connection factory that sends every request's
 * path to that server. stopServer undoes both after each test.
 */
package com.valrovo.flapix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpServer;
import com.valrovo.flapix.Utils.AppAdvertiser;
import com.valrovo.flapix.Utils.AppRater;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class AppPromptsTest extends FlapixTestBase {
    /**
     * One day in milliseconds.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    HttpServer server;
    /**
     * Counts only requests answered with 200. json is volatile because the server thread reads it.
     */
    final AtomicInteger requests = new AtomicInteger();
    volatile String json;

    MainActivity main() {
        return start(MainActivity.class, new Intent(app, MainActivity.class));
    }

    SharedPreferences rater() {
        return app.getSharedPreferences("flapixapprater", 0);
    }

    /**
     * The seeded count is one below what AppRater compares, because app_launched adds 1. The extra
     * 60,000 ms puts the first launch just over daysAgo days back.
     */
    void rate(MainActivity activity, long launches, long daysAgo) {
        rater().edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - daysAgo * DAY - 60_000).commit();
        AppRater.app_launched(activity);
    }

    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void rateDialogAfterFiveLaunchesAndThreeDays() {
        MainActivity activity = main();
        // 3 seeded launches become 4, which is below 5, so no dialog appears.
        rate(activity, 3, 4);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The fifth launch, after 4 days, shows the dialog.
        AppRater.app_launched(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_dialog_title), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.rate_now), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());

        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        // "Later" resets the count to 0 and restarts the clock.
        assertEquals(0, rater().getLong("launch_count", -1));
        AppRater.app_launched(activity);
        // assertSame means no newer dialog appeared: the count is 1 right after the reset.
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // 11 launches but only 2 days since the reset still shows nothing.
        rate(activity, 10, 2);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // 5 launches and just over 3 days shows a new dialog.
        rate(activity, 4, 3);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // After "never", even 11 launches over 10 days show nothing.
        rate(activity, 10, 10);
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    void serve() throws Exception {
        // Port 0 makes the system pick a free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            // Any other path, such as the ad picture, gets 404 with no body and is not counted.
            if (!exchange.getRequestURI().getPath().contains("flapixad")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                requests.incrementAndGet();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // Keeps only the URL path, so the host and any query string of the real request are
        // dropped.
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            public HttpURLConnection create(URL url) throws java.io.IOException {
                return (HttpURLConnection) new URL(local + url.getPath()).openConnection();
            }

            public HttpURLConnection create(URL url, Proxy proxy) throws java.io.IOException {
                return (HttpURLConnection) new URL(local + url.getPath()).openConnection(proxy);
            }
        });
    }

    @After
    public void stopServer() {
        // Passing null hands HttpRequest back its default connection factory.
        HttpRequest.setConnectionFactory(null);
        if (server != null) server.stop(0);
    }

    SharedPreferences advertiser() {
        return app.getSharedPreferences("flapixappadvertiser", 0);
    }

    /**
     * Seeds a count of 2 and a start time just over 2 days back, so the next call is a third
     * launch after two days. It then waits until a dialog newer than the one already shown
     * appears.
     */
    Dialog advertise(MainActivity activity, String body) {
        json = body;
        Dialog before = ShadowDialog.getLatestDialog();
        advertiser().edit().putLong("launch_count", 2).putLong("days_count", System.currentTimeMillis() - 2 * DAY - 60_000).commit();
        AppAdvertiser.app_launched(activity);
        waitUntil(() -> ShadowDialog.getLatestDialog() != before);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void updatePromptOnThirdLaunchAfterTwoDays() throws Exception {
        serve();
        json = "{\"show_ad\":true,\"ad_type\":\"update\",\"version\":4,\"update_link\":\"market://details?id=x\"}";
        // Starts the clock 3 days back before the activity opens.
        advertiser().edit().putLong("days_count", System.currentTimeMillis() - 3 * DAY).commit();
        MainActivity activity = main();
        AppAdvertiser.app_launched(activity);
        // After one explicit call the count is 2, so starting MainActivity counted as the first
        // launch.
        assertEquals(2, advertiser().getLong("launch_count", -1));
        // A third launch only one day in must neither fetch nor prompt.
        advertiser().edit().putLong("days_count", System.currentTimeMillis() - DAY).commit();
        AppAdvertiser.app_launched(activity);
        // Gives any background fetch time to finish before asserting that none happened.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, requests.get());
        assertNull(ShadowDialog.getLatestDialog());

        // The seeded third launch after two days fetches once, shows the update dialog and resets
        // the count.
        advertise(activity, json);
        assertEquals(1, requests.get());
        assertEquals(app.getString(R.string.app_update_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(0, advertiser().getLong("launch_count", -1));
    }

    @Test
    public void adImageDialogOpensLinkAndOldVersionGetsNoUpdatePrompt() throws Exception {
        serve();
        MainActivity activity = main();
        String local = "http://127.0.0.1:" + server.getAddress().getPort();
        // A version 3 update response must not produce an AlertDialog.
        assertFalse(advertise(activity, "{\"show_ad\":true,\"ad_type\":\"update\",\"version\":3}") instanceof AlertDialog);

        // Both the picture and the link point at the loopback server. Only the path ends up in the
        // opened link.
        Dialog ad = advertise(activity, "{\"show_ad\":true,\"ad_type\":\"image\",\"is_app\":false,\"picture\":\""
                + local + "/ad.png\",\"link\":\"" + local + "/page\"}");
        // Tapping the ad image must start a view intent for the link and close the dialog.
        ad.findViewById(R.id.ivAd).performClick();
        Intent view = next(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(local + "/page", view.getDataString());
        assertFalse(ad.isShowing());
    }
}
