/*
 * Packs files into a zip4j archive and encrypts or decrypts byte and text payloads with AES in CBC
 * mode. The string-based encrypt and decrypt turn their two text arguments into key material by
 * hashing: the IV string through MD5 to 16 bytes and the key string through SHA-256 to 32 bytes.
 * They then hand off to the byte-array overloads that run the cipher. The Base64 helpers sit on
 * top and pass the key string for both roles, so text encrypted by one helper decrypts only
 * through the other with the same key string.
 */
package com.elrotia.noellay.photopette.util;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

public class FilesWithAESEncryption {
    private static final String CLASS_TAG = "FilesWithAESEncryption";

    /**
     * Any ZipException is logged and dropped, so the caller gets no signal that the archive was
     * not written; a null encryption flag fails on unboxing instead.
     */
    public static final void AddFilesWithAESEncryption(String zipFileLocation, ArrayList<File> fileLocations, Boolean encryption) {
        Log.e(CLASS_TAG, String.format("zipFileLocation is %s", zipFileLocation));

        try  {
            ZipFile zipFile = new ZipFile(zipFileLocation);
            ZipParameters parameters = new ZipParameters();

            // Set the compression method to store or deflate
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            // Set compression level
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            // Set the encryption flag to true or flase
            parameters.setEncryptFiles(encryption);
            // Set the encryption method to Standard Zip Encrpytion or AES
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            // Set the AES key strength
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword("ZIP_PASSWORD_PLACEHOLDER");

            zipFile.addFiles(fileLocations, parameters);
        } catch (ZipException e) {
            Log.e(CLASS_TAG, "Error in AddFilesWithAESEncryption", e);
        }
    }

    /**
     * MD5 always yields 16 bytes, the AES block size that CBC needs for its IV, and SHA-256 yields
     * 32 bytes, which selects AES-256; getBytes uses the platform default charset, so text outside
     * ASCII may hash differently across devices.
     */
    public static byte[] encrypt(String ivStr, String keyStr, byte[] plaintext) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");

        md.update(ivStr.getBytes());

        byte[] iv = md.digest();

        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        digest.update(keyStr.getBytes());

        byte[] key = digest.digest();

        return encrypt(iv, key, plaintext);
    }

    static byte[] encrypt(byte[] iv, byte[] key, byte[] message) throws Exception {
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

        SecretKeySpec newKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);

        // PKCS5 padding always adds 1 to 16 bytes, so 5 plaintext bytes give 16 bytes of output
        // and 16 give 32.
        return cipher.doFinal(message);
    }

    public static byte[] decrypt(String ivStr, String keyStr, byte[] cipherText) throws Exception
    {
        MessageDigest md = MessageDigest.getInstance("MD5");

        md.update(ivStr.getBytes());

        byte[] iv = md.digest();

        MessageDigest digest = MessageDigest.getInstance("SHA-256");

        digest.update(keyStr.getBytes());

        byte[] key = digest.digest();

        return decrypt(iv, key, cipherText);
    }

    static byte[] decrypt(byte[] iv, byte[] key, byte[] cipherText) throws Exception {
        AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

        SecretKeySpec newKey = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

        cipher.init(Cipher.DECRYPT_MODE, newKey, ivSpec);

        // A mismatched key or IV usually fails the padding check here and throws rather than
        // returning garbage.
        return cipher.doFinal(cipherText);
    }

    // The key string also serves as the IV source; ivStr is not used.
    public static String encryptStrAndToBase64(String ivStr,String keyStr,String enStr) throws Exception {
        byte[] bytes = encrypt(keyStr,keyStr, enStr.getBytes("UTF-8"));
        // Base64.DEFAULT wraps long output with newlines, which the matching decode accepts on the
        // way back.
        return new String(Base64.encode(bytes, Base64.DEFAULT), "UTF-8");
    }

    // The key string also serves as the IV source; ivStr is not used.
    public static String decryptStrAndFromBase64(String ivStr,String keyStr,String deStr) throws Exception {
        byte[] bytes = decrypt(keyStr,keyStr,Base64.decode(deStr.getBytes("UTF-8"),Base64.DEFAULT));

        return new String(bytes, "UTF-8");
    }
}
