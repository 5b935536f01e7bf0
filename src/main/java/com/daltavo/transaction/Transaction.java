/*
 * Builds, signs, serializes and parses transactions. create stamps the current time, encodes the
 * transaction without signatures and has every spend input sign those same bytes. The parsing
 * constructor reads the wire form and stamps each input with the transaction time. It also gives
 * each output the id "block-tx-output" and a lock index equal to the block it was read from.
 * getHash hashes the signed encoding through LedgerUtil.sha256, so it needs signed inputs. Lock
 * amount and fee need the amounts that only spend entries built from a Transfer carry.
 */
package com.daltavo.transaction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import com.daltavo.core.crypto.api.Signer;
import com.daltavo.core.transaction.api.LedgerTransaction;
import com.daltavo.core.transaction.api.TransactionInput;
import com.daltavo.core.transaction.api.Transfer;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.transaction.util.LedgerUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A transaction: inputs (spends or dig proofs), outputs, the type (3 = transfer), the block by
 * which it must be in the chain (its inputs stay locked until then) and its creation time.
 * Wire form: short type, int lockIndex, long time, int n, n x (byte 1 spend | 2 deposit, entry),
 * int m, m x output. Inputs sign the form without signatures.
 */
public class Transaction implements LedgerTransaction {

	private final short type;

	private final int lockIndex;

	private final long time;

	/**
	 * Holds SpendEntry and DepositEntry objects. writeTo tags them 1 and 2.
	 */
	private final TransactionInput[] inputs;

	private final TransactionOutput[] outputs;

	/**
	 * Called only by create, so a locally built transaction holds spend inputs only.
	 */
	private Transaction(short type, int lockIndex, long time, SpendEntry[] inputs,
			TransactionOutput[] outputs) {
		this.type = type;
		this.lockIndex = lockIndex;
		this.time = time;
		this.inputs = inputs;
		this.outputs = outputs;
		for (SpendEntry input : inputs) {
			input.createdTime = time;
		}
	}

	public Transaction(DataInputStream in, int blockIndex, int txIndex)
			throws LedgerException, IOException {
		this.type = in.readShort();
		this.lockIndex = in.readInt();
		this.time = in.readLong();
		int inputCount = in.readInt();
		// Rejects a negative count, or one larger than the bytes the stream reports as available,
		// before the array is allocated.
		if (inputCount < 0 || inputCount > in.available()) {
			throw new LedgerException("keyCount_error:" + inputCount);
		}
		this.inputs = new TransactionInput[inputCount];
		for (int i = 0; i < inputCount; i++) {
			// Kind byte 1 is a spend and 2 a deposit. Any other value aborts parsing.
			byte kind = in.readByte();
			if (kind == 1) {
				SpendEntry spend = SpendEntry.read(in);
				spend.createdTime = time;
				inputs[i] = spend;
			} else if (kind == 2) {
				DepositEntry deposit = DepositEntry.read(in);
				deposit.createdTime = time;
				inputs[i] = deposit;
			} else {
				throw new LedgerException("key_type_error:" + kind);
			}
		}
		int outputCount = in.readInt();
		if (outputCount < 0 || outputCount > in.available()) {
			throw new LedgerException("outputCount_error:" + outputCount);
		}
		this.outputs = new TransactionOutput[outputCount];
		for (int k = 0; k < outputCount; k++) {
			outputs[k] = TransactionOutput.read(in);
			// For block 7, transaction 2, the first output gets the id 7-2-0.
			outputs[k].setIdAndTime(blockIndex + "-" + txIndex + "-" + k, time);
			// The lock index starts at the block that holds the output.
			outputs[k].setLockIndex(blockIndex);
		}
	}

