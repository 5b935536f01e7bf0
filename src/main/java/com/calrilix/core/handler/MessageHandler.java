/*
 * Base for handlers driven by SocketThread. The thread asks pollOutgoing for a packet to send,
 * passes each received packet to handlePacket, and asks getSleepMillis between rounds while
 * isRunning holds. handlePacket decodes the datagram as a bencoded dictionary and reads the
 * message type "y" and transaction id "t". It updates the thread's counters, then passes queries
 * to handleQuery and some responses to handleResponse, and logs errors. stop clears a volatile
 * flag that the socket loop reads.
 */
package com.calrilix.core.handler;

import com.a.a.bencode.BencodeValue;
import com.calrilix.core.codec.Bencode;
import com.calrilix.core.codec.Bencode.BencodeMap;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.core.net.Packet;
import com.calrilix.core.net.SocketThread;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * 消息逻辑处理类, 这是一个抽象类
 * 该类用handlePacket()来解析消息, 解析之后分发到每个子类的处理器中
 */
public abstract class MessageHandler {
    private Logger log = LogManager.getLogger(MessageHandler.class);
    /**
     * volatile so that a stop() call from another thread is seen by the loop in SocketThread.run.
     */
    private volatile boolean running = true;

    protected MessageHandler() {}

	/**
	 * 取要发送的消息
	 * @param thread 用于读写的线程
	 * @return 返回一条要发送的消息
	 */
    public abstract Packet pollOutgoing(SocketThread thread);

	/**
	 * 查询请求消息, 负责消息解析之后的业务处理
	 * 注意: 该方法由线程的读取负责调用
	 * @param packet 底层的原包
	 * @param arguments 已解析的消息
	 * @param thread 完成读取的线程
	 * @param queryType 查询类型
	 * @param transactionId 交易号
	 */
    protected abstract void handleQuery(Packet packet, BencodeMap arguments, SocketThread thread, String queryType, String transactionId);

    /**
     * Expects packet.buffer to be flipped, so decode reads from position 0 up to the limit. Every
     * exception, including ClassCastException from a non-dictionary message or a wrongly typed
     * field, is caught and logged, so one bad datagram does not end the socket loop.
     */
    public void handlePacket(SocketThread thread, Packet packet) {
		int localPort = 0;
		try {
			long startTime = System.nanoTime();
			InetSocketAddress address = packet.address;
			BencodeMap data = Bencode.decode(packet.buffer);
			// decode returns null when the first byte is 'e'.
			if (data == null) {
				log.debug("response is null");
				return;
			}
			localPort = thread.getPort();
			String messageType = data.getString("y");
			String transactionId = data.getString("t");
			// Plain fields on the thread. They are updated here, on the same thread whose run loop
			// calls handlePacket.
			++thread.messageCount;
			String ip = address.getAddress().getHostAddress();
			int port = address.getPort();
			if ("q".equals(messageType)) {
				BencodeMap arguments = (BencodeMap) data.get("a");
				++thread.queryCount;
				// The "q" value is passed through as the query type. arguments is null when "a" is
				// missing.
				handleQuery(packet, arguments, thread, (String) data.get("q"), transactionId);
			} else if ("r".equals(messageType)) {
				BencodeMap response = (BencodeMap) data.get("r");
				++thread.responseCount;
				// Only responses with transaction id "QA" reach handleResponse; all other
				// responses are counted and then dropped.
				if ("QA".equals(transactionId)) {
					handleResponse(response, thread, ip, port, transactionId);
				}
			} else if ("e".equals(messageType)) {
				List<?> error = (List<?>) data.get("e");
				// Only errors with at least a code and a message are logged. The message comes
				// from decodeBytes, so it is a byte[] when it is 20 bytes or longer and a String
				// otherwise.
				if (error.size() >= 2) {
					Object errorMessage = error.get(1);
					String msg = null;
					if (errorMessage instanceof byte[]) {
						// new String(byte[]) decodes with the platform default charset.
						msg = "code:" + error.get(0) + " error:" + new String((byte[]) errorMessage) + " port:"
										+ localPort;
						log.debug(msg);
					} else {
						msg = "code:" + error.get(0) + " error:" + errorMessage + " port:"
										+ localPort;
						log.debug(msg);
					}
				}
			} else {
				log.debug("y:{} is wrong", messageType);
			}
			if (LogManager.enabled) {
				// Converts nanoseconds to milliseconds; only parses slower than 50 ms are logged.
				long elapsed = (System.nanoTime() - startTime) / 1000000L;
				if (elapsed > 50) {
					log.debug("localPort:{} parse y:{} use:{}ms", localPort, messageType, elapsed);
				}
			}
		} catch (Exception e) {
			if (packet != null) {
				ByteBuffer buffer = packet.buffer;
				// decode has moved the position, so the whole datagram is logged from arrayOffset
				// up to the limit.
				String response = new String(buffer.array(), buffer.arrayOffset(), buffer.limit(), BencodeValue.CHARSET);
				log.debug("response:" + response);
			}
			log.debug("error", e);
		}
    }


	/**
	 * 响应消息, 根据不同的发送线程处理返回的消息
	 * 注意: 该方法由线程的读取负责调用
	 * @param response 已解析的消息
	 * @param thread 完成读取的线程
	 * @param ip 消息来源的ip字符串
	 * @param port 消息来源的port
	 * @param transactionId 交易号
	 */
    protected abstract void handleResponse(BencodeMap response, SocketThread thread, String ip, int port, String transactionId);

    public abstract void trace(String message);


    public boolean isRunning() {
        return running;
    }

    public void stop() {
        running = false;
    }

    public abstract int getSleepMillis();
}
