/*
 * Static helpers for AES-CBC encryption, MD5 hex digests and random uppercase strings.
 * encryptWithContextKey takes a key from native getAESKey, keeps 16 characters of it, encrypts the
 * content with the given IV string and Base64-encodes the result without line wraps.
 */
package com.brarofen.ads.sdk.legacy.util;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {
  private static final String TAG = AESUtil.class.getSimpleName();
  private static String DIGEST_ALGORITHM = "MD5";

  /**
   * Key and IV are the UTF-8 bytes of the given strings: the IV must encode to 16 bytes and the
   * key to 16, 24 or 32, or init throws.
   */
  public static byte[] aesEncrypt(String content, String packageKey,
      String ivStr) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    SecretKeySpec key = new SecretKeySpec(packageKey.getBytes("UTF-8"), "AES");
    IvParameterSpec iv = new IvParameterSpec(ivStr.getBytes("UTF-8"));
    cipher.init(Cipher.ENCRYPT_MODE, key, iv);
    return cipher.doFinal(content.getBytes("UTF-8"));
  }

  public static native String getAESKey(Context context);

  public static String encryptWithContextKey(Context context, String ivStr,
      String content) throws Exception {
    String contextKey = getAESKey(context);

    // only the first 16 characters of the native key are used as the AES key
    String packageKey = contextKey.substring(0,
        16);
    return Base64Util.encodeToString(aesEncrypt(content, packageKey, ivStr), Base64.NO_WRAP);
  }

  public static String generateRandomString() {
    return RandomStringGenerator.generate(16);
  }

  /**
   * Turns the checked NoSuchAlgorithmException into an unchecked RuntimeException that keeps only
   * its message.
   */
  static MessageDigest getMessageDigest(String algorithm) {
    try {
      return MessageDigest.getInstance(algorithm);
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  public static String md5Digest(InputStream in) throws IOException {
    MessageDigest digester = getMessageDigest(DIGEST_ALGORITHM);

    // Reads in 1 MiB chunks until read returns -1; the stream is not closed here, so the caller
    // owns it.
    byte[] bytes = new byte[0x100000];
    for (int byteCount = in.read(bytes, 0, bytes.length); byteCount > -1; byteCount = in.read(
        bytes, 0, bytes.length))
      digester.update(bytes, 0, byteCount);

    return toHexString(digester.digest());
  }

  public static String md5Digest(String string) throws IOException {
    MessageDigest digester = getMessageDigest(DIGEST_ALGORITHM);
    // Upper-cases first and uses the platform default charset, so "abc" and "ABC" hash the same.
    digester.update(string.toUpperCase().getBytes());
    return toHexString(digester.digest());
  }

  private static String toHexString(byte[] bytes) {
    // Signum 1 keeps the value non-negative, and %032x zero-pads, so a 16-byte MD5 digest gives 32
    // hex characters.
    return String.format("%032x", new BigInteger(1, bytes));
  }

  static class RandomStringGenerator {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

    static String generate(int length) {
      StringBuilder builder = new StringBuilder();
      Random random = new SecureRandom();
      for (int i = 0; i < length; ++i)
        builder.append(ALPHABET[random.nextInt(ALPHABET.length)]);
      return builder.toString();
    }
  }
}
