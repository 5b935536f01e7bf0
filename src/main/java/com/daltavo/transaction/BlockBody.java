/*
 * Parses and re-encodes a block body: a count of 20-byte task hashes followed by a count of
 * transactions. Tasks are kept as hex strings in a TreeSet, so iteration is in ascending string
 * order, and encode rejects any key that breaks that order. computeMerkleRoot concatenates the
 * task bytes and the transaction hashes and hashes them once with SHA-256; Block compares the
 * result with the header's root.
 */
package com.daltavo.transaction;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.transaction.api.LedgerTransaction;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.transaction.util.LedgerUtil;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockBody implements com.daltavo.core.transaction.api.BlockBody {

	private final TreeSet<String> tasks;

	private final LedgerTransaction[] transactions;

	public BlockBody(DataInputStream in, int blockIndex) throws LedgerException,
			IOException {
		int taskCount = in.readInt();
		// Each task takes 20 bytes, so a count above the remaining bytes divided by 20 cannot be
		// met; with 100 bytes left, at most 5 tasks pass.
		if (taskCount < 0 || taskCount > in.available() / 20) {
			throw new LedgerException("taskCount_error:" + taskCount);
		}
		this.tasks = new TreeSet<>();
		for (int task = 0; task < taskCount; task++) {
			byte[] infoHash = new byte[20];
			in.readFully(infoHash);
			this.tasks.add(ByteUtil.toHex(infoHash));
		}
		// A set smaller than the count means two task hashes were equal, so duplicates are
		// rejected.
		if (tasks.size() != taskCount) {
			throw new LedgerException("taskSet_error");
		}
		int transactionCount = in.readInt();
		// The count is only bounded by the remaining byte count; each Transaction reads its own
		// fields from the stream.
		if (transactionCount < 0 || transactionCount > in.available()) {
			throw new LedgerException("transactionCount_error:" + transactionCount);
		}
		this.transactions = new Transaction[transactionCount];
		for (int i = 0; i < transactionCount; i++) {
			// Each transaction is built with the block index and its position i within the block.
			this.transactions[i] = new Transaction(in, blockIndex, i);
		}
	}

	@Override
	public byte[] computeMerkleRoot() throws LedgerException, IOException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		// Task bytes follow the set's sorted order, not the order they were read, so the root does
		// not depend on input order.
		for (String key : tasks) {
			buff.write(ByteUtil.hexToBytes(key));
		}
		for (int i = 0; i < transactions.length; i++) {
			buff.write(transactions[i].getHash());
		}
		byte[] data = buff.toByteArray();
		// Expects 20 bytes per task and 32 per transaction hash; 2 tasks and 3 transactions give
		// 40 + 96 = 136 bytes.
		if (data.length != 20 * tasks.size() + 32
				* transactions.length) {
			throw new LedgerException("data_length_error");
		}
		return LedgerUtil.sha256(data, 0, data.length);
	}

	@Override
	public byte[] encode(boolean withoutSignature) throws LedgerException, IOException {
		if (withoutSignature) {
			throw new LedgerException("sign_not_support_true");
		}
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buff);
		if (tasks == null) {
			throw new LedgerException("task_error");
		}
		out.writeInt(tasks.size());
		String last = null;
		for (String key : tasks) {
			// 40 hex characters decode to the 20 bytes written for each task.
			if (key == null || key.length() != 40) {
				throw new LedgerException("hash_error");
			}
			// Keys must strictly increase, so the written order equals the order a reader's
			// TreeSet will produce.
			if (last != null && key.compareTo(last) <= 0) {
				throw new LedgerException("task_sequence_error");
			}
			last = key;
			byte[] infoHash = ByteUtil.hexToBytes(key);
			if (infoHash == null || infoHash.length != 20) {
				throw new LedgerException("infoHash_error");
			}
			out.write(infoHash);
		}
		if (transactions == null) {
			throw new LedgerException("transactions_error");
		}
		out.writeInt(transactions.length);
		for (int j = 0; j < transactions.length; j++) {
			LedgerTransaction transaction = transactions[j];
			// Each transaction writes itself with the false flag, the same flag this method
			// requires for its own encoding.
			transaction.writeTo(out, false);
		}
		return buff.toByteArray();
	}

	@Override
	public LedgerTransaction[] getTransactions() {
		return transactions;
	}

	@Override
	public Set<String> getTasks() {
		return this.tasks;
	}

	@Override
	public JSONObject toJson() throws JSONException {
		JSONObject map = new JSONObject();
		JSONArray taskArray = new JSONArray();
		for (String task : tasks) {
			taskArray.put(task);
		}
		JSONArray transactionArray = new JSONArray();
		for (int i = 0; i < transactions.length; i++) {
			transactionArray.put(transactions[i].toJsonObject());
		}
		map.put("tasks", taskArray);
		map.put("transactions", transactionArray);
		return map;
	}

}
