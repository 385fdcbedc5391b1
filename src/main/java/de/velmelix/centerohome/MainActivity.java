/*
 * Hosts the single WebView that runs the bundled web app from assets and connects it to the native
 * host modules. onCreate registers the push notification channel and measures the screen diagonal
 * to lock portrait or landscape. It then sets up WebAppInterface, the module handlers,
 * keystore-backed local storage encryption, and the WebView settings and clients. Loading
 * index.html waits for the first global layout, so the page gets the real WebView size and
 * language before it starts; later layouts only report size changes. The activity also answers
 * SystemHandlerListener callbacks from the web side and routes the back key and the exit menu
 * item.
 */
package de.velmelix.centerohome;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.zallelix.xcahost.activity.HostBaseActivity;
import com.zallelix.xcahost.module.ModuleHandler;
import com.zallelix.xcahost.module.inapppurchase.XCInAppPurchaseHandler;
import com.zallelix.xcahost.module.keystore.XCKeyStoreServiceHandler;
import com.zallelix.xcahost.module.localstorage.LocalStorageHandler;
import com.zallelix.xcahost.module.system.SystemHandler;
import com.zallelix.xcahost.module.system.SystemHandlerListener;
import com.zallelix.xcahost.webcamview.XCWebCamViewHandler;
import com.zallelix.xcahost.webview.WebAppInterface;
import com.zallelix.xcahost.webview.XCAWebChromeClient;
import com.zallelix.xcahost.webview.XCAWebViewClient;
import com.zallelix.xcahost.webview.XCWebViewHandler;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * MainActivity class used for H compatible functionality handling
 * Important: WebView used only in this class!
 */
public class MainActivity extends HostBaseActivity implements SystemHandlerListener {
    /* Encoded public key (not referenced in this class) */
    private static String encodedPubKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0hXk8s6rPTcra8MQTiTbksBqlvdgL2yodvNZXQlCoWRmQeLNDJxorxKwfIxQDKZtvGh6rCl9xQweCP/W0lKUjURs+0cMxEaTAcnFtXxiuFajRPIm4L2Hs+cm2lyK5juoyneuIt6YQiiJ2MMIoPRvgNBHrgL/kFA4ad69lRrtS5gf++E51tztvGXNSyXZrDIlkwdKdZEUp6e+4XOkiCxklKcYipnuJ6ZGmGofm2YjZ5yZt8K0YgOMVI7Hoi3zs8zQNopBvPw1WBZzdMMAoZL2FE8x5iNzt3DmVIQGMTWrJNOH8Yz/Hg+7MefiLQ6i8mVl6ZHKEMTmIIoh/jLCbNbxdwIDAQAB";

    /* Application WebView used for handling the index.html file */
    private WebView engine;
    /* Helping variable used for webview isLoaded functionality */
    private Boolean isLoaded;
    /* Scale of app used for window scaling */
    private int scale = 100;
    /* ScreenInchSize used for webview scale set */
    private double screenInchSize;
    /* Handler used for delaying functionality in webview */
    private Handler handler;

    /* Web App Interface used for communication with WebView */
    private WebAppInterface mWebAppInterface;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate so the setting applies before the WebView is inflated;
        // remote debugging is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // create notification channel for push notifications
        try {
            // The NullPointerException catch covers getSystemService returning null; startup then
            // continues without a channel.
            createNotificationChannel();
        } catch (NullPointerException e) {
            // if no access to notifications yet then do nothing
        }

        isLoaded = false;
        // Created on the main thread, so Runnables posted by hideStartscreen run on the UI thread
        // where views may be touched.
        handler = new Handler();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthPixels = metrics.widthPixels;
        int heightPixels = metrics.heightPixels;

