/*
 * Represents an input that spends an earlier output, named by its owner's 20-byte key hash and its
 * block, transaction and output indices. Built from a Transfer, it splits the id "block-tx-output"
 * into those indices and keeps the output's amount. read parses the wire form (a 20-byte address,
 * three ints and a 117-byte signature) and sets the amount to -1, since the wire form carries
 * none. Transaction signs every input over the whole unsigned transaction.
 */
package com.daltavo.transaction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.crypto.api.Signer;
import com.daltavo.core.transaction.api.TransactionInput;
import com.daltavo.core.transaction.api.Transfer;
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
 * A transaction input: spends the output "block-tx-output" of the key hash that signs it.
 */
public class SpendEntry implements TransactionInput {

	private final byte[] address;

	private final int previousBlockIndex;

	private final int previousTransactionIndex;

	private final int previousOutputIndex;

	/** amount of the spent output; -1 when read from a block */
	private final long amount;

	private byte[] signature;

	long createdTime;

	public SpendEntry(Transfer previousOutput) throws LedgerException {
		String id = previousOutput.getId();
		// A null id becomes an empty array, so it fails the length check. For the id 12-3-0 the
		// parts are 12, 3 and 0; a non-numeric part throws NumberFormatException from parseInt.
		String[] parts = id == null ? new String[0] : id.split("-");
		if (parts.length != 3) {
			throw new LedgerException("transfer_id_error:" + id);
		}
		this.address = previousOutput.getKeyHash();
		this.previousBlockIndex = Integer.parseInt(parts[0]);
		this.previousTransactionIndex = Integer.parseInt(parts[1]);
		this.previousOutputIndex = Integer.parseInt(parts[2]);
		this.amount = previousOutput.getAmount();
	}

	/**
	 * Wire layout: 20 + 4 + 4 + 4 bytes, then 117 signature bytes, 149 in all. The order must
	 * match writeTo.
	 */
	private SpendEntry(DataInputStream in) throws IOException {
		this.address = new byte[20];
		in.readFully(address);
		this.previousBlockIndex = in.readInt();
		this.previousTransactionIndex = in.readInt();
		this.previousOutputIndex = in.readInt();
		this.signature = new byte[117];
		in.readFully(signature);
		// The amount is unknown for a parsed input. Transaction.getLockAmount throws for such an
		// input instead of counting it.
		this.amount = -1;
	}

	static SpendEntry read(DataInputStream in) throws IOException {
		return new SpendEntry(in);
	}

	/**
	 * Read by Transaction for the lock and fee sums. -1 marks an unknown amount.
	 */
	long getAmount() {
		return amount;
	}

	public byte[] getAddress() {
		return address;
	}

	public int getPreviousBlockIndex() {
		return previousBlockIndex;
	}

	public int getPreviousTransactionIndex() {
		return previousTransactionIndex;
	}

	public int getPreviousOutputIndex() {
		return previousOutputIndex;
	}

	@Override
	public boolean isSpend() {
		return true;
	}

	@Override
	public boolean isDeposit() {
		return false;
	}

	/**
	 * Signs data (the transaction without signatures) with the key of this input's address.
	 */
	@Override
	public void signWith(byte[] data, Signer signer)
			throws LedgerException, InvalidAlgorithmParameterException,
			InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// Every input of a transaction signs the same data, each with the key of its own address.
		this.signature = signer.sign(address, data);
	}

	@Override
	public long getCreatedTime() {
		return createdTime;
	}

	@Override
	public void writeTo(DataOutputStream ds, boolean withoutSignature)
			throws LedgerException, IOException {
		// The amount is not written; only the reference to the spent output goes on the wire.
		ds.write(address);
		ds.writeInt(previousBlockIndex);
		ds.writeInt(previousTransactionIndex);
		ds.writeInt(previousOutputIndex);
		if (!withoutSignature) {
			// An unsigned or wrongly sized signature is refused, so the 117-byte layout that read
			// expects holds.
			if (signature == null || signature.length != 117) {
				throw new LedgerException("signature_error");
			}
			ds.write(signature);
		}
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject map = new JSONObject();
		map.put("address", ByteUtil.toHex(address));
		// Rebuilds the same "block-tx-output" form that the constructor parsed.
		map.put("previous", previousBlockIndex + "-" + previousTransactionIndex + "-"
				+ previousOutputIndex);
		map.put("signature", signature == null ? "" : ByteUtil.toHex(signature));
		return map;
	}
}
