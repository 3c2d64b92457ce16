/*
 * Drives one RDP connection from a ConnectionProfile and turns user actions into RDP input events.
 * connect() copies the profile into the static RdpConfig, builds the ViewerCanvas and its
 * RdpSurface, applies zoom and the starting scroll, then starts a worker thread that creates the
 * Rdp5OrderProcessor, connects and blocks in mainLoop until the session ends. Click and key
 * methods send events at the canvas pointer through rdpClient and push them with flushInput(), so
 * they depend on the worker having assigned rdpClient. The volatile disconnected flag, shared by
 * the UI and worker threads, decides whether a failure is shown to the user.
 */
package unnamed;

public final class RdpSession implements ScreenCallbacks
{
    /**
     * Assigned on the worker thread started by connect() and also published as RdpServices.orders;
     * null before that.
     */
    public Rdp5OrderProcessor rdpClient;

    private ConnectionProfile settings;

    public ViewerCanvas canvas;

    /**
     * Last id handed out by nextMessageId(); the first event sent gets 1.
     */
    private int messageId = 0;

    /**
     * Starts true, so isConnected() is false until connect() runs.
     */
    private volatile boolean disconnected = true;

    public RdpSession(ConnectionProfile cp)
    { settings = cp; }

    public final void connect()
    {
        // Cleared before the worker thread starts so that its errors get shown; disconnect() sets it
        // again so later failures stay silent.
        disconnected = false;

        // copy the connection settings
        RdpConfig.setColorDepth(8);
        // RdpConfig fields are static, so each connect() overwrites whatever an earlier session
        // left there.
        RdpConfig.host = settings.host;
        RdpConfig.port = settings.port;
        RdpConfig.username = settings.username;
        RdpConfig.password = settings.password;
        RdpConfig.domain = settings.domain;
        RdpConfig.sshTunnel = settings.sshTunnel;
        RdpConfig.sshHost = settings.sshHost;
        RdpConfig.sshPort = settings.sshPort;
        RdpConfig.sshUsername = settings.sshUsername;
        RdpConfig.sshPassword = settings.sshPassword;
        RdpConfig.console = settings.console;
        RdpConfig.width = settings.width;
        RdpConfig.height = settings.height;


        // init ui
        Log.info("RDP init UI");

        RdpConfig.fullScreen = true;

        // Registers this session and its canvas in RdpServices before the worker starts; the
        // worker adds the order processor later.
        RdpServices.session = this;
        canvas = new ViewerCanvas(this);
        RdpServices.canvas = canvas;
        canvas.init();
        canvas.showLoading("Connecting...");

        // The surface spans the remote desktop size from the profile, with the canvas viewport
        // size as the visible window.
        canvas.viewport = new RdpSurface(RdpConfig.width, RdpConfig.height,
                canvas.getViewportWidth(), canvas.getViewportHeight());


        // Zoom is applied before the initial scroll, whose targets come from getViewWidth() and
        // getViewHeight().
        canvas.setZoom(settings.zoom, 0, 0);

        // initialView picks the starting view: 1 centres it, 2 shows the bottom-left, anything
        // else the top-left. With a display 800 wide and a canvas 240 wide, the centred x is 280.
        if (settings.initialView == 1)
            canvas.scrollTo((canvas.getViewWidth() - canvas.getViewportWidth()) / 2, (canvas.getViewHeight() - canvas.getViewportHeight()) / 2);
        else if (settings.initialView == 2)
            canvas.scrollTo(0, canvas.getViewHeight() - canvas.getViewportHeight());
        else
            canvas.scrollTo(0, 0);
        // The pointer starts at the middle of the visible area in remote coordinates; with offsetX
        // 280 and a viewport 240 wide, pointerX is 400.
        canvas.pointerX = canvas.viewport.offsetX + (canvas.getViewportWidth() / 2);
        canvas.pointerY = canvas.viewport.offsetY + (canvas.getViewportHeight() / 2);

        // connect
        new Thread(new Runnable()
        {
            public final void run() {
                canvas.showLoading("Connecting...");
                Log.info("Initializing RDP stack");

                Log.info("Init channels");
                ChannelList channels = new ChannelList();
                Log.info("Init rdp5");
                rdpClient = new Rdp5OrderProcessor(channels);
                RdpServices.orders = rdpClient;
                Log.info("Init register drawing surface");
                rdpClient.setSurface(canvas);
                Log.info("Init register comm layer");

                // logon flags, extended when credentials are given
                int flags = 0x33;

                Log.info("Connecting RDP");

                // Both username and password must be non-empty; if either is empty only the base
                // value 0x33 is sent.
                if (RdpConfig.username.length() > 0 && RdpConfig.password.length() > 0)
                    flags = OrderLayer.LOGON_AUTO | OrderLayer.LOGON_WITH_USER | OrderLayer.LOGON_WITH_PASSWORD
                        | OrderLayer.LOGON_CREDENTIALS | 0x33;

                try
                {
                    rdpClient.connect(RdpConfig.username, RdpConfig.host,
                            flags, RdpConfig.domain,
                            RdpConfig.password,
                            RdpConfig.alternateShell,
                            RdpConfig.workingDirectory);
                    // One-element arrays act as out-parameters for mainLoop.
                    boolean[] deactivated = new boolean[1];
                    int[] ext_disc_reason = new int[1];

                    // set some fields
                    if (!RdpConfig.sendSound)
                        RdpConfig.sendClipboard = false;
                    Log.info("Connection successful");
                    canvas.showLoading("Waiting for screen...");
                    // Blocks on this worker thread until the session ends, either by returning or
                    // by throwing into the catch below.
                    rdpClient.mainLoop(deactivated, ext_disc_reason);
                } catch (Exception ex)
                {
                    Log.info("Exception in main loop");
                    Log.error(ex);
                    // A session closed through disconnect() is already marked disconnected, so no
                    // error is shown and disconnect is not repeated.
                    if (!isDisconnected(RdpSession.this)) {
                        canvas.showDisconnected(ErrorMessages.describeError(ex), true);
                        disconnect();
                    }
                }

                // After main loop gets turned off
                if (!isDisconnected(RdpSession.this)) {
                    // Reached after a normal return and after the catch; when the catch already
                    // called disconnect(), the flag is set and this message is skipped.
                    canvas.showDisconnected("The connection has ended!", true);
                    disconnect();
                }

            }
        }).start();
    }

