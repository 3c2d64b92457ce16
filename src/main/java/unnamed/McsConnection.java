/*
 * Runs a connection handshake over a Transport, then frames and unframes channel data. connect
 * must come first. It sends a connect packet built by the BER-style helpers, checks the response,
 * attaches a user and joins channels, one request and confirmation at a time. userId, learned
 * during connect, goes into every join request and into every packet that sendPacket writes.
 * Outgoing data goes through newBuffer and then sendPacket, which share an 8-byte header slot
 * recorded as header 1; receive strips the matching header from incoming data.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;

public final class McsConnection {
    public Transport transport = null;
    public int userId;
    /**
     * Gives the count of extra channels joined after the two fixed ones; the ids come from the
     * static ChannelList.channelIdAt.
     */
    private ChannelList channels;

    public McsConnection(ChannelList channels) {
        this.channels = channels;
        this.transport = new Transport();
    }

    public final void connect(String host, int port, PacketBuffer connectData) throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
        Log.debug("MCS.connect");
        this.transport.connect(host, port);
        sendConnectInitial(connectData);
        receiveConnectResponse();
        Log.debug("connect response received");
        sendErectDomainRequest();
        sendAttachUserRequest();
        // userId must be set before the joins below, since sendChannelJoinRequest writes
        // this.userId into each request; e.g. an id of 7 makes the first join target channel 1008.
        userId = receiveAttachUserConfirm();
        sendChannelJoinRequest(userId + 1001);
        receiveChannelJoinConfirm();
        sendChannelJoinRequest(1003);
        receiveChannelJoinConfirm();
        // Each extra channel is joined and confirmed before the next request goes out.
        for (int index = 0; index < channels.count; index++) {
            sendChannelJoinRequest(ChannelList.channelIdAt(index));
            receiveChannelJoinConfirm();
        }
    }

    public final void disconnect() {
        Log.debug("MCS: disconnect");
        transport.disconnect();
    }

    public final PacketBuffer newBuffer(int size) throws ConnectionException {
        // Eight extra bytes are reserved and header slot 1 marks where they begin, so sendPacket
        // can later write its header in front of the payload, which starts at buf.start.
        PacketBuffer buf = Transport.allocate(size + 8);
        buf.setHeader(1);
        buf.incrementPosition(8);
        buf.start = buf.position;
        return buf;
    }

    public final void sendPacket(PacketBuffer buf, int channel, boolean flush) throws ConnectionException, IOException {
        // Rewinds to the reserved slot and fills exactly its 8 bytes (1+2+2+1+2). The length
        // leaves out those bytes and carries bit 0x8000; e.g. a 20-byte payload writes 0x8014.
        buf.setPosition(buf.getHeader(1));
        int length = buf.end - buf.getHeader(1) - 8;
        length |= 0x8000;
        buf.set8(100);
        buf.setBigEndian16(userId);
        buf.setBigEndian16(channel);
        buf.set8(112);
        buf.setBigEndian16(length);
        transport.sendData(buf, flush);
    }

    public final PacketBuffer receive(int[] channelIds) throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
        Log.debug("receive");
        int tag = 0;
        int opcode = 0;
        PacketBuffer buf = this.transport.receive();
        // A null from the transport is passed through to the caller.
        if (buf == null) {
            return null;
        }
        buf.setHeader(1);
        tag = buf.get8();
        opcode = tag >> 2;
        // Only opcode 26 carries data. Two bytes are skipped, the channel id is stored in
        // channelIds[0], one more byte is skipped and the length byte is read; when its top bit is
        // set, one further byte is skipped so the position lands on the payload.
        if (opcode == 26) {
            buf.incrementPosition(2);
            channelIds[0] = buf.getBigEndian16();
            Log.debug("Channel ID = " + channelIds[0]);
            buf.incrementPosition(1);
            int length = buf.get8();
            if ((length & 0x80) != 0) {
                buf.incrementPosition(1);
            }
        } else if (opcode == 8) {
            throw new EOFException("End of transmission!");
        } else {
            throw new ConnectionException("Expected data got" + tag);
        }
        buf.start = buf.position;
        return buf;
    }

    /**
     * Writes tag 2, a length of 1 or 2, then the value in that many bytes, matching the 3 or 4
     * bytes that integerSize predicts; values up to 65535, the largest passed here, fit.
     */
    private void writeInteger(PacketBuffer buf, int value) {
        int length = 1;
        if (value > 255) {
            length = 2;
        }
        writeLengthPair(buf, 2, length);
        if (value > 255) {
            buf.setBigEndian16(value);
        } else {
            buf.set8(value);
        }
    }

    /**
     * Predicts how many bytes writeLengthPair will emit, so that lengths can be computed before
     * writing; e.g. tag 32613 with length 300 takes 2 + 3 = 5 bytes.
     */
    private static int berHeaderSize(int tag, int length) {
        int size = 0;
        if (tag > 255) {
            size += 2;
        } else {
            size++;
        }
        if (length >= 128) {
            size += 3;
        } else {
            size++;
        }
        return size;
    }

    /**
     * Lengths of 128 or more use the marker 130 followed by two bytes, so 300 becomes 130, 1, 44;
     * shorter lengths use one byte.
     */
    private static void writeLengthPair(PacketBuffer buf, int tag, int length) {
        if (tag > 255) {
            buf.setBigEndian16(tag);
        } else {
            buf.set8(tag);
        }
        if (length >= 128) {
            buf.set8(130);
            buf.setBigEndian16(length);
        } else {
            buf.set8(length);
        }
    }

    private static int integerSize(int value) {
        if (value > 255) {
            return 4;
        }
        return 3;
    }

    /**
     * Must total the bytes that writeDomainParams writes; e.g. (34, 2, 0, 65535) gives seven
     * 3-byte integers and one 4-byte integer, 25 bytes, plus a 2-byte header, 27.
     */
    private int domainParamsSize(int maxChannels, int maxUsers, int maxTokens, int maxPduSize) {
        int size = integerSize(maxChannels)
            + integerSize(maxUsers)
            + integerSize(maxTokens)
            + integerSize(1)
            + integerSize(0)
            + integerSize(1)
            + integerSize(maxPduSize)
            + integerSize(2);
        return berHeaderSize(48, size) + size;
    }

    private void writeDomainParams(PacketBuffer buf, int maxChannels, int maxUsers, int maxTokens, int maxPduSize) {
        writeLengthPair(buf, 48, integerSize(maxChannels)
            + integerSize(maxUsers)
            + integerSize(maxTokens)
            + integerSize(1)
            + integerSize(0)
            + integerSize(1)
            + integerSize(maxPduSize)
            + integerSize(2));
        writeInteger(buf, maxChannels);
        writeInteger(buf, maxUsers);
        writeInteger(buf, maxTokens);
        writeInteger(buf, 1);
        writeInteger(buf, 0);
        writeInteger(buf, 1);
        writeInteger(buf, maxPduSize);
        writeInteger(buf, 2);
    }

    private void sendConnectInitial(PacketBuffer connectData) throws IOException, ConnectionException {
        RdpServices.canvas.showLoading("Initializing...");
        Log.debug("MCS.sendConnectInitial");
        Log.debug("MCS.sendConnectInitial");
        int connectDataSize = connectData.end;
        // The 9 covers the three small fields written before the domain parameters, 3 bytes each.
        // The 4 is room for the connect-data header in its 3-byte length form. The allocation adds
        // 5 for the outer tag and its length.
        int length = 9 + domainParamsSize(34, 2, 0, 65535) + domainParamsSize(1, 1, 1, 1056) + domainParamsSize(65535, 64535, 65535, 65535) + 4 + connectDataSize;
        PacketBuffer buf = Transport.allocate(5 + length);
        writeLengthPair(buf, 32613, length);
        writeLengthPair(buf, 4, 1);
        buf.set8(1);
        writeLengthPair(buf, 4, 1);
        buf.set8(1);
        writeLengthPair(buf, 1, 1);
        buf.set8(255);
        writeDomainParams(buf, 34, 2, 0, 65535);
        writeDomainParams(buf, 1, 1, 1, 1056);
        writeDomainParams(buf, 65535, 64535, 65535, 65535);
        writeLengthPair(buf, 4, connectDataSize);
        // The caller's bytes from 0 to its end are copied in; the position has to be advanced
        // separately afterwards.
        connectData.copyToPacket(buf, 0, buf.position, connectData.end);
        buf.incrementPosition(connectData.end);
        buf.markEnd();
        this.transport.send(buf);
    }

    private void receiveConnectResponse() throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
        Log.debug("MCS.receiveConnectResponse");
        String[] resultNames = {
            "Successful",
            "Domain Merging",
            "Domain not Hierarchical",
            "No Such Channel",
            "No Such Domain",
            "No Such User",
            "Not Admitted",
            "Other User ID",
            "Parameters Unacceptable",
            "Token Not Available",
            "Token Not Possessed",
            "Too Many Channels",
            "Too Many Tokens",
            "Too Many Users",
            "Unspecified Failure",
            "User Rejected"
        };

        int result = 0;
        PacketBuffer buf = this.transport.receive();
        Log.debug("Received buffer");
        // The response is read field by field: the outer tag, then a one-byte result where 0 means
        // success and other values name a reason from resultNames, then a tag 2 field whose byte
        // is skipped, a sequence skipped whole, and the tag 4 field whose contents go to the
        // security layer.
        readExpectedTag(buf, 32614);

        readExpectedTag(buf, 10);
        result = buf.get8();
        if (result != 0) {
            throw new ConnectionException("MCS Connect failed: " + resultNames[result]);
        }

        readExpectedTag(buf, 2);
        buf.get8();
        readSequence(buf);
        readExpectedTag(buf, 4);
        RdpServices.security.parseConnectData(buf);
    }

    private void sendErectDomainRequest() throws IOException, ConnectionException {
        Log.debug("send_edrq");
        PacketBuffer buf = Transport.allocate(5);
        buf.set8(4);
        buf.setBigEndian16(1);
        buf.setBigEndian16(1);
        buf.markEnd();
        this.transport.send(buf);
    }

    private void sendChannelJoinRequest(int channel) throws IOException, ConnectionException {
        PacketBuffer buf = Transport.allocate(5);
        buf.set8(56);
        buf.setBigEndian16(this.userId);
        buf.setBigEndian16(channel);
        buf.markEnd();
        this.transport.send(buf);
    }

    private void sendAttachUserRequest() throws IOException, ConnectionException {
        PacketBuffer buf = Transport.allocate(1);
        buf.set8(40);
        buf.markEnd();
        this.transport.send(buf);
    }

    private void receiveChannelJoinConfirm() throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
        Log.debug("receive_cjcf");
        int tag = 0;
        int opcode = 0;
        PacketBuffer buf = this.transport.receive();
        // Accepts only opcode 15 with a zero result byte. Then 4 bytes are skipped, plus 2 more
        // when tag bit 2 is set, and any bytes left over fail the handshake.
        tag = buf.get8();
        opcode = tag >> 2;
        if (opcode != 15) {
            throw new ConnectionException("Expected CJCF got" + tag);
        }
        opcode = buf.get8();
        if (opcode != 0) {
            throw new ConnectionException("Expected CJRQ got " + opcode);
        }
        buf.incrementPosition(4);
        if ((tag & 2) != 0) {
            buf.incrementPosition(2);
        }
        if (buf.position != buf.end) {
            throw new ConnectionException();
        }
    }

    private int receiveAttachUserConfirm() throws IOException, ConnectionException, CryptoException, ConnectionClosedException {
        Log.debug("receive_aucf");
        int tag = 0;
        int opcode = 0;
        int userid = 0;
        PacketBuffer buf = this.transport.receive();
        tag = buf.get8();
        opcode = tag >> 2;
        if (opcode != 11) {
            throw new ConnectionException("Expected AUCF got " + tag);
        }
        opcode = buf.get8();
        if (opcode != 0) {
            throw new ConnectionException("Expected AURQ got " + opcode);
        }
        // The user id is present only when tag bit 2 is set; otherwise 0 is returned.
        if ((tag & 2) != 0) {
            userid = buf.getBigEndian16();
        }
        if (buf.position != buf.end) {
            throw new ConnectionException();
        }
        return userid;
    }

    /**
     * Returns the field length that follows the tag. When the top bit of the first length byte is
     * set, its low 7 bits count the big-endian length bytes that follow; e.g. 0x82, 0x01, 0x2C
     * yields 300.
     */
    private static int readExpectedTag(PacketBuffer buf, int expected) throws ConnectionException {
        int tag = 0;
        int length = 0;
        if (expected > 255) {
            tag = buf.getBigEndian16();
        } else {
            tag = buf.get8();
        }
        if (tag != expected) {
            throw new ConnectionException("Unexpected tag got " + tag + " expected " + expected);
        }
        length = buf.get8();
        if ((length & 0x80) != 0) {
            length &= ~0x80;
            int ber = 0;
            while (length-- != 0) {
                ber = (ber << 8) + buf.get8();
            }
            length = ber;
        }
        return length;
    }

    private void readSequence(PacketBuffer buf) throws ConnectionException {
        // Skips the whole sequence body; landing past the end means the length overran the packet.
        buf.incrementPosition(readExpectedTag(buf, 48));
        if (buf.position > buf.end) {
            throw new ConnectionException();
        }
    }
}
