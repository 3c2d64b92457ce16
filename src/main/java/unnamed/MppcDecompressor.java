package unnamed;

public final class MppcDecompressor {
	public final void decompress(byte[] data) {
	}
}
