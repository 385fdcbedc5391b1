/*
 * Drives MainActivity under Robolectric and checks what the page and the user see. It covers the
 * start state, orientation by screen size, the bridge getters and layout events, system module
 * calls, the back key, the exit menu item, SSL error decisions and console logging.
 */
package de.velmelix.centerohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import com.zallelix.xcahost.webview.WebAppInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * After start, the splash and web view are both visible and the bridge is registered as
     * XCHost. A "push" notification channel exists, a phone-sized screen gets sensor portrait, and
     * the page is loaded from the app's assets.
     */
    @Test
    public void startShowsSplashOverWebViewAndLoadsPageOnFirstLayout() {
        MainActivity activity = Host.start();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_view).getVisibility());
        assertNotNull(Host.webView(activity).getJavascriptInterface("XCHost"));
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("push"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("file:///android_asset/www/app/index.html", Host.webView(activity).getLastLoadedUrl());
    }

    /**
     * The qualifiers give a 1280 by 800 dp landscape screen, which the activity holds in sensor
     * landscape instead of portrait.
     */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void tabletIsHeldInSensorLandscape() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, Host.start().getRequestedOrientation());
    }

    @Test
    public void pageReadsItsSizeScaleAndLanguageAndHearsOfLaterLayouts() {
        MainActivity activity = Host.start();
        WebView engine = activity.findViewById(R.id.web_view);
        WebAppInterface bridge = (WebAppInterface) Host.webView(activity).getJavascriptInterface("XCHost");
        // Robolectric's WebView takes no size: both are 0 here
        assertEquals(engine.getWidth(), bridge.getWidth());
        assertEquals(engine.getHeight(), bridge.getHeight());
        // At Robolectric's default mdpi density the bridge reports a scale of 100.
        assertEquals(100, bridge.getScale());
        assertEquals(Locale.getDefault().getLanguage(), bridge.getLanguage());

        Locale.setDefault(Locale.GERMANY);
        Host.scripts.clear();
        activity.findViewById(R.id.main_view).requestLayout();
        Host.idle(0);
        // One relayout yields exactly one sizechange event and nothing else, and the language is
        // read again from the new default locale.
        assertEquals("[XCHostEvent('sizechange')]", Host.scripts.toString());
        assertEquals("de", bridge.getLanguage());
    }

    @Test
    public void pageHidesSplashRefreshesAndAsksScreenSize() throws Exception {
        MainActivity activity = Host.start();
        View splash = activity.findViewById(R.id.splash_view);

        assertNull(Host.call(activity, "system", "hideStartscreen", "[]", 0));
        // The splash stays visible for 900 ms after the call and is hidden by 1000 ms, so the hide
        // is delayed into that window.
        Host.idle(900);
        assertEquals(View.VISIBLE, splash.getVisibility());
        Host.idle(100);
        assertEquals(View.INVISIBLE, splash.getVisibility());

        Host.webView(activity).clearWasInvalidated();
        assertNull(Host.call(activity, "system", "refreshWebView", "[]", 0));
        // idle(0) runs the posted work before the invalidation is checked.
        Host.idle(0);
        assertTrue(Host.webView(activity).wasInvalidated());
        // setRotation answers null like the other listener calls. The next check expects sqrt(320²
        // + 470²) / 160, about 3.55 inches, parsed back from the Double's text.
        assertNull(Host.call(activity, "system", "setRotation", "[true]", 0));
        // 320*470 pixels at 160 dpi
        assertEquals(Math.sqrt(320 * 320 + 470 * 470) / 160, Double.parseDouble(Host.call(activity, "system", "getScreenInchSize", "[]", 0)), 1e-9);
    }

    @Test
    public void bridgeRefusesUnknownModulesAndMethods() {
        MainActivity activity = Host.start();

        // An unknown module and a known module's unknown method both end in
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Host.call(activity, "camera", "open", "[]", 0));
        assertThrows(IllegalArgumentException.class, () -> Host.call(activity, "system", "reboot", "[]", 0));
    }

    @Test
    public void backKeyAtTaskRootReachesPage() {
        MainActivity activity = Host.start();

        // onKeyDown consumes the back key and forwards it to the page as a returnkey event.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("XCHostEvent('returnkey')", Host.lastScript());
    }

    @Test
    public void exitFinishesActivityAndEndsProcess() {
        MainActivity activity = Host.start();
        SecurityManager keep = System.getSecurityManager();
        // -1 marks that no exit was attempted.
        int[] status = {-1};
        // The SecurityManager turns System.exit into an exception that records the exit code.
        // checkPermission is left empty so every other check passes, including restoring the old
        // manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int code) {
                status[0] = code;
                throw new SecurityException("exit");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            assertThrows(SecurityException.class, () -> shadowOf(activity).clickMenuItem(R.id.exit_program));
        } finally {
            System.setSecurityManager(keep);
        }
        // The exit menu item finishes the activity and ends the process with code 0.
        assertTrue(activity.isFinishing());
        assertEquals(0, status[0]);
    }

    /**
     * Only a certificate issued to the one expected common name proceeds. Another CN, or a subject
     * naming the organization without a CN, is cancelled.
     */
    @Test
    public void sslErrorProceedsOnlyForCentero() {
        MainActivity activity = Host.start();

        assertEquals("proceed", sslError(activity, "CN=home.centero-velmelix.de"));
        assertEquals("cancel", sslError(activity, "CN=home.example.com"));
        assertEquals("cancel", sslError(activity, "O=centero-velmelix"));
    }

    private static String sslError(MainActivity activity, String issuedTo) {
        SslCertificate cert = new SslCertificate(issuedTo, "CN=issuer", "", "");
        // The array captures which handler method ran; it stays null if neither does.
        String[] answer = new String[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // The client's decision is triggered directly with an untrusted-certificate error, as the
        // WebView would report it.
        Host.webView(activity).getWebViewClient().onReceivedSslError(activity.findViewById(R.id.web_view), handler,
                new SslError(SslError.SSL_UNTRUSTED, cert, "https://home"));
        return answer[0];
    }

    @Test
    public void consoleMessagesReachTheLog() {
        MainActivity activity = Host.start();

        Host.webView(activity).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("Hello World", "index.html", 3, ConsoleMessage.MessageLevel.LOG));
        // ShadowLog collects Log calls, so the message is found among the entries tagged XCAHost.
        assertTrue(ShadowLog.getLogsForTag("XCAHost").stream().anyMatch(log -> log.msg.contains("Hello World")));
    }
}
