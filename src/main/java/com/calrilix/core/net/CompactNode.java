package com.calrilix.core.net;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/** BitTorrent node in compact form, as a 20-byte node id, followed by 4 bytes IP, followed by 2 bytes port. */
public class CompactNode {
    private static Logger      log = LogManager.getLogger(CompactNode.class);
    private final byte[] data;  // 20字节节点id + 6字节地址
    private final int ipValue;
    private long timestamp;

    /**
     * 从ip和port, id创建出一个节点
     */
    public CompactNode(String ip, int port, byte[] id) {
        // Layout is id at 0-19, IP at 20-23 and port at 24-25. putInt at 22 fills 22-25, leaving
        // the port in 24-25. id must be exactly 20 bytes and the IP 4 bytes. Port 6881 (0x1AE1)
        // becomes 0x1A, 0xE1.
        ByteBuffer buffer = ByteBuffer.allocate(26);
        buffer.put(id); // 20字节 id
        ((Buffer) buffer).position(22);
        buffer.putInt(port);
        ((Buffer) buffer).position(20);
        // the ip overwrites the high bytes of the int, leaving the port in the last two bytes
        buffer.put(ByteUtil.ipToBytes(ip));

        ((Buffer) buffer).position(26);
        ((Buffer) buffer).flip();
        data = new byte[26];
        buffer.get(data);
        ipValue = ipToInt();
    }

    /**
     * 从字节数据还原出一个节点
     * @param data 26字节节点数据
     */
    public CompactNode(byte[] data) {
        // Keeps the given array as its backing data. It needs at least 26 bytes for the accessors
        // below.
        this.data = data;
        ipValue = ipToInt();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public byte[] getNodeId() {
        return Arrays.copyOfRange(data, 0, 20);
    }

    /** Get IP of this node. */
    public String getIp() {
        // The & 0xFF mask turns the signed bytes into 0-255.
        return (data[20] & 0xFF) + "." + (data[21] & 0xFF)
            + '.' + (data[22] & 0xFF) + '.' + (data[23] & 0xFF);
    }

    public int ipToInt() {
        return ((data[20] & 0xFF) << 24) | ((data[21] & 0xFF) << 16)
            | ((data[22] & 0xFF) << 8) | (data[23] & 0xFF);
    }

    public int getPort() {
        // Big-endian, so 0x1A, 0xE1 gives 6881.
        return ((data[24] & 0xFF) << 8) | (data[25] & 0xFF);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CompactNode) {
            CompactNode other = (CompactNode) o;
            return Arrays.equals(data, other.data);
        }
        return false;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
