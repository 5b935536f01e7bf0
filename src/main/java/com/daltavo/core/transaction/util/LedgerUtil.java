/*
 * Static helpers for the ledger: SHA-256 and RIPEMD-160 digests, a lowercase hex encoder that
 * debug logging reuses, whole-file read and write, padding to 4096-byte boundaries and decoding of
 * a compact target.
 */
package com.daltavo.core.transaction.util;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import org.bouncycastle.crypto.digests.RIPEMD160Digest;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LedgerUtil {

    private static Logger LOG = LogManager.getLogger(LedgerUtil.class);

  /**
   * Bits 17 and up give a and bits 13-16 give b. Because shifts bind looser than subtraction, the
   * result is (32 - b) << (18 - a); for example a=3 and b=4 give 28 << 15 = 917504, and any a of
   * 10 or more gives 8192.
   */
  public static int calcTarget(int compact)
  {
    int a = compact >>> 17;
    int b = compact >>> 13 & 0xF;

    return a >= 10 ? 8192 : 32 - b << 18 - a;
  }

  /**
   * Each byte becomes two zero-padded lowercase hex digits, so {0x0A, 0xFF} gives "0aff".
   */
  public static String toHex(byte[] bytes)
  {
    StringBuffer buf = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      String hex = Integer.toHexString(bytes[i] & 0xFF);
      if (hex.length() == 1) {
        buf.append("0");
      }
      buf.append(hex);
    }
    return buf.toString();
  }

  public static void writeFile(File file, byte[] bytes)
    throws IOException
  {
    // Missing parent directories are created first, and an existing file is overwritten.
    file.getParentFile().mkdirs();
    FileOutputStream fos = new FileOutputStream(file);
    try {
      fos.write(bytes);
      fos.flush();
    } finally {
      fos.close();
    }
  }

  public static void logBytes(String label, byte[] bytes) {
      LOG.debug(label + ":" + toHex(bytes) + "  len:" + bytes.length, new Object[0]);
  }

  /**
   * Reads exactly the length reported at open; readFully throws EOFException if fewer bytes
   * arrive.
   */
  public static byte[] readFile(File file) throws IOException {
    int size = (int) file.length();
    DataInputStream dis = new DataInputStream(new FileInputStream(file));
    try {
      byte[] data = new byte[size];

      dis.readFully(data);
      return data;
    } finally {
      dis.close();
    }
  }

  public static byte[] sha256(byte[] bytes, int offset,
                                     int length) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      digest.update(bytes, offset, length);
      return digest.digest();
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException("not_support_SHA-256");
    }
  }

  /**
   * Returns how many bytes bring size plus one to a multiple of 4096: 100 gives 3995, 4095 gives 0
   * and 4096 gives 4095.
   */
  public static int paddingFor(int size) {
    return 4095 - size % 4096;
  }

  public static byte[] ripemd160(byte[] bytes) { RIPEMD160Digest digest = new RIPEMD160Digest();
    digest.update(bytes, 0, bytes.length);
    byte[] hash = new byte[20];
    digest.doFinal(hash, 0);
    return hash;
  }

}
