/*
 * Bridges the page and the native side in both directions. The page calls the @JavascriptInterface
 * getters for size, scale and language, and call, which parses the parameters and hands them to
 * ModuleHandler. The native side pushes to the page with callback and the two event methods. Each
 * of these posts a script to the UI thread handler and runs it in the activity's web_view. The
 * getters return whatever the setters last stored, or zero or null before the first set.
 */
package com.zallelix.xcahost.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zallelix.xcahost.R;
import com.zallelix.xcahost.module.ModuleHandler;
import com.zallelix.xcahost.module.system.SystemHandlerListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebAppInterface class used as the page's bridge "XCHost" to the native modules
 */
public class WebAppInterface {
    /* Activity that holds the WebView */
    private Context mContext;
    /* Handler of the UI thread, used for calling the page */
    private Handler mHandler;
    /* Listener of the page's system calls */
    private SystemHandlerListener mSystemHandlerListener;

    private int width;
    private int height;
    private int scale;
    private String language;

    public WebAppInterface(Context context, Handler handler, SystemHandlerListener systemHandlerListener) {
        mContext = context;
        mHandler = handler;
        mSystemHandlerListener = systemHandlerListener;
    }

    public Context getContext() {
        return mContext;
    }

    public SystemHandlerListener getSystemHandlerListener() {
        return mSystemHandlerListener;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    @JavascriptInterface
    public int getWidth() {
        return width;
    }

    @JavascriptInterface
    public int getHeight() {
        return height;
    }

    @JavascriptInterface
    public int getScale() {
        return scale;
    }

    @JavascriptInterface
    public String getLanguage() {
        return language;
    }

    /**
     * Calls a method of a native module
     * @param module name of the module
     * @param method name of the method
     * @param params parameters as JSON array
     * @param callbackID id of the page's callback for later answers
     * @return result as JSON text, or null if there is none
     * @throws Exception if the module or method is unknown or the method fails
     */
    @JavascriptInterface
    public String call(String module, String method, String params, int callbackID) throws Exception {
        // params must be JSON array text such as ["user"]; anything else throws JSONException from
        // the JSONArray constructor before any module runs.
        Object result = ModuleHandler.call(module, method, new JSONArray(params), callbackID);
        if (result == null) {
            return null;
        }
        // Strings are quoted and escaped so the answer is always JSON text: Küche "oben" comes
        // back as "Küche \"oben\"". An Integer 1 or a Double 3.55 uses toString instead.
        return result instanceof String ? JSONObject.quote((String) result) : result.toString();
    }

    /**
     * Answers the page's callback
     * @param callbackID id of the callback
     * @param data answer as JSON text
     */
    public void callback(int callbackID, String data) {
        // data is spliced in as is, so it must be valid script text; callback(3,
        // "{\"event\":\"start\"}") runs XCHostCallback(3, {"event":"start"}).
        evaluate("XCHostCallback(" + callbackID + ", " + data + ")");
    }

    public void notifyWebviewSizeChange() {
        evaluate("XCHostEvent('sizechange')");
    }

    public void onReturnKeyDown() {
        evaluate("XCHostEvent('returnkey')");
    }

    private void evaluate(final String script) {
        // Bridge methods may run off the UI thread, and WebView methods belong on it, so the
        // script is posted to the handler instead of being run here.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is looked up when the task runs, so the context must be an Activity
                // whose layout holds web_view at that moment.
                WebView webView = ((Activity) mContext).findViewById(R.id.web_view);
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
