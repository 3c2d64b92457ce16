/*
 * A checked exception that carries an optional message and no cause.
 */
package unnamed;

public final class ConnectionClosedException extends Exception {
	public ConnectionClosedException() {
	}

	public ConnectionClosedException(String message) {
		super(message);
	}
}
