/*
 * Runs one terminal connection on its own thread and leaves the protocol to subclasses through
 * sendKeepAlive() and onData(). start() launches run(), which connects the Transport2, joins the
 * static activeSessions list, then receives buffers in a loop, counting bytes, stamping
 * lastActivity and passing each non-empty buffer to onData(). A single static keep-alive thread
 * walks activeSessions, pausing 400 ms between passes, and calls sendKeepAlive() on sessions idle
 * for 54800 ms while keep-alives are enabled and secureMode is off. Errors, closed sockets and
 * disconnect requests go through shutdown(), which clears active, removes the session from the
 * list, notifies the listener at most once per instance and closes the transport.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

/**
 * Each new terminal instance will extend this class.
 */

public abstract class TerminalSession implements Runnable
{
    public static String terminalType3179 = "IBM-3179-2";
    public static String terminalType3279E = "IBM-3279-2-E";
    public static String defaultTerminalType = "vt100";

    /**
     * Shared by all instances: run() adds a session once it connects, shutdown() removes it, and
     * the keep-alive thread runs only while the list is non-empty.
     */
    private static Vector activeSessions = new Vector();
    /**
     * Recreated by run() when null or no longer alive, which happens after the list has emptied.
     */
    private static Thread keepAliveThread;

    /**
     * All concrete subclasses send data through this instance
     */
    public Transport2 transport;

    /**
     * All callbacks are sent through this instance
     */
    public SshAuthenticator listener;

    /**
     * A flag to indicate that the session is "active".
     */
    private boolean active = false;
    /**
     * -1 until run() connects; afterwards set at connect time and after each receive, but not by
     * sends or keep-alives.
     */
    private long lastActivity = -1;

    /**
     * Static, so it affects every session: it suppresses keep-alives and makes level-1 errors
     * store StateNotConnected.
     */
    public static boolean secureMode = false;
    
    /**
     * Keeps track of the session's connection state.
     */
    private byte state = StateConnecting;

    /**
     * The total number of bytes received by the session
     */
    public long bytesReceived;
    public int rows = 24;
    public int columns = 80;
    public String host = "localhost";
    public int port = 23;
    public boolean keepAliveEnabled = true;
    public String terminalType = defaultTerminalType;

    public Thread thread;

    /**
     * Keeps track of if the session is being shut down.
     */
    private boolean closing = false;

    private int retryCount = 0;

    private boolean firstAttempt = true;

    /**
     * Cycles the counter 0, 1, 2, 3, 4, 5, 0 and so on; the very first call forces 0. The
     * keep-alive thread calls it on each pass.
     */
    private void updateRetryCount()
    {
        if ((retryCount >= 5) || firstAttempt)
        {
            retryCount = 0;
            firstAttempt = false;
        }
        else
        {
            retryCount++;
        }
    }

    /**
     * Session state constants
     */
    public static final byte StateConnecting = 1;
    public static final byte StateNotConnected = 3;
    public static final byte StateDisconnecting = 4;
    public static final byte StateDisconnected = 5;

    /**
     * Constructs a TerminalSession. The constructor must be called by
     * subclasses since this is an abstract class.
     *
     * @param transport the transport to use for communicating with the server
     * @param listener the receiver of error callbacks
     */
    public TerminalSession(String host, int port, int rows, int cols, boolean keep_alive,
                        String term, SshAuthenticator listener, Transport2 transport)
    {
        this.listener = listener;
        this.host = host;
        this.port = port;
        this.rows = rows;
        this.keepAliveEnabled = keep_alive;
        this.columns = cols;
        this.terminalType = term;
        this.transport = transport;
    }

    private long lastKeepAlive = 0;

    public final void start()
    {
        // Resetting to StateConnecting lets the loop in run() start; each call spawns a new
        // thread.
        state = StateConnecting;
        thread = new Thread(this);
        thread.start();
    }

    public final void disconnect(String reason)
    {
        // Level 1 makes the listener receive true and, in secure mode, leaves state at
        // StateNotConnected.
        reportError(reason, null, 1);
    }

    public void reportError(String reason, Exception exception, int level)
    {
        // Only bit 0 of level matters: level 3 with secureMode on gives StateNotConnected, while
        // level 0, or secure mode off, gives StateDisconnecting.
        shutdown(reason, exception, level, (level & 1) != 0 && secureMode ? (byte)StateNotConnected : (byte)StateDisconnecting);
    }

    private void shutdown(String reason, Exception exception, int level, byte session_state)
    {
        // Does nothing unless active, so repeated shutdowns within one connection pass close the
        // transport only once.
        if (active)
        {
            state = session_state;
            active = false;

            // closing is never reset, so the listener hears about at most one ending per instance,
            // even if run() loops; the transport is still closed below.
            if (!closing)
            {
                // If it's already closed, let it.
                if (state != StateDisconnected)
                {
                    closing = true;
                    activeSessions.removeElement(this);
                    if ((level & 1) == 1)
                        listener.onError(reason, exception, true);
                    else
                        listener.onError(reason, exception, false);
                }
            }
            // A failing close is swallowed; the session is already marked inactive.
            try
            {
                this.transport.close();
            }
            catch (Exception e)
            {
            }
        }
    }

    public abstract void sendKeepAlive() throws IOException;

    public abstract void onData(byte[] bytes, int offset, int length) throws IOException;

