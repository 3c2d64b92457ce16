package unnamed;

/** Placeholder until the SSH-1 packet layer is written. */
public final class DefaultPacketProtocol extends PacketProtocol {
	public byte[] hash(byte[] data) { return null; }
	public void decryptInPlace(byte[] header, byte[] data) {}
	public void encryptInPlace(byte[] header, byte[] data) {}
	public byte[] rsaTransform(byte[] pad, byte[] key, byte[] modulus) { return null; }
	public void randomBytes(byte[] pad) {}
	public int randomBelow(int b) { return 0; }
	public int readInt(byte[] buf, int off) { return 0; }
	public void hashInto(byte[] result, byte[] data) {}
}