        // screen diagonal in pixels divided by the density dpi
        double inchSize = Math.sqrt(widthPixels * widthPixels + heightPixels * heightPixels) / metrics.densityDpi;
        Log.d("XCAHost", "screen: " + metrics.widthPixels + "*" + metrics.heightPixels + " (density: " + metrics.density + ", DPI: " + metrics.densityDpi + ", inch: " + inchSize + ")");
        // Example: 1080 x 1920 pixels at 480 dpi gives sqrt(4852800) / 480, about 4.59 inches, so
        // the branch below locks portrait; 1600 x 2560 at 320 dpi gives about 9.43 inches and
        // locks landscape. Dividing the pixel diagonal by densityDpi only approximates the
        // physical size.
        screenInchSize = inchSize;

        // Up to and including 7.0 inches counts as a phone; the sensor variants still allow the
        // reversed rotation of the chosen orientation.
        if (inchSize <= 7.0){
            Log.d("Orientation" , "portrait");
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }


        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

        }

        // The same WebAppInterface instance goes to ModuleHandler.init and is later exposed to
        // JavaScript as XCHost.
        mWebAppInterface = new WebAppInterface(this, handler, this);
        ModuleHandler.init(mWebAppInterface);
        // bind the in-app-purchase (iap) handler to this activity
        XCInAppPurchaseHandler.getInstance().bind(this);
        // Set Scale of XCWebView and XCWebCamView elements on screen (density)
        try {
            // Native XCWebView and XCWebCamView elements are scaled by the display density, for
            // example 3.0 on a 480 dpi screen.
            XCWebViewHandler.getInstance().setScale(metrics.density);
            XCWebCamViewHandler.getInstance().setScale(metrics.density);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        SystemHandler.getInstance().setScreenInchSize(screenInchSize);

        SslCertificateHandler verifier = new SslCertificateHandler();
        // Define KeyStore handler for encryption in local storage
        KeyStoreHandler keystoreHandler = new KeyStoreHandler(this);
        // KeyStoreHandler does no key work here; its keys are generated or read the first time a
        // caller asks for one.
        XCKeyStoreServiceHandler.getInstance().setXCKeyStoreHandler(keystoreHandler);

        // enable encryption of local storage
        LocalStorageHandler.getInstance().setEnableEncryption(true);

        // initialize the webView Engine
        engine = findViewById(R.id.web_view);
        engine.setBackgroundColor(Color.WHITE);
        engine.getSettings().setJavaScriptEnabled(true);
        engine.getSettings().setDomStorageEnabled(true);
        // The database path points at the app's private files directory.
        engine.getSettings().setDatabasePath(getFilesDir().getAbsolutePath());
        engine.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // LOAD_NO_CACHE, together with clearCache below, makes page loads fetch resources instead
        // of using cached copies.
        engine.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Text zoom and initial scale at 100 keep the system font size and zoom from resizing the
        // page.
        engine.getSettings().setTextZoom(100);
        engine.setInitialScale(scale);
        engine.setVerticalScrollBarEnabled(false);
        engine.setHorizontalScrollBarEnabled(false);
        XCAWebViewClient webClient = new XCAWebViewClient();
        // Certificate checks for pages are delegated to SslCertificateHandler, which accepts only
        // certificates whose common name contains its expected text.
        webClient.setVerifier(verifier);
        engine.setWebViewClient(webClient);

        /**
         * Allow JavaScript loaded from file URLs to access content from any origin.
         * Called by reflection, only on SDK 16 and above.
         **/
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Method m = engine.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (null != m)
                    m.invoke(engine.getSettings(), true);

            }

        } catch (Exception e) {

        }

        // Assets for host application
        engine.setWebChromeClient(new XCAWebChromeClient());
        // The page reaches mWebAppInterface under the JavaScript name XCHost; the bridge is
        // visible to the page loaded later in the layout listener.
        engine.addJavascriptInterface(mWebAppInterface, "XCHost");

        // clear everything
        engine.clearHistory();
        engine.clearFormData();
        // true also deletes the disk cache files, not only the in-memory cache.
        engine.clearCache(true);
        // after this line, the w3c XCHost is available. Try console.log("Hello World").

        // layout of engine
        RelativeLayout parent = findViewById(R.id.main_view);
        ViewTreeObserver vto = parent.getViewTreeObserver();
        // This listener runs on every global layout, not just once, and stays registered for the
        // activity's lifetime; it is the only place the page gets loaded.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The sizes are in physical pixels. When scale is not 100 they are converted back
                // to unscaled size; for example, width 1080 at scale 150 gives ceil(1080 * 100 /
                // 150) = 720. At 100 they pass through unchanged.
                int webviewWidth = engine.getWidth();
                int webviewHeight = engine.getHeight();

                // check if scaling is active
                if (scale != 100) {
                    // In this case webview size has to recalculated back to non scaled size
                    mWebAppInterface.setWidth((int) Math.ceil(webviewWidth * 100.0 / scale));
                    mWebAppInterface.setHeight((int) Math.ceil(webviewHeight * 100.0 / scale));
                } else {
                    // In this case webview size stays the same
                    mWebAppInterface.setWidth(webviewWidth);
                    mWebAppInterface.setHeight(webviewHeight);
                }
                // acquire the language
                String language = Locale.getDefault().getLanguage();
                // Scale and language are sent on every layout, so they are set before the first
                // page load and before each size notification.
                mWebAppInterface.setScale(scale);
                mWebAppInterface.setLanguage(language);

                Log.d("XCAHost", "webview change height: " + webviewHeight);


                // isLoaded starts false in onCreate, so the first layout loads index.html from
                // assets; every later layout, such as a resize, only notifies the page of the new
                // size.
                if (!isLoaded) {
                    engine.loadUrl("file:///android_asset/www/app/index.html");
                    // sets this variable true, so the page is loaded only once
                    isLoaded = true;
                }else{
                    mWebAppInterface.notifyWebviewSizeChange();
                }

            }
        });
        Log.d("XCAHost", "started!");
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the in-app purchase binding made in onCreate.
        XCInAppPurchaseHandler.getInstance().unbind();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    // menu handling (!important: menu used only in this activity)

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // exit_program is the only item handled here; all other items go to the base class.
        if (id == R.id.exit_program) {
            this.exitApp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // At the task root, Back is consumed and handed to the web page to handle; otherwise
            // the default behaviour runs.
            if (this.isTaskRoot()) {
                mWebAppInterface.onReturnKeyDown();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Function to exit the app properly
     */
    private void exitApp() {
        finish();
        // System.exit ends the whole process after finish, including any services running in it.
        System.exit(0);
    }

    /**
     * Methode hides the start screen manual inside the handler for the visibility
     */
    @Override
    public void hideStartscreen() {
        // for splash screen
        int delay = 1000; // delay 1s
        // The splash image stays visible for one second after the web side asks to hide it; the
        // WebView is then invalidated so it redraws.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView view = findViewById(R.id.splash_view);
                view.setVisibility(View.INVISIBLE);
                engine.refreshDrawableState();
                engine.postInvalidate();
            }

        }, delay);
    }

    /**
     * Set rotation for the action, not used for smartphone
     *
     * @param active true if rotation lock is active otherwise false
     */
    @Override
    public void setRotation(boolean active) {
        // nothing to be done
    }


    @Override
    public void refreshWebView()
    {
        // postInvalidate may be called from a non-UI thread, so web-side callbacks can trigger a
        // redraw directly.
        engine.postInvalidate();
    }

    /**
     * create new notification Channel
     * this step is necessary for notifications in android 8 and above
     * notification channel has a high level importance
     */
    private void createNotificationChannel() throws NullPointerException {
        // Create the NotificationChannel, but only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notification";
            String description = "PUSH Notification";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Channel id "push" must match the one FBMessagingService passes to its builder.
            // IMPORTANCE_HIGH lets these notifications make sound and appear as heads-up. Creating
            // a channel whose id already exists only updates its name and description.
            NotificationChannel channel = new NotificationChannel("push", name, importance);
            channel.enableLights(true);
            channel.setDescription(description);
            // Register the channel with the system

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

}
