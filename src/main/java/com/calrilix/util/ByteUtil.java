/*
 * Byte and hex helpers plus a bencode dispatch: parseNode tries each bencode parser in turn, and
 * the hex and IPv4 converters turn strings into raw bytes for wire messages and back.
 */
package com.calrilix.util;

import com.calrilix.core.codec.BencodeDict;
import com.calrilix.core.codec.BencodeInteger;
import com.calrilix.core.codec.BencodeList;
import com.calrilix.core.codec.BencodeString;
import com.a.a.bencode.BencodeValue;

public class ByteUtil {

	/**
	 * Tries the string, integer, list, then dict parsers at start; the first non-null result wins,
	 * and null means none of the four produced a value.
	 */
	public static BencodeValue parseNode(String dataString, int start) {
		BencodeValue result;
		result = BencodeString.parse(dataString, start);
		if (result != null) {
			return result;
		}
		result = BencodeInteger.parse(dataString, start);
		if (result != null) {
			return result;
		}
		result = BencodeList.parse(dataString, start);
		if (result != null) {
			return result;
		}
		result = BencodeDict.parse(dataString, start);
		if (result != null) {
			return result;
		}
		return null;
	}

	public static String toHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			String hex = Integer.toHexString(0xFF & b);
			// Pads single hex digits so every byte takes two characters: 0x0A gives "0a", and -1
			// gives "ff".
			if (hex.length() == 1) {
				builder.append(0);
			}
			builder.append(hex);
		}
		return builder.toString();
	}

	public static byte[] ipToBytes(String ip) {
		// Expects four dotted parts; each value is cast to a byte keeping its low 8 bits, so 200
		// becomes -56 with the same bit pattern.
		String[] parts = ip.split("\\.");
		return new byte[] { (byte) Integer.parseInt(parts[0]), (byte) Integer.parseInt(parts[1]), (byte) Integer.parseInt(parts[2]), (byte) Integer.parseInt(parts[3]) };
	}

	public static byte[] hexToBytes(String hex) {
		if (hex == null) {
			return null;
		}
		// Odd lengths throw, and non-hex characters throw NumberFormatException from parseInt;
		// "0aff" gives {10, -1}.
		if (hex.length() % 2 != 0)
			throw new RuntimeException();
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) (Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16) & 0xFF);
		}
		return bytes;
	}
}
