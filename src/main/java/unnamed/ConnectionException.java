/*
 * A checked exception that carries an optional message and no cause.
 */
package unnamed;

public final class ConnectionException extends Exception {
	public ConnectionException() {
	}

	public ConnectionException(String message) {
		super(message);
	}
}
