/*
 * Frames, checksums and encrypts packets and sets up the session key for an RSA-based handshake,
 * leaving hashing, ciphers, randomness, CRC and RSA arithmetic to a subclass. verifyHostKey must
 * run first: it parses the server's key message, derives sessionId and creates a random session
 * key only once the authenticator accepts the host key. buildKeyExchange then encrypts that key
 * for the server and starts the ciphers, after which encodePacket and decodePacket handle each
 * packet.
 */
package unnamed;

import java.io.IOException;

public abstract class PacketProtocol {
  public static int blockSize = 8;
  public boolean encrypted = false;

  public byte[] ivClientToServer = new byte[blockSize];
  public byte[] ivServerToClient = new byte[blockSize];

  public byte[] sessionKey = null;

  public byte[] encKeyClientToServer = new byte[blockSize];
  public byte[] encKeyServerToClient = new byte[blockSize];
  public byte[] macKeyClientToServer = new byte[blockSize];
  public byte[] macKeyServerToClient = new byte[blockSize];

  public byte[] sessionId = null;
  public byte[] cookie = null;
  public byte[] serverKeyExponent = null;

  public byte[] serverKeyModulus = null;
  public byte[] hostKeyExponent = null;
  public byte[] hostKeyModulus = null;
  public int serverKeyBits = 0;
  public int hostKeyBits = 0;

  public abstract byte[] hash(byte[] data);
  public abstract void decryptInPlace(byte[] packetHeader, byte[] data) throws IOException;
  public abstract void encryptInPlace(byte[] header, byte[] data) throws IOException;
  public abstract byte[] rsaTransform(byte[] data, byte[] exponent, byte[] modulus);
  public abstract void randomBytes(byte[] pad);
  public abstract int randomBelow(int b);
  public abstract int crc32(byte[] data, int initial);
  public abstract void startCiphers(byte[] iv, byte[] sessionKey);

  public final byte[] encodePacket(byte[] payload, byte type) throws IOException {
    DataWriter data = new DataWriter(true);

    int packetLength = payload.length + 1 + 4;
    data.writeInt(packetLength);

    // The length counts the type byte, the payload and the 4-byte checksum but not the padding,
    // and the padding brings the body to a multiple of 8, so it is 1 to 8 bytes. For example, a
    // 10-byte payload gives length 15 and 1 pad byte, while a 3-byte payload gives length 8 and 8
    // pad bytes.
    int padLen = 8 - packetLength % 8;

    byte[] pad = new byte[padLen];
    randomBytes(pad);
    // The CRC runs over padding, type and payload in that order, each result serving as the next
    // initial value; decodePacket recomputes it the same way.
    int checksum = crc32(pad, 0);
    checksum = crc32(payload, crc32(new byte[] { type }, checksum));
    byte[] padded = new byte[padLen + packetLength];
    System.arraycopy(pad, 0, padded, 0, padLen);
    padded[padLen] = type;
    System.arraycopy(payload, 0, padded, padLen + 1, payload.length);
    // checksum, big-endian, in the last four bytes
    padded[padded.length - 1] = (byte) (checksum & 255);
    padded[padded.length - 2] = (byte) ((checksum >> 8) & 255);
    padded[padded.length - 3] = (byte) ((checksum >> 16) & 255);
    padded[padded.length - 4] = (byte) ((checksum >> 24) & 255);
    encryptInPlace(padded, padded);
    data.writeBytes(padded);
    return data.toByteArray();
  }

  public final byte[] buildKeyExchange() throws IOException {
    DataWriter data = new DataWriter(true);

    // The first sessionId.length bytes are XORed with sessionId, and bytes 16 to 31 are then
    // copied unchanged, which relies on the 32-byte key made in verifyHostKey.
    byte[] maskedKey = new byte[sessionKey.length];
    for (int i = 0; i < sessionId.length; i++)
      maskedKey[i] = (byte) (sessionKey[i] ^ sessionId[i]);
    System.arraycopy(sessionKey, 16, maskedKey, 16, 16);

    byte[] encryptedKey = null;
    // The key is encrypted with the smaller key first and the result with the larger one, because
    // padAndEncrypt needs the data to be at least 3 bytes shorter than the modulus it pads to.
    if (serverKeyBits < hostKeyBits) {
      encryptedKey = padAndEncrypt(maskedKey, serverKeyExponent, serverKeyModulus);
      encryptedKey = padAndEncrypt(encryptedKey, hostKeyExponent, hostKeyModulus);
    } else {
      encryptedKey = padAndEncrypt(maskedKey, hostKeyExponent, hostKeyModulus);
      encryptedKey = padAndEncrypt(encryptedKey, serverKeyExponent, serverKeyModulus);
    }

    // Message layout: type byte 3, the 8-byte cookie from verifyHostKey, the encrypted key as an
    // MPI, then a zero int.
    data.writeByte((byte) 3);
    data.writeBytes(cookie);
    data.writeMpi(encryptedKey);

    data.writeInt(0);

    startCiphers(new byte[8], sessionKey);
    return data.toByteArray();
  }

