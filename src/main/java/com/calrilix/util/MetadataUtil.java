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
	 * Returns null for any parse or hash failure. arr must hash to hash in lowercase hex.
	 */
	public static TorrentInfo parseMetadata(byte[] arr, String hash) {
		try {
			String hex = Sha1Util.sha1Hex(arr);
			// Rejects metadata whose SHA-1 does not match the requested hash.
			if (!hash.equals(hex)) {
				throw new RuntimeException("hash_check_error:" + hash + " " + hex);
			}
			String dataString = new String(arr, BencodeValue.CHARSET);
			BencodeDict dict = BencodeDict.parse(dataString, 0);
			String name = dict.getStringMaybeUtf8("name", true);
			long totalSize = 0L;
			String len = dict.getString("length");
			if (len != null) {
				totalSize = Long.parseLong(len);
			}
			// A top-level length means one file. Without it, the count comes from the files list.
			int numFiles = len == null ? 0 : 1;
			BencodeValue pieces = dict.get(new BencodeString("pieces"));
			log.debug("piecesEncode:" + pieces.getClass());
			// Throws if the pieces key is missing. The catch below turns that into null.
			byte[] piecesBytes = pieces.getRawBytes();

			TorrentInfo torrent = new TorrentInfo();
			torrent.setName(hash);
			torrent.setPieces(piecesBytes);
			torrent.setPieceLength(Integer.parseInt(dict.getString("piece length")));
			if (len == null) {
				BencodeList filesList = (BencodeList) dict.get(new BencodeString("files"));
				if (filesList != null) {
					numFiles = filesList.size();
					List<FileEntry> files = torrent.getFiles();
					for (int i = 0; i < numFiles; i++) {
						BencodeDict d = (BencodeDict) filesList.get(i);
						String length = d.getString("length");
						BencodeList pathList = (BencodeList) d.getValue("path", true);
						// Entries without a length or path are skipped, but they still count in
						// numFiles.
						if (length == null || pathList == null) {
							continue;
						}
						StringBuilder sb = new StringBuilder();
						int n = pathList.size();
						for (int j = 0; j < n; j++) {
							if (j > 0) {
								sb.append('/');
							}
							BencodeValue path = pathList.get(j);
							String ps;
							// Path parts may be strings or integers. Any other type makes the
							// whole parse fail.
							if(path instanceof BencodeString){
								ps = ((BencodeString)path).toDisplayString();
							}else if (path instanceof BencodeInteger){
								ps = path.toString();
							}else{
								throw new RuntimeException("ClassCastException:"+path.getClass());
							}
							sb.append(ps);
						}
						long fileLength = Long.parseLong(length);
						FileEntry file = new FileEntry();
						file.setSize(fileLength);
						file.setName(sb.toString());
						files.add(file);
						// The total adds the single length, or the sum of the files that were
						// kept.
						totalSize += fileLength;
					}

				}
			}
			torrent.setComment(name);
			torrent.setTotalSize(totalSize);
			torrent.setBytesDone(numFiles);
			torrent.setInfoHash(arr);
			return torrent;

		} catch (Exception e) {
			log.debug("MetadataUtil parser error", e);
			return null;
		}
	}
}
