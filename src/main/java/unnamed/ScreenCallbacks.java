package unnamed;

/**
 * Every method is abstract, so an implementation has to supply all fourteen.
 */
public abstract interface ScreenCallbacks {
    public abstract void disconnect();

    public abstract boolean isConnected();

    public abstract void leftClick();

    public abstract void rightClick();

    public abstract void doubleClick();

    public abstract void sendKey(int keyCode);

    public abstract void sendText(String text);

    public abstract void sendCtrlAltDel();

    public abstract void sendCtrlKey(int key);

    public abstract void sendAltKey(int key);

    public abstract void refreshScreen();

    public abstract long getDataUsage();

    public abstract void sendViewportPosition();

    public abstract void sendPointerPosition();
}
