package com.calrilix.core.net;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

public class Packet {
    /** Sender of a received packet, target of an outgoing one. */
    public InetSocketAddress address;
    /**
     * Each packet has its own 2048-byte heap buffer. receive discards whatever part of a longer
     * datagram does not fit.
     */
    public ByteBuffer buffer = ByteBuffer.allocate(2048);
}
