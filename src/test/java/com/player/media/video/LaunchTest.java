/*
 * Launches MainActivity with a "strVersionApp" extra and checks the new-version dialog and the
 * interstitial ads. The extra is one semicolon-separated string of version code, package, app
 * name, description and icon URL. The first test serves the icon from a local HttpServer, waits
 * for the dialog's image to load and checks that OK starts a view intent for the package's store
 * page. The other tests show the dialog appears once per version code and never for code 0, and
 * that neither ad network setting shows a dialog or starts an activity.
 */
package com.player.media.video;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What MainActivity does as it is launched: the new-version dialog and the interstitial ad. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * Bytes served at /icon.png; the test only checks that the loaded bitmap is 1 pixel wide.
     */
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private static Intent launchWith(String versionInfo) {
        return new Intent(Intent.ACTION_MAIN).putExtra("strVersionApp", versionInfo);
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void newVersionDialogShowsAppAndOkOpensStorePage() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
        // to build the icon URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, PNG.length);
            exchange.getResponseBody().write(PNG);
            exchange.close();
        });
        server.start();
        try {
            // Fields in order: version code 7, package name, app name, description, icon URL.
            MainActivity main = AppHost.startMain(launchWith("7;com.example.radio;Radio;Listen live;http://127.0.0.1:"
                    + server.getAddress().getPort() + "/icon.png"));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Radio", text(dialog, R.id.txt_appName));
            assertEquals("Listen live", text(dialog, R.id.txt_description));
            ImageView image = (ImageView) dialog.findViewById(R.id.image);
            // The icon arrives off the main thread, so this polls up to 100 times at 50 ms (about
            // 5 s), idling the main looper each round so a posted result can reach the view.
            for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.example.radio", store.getDataString());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void newVersionDialogOnlyOncePerCodeAndNeverForCodeZero() {
        // "-" stands where the icon URL goes, so no server is needed; three launches (code 7
        // twice, then code 0) give exactly one dialog in total.
        AppHost.startMain(launchWith("7;com.example.radio;Radio;Listen live;-"));
        AppHost.startMain(launchWith("7;com.example.radio;Radio;Listen live;-"));
        AppHost.startMain(launchWith("0;com.example.radio;Radio;Listen live;-"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void interstitialAdsOfBothNetworksShowNothing() {
        MainActivity startApp = AppHost.startMain();
        // commit writes synchronously, so the second launch reads network 1.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ad_network", 1).commit();
        MainActivity adMob = AppHost.startMain();

        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        assertNull(shadowOf(startApp).getNextStartedActivity());
        assertNull(shadowOf(adMob).getNextStartedActivity());
    }
}
