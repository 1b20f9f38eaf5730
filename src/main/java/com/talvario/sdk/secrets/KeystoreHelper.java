package com.talvario.sdk.secrets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.talvario.sdk.CLog;
import com.talvario.sdk.util.MathUtil;
import com.talvario.sdk.util.Sp;

import app.text.TextHelper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Process-wide singleton that holds the Context statically, hence the lint suppression.
 */
@SuppressLint("StaticFieldLeak")
public class KeystoreHelper {

    private static final String TAG = "KeystoreHelper";

    public static KeystoreHelper instance;

    public KeyStore keyStore = null;

    public final Context context;

    public KeystoreHelper(Context context) {
        this.context = context;

        Sp.get(context);

        // Ensure keystore is ready for us
        try {
            // A failure here is only logged. keyStore stays null, so the next getSecretKey tries
            // the load again.
            getKeyStore();
        } catch (Exception e) {
            CLog.e(TAG, "Problem initializing keystore", e);
        }
    }

    public static synchronized KeystoreHelper getInstance(Context context) {
        if (instance == null) {
            instance = new KeystoreHelper(context);
        }
        return instance;
    }

    /**
     * Creates an AES/GCM key in the AndroidKeyStore under the alias
     * "CMT_USER_SECRET_KEY_ALIAS".
     *
     * @throws InvalidAlgorithmParameterException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private synchronized void createSecretKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(new KeyGenParameterSpec.Builder(
                "CMT_USER_SECRET_KEY_ALIAS", KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build());
        keyGenerator.generateKey();
        CLog.i(TAG, null, "getKeystore: added AES alias", null);
    }

    /**
     * Encrypts the UTF-8 bytes of a string with the keystore key.
     *
     * @param message  The message to encrypt
     * @return the Base64 encoded, AES encrypted string
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public synchronized String encrypt(String message) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // NO_WRAP keeps the output on one line. decrypt(String) must decode with the same flag.
        String encrypted = Base64.encodeToString(encrypt(message.getBytes("UTF-8")), Base64.NO_WRAP);
        CLog.d(TAG, "encrypted " + encrypted);
        return encrypted;
    }

    /**
     * Decrypts a Base64 encoded string produced by {@link #encrypt(String)}.
     *
     * @param message  The message to decrypt
     * @return the AES decrypted string
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws UnrecoverableKeyException
     * @throws InvalidKeyException
     * @throws NoSuchProviderException
     * @throws NoSuchPaddingException
     * @throws InvalidAlgorithmParameterException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     */
    public synchronized String decrypt(String message) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        //noinspection CharsetObjectCanBeUsed
        byte[] data = Base64.decode(message, Base64.NO_WRAP);
        String decrypted = new String(decrypt(data), "UTF-8");
        return decrypted;
    }

    // Output layout: IV length byte, IV, ciphertext
    public synchronized byte[] encrypt(byte[] inbuf) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A fresh random 12-byte IV is used for every call, so the same key never reuses an IV by
        // design.
        byte[] iv = new byte[12];
        MathUtil.getRandom().nextBytes(iv);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        Key secret = getSecretKey();

        // The 128-bit tag is appended by doFinal, so ct is the input length plus 16 bytes.
        final GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);

        c.init(Cipher.ENCRYPT_MODE, secret, parameterSpec);
        byte[] ct = c.doFinal(inbuf);

        // 13 is 1 length byte plus 12 IV bytes. For example, a 5-byte message gives 13 + 21 = 34
        // bytes, which is 48 Base64 characters.
        ByteBuffer bb = ByteBuffer.allocate(13 + ct.length);
        bb.put((byte) iv.length);
        bb.put(iv);
        bb.put(ct);

        return bb.array();
    }

    public synchronized byte[] decrypt(byte[] inbuf) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        ByteBuffer bb = ByteBuffer.wrap(Arrays.copyOf(inbuf, inbuf.length));

        // The length byte is read as a signed byte. An empty input throws BufferUnderflowException
        // here.
        int ivlen = bb.get();
        byte[] iv = new byte[ivlen];
        bb.get(iv);

        byte[] ct = new byte[bb.remaining()];
        bb.get(ct);

        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        Key secret = getSecretKey();
        final GCMParameterSpec parameterSpec = new GCMParameterSpec(128, iv);

        c.init(Cipher.DECRYPT_MODE, secret, parameterSpec);

        // doFinal checks the GCM tag. Altered data, or data sealed under another key, throws
        // AEADBadTagException instead of returning bytes.
        return c.doFinal(ct);
    }


    /**
     * Loads the AndroidKeyStore once and creates the secret key if it is missing.
     *
     * @return the loaded keystore
     * @throws KeyStoreException
     * @throws CertificateException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws NoSuchProviderException
     * @throws InvalidAlgorithmParameterException
     */
    private synchronized KeyStore getKeyStore() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {

        // The keystore is loaded once per instance. Later calls reuse it without reloading.
        if (keyStore == null) {
            CLog.v(TAG, "getKeystore: getInstance");
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

            // Reload the keystore
            ks.load(null);

            // The key is created only when the alias is absent, so data encrypted earlier stays
            // decryptable across restarts.
            if (!ks.containsAlias("CMT_USER_SECRET_KEY_ALIAS")) {
                createSecretKey();
            }
            keyStore = ks;
        } else {
            CLog.v(TAG, "getKeystore: exists");
        }
        return keyStore;
    }

    /**
     * @return the entry from the keystore for "CMT_USER_SECRET_KEY_ALIAS"
     * @throws IOException
     * @throws InvalidAlgorithmParameterException
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws UnrecoverableKeyException
     * @throws CertificateException
     */
    public Key getSecretKey() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        Key key = getKeyStore().getKey("CMT_USER_SECRET_KEY_ALIAS", null);
        TextHelper.logVerboseObject("getSecretKey ", key, TAG);
        return key;
    }

}