    public final void send(byte[] bytes)
    {
        try
        {
            // An IOException is dropped, so callers get no sign that the send failed.
            this.transport.send(bytes);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Whether the transport is connected.
     */
    public final boolean isConnected()
    {
        return this.transport.isConnected();
    }

    public void run()
    {
        bytesReceived = 0;
        // State is forced to StateDisconnecting at the top of each pass, so the loop runs once
        // unless a shutdown during the pass stores another state, such as StateNotConnected from
        // reportError() in secure mode.
        while (state != StateDisconnecting)
        {
            active = true;
            byte session_state = state;
            String host1 = host;
            int port1 = port;
            state = StateDisconnecting;
            try
            {
                // On failure shutdown() clears active, so the check below fails and the later
                // Connection Failed shutdown is ignored.
                this.transport.connect(host1, port1, false);
            }
            catch (Exception exception)
            {
                shutdown(null, exception, 0, StateDisconnecting);
            }


            if (transport.isConnected() && active)
            {
                // A pass that began as StateNotConnected connects and then shuts down at once with
                // level 3.
                if (session_state == StateNotConnected)
                {
                    shutdown(null, null, 3, (byte)StateDisconnecting);
                }
                else
                {
                    // Idle time for keep-alives is measured from the moment of connecting.
                    lastActivity = System.currentTimeMillis();

                    // The contains check keeps a session listed once when run() passes again.
                    if (!activeSessions.contains(this))
                        activeSessions.addElement(this);

                    // one shared thread sends keep-alives for all active sessions
                    if (keepAliveThread == null || !keepAliveThread.isAlive())
                    {
                        // The thread ends once activeSessions is empty; the next session to
                        // connect starts a fresh one.
                        keepAliveThread = new Thread(new Runnable()
                        {
                            public final void run()
                            {
                                int size;
                                // size is read once per pass; a session removed mid-pass can make
                                // elementAt() throw, which the inner catch absorbs.
                                while ((size = activeSessions.size()) > 0)
                                {
                                    for (int idx = 0; idx < size; idx++)
                                    {
                                        try
                                        {
                                            TerminalSession session = (TerminalSession) activeSessions.elementAt(idx);
                                            if (session.keepAliveEnabled && !secureMode)
                                            {

                                                long current_time = System.currentTimeMillis();
                                                long elapsed_time = current_time - session.lastActivity;
                                                // Both gaps must reach 54800 ms. Because keep-alives
                                                // do not update lastActivity, a session idle for
                                                // 120000 ms gets one keep-alive at about 54800 ms
                                                // and another at about 109600 ms.
                                                if (elapsed_time >= 54800)
                                                {
                                                    if (System.currentTimeMillis() - session.lastKeepAlive >= 54800)
                                                    {
                                                        try
                                                        {
                                                            session.sendKeepAlive();
                                                            session.lastKeepAlive = System.currentTimeMillis();
                                                        }
                                                        catch (IOException ex)
                                                        {
                                                            // Level 0 makes the listener receive false.
                                                            shutdownSession(session, "Sending keep-alive failed", ex, 0, StateDisconnecting);
                                                            // The failed session has left the list, so this
                                                            // pass ends and the next one serves the rest.
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                            // Runs whether or not a keep-alive was due.
                                            session.updateRetryCount();
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                    }

                                    try
                                    {
                                        Thread.sleep(400);
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                }
                            }
                        });
                        keepAliveThread.start();
                    }

                    // Ends when a shutdown clears active or the transport reports it is no longer
                    // connected.
                    while (active && this.transport.isConnected())
                    {
                        byte[] buffer = null;

                        try
                        {
                            buffer = this.transport.receive();
                            lastActivity = System.currentTimeMillis();

                            // A null buffer is taken as the peer closing the socket.
                            if (buffer == null)
                            {
                                shutdown("Socket closed", null, 0, StateDisconnecting);
                            }
                            else
                            {
                                bytesReceived += buffer.length;
                            }
                        }
                        catch (Exception e)
                        {
                            shutdown(null, e, 0, StateDisconnecting);
                        }

                        // onData() sees only non-empty buffers from a successful receive; a failed
                        // receive leaves buffer null.
                        if (buffer != null && buffer.length > 0)
                        {
                            try
                            {
                                onData(buffer, 0, buffer.length);
                            }
                            catch (IOException e)
                            {
                                // Reported only while still active, since a shutdown that already
                                // ran would ignore it anyway.
                                if (active)
                                    shutdown(null, e, 0, StateDisconnecting);
                            }
                            catch (Exception e)
                            {
                                shutdown("Unexpected exception", e, 0, StateDisconnecting);
                            }

                        }
                    }
                }

            }
            else
            {
                shutdown("Connection Failed", null, 0, StateDisconnecting);
            }
        }
    }

    /**
     * Returns the shared Vector itself, so changes by the caller affect the keep-alive thread.
     */
    public static Vector getActiveSessions() {
        return activeSessions;
    }

    public static long getLastActivity(TerminalSession session) {
        return session.lastActivity;
    }

    public static long getLastKeepAlive(TerminalSession session) {
        return session.lastKeepAlive;
    }

    public static void setLastKeepAlive(TerminalSession session, long l) {
        session.lastKeepAlive = l;
    }

    /**
     * Forwards to the private shutdown(); the keep-alive thread uses it when sendKeepAlive()
     * fails.
     */
    public static void shutdownSession(TerminalSession session, String reason, Exception exception, int level, byte session_state) {
        session.shutdown(reason, exception, level, session_state);
    }

    public static void tickRetry(TerminalSession session) {
        session.updateRetryCount();
    }
}
