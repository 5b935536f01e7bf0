package com.a.a.torrent;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata parsed for one info hash; getFiles returns the live list, so callers can add entries to
 * it.
 */
public class TorrentInfo {
	private byte[] infoHash;
	private String name;
	private String comment;
	private long totalSize;
	private long pieceLength;
	private byte[] pieces;
	private final List<FileEntry> files = new ArrayList<>();
	private long bytesDone;
	
  /**
   * Takes an int, so piece lengths above Integer.MAX_VALUE cannot be set here.
   */
  public void setPieceLength(int l) {

    this.pieceLength = l;
    
  }

  public void setTotalSize(long length) {

    this.totalSize = length;
    
  }

  public void setName(String name) {

    this.name=name;
    
  }

  public void setPieces(byte[] pieces2) {

    this.pieces=pieces2;
    
  }

  public byte[] getPieces() {

    return pieces;
    
  }

  /**
   * Takes an int although the field is long, so counts above Integer.MAX_VALUE cannot be set.
   */
  public void setBytesDone(int bytes) {

    this.bytesDone=bytes;
    
  }

  public void setComment(String comment2) {

    this.comment=comment2;
    
  }

  public void setInfoHash(byte[] hash) {
    this.infoHash=hash;
    
  }

  public byte[] getInfoHash() {

    return infoHash;
  }

  public String getName() {

    return name;
  }

  public String getComment() {

    return comment;
  }

  public long getTotalSize() {

    return totalSize;
  }

  public long getBytesDone() {

    return bytesDone;
  }

  public List<FileEntry> getFiles() {

    return files;
  }
}
