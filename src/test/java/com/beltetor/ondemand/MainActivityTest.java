/*
 * Robolectric tests launch MainActivity through its launcher intent and check its WebView
 * settings, which pages show the settings button, back navigation, and the settings popup that
 * checks a server address and stores it. Before each test a local HTTP server starts, and its
 * address is the valid address the tests save. The tests read and seed the "ApplicationSettings"
 * preferences directly to see what the activity stores under "appUrl". The portalReply future lets
 * a test hold every server reply until it completes, so the asynchronous address check can be
 * observed while it is still running.
 */
package com.beltetor.ondemand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    HttpServer portal;
    String portalUrl;
    SharedPreferences sp;
    /**
     * Already completed, so handlers reply at once unless a test swaps in a pending future before
     * it triggers a request.
     */
    CompletableFuture<Void> portalReply = CompletableFuture.completedFuture(null);

    @Before
    public void setUp() throws Exception {
        // The stand-in start page of stubs/, and a page with another title
        byte[] start = Files.readAllBytes(Paths.get("stubs/index.html"));
        byte[] other = "<html><head><title>Another site</title></head></html>".getBytes(StandardCharsets.UTF_8);
        // Port 0 lets the system pick a free port, so tests never clash over a fixed one; the real
        // port is read back below.
        portal = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        portal.createContext("/", exchange -> {
            // Blocks only the server's handler thread, never the UI thread, until the test
            // releases the reply.
            portalReply.join();
            // Only the exact path /other gets the page with a different title, so that address
            // reaches a live server yet must still be rejected; every other path, including "/",
            // gets the start page.
            byte[] body = exchange.getRequestURI().getPath().equals("/other") ? other : start;
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        portal.start();
        portalUrl = "http://127.0.0.1:" + portal.getAddress().getPort();
        // Robolectric gives each test a fresh application, so these preferences start empty and
        // assertions such as sp.contains("appUrl") being false hold.
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("ApplicationSettings", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once rather than waiting for open exchanges to finish.
        portal.stop(0);
    }

    /** Starts the app as the launcher does. */
    MainActivity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.beltetor.ondemand");
        // Fails early if the manifest's launcher entry is not MainActivity, since the tests would
        // then drive the wrong screen.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    ShadowWebView web(MainActivity activity) {
        return shadowOf(activity.webView);
    }

    PopupWindow openSettings(MainActivity activity) {
        activity.btnSettings.performClick();
        // The settings button is expected to show a popup, so the application's most recent popup
        // is taken to be the settings one.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    void save(PopupWindow popup, String address) {
        ((EditText) popup.getContentView().findViewById(R.id.txtServerAddress)).setText(address);
        popup.getContentView().findViewById(R.id.btnSave).performClick();
    }

    /** The address check runs off the UI thread and hands its result back to it. */
    void awaitCheck(PopupWindow popup) throws InterruptedException {
        // Polls at most 200 times with 50 ms sleeps, about 10 s, and stops once the popup closes
        // (success) or an alert appears (rejection); idling the main looper runs the result the
        // check posts back.
        for (int i = 0; i < 200 && popup.isShowing() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startLoadsPortalAndShowsSettingsButton() {
        MainActivity activity = start();
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        // With nothing saved under "appUrl", the built-in default address is loaded.
        assertEquals("http://portal.example", web(activity).getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.btnSettings.getVisibility());
    }

    @Test
    public void settingsButtonShowsOnStartAndLoginPagesOnly() {
        MainActivity activity = start();
        // A page whose address isn't known yet is neither the start page nor a login page
        web(activity).getWebChromeClient().onProgressChanged(new WebView(activity), 10);
        assertEquals(View.GONE, activity.btnSettings.getVisibility());
        String[][] pages = {{"http://portal.example/orders", "gone"}, {"http://portal.example/Account/LOGIN", "shown"},
                {"http://portal.example/stock", "gone"}, {"http://portal.example/", "shown"}};
        for (String[] page : pages) {
            web(activity).pushEntryToHistory(page[0]);
            // Progress 100 with the pushed entry as current URL makes the button follow that page;
            // the cases show "/LOGIN" matches whatever its case, and the trailing-slash root
            // counts as the start page.
            web(activity).getWebChromeClient().onProgressChanged(activity.webView, 100);
            assertEquals(page[0], page[1].equals("shown") ? View.VISIBLE : View.GONE, activity.btnSettings.getVisibility());
        }
    }

    @Test
    public void backGoesBackAPageAndClosesOnStartPage() {
        MainActivity activity = start();
        web(activity).pushEntryToHistory("http://portal.example/");
        web(activity).pushEntryToHistory("http://portal.example/orders");
        // The first press moves back one history entry; the second, with no earlier entry,
        // finishes the activity.
        activity.onBackPressed();
        assertEquals("http://portal.example/", activity.webView.getUrl());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsOpenWithSavedAddressAndCancelCloses() {
        sp.edit().putString("appUrl", portalUrl).commit();
        MainActivity activity = start();
        assertEquals(portalUrl, web(activity).getLastLoadedUrl());
        PopupWindow popup = openSettings(activity);
        assertTrue(popup.isShowing());
        EditText address = popup.getContentView().findViewById(R.id.txtServerAddress);
        assertEquals(portalUrl, address.getText().toString());
        popup.getContentView().findViewById(R.id.btnCancel).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void savingThePortalAddressStoresAndLoadsIt() throws Exception {
        MainActivity activity = start();
        PopupWindow popup = openSettings(activity);
        // A slow portal keeps the popup open without holding the UI thread
        portalReply = new CompletableFuture<Void>().completeOnTimeout(null, 5, TimeUnit.SECONDS);
        save(popup, portalUrl);
        // The popup is still open while the reply is held, which shows that saving does not wait
        // on the UI thread.
        assertTrue(popup.isShowing());
        portalReply.complete(null);
        awaitCheck(popup);
        assertEquals(portalUrl, sp.getString("appUrl", null));
        assertTrue(web(activity).wasClearCacheCalled());
        assertEquals(portalUrl, web(activity).getLastLoadedUrl());
        assertFalse(popup.isShowing());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void savingABadAddressWarnsAndStoresNothing() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port where nothing listens, so
        // the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MainActivity activity = start();
        PopupWindow popup = openSettings(activity);
        for (String bad : new String[] {portalUrl + "/other", "http://127.0.0.1:" + closedPort}) {
            // Clears the previous round's dialog; otherwise awaitCheck would return at once on
            // that older alert.
            ShadowAlertDialog.reset();
            save(popup, bad);
            awaitCheck(popup);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Uyarı", shadowOf(dialog).getTitle().toString());
            assertEquals("Geçersiz sunucu adresi!", shadowOf(dialog).getMessage().toString());
            assertEquals("Tamam", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertFalse(sp.contains("appUrl"));
            assertFalse(web(activity).wasClearCacheCalled());
            // The popup stays open after a rejection so the address can be corrected.
            assertTrue(popup.isShowing());
        }
    }

    @Test
    public void savingAnEmptyAddressRestoresTheDefault() {
        sp.edit().putString("appUrl", portalUrl).commit();
        MainActivity activity = start();
        PopupWindow popup = openSettings(activity);
        // No awaitCheck is needed: an empty address is stored as is and the default reloaded
        // without any server check, within the same click.
        save(popup, "");
        assertEquals("", sp.getString("appUrl", null));
        assertTrue(web(activity).wasClearCacheCalled());
        assertEquals("http://portal.example", web(activity).getLastLoadedUrl());
        assertFalse(popup.isShowing());
    }
}
