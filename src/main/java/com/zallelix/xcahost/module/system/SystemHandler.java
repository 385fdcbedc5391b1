/*
 * Answers the page's system calls. Three of them are forwarded to the SystemHandlerListener held
 * by the current bridge. getScreenInchSize returns the value last passed to setScreenInchSize, or
 * 0.0 before any set.
 */
package com.zallelix.xcahost.module.system;

import com.zallelix.xcahost.module.ModuleHandler;

import org.json.JSONArray;

/**
 * SystemHandler class used for the page's module "system"
 */
public class SystemHandler implements ModuleHandler.Module {
    private static SystemHandler instance;
    /* Screen diagonal in inches, measured by the activity */
    private double screenInchSize;

    public static synchronized SystemHandler getInstance() {
        if (instance == null) {
            instance = new SystemHandler();
        }
        return instance;
    }

    public void setScreenInchSize(double screenInchSize) {
        this.screenInchSize = screenInchSize;
    }

    @Override
    public Object call(String method, JSONArray params, int callbackID) throws Exception {
        // The listener is fetched before the switch, so even getScreenInchSize needs
        // ModuleHandler.init to have run.
        SystemHandlerListener listener = ModuleHandler.getWebAppInterface().getSystemHandlerListener();
        switch (method) {
            case "hideStartscreen":
                listener.hideStartscreen();
                return null;
            case "setRotation":
                // params is [active]; a missing value throws JSONException before the listener is
                // reached.
                listener.setRotation(params.getBoolean(0));
                return null;
            case "refreshWebView":
                listener.refreshWebView();
                return null;
            case "getScreenInchSize":
                return screenInchSize;
            default:
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }
}
