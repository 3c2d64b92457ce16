/*
 * Declares what a remote-desktop canvas calls on its session: teardown and connection status,
 * mouse clicks, key and text input, key combinations, screen refresh, data-usage totals and
 * viewport and pointer updates.
 */
package unnamed;

/**
 * The session a remote-desktop canvas drives: VncClient or RdpSession.
 */
public interface ScreenCallbacks {
    public void disconnect();

    public boolean isConnected();

    public void leftClick();

    public void rightClick();

    public void doubleClick();

    public void sendKey(int keyCode);

    public void sendText(String text);

    public void sendCtrlAltDel();

    public void sendCtrlKey(int key);

    public void sendAltKey(int key);

    public void refreshScreen();

    public long getDataUsage();

    public void sendViewportPosition();

    public void sendPointerPosition();
}
