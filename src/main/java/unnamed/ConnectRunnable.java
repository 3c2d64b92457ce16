/*
 * Gives a VncClient's connection sequence its own thread by calling VncClient.startConnection from
 * run().
 */
package unnamed;

public final class ConnectRunnable implements Runnable {
    
    public final VncClient client;
    
    public ConnectRunnable(VncClient client) {
        this.client = client;
    }
    
    public final void run() 
    {
        VncClient.startConnection(client);
    }
}
