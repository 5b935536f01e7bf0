/*
 * Owns one non-blocking UDP DatagramChannel and runs one loop. Each round it sends at most one
 * packet from the handler, drains every waiting datagram into handlePacket, then sleeps for the
 * handler's interval, repeating until the handler stops. launch must set the handler before the
 * thread starts, because run uses it at once. The public counters are updated by this thread and
 * by MessageHandler.handlePacket.
 */
package com.calrilix.core.net;

import com.calrilix.core.handler.MessageHandler;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

/** Listens/writes on a single UDP socket. */
public class SocketThread extends Thread {
    private Logger log = LogManager.getLogger(SocketThread.class);
    private byte[] nodeId;
    /**
     * Can be 0 to request an ephemeral port; run replaces it with the port actually bound.
     */
    private int port;
    private MessageHandler handler;
    public long messageCount;
    public int queryCount;
    public int responseCount;
    public int sentQueryCount;
    private int sentCount;
    private int receivedCount;

    public SocketThread(byte[] id, int port) {
        this.nodeId = id;
        this.port = port;
    }


    /**
     * Assigns the handler before start, so run never sees it unset.
     */
    public void launch(MessageHandler handler) {
        this.handler = handler;
        start();
    }

    public byte[] getNodeId() {
        return this.nodeId;
    }


    public int getPort() {
        return port;
    }

	@Override
	public void run() {
		DatagramChannel chan = null;
		DatagramSocket socket = null;
		try {
			handler.trace("启动");
			chan = DatagramChannel.open();
			chan.configureBlocking(false);
			socket = chan.socket();
			socket.bind(new InetSocketAddress("0.0.0.0", port));
			socket.setReceiveBufferSize(1048576);
			socket.setSendBufferSize(3145728);
			// Reads back the bound port, which differs from the requested one when 0 was asked
			// for. The thread name and logs use this value.
			port = socket.getLocalPort();
			setName("readAndWrite_" + port);
			log.debug("bind port:" + port + " receive_buffer:" + socket.getReceiveBufferSize() + " send_buffer:"
					+ socket.getSendBufferSize());
	
			while (handler.isRunning()) {
				handler.trace("write");
				Packet packet = handler.pollOutgoing(this);
				if (packet != null) {
					ByteBuffer buffer = packet.buffer;
					((Buffer) buffer).flip();
					InetSocketAddress address = packet.address;
					try {
						chan.send(buffer, address);
						// A non-blocking send can transmit nothing when the socket buffer is full.
						// The bytes then remain and are logged, but sentCount is still
						// incremented.
						if (buffer.hasRemaining()) {
							log.debug("port:" + port + " send buffer:" + buffer);
						}
						sentCount++;
					} catch (Exception e) {
						log.debug("error port:" + port + " address:" + address + " buffer:" + buffer, e);
					}
				}
				handler.trace("read");
				while (handler.isRunning()) {
					// A fresh 2048-byte Packet for every receive, so packets given to the handler
					// never share a buffer.
					packet = new Packet();
					ByteBuffer buffer = packet.buffer;
					// Non-blocking receive returns null when no datagram waits, which ends the
					// drain loop. Bytes that do not fit in the remaining buffer space are
					// discarded.
					InetSocketAddress address = (InetSocketAddress) chan.receive(buffer);
					if (address != null) {
						receivedCount++;
						// Drops empty datagrams, and datagrams that filled all 2048 bytes and may
						// have been cut short.
						if (buffer.position() <= 0 || !buffer.hasRemaining()) {
							log.debug("package:{} drop", buffer);
						} else {
							((Buffer) buffer).flip();
							packet.address = address;
							handler.handlePacket(this, packet);
						}
					} else {
						break;
					}
				}
				int sleep = handler.getSleepMillis();
				handler.trace("sleep:" + sleep);
				// Zero or a negative value starts the next round immediately.
				if (sleep > 0) {
					Thread.sleep(sleep);
				}
			}
		} catch (Exception e) {
			// Any exception, including an InterruptedException from sleep, ends the loop. The
			// finally block then closes the channel and the socket.
			log.debug("", e);
		} finally {
			if (chan != null) {
				try {
					chan.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (socket != null) {
				socket.close();
			}
		}
	}
}
