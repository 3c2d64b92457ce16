package unnamed;

import java.io.IOException;

public abstract class PacketProtocol {
  public static int blockSize = 8;
  public boolean encrypted = false;

  public byte[] ivClientToServer = new byte[blockSize];
  public byte[] ivServerToClient = new byte[blockSize];

  public byte[] exchangeData = null;

  public byte[] encKeyClientToServer = new byte[blockSize];
  public byte[] encKeyServerToClient = new byte[blockSize];
  public byte[] macKeyClientToServer = new byte[blockSize];
  public byte[] macKeyServerToClient = new byte[blockSize];

  public byte[] keyHash = null;
  public byte[] cookie = null;
  public byte[] hostKey = null;

  public byte[] exchangeValue = null;
  public byte[] exchangeValueA = null;
  public byte[] exchangeValueB = null;
  public int remaining = 0;
  public int limit = 0;

  public abstract byte[] hash(byte[] data);
  public abstract void decryptInPlace(byte[] packetHeader, byte[] data) throws IOException;
  public abstract void encryptInPlace(byte[] header, byte[] data) throws IOException;
  public abstract byte[] rsaTransform(byte[] pad, byte[] key, byte[] modulus);
  public abstract void randomBytes(byte[] pad);
  public abstract int randomBelow(int b);
  public abstract int readInt(byte[] buf, int off);
  public abstract void hashInto(byte[] result, byte[] data);

  public final byte[] encodePacket(byte[] payload, byte type) throws IOException {
    DataWriter data = new DataWriter(true);

    int packetLength = payload.length + 1 + 4;
    data.writeInt(packetLength);

    int padLen = 8 - packetLength % 8;

    byte[] pad = new byte[padLen];
    randomBytes(pad);
    int checksum = readInt(pad, 0);
    checksum = readInt(payload, readInt(new byte[] { type }, checksum));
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

    byte[] exchangeData2 = new byte[exchangeData.length];
    for (int i = 0; i < keyHash.length; i++)
      exchangeData2[i] = (byte) (exchangeData[i] ^ keyHash[i]);
    System.arraycopy(exchangeData, 16, exchangeData2, 16, 16);

    byte[] mpi_exchangeValue = null;
    if (remaining < limit) {
      mpi_exchangeValue = padAndEncrypt(exchangeData2, hostKey, exchangeValue);
      mpi_exchangeValue = padAndEncrypt(mpi_exchangeValue, exchangeValueA, exchangeValueB);
    } else {
      mpi_exchangeValue = padAndEncrypt(exchangeData2, exchangeValueA, exchangeValueB);
      mpi_exchangeValue = padAndEncrypt(mpi_exchangeValue, hostKey, exchangeValue);
    }

    data.writeByte((byte) 3);
    data.writeBytes(cookie);
    data.writeMpi(mpi_exchangeValue);

    data.writeInt(0);

    byte[] zeroed = new byte[8];
    for (int i = 0; i < zeroed.length; i++)
      zeroed[i] = 0;
    hashInto(zeroed, exchangeData);
    return data.toByteArray();
  }

  public final Object[] decodePacket(byte[] data) throws IOException {
    if (data.length < blockSize) {
      return null;
    }

    int packetLength = RfbReader.bytesToInt(data[0], data[1], data[2], data[3]);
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

    RfbReader packet = new RfbReader(packetData, true);
    // skip padding
    byte[] pad = new byte[padLen];
    packet.readInto(pad);
    byte type = (byte) packet.readU8();
    byte[] payload = new byte[packetLength - 5];
    packet.readInto(payload);
    // checksum
    byte checksum[] = new byte[4];
    packet.readInto(checksum);

    int expected = readInt(pad, 0);
    expected = readInt(payload, readInt(new byte[] { type }, expected));
    int received = RfbReader.bytesToInt(checksum[0], checksum[1], checksum[2], checksum[3]);
    if (received != expected) {
      throw new IOException("Invalid packet checksum");
    }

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
    RfbReader reader = new RfbReader(buf, true);
    cookie = new byte[8];
    reader.readInto(cookie);
    remaining = reader.readInt();
    hostKey = reader.readSizedBytes();
    exchangeValue = reader.readSizedBytes();
    limit = reader.readInt();
    exchangeValueA = reader.readSizedBytes();
    exchangeValueB = reader.readSizedBytes();
    reader.readInt();
    reader.readInt();
    reader.readInt();
    byte[] mpidata = new byte[exchangeValueB.length + exchangeValue.length + cookie.length];
    System.arraycopy(exchangeValueB, 0, mpidata, 0, exchangeValueB.length);
    System.arraycopy(exchangeValue, 0, mpidata, exchangeValueB.length, exchangeValue.length);
    System.arraycopy(cookie, 0, mpidata, exchangeValueB.length + exchangeValue.length, cookie.length);
    keyHash = hash(mpidata);

    byte[] hostkeymessage = new byte[exchangeValueB.length + exchangeValueA.length];
    System.arraycopy(exchangeValueB, 0, hostkeymessage, 0, exchangeValueB.length);
    System.arraycopy(exchangeValueA, 0, hostkeymessage, exchangeValueB.length, exchangeValueA.length);
    byte[] hpubhash = hash(hostkeymessage);
    StringBuffer hpubkeytext = new StringBuffer();
    hpubkeytext.append(limit);
    hpubkeytext.append(" ");
    for (int i = 0; i < hpubhash.length; i++) {
      String key = Integer.toString(hpubhash[i] & 0xFF, 16);
      if (i > 0)
        hpubkeytext.append(":");
      if (key.length() <= 1)
        hpubkeytext.append("0");
      hpubkeytext.append(key);
    }
    if (!auth.verifyHostKey(hpubkeytext.toString(), hostkeymessage))
      return "Unknown host key";
    exchangeData = new byte[32];
    randomBytes(exchangeData);
    return null;
  }
}
