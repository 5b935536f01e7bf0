/*
 * Formats a byte count with two decimals in K below 1024 * 1024 bytes, then in M, G or T, followed
 * by the unit letter and "β". Negative counts are treated as zero. Example: 1536 gives "1.50Kβ"
 * and 500 gives "0.49Kβ".
 */
package com.qualato.tianti.storage;

import java.text.DecimalFormat;

public class SizeFormatter {

    public static String formatSize(long sizeInBytes) {
        if (sizeInBytes < 0){
            sizeInBytes = 0;
        }
        if (sizeInBytes < 1024*1024){
            return  new DecimalFormat("0.00").format(sizeInBytes/1024.0)   + "K" + "β";
        } else if (sizeInBytes < 1024L*1024*1024){
            return new DecimalFormat("0.00").format(sizeInBytes/1024.0/1024.0)   + "M" + "β";
        } else if ( sizeInBytes < 1024L*1024*1024*1024){
            return  new DecimalFormat("0.00").format(sizeInBytes/1024.0/1024.0/1024.0) + "G" + "β";
        } else {
            return  new DecimalFormat("0.00").format(sizeInBytes/1024.0/1024.0/1024.0/1024.0) + "T" + "β";
        }

    }
}
