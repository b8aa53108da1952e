/*
 * Encrypts and decrypts strings with an AES key kept in SharedPreferences, wrapped by an RSA key
 * pair held in the Android KeyStore under ALIAS. Each public call first makes sure the pair
 * exists, then reads the wrapped key, creating, wrapping and saving a random 16-byte key on first
 * use, unwraps it with the private key and runs AES, with Base64 text on the encrypted side. The
 * keystore handle is loaded once, when the single shared instance is built. Clearing removes the
 * RSA entry and the wrapped key together, so the next call starts with fresh keys.
 */
package com.solberix.tracker.utils;

import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class KeyStoreManager {

    private static KeyStoreManager instance = null;



    /**
     * Builds the instance on the first call and returns that same object afterwards, so every
     * caller shares one keystore handle.
     */
    public static KeyStoreManager getInstance() {
        if(instance == null) {
            instance = new KeyStoreManager();
        }
        return instance;
    }

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String RSA_MODE =  "RSA/ECB/PKCS1Padding";
    private static final String AES_MODE_NO_ECB =  "AES/PKCS7Padding";
    private static final String AES_MODE =  "AES/ECB/PKCS7Padding";
    /**
     * SharedPreferences key holding the Base64 text of the RSA-wrapped AES key; written by
     * storeAesKeyToPreferences, read by getAesKeyFromPreferences and removed by deleteAesKey.
     */
    private static final String ENCRYPTED_KEY = "AES_Key";



    private KeyStore keyStore;
    /**
     * Alias of the RSA pair in the Android KeyStore; it is also the CN of the pair's certificate
     * subject.
     */
    private static final String ALIAS = "PTracker_Account";

    /**
     * Any failure to get or load the keystore is swallowed, leaving keyStore null or unloaded;
     * later operations then throw inside the public methods' try blocks, so encryption and
     * decryption return null.
     */
    private KeyStoreManager() {
        try {
            keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);

            // Load the Keystore from the device.
            keyStore.load(null);
        } catch (Exception e) {

        }
    }

    /**
     * Returns Base64 text of the AES-encrypted bytes of text, or null if any step throws,
     * including for a null text; the RSA pair must exist first because the AES key is wrapped and
     * unwrapped with it.
     */
    public String getEncryptText(String text) {
        String encryptedText = null;

        try {
            generateKeyPairForEncryption();
            encryptedText = encryptText(text);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedText;
    }


    /**
     * Inverse of getEncryptText: Base64-decodes text, AES-decrypts it and reads the bytes as
     * UTF-8; returns null on malformed Base64, a wrong key, bad padding or any other failure.
     */
    public String getDecryptText(String text) {
        String decryptedText = null;

        try {
            generateKeyPairForEncryption();
            decryptedText = decryptData(text);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return decryptedText;
    }



    private String encryptText(String text) throws Exception {
        final Cipher cipher = Cipher.getInstance(AES_MODE);

        // getSecretKey may create and save the AES key here, on the very first encryption.
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey());
        byte[] encodedBytes = null;
        // text.getBytes() uses the platform default charset while decryptData reads UTF-8; on
        // Android the default is UTF-8, so the two agree.
        encodedBytes = cipher.doFinal(text.getBytes());
        // Base64.DEFAULT breaks long output into lines and ends with a newline; Base64.decode with
        // DEFAULT in decryptData accepts that form.
        return Base64.encodeToString(encodedBytes, Base64.DEFAULT);
    }

    private String decryptData(final String encryptedText) throws Exception {
        byte[] bytes = null;
        final Cipher cipher = Cipher.getInstance(AES_MODE);

        cipher.init(Cipher.DECRYPT_MODE, getSecretKey());
        bytes = cipher.doFinal(Base64.decode(encryptedText, Base64.DEFAULT));
        return new String(bytes, "UTF-8");
    }

    /**
     * Creates the pair only when ALIAS is absent, so repeated calls keep the existing pair; its
     * self-signed certificate gets serial number 1 and is valid from now for one year.
     */
    private void generateKeyPairForEncryption() throws KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Create a start and end time, for the validity range of the key pair that's about to be
        // generated.
        if (!keyStore.containsAlias(ALIAS)) {
            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 1);

            // The KeyPairGeneratorSpec object is how parameters for your key pair are passed
            // to the KeyPairGenerator.
            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(CommonUtils.getCommonContext())
                    .setAlias(ALIAS)
                    .setSubject(new X500Principal("CN=" + ALIAS))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            // Initialize a KeyPair generator with RSA and the AndroidKeyStore.
            KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", ANDROID_KEY_STORE);
            kpGenerator.initialize(spec);
            // The AndroidKeyStore generator stores the new pair under ALIAS itself, so the
            // returned KeyPair is not kept.
            kpGenerator.generateKeyPair();
        }
    }

    /**
     * Deletes the RSA entry and then the stored AES key; a failure deleting the entry is printed
     * and does not stop the preference removal.
     */
    public void cleanKeyStoreManager() {
        try {
            deleteKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
        deleteAesKey();
    }
    
    /**
     * The stored AES key is wrapped by this pair and a new pair cannot unwrap it, so this belongs
     * with deleteAesKey, as in cleanKeyStoreManager.
     */
    public void deleteKey() throws Exception {
        // Remove the key from the Android KeyStore.
        keyStore.deleteEntry(ALIAS);
    }

    /**
     * Wraps data with the public key from the certificate of the ALIAS entry; a missing entry
     * makes getEntry return null and the certificate lookup throw.
     */
    private byte[] rsaEncrypt(byte[] data) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(ALIAS, null);

        // Encrypt the data with the public key

        Cipher input = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        input.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        CipherOutputStream cipherOutputStream = new CipherOutputStream(
                outputStream, input);
        cipherOutputStream.write(data);
        // Closing runs the final RSA step and flushes the result into outputStream, so the bytes
        // are read only after this.
        cipherOutputStream.close();

        byte [] vals = outputStream.toByteArray();
        return vals;
    }

    /**
     * Unwraps with the private key of the ALIAS entry, reading the stream one byte at a time until
     * -1 and copying the collected bytes into an array; for a key from createAesKey this gives
     * back its 16 bytes.
     */
    private byte[] rsaDecrypt(byte[] encrypted) throws Exception {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)keyStore.getEntry(ALIAS, null);

        Cipher output = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        output.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(
                new ByteArrayInputStream(encrypted), output);
        ArrayList<Byte> values = new ArrayList<Byte>();
        int nextByte;
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte)nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        return bytes;
    }

    /**
     * Makes a random 16-byte key, which means AES-128, and returns it only in RSA-wrapped,
     * Base64-encoded form; encryptedKeyB64 holds the wrapped bytes before encoding.
     */
    private String createAesKey() throws Exception {
        final byte[] key = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(key);
        byte[] encryptedKeyB64 = rsaEncrypt(key);

        return Base64.encodeToString(encryptedKeyB64, Base64.DEFAULT);

    }

    /**
     * Skips the edit when there is nothing to remove; apply() writes the removal in the
     * background.
     */
    private void deleteAesKey() {
        SharedPreferences sharedPreferences = ApplicationPeriodTrackerLite.getSharedPreferences();
        if (sharedPreferences.contains(ENCRYPTED_KEY)) {
            sharedPreferences.edit().remove(ENCRYPTED_KEY).apply();
        }
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read later in the same process already sees the key.
     */
    private void storeAesKeyToPreferences(String aseKey) throws Exception {
        SharedPreferences.Editor editor = ApplicationPeriodTrackerLite.getSharedPreferences().edit();
        //  Save your key
        editor.putString(ENCRYPTED_KEY, aseKey);
        //  Apply the edits
        editor.apply();
    }

    /**
     * Returns null when no key has been saved yet, which getSecretKey takes as the sign to create
     * one.
     */
    private String getAesKeyFromPreferences() {
        SharedPreferences prefs = ApplicationPeriodTrackerLite.getSharedPreferences();
        String base64EncryptedKey = prefs.getString(ENCRYPTED_KEY, null);
        return base64EncryptedKey;
    }

    /**
     * Unwraps the stored key on every call instead of caching it, so each encryption or decryption
     * does one RSA private-key operation.
     */
    private Key getSecretKey() throws Exception {
        Key key = null;
        String base64EncryptedKey = getAesKeyFromPreferences();
        if (base64EncryptedKey == null) {
            base64EncryptedKey = createAesKey();
            storeAesKeyToPreferences(base64EncryptedKey);
        }
        key = createSecretKey(base64EncryptedKey);

        return key;
    }

    /**
     * Base64-decodes the saved text, RSA-unwraps it and uses the raw bytes as an AES key; the key
     * size follows the byte count, so 16 bytes give AES-128.
     */
    private Key createSecretKey(String base64EncryptedKey) throws Exception {

        byte [] decodedBytesKey = Base64.decode(base64EncryptedKey, Base64.DEFAULT);
        byte [] rsaBytesKey = rsaDecrypt(decodedBytesKey);
        Key originalKey = new SecretKeySpec(rsaBytesKey, "AES");
        return originalKey;
    }

}
