/*
 * Encrypts bytes with AES-CBC and PKCS5 padding under a caller-supplied key and a fixed IV. It
 * also declares native methods that return a key, an Android ID and an auth key for a Context.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

  public static byte[] encrypt(byte[] sourceChars, byte[] keys)
      throws GeneralSecurityException {
    // The key must be 16, 24 or 32 bytes, or init throws an InvalidKeyException.
    SecretKeySpec aesKey = new SecretKeySpec(keys, "AES");
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

    // all-zero IV
    IvParameterSpec iv = new IvParameterSpec(new byte[] { 0, 0, 0, 0, 0, 0, 
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
    cipher.init(Cipher.ENCRYPT_MODE, aesKey, iv);

    return cipher.doFinal(sourceChars);
  }

  public static native byte[] getAESKey(Context context);

  public static native String getAndroidId(Context context);

  public static native String getAuthKey(Context context);
}
