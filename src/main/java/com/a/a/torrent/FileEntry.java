/*
 * Mutable holder for one file's name and byte size.
 */
package com.a.a.torrent;

public class FileEntry {
	private String name;
	private long size;

  public void setSize(long length) {

    this.size = length;
  }

  public void setName(String name) {

    this.name = name;
  }
}
