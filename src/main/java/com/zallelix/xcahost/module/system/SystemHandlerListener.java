/*
 * Receives the page's hideStartscreen, setRotation and refreshWebView calls as SystemHandler
 * forwards them.
 */
package com.zallelix.xcahost.module.system;

/**
 * Listener of the page's system calls, implemented by the activity that holds the WebView
 */
public interface SystemHandlerListener {

    void hideStartscreen();

    void setRotation(boolean active);

    void refreshWebView();
}