	public static Transaction create(SpendEntry[] inputs,
			TransactionOutput[] outputs, int lockIndex, short version,
			Signer signer) throws LedgerException, IOException,
			InvalidAlgorithmParameterException, InvalidKeyException,
			NoSuchAlgorithmException, BadPaddingException,
			IllegalBlockSizeException, NoSuchPaddingException {
		// The time comes from the system clock and is part of the signed bytes.
		Transaction tx = new Transaction(version, lockIndex,
				System.currentTimeMillis(), inputs, outputs);
		// Encoded once with withoutSignature true, so all inputs sign identical bytes that contain
		// no signatures.
		byte[] data = tx.encode(true);
		for (SpendEntry input : inputs) {
			input.signWith(data, signer);
		}
		return tx;
	}

	private byte[] encode(boolean withoutSignature) throws LedgerException, IOException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		writeTo(new DataOutputStream(buff), withoutSignature);
		return buff.toByteArray();
	}

	@Override
	public void writeTo(DataOutputStream ds, boolean withoutSignature)
			throws LedgerException, IOException {
		ds.writeShort(type);
		ds.writeInt(lockIndex);
		ds.writeLong(time);
		ds.writeInt(inputs.length);
		for (TransactionInput input : inputs) {
			// The tag byte comes before each input so that the parser knows which layout follows.
			ds.writeByte(input.isSpend() ? 1 : 2);
			input.writeTo(ds, withoutSignature);
		}
		ds.writeInt(outputs.length);
		for (TransactionOutput output : outputs) {
			output.writeTo(ds, withoutSignature);
		}
		ds.flush();
	}

	@Override
	public byte[] getHash() throws LedgerException {
		try {
			// Encodes with signatures, so an unsigned transaction throws signature_error from its
			// inputs instead of giving a hash.
			byte[] data = encode(false);
			return LedgerUtil.sha256(data, 0, data.length);
		} catch (IOException e) {
			throw new LedgerException("transaction_encode_error");
		}
	}

	@Override
	public TransactionInput[] getInputs() {
		return inputs;
	}

	@Override
	public Transfer[] getTransfers() {
		return outputs;
	}

	@Override
	public int getLockIndex() {
		return lockIndex;
	}

	@Override
	public long balanceOf(byte[] keyHash) {
		long balance = 0;
		for (TransactionOutput output : outputs) {
			// Adds every output paid to the key hash, so two outputs of 100 and 40 to the same
			// hash give 140.
			if (output.matches(keyHash)) {
				balance += output.getAmount();
			}
		}
		return balance;
	}

	/**
	 * The amount of the spent inputs, locked until the transaction is in a block.
	 */
	@Override
	public long getLockAmount() throws LedgerException {
		long total = 0;
		for (TransactionInput input : inputs) {
			// A deposit input, or a spend read from a block (amount -1), makes the total unknown,
			// so this throws instead of undercounting.
			if (!input.isSpend() || ((SpendEntry) input).getAmount() < 0) {
				throw new LedgerException("input_amount_unknown");
			}
			// For example, spend inputs of 500 and 300 give 800.
			total += ((SpendEntry) input).getAmount();
		}
		return total;
	}

	/**
	 * The fee: inputs less outputs.
	 */
	@Override
	public long getFee() throws LedgerException {
		// For example, 800 locked with outputs of 600 and 150 leaves a fee of 50.
		long total = getLockAmount();
		for (TransactionOutput output : outputs) {
			total -= output.getAmount();
		}
		return total;
	}

	@Override
	public long getCreateTime() {
		return time;
	}

	@Override
	public short getType() {
		return type;
	}

	@Override
	public JSONObject toJsonObject() throws JSONException {
		JSONObject map = new JSONObject();
		map.put("type", type);
		map.put("lockIndex", lockIndex);
		map.put("time", time);
		JSONArray inputArray = new JSONArray();
		for (TransactionInput input : inputs) {
			inputArray.put(input.toJsonObject());
		}
		JSONArray outs = new JSONArray();
		for (TransactionOutput output : outputs) {
			outs.put(output.toJsonObject());
		}
		map.put("inputs", inputArray);
		map.put("outputs", outs);
		return map;
	}
}
