/*
 * Test helper that starts MainActivity under Robolectric and plays the page's part. call invokes
 * the registered XCHost bridge directly, and the PageScripts shadow records every script the host
 * evaluates into the shared scripts list. start clears that list, so each test sees only the
 * scripts of its own start. lastScript and idle run the main looper, so posted scripts land in the
 * list before it is read.
 */
package de.velmelix.centerohome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import com.zallelix.xcahost.webview.WebAppInterface;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.security.Security;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity on a device with its key store, and reaches the page's side of it
 */
final class Host {
    /* What the host told the page since the start, in order */
    static final List<String> scripts = new ArrayList<>();

    static MainActivity start() {
        // addProvider returns -1 without adding anything when a provider of that name is already
        // installed, so repeated starts keep one provider.
        Security.addProvider(new AndroidKeyStoreProvider());
        scripts.clear();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(0);
        return activity;
    }

    static void idle(long millis) {
        // Advances the paused main looper's clock and runs every task due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ShadowWebView webView(Activity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    /* The page's call of XCHost.call, answered as JSON text */
    static String call(Activity activity, String module, String method, String params, int callbackID) throws Exception {
        WebAppInterface bridge = (WebAppInterface) webView(activity).getJavascriptInterface("XCHost");
        return bridge.call(module, method, params, callbackID);
    }

    /* The last call of the page by the host but size changes, once the UI thread ran what is due */
    static String lastScript() {
        idle(0);
        // Walks back from the newest entry; for [returnkey, sizechange] it returns the returnkey
        // script.
        for (int i = scripts.size() - 1; i >= 0; i--) {
            if (!scripts.get(i).equals("XCHostEvent('sizechange')")) {
                return scripts.get(i);
            }
        }
        return null;
    }

    /**
     * WebView that keeps each script the host runs in the page (robolectric.properties names it)
     */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
            scripts.add(script);
            super.evaluateJavascript(script, resultCallback);
        }
    }
}
