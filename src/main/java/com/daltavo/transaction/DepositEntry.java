/*
 * Encodes a dig proof as a fixed-size transaction input: block index, 20-byte meta hash, 20-byte
 * piece hash, target, and the 20-byte key hash, followed by a 117-byte signature. read parses
 * exactly this layout, and writeTo emits it with or without the signature. sign serializes the
 * unsigned form and has the Signer sign it under the key hash. createdTime is package-visible so
 * that Transaction can stamp it with its own time.
 */
package com.daltavo.transaction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.crypto.api.Signer;
import com.daltavo.core.transaction.api.TransactionInput;
import com.daltavo.core.transaction.util.LedgerException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dig proof: the miner's key hash signs (block index, meta hash, piece hash, target). The last
 * 20 bytes of its 117-byte signature are the miner's parent address, which earns the invite reward.
 */
public class DepositEntry implements TransactionInput {

	private final int blockIndex;

	private final byte[] metaHash;

	private final byte[] pieceHash;

	private final int target;

	private final byte[] address;

	private byte[] signature;

	/**
	 * Package-private. Transaction sets it to the enclosing transaction's time, and it stays 0
	 * otherwise.
	 */
	long createdTime;

	public DepositEntry(int blockIndex, byte[] metaHash, byte[] pieceHash,
			int target, byte[] pubKeyHash) throws LedgerException {
		// All three hashes must be exactly 20 bytes. These fixed sizes are what let read parse the
		// stream without length prefixes.
		if (metaHash == null || metaHash.length != 20 || pieceHash == null
				|| pieceHash.length != 20 || pubKeyHash == null
				|| pubKeyHash.length != 20) {
			throw new LedgerException("deposit_error");
		}
		this.blockIndex = blockIndex;
		this.metaHash = metaHash;
		this.pieceHash = pieceHash;
		this.target = target;
		this.address = pubKeyHash;
	}

	/**
	 * Reads 4 + 20 + 20 + 4 + 20 = 68 bytes of fields, then 117 signature bytes, 185 in all. A
	 * short stream ends in EOFException from readFully.
	 */
	static DepositEntry read(DataInputStream in) throws LedgerException, IOException {
		int blockIndex = in.readInt();
		byte[] metaHash = new byte[20];
		in.readFully(metaHash);
		byte[] pieceHash = new byte[20];
		in.readFully(pieceHash);
		int target = in.readInt();
		byte[] address = new byte[20];
		in.readFully(address);
		DepositEntry entry = new DepositEntry(blockIndex, metaHash, pieceHash, target, address);
		// The signature is filled in after construction, because the constructor does not take
		// one.
		entry.signature = new byte[117];
		in.readFully(entry.signature);
		return entry;
	}

	public void sign(Signer signer) throws LedgerException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		// The signed bytes are the 68-byte unsigned encoding, so the signature never covers
		// itself.
		writeTo(new DataOutputStream(buff), true);
		signWith(buff.toByteArray(), signer);
	}

	public byte[] getAddress() {
		return address;
	}

	public byte[] getMetaHash() {
		return metaHash;
	}

	public byte[] getSignatureTail() {
		// Returns bytes 97 to 116 of the 117-byte signature, 20 bytes in all. This throws if the
		// entry has not been signed.
		return Arrays.copyOfRange(signature, 97, 117);
	}

	@Override
	public boolean isSpend() {
		return false;
	}

	@Override
	public boolean isDeposit() {
		return true;
	}

	/**
	 * Signs data (this entry without its signature) with the key of the miner's address.
	 */
	@Override
	public void signWith(byte[] data, Signer signer)
			throws LedgerException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The Signer picks the key by the 20-byte address. Its result must be 117 bytes, or
		// writeTo with signatures will throw.
		this.signature = signer.sign(address, data);
	}

	@Override
	public long getCreatedTime() {
		return createdTime;
	}

	@Override
	public void writeTo(DataOutputStream ds, boolean withoutSignature)
			throws LedgerException, IOException {
		ds.writeInt(blockIndex);
		ds.write(metaHash);
		ds.write(pieceHash);
		ds.writeInt(target);
		ds.write(address);
		if (!withoutSignature) {
			// Refuses to emit an unsigned or wrongly sized entry, which would break the fixed
			// layout that read expects.
			if (signature == null || signature.length != 117) {
				throw new LedgerException("signature_error");
			}
			ds.write(signature);
		}
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject map = new JSONObject();
		map.put("blockIndex", blockIndex);
		map.put("metaHash", ByteUtil.toHex(metaHash));
		map.put("pieceHash", ByteUtil.toHex(pieceHash));
		map.put("target", target);
		map.put("address", ByteUtil.toHex(address));
		// An unsigned entry shows an empty string instead of hex.
		map.put("signature", signature == null ? "" : ByteUtil.toHex(signature));
		return map;
	}
}
