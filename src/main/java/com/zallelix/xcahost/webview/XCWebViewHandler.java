/*
 * Lazily created singleton holding one scale value shared by all its callers; it is 1 until
 * setScale stores another.
 */
package com.zallelix.xcahost.webview;

/**
 * XCWebViewHandler class keeps the scale (density) of the XCWebView elements on screen
 */
public class XCWebViewHandler {
    private static XCWebViewHandler instance;
    private float scale = 1;

    public static synchronized XCWebViewHandler getInstance() {
        if (instance == null) {
            instance = new XCWebViewHandler();
        }
        return instance;
    }

    public void setScale(float scale) throws IllegalAccessException {
        this.scale = scale;
    }
}
