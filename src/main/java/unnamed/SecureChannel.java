package unnamed;

import java.math.BigInteger;

public final class SecureChannel
{
	private Sha1Digest sha1 = null;
	private Md5Digest md5 = null;
	private Rc4 rc4 = null;
	public SecureChannel()
	{
		sha1 = new Sha1Digest();
		md5 = new Md5Digest();
	}
	public final void sha1Update(byte[] b, int offset, int length) {sha1.update(b,offset,length);}
	public final void flushEncrypted() {md5.flush();}
	public final void sha1Final(byte[] b, int offset, boolean flush) {sha1.finish(b,offset); if (flush) flushEncrypted();}
	public final void md5Update(byte[] b, int offset, int length) {md5.update(b,offset,length);}
	public final void md5Reset() {md5.flush();}
	public final void md5Final(byte[] b, int offset, boolean flush) {md5.finish(b,offset); if (flush) md5Reset();}
	/**
	 * Wraps the three byte arrays as BigInteger values and returns modPow(exponent, modulus) as bytes.
	 */
	public final static byte[] modPow(byte[] message,byte[] modulus, byte[] exponent)
	{
		BigInteger m = new BigInteger(message);
		BigInteger n = new BigInteger(modulus);
		BigInteger e = new BigInteger(exponent);
		
		return m.modPow(e,n).toByteArray();
	}
	/**
	 * Replaces any earlier RC4 state with a new one.
	 */
	public final void rc4SetKey(byte[] key) {rc4 = new Rc4(); rc4.init(true,key);}
	/**
	 * rc4SetKey must run first, or rc4 is null and this throws.
	 */
	public final void rc4Crypt(byte[] in, int inOff, byte[] out, int outOff) {rc4.processBlock(in,inOff,out,outOff);}
}
