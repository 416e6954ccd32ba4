package eu.zennelia.utils;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Triple DES (DESede) with a fixed key, used to keep the session id unreadable in the stored
 * preferences. encrypt gives Base64 text and decrypt reverses it.
 */
public class TrippleDes {

    private static final String ALGORITHM = "DESede";
    private static final String TRANSFORMATION = "DESede/ECB/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * 24 bytes: three DES keys of 8 bytes each.
     */
    private static final String KEY = "LiiklusTestidSessionKey1";

    private final SecretKey key;

    /**
     * Throws when the platform has no DESede support.
     */
    public TrippleDes() throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance(ALGORITHM);
        key = factory.generateSecret(new DESedeKeySpec(KEY.getBytes(UTF8)));
    }

    /**
     * Encrypts the UTF-8 bytes of text and returns them as Base64 text without line breaks. An
     * empty text still gives a non-empty result (one block of padding).
     */
    public String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(text.getBytes(UTF8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    /**
     * Reverses encrypt. An empty text, which is what Account.load passes when nothing is stored,
     * gives "".
     */
    public String decrypt(String text) throws Exception {
        if (text == null || text.isEmpty())
            return "";
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        byte[] decrypted = cipher.doFinal(Base64.decode(text, Base64.DEFAULT));
        return new String(decrypted, UTF8);
    }
}
