package com.mivelio.qianmi.model.utils.secret;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The API's reply encryption: AES/ECB/PKCS5Padding, Base64 text.
 */
public class AES {

    /**
     * Decrypts Base64 ciphertext with the UTF-8 bytes of sKey; null when it fails.
     */
    public static String AES_Decrypt(String sKey, String sSrc) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(sKey.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.decode(sSrc, Base64.DEFAULT));
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
