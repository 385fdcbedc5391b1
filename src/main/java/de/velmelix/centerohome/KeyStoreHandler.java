/*
 * Supplies the RSA key pair, AES key and IV that XCKeyStoreHandler callers use to encrypt local
 * storage. Each getter loads everything lazily while its own field is still null. The RSA pair
 * comes from AndroidKeyStore under alias "CIQ" and is generated on first use. The AES key and IV
 * are then read from the package's ".aes_key" preferences, Base64-decoded and RSA-decrypted with
 * the private key. When a preference entry is absent, fresh bytes are generated, encrypted with
 * the public key and stored, so later runs recover the same AES material.
 */
package de.velmelix.centerohome;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.zallelix.xcahost.module.keystore.XCKeyStoreHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.KeySpec;
import java.util.Calendar;
import java.util.Objects;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

/**
 * KeyStoreHandler class used for handling KeyStore (encryption key informations)
 */
public class KeyStoreHandler implements XCKeyStoreHandler {
    /* Password for the KeyStore */
    private static char[] KeyStore_Key_Password = new char[]{ 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };
    /* Context used for local storage and key generation */
    private Context mContext;
    /* Private Key used for decrypting the stored AES key and IV */
    private PrivateKey privateKey;
    /* Public Key used for encrypting the AES key and IV before storing them */
    private PublicKey publicKey;
    /* AESKey used for encryption and decryption of values */
    private SecretKey secretKey;
    /* IV used together with the AESKey */
    private IvParameterSpec ivParams;

    /**
     * KeyStoreHandler constructor
     * @param context Context to be access
     */
    KeyStoreHandler(Context context) {
        // Only the context is kept; no keystore or preference access happens until a getter is
        // called.
        mContext = context;
    }

    /**
     * Overridden interface function to retrieve private key
     * @return PrivateKey
     * @throws Exception
     */
    @Override
    public PrivateKey getPrivateKey() throws Exception {
        // The first getter to run loads all four values at once, so the other getters then return
        // their fields without reloading.
        if (privateKey == null)
            loadKeys();

        return privateKey;
    }

    /**
     * Overridden interface function to retrieve public key
     * @return PublicKey
     * @throws Exception
     */
    @Override
    public PublicKey getPublicKey() throws Exception {
        if (publicKey == null)
            loadKeys();

        return publicKey;
    }

    /**
     * Overridden interface function to retrieve secret key
     * @return SecretKey
     * @throws Exception
     */
    @Override
    public SecretKey getSecretKey() throws Exception {
        if (secretKey == null)
            loadKeys();

        return secretKey;
    }

    /**
     * Overridden interface function to retrieve iv
     * @return IvParameterSpec
     * @throws Exception
     */
    @Override
    public IvParameterSpec getIV() throws Exception {
        if (ivParams == null)
            loadKeys();

        return ivParams;
    }

    /**
     * Function to load the AES and RSA keys
     * @throws Exception if keys not available
     */
    private void loadKeys() throws Exception {
        // Order matters: encrypt and decrypt call requireNonNull on the RSA keys, so loading the
        // AES key or IV before loadRSAKeys would throw NullPointerException.
        loadRSAKeys();
        loadAESKey();
        loadAESIV();
    }

    /**
     * Function to load the RSA keys
     * @throws Exception if key not available
     */
    private void loadRSAKeys() throws Exception {
        // The same alias is used to check for, generate and read the pair. A pair under another
        // alias would be new, and decrypting values already stored in preferences would then
        // throw.
        String alias = "CIQ";
        KeyStore.PrivateKeyEntry pke = getPrivateKeyEntry(alias);
        privateKey = pke.getPrivateKey();
        Certificate certificate = pke.getCertificate();
        // The public key is taken from the self-signed certificate that the keystore created
        // together with the pair.
        publicKey = certificate.getPublicKey();
    }

