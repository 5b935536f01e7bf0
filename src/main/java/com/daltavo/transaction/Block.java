/*
 * Reads and writes one framed block: a fixed magic int, a length int, then the header bytes
 * followed by the body bytes. The private constructor first copies the whole framed payload into a
 * buffer, so header and body parsing cannot read past the block. It then requires that buffer to
 * be fully consumed and the header's Merkle root to equal the one the body computes. write
 * produces the same framing, so serialize output can be passed back through read.
 */
package com.daltavo.transaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import com.daltavo.core.transaction.util.LedgerException;
import org.json.JSONException;
import org.json.JSONObject;

public class Block implements com.daltavo.core.transaction.api.Block {

	private final com.daltavo.core.transaction.api.BlockHeader header;

	private final com.daltavo.core.transaction.api.BlockBody body;

	private int length;

	private Block(DataInputStream in) throws LedgerException, IOException {
		int magic = in.readInt();
		if (magic != 2014112218) {
			throw new LedgerException("magic_error:" + magic);
		}
		int blockLength = in.readInt();
		// the stored length covers the 195 byte header plus the body
		if (blockLength < 199) {
			throw new LedgerException("length_error:" + blockLength);
		}
		byte[] blockBytes = new byte[blockLength];
		in.readFully(blockBytes);
		this.length = blockLength;

		DataInputStream blockIn = new DataInputStream(new ByteArrayInputStream(blockBytes));
		this.header = new BlockHeader(blockIn);
		// The body receives the block index from the header parsed just before, and hands it to
		// each transaction it builds.
		this.body = new BlockBody(blockIn, this.header.getBlockIndex());
		// Leftover bytes mean the stored length disagreed with the parsed content, so the block is
		// rejected.
		if (blockIn.read() != -1) {
			throw new LedgerException("stream_not_end");
		}

		byte[] merkleRootHash = body.computeMerkleRoot();
		if (!Arrays.equals(this.header.getMerkleRoot(), merkleRootHash)) {
			throw new LedgerException("merkleRootHash_check_error");
		}
	}

	public static Block read(DataInputStream in) throws LedgerException,
			IOException {
		// available() serves as the end-of-data test; on the in-memory streams used by BlockFile
		// and BlockStore it is the unread byte count, so an exhausted buffer yields null instead
		// of an EOF exception.
		if (in.available() > 0) {
			return new Block(in);
		} else {
			return null;
		}
	}

	public int getSize() {
		// Adds the 8 bytes of magic and length ints, which the stored length does not count.
		return this.length + 8;
	}

	public void write(DataOutputStream out) throws LedgerException, IOException {
		out.writeInt(2014112218);
		byte[] head = this.header.encode(false);
		byte[] body = this.body.encode(false);
		// The header must encode to exactly 195 bytes so a reader knows where the body begins.
		if (head.length != 195) {
			throw new LedgerException("head_length_error");
		}
		// The length excludes the magic and length ints themselves, matching what the constructor
		// reads as blockLength.
		out.writeInt(head.length + body.length);
		out.write(head);
		out.write(body);
		out.flush();
	}

	@Override
	public com.daltavo.core.transaction.api.BlockBody getBody() {
		return this.body;
	}

	@Override
	public byte[] serialize() throws LedgerException, IOException {
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buff);
		this.write(out);
		return buff.toByteArray();
	}

	@Override
	public com.daltavo.core.transaction.api.BlockHeader getHeader() {
		return header;
	}

	public JSONObject toJson() throws LedgerException, JSONException {
		JSONObject map = new JSONObject();
		map.put("name", this.getClass().getSimpleName());
		map.put("head", header.toJson());
		map.put("body", body.toJson());
		return map;
	}
}
