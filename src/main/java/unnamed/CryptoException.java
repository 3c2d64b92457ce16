/*
 * A checked exception that carries an optional message and no cause.
 */
package unnamed;

public final class CryptoException extends Exception {
	public CryptoException() {
	}

	public CryptoException(String message) {
		super(message);
	}
}
