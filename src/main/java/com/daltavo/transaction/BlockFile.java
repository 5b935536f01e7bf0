/*
 * Manages one on-disk file of consecutive framed blocks, named by a numeric index mapped to a
 * nested directory path. loadBlockFile reads the whole file into memory and hands it to
 * parseBlocks, which reads up to 100 blocks, passes each to a visitor and adds up their sizes and
 * count. When repair is requested, a parse failure truncates the file to the size of the blocks
 * read so far. For writing, createBlockFile starts an empty file and appendData adds bytes,
 * checking the real file length against the tracked fileLength before and after each append.
 */
package com.daltavo.transaction;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicInteger;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.transaction.api.BlockVisitor;
import com.daltavo.core.transaction.util.LedgerException;
import org.json.JSONException;

public class BlockFile {
	private static Logger log = LogManager.getLogger(BlockFile.class);

	private File file;

	/**
	 * Byte count this object expects the file to have; appendData compares it with the real
	 * length.
	 */
	private long fileLength;

	public BlockFile(File file, long length) {
		this.file = file;
		this.fileLength = length;
	}

	/**
	 * Blocks counted at load time plus those added through appendData.
	 */
	private int blockCount;

	public static BlockFile createBlockFile(int fileIndex, String blocksPath)
			throws LedgerException {
		log.debug("createBlockFile:{}", fileIndex);
		File newFile = new File(blocksPath + blockFilePath(fileIndex));
		newFile.getParentFile().mkdirs();
		// An existing file is accepted only when empty, so a new file index never appends onto
		// stored blocks.
		if (!newFile.exists() || newFile.length() <= 0) {
			return new BlockFile(newFile, 0);
		} else {
			throw new LedgerException("next_file_error");
		}
	}

	/**
	 * Reads all blocks of a file; with repair set, a damaged tail is cut off
	 * after the last readable block.
	 */
	public static BlockFile loadBlockFile(File dataFile, boolean repair,
			BlockVisitor visitor) throws LedgerException, IOException, JSONException {
		DataInputStream in = new DataInputStream(new FileInputStream(dataFile));
		try {
			log.debug("load from blockFile:{}", dataFile);
			byte[] dataBlocks = new byte[(int) dataFile.length()];
			in.readFully(dataBlocks);
			// AtomicInteger holders let parseBlocks report partial progress even when it throws.
			AtomicInteger total = new AtomicInteger(0);
			AtomicInteger count = new AtomicInteger(0);
			try {
				parseBlocks(dataBlocks, total, count,
						visitor);
			} catch (Exception e) {
				if (repair) {
					e.printStackTrace();
					// total holds the byte size of the blocks parsed before the failure, so
					// truncating to it keeps exactly those blocks.
					repairFile(dataFile, total.get());
				} else {
					throw e;
				}
			}
			// A file yielding no blocks is reported as null, which BlockStore takes as the end of
			// the chain.
			if (count.get() <= 0) {
				return null;
			} else {
				BlockFile result = new BlockFile(dataFile, total.get());
				result.blockCount = count.get();
				return result;
			}
		} finally {
			in.close();
		}
	}

	public static String blockFilePath(int fileIndex) {
		// Pads to nine digits and splits them three by three; index 1234 gives "000001234" and
		// path "000/000-001/dht-000-001-234.blk".
		String digits = String.format("%09d", fileIndex);
		int len = digits.length();
		String topDir = digits.substring(0, len - 6);
		String subDir = topDir + "-" + digits.substring(len - 6, len - 3);
		String name = subDir + "-" + digits.substring(len - 3, len);
		return topDir + "/" + subDir + "/dht-" + name + ".blk";
	}

	private static void repairFile(File dataFile, int totalLength)
			throws IOException {
		log.debug("repair file:{} confirmLength:{} start", dataFile,
				totalLength);
		RandomAccessFile rf = new RandomAccessFile(dataFile, "rw");
		try {
			rf.setLength(totalLength);
		} finally {
			rf.close();
		}
		log.debug("repair file:{} end", dataFile);
	}

	public static void parseBlocks(byte[] dataBlocks,
			AtomicInteger totalLength, AtomicInteger count,
			BlockVisitor visitor)
			throws LedgerException, IOException, JSONException {
		DataInputStream in = new DataInputStream(
				new ByteArrayInputStream(dataBlocks));
		// At most 100 blocks are read per file, the number of blocks the store puts in each file.
		for (int i = 0; i < 100; i++) {
			Block block = Block.read(in);
			if (block == null) {
				break;
			}
			if (visitor != null) {
				visitor.onBlock(block, false);
			}
			// Size and count grow only after the visitor accepts the block, so a rejected block is
			// not counted as confirmed.
			totalLength.addAndGet(block.getSize());
			count.getAndIncrement();
		}
		// Unread bytes here mean the data holds more than 100 blocks.
		if (in.read() != -1) {
			throw new LedgerException("file_end_error");
		}
	}

	public File getFile() {
		return file;
	}

	public void appendDebug(String text) throws IOException {
		DataOutputStream debugOut = new DataOutputStream(
				new FileOutputStream(file.getPath() + ".debug", true));
		debugOut.write(text.getBytes());
		debugOut.write('\n');
		debugOut.flush();
		debugOut.close();
	}

	public void appendData(byte[] dataBlock) throws LedgerException,
			IOException {

		// A mismatch before writing means the file changed outside this object, so nothing is
		// appended.
		if (file.length() != fileLength) {
			throw new LedgerException("file_length_error");
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file,
				true));
		out.write(dataBlock);
		out.flush();
		out.close();
		fileLength += dataBlock.length;
		if (file.length() != fileLength) {
			throw new LedgerException("file_length_error");
		}
		blockCount++;
	}

	public long getLength() {
		return fileLength;
	}
}
