/*
 * Answers the page's getFcmToken call. A token handed in through setFcmToken wins; otherwise the
 * value saved under device_token in the default SharedPreferences is returned, or null when
 * neither exists. Any other method name throws IllegalArgumentException.
 */
package com.zallelix.xcahost.module.pushservice;

import android.preference.PreferenceManager;

import com.zallelix.xcahost.module.ModuleHandler;

import org.json.JSONArray;

/**
 * XCPushServiceHandler class used for the page's module "pushservice"
 */
public class XCPushServiceHandler implements ModuleHandler.Module {
    private static XCPushServiceHandler instance;
    /* Token given since the start; else the one saved under device_token is read */
    private String fcmToken;

    public static synchronized XCPushServiceHandler getInstance() {
        if (instance == null) {
            instance = new XCPushServiceHandler();
        }
        return instance;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    @Override
    public Object call(String method, JSONArray params, int callbackID) throws Exception {
        if (!method.equals("getFcmToken")) {
            throw new IllegalArgumentException("Unknown method: " + method);
        }
        // Setting the token back to null makes the next call fall back to the saved value again.
        if (fcmToken != null) {
            return fcmToken;
        }
        return PreferenceManager.getDefaultSharedPreferences(ModuleHandler.getWebAppInterface().getContext())
                .getString("device_token", null);
    }
}