    public final long getDataUsage()
    {
        // Reads the byte count kept by the transport under the static RdpServices.mcs, so it
        // reflects whichever connection that field currently holds.
        return RdpServices.mcs.transport.getBytesTransferred();
    }

    public final void disconnect()
    {
        // The flag is set before the client is told to disconnect, so an exception that mainLoop
        // then throws finds the session marked and shows nothing.
        disconnected = true;
        rdpClient.disconnect();
    }

    public final boolean isConnected() { return !disconnected; }


   /**
    * Increments and wraps to 1 when the counter reaches Integer.MAX_VALUE, so ids run from 1 to
    * MAX_VALUE - 1 and never reach zero or go negative.
    */
   private int nextMessageId()
   {
       messageId++;
        if(messageId == Integer.MAX_VALUE) {
            messageId = 1;
        }
       return messageId;
   }

    public final void leftClick()
    {
        // left button down, then up
        Log.info("Sending LEFT CLICK");
        // Down and up events differ only in the flag, and each down flag is its up flag plus
        // 0x8000: 0x9000 and 0x1000 here, 0xa000 and 0x2000 for the right button.
        rdpClient.sendInput(nextMessageId(), 32769, 0x9000, canvas.pointerX, canvas.pointerY, false);
        rdpClient.sendInput(nextMessageId(), 32769, 0x1000, canvas.pointerX, canvas.pointerY, false);
        // One flush sends both events; a flush failure is handled in flushInput().
        flushInput();
    }

    public final void rightClick()
    {
        // right button down, then up
        Log.info("Sending RIGHT CLICK");
        rdpClient.sendInput(nextMessageId(), 32769, 0xa000, canvas.pointerX, canvas.pointerY, false);
        rdpClient.sendInput(nextMessageId(), 32769, 0x2000, canvas.pointerX, canvas.pointerY, false);
        flushInput();
    }

    public final void doubleClick()
    {
        // double click
        Log.info("Sending DOUBLE CLICK");
        // Two complete down/up pairs at the same point, pushed together by a single flush.
        rdpClient.sendInput(nextMessageId(), 32769, 0x9000, canvas.pointerX, canvas.pointerY, false);
        rdpClient.sendInput(nextMessageId(), 32769, 0x1000, canvas.pointerX, canvas.pointerY, false);
        rdpClient.sendInput(nextMessageId(), 32769, 0x9000, canvas.pointerX, canvas.pointerY, false);
        rdpClient.sendInput(nextMessageId(), 32769, 0x1000, canvas.pointerX, canvas.pointerY, false);
        flushInput();
    }

