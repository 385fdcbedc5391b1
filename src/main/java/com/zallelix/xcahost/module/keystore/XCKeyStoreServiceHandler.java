/*
 * Lazily created singleton that holds the one XCKeyStoreHandler the host sets. It is null until
 * setXCKeyStoreHandler runs. The local storage reads it at each encryption or decryption, so a
 * later set takes effect on the next call.
 */
package com.zallelix.xcahost.module.keystore;

/**
 * XCKeyStoreServiceHandler class keeps the host application's XCKeyStoreHandler
 */
public class XCKeyStoreServiceHandler {
    private static XCKeyStoreServiceHandler instance;
    private XCKeyStoreHandler xcKeyStoreHandler;

    public static synchronized XCKeyStoreServiceHandler getInstance() {
        if (instance == null) {
            instance = new XCKeyStoreServiceHandler();
        }
        return instance;
    }

    public XCKeyStoreHandler getXCKeyStoreHandler() {
        return xcKeyStoreHandler;
    }

    public void setXCKeyStoreHandler(XCKeyStoreHandler xcKeyStoreHandler) {
        this.xcKeyStoreHandler = xcKeyStoreHandler;
    }
}