    /**
     * Function to load the PrivateKeyEntry
     * @param alias used for key entry
     * @return KeyStore.PrivateKeyEntry
     * @throws Exception if key not available
     */
    private KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias) throws Exception {
        KeyStore keyStore = loadAndroidKeyStore();

        // A missing alias triggers generation into AndroidKeyStore; the entry is then read back by
        // the same alias.
        if (!keyStore.containsAlias(alias)) {
            generatePrivateKeyEntry(alias);
        }
        // The cast assumes the alias holds a key pair; any other entry type there raises
        // ClassCastException.
        return (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(KeyStore_Key_Password));
    }

    /**
     * Function to load the AndroidKeyStore
     * @return AndroidKeyStore
     * @throws KeyStoreException if key not found
     * @throws NoSuchAlgorithmException if KeyStore could not be initialized
     * @throws CertificateException if KeyStore could not be initialized or loaded
     * @throws IOException if param could not be decoded or loaded
     */
    private KeyStore loadAndroidKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes no input stream, so null is passed only to initialise the instance
        // before use.
        keyStore.load(null);

        return keyStore;
    }

    /**
     * Function to generate the PrivateKeyEntry
     * @param alias  to be created
     * @throws Exception if KeyGeneration not possible
     */
    private void generatePrivateKeyEntry(String alias) throws Exception {
        // Create new start and end date for current key
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        // The certificate is valid from now until twenty years later; its subject and serial
        // number are fixed.
        end.add(Calendar.YEAR, 20);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=HomeNavigator"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .build();

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        generator.initialize(spec);
        // The returned pair is discarded because the generator stores it in AndroidKeyStore under
        // the alias, and loadRSAKeys reads it from there.
        generator.generateKeyPair();
    }

    /**
     * Function to load the AES key
     * @throws Exception if key generation not possible
     */
    private void loadAESKey() throws Exception {
        final String pkgName = mContext.getPackageName();
        // All AES material lives in one private preference file named after the package plus
        // ".aes_key"; loadAESIV and both save methods use the same file name and keys.
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(pkgName + ".aes_key", Context.MODE_PRIVATE);
        String key = sharedPrefs.getString( "AES_KEY", null);
        byte[] keyBytes;

        // First run: generate, encrypt and store. Later runs: decrypt the stored Base64 text. The
        // freshly generated bytes are used directly, so the key is available before the
        // asynchronous write finishes.
        if (key == null) {
            keyBytes = generateAESKey();
            saveAESKey(encrypt(keyBytes));
        } else {
            keyBytes = decrypt(key);
        }

        // The 32 bytes from generateAESKey give a 256-bit AES key.
        secretKey = new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Function to generate AES key
     * @return byte[]
     * @throws Exception if key not available
     */
    private byte[] generateAESKey() throws Exception {
        SecureRandom random = new SecureRandom();
        byte[] saltBytes = new byte[32];
        random.nextBytes(saltBytes);

        // PBKDF2 with a fresh random 32-byte salt, 1000 iterations and 256-bit output yields 32
        // key bytes. The salt is new each time and is not kept, so the key can only be recovered
        // from its stored encrypted copy.
        KeySpec spec = new PBEKeySpec(KeyStore_Key_Password, saltBytes, 1000, 256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");

        return factory.generateSecret(spec).getEncoded();
    }

    /**
     * Function to save AES key in SharedPrefs
     * @param key to be saved as String
     * @throws Exception
     */
    private void saveAESKey(String key) throws Exception {
        final String pkgName = mContext.getPackageName();
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(pkgName + ".aes_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("AES_KEY", key);
        editor.apply();
    }

    /**
     * Function to load the AES iv
     * @throws Exception if keys not available
     */
    private void loadAESIV() throws Exception {
        final String pkgName = mContext.getPackageName();
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(pkgName + ".aes_key", Context.MODE_PRIVATE);
        String ivParam= sharedPrefs.getString( "AES_IV", null);
        byte[] ivBytes;

        // Same pattern as loadAESKey, with the IV stored under "AES_IV" in the same preference
        // file.
        if (ivParam == null) {
            ivBytes = generateAESIV();
            saveAESIV(encrypt(ivBytes));
        } else {
            ivBytes = decrypt(ivParam);
        }

        ivParams = new IvParameterSpec(ivBytes);
    }

    /**
     * Function to generate AES iv
     * @return byte[]
     * @throws Exception if param not available
     */
    private byte[] generateAESIV() throws Exception {
        SecureRandom random = new SecureRandom();
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The AES block size is 16, so the IV is 16 random bytes, as CBC requires.
        byte[] ivBytes = new byte[cipher.getBlockSize()];
        random.nextBytes(ivBytes);

        return ivBytes;
    }

    /**
     * Function to save AES iv in SharedPrefs
     * @param iv to be saved as String
     * @throws Exception
     */
    private void saveAESIV(String iv) throws Exception {
        final String pkgName = mContext.getPackageName();
        SharedPreferences sharedPrefs = mContext.getSharedPreferences(pkgName + ".aes_key", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("AES_IV", iv);
        editor.apply();
    }

    /**
     * Function to encrypt byte data with the public key
     * @param data bytes to be encrypted
     * @return encrypted bytes as Base64 String
     * @throws Exception if public key not available
     */
    private String encrypt(byte[] data) throws Exception {
        Objects.requireNonNull(publicKey, "publicKey key is null");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The RSA output is Base64-encoded with DEFAULT flags, which can insert line breaks;
        // decrypt decodes with the same flags.
        return Base64.encodeToString(cipher.doFinal(data), Base64.DEFAULT);
    }

    /**
     * Function to decrypt a String with the private key
     * @param encrypted Base64 String to be decrypted
     * @return byte[] of decrypted String
     * @throws Exception if private key not available
     */
    private byte[] decrypt(String encrypted) throws Exception {
        Objects.requireNonNull(privateKey, "private key is null");
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        // Throws when the text was encrypted with a different key pair or is not valid Base64.
        return cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
    }
}
