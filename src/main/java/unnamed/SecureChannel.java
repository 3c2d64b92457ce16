package unnamed;

import java.math.BigInteger;

public final class SecureChannel
{
	private Sha1Digest cipher = null;
	private HashBuffer digest = null;
	private SshProtocolFactory keyExchange = null;
	public SecureChannel()
	{
		cipher = new Sha1Digest();
		digest = new HashBuffer();
	}
	public final void writeEncrypted(byte[] b, int offset, int length) {cipher.update(b,offset,length);}
	public final void flushEncrypted() {digest.flush();}
	public final void writeEncryptedAndFlush(byte[] b, int offset, boolean flush) {cipher.finish(b,offset); if (flush) flushEncrypted();}
	public final void writeMac(byte[] b, int offset, int length) {digest.update(b,offset,length);}
	public final void flushMac() {digest.flush();}
	public final void writeMacAndFlush(byte[] b, int offset, boolean flush) {digest.finish(b,offset); if (flush) flushMac();}
	/**
	 * Wraps the three byte arrays as Bitmap values and returns modPow(exponent, modulus) as bytes.
	 */
	public final static byte[] transformBlock(byte[] message,byte[] modulus, byte[] exponent)
	{
		BigInteger m = new BigInteger(message);
		BigInteger n = new BigInteger(modulus);
		BigInteger e = new BigInteger(exponent);
		
		return m.modPow(e,n).toByteArray();
	}
	/**
	 * Replaces any earlier exchange object with a new one.
	 */
	public final void startKeyExchange(byte[] prime) {keyExchange = new SshProtocolFactory(); keyExchange.init(true,prime);}
	/**
	 * startKeyExchange must run first, or keyExchange is null and this throws.
	 */
	public final void processKeyExchange(byte[] input, int inputStart, byte[] modulus, int modulusStart) {keyExchange.processBlock(input,inputStart,modulus,modulusStart);}
}
