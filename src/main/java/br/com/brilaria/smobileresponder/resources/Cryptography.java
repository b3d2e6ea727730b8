package br.com.brilaria.smobileresponder.resources;

import android.annotation.SuppressLint;
import android.util.Base64;

import br.com.brilaria.smobileresponder.R;
import br.com.brilaria.smobileresponder.SMobileApplication;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Cryptography {

    private Cryptography() { }

    /**
     * Calculate the MD5 hash of the UTF-8 bytes of a text.
     * returns: the raw digest bytes, or null if MD5 is not available.
     */
    public static byte[] calculateMD5(String text) {
        byte[] buffer = null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(text.getBytes(Charset.forName("UTF8")));
            buffer = md.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    public static String encodeBase64(byte []buffer){
        byte[] encodeData = Base64.encode(buffer, Base64.NO_WRAP);
        return new String(encodeData, Charset.forName("UTF8"));
    }

    public static byte[] decodeBase64(String content){
        return Base64.decode(content.getBytes(Charset.forName("UTF8")), Base64.NO_WRAP);
    }

    /**
     * Build the AES key from the Base64 encoded SECURITY_KEY string resource.
     */
    private static SecretKey getSecretKey() throws Exception {
        String keyStr = SMobileApplication.getStringResource(R.string.SECURITY_KEY);
        byte []keyBytes = decodeBase64(keyStr);
        return new SecretKeySpec(keyBytes, "AES");
    }

    @SuppressLint("TrulyRandom")
	public static byte[] encrypt(byte[] data) throws Exception {
        SecretKey key = getSecretKey();
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static String encrypt(String data){
        String res = data;

        try {
            res = encodeBase64(Cryptography.encrypt(data.getBytes(Charset.forName("UTF8"))));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    public static byte[] decrypt(byte[] data) throws Exception {
        SecretKey key = getSecretKey();
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * Decrypts a Base64 encoded AES cipher text.
     * @param data Base64 encoded cipher text
     * @return corresponding cleartext, or the input unchanged if decryption fails
     */
    public static String decrypt(String data){
        String res = data;

        try {
            byte []buffer = decrypt(decodeBase64(data));
            res = new String(buffer, Charset.forName("UTF8"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return res;
    }
}
