/*
 * Turns a downloaded torrent info dictionary into a TorrentInfo after checking that its SHA-1
 * matches the expected info hash. Single-file metadata contributes its top-level length.
 * Multi-file metadata contributes a FileEntry for each usable entry of "files", with the sizes
 * summed into the total.
 */
package com.calrilix.util;

import com.calrilix.core.codec.BencodeDict;
import com.calrilix.core.codec.BencodeInteger;
import com.calrilix.core.codec.BencodeList;
import com.calrilix.core.codec.BencodeString;
import com.a.a.bencode.BencodeValue;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.a.a.torrent.FileEntry;
import com.a.a.torrent.TorrentInfo;

import java.util.List;

public class MetadataUtil {

	private static Logger log = LogManager.getLogger(TorrentInfo.class);

	/**
	 * Returns null for any parse or hash failure. metadata must hash to infoHash in lowercase hex.
	 */
	public static TorrentInfo parseMetadata(byte[] metadata, String infoHash) {
		try {
			String hex = Sha1Util.sha1Hex(metadata);
			// Sha1Util returns lowercase hex or a fixed error string, so an upper-case infoHash or
			// a hashing failure fails this check and the method returns null.
			if (!infoHash.equals(hex)) {
				throw new RuntimeException("hash_check_error:" + infoHash + " " + hex);
			}
			String dataString = new String(metadata, BencodeValue.CHARSET);
			BencodeDict dict = BencodeDict.parse(dataString, 0);
			String name = dict.getStringMaybeUtf8("name", true);
			long totalSize = 0L;
			String len = dict.getString("length");
			if (len != null) {
				totalSize = Long.parseLong(len);
			}
			// A top-level "length" means a single-file torrent: one file whose size is that
			// length.
			int numFiles = len == null ? 0 : 1;
			// A missing "pieces" or "piece length" key leads to an exception, so the method
			// returns null.
			BencodeValue pieces = dict.get(new BencodeString("pieces"));
			log.debug("piecesEncode:" + pieces.getClass());
			byte[] piecesBytes = pieces.getRawBytes();

			TorrentInfo torrent = new TorrentInfo();
			torrent.setInfoHashHex(infoHash);
			torrent.setPieces(piecesBytes);
			torrent.setPieceLength(Integer.parseInt(dict.getString("piece length")));
			if (len == null) {
				BencodeList filesList = (BencodeList) dict.get(new BencodeString("files"));
				if (filesList != null) {
					numFiles = filesList.size();
					List<FileEntry> files = torrent.getFiles();
					for (int i = 0; i < numFiles; i++) {
						BencodeDict fileDict = (BencodeDict) filesList.get(i);
						String length = fileDict.getString("length");
						// Entries missing length or path are skipped and add nothing to totalSize.
						BencodeList pathList = (BencodeList) fileDict.getValue("path", true);
						if (length == null || pathList == null) {
							continue;
						}
						StringBuilder sb = new StringBuilder();
						int n = pathList.size();
						// Path parts are joined with '/', so ["dir", "a.txt"] gives "dir/a.txt";
						// integer parts are appended as their text, and any other type throws,
						// making the whole parse return null.
						for (int j = 0; j < n; j++) {
							if (j > 0) {
								sb.append('/');
							}
							BencodeValue path = pathList.get(j);
							String part;
							if(path instanceof BencodeString){
								part = ((BencodeString)path).toDisplayString();
							}else if (path instanceof BencodeInteger){
								part = path.toString();
							}else{
								throw new RuntimeException("ClassCastException:"+path.getClass());
							}
							sb.append(part);
						}
						long fileLength = Long.parseLong(length);
						FileEntry file = new FileEntry();
						file.setSize(fileLength);
						file.setName(sb.toString());
						files.add(file);
						// Two files of 100 and 250 bytes give a total size of 350.
						totalSize += fileLength;
					}

				}
			}
			torrent.setTorrentName(name);
			torrent.setTotalSize(totalSize);
			torrent.setFileCount(numFiles);
			torrent.setMetadata(metadata);
			return torrent;

		} catch (Exception e) {
			log.debug("MetadataUtil parser error", e);
			return null;
		}
	}
}
