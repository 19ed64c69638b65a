/*
 * Exposes one static, stateless function, so it needs no setup or call order, and the same input
 * gives the same output on every device.
 */
package com.miritor.flutter_customtool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * No algorithm or key is named by the callers, so "encrypt" is read as the keyless one-way kind:
 * the MD5 digest of the UTF-8 bytes, as 32 lowercase hex digits.
 */
public class EncryptHelper {
  public static String encrypt(String src) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(src.getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : digest) {
        // Two hex digits for each digest byte: the formatter treats a Byte as unsigned for %x, so
        // -1 becomes "ff" and not "ffffffff", and 16 MD5 bytes always make 32 characters.
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform is required to provide MD5, so this checked exception is rethrown
      // unchecked and callers need no handling for it.
      throw new IllegalStateException(e);
    }
  }
}
