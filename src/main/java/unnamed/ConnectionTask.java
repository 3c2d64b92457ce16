/*
 * Holds a Bitmap and passes true and the parent to FlaggedOption.
 */
package unnamed;

public final class ConnectionTask extends FlaggedOption {
	public Bitmap connection;

	public ConnectionTask(Bitmap connection, CompositeKey parent) {
		super(true, parent);
		this.connection = connection;
	}

}
