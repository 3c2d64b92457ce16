/*
 * FlagBase subclass that keeps a CompositeKey handler; the flag goes only to the base constructor.
 */
package unnamed;

public class FlaggedOption extends FlagBase
{
	public CompositeKey handler;
	public FlaggedOption(boolean flag, CompositeKey hand)
	{ super(flag); handler=hand; }
}