  public final Object[] decodePacket(byte[] data) throws IOException {
    // Returns null while the buffer is too short for a whole packet, so the caller can wait for
    // more input; a length outside 5 to 64000 throws instead.
    if (data.length < blockSize) {
      return null;
    }

    int packetLength = DataReader.bytesToInt(data[0], data[1], data[2], data[3]);
    if (packetLength < 5 || packetLength > 64000) {
      throw new IOException("Invalid packet length: " + packetLength);
    }
    int padLen = 8 - packetLength % 8;

    if (data.length < packetLength + padLen + 4) {
      return null;
    }
    byte packetData[] = new byte[packetLength + padLen];

    System.arraycopy(data, 4, packetData, 0, packetData.length);
    decryptInPlace(data, packetData);

    DataReader packet = new DataReader(packetData, true);
    // skip padding
    byte[] pad = new byte[padLen];
    packet.readInto(pad);
    byte type = (byte) packet.readU8();
    byte[] payload = new byte[packetLength - 5];
    packet.readInto(payload);
    // checksum
    byte checksum[] = new byte[4];
    packet.readInto(checksum);

    int expected = crc32(pad, 0);
    expected = crc32(payload, crc32(new byte[] { type }, expected));
    int received = DataReader.bytesToInt(checksum[0], checksum[1], checksum[2], checksum[3]);
    if (received != expected) {
      throw new IOException("Invalid packet checksum");
    }

    // Bytes past this packet are returned so the caller can decode the next packet from them; the
    // array is empty when the buffer held exactly one packet.
    byte[] trailing = new byte[data.length - packetLength - padLen - 4];
    System.arraycopy(data, 4 + packetLength + padLen, trailing, 0, trailing.length);
    // type, payload and the bytes following this packet
    Object[] result = new Object[3];
    result[0] = new Byte(type);
    result[1] = payload;
    result[2] = trailing;
    return result;
  }

  public final byte[] padAndEncrypt(byte[] data, byte[] exponent, byte[] modulus) {
    // The output is exactly modulus.length bytes: 0, 2, random padding, a 0 separator, then the
    // data. Zero pad bytes are replaced by randomBelow(255) + 1 so that the separator stays the
    // first zero after the header.
    byte padded[] = new byte[modulus.length];
    padded[0] = 0;
    padded[1] = 2;

    byte pad[] = new byte[modulus.length - data.length - 3];
    randomBytes(pad);
    for (int i = 0; i < pad.length; i++) {
      if (pad[i] == 0)
        pad[i] = (byte) (randomBelow(255) + 1);
    }
    System.arraycopy(pad, 0, padded, 2, pad.length);
    padded[2 + pad.length] = 0;
    System.arraycopy(data, 0, padded, 3 + pad.length, data.length);
    return rsaTransform(padded, exponent, modulus);
  }

  public final String verifyHostKey(byte[] buf, SshAuthenticator auth) {
    DataReader reader = new DataReader(buf, true);
    cookie = new byte[8];
    reader.readInto(cookie);
    serverKeyBits = reader.readInt();
    serverKeyExponent = reader.readMpi();
    serverKeyModulus = reader.readMpi();
    hostKeyBits = reader.readInt();
    hostKeyExponent = reader.readMpi();
    hostKeyModulus = reader.readMpi();
    reader.readInt();
    reader.readInt();
    reader.readInt();
    // sessionId is the hash of the host modulus, the server modulus and the cookie, concatenated
    // in that order.
    byte[] sessionIdInput = new byte[hostKeyModulus.length + serverKeyModulus.length + cookie.length];
    System.arraycopy(hostKeyModulus, 0, sessionIdInput, 0, hostKeyModulus.length);
    System.arraycopy(serverKeyModulus, 0, sessionIdInput, hostKeyModulus.length, serverKeyModulus.length);
    System.arraycopy(cookie, 0, sessionIdInput, hostKeyModulus.length + serverKeyModulus.length, cookie.length);
    sessionId = hash(sessionIdInput);

    byte[] hostKeyBlob = new byte[hostKeyModulus.length + hostKeyExponent.length];
    System.arraycopy(hostKeyModulus, 0, hostKeyBlob, 0, hostKeyModulus.length);
    System.arraycopy(hostKeyExponent, 0, hostKeyBlob, hostKeyModulus.length, hostKeyExponent.length);
    byte[] hpubhash = hash(hostKeyBlob);
    // The fingerprint is the host key bit count, a space, then the hash bytes as two-digit
    // lowercase hex joined by colons; for a 1024-bit key, bytes 0x0a and 0xff give "1024 0a:ff".
    StringBuffer hpubkeytext = new StringBuffer();
    hpubkeytext.append(hostKeyBits);
    hpubkeytext.append(" ");
    for (int i = 0; i < hpubhash.length; i++) {
      String key = Integer.toString(hpubhash[i] & 0xFF, 16);
      if (i > 0)
        hpubkeytext.append(":");
      if (key.length() <= 1)
        hpubkeytext.append("0");
      hpubkeytext.append(key);
    }
    // Returns an error string on rejection and null on acceptance.
    if (!auth.verifyHostKey(hpubkeytext.toString(), hostKeyBlob))
      return "Unknown host key";
    sessionKey = new byte[32];
    randomBytes(sessionKey);
    return null;
  }
}
