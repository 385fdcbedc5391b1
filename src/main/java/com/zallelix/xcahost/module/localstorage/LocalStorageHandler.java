/*
 * Serves the page's setItem and getItem calls from a private SharedPreferences file named after
 * the package plus ".localstorage". When encryption is on, setItem encrypts the value with AES/CBC
 * using the registered XCKeyStoreHandler's secret key and IV and stores it as Base64; getItem
 * reverses this. Encryption is a single flag on the singleton, so it must hold the same value when
 * a value is written and when it is read back.
 */
package com.zallelix.xcahost.module.localstorage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.zallelix.xcahost.module.ModuleHandler;
import com.zallelix.xcahost.module.keystore.XCKeyStoreHandler;
import com.zallelix.xcahost.module.keystore.XCKeyStoreServiceHandler;

import org.json.JSONArray;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

/**
 * LocalStorageHandler class used for the page's module "localstorage"
 * Values are kept in SharedPreferences, encrypted with the keys of the XCKeyStoreHandler if enabled
 */
public class LocalStorageHandler implements ModuleHandler.Module {
    private static LocalStorageHandler instance;
    private boolean enableEncryption = false;

    public static synchronized LocalStorageHandler getInstance() {
        if (instance == null) {
            instance = new LocalStorageHandler();
        }
        return instance;
    }

    public void setEnableEncryption(boolean enableEncryption) {
        this.enableEncryption = enableEncryption;
    }

    @Override
    public Object call(String method, JSONArray params, int callbackID) throws Exception {
        switch (method) {
            case "setItem":
                // params is [key, value]; getString throws a JSONException when either entry is
                // missing.
                String value = params.getString(1);
                getPreferences().edit().putString(params.getString(0), enableEncryption ? encrypt(value) : value).apply();
                return null;
            case "getItem":
                String stored = getPreferences().getString(params.getString(0), null);
                // A missing key gives null without any decryption; a key never set reaches the
                // page as null.
                return stored == null || !enableEncryption ? stored : decrypt(stored);
            default:
                throw new IllegalArgumentException("Unknown method: " + method);
        }
    }

    private SharedPreferences getPreferences() {
        Context context = ModuleHandler.getWebAppInterface().getContext();
        // MODE_PRIVATE keeps the file to this app. The context comes from the bridge, so
        // ModuleHandler.init must have run.
        return context.getSharedPreferences(context.getPackageName() + ".localstorage", Context.MODE_PRIVATE);
    }

    private String encrypt(String value) throws Exception {
        byte[] encrypted = getCipher(Cipher.ENCRYPT_MODE).doFinal(value.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private String decrypt(String value) throws Exception {
        byte[] decrypted = getCipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(value, Base64.NO_WRAP));
        return new String(decrypted, StandardCharsets.UTF_8);
    }

    /**
     * A new cipher is built on each call from whatever key and IV the handler returns at that
     * moment. With no XCKeyStoreHandler set, the call fails.
     */
    private Cipher getCipher(int mode) throws Exception {
        XCKeyStoreHandler keyStoreHandler = XCKeyStoreServiceHandler.getInstance().getXCKeyStoreHandler();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, keyStoreHandler.getSecretKey(), keyStoreHandler.getIV());
        return cipher;
    }
}
