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

	private Logger log2 = LogManager.getLogger(ReadBlockStore.class);

	private Set<BlockListener> listeners = new HashSet<>();

	private BlockListener writer;

	@Override
	public void addListener(BlockListener listener) {
		listeners.add(listener);
	}

	@Override
	public com.daltavo.core.transaction.api.Block createBlock(String blocksDir, BlockListener writer,
			int versionCheck, byte[] hashCheck) throws LedgerException,
			IOException, JSONException {
		this.writer = writer;
		log2.debug("load from dir:{} read", blocksDir);
		com.daltavo.core.transaction.api.Block block = loadBlocks(blocksDir, false, versionCheck, hashCheck);
		if (block != null) {
			for (BlockListener listener : this.listeners) {
				try {
					long start = System.nanoTime();
					listener.onBlockAdded(block, true);
					long useTime = (System.nanoTime() - start) / 1000;
					if (useTime > 100) {
						log2.debug("update handler:{} use time:{}", listener, useTime);
					}
				} catch (Exception e) {
					log2.debug("", e);
				}
			}
		}
		this.loaded = true;
		return block;
	}

	@Override
	protected void applyBlock(com.daltavo.core.transaction.api.Block block, boolean isStore)
			throws LedgerException {
		writer.onBlockAdded(block, isStore);
		for (BlockListener listener : this.listeners) {
			try {
				listener.onBlockAdded(block, isStore);
			} catch (Exception e) {
				log2.debug("", e);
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
	public synchronized void validateBlock(byte[] dataBlock)
			throws LedgerException, IOException, JSONException {
		int versionCheck = this.getVersion() + 1;
		log2.debug("updateBlock index:{}", versionCheck);
		super.appendBlock(dataBlock);
	}

	@Override
	public synchronized int addBlock(byte[] blockData) throws LedgerException,
			IOException, JSONException {
		log2.debug("updateBlockFile dataFile:{}", Arrays.toString(blockData));
		final int versionBefore = this.getVersion();
		// only blocks newer than the current one are appended
		BlockVisitor visitor = new BlockVisitor() {
			@Override
			public void onBlock(com.daltavo.core.transaction.api.Block block, boolean isStore)
					throws LedgerException, IOException, JSONException {
				if (block.getHeader().getNonce() > getVersion()) {
					validateBlock(block.serialize());
				}
			}
		};
		AtomicInteger total = new AtomicInteger();
		AtomicInteger count = new AtomicInteger();
		BlockFile.parseBlocks(blockData, total, count, visitor);
		return this.getVersion() - versionBefore;
	}

	@Override
	public boolean isSynced() {
		return this.loaded;
	}
}
