/*
 * Builds an in-memory lookup of address ranges from the bundled china.txt asset, read as one
 * prefix per line in the form a.b.c.d/len, plus a set of fixed addresses. The lookup is a
 * three-level boolean table indexed by the first, second and third octet, where a true leaf marks
 * a whole /24 block. Prefixes from /9 to /24 are expanded into such blocks, and any other length
 * is logged and skipped.
 */
package com.qualato.tianti.core;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.qualato.tianti.abs.AbstractApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class ChinaIpTable {

    private static Logger logger = LogManager.getLogger(ChinaIpTable.class);
    /**
     * Level arrays are created lazily, so a null first- or second-level entry means no loaded
     * prefix covered that range.
     */
    private static boolean[][][] ipBitmap = new boolean[256][][];
    private static Set<String> fixedIps = new HashSet<>();

    public static void loadChinaIps() {
        fixedIps.add("203.0.113.1");
        fixedIps.add("203.0.113.2");
        fixedIps.add("203.0.113.3");
        fixedIps.add("203.0.113.4");
        fixedIps.add("203.0.113.5");
        InputStream is = null;
        BufferedReader br = null;
        String line = null;
        long n = 0;
        try {
            is = AbstractApplication.getInstance().getAssets().open("china.txt");
            br = new BufferedReader(new InputStreamReader(is));
            while ((line = br.readLine()) != null) {
                // The fourth octet is never read, so each prefix is placed by its first three
                // octets alone.
                String[] parts = line.split(Pattern.quote("/"));
                String[] octets = parts[0].split(Pattern.quote("."));
                int ip0 = Integer.parseInt(octets[0]);
                int ip1 = Integer.parseInt(octets[1]);
                int ip2 = Integer.parseInt(octets[2]);
                int len = Integer.parseInt(parts[1]);
                if (len > 24) {
                    logger.debug("wrong len:{}", len);
                } else if (len > 16) {
                    // 00~FF 共 2^(24-len) 个
                    int num = (int) Math.pow(2, 24 - len);
                    if (ipBitmap[ip0] == null) {
                        ipBitmap[ip0] = new boolean[256][];
                    }
                    if (ipBitmap[ip0][ip1] == null) {
                        ipBitmap[ip0][ip1] = new boolean[256];
                    }
                    for (int i=0; i<num;i++) {
                        ipBitmap[ip0][ip1][ip2+i] = true;
                        n++;
                    }
                } else if (len > 8) {
                    //ip2 ip3 0~FF
                    int num = (int) Math.pow(2, 16 - len);
                    if (ipBitmap[ip0] == null) {
                        ipBitmap[ip0] = new boolean[256][];
                    }
                    // For /9 to /16, each of the 2^(16-len) second-octet rows starting at ip1
                    // becomes a full 256-entry row. For example, /14 gives 4 rows and adds 1024 to
                    // n.
                    for (int i=0; i<num;i++) {
                        boolean[] row = new boolean[256];
                        for (int j=0;j<256;j++) {
                            row[j] = true;
                            n++;
                        }
                        ipBitmap[ip0][ip1+i] = row;
                    }
                } else {
                    logger.debug("wrong len:{}", len);
                }
            }
            logger.debug("dht-boot ip num:{}", n);
        } catch (IOException e) {
            logger.debug("", e);
        }
    }

}
