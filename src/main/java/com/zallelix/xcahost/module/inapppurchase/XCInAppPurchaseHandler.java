/*
 * Lazily created singleton that holds one activity reference. bind replaces whatever was held
 * before, and unbind sets it back to null, so the reference lasts only from bind until unbind.
 */
package com.zallelix.xcahost.module.inapppurchase;

import android.app.Activity;

/**
 * XCInAppPurchaseHandler class keeps the activity that in-app purchases are bound to
 */
public class XCInAppPurchaseHandler {
    private static XCInAppPurchaseHandler instance;
    private Activity activity;

    public static synchronized XCInAppPurchaseHandler getInstance() {
        if (instance == null) {
            instance = new XCInAppPurchaseHandler();
        }
        return instance;
    }

    public void bind(Activity activity) {
        this.activity = activity;
    }

    public void unbind() {
        activity = null;
    }
}
