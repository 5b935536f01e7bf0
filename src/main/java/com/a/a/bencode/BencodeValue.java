/*
 * Common contract for bencoded values: length, raw bytes, encoded form, ISO-8859-1 charset.
 */
package com.a.a.bencode;

import java.nio.charset.Charset;

public interface BencodeValue {
	public static final Charset CHARSET = Charset.forName("iso-8859-1");
	public int getLength();
	public byte[] getRawBytes();
	public byte[] getEncoded();
}
