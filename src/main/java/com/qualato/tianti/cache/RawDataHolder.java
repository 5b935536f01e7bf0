/*
 * Holds a byte array together with a length that setData stores with it.
 */
package com.qualato.tianti.cache;

public interface RawDataHolder {
    int getLength();
    void setData(int length, byte[] data);
    byte[] getData();
}
