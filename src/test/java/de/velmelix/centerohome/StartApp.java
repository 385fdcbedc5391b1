/*
 * Boots the app in Robolectric through its launch intent, as a device launcher would, then prints
 * the activity class, the URL last loaded into the web view, whether the splash view is visible,
 * whether a JavaScript interface named XCHost is registered, the requested orientation and the
 * options menu titles. The key store provider is added first, so it is present before any activity
 * code runs during setup.
 */
package de.velmelix.centerohome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidkeystore.AndroidKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

import java.security.Security;

/**
 * Start example: starts the app as Android would and prints what a user would see.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the device has its key store
        Security.addProvider(new AndroidKeyStoreProvider());

        // the launcher starts the activity that the manifest names for it
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest names no launcher activity, and
        // the next line would then fail with NullPointerException.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity, so the run
        // stops before anything is built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives create, start, postCreate, resume and visible, so the layout is inflated
        // and the resumed state is reached before anything is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs what startup posted to the main looper, so the printed state includes it.
        shadowOf(Looper.getMainLooper()).idle();

        // The cast expects R.id.web_view to be a WebView; its shadow records the last loaded URL
        // and the registered JavaScript interfaces in place of rendering.
        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.web_view));
        // The menu is built by calling onCreateOptionsMenu on a RoboMenu, which keeps the added
        // items so the loop below can list their titles.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        int orientation = activity.getRequestedOrientation();

        System.out.println("started: " + activity.getClass().getName());
        System.out.println("page: " + webView.getLastLoadedUrl());
        System.out.println("splash shows: " + (activity.findViewById(R.id.splash_view).getVisibility() == View.VISIBLE));
        System.out.println("bridge: " + (webView.getJavascriptInterface("XCHost") != null ? "XCHost" : "none"));
        // Only the two sensor orientations get names; any other value, such as -1 for unspecified,
        // prints as its number.
        System.out.println("orientation: " + (orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT ? "sensor portrait"
                : orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE ? "sensor landscape" : String.valueOf(orientation)));
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("menu: " + menu.getItem(i).getTitle());
        }
    }
}
