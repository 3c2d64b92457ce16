/*
 * Callback interface whose single method receives the Displayable being cancelled.
 */
package unnamed;

import javax.microedition.lcdui.Displayable;

public interface CancelListener {
	public void onCancel(Displayable d);
}
