/*
 * Fetches a torrent's metadata from one peer over a TCP socket using the BitTorrent handshake and
 * extension-protocol ut_metadata messages. connectAndHandshake connects, sends the handshake and
 * an extension handshake, then loops on readMessage, which records the peer's ut_metadata id,
 * requests piece 0 and copies each returned 16384-byte piece into metadata, requesting the next
 * until the last is stored. Progress goes into the caller's step set, and finish is added only
 * when the SHA-1 hex of the collected metadata equals infoHash. The static counters are shared by
 * every instance; the other fields belong to one session.
 */
package com.a.a.torrent;

import com.a.a.bencode.BencodeValue;
import com.calrilix.core.codec.BencodeDict;
import com.calrilix.core.codec.BencodeInteger;
import com.calrilix.core.codec.BencodeString;
import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.calrilix.util.ByteUtil;
import com.calrilix.util.IoUtil;
import com.calrilix.util.MetadataUtil;
import com.calrilix.util.Sha1Util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public class PeerClient {

	private static Logger LOG = LogManager.getLogger(PeerClient.class);

  /**
   * Counts connect attempts that threw, including those not finished within the 1500 ms connect
   * timeout.
   */
  public static int connectFailCount;
  
	/**
	 * Successful connects are bucketed by time taken: over 1000 ms, over 500 ms, otherwise fast.
	 */
	public static int verySlowCount;
	public static int slowCount;
	public static int fastCount;
	
  /**
   * Steps are collected in a TreeSet, so the logged set appears in declaration order.
   */
  public enum PeerStep{
	  prepare_download,
	  new_hash,
	  start_download,
	  cache_pass,
	  connect,
	  handshake,
	  peer_check,
	  write_ext,
	  read_type,
	  read_ext,
	  read_size,
	  read_piece,
	  finish
  }
	
	private final String infoHash;
	/**
	 * Allocated from total_size when the first metadata piece arrives, then filled piece by piece.
	 */
	private byte[] metadata;
	/**
	 * Type and length of the last message read; they stay -1 until one is read and are reported in
	 * the session log.
	 */
	private int messageType = -1;
	private int messageLength = -1;

	private int extMessageCount;
	/**
	 * Extension ids taken from the peer's extension handshake; utMetadataId is the extended id
	 * used when requesting pieces.
	 */
	private int utPexId;
	private int utMetadataId;

	public PeerClient(String infoHash) {
		this.infoHash = infoHash;
	}
	
  /**
   * The length prefix counts the type byte and extended id plus the payload, so a 20-byte
   * dictionary gives writeInt(22).
   */
  private void requestPiece(DataOutputStream dos, String piece, Set<PeerStep> step) throws IOException {
    BencodeDict requestDict = new BencodeDict();
    requestDict.put(new BencodeString("msg_type"), new BencodeInteger("0"));
    requestDict.put(new BencodeString("piece"), new BencodeInteger(piece));
    byte[] sendBytes = requestDict.getEncoded();
    dos.writeInt(2 + sendBytes.length);
    dos.writeByte(20);
    dos.writeByte(this.utMetadataId);
    dos.write(sendBytes);
    dos.flush();
  }

  /**
   * Reads one length-prefixed message and returns true to keep reading or false to stop the loop,
   * which happens on a bad or oversized message and also after the last metadata piece.
   */
  private boolean readMessage(DataInputStream dis, DataOutputStream dos, Set<PeerStep> step) throws IOException {
    messageLength = dis.readInt();
    // A keep-alive has no type byte.
    if (messageLength == 0) return true;
    if (messageLength > 1048576) return false;
    messageType = dis.read();
    step.add(PeerStep.read_type);
    // 20 is the extension protocol message
    if (messageType == 20) {
      extMessageCount++;
      step.add(PeerStep.read_ext);
      int extendedId = dis.read();
      // The type byte and extended id are already consumed, so the payload is messageLength minus
      // 2.
      byte[] bytes = new byte[messageLength - 2];
      dis.readFully(bytes);
      String message = new String(bytes, BencodeValue.CHARSET);
      // For a data message the bencoded dictionary is followed by the raw piece bytes in the same
      // buffer.
      BencodeDict dict = BencodeDict.parse(message, 0);
      if (dict == null) return false;
      // Id 2 is what our extension handshake assigned to ut_metadata, so the peer tags metadata
      // replies with it.
      if (extendedId == 2) {
        step.add(PeerStep.read_piece);
        BencodeValue msgTypeValue = dict.get(new BencodeString("msg_type"));
        String msgType = msgTypeValue.toString();
        BencodeValue totalSizeValue = dict.get(new BencodeString("total_size"));
        if (totalSizeValue == null) return false;
        int size = Integer.parseInt(totalSizeValue.toString());
        BencodeValue pieceValue = dict.get(new BencodeString("piece"));
        int piece = Integer.parseInt(pieceValue.toString());
        if (size <= 0 || size > 1024 * 1024 * 5) return false;
        // The first piece fixes the array size; a later piece reporting another total_size ends
        // the session.
        if (metadata == null) metadata = new byte[size];
        else if (metadata.length != size) return false;
        int pieceSize = 16384;
        // The long cast keeps piece * 16384 from overflowing int before the range check.
        if (piece < 0 || (long) piece * pieceSize >= size) return false;
        // With size 40000, pieces 0 and 1 carry 16384 bytes each and piece 2 carries 40000 - 32768
        // = 7232.
        int length = size - pieceSize * piece < pieceSize ? size - pieceSize * piece : pieceSize;
        if (length > bytes.length) return false;
        // The piece data is taken from the end of the buffer, after the dictionary, and placed at
        // offset piece * 16384.
        System.arraycopy(bytes, bytes.length - length, metadata, piece * pieceSize, length);
        // With size 40000, piece 1 ends at 32768 so piece 2 is requested; piece 2 ends at 40000
        // and false ends the loop.
        if (piece * pieceSize + length < size) {
          requestPiece(dos, (piece + 1) + "", step);
          return true;
        }
        return false;
      } else if (extendedId == 0) {
        BencodeValue metadataSizeValue = dict.get(new BencodeString("metadata_size"));
        if (metadataSizeValue == null) return false;
        step.add(PeerStep.read_size);
        String size = metadataSizeValue.toString();
        // An exception from a missing entry here propagates to connectAndHandshake, whose catch
        // ends the session.
        BencodeDict m = (BencodeDict) dict.get(new BencodeString("m"));
        String utMetadata = m.get(new BencodeString("ut_metadata")).toString();
        // A peer without peer exchange leaves ut_pex out.
        BencodeValue utPex = m.get(new BencodeString("ut_pex"));
        this.utPexId = utPex == null ? 0 : Integer.parseInt(utPex.toString());
        this.utMetadataId = Integer.parseInt(utMetadata);
        // Without an output stream only the ids are recorded and no piece is requested.
        if (dos == null) return true;
        requestPiece(dos, "0", step);
        return true;
      }
    } else {
      // Type 9 carries a two-byte port, so its length must be 3; any other length throws and ends
      // the session.
      if (9 == messageType) {
        short port = dis.readShort();
        if (messageLength != 3) {
          throw new RuntimeException("error len" + messageLength);
        }
      } else {
        // Other payloads are read and discarded so the stream stays aligned on the next length
        // prefix.
        if (messageLength > 1) {
          byte[] bytes = new byte[messageLength - 1];
          dis.readFully(bytes);
        }
      }
    }
    // Extended messages with ids other than 0 and 2 also end here and keep the loop going.
    return true;
  }

  /**
   * Meant to be called after a session has filled metadata.
   */
  public TorrentInfo buildTorrentInfo() {
    return MetadataUtil.parseMetadata(metadata, infoHash);
  }
  
  /**
   * Each character is a digit, uppercase or lowercase letter, chosen with equal chance; twelve of
   * them after the 8-character prefix make a 20-byte peer id.
   */
  public String randomString(int len) {
    StringBuilder sb = new StringBuilder();
    Random rn = new Random();
    Random rn2 = new Random();
    for (int i = 0; i < len; i++) {
      switch (rn.nextInt(3)) {
        case 0:
          sb.append(rn2.nextInt(10));
          break;

        case 1:
          sb.append((char) (rn2.nextInt(26) + 'A'));
          break;

        case 2:
          sb.append((char) (rn2.nextInt(26) + 'a'));
          break;
      }
    }
    return sb.toString();
  }

	/**
	 * Runs one session with a 10-second read timeout and returns the steps it reached.
	 */
	@SuppressWarnings("unused")
	public Set<PeerStep> checkPeer(final String host, final int port) {
		Set<PeerStep> step = new TreeSet<PeerStep>();
		connectAndHandshake(host, port, step, 10);
		return step;
	}

  /**
   * timeout is in seconds and applies to reads; the connect timeout is fixed at 1500 ms.
   */
  public void connectAndHandshake(final String host, final int port, Set<PeerStep> step, int timeout) {
    Socket socket = null;
    DataInputStream dis = null;
    DataOutputStream dos = null;
    long peerReserved = 0;
    long ownReserved = 0;
    try {
      socket = new Socket();
      final long connectStart = System.currentTimeMillis();
      socket.setSoTimeout(timeout * 1000);
      try {
        socket.connect(new InetSocketAddress(host, port), 1500);
        step.add(PeerStep.connect);
      } catch (Exception e) {
        connectFailCount++;
        return;
      }
      long connectEnd = System.currentTimeMillis();
      long connectTime = connectEnd - connectStart;
      if (connectTime > 1000) verySlowCount++;
      else if (connectTime > 500) slowCount++;
      else fastCount++;
      dos = new DataOutputStream(socket.getOutputStream());
      {
        // The handshake starts with the name's length byte, 19, followed by the name.
        byte[] protocolName = "BitTorrent protocol".getBytes();
        dos.write(protocolName.length);
        dos.write(protocolName);
      }
      {
        // reserved bytes that advertise the supported protocol extensions
        byte[] ext = new byte[8];
        // The 0x10 bit in byte 5 advertises the extension protocol that the type-20 messages below
        // depend on.
        ext[5] = (byte) 0x18;
        ext[7] = 5;
        ByteBuffer wrap = ByteBuffer.allocate(8).put(ext);
        ((Buffer) wrap).flip();
        // The reserved bytes, read as a big-endian long, are kept only for the session log.
        ownReserved = wrap.getLong();
        dos.write(ext);
        // The hex info hash becomes 20 raw bytes, followed by a 20-byte peer id.
        dos.write(ByteUtil.hexToBytes(infoHash));
        dos.write(("-UT3500-" + randomString(12)).getBytes());
        dos.flush();
      }
      {
        InputStream in = socket.getInputStream();
        dis = new DataInputStream(in);
        int protocolNameLength = dis.read();
        // An unusable length returns early without the handshake step; finally still closes
        // everything.
        if (protocolNameLength <= 0 || protocolNameLength > 1024) return;
        {
          byte[] protocolName = new byte[protocolNameLength];
          dis.readFully(protocolName);
        }
        {
          // The peer's reserved bytes are kept for the log; its info hash and peer id are read but
          // not compared.
          peerReserved = dis.readLong();
          {
            byte[] hash = new byte[20];
            byte[] peerId = new byte[20];
            dis.readFully(hash);
            dis.readFully(peerId);
            step.add(PeerStep.handshake);
            step.add(PeerStep.peer_check);
				// Extension handshake sent as type 20 with extended id 0, assigning ut_pex 1 and
				// ut_metadata 2.
				BencodeDict extDict = new BencodeDict();
				BencodeDict mDict = new BencodeDict();
				mDict.put(new BencodeString("ut_pex"), new BencodeString(String.valueOf(1)));
				mDict.put(new BencodeString("ut_metadata"), new BencodeInteger(String.valueOf(2)));
				extDict.put(new BencodeString("m"), mDict);
				byte[] sendBytes = extDict.getEncoded();
        dos.writeInt(2 + sendBytes.length);
        dos.writeByte(20);
        dos.writeByte(0);
        dos.write(sendBytes);
        dos.flush();
				step.add(PeerStep.write_ext);

            // Ends when readMessage returns false; a read timeout or closed stream throws and
            // skips the hash check.
            while (true) {
              if (readMessage(dis, dos, step)) continue;
              break;
            }
          }
        }
      }
      // Reached only after the loop ended by returning false.
      String fileHash = Sha1Util.sha1Hex(metadata);
      if (infoHash.equals(fileHash)) step.add(PeerStep.finish);
    } catch(Exception e) {
      // a failed session is only reported through the step set and the log below
    } finally {
	  // Only sessions that finished the handshake are logged; the streams and socket are closed on
	  // every path, including early returns.
	  if (step.contains(PeerStep.peer_check))
		LOG.info("step="+step+" ext_sum="+extMessageCount+" type="+messageType+" len="+messageLength+"  ooReceive:" + peerReserved + ",ooSend:" + ownReserved + " ip:" + host + " port:" + port + " hash:" + infoHash, new Object[0]);
      IoUtil.closeQuietly(dis);
      IoUtil.closeQuietly(dos);
      IoUtil.closeQuietly(socket);
    }
  }
}
