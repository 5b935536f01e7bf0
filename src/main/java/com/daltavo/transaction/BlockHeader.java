/*
 * Holds a fixed 195-byte block header: a 2-byte version, 4-byte index, 32-byte previous hash,
 * 32-byte Merkle root, 8-byte time and 117-byte signature. The constructor reads these fields in
 * that order and at once verifies the signature against the WalletManager genesis address, so
 * every constructed header has passed that check. encode writes the same layout, and getHash is
 * SHA-256 over the full encoding, signature included.
 */
package com.daltavo.transaction;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;

import com.calrilix.util.ByteUtil;
import com.daltavo.core.transaction.util.LedgerException;
import com.daltavo.core.transaction.util.LedgerUtil;
import com.daltavo.core.wallet.WalletManager;
import org.json.JSONException;
import org.json.JSONObject;

public class BlockHeader implements com.daltavo.core.transaction.api.BlockHeader {

	private final short version;

	private final int blockIndex;

	private final byte[] prevBlockHash;

	private final byte[] merkleRootHash;

	private final long time;

	private byte[] signPub;

	public BlockHeader(DataInputStream in) throws LedgerException, IOException {
		this.version = in.readShort();
		this.blockIndex = in.readInt();
		this.prevBlockHash = new byte[32];
		in.readFully(this.prevBlockHash);
		this.merkleRootHash = new byte[32];
		in.readFully(merkleRootHash);
		this.time = in.readLong();
		// 117 bytes is what remains of the 195 after the 78 bytes of fields before it.
		this.signPub = new byte[117];
		in.readFully(this.signPub);
		// the header is checked against its signature with the signature field zeroed
		if (!WalletManager.getInstance().getGenesisAddress()
				.verifySignature(encode(true), signPub)) {
			throw new LedgerException("sign_error");
		}
	}

	@Override
	public byte[] getHash() throws LedgerException {
		byte[] data = encode(false);
		return LedgerUtil.sha256(data, 0, data.length);
	}

	@Override
	public byte[] encode(boolean withoutSignature) throws LedgerException {
		// 2 + 4 + 32 + 32 + 8 + 117 = 195, so a correctly sized signature fills the buffer
		// exactly.
		byte[] bytes = new byte[195];
		ByteBuffer buff = ByteBuffer.wrap(bytes);
		buff.putShort(this.version);
		buff.putInt(this.blockIndex);
		buff.put(this.prevBlockHash);
		buff.put(this.merkleRootHash);
		buff.putLong(this.time);
		buff.put(withoutSignature ? new byte[117] : signPub);
		// Leftover space means the fields add up to less than 195; a longer signature would
		// already make put throw BufferOverflowException.
		if (buff.hasRemaining()) {
			throw new LedgerException("head_error");
		}
		return bytes;
	}

	@Override
	public int getBlockIndex() {
		return blockIndex;
	}

	@Override
	public byte[] getPrevHash() {
		return this.prevBlockHash;
	}

	@Override
	public JSONObject toJson() throws LedgerException, JSONException {
		JSONObject map = new JSONObject();
		map.put("name", this.getClass().getSimpleName());
		map.put("version", version);
		map.put("blockIndex", blockIndex);
		map.put("prevBlockHash", ByteUtil.toHex(prevBlockHash));
		map.put("merkleRootHash", ByteUtil.toHex(merkleRootHash));
		map.put("time", new Date(time));
		map.put("signPub", ByteUtil.toHex(signPub));
		// The block hash is recomputed from the encoded header on each call.
		map.put("blockHash", ByteUtil.toHex(getHash()));
		return map;
	}

	@Override
	public byte[] getMerkleRoot() {
		return this.merkleRootHash;
	}

	@Override
	public long getCreationTime() {
		return this.time;
	}

}
