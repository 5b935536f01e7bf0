/*
 * Mutable holder for a torrent's parsed metadata: raw bytes, hex info hash, name, total size,
 * piece length, piece hashes and file entries. buildTorrentInfo in PeerClient returns one from
 * MetadataUtil.
 */
package com.a.a.torrent;

import java.util.ArrayList;
import java.util.List;

public class TorrentInfo {
	private byte[] metadata;
	private String infoHashHex;
	private String torrentName;
	private long totalSize;
	/**
	 * Stored as long, but setPieceLength accepts only an int.
	 */
	private long pieceLength;
	/**
	 * getPieces returns this same array reference.
	 */
	private byte[] pieces;
	/**
	 * getFiles returns this list itself, so entries are added through it; fileCount is set
	 * separately and not derived from it.
	 */
	private final List<FileEntry> files = new ArrayList<>();
	private long fileCount;
	
  public void setPieceLength(int pieceLength) {

    this.pieceLength = pieceLength;
    
  }

  public void setTotalSize(long length) {

    this.totalSize = length;
    
  }

  public void setInfoHashHex(String infoHashHex) {

    this.infoHashHex=infoHashHex;
    
  }

  public void setPieces(byte[] pieces) {

    this.pieces=pieces;
    
  }

  public byte[] getPieces() {

    return pieces;
    
  }

  public void setFileCount(int count) {

    this.fileCount=count;
    
  }

  public void setTorrentName(String torrentName) {

    this.torrentName=torrentName;
    
  }

  public void setMetadata(byte[] metadata) {
    this.metadata=metadata;
    
  }

  public byte[] getMetadata() {

    return metadata;
  }

  public String getInfoHashHex() {

    return infoHashHex;
  }

  public String getTorrentName() {

    return torrentName;
  }

  public long getTotalSize() {

    return totalSize;
  }

  public long getFileCount() {

    return fileCount;
  }

  public List<FileEntry> getFiles() {

    return files;
  }
}
