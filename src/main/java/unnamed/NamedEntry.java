/*
 * Declares abstract getName and getIndex accessors for subclasses.
 */
package unnamed;

public abstract class NamedEntry {
	public abstract String getName();

	public abstract int getIndex();
}
