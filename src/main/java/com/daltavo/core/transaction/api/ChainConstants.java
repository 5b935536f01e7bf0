/*
 * Fixed 20-byte hash constants for the chain, and read access to the chain's height, its last
 * block, that block's time and its data file.
 */
package com.daltavo.core.transaction.api;

import com.calrilix.util.ByteUtil;

import java.io.File;

public interface ChainConstants {

    byte[] GENESIS_HASH = ByteUtil.hexToBytes("3d853f29c89d985fe2f1d67dce830e90231fc901");
    byte[] EMPTY_HASH = ByteUtil.hexToBytes("0000000000000000000000000000000000000000");
    byte[] ZERO_ID = new byte[20];

    long getLastBlockTime();

    int getHeight();

    File getDataFile();

    Block getLastBlock();

}