    /**
     * kc[1] is the scancode sent. Nothing is flushed here; sendText() flushes once after the whole
     * string.
     */
    public final void sendKey(int keyCode) {
        Log.info("Sending key: " + keyCode);
        // For a row whose index 2 is 1 four events go out (Shift down, key down, key up, Shift
        // up); otherwise two. Every release uses flag 49152 and every press flag 0.
        int[] kc = KeyMap.getRow(keyCode);
        // kc[2] == 1: the key needs SHIFT (scancode 42)
        if (kc[2] == 1) {
            rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, 42, 0, false);
            rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, kc[1], 0, false);
            rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, kc[1], 0, false);
            rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, 42, 0, false);
        } else {
            rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, kc[1], 0, false);
            rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, kc[1], 0, false);
        }
    }


    public final void refreshScreen() { }


    public final void sendViewportPosition()
    {
    }

    /**
     * Unlike the click methods this sends the event with flag 2048 and does not call flushInput().
     */
    public final void sendPointerPosition()
    {
        // pointer event at the current cursor position
        rdpClient.sendInput(nextMessageId(), 32769, 2048,
                canvas.pointerX, canvas.pointerY, false);
    }

    /**
     * A flush failure becomes a disconnect screen and a client disconnect, unless the session is
     * already marked disconnected.
     */
    private void flushInput()
    {
        try{
            RdpServices.mcs.transport.flush();
        }catch(Exception ex){
            if(!disconnected) {
                canvas.showDisconnected(ErrorMessages.describeError(ex), true);
                rdpClient.disconnect();
            }
        }
    }

        /**
         * Same handling as flushInput() for errors passed in by callers; a session already marked
         * disconnected shows nothing.
         */
        public final void handleError(Exception ex) {
            if(!disconnected) {
                canvas.showDisconnected(ErrorMessages.describeError(ex), true);
                rdpClient.disconnect();
            }
        }

    public final void requestRepaint() { repaintCanvas(); }

    /**
     * Event type for all key events here; pointer events use 32769.
     */
    private static final int RDP_KEYPRESS = 4;

    private void repaintCanvas() { canvas.repaint(); }

    // unmapped key: key down, then key up (49152)
    public final void sendUnmappedKey(int keycode)
    {
        Log.info("Sending key unmapped: "+keycode);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, keycode, 0, false);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, keycode, 0, false);
    }

    public final void sendText(String keys)
    {
        // Each char goes to sendKey() as its int value, for example 'a' as 97; all key events of
        // the string share one flush.
        for (int i=0; i<keys.length(); i++)
        {
            sendKey(keys.charAt(i));
        }
        flushInput();
    }


    // CTRL+ALT+DEL
    public final void sendCtrlAltDel()
    {
        // Keys are pressed Ctrl, Alt, Del and released in reverse order, all sent with one flush.
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, 29, 0, false);      // CTRL
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, 56, 0, false);      // ALT
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, 211, 0, false);     // DEL
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, 211, 0, false);    // DEL
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, 56, 0, false);    // ALT
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, 29, 0, false);     // CTRL
        flushInput();
    }

    // special keys
    public final void sendCtrlKey(int key)
    {
        Log.info("Sending CTRL+: " + key);
        // Only Ctrl is held; the shift marker at index 2 of the KeyMap row is not used here.
        int[] kc = KeyMap.getRow(key);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, 29, 0, false);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, kc[1], 0, false);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, kc[1], 0, false);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, 29, 0, false);
        flushInput();
    }

    public final void sendAltKey(int key) {
        Log.info("Sending ALT+: " + key);
        int[] kc = KeyMap.getRow(key);
        // Same pattern as sendCtrlKey() with Alt (56) in place of Ctrl (29).
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, 56, 0, false);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 0, kc[1], 0, false);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, kc[1], 0, false);
        rdpClient.sendInput(nextMessageId(), RDP_KEYPRESS, 49152, 56, 0, false);
        flushInput();
    }

    /**
     * Static accessor used by the anonymous worker in connect() to read the volatile flag.
     */
    public static boolean isDisconnected(RdpSession session)
    {
        return session.disconnected;
    }

}
