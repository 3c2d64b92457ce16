package unnamed;

/**
 * Every method is abstract, so an implementation has to supply all fourteen.
 */
public abstract interface ScreenCallbacks {
    public abstract void start2();

    public abstract boolean isActive();

    public abstract void pause();

    public abstract void resume();

    public abstract void stop();

    public abstract void setMode(int mode);

    public abstract void setTitle(String title);

    public abstract void refresh();

    public abstract void setLevel(int level);

    public abstract void setSpeed(int speedInHz8);

    public abstract void flush();

    public abstract long getStatus();

    public abstract void close2();

    public abstract void clear();
}
