/*
 * Singleton chain store that keeps its blocks under the "blocks-read/" subdirectory and forwards
 * each accepted block to a writer and then to registered listeners. loadChain loads stored blocks
 * without repair, notifies listeners once more with the final block and marks the store loaded.
 * importBlock appends one serialized block, and importBlockFile parses a file's worth of bytes,
 * importing only blocks above the current height.
 */
package com.daltavo.transaction;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.transaction.api.BlockListener;
import com.daltavo.core.transaction.api.BlockVisitor;
import com.daltavo.core.transaction.api.Chain;
import com.daltavo.core.transaction.util.LedgerException;
import org.json.JSONException;

public class ReadBlockStore extends BlockStore implements Chain {
	private static Chain instance;

	/**
	 * Both the method lock and the inner lock on BlockStore.class guard creation, so one instance
	 * is made.
	 */
	public static synchronized Chain getInstance() {
		if (instance == null) {
			synchronized (BlockStore.class) {
				if (instance == null) {
					instance = new ReadBlockStore();
				}
			}
		}
		return instance;
	}

	private boolean loaded;

	private Logger log = LogManager.getLogger(ReadBlockStore.class);

	private Set<BlockListener> listeners = new HashSet<>();

	private BlockListener writer;

	@Override
	public void addListener(BlockListener listener) {
		listeners.add(listener);
	}

	@Override
	public com.daltavo.core.transaction.api.Block loadChain(String blocksDir, BlockListener writer,
			int startIndex, byte[] startHash) throws LedgerException,
			IOException, JSONException {
		// writer must be set before loadBlocks, because applyBlock calls it for every loaded
		// block.
		this.writer = writer;
		log.debug("load from dir:{} read", blocksDir);
		com.daltavo.core.transaction.api.Block block = loadBlocks(blocksDir, false, startIndex, startHash);
		if (block != null) {
			for (BlockListener listener : this.listeners) {
				try {
					long start = System.nanoTime();
					listener.onBlockAdded(block, true);
					long useTime = (System.nanoTime() - start) / 1000;
					// useTime is in microseconds, so handlers taking over 100 µs are logged.
					if (useTime > 100) {
						log.debug("update handler:{} use time:{}", listener, useTime);
					}
				} catch (Exception e) {
					log.debug("", e);
				}
			}
		}
		this.loaded = true;
		return block;
	}

	@Override
	protected void applyBlock(com.daltavo.core.transaction.api.Block block, boolean isStore)
			throws LedgerException {
		// Writer exceptions propagate and stop the block being accepted, while listener exceptions
		// are only logged.
		writer.onBlockAdded(block, isStore);
		for (BlockListener listener : this.listeners) {
			try {
				listener.onBlockAdded(block, isStore);
			} catch (Exception e) {
				log.debug("", e);
			}
		}
	}

	@Override
	public void removeListener(BlockListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	protected String getDirName() {
		return "blocks-read/";
	}

	@Override
	public synchronized void importBlock(byte[] dataBlock)
			throws LedgerException, IOException, JSONException {
		int nextIndex = this.getHeight() + 1;
		log.debug("updateBlock index:{}", nextIndex);
		super.appendBlock(dataBlock);
	}

	@Override
	public synchronized int importBlockFile(byte[] blockData) throws LedgerException,
			IOException, JSONException {
		log.debug("updateBlockFile dataFile:{}", Arrays.toString(blockData));
		final int heightBefore = this.getHeight();
		// only blocks newer than the current one are appended
		BlockVisitor visitor = new BlockVisitor() {
			@Override
			public void onBlock(com.daltavo.core.transaction.api.Block block, boolean isStore)
					throws LedgerException, IOException, JSONException {
				// getHeight grows as each block is imported, so blocks already stored, or repeated
				// later in the same data, are skipped.
				if (block.getHeader().getBlockIndex() > getHeight()) {
					importBlock(block.serialize());
				}
			}
		};
		AtomicInteger total = new AtomicInteger();
		AtomicInteger count = new AtomicInteger();
		BlockFile.parseBlocks(blockData, total, count, visitor);
		// Returns the height gain; height 149 before and 199 after gives 50 imported blocks.
		return this.getHeight() - heightBefore;
	}

	@Override
	public boolean isLoaded() {
		return this.loaded;
	}
}
