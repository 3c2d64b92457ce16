package unnamed;

public final class ConnectRunnable implements Runnable {
    
    public final VncClient outer;
    
    public ConnectRunnable(VncClient outer) {
        this.outer = outer;
    }
    
    public final void run() 
    {
        VncClient.startConnection(outer);
    }
};
