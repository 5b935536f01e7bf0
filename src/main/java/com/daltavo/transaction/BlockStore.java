/*
 * Keeps a chain of blocks on disk and in memory, holding the last accepted block and the file
 * being written. loadBlocks locks the blocks directory, then loads files in index order from
 * startIndex / 100, passing each block to onBlock. onBlock checks index and previous-hash
 * continuity, calls the subclass's applyBlock and then updates lastBlock. appendBlock takes a
 * serialized block, validates it through the same onBlock path and writes it to the current file,
 * opening a new file at each multiple of 100. The fast-start fields let the chain begin at a
 * nonzero index without earlier blocks.
 */
package com.daltavo.transaction;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.Arrays;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.transaction.api.BlockVisitor;
import com.daltavo.core.transaction.api.ChainConstants;
import com.daltavo.core.transaction.util.LedgerException;
import org.json.JSONException;

public abstract class BlockStore implements ChainConstants, BlockVisitor {

	/**
	 * Set once by loadBlocks; a second call is refused while this is non-null.
	 */
	private String blocksDir;

	private com.daltavo.core.transaction.api.Block lastBlock;

	private BlockFile currentFile;

	/**
	 * Nonzero only until the first block after a fast start is accepted; onBlock then clears it.
	 */
	private int fastBlockIndex;

	private byte[] fastBlockHash;

	private Logger log = LogManager.getLogger(BlockStore.class);

	public static String blockFilePath(int fileIndex) {
		String digits = String.format("%09d", fileIndex);
		int len = digits.length();
		String topDir = digits.substring(0, len - 6);
		String subDir = topDir + "-" + digits.substring(len - 6, len - 3);
		String name = subDir + "-" + digits.substring(len - 3, len);
		return topDir + "/" + subDir + "/dht-" + name + ".blk";
	}

	protected synchronized com.daltavo.core.transaction.api.Block loadBlocks(String blocksDir, boolean isStore,
			int startIndex, byte[] startHash) throws LedgerException,
			IOException, JSONException {
		if (this.blocksDir != null) {
			throw new LedgerException("blocksDir_not_null");
		}
		this.blocksDir = blocksDir;
		lockBlocksDir();
		if (startIndex > 0) {
			fastBlockIndex = startIndex;
			fastBlockHash = startHash;
		} else if (startIndex == 0) {
			fastBlockIndex = 0;
			fastBlockHash = null;
		} else {
			throw new LedgerException("blockIndex error:" + startIndex);
		}
		// each block file holds 100 blocks
		int fileIndex = startIndex / 100;
		while (true) {
			File currentFile = new File(getBlocksPath()
					+ blockFilePath(fileIndex));
			if (!currentFile.exists()) {
				break;
			}
			// Entering a new file requires the previous file to have ended at index fileIndex *
			// 100 - 1, for example block 199 before file 2.
			if (this.lastBlock != null
					&& (this.lastBlock.getHeader().getBlockIndex() != (fileIndex
							* 100 - 1))) {
				throw new LedgerException("file_index_error");
			}
			File nextFile = new File(getBlocksPath()
					+ blockFilePath(++fileIndex));
			// Repair is allowed only for the last existing file and only when storing; a failure
			// in an earlier file is thrown instead.
			boolean repair = isStore && !nextFile.exists();
			if (!loadFile(currentFile, repair)) {
				break;
			}
		}
		return this.lastBlock;
	}

	protected void lockBlocksDir() throws LedgerException, IOException {
		File lockFile = new File(getBlocksPath() + "blocks.lock");
		lockFile.getParentFile().mkdirs();
		RandomAccessFile lockAccess = new RandomAccessFile(lockFile, "rw");
		// tryLock returns null when another program already holds the lock, which is reported as
		// lockfile_is_lock.
		FileLock lock = lockAccess.getChannel().tryLock();
		if (lock == null) {
			throw new LedgerException("lockfile_is_lock");
		}
	}

	protected abstract void applyBlock(com.daltavo.core.transaction.api.Block block, boolean isStore)
			throws LedgerException;

