/*
 * Models one output: an immutable amount and 20-byte key hash, plus an id, creation time, lock
 * index and spent flag that are set after construction. read parses 8 bytes of amount and 20 of
 * key hash, the same layout that writeTo emits. spend can mark the output only once, and copy
 * duplicates all state, including the spent flag.
 */
package com.daltavo.transaction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.transaction.api.Transfer;
import com.daltavo.core.transaction.util.LedgerException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One output: an amount paid to a 20-byte key hash. Its id is "block-tx-output"; the index is the
 * block from which it may be spent (a spending transfer raises it until its inputs are spent).
 */
public class TransactionOutput implements Transfer {

	private final long amount;

	private final byte[] keyHash;

	private String id;

	private long createTime;

	private int lockIndex;

	private boolean spent;

	public TransactionOutput(long amount, byte[] keyHash) throws LedgerException {
		// A negative amount is rejected, while zero is allowed. The key hash must be exactly 20
		// bytes.
		if (amount < 0 || keyHash == null || keyHash.length != 20) {
			throw new LedgerException("output_error");
		}
		this.amount = amount;
		this.keyHash = keyHash;
	}

	static TransactionOutput read(DataInputStream in) throws LedgerException, IOException {
		long amount = in.readLong();
		byte[] keyHash = new byte[20];
		in.readFully(keyHash);
		return new TransactionOutput(amount, keyHash);
	}

	@Override
	public void writeTo(DataOutputStream ds, boolean withoutSignature) throws IOException {
		ds.writeLong(amount);
		ds.write(keyHash);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public void setLockIndex(int lockIndex) {
		this.lockIndex = lockIndex;
	}

	@Override
	public long getAmount() {
		return amount;
	}

	@Override
	public boolean isSpent() {
		return spent;
	}

	@Override
	public void spend() throws LedgerException {
		// A second spend throws transfer_spent with the id, so spending the same output twice is
		// refused.
		if (spent) {
			throw new LedgerException("transfer_spent:" + id);
		}
		spent = true;
	}

	@Override
	public byte[] getKeyHash() {
		return keyHash;
	}

	@Override
	public boolean matches(byte[] hash) {
		// Compares the contents of the arrays. A null hash never matches, because the constructor
		// keeps keyHash non-null.
		return Arrays.equals(keyHash, hash);
	}

	@Override
	public void setIdAndTime(String id, long createTime) {
		this.id = id;
		this.createTime = createTime;
	}

	@Override
	public int getLockIndex() {
		return lockIndex;
	}

	@Override
	public Transfer copy() throws LedgerException {
		// Goes through the constructor checks again, which pass because the values already met
		// them.
		TransactionOutput copy = new TransactionOutput(amount, keyHash);
		copy.setIdAndTime(id, createTime);
		copy.lockIndex = lockIndex;
		copy.spent = spent;
		return copy;
	}

	@Override
	public long getCreateTime() {
		return createTime;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject map = new JSONObject();
		map.put("id", id);
		map.put("amount", amount);
		map.put("keyHash", ByteUtil.toHex(keyHash));
		map.put("lockIndex", lockIndex);
		// createTime and the spent flag are not included.
		return map;
	}
}
