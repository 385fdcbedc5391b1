/*
 * Supplies a private and public key, a secret key and an IV. The local storage builds its AES/CBC
 * cipher from getSecretKey and getIV on every encryption or decryption.
 */
package com.zallelix.xcahost.module.keystore;

import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Keys of the host application, used for encrypting the local storage
 */
public interface XCKeyStoreHandler {

    PrivateKey getPrivateKey() throws Exception;

    PublicKey getPublicKey() throws Exception;

    SecretKey getSecretKey() throws Exception;

    IvParameterSpec getIV() throws Exception;
}