	protected synchronized void appendBlock(byte[] dataBlock)
			throws LedgerException, IOException, JSONException {
		Block block = Block
				.read(new DataInputStream(new ByteArrayInputStream(dataBlock)));
		if (block == null) {
			throw new LedgerException("blockData_error");
		}
		// Re-serializing and comparing byte for byte rejects input with extra or differently
		// encoded bytes, so files hold exactly the canonical form.
		if (!Arrays.equals(dataBlock, block.serialize())) {
			throw new LedgerException("blockData_error");
		}
		// The block is validated and applied before anything is written, so a rejected block
		// leaves the file unchanged.
		onBlock(block, true);
		int blockIndex = block.getHeader().getBlockIndex();
		// Block 300 opens file index 3; blocks 301 to 399 are appended to that same file.
		if (blockIndex % 100 == 0) {
			this.currentFile = BlockFile.createBlockFile(blockIndex
					/ 100, getBlocksPath());
		}
		this.currentFile.appendData(dataBlock);
		this.currentFile.appendDebug(block.toJson().toString(4));
		log.debug("current File:" + this.currentFile.getFile()
				+ " current Length:" + this.currentFile.getLength()
				+ " index:" + block.getHeader().getBlockIndex());
	}

	protected boolean loadFile(File dataFile, boolean repair)
			throws LedgerException, IOException, JSONException {
		BlockFile currentFile = BlockFile
				.loadBlockFile(dataFile, repair, this);
		if (currentFile == null) {
			return false;
		}
		log.debug(" dataFile:" + dataFile + " length:" + dataFile.length()
				+ " blockIndex:" + lastBlock.getHeader().getBlockIndex());
		this.currentFile = currentFile;
		if (this.lastBlock != null) {
			long currentBlockIndex = this.lastBlock.getHeader().getBlockIndex();
			log.debug("loadFromDir currentFile:" + this.currentFile.getFile()
					+ "  currentBlockIndex:" + currentBlockIndex);
		}
		return true;
	}

	public String getBlocksPath() {
		return blocksDir + getDirName();
	}

	@Override
	public synchronized void onBlock(com.daltavo.core.transaction.api.Block block, boolean isStore)
			throws LedgerException {

		com.daltavo.core.transaction.api.BlockHeader header = block.getHeader();
		if (fastBlockIndex > 0) {
			// The first block after a fast start is checked only when fastBlockIndex is a multiple
			// of 100; either way its previous hash is not checked and the fast index is cleared.
			if (fastBlockIndex % 100 == 0) {
				if (header.getBlockIndex() != fastBlockIndex) {
					throw new LedgerException("fast_block_index_error:" + fastBlockIndex);
				}
				if (fastBlockHash != null
						&& !Arrays.equals(header.getHash(), fastBlockHash)) {
					throw new LedgerException("fast_block_Hash_error");
				}
			}
			this.fastBlockIndex = 0;
		} else {
			// Otherwise each block must have index height + 1 and carry the hash getLastHash
			// returns; with no block yet, height is -1 and index 0 is expected.
			long height = getHeight();
			if (header.getBlockIndex() != height + 1) {
				throw new LedgerException("nextBlockIndex_error:"
						+ header.getBlockIndex() + " currentIndex:" + height);
			}
			if (!Arrays.equals(header.getPrevHash(), getLastHash())) {
				throw new LedgerException("prevBlockHash_error");
			}
		}
		// lastBlock changes only after applyBlock returns, so a failing applyBlock leaves the
		// height as it was.
		applyBlock(block, isStore);
		this.lastBlock = block;
	}

	protected abstract String getDirName();

	@Override
	public com.daltavo.core.transaction.api.Block getLastBlock() {
		return lastBlock;
	}

	@Override
	public int getHeight() {
		if (lastBlock == null) {
			// Before the first fast-start block arrives, height reports startIndex - 1, making
			// startIndex the next expected index.
			if (this.fastBlockIndex > 0) {
				return this.fastBlockIndex - 1;
			}
			return -1;
		}
		return this.lastBlock.getHeader().getBlockIndex();
	}

	@Override
	public long getLastBlockTime() {
		return this.lastBlock == null ? -1 : this.lastBlock.getHeader()
				.getCreationTime();
	}

	public byte[] getLastHash() throws LedgerException {
		return this.lastBlock == null ? new byte[32]
				: this.lastBlock.getHeader().getHash();
	}

	@Override
	public File getDataFile() {
		if (currentFile != null) {
			return this.currentFile.getFile();
		}
		return null;
	}

}
