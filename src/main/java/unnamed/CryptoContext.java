package unnamed;

public class CryptoContext extends InputModule {
	public byte state = 0;
	public byte mode = 0;

	public CryptoState cipherState = null;
	
	public CryptoContext() {
		cipherState = new CryptoState();
	}
	
	/**
	 * The parent state is cleared first, then the mode bytes and the cipher state.
	 */
	public void reset() {
		super.reset();
		
		state = mode = 0;
		cipherState.reset();		
	}
}
