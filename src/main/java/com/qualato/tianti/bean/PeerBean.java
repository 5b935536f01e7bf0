/*
 * Immutable description of a remote peer: its address, port, display name and a time value, and
 * optionally its version, block height and account. Both constructors pass the name through
 * transformStringCharset. The short constructor sets version and blockIndex to 0 and account to
 * null.
 */
package com.qualato.tianti.bean;

import java.io.Serializable;

public class PeerBean implements Serializable {

    private final String account;   //账户地址
    private final String ip;   //对方IP
    private final int port;   //端口
    private final String name;  //链用户名
    private final long time;
    private final int blockIndex;   //块高
    private final int version;


    public PeerBean(String ip, int port, String name, long time) {
        this.ip = ip;
        this.port = port;
        this.name = transformStringCharset(name);
        this.time = time;
        this.version = 0;
        this.blockIndex = 0;
        this.account = null;
    }

    public PeerBean(String ip, int port, String name, long time, int version, int blockIndex, String account) {
        this.ip = ip;
        this.port = port;
        this.name = transformStringCharset(name);
        this.time = time;
        this.version = version;
        this.blockIndex = blockIndex;
        this.account = account;
    }

    /**
     * The name is encoded to ISO-8859-1 bytes and those bytes are decoded as UTF-8. This restores
     * text whose UTF-8 bytes were read one byte per char: the chars U+00E4 U+00B8 U+00AD become
     * the single char U+4E2D. Characters outside Latin-1 turn into '?' bytes first, so such a name
     * comes back changed. Any exception, including a NullPointerException on null input, is
     * swallowed and the input is returned unchanged.
     */
    private String transformStringCharset(String input){
        String result = input;
        try {
            result = new String(input.getBytes("ISO-8859-1"),"UTF-8");
        } catch (Exception e) {
        }
        return result;
    }

    public String getAccount() {
        return account;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public String getIp() {
        return ip;
    }

    public String getName() {
        return name;
    }

    public int getPort() {
        return port;
    }

    public long getTime() {
        return time;
    }

    /**
     * The int field is widened to long on return.
     */
    public long getVersion() {
        return version;
    }
}
