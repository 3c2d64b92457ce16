/*
 * Runs an RFB client session: it opens a socket or an SSH tunnel, performs the version, security
 * and init handshake, then keeps one thread reading server messages into the screen and another
 * polling for frame buffer updates. openConnection runs on a ConnectRunnable thread and leads to
 * negotiateVersion, authenticate, readSecurityResult and initSession in that order, either
 * directly or from the SSH authenticator's connect callback. The message thread decodes rectangles
 * through the EncodingDecoder taken from the screen's viewport. On end of stream or on two
 * specific exception messages it closes the transport, waits three seconds and reconnects with
 * reconnecting set. The flags closed, readingMessage and reconnecting and the lastInput,
 * lastUpdate and lastUpdateRequest timestamps coordinate these threads with the public input
 * methods, which write pointer and key events to the same output stream.
 */
package unnamed;

import com.eldano.mobiledesktop.MobileDesktop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import com.jcraft.jzlib.InflaterInputStream;

/**
 * VNC protocol implementation.
 *
 * <p>Handles the RFB (Remote Framebuffer) protocol to connect
 * with VNC server and exchange information. The connection can optionally
 * be routed over an SSH tunnel by an SshSession.
 */
public final class VncClient implements ScreenCallbacks
{

    /**
     * Last VNC password passed to sendVncPassword; once set, authenticate uses it on a reconnect
     * instead of asking again. It is public and is read a second time after display.authenticate()
     * in authenticate.
     */
    public String password = null;
    
    /**
     * Socket for the direct path; it stays null on the SSH path, and the reconnect and disconnect
     * code closes it only when it is set.
     */
    private StreamConnection connection;
    /**
     * Counting wrappers around the transport streams; their bytesRead and bytesWritten feed
     * getDataUsage and the stored DataUsageTotal. openConnection builds new wrappers on every
     * connect and passes the previous wrapper (null the first time) to each constructor.
     */
    private CountingInputStream input;
    private AutoFlushOutputStream output;
    /**
     * Screen used for progress, prompts and errors, and owner of the viewport; frameBuffer is that
     * same viewport cast to EncodingDecoder, taken in initSession after setScreenSize.
     */
    private VncScreen display;
    private EncodingDecoder frameBuffer;
    
    /**
     * SSH session for the tunnelled path; sshInput is the pipe that the authenticator's
     * onTunnelData appends to and that input reads from.
     */
    private SshSession sshConnection;
    public BufferedPipeStream sshInput;
        
    /**
     * Pixel format fields, filled by readPixelFormat and possibly overwritten by sendPixelFormat;
     * bytesPerPixel sizes the cursor pixel data in decodeCursor.
     */
    private int bitsPerPixel;
    private int bytesPerPixel; // bpp / 8
    private int depth;
    private boolean bigEndian;
    private boolean trueColour;
    private int redMax;
    private int greenMax;
    private int blueMax;
    private int redShift;
    private int greenShift;
    private int blueShift;
    
    /**
     * Palette from the latest SetColourMapEntries message, indexed by unsigned byte value in
     * toPixelsInto and also handed to the viewport.
     */
    private int[] colourMap;
    
    public ConnectionProfile settings;
        
    /**
     * Set by disconnect and cleared at the start of openConnection; both worker loops stop once it
     * is true, and connectFailed and the message thread show no error after it is set.
     */
    public boolean closed = false;
    /**
     * Created by the first ZRLE rectangle and kept across rectangles, so the inflater keeps its
     * state for the whole connection; both are set back to null before each reconnect.
     */
    private LimitedInputStream compressedInput = null;
    private InputStream zlibStream = null;
    
    /**
     * True from the reconnect decision until initSession has sent its first request; it skips
     * centreCanvas, limits that first request to the viewport and pauses the screen updater.
     */
    private boolean reconnecting = false;
    
    /**
     * True while the message thread is decoding one message; the screen updater sends no request
     * in that time.
     */
    public boolean readingMessage = false;
    
    /**
     * Viewport offset covered by the last update request, compared with the current offset when
     * the canvas cache is off.
     */
    private int requestedOffsetX = 0;
    private int requestedOffsetY = 0;
    
    /**
     * Minimum number of milliseconds between a decoded update and the next poll request, read once
     * when the class is loaded.
     */
    private static final int bufferUpdateInterval = Settings.getInt("bufferupdate", MobileDesktop.getDefaultPollInterval());
    /**
     * Screen updater task; it is created only once per client, so a reconnect does not start a
     * second polling thread.
     */
    private Runnable screenUpdater;
    
    /**
     * Version from the server greeting, lowered to 3.8 when the server offers 3.8 or newer;
     * versionBelow compares against it.
     */
    private int serverMajor;
    private int serverMinor;    
    /**
     * Milliseconds from System.currentTimeMillis: lastUpdate when an update was fully decoded,
     * lastInput when refreshScreen last ran, and lastUpdateRequest when the updater last sent a
     * request.
     */
    private long lastUpdate;
    private long lastInput;
    private long lastUpdateRequest; 
    
    private boolean noCanvasCache = false;
    
    /**
     * Saved profile list, passed back to saveConnections when the SSH credentials change; a null
     * list gives false as SshAuthenticator's last argument.
     */
    public Vector connections;
    
    /**
     * Prepares and initialises the screen with the profile's zoom and shows the loading message;
     * nothing touches the network until connect. Log.buffer is replaced with an empty buffer for
     * this session.
     */
    public VncClient(ConnectionProfile settings, Vector connections)
    {
        this.settings = settings;
        this.connections = connections;
        
        display = new VncScreen(this);
        display.setZoom(settings.zoom, 0, 0);
        
        // without the cached canvas every update requests the whole visible area
        if (!Settings.getBoolean("usecachedcanvas", true)) {
            noCanvasCache = true;
        }
        
        display.init();

        display.showLoading("Connecting to VNC...");
        Log.buffer = new StringBuffer();
    }
    
    /**
     * Runs openConnection on a new thread through ConnectRunnable, so the caller does not wait on
     * the socket or on handshake reads; each call starts another thread.
     */
    public final void connect()
    {
        // create connection thread
        new Thread(new ConnectRunnable(this)).start();
    }

    /**
     * Reports only the closed flag, so it is already true while a connection is being opened or
     * re-established.
     */
    public final boolean isConnected()
    {
        if (closed)
        {
            return false;
        }

        return true;
    }

    /**
     * Returns true if the server's protocol version is below the given version.
     *
     * @param major major version
     * @param minor minor version
     */
    private boolean versionBelow(int major, int minor)
    {
        // Example: a server at 3.3 makes versionBelow(3, 8) true and versionBelow(3, 3) false; one
        // at 4.0 makes both false.
        return ((serverMajor < major) || ((serverMajor == major) && (serverMinor < minor)));
    }

    /**
     * Opens the connection to the VNC server, either directly or
     * through an SSH tunnel.
     */
    private void openConnection()
    {

        try
        {
            Log.log("Connecting to VNC...");
            
            // Cleared on every open, so the same client can connect again after disconnect has set
            // it.
            closed = false;
            
            // The global sshtunnel setting takes precedence: it both turns the tunnel on and
            // supplies host, port and credentials; otherwise the profile's own SSH fields are
            // used.
            if (settings.sshTunnel || Settings.getBoolean("sshtunnel", false))
            {
                display.showLoading("Connecting to SSH...");
                
                String host;
                int port;
                String username;
                String password;
                
                if (Settings.getBoolean("sshtunnel", false)) {
                    // connection specified in settings
                    host = Settings.getString("sshhost", null);
                    port = Settings.getInt("sshport", 22);
                    username = Settings.getString("sshusername", null);
                    password = Settings.getString("sshpassword", null);
                } else {
                    // use the SSH gateway of the connection profile
                    host = settings.sshHost;
                    port = settings.sshPort;
                    username = settings.sshUsername;
                    password = settings.sshPassword;
                }
                
                // Callbacks from the SSH session: new credentials are stored in the profile and
                // saved, status and errors go to the screen, tunnel bytes go to sshInput, and
                // connect() runs the RFB handshake.
                SshAuthenticator auth = new SshAuthenticator(host, username, password, (connections != null))
                {
                    public void onCredentials(String username, String password) {
                        settings.sshUsername = username;
                        settings.sshPassword = password;
                        ConnectionListScreen.saveConnections(connections);
                    }
                    
                    public void onStatus(String text) {
                        statusListener.showLoading(text);
                    }
                    
                    public void onTunnelData(byte[] buffer) {

                        Log.log("Received SSH data: " + buffer.length);

                        // Bytes that arrive while the authenticator's running flag is false are
                        // dropped.
                        if (running) {        
                            sshInput.append(buffer);
                        }
                    }
                    
                    public void onError(String text, Exception e, boolean serious) {
                        Log.log("ssh disconnected: " + serious);                   
                        Log.log(text);
                        Log.log(e);
                        // Only errors flagged as not serious are shown; an IOException is stored
                        // on sshInput.error, and a null text falls back to a description of the
                        // exception.
                        if (serious == false) {
                            if (e instanceof IOException) sshInput.error = (IOException)e;
                            if (text != null) {
                                statusListener.showDisconnected(text, true);
                            } else if (e != null) {
                                statusListener.showDisconnected(ErrorMessages.describeError(e), true);
                            }
                        }
                    }
                    
                    public void connect() {
                        try {
                            // The handshake runs on the thread that calls this callback; failures
                            // go through connectFailed, as on the direct path.
                            negotiateVersion();                    
                        } catch(Exception e) {
                            Log.log(e);
                            connectFailed(e);
                        }
                    }
                };
                auth.statusListener = display;

                // The tunnel is opened towards the profile's VNC host and port, not towards the
                // SSH host.
                sshConnection = new SshSession(host, port, settings.host, settings.port, false, 0, 16384, auth, ErrorMessages.createConnection());
                
                // create output
                output = new AutoFlushOutputStream(new ConnectionOutputStream(sshConnection), output);
                // input is filled with the data the SSH session receives
                sshInput = new BufferedPipeStream();
                // sshInput and input are set up before start(), because the callbacks append
                // tunnel data to sshInput and the handshake reads through input.
                input = new CountingInputStream(sshInput, input);
                
                // The handshake does not start here; it begins when the authenticator's connect()
                // is called.
                sshConnection.start();
                
            } else {
                // building connection string
                String con = "socket://" + settings.host + ":" + settings.port;

                // The socket URL is passed through ErrorMessages.text and opened for both reading
                // and writing.
                connection = (StreamConnection) Connector.open(ErrorMessages.text(con), Connector.READ_WRITE);
                input = new CountingInputStream(connection.openInputStream(), input);
                output = new AutoFlushOutputStream(connection.openOutputStream(), output);
                
                // On the direct path the whole handshake runs on this ConnectRunnable thread, and
                // any exception from it reaches connectFailed below.
                negotiateVersion();
            }
        } catch (Exception e)
        {
            Log.log("Connecting error: " + e);
            connectFailed(e);
        }
    }

    /**
     * Shows why connecting failed, directly or through the SSH tunnel, and ends the session,
     * unless the user has already closed it.
     */
    private void connectFailed(Exception e)
    {
        // Errors that arrive after disconnect set closed are dropped without a message.
        if (!closed)
        {
            // negotiateVersion throws NumberFormatException when the greeting does not start with
            // RFB or its digits do not parse, which gives the not-a-VNC-server text.
            if (e instanceof NumberFormatException)
            {
                display.showDisconnected("The server does not appear to be running a VNC Server.", true);
            }
            else
            {
                display.showDisconnected(ErrorMessages.describeError(e), true);
            }
            disconnect();
        }
    }

    /**
     * Starts negotiation of the VNC protocol version with the VNC server,
     * and then initiates the next step in the RFB connection sequence.
     */
    public final void negotiateVersion() throws IOException 
    {

        // The greeting is exactly 12 bytes, for example "RFB 003.008\n", and readFully waits until
        // all of them have arrived.
        byte[] versionBytes = new byte[12];
        input.readFully(versionBytes, 12);

        display.showLoading("Negotiating VNC version....");

        String version = new String(versionBytes);
        Log.log("Protocol:" + version);

        if (!version.startsWith("RFB"))
        {
            throw new NumberFormatException();
        }

        // Digits at positions 4 to 6 and 8 to 10: "RFB 003.008\n" gives major 3 and minor 8.
        serverMajor = Integer.parseInt(version.substring(4, 7));
        serverMinor = Integer.parseInt(version.substring(8, 11));

        // servers below 3.8 get their own version back, newer ones get 3.8
        if (versionBelow(3, 8))
        {
            output.write(version.getBytes());
        }
        else
        {
            // The stored version is lowered to 3.8 so the later versionBelow checks follow the 3.8
            // handshake.
            serverMajor = 3;
            serverMinor = 8;
            output.write("RFB 003.008\n".getBytes());
        }

        output.flush();
        // authenticate continues on the same thread and stream, directly after the reply is
        // flushed.
        authenticate();
    }

    /**
     * Try to authenticate to VNC server after getting the supported authentication types
     * on the server, and choosing the most appropriate authentication type.
     *
     */
    private void authenticate() throws IOException 
    {

        this.display.showLoading("Authenticating...");

        // type of authentication
        int authtype = 0;

        if (!versionBelow(3, 7))
        { // 3.7 and later: the server lists its security types
            // get number of security types
            int typeCount;
            try
            {
                // From 3.7 on, the first byte after the version is the number of offered security
                // types.
                typeCount = input.read();
            }
            catch (Exception e)
            {
                throw new IOException("The VNC server did not provide any authentication types, please verify your VNC server password settings.");
            }

            Log.log("Number of security types:" + typeCount);
            // A count of zero means the server refuses the connection and sends a length-prefixed
            // reason, which becomes the IOException message.
            if (typeCount == 0)
            {
                // get reason
                byte[] buff = readBytes(input.readInt());

                Log.log("reason: " + new String(buff));
                throw new IOException(new String(buff));

            }
            authtype = input.read();
            Log.log("SecurityType: " + authtype);

            // prefer the last listed type below 3
            int type;

            // Example: offered types 16, 2, 1 end with authtype 1; offered 2, 18 keep 2, the first
            // one, because 18 is not below 3.
            for (int i = 1; i < typeCount; i++)
            {
                type = input.read();
                Log.log("SecurityType: " + type);
                if (type < 3)
                {
                    authtype = type;
                }
            }

            // The chosen type goes back as a single byte.
            output.write(authtype);
            output.flush();
        }
        else
        {
            // older servers choose the type themselves
            authtype = input.readInt();
        }

        // Type 1 needs no password, type 2 runs the challenge and response in sendVncPassword, and
        // 0 or any other type ends at a disconnected screen.
        switch (authtype)
        {
            case 0:
                display.showDisconnected("No authentication scheme, connection failed!", true);
                break;
            case 1:
                // No authentication needed
                if (versionBelow(3, 8))
                {
                    // Servers below 3.8 send no SecurityResult after type 1, so initialisation
                    // starts at once.
                    initSession();
                }
                else
                {
                    // A 3.8 server sends a SecurityResult even when no password was needed.
                    readSecurityResult();
                }
                break;
            case 2:
                // VNC authentication
                if (password != null)
                {
                    // we have password
                    sendVncPassword(password);
                }
                else
                {
                    // An empty stored password means the user is asked; otherwise the profile's
                    // password is sent without a prompt.
                    if (settings.password.length() == 0)
                    {
                        // ask user for password
                        display.authenticate();

                        // If the field is still null after display.authenticate(), the prompt is
                        // shown and this method returns without reading the challenge.
                        if (password == null)
                        {
                            display.showPasswordPrompt();
                        }
                        else
                        {
                            sendVncPassword(password);
                        }
                    }
                    else
                    {
                        // use settings
                        sendVncPassword(settings.password);
                    }
                }
                break;
            default:
                display.showDisconnected("Mobile Desktop cannot handle the VNC servers authentication method (Type = " + authtype + ")!", true);
        }
    }
    /**
     * Table of 256 entries, indexed by an unsigned byte value; reverseKeyBits maps each key byte
     * through it.
     */
    private static final int reverseBits[] = new int[256];

    static
    {
        reverseBits[0] = 0;
        reverseBits[1] = 128;
        reverseBits[2] = 64;
        reverseBits[3] = 128 | 64;
        reverseBits[4] = 32;
        reverseBits[5] = 128 | 32;
        reverseBits[6] = 64 | 32;
        reverseBits[7] = 128 | 64 | 32;
        reverseBits[8] = 16;
        reverseBits[9] = 128 | 16;
        reverseBits[10] = 64 | 16;
        reverseBits[11] = 128 | 64 | 16;
        reverseBits[12] = 32 | 16;
        reverseBits[13] = 128 | 32 | 16;
        reverseBits[14] = 64 | 32 | 16;
        reverseBits[15] = 128 | 64 | 32 | 16;
        reverseBits[16] = 8;
        reverseBits[17] = 128 | 8;
        reverseBits[18] = 64 | 8;
        reverseBits[19] = 128 | 64 | 8;
        reverseBits[20] = 32 | 8;
        reverseBits[21] = 128 | 32 | 8;
        reverseBits[22] = 64 | 32 | 8;
        reverseBits[23] = 128 | 64 | 32 | 8;
        reverseBits[24] = 16 | 8;
        reverseBits[25] = 128 | 16 | 8;
        reverseBits[26] = 64 | 16 | 8;
        reverseBits[27] = 128 | 64 | 16 | 8;
        reverseBits[28] = 32 | 16 | 8;
        reverseBits[29] = 128 | 32 | 16 | 8;
        reverseBits[30] = 64 | 32 | 16 | 8;
        reverseBits[31] = 128 | 64 | 32 | 16 | 8;
        reverseBits[32] = 4;
        reverseBits[33] = 128 | 4;
        reverseBits[34] = 64 | 4;
        reverseBits[35] = 128 | 64 | 4;
        reverseBits[36] = 32 | 4;
        reverseBits[37] = 128 | 32 | 4;
        reverseBits[38] = 64 | 32 | 4;
        reverseBits[39] = 128 | 64 | 32 | 4;
        reverseBits[40] = 16 | 4;
        reverseBits[41] = 128 | 16 | 4;
        reverseBits[42] = 64 | 16 | 4;
        reverseBits[43] = 128 | 64 | 16 | 4;
        reverseBits[44] = 32 | 16 | 4;
        reverseBits[45] = 128 | 32 | 16 | 4;
        reverseBits[46] = 64 | 32 | 16 | 4;
        reverseBits[47] = 128 | 64 | 32 | 16 | 4;
        reverseBits[48] = 8 | 4;
        reverseBits[49] = 128 | 8 | 4;
        reverseBits[50] = 64 | 8 | 4;
        reverseBits[51] = 128 | 64 | 8 | 4;
        reverseBits[52] = 32 | 8 | 4;
        reverseBits[53] = 128 | 32 | 8 | 4;
        reverseBits[54] = 64 | 32 | 8 | 4;
        reverseBits[55] = 128 | 64 | 32 | 8 | 4;
        reverseBits[56] = 16 | 8 | 4;
        reverseBits[57] = 128 | 16 | 8 | 4;
        reverseBits[58] = 64 | 16 | 8 | 4;
        reverseBits[59] = 128 | 64 | 16 | 8 | 4;
        reverseBits[60] = 32 | 16 | 8 | 4;
        reverseBits[61] = 128 | 32 | 16 | 8 | 4;
        reverseBits[62] = 64 | 32 | 16 | 8 | 4;
        reverseBits[63] = 128 | 64 | 32 | 16 | 8 | 4;
        reverseBits[64] = 2;
        reverseBits[65] = 128 | 2;
        reverseBits[66] = 64 | 2;
        reverseBits[67] = 128 | 64 | 2;
        reverseBits[68] = 32 | 2;
        reverseBits[69] = 128 | 32 | 2;
        reverseBits[70] = 64 | 32 | 2;
        reverseBits[71] = 128 | 64 | 32 | 2;
        reverseBits[72] = 16 | 2;
        reverseBits[73] = 128 | 16 | 2;
        reverseBits[74] = 64 | 16 | 2;
        reverseBits[75] = 128 | 64 | 16 | 2;
        reverseBits[76] = 32 | 16 | 2;
        reverseBits[77] = 128 | 32 | 16 | 2;
        reverseBits[78] = 64 | 32 | 16 | 2;
        reverseBits[79] = 128 | 64 | 32 | 16 | 2;
        reverseBits[80] = 8 | 2;
        reverseBits[81] = 128 | 8 | 2;
        reverseBits[82] = 64 | 8 | 2;
        reverseBits[83] = 128 | 64 | 8 | 2;
        reverseBits[84] = 32 | 8 | 2;
        reverseBits[85] = 128 | 32 | 8 | 2;
        reverseBits[86] = 64 | 32 | 8 | 2;
        reverseBits[87] = 128 | 64 | 32 | 8 | 2;
        reverseBits[88] = 16 | 8 | 2;
        reverseBits[89] = 128 | 16 | 8 | 2;
        reverseBits[90] = 64 | 16 | 8 | 2;
        reverseBits[91] = 128 | 64 | 16 | 8 | 2;
        reverseBits[92] = 32 | 16 | 8 | 2;
        reverseBits[93] = 128 | 32 | 16 | 8 | 2;
        reverseBits[94] = 64 | 32 | 16 | 8 | 2;
        reverseBits[95] = 128 | 64 | 32 | 16 | 8 | 2;
        reverseBits[96] = 4 | 2;
        reverseBits[97] = 128 | 4 | 2;
        reverseBits[98] = 64 | 4 | 2;
        reverseBits[99] = 128 | 64 | 4 | 2;
        reverseBits[100] = 32 | 4 | 2;
        reverseBits[101] = 128 | 32 | 4 | 2;
        reverseBits[102] = 64 | 32 | 4 | 2;
        reverseBits[103] = 128 | 64 | 32 | 4 | 2;
        reverseBits[104] = 16 | 4 | 2;
        reverseBits[105] = 128 | 16 | 4 | 2;
        reverseBits[106] = 64 | 16 | 4 | 2;
        reverseBits[107] = 128 | 64 | 16 | 4 | 2;
        reverseBits[108] = 32 | 16 | 4 | 2;
        reverseBits[109] = 128 | 32 | 16 | 4 | 2;
        reverseBits[110] = 64 | 32 | 16 | 4 | 2;
        reverseBits[111] = 128 | 64 | 32 | 16 | 4 | 2;
        reverseBits[112] = 8 | 4 | 2;
        reverseBits[113] = 128 | 8 | 4 | 2;
        reverseBits[114] = 64 | 8 | 4 | 2;
        reverseBits[115] = 128 | 64 | 8 | 4 | 2;
        reverseBits[116] = 32 | 8 | 4 | 2;
        reverseBits[117] = 128 | 32 | 8 | 4 | 2;
        reverseBits[118] = 64 | 32 | 8 | 4 | 2;
        reverseBits[119] = 128 | 64 | 32 | 8 | 4 | 2;
        reverseBits[120] = 16 | 8 | 4 | 2;
        reverseBits[121] = 128 | 16 | 8 | 4 | 2;
        reverseBits[122] = 64 | 16 | 8 | 4 | 2;
        reverseBits[123] = 128 | 64 | 16 | 8 | 4 | 2;
        reverseBits[124] = 32 | 16 | 8 | 4 | 2;
        reverseBits[125] = 128 | 32 | 16 | 8 | 4 | 2;
        reverseBits[126] = 64 | 32 | 16 | 8 | 4 | 2;
        reverseBits[127] = 128 | 64 | 32 | 16 | 8 | 4 | 2;
        reverseBits[128] = 1;
        reverseBits[129] = 128 | 1;
        reverseBits[130] = 64 | 1;
        reverseBits[131] = 128 | 64 | 1;
        reverseBits[132] = 32 | 1;
        reverseBits[133] = 128 | 32 | 1;
        reverseBits[134] = 64 | 32 | 1;
        reverseBits[135] = 128 | 64 | 32 | 1;
        reverseBits[136] = 16 | 1;
        reverseBits[137] = 128 | 16 | 1;
        reverseBits[138] = 64 | 16 | 1;
        reverseBits[139] = 128 | 64 | 16 | 1;
        reverseBits[140] = 32 | 16 | 1;
        reverseBits[141] = 128 | 32 | 16 | 1;
        reverseBits[142] = 64 | 32 | 16 | 1;
        reverseBits[143] = 128 | 64 | 32 | 16 | 1;
        reverseBits[144] = 8 | 1;
        reverseBits[145] = 128 | 8 | 1;
        reverseBits[146] = 64 | 8 | 1;
        reverseBits[147] = 128 | 64 | 8 | 1;
        reverseBits[148] = 32 | 8 | 1;
        reverseBits[149] = 128 | 32 | 8 | 1;
        reverseBits[150] = 64 | 32 | 8 | 1;
        reverseBits[151] = 128 | 64 | 32 | 8 | 1;
        reverseBits[152] = 16 | 8 | 1;
        reverseBits[153] = 128 | 16 | 8 | 1;
        reverseBits[154] = 64 | 16 | 8 | 1;
        reverseBits[155] = 128 | 64 | 16 | 8 | 1;
        reverseBits[156] = 32 | 16 | 8 | 1;
        reverseBits[157] = 128 | 32 | 16 | 8 | 1;
        reverseBits[158] = 64 | 32 | 16 | 8 | 1;
        reverseBits[159] = 128 | 64 | 32 | 16 | 8 | 1;
        reverseBits[160] = 4 | 1;
        reverseBits[161] = 128 | 4 | 1;
        reverseBits[162] = 64 | 4 | 1;
        reverseBits[163] = 128 | 64 | 4 | 1;
        reverseBits[164] = 32 | 4 | 1;
        reverseBits[165] = 128 | 32 | 4 | 1;
        reverseBits[166] = 64 | 32 | 4 | 1;
        reverseBits[167] = 128 | 64 | 32 | 4 | 1;
        reverseBits[168] = 16 | 4 | 1;
        reverseBits[169] = 128 | 16 | 4 | 1;
        reverseBits[170] = 64 | 16 | 4 | 1;
        reverseBits[171] = 128 | 64 | 16 | 4 | 1;
        reverseBits[172] = 32 | 16 | 4 | 1;
        reverseBits[173] = 128 | 32 | 16 | 4 | 1;
        reverseBits[174] = 64 | 32 | 16 | 4 | 1;
        reverseBits[175] = 128 | 64 | 32 | 16 | 4 | 1;
        reverseBits[176] = 8 | 4 | 1;
        reverseBits[177] = 128 | 8 | 4 | 1;
        reverseBits[178] = 64 | 8 | 4 | 1;
        reverseBits[179] = 128 | 64 | 8 | 4 | 1;
        reverseBits[180] = 32 | 8 | 4 | 1;
        reverseBits[181] = 128 | 32 | 8 | 4 | 1;
        reverseBits[182] = 64 | 32 | 8 | 4 | 1;
        reverseBits[183] = 128 | 64 | 32 | 8 | 4 | 1;
        reverseBits[184] = 16 | 8 | 4 | 1;
        reverseBits[185] = 128 | 16 | 8 | 4 | 1;
        reverseBits[186] = 64 | 16 | 8 | 4 | 1;
        reverseBits[187] = 128 | 64 | 16 | 8 | 4 | 1;
        reverseBits[188] = 32 | 16 | 8 | 4 | 1;
        reverseBits[189] = 128 | 32 | 16 | 8 | 4 | 1;
        reverseBits[190] = 64 | 32 | 16 | 8 | 4 | 1;
        reverseBits[191] = 128 | 64 | 32 | 16 | 8 | 4 | 1;
        reverseBits[192] = 2 | 1;
        reverseBits[193] = 128 | 2 | 1;
        reverseBits[194] = 64 | 2 | 1;
        reverseBits[195] = 128 | 64 | 2 | 1;
        reverseBits[196] = 32 | 2 | 1;
        reverseBits[197] = 128 | 32 | 2 | 1;
        reverseBits[198] = 64 | 32 | 2 | 1;
        reverseBits[199] = 128 | 64 | 32 | 2 | 1;
        reverseBits[200] = 16 | 2 | 1;
        reverseBits[201] = 128 | 16 | 2 | 1;
        reverseBits[202] = 64 | 16 | 2 | 1;
        reverseBits[203] = 128 | 64 | 16 | 2 | 1;
        reverseBits[204] = 32 | 16 | 2 | 1;
        reverseBits[205] = 128 | 32 | 16 | 2 | 1;
        reverseBits[206] = 64 | 32 | 16 | 2 | 1;
        reverseBits[207] = 128 | 64 | 32 | 16 | 2 | 1;
        reverseBits[208] = 8 | 2 | 1;
        reverseBits[209] = 128 | 8 | 2 | 1;
        reverseBits[210] = 64 | 8 | 2 | 1;
        reverseBits[211] = 128 | 64 | 8 | 2 | 1;
        reverseBits[212] = 32 | 8 | 2 | 1;
        reverseBits[213] = 128 | 32 | 8 | 2 | 1;
        reverseBits[214] = 64 | 32 | 8 | 2 | 1;
        reverseBits[215] = 128 | 64 | 32 | 8 | 2 | 1;
        reverseBits[216] = 16 | 8 | 2 | 1;
        reverseBits[217] = 128 | 16 | 8 | 2 | 1;
        reverseBits[218] = 64 | 16 | 8 | 2 | 1;
        reverseBits[219] = 128 | 64 | 16 | 8 | 2 | 1;
        reverseBits[220] = 32 | 16 | 8 | 2 | 1;
        reverseBits[221] = 128 | 32 | 16 | 8 | 2 | 1;
        reverseBits[222] = 64 | 32 | 16 | 8 | 2 | 1;
        reverseBits[223] = 128 | 64 | 32 | 16 | 8 | 2 | 1;
        reverseBits[224] = 4 | 2 | 1;
        reverseBits[225] = 128 | 4 | 2 | 1;
        reverseBits[226] = 64 | 4 | 2 | 1;
        reverseBits[227] = 128 | 64 | 4 | 2 | 1;
        reverseBits[228] = 32 | 4 | 2 | 1;
        reverseBits[229] = 128 | 32 | 4 | 2 | 1;
        reverseBits[230] = 64 | 32 | 4 | 2 | 1;
        reverseBits[231] = 128 | 64 | 32 | 4 | 2 | 1;
        reverseBits[232] = 16 | 4 | 2 | 1;
        reverseBits[233] = 128 | 16 | 4 | 2 | 1;
        reverseBits[234] = 64 | 16 | 4 | 2 | 1;
        reverseBits[235] = 128 | 64 | 16 | 4 | 2 | 1;
        reverseBits[236] = 32 | 16 | 4 | 2 | 1;
        reverseBits[237] = 128 | 32 | 16 | 4 | 2 | 1;
        reverseBits[238] = 64 | 32 | 16 | 4 | 2 | 1;
        reverseBits[239] = 128 | 64 | 32 | 16 | 4 | 2 | 1;
        reverseBits[240] = 8 | 4 | 2 | 1;
        reverseBits[241] = 128 | 8 | 4 | 2 | 1;
        reverseBits[242] = 64 | 8 | 4 | 2 | 1;
        reverseBits[243] = 128 | 64 | 8 | 4 | 2 | 1;
        reverseBits[244] = 32 | 8 | 4 | 2 | 1;
        reverseBits[245] = 128 | 32 | 8 | 4 | 2 | 1;
        reverseBits[246] = 64 | 32 | 8 | 4 | 2 | 1;
        reverseBits[247] = 128 | 64 | 32 | 8 | 4 | 2 | 1;
        reverseBits[248] = 16 | 8 | 4 | 2 | 1;
        reverseBits[249] = 128 | 16 | 8 | 4 | 2 | 1;
        reverseBits[250] = 64 | 16 | 8 | 4 | 2 | 1;
        reverseBits[251] = 128 | 64 | 16 | 8 | 4 | 2 | 1;
        reverseBits[252] = 32 | 16 | 8 | 4 | 2 | 1;
        reverseBits[253] = 128 | 32 | 16 | 8 | 4 | 2 | 1;
        reverseBits[254] = 64 | 32 | 16 | 8 | 4 | 2 | 1;
        reverseBits[255] = 128 | 64 | 32 | 16 | 8 | 4 | 2 | 1;
    }

    /**
     * Replaces each byte in place with its reverseBits entry, first turning a negative byte into
     * its unsigned index (byte -1 uses index 255); the same array is returned.
     */
    private static byte[] reverseKeyBits(byte[] a)
    {

        for (int i = 0; i < a.length; i++)
        {
            a[i] = (byte) (reverseBits[a[i] < 0 ? 256 + a[i] : a[i]]);
        }
        return a;
    }

    /**
     * Sends a user password to the VNC server for VNC authentication
     * protocol.
     *
     * @param password The user's password
     */
    private void sendVncPassword(String password) throws IOException
    {

        // The 16-byte challenge follows the type 2 choice.
        byte[] challenge = new byte[16];
        input.readFully(challenge, 16);

        // Stored so that a reconnect can authenticate without prompting.
        this.password = password;

        // The key is always 8 bytes: a longer password is cut to its first 8 bytes and a shorter
        // one is padded with zero bytes, so "abc" fills 3 bytes and leaves 5 zeros.
        byte[] pw = new byte[8];

        // getBytes uses the platform default charset, so one character can take more than one key
        // byte.
        System.arraycopy(password.getBytes(), 0, pw, 0, password.getBytes().length > 8 ? 8 : password.getBytes().length);

        reverseKeyBits(pw);

        byte[] response = new byte[16];
        DesCipher key = new DesCipher();
        key.init(true, pw);

        // The challenge is handled as two 8-byte blocks, bytes 0 to 7 and 8 to 15, which together
        // fill the 16-byte response.
        key.processBlock(challenge, 0, response, 0);
        key.processBlock(challenge, 8, response, 8);

        output.write(response);
        output.flush();

        readSecurityResult();
    }

    /**
     * Reads the security result for the RFB connection handshake
     * sequence.
     *
     */
    private void readSecurityResult() throws IOException
    {
        // The SecurityResult is a 4-byte big-endian word, and only its last byte is compared: 1
        // means failure, and any other value continues to initSession.
        byte[] res = new byte[4];
        input.readFully(res, 4);

        if (res[3] == 1)
        {
            // Only 3.8 servers follow a failure with a length-prefixed reason string.
            if (versionBelow(3, 8))
            {
                display.showDisconnected("Failed authentication!", true);
            }
            else
            {
                byte[] reason = readBytes(input.readInt());
                display.showDisconnected("Failed auth reason: " + new String(reason), true);
            }
        }
        else
        {
            initSession();
        }
    }

    /**
     * Initializes session by getting the screen display size, and the
     * preferred pixel format of the server. Also chooses the encoding type
     * to use for VNC, depending on the type of data that will be received from
     * the server to the client.
     *
     */
    private void initSession() throws IOException
    {
        display.showLoading("Initializing...");

        // ClientInit: not shared
        output.write(0);
        output.flush();

        // ServerInit comes next in this order: width and height as unsigned 16-bit values, the
        // 16-byte pixel format, then the length-prefixed desktop name.
        int dw = input.readUnsignedShort();
        int dh = input.readUnsignedShort();

        // frameBuffer is taken from the viewport only after setScreenSize has been given the
        // server's size.
        display.setScreenSize(dw, dh);
        frameBuffer = (EncodingDecoder) display.viewport;

        // On a reconnect the user's current scroll position and pointer are kept.
        if (!reconnecting)
        {
            centreCanvas();
        }

        readPixelFormat();

        int nameLength = input.readInt();
        Log.log("namelength:" + nameLength);
        byte[] name = readBytes(nameLength);

        Log.log("name:" + new String(name));

        // The pixel format and encodings are sent before any update request, so the first update
        // already arrives in the chosen format and encodings.
        sendPixelFormat();

        sendEncodings();

        // Start New Thread.
        //
        new Thread(new Runnable()
        {

            // Message loop: it reads one type byte per message and dispatches on it. End of stream
            // and the two matched exception messages lead to the reconnect steps below, while any
            // other exception ends the session.
            public void run()
            {


                try
                {

                    while (!closed)
                    {

                        // This is the main loop that will be continually called for the duration of the VNC Connection.

                        Log.log("Waiting for server message");
                        // Blocks until the server sends; closed is checked again afterwards
                        // because disconnect may have run during the wait.
                        int msgType = input.read();
                        if (closed)
                        {
                            break;
                        }

                        // Set for the whole message, so the screen updater does not send a request
                        // in the middle of decoding.
                        readingMessage = true;
                        Log.log("Read Server Message type: " + msgType);

                        if (msgType == 0)
                        {
                            readFrameBufferUpdate();
                        }
                        else if (msgType == 1)
                        {
                            readColourMap();
                        }
                        else if (msgType == 2)
                        {
                            readBell();
                        }
                        else if (msgType == 3)
                        {
                            readServerCutText();
                        }
                        else if (msgType == -1)
                        {
                            // -1 is end of stream; it leaves the loop and goes on to the reconnect
                            // steps.
                            break;
                        }

                        readingMessage = false;

                        Thread.yield();
                    }

                }
                catch (Exception exio)
                {

                    Log.log("ServerMessageThreadException: " + exio);
                    // A transfer limit or a local timeout leads to a reconnect, anything else ends the session.
                    if (exio.toString().indexOf("limit of number of bytes") >= 0 || exio.toString().indexOf("Local connection timed out after") >= 0)
                    {
                        // These two failures only log the byte count and fall through to the
                        // reconnect steps below.
                        Log.log("Data so far: " + (output.bytesWritten + input.bytesRead));
                    }
                    else
                    {
                        if (!closed)
                        {
                            // errors are not reported once the connection was closed
                            display.showDisconnected(ErrorMessages.describeError(exio), true);
                        }
                        // Any other failure ends the session: disconnect runs and no reconnect is
                        // attempted.
                        disconnect();
                        Log.log("ServerMessage Thread Ended");
                        return;
                    }
                }

                // Cleared here too, because a -1 or an exception can leave it set, which would
                // stop the screen updater from sending requests.
                readingMessage = false;

                // Reconnect
                zlibStream = null;
                // The compressed-stream state belongs to the old connection; clearing it makes
                // decodeZlib build a fresh stream for the new one.
                compressedInput = null;
                try
                {
                    // the old connection is closed before connect() replaces it
                    if (sshConnection != null) sshConnection.disconnect(null);
                    // The old SSH session and socket are closed before the new connection replaces
                    // them.
                    if (connection != null) connection.close();
                }
                catch (IOException e)
                {
                    Log.log(e);
                }

                try
                {
                    // wait 3 seconds before reconnecting
                    Thread.sleep(3000);
                }
                catch (Exception sle)
                {
                }

                // Connect
                if (!closed)
                {

                    Log.log("Reconnecting...");

                    reconnecting = true;	// no need to worry about centreCanvas()

                    // The reconnect repeats the full openConnection path, including SSH and
                    // authentication, on a new thread, and this thread then ends.
                    Thread t = new Thread(new ConnectRunnable(VncClient.this));

                    t.start();
                }

                Log.log("ServerMessage Thread Ended");
            }
        }).start();

        // send clipboard content to server..
        if (ErrorMessages.getClipboardText() != null)
        {
            // Local clipboard text, if any, is sent to the server once per connection.
            sendClientCutText();
        }

        // Zero lets the screen updater send a request as soon as input is newer, without waiting
        // for the interval.
        lastUpdate = 0;

        // Moves the server's pointer to the local pointer position with no buttons pressed.
        sendCursorPosition();

        // Records the area the first request covers, so the updater without a canvas cache sees no
        // scroll until the viewport moves.
        requestedOffsetX = display.viewport.offsetX;
        requestedOffsetY = display.viewport.offsetY;

        display.showLoading("Requesting screen...");

        // A reconnect asks only for the visible area, a first connection for the whole frame
        // buffer; both requests are non-incremental, so the server sends the full pixels of that
        // area.
        if (reconnecting)
        {

            sendUpdateRequest(display.viewport.offsetX,
                    display.viewport.offsetY,
                    display.getViewportWidth(),
                    display.getViewportHeight(), false);

            // Clearing the flag here also lets the screen updater resume.
            reconnecting = false;

        }
        else
        {

            sendUpdateRequest(0,
                    0,
                    frameBuffer.width,
                    frameBuffer.height, false);

        }

        // Only one updater thread exists per client; it keeps running through reconnects because
        // it checks closed and not the transport.
        if (screenUpdater == null)
        {

            // Create screen updater thread
            screenUpdater = new Runnable()
            {

                // Every 100 ms the loop asks for the viewport area only when every check passes:
                // no message is being decoded, no reconnect is running, the input is at least as
                // new as the last update, no request has gone out since that input, and the
                // interval has passed. Since readFrameBufferUpdate calls refreshScreen, each
                // decoded update leads to one more request after bufferUpdateInterval.
                public void run()
                {

                    while (!closed)
                    {

                        try
                        {

                            boolean needUpdate = !readingMessage;
                            // make sure we're not paused.
                            if (needUpdate)
                            {
                                if (isReconnecting(VncClient.this))
                                {
                                    needUpdate = false;
                                }
                            }
                            // check last event
                            if (needUpdate)
                            {
                                // Input older than the last update means nothing has changed since
                                // the screen was last refreshed.
                                if (getLastInput(VncClient.this) < getLastUpdate(VncClient.this))
                                {
                                    needUpdate = false;
                                }
                            }
                            // see if we really need and update
                            if (needUpdate)
                            {
                                // A request already sent after the latest input is not repeated.
                                if (getLastUpdateRequest(VncClient.this) >= getLastInput(VncClient.this))
                                {
                                    needUpdate = false;
                                }
                            }
                            // only request a new frame buffer after the update interval
                            if (needUpdate)
                            {
                                // Example with an interval of 1000 ms: an update at 5000 followed
                                // by input at 5200 waits until the clock passes 6000.
                                if (getLastUpdate(VncClient.this) + getBufferUpdateInterval() >= System.currentTimeMillis())
                                {
                                    needUpdate = false;
                                }
                            }

                            if (needUpdate)
                            {

                                // incremental unless scrolled without canvas cache
                                boolean incremental = true;

                                // Stamped before sending, so the next pass sees this request as
                                // newer than the input.
                                setLastUpdateRequest(VncClient.this, System.currentTimeMillis());

                                // With the cached canvas every request is incremental; without it,
                                // a scroll asks for the whole new area again.
                                if (isNoCanvasCache(VncClient.this))
                                {
                                    // Check if we have only scrolled:
                                    if ((getRequestedOffsetX(VncClient.this) != getDisplay(VncClient.this).viewport.offsetX) || (getRequestedOffsetY(VncClient.this) != getDisplay(VncClient.this).viewport.offsetY))
                                    {
                                        incremental = false;
                                    }
                                }
                                // The offsets actually requested are stored for the next scroll
                                // comparison.
                                setRequestedOffsetX(VncClient.this, getDisplay(VncClient.this).viewport.offsetX);
                                setRequestedOffsetY(VncClient.this, getDisplay(VncClient.this).viewport.offsetY);

                                sendUpdateRequestFor(VncClient.this, getDisplay(VncClient.this).viewport.offsetX,
                                        getDisplay(VncClient.this).viewport.offsetY,
                                        getDisplay(VncClient.this).getViewportWidth(),
                                        getDisplay(VncClient.this).getViewportHeight(), incremental);

                            }

                            // Poll period only; the update interval itself is enforced by the
                            // timestamp check above.
                            Thread.sleep(100);

                        }
                        catch (Exception exio)
                        {
                            // Exceptions are logged and polling goes on until closed is set.
                            Log.log(exio);
                        }
                    }
                    Log.log("CursorBuffer Thread Ended");
                }
            };

            new Thread(screenUpdater).start();
        }

    }

    /**
     * Example with a 1024x768 view and a 240x320 viewport: initial view 1 scrolls to (392, 224)
     * and view 2 to (0, 448). The pointer is placed from viewport.offsetX and offsetY as they
     * stand after scrollTo.
     */
    private void centreCanvas()
    {
        // Places the viewport as the profile says and puts the pointer in its centre.
        if (settings.initialView == 1)
        {
            this.display.scrollTo((this.display.getViewWidth() - this.display.getViewportWidth()) / 2, (this.display.getViewHeight() - this.display.getViewportHeight()) / 2);
        }
        else if (settings.initialView == 2)
        {
            this.display.scrollTo(0, this.display.getViewHeight() - this.display.getViewportHeight());
        }
        else
        {
            this.display.scrollTo(0, 0);
        }
        this.display.pointerX = this.display.viewport.offsetX + (this.display.getViewportWidth() / 2);
        this.display.pointerY = this.display.viewport.offsetY + (this.display.getViewportHeight() / 2);

        this.display.repaint();
    }

    public final void refreshScreen()
    {
        // Only stamps lastInput; the screen updater turns it into a request once the interval has
        // passed.
        lastInput = System.currentTimeMillis();
    }

    public final long getDataUsage()
    {
        // Sum of the bytes counted by the current input and output wrappers.
        return input.bytesRead + output.bytesWritten;
    }

    /**
     * Sets closed at once, so both loops and all error messages stop, then does the slower cleanup
     * on another thread. That thread adds this session's byte counts to the stored DataUsageTotal,
     * ends the SSH session, closes the socket, and closes and drops both streams. Exceptions
     * during cleanup are only logged.
     */
    public final void disconnect()
    {
        Log.log("Disconnecting");
        closed = true;

        new Thread(new Runnable()
        {

            public void run()
            {
                try
                {
                    // save data usage
                    long total = Settings.getLong("DataUsageTotal", 0L);
                    if (input != null && output != null) {
                        Settings.setLong("DataUsageTotal", total + (input.bytesRead + output.bytesWritten));
                    }

                    if (sshConnection != null) {
                        sshConnection.disconnect(null);
                    }

                    if (connection != null)
                    {
                        connection.close();
                    }

                    if (input != null)
                    {
                        input.close();
                        input = null;
                    }
                    if (output != null)
                    {
                        output.close();
                        output = null;
                    }

                }

                catch (Exception ex)
                {

                    Log.log(ex);
                }

            }
        }).start();
    }

    /**
     * Reads the 16-byte pixel format from ServerInit: four single bytes, three unsigned shorts,
     * three shift bytes and three padding bytes. Example: 32 bits per pixel gives bytesPerPixel 4.
     */
    private void readPixelFormat() throws IOException
    {

        // the server's pixel format
        Log.log("Reading pixel format");
        bitsPerPixel = input.read();
        bytesPerPixel = bitsPerPixel / 8;
        depth = input.read();
        bigEndian = (input.read() != 0);
        trueColour = (input.read() != 0);
        redMax = input.readUnsignedShort();
        greenMax = input.readUnsignedShort();
        blueMax = input.readUnsignedShort();
        redShift = input.read();
        greenShift = input.read();
        blueShift = input.read();
        input.read(); // padding
        input.read(); // padding
        input.read(); // padding
    }

    private void sendPixelFormat() throws IOException
    {
        Log.log("Sending Pixel Format");

        // Colour depth 0 keeps the server's format and sends nothing, 1 switches to an 8-bit
        // palette format, and any other value sends the server's own format back unchanged.
        if (settings.colorDepth == 0)
        {
            return;
        }
        else if (settings.colorDepth == 1)
        {
            // 8 bit format: 3 bits red, 3 bits green, 2 bits blue

            bitsPerPixel = 8;
            bytesPerPixel = 1;
            depth = 8;

            bigEndian = false;
            // With trueColour false the pixels are palette indexes, and readColourMap stores the
            // palette the server sends.
            trueColour = false;
            redMax = 7;
            greenMax = 7;
            blueMax = 3;
            redShift = 0;
            greenShift = 3;
            blueShift = 6;
        }

        // SetPixelFormat is 20 bytes: the 4-byte header, then the 16-byte format in the same
        // layout readPixelFormat reads.
        output.write(0); // 1 byte (offset 0) = message type, byte = 0 for SetPixelFormat.
        output.write(0); // 3 bytes (offset 1) = padding.
        output.write(0); //
        output.write(0); //

        output.write(bitsPerPixel); // byte (offset 4) = bits per pixel.
        output.write(depth); // byte (offset 5) = colour depth.
        output.write(bigEndian ? 1 : 0); // byte (offset 6) = big endian flag
        output.write(trueColour ? 1 : 0); // byte (offset 7) = true colour flag

        writeShort(output, redMax); // shorts (offset 8 - 13) = red, green and blue max.
        writeShort(output, greenMax);
        writeShort(output, blueMax);

        output.write(redShift); // byte (offset 14) = red shift
        output.write(greenShift); // byte (offset 15) = green shift
        output.write(blueShift); // byte (offset 16) = blue shift

        output.write(0); // 3 bytes (offset 17) = padding
        output.write(0); //
        output.write(0); //
        output.flush();
    }

    /**
     * Sends the supported encoding types to the server. As new encoding
     * types are implemented, the supported encoding types must be added.
     *
     */
    private void sendEncodings() throws IOException
    {
        Log.log("Sending Encoding");

        // the form stores the preferred encoding as an index: 0 ZRLE, 1 Hextile, 2 Raw
        boolean doZlib = (settings.encoding == 0);
        boolean doHex = (settings.encoding == 1);
        boolean doRaw = (settings.encoding == 2);

        // clienttoserver message, 2 bytes, then count

        output.write(2); // message type
        output.write(0); // padding,
        output.write(0); // 2 bytes
        // Example: ZRLE sends cursor, CopyRect, 16, Hextile, CoRRE, RRE and Raw, giving 5 + 2 = 7;
        // Hextile drops 16, giving 6; Raw keeps only cursor, CopyRect and Raw, giving 5 - 2 = 3.
        output.write(5 + (doZlib ? 2 : (doHex ? 1 : 0)) - (doRaw ? 2 : 0)); //Number of encodings

        // Each encoding is a 4-byte big-endian signed int written byte by byte; -239 is
        // 0xFFFFFF11, which gives 255, 255, 255, 17.
        output.write(255); // cursor pseudo-encoding (-239)
        output.write(255);
        output.write(255);
        output.write(17);

        output.write(0); // CopyRect
        output.write(0);
        output.write(0);
        output.write(1);

        if (doZlib)
        {
            output.write(0); // 16 = ZRLE-style zlib tiles
            output.write(0);
            output.write(0);
            output.write(16);
        }

        if (doHex || doZlib)
        {
            output.write(0); // 5 = Hextile
            output.write(0);
            output.write(0);
            output.write(5);
        }

        // the server uses the first encoding it knows, so Raw is only preferred without these
        if (!doRaw)
        {
            output.write(0); // 4 = CoRRE
            output.write(0);
            output.write(0);
            output.write(4);

            output.write(0); // 2 = RRE
            output.write(0);
            output.write(0);
            output.write(2);
        }


        // Raw is always last in the list, after every other encoding this client offers.
        output.write(0); // 0 = Raw
        output.write(0);
        output.write(0);
        output.write(0);
    }

    /**
     * Reads SetColourMapEntries after its type byte and replaces colourMap with a new array of
     * numberOfColours opaque ARGB values, which also becomes the viewport's palette.
     */
    public final void readColourMap() throws IOException
    {
        Log.log("Reading ColourMapEntries");

        // padding byte
        input.read();

        // first colour
        int colourToChange = input.readUnsignedShort();

        // how many of them
        int numberOfColours = input.readUnsignedShort();

        // the palette, each entry has 16 bit red, green and blue values.

        colourMap = new int[numberOfColours];

        for (int i = 0; i < colourMap.length; i++)
        {
            // read each red green and blue, they are shorts
            int red = input.readUnsignedShort();
            int green = input.readUnsignedShort();
            int blue = input.readUnsignedShort();

            // keep the high byte of each value in its ARGB position
            red <<= 8;

            // Example: red 0xFFFF becomes 0xFFFF00 after the shift and 0xFF0000 after the mask,
            // green 0x8040 masks to 0x8000, and blue 0x80FF shifts to 0x80, so each channel keeps
            // its high byte.
            int redColour = red & 0xff0000;

            int greenColour = green & 0xff00;

            int blueColour = (blue >>> 8) & 0xff;

            // opaque alpha plus the colours
            colourMap[i] = 0xff000000 + redColour + greenColour + blueColour;
        }

        display.viewport.palette = colourMap;
        Log.log("Done Reading ColourMapEntries");
    }

    /**
     * The bell carries no data after its type byte, so nothing is read and it is only logged.
     */
    public static void readBell()
    {
        Log.log("Reading Bell");
    }

    /**
     * ServerCutText: 3 padding bytes, a 4-byte length and the text, which replaces the local
     * clipboard after decoding with the platform default charset.
     */
    public final void readServerCutText() throws IOException
    {

        Log.log("Reading ServerCutText");
        input.read();
        input.read();
        input.read();
        byte[] cutText = readBytes(input.readInt());
        ErrorMessages.setClipboardText(new String(cutText));
    }

    /**
     * Reads the given number of bytes from the server, growing the buffer
     * only as the data actually arrives.
     *
     * @param length number of bytes announced by the server
     */
    private byte[] readBytes(int length) throws IOException
    {
        // A negative length, as read from a length word with its top bit set, is rejected before
        // anything is allocated.
        if (length < 0)
        {
            throw new IOException("Invalid length: " + length);
        }
        byte[] chunk = new byte[Math.min(length, 4096)];
        ByteArrayOutputStream data = new ByteArrayOutputStream(chunk.length);
        int remaining = length;
        // Example: length 10000 reads 4096, 4096 and 1808 bytes; length 0 makes an empty chunk,
        // skips the loop and returns an empty array.
        while (remaining > 0)
        {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, n);
            data.write(chunk, 0, n);
            remaining -= n;
        }
        return data.toByteArray();
    }

    /**
     * Ensures a rectangle lies inside the frame buffer.
     */
    private void checkRectangle(int x, int y, int w, int h) throws IOException
    {
        // Only the far edges are tested, since callers pass unsigned shorts that are never
        // negative. Example: frame buffer width 800 with x 700 and w 200 gives 900 and throws.
        if (x + w > frameBuffer.width || y + h > frameBuffer.height)
        {
            throw new IOException("Rectangle outside frame buffer");
        }
    }

    /**
     * ClientCutText: type 6, 3 padding bytes, a 4-byte length and the clipboard bytes; the length
     * is taken from the encoded bytes, not from the string.
     */
    private void sendClientCutText() throws IOException
    {

        Log.log("Sending ClientCutText");
        output.write(6);
        output.write(0);
        output.write(0);
        output.write(0);
        byte[] b = ErrorMessages.getClipboardText().getBytes();
        writeInt(output, b.length);
        output.write(b);
    }

    /**
     * Sends a frame buffer update request to the server
     *
     * @param x X postion of request
     * @param y Y postion of request
     * @param w width of request
     * @param h height of request
     * @param incremental Should update be incremental
     */
    private void sendUpdateRequest(int x, int y, int w, int h, boolean incremental) throws IOException 
    {

        // Clamped to the view. Example with view width 800: x -10 becomes 0 while w stays, and x
        // 700 with w 200 gives w 100.
        if (x < 0)
        {
            x = 0;
        }
        if (y < 0)
        {
            y = 0;
        }

        if ((x + w) > display.getViewWidth())
        {
            w = (display.getViewWidth() - x);
        }
        if ((y + h) > display.getViewHeight())
        {
            h = (display.getViewHeight() - y);
        }

        Log.log("Sending FrameBufferUpdateRequest " + x + "," + y + "," + w + "," + h + ", " + incremental);
        // FramebufferUpdateRequest is 10 bytes: type 3, the incremental flag, then x, y, w and h
        // as 16-bit values.
        output.write(3);
        output.write(incremental ? 1 : 0);
        writeShort(output, x);
        writeShort(output, y);
        writeShort(output, w);
        writeShort(output, h);
    }

    /**
     * True until the first update has been fully decoded; it controls the processing message and
     * the single startSession call.
     */
    private boolean firstFrame = true;

    /**
     * Reads one FramebufferUpdate after its type byte: a padding byte, the rectangle count, then
     * for each rectangle a 12-byte header followed by its data, dispatched on the encoding number.
     */
    public final void readFrameBufferUpdate() throws IOException 
    {

        Log.log("Reading FrameBufferUpdate");

        if (firstFrame)
        {
            display.showLoading("Processing screen...");
        }

        // padding byte

        input.read();
        int numberOfRectangles = input.readUnsignedShort();

        Log.log("num rects: " + numberOfRectangles);
        
        for (int rectangle = 0; rectangle < numberOfRectangles; rectangle++)
        {
            // read position

            int x = input.readUnsignedShort();
            int y = input.readUnsignedShort();
            int w = input.readUnsignedShort();
            int h = input.readUnsignedShort();

            int frameBufferEncoding = input.readInt();

            Log.log("x=" + x + " y=" + y + " w=" + w + " h=" + h);

            if (frameBufferEncoding == 0)
            { // Raw
                frameBuffer.decodeRaw(x, y, w, h, input);
            }
            else if (frameBufferEncoding == 1)
            { // CopyRect
                decodeCopyRect(x, y, w, h);
            }
            else if (frameBufferEncoding == 2)
            { //RRE
                decodeRRE(x, y, w, h);
            }
            else if (frameBufferEncoding == 4)
            { // CoRRE
                decodeCoRRE(x, y, w, h);
            }
            else if (frameBufferEncoding == 5)
            { // Hextile
                frameBuffer.decodeHextile(x, y, w, h, input);
            }
            else if (frameBufferEncoding == 16)
            {
                decodeZlib(x, y, w, h);
            }
            else if (frameBufferEncoding == -239)
            { // cursor pseudo-encoding
                decodeCursor(x, y, w, h);
            }
        }

        // After all rectangles: repaint, stamp lastUpdate, then refreshScreen, which leaves
        // lastInput just after lastUpdate, so the updater polls again after the interval.
        refreshDisplay();
        lastUpdate = System.currentTimeMillis();
        refreshScreen();
        if (firstFrame)
        {
            display.startSession();
            firstFrame = false;
        }
    }

    /**
     * CopyRect carries only the source position; w and h come from the rectangle header, and x and
     * y are the destination.
     */
    private void decodeCopyRect(int x, int y, int w, int h) throws IOException
    {

        Log.log("doing decodeCopyRect");
        int srcX = input.readUnsignedShort();
        int srcY = input.readUnsignedShort();

        frameBuffer.copyArea(srcX, srcY, w, h, x, y);
    }

    /**
     * Builds the rectangle in a w*h byte buffer, one byte per pixel: first the background, then
     * each subrectangle, and passes the buffer to putPixels. Colours are read as single bytes.
     */
    private void decodeRRE(int x, int y, int w, int h) throws IOException 
    {

        Log.log("doing decodeRRE");

        // Checked before w*h bytes are allocated, so a header outside the frame buffer fails
        // early.
        checkRectangle(x, y, w, h);

        int numSubrects = input.readInt();
        byte backgroundColour = input.readByte();

        byte[] b = new byte[w * h];
        for (int i = 0; i < b.length; i++)
        {
            b[i] = backgroundColour;
        }

        for (int i = 0; i < numSubrects; i++)
        {
            byte colour = input.readByte();
            int sux = input.readUnsignedShort();
            int suy = input.readUnsignedShort();
            int suw = input.readUnsignedShort();
            int suh = input.readUnsignedShort();

            // Each subrectangle must lie inside the rectangle, or its index into b would spill
            // into the next row or past the array.
            if (sux + suw > w || suy + suh > h)
            {
                throw new IOException("Subrectangle outside rectangle");
            }

            for (int dy = 0; dy < suh; dy++)
            {
                for (int dx = 0; dx < suw; dx++)
                {
                    // Example with w 10: the pixel at sux 2, suy 3 lands at index 3 * 10 + 2 = 32.
                    b[(suy + dy) * w + sux + dx] = colour;
                }
            }
        }

        frameBuffer.putPixels(b, x, y, w, h);
    }

    /**
     * Works like decodeRRE, except that subrectangle coordinates are single unsigned bytes, so
     * each subrectangle starts within 255 pixels of the rectangle's corner.
     */
    private void decodeCoRRE(int x, int y, int w, int h) throws IOException
    {

        Log.log("doing decodeCoRRE");

        checkRectangle(x, y, w, h);

        int numSubrects = input.readInt();
        byte backgroundColour = input.readByte();

        byte[] b = new byte[w * h];
        for (int i = b.length - 1; i >= 0; i--)
        {
            b[i] = backgroundColour;
        }

        for (int i = 0; i < numSubrects; i++)
        {

            byte colour = input.readByte();

            int sux = input.read();
            int suy = input.read();
            int suw = input.read();
            int suh = input.read();

            // read() returns -1 at end of stream, and OR-ing the four values is negative when any
            // of them is, so a truncated subrectangle is rejected before indexing.
            if ((sux | suy | suw | suh) < 0 || sux + suw > w || suy + suh > h)
            {
                throw new IOException("Subrectangle outside rectangle");
            }

            for (int dy = 0; dy < suh; dy++)
            {
                for (int dx = 0; dx < suw; dx++)
                {
                    b[(suy + dy) * w + sux + dx] = colour;
                }
            }
        }

        frameBuffer.putPixels(b, x, y, w, h);
    }

    /**
     * Decodes a ZRLE rectangle: a 4-byte compressed length, then zlib data that inflates to 64x64
     * tiles row by row, each tile starting with a subencoding byte. One limited input and one
     * inflating stream serve every rectangle of the connection.
     */
    private void decodeZlib(int x, int y, int w, int h) throws IOException 
    {

        Log.log("doing decodeZlib");

        if (compressedInput == null)
        {
            compressedInput = new LimitedInputStream();
            // compressedInput bounds what the inflater can take from input; the wrapped stream is
            // the one the tiles are read from.
            zlibStream = StreamWrappers.wrap(compressedInput);
        }

        // Number of compressed bytes for this rectangle:
        int compressedLength = input.readInt();
        // Limits the inflater to this rectangle's compressed bytes, so it cannot read into the
        // next message.
        compressedInput.setSource(input, compressedLength);

        int rw = w;
        int rh = h;
        // Example: w 150 gives 3 tile columns of widths 64, 64 and 22; h 64 gives one row.
        int tx = MathUtil.divideRoundUp(rw, 64);
        int ty = MathUtil.divideRoundUp(rh, 64);

        for (int dy = 0; dy < ty; dy++)
        {
            int th = 64;
            if (dy * 64 + th > rh)
            {
                th = rh - dy * 64;
            }
            int yy = y + dy * 64;

            for (int dx = 0; dx < tx; dx++)
            {
                int tw = 64;
                if (dx * 64 + tw > rw)
                {
                    tw = rw - dx * 64;
                }
                int xx = x + dx * 64;

                // Subencodings: 0 raw, 1 one colour, 2 to 16 packed palette, 128 plain RLE, above
                // 129 palette RLE; 129 and 17 to 127 stop decoding this rectangle.
                int subEncoding = zlibStream.read();
                if (subEncoding == 0)
                { // raw data
                    frameBuffer.decodeRaw(xx, yy, tw, th, zlibStream);
                }
                else if (subEncoding == 1)
                { // one colour
                    frameBuffer.decodeSolid(xx, yy, tw, th, zlibStream);
                }
                else if (subEncoding >= 2 && subEncoding <= 16)
                {
                    // 2 to 16 colours in palette
                    frameBuffer.decodePackedPalette(xx, yy, tw, th, subEncoding, zlibStream);
                }
                else if (subEncoding == 128)
                {
                    frameBuffer.decodeRLE(xx, yy, tw, th, zlibStream);
                }
                else if (subEncoding > 129)
                {
                    frameBuffer.decodePaletteRLE(xx, yy, tw, th, subEncoding, zlibStream);
                }
                else
                {
                    Log.log("Unknown subencoding: " + subEncoding);
                    return;
                }
            }
        }

        // The compressed input reads only as far as the pixels need; the rest of this rectangle's
        // bytes (the end of its flushed block) is handed to it before the next rectangle's.
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        // The loop stops at -1 once the limit is used up, so it takes only this rectangle's
        // remaining bytes; setInput with append true then adds them to the inflater's pending
        // input.
        for (int b; (b = compressedInput.read()) != -1;)
        {
            rest.write(b);
        }
        ((InflaterInputStream) zlibStream).getInflater().setInput(rest.toByteArray(), true);
    }

    /**
     * Allocates len ints and fills them through toPixelsInto.
     */
    private int[] toPixels(byte[] b, int len, int pixelBytes)
    {
        int[] intBuffer = new int[len];

        toPixelsInto(b, len, pixelBytes, intBuffer);
        return intBuffer;
    }

    /**
     * Looks up only the first byte of each pixel in colourMap, stepping pixelBytes through b.
     * Example with pixelBytes 4 and len 2: bytes 0 and 4 fill slots 0 and 1. Negative bytes are
     * moved into 0 to 255 first.
     */
    private void toPixelsInto(byte[] b, int len, int pixelBytes, int[] intBuffer)
    {
        // look up the first byte of each pixel in the colour map
        for (int i = 0; i < len * pixelBytes; i += pixelBytes)
        {
            intBuffer[i / pixelBytes] = colourMap[b[i] < 0 ? (256 + b[i]) : b[i]];
        }
    }

    /**
     * Cursor pseudo-encoding: w*h pixels followed by a 1-bit mask; the header's x and y are the
     * hotspot.
     */
    private void decodeCursor(int hotX, int hotY, int w, int h) throws IOException 
    {

        Log.log("doing decodeCursor");

        byte[] pixels = new byte[w * h * bytesPerPixel];

        input.readFully(pixels);


        // Mask rows are padded to whole bytes: w 10 gives 2 bytes per row, so h 10 needs 20 bytes.
        byte[] bitmask = new byte[h * ((w + 7) / 8)];

        input.readFully(bitmask);



        int[] intBuffer = toPixels(pixels, w * h, bytesPerPixel);

        int index, shift;
        int bytesPerRow = (w + 7) / 8;
        // make pixels outside the mask transparent


        for (int dy = 0; dy < h; dy++)
        {
            for (int dx = 0; dx < w; dx++)
            {
                // Bits are read most significant first: pixel dx 9 uses byte 1 of its row at shift
                // 6.
                index = bytesPerRow * dy + dx / 8;
                shift = 7 - dx % 8;
                if (((bitmask[index] >>> shift) & 1) == 0)
                {
                    // A cleared mask bit zeroes the alpha byte, which keeps the colour but makes
                    // the pixel transparent; set bits keep the palette's opaque alpha.
                    intBuffer[(dy * w + dx)] = intBuffer[(dy * w + dx)] & 0xffffff;
                }

            }
        }

        // display the cursor
        display.setCursorImage(intBuffer, w, h, hotX, hotY);

    }

    private void refreshDisplay()
    {
        display.repaint();
    }

    /**
     * Sends our current mouse position to the server
     */
    private void sendCursorPosition()
    {
        // Button mask 0 sends a plain move to display.pointerX and pointerY, and a write failure
        // is only logged.
        Log.log("Sending Cursor");

        try
        {
            sendPointerEvent(0);
        }
        catch (IOException ex)
        {
            Log.log(ex);
        }
    }

    /**
     * Sends a left button click.
     */
    public final void leftClick()
    {
        clickButton(1);
    }

    /**
     * Sends a click with button mask 4.
     */
    public final void rightClick()
    {
        clickButton(4);
    }

    /**
     * Sends a left button double click.
     */
    public final void doubleClick()
    {
        Log.log("Sending Double Click");

        try
        {

            // Two complete press and release pairs with button mask 1, sent one after the other.
            sendPointerEvent(1);
            sendPointerEvent(0);
            sendPointerEvent(1);
            sendPointerEvent(0);
            // Marks input, so the screen updater asks for the result of the click.
            refreshScreen();
        }
        catch (Exception e)
        {
            Log.log(e);
        }

    }

    /**
     * Sends a press and release of the given buttons at the pointer position.
     *
     * @param buttonMask The button mask to press
     */
    private void clickButton(int buttonMask)
    {

        Log.log("Sending Click");
        try
        {

            sendPointerEvent(buttonMask);
            sendPointerEvent(0);
            // Marks input, so the screen updater asks for the result of the click.
            refreshScreen();
        }
        catch (Exception e)
        {
            Log.log(e);
        }

    }

    /**
     * PointerEvent is 6 bytes: type 5, the button mask, then x and y; coordinates above 65535 lose
     * their upper bits in writeShort.
     */
    private void sendPointerEvent(int buttonMask) throws IOException 
    {

        output.write(5);

        output.write(buttonMask); // button mask, 0 for all buttons up.
        writeShort(output, display.pointerX);
        writeShort(output, display.pointerY);
    }

    /**
     * Converts a key code to an X Windows keysym.
     *
     * @param keycode key code of the key event
     *
     * @return int value of the key
     */
    private static int toKeysym(int keycode)
    {

        // The newline code 10 is sent as keysym 65293.
        if (keycode == 10)
        {
            keycode = 65293; // Return
        }
        else if (keycode > 0xFF00 || (keycode >= 0x20 && keycode <= 0x7e))
        {
            // already a keysym or printable ASCII, keep it
        }
        else
        {
            // Example: keycode 8 becomes 0xFF08, and a negative keycode -1 becomes 0xFEFF.
            keycode = keycode + 0xFF00;
        }

        return keycode;
    }

    /**
     * Sends a key event to the VNC server.
     *
     * @param keysym X Windows keysym
     * @param down Key event's status
     *
     * @exception java.io.IOException If there is an error writing the event
     *
     */
    private void sendKeyEvent(int keysym, boolean down) throws IOException 
    {
        // KeyEvent is 8 bytes: type 4, the down flag, 2 padding bytes and the 4-byte keysym.
        output.write(4);
        output.write(down ? 1 : 0);
        output.write(0);
        output.write(0);

        writeInt(output, keysym);

    }

    /**
     *  Sends a single key press and release.
     *
     * @param keyCode key code of the key event
     */
    public final void sendKey(int keyCode)
    {
        keyCode = toKeysym(keyCode);

        try
        {
            sendKeyEvent(keyCode, true);
            sendKeyEvent(keyCode, false);
        }
        catch (Exception e)
        {
            Log.log(e);
        }
    }

    /**
     *  Types the given text.
     *
     * @param text the text to send
     */
    public final void sendText(String text)
    {

        try
        {

            // Each character is converted and sent as its own press and release; an empty string
            // sends nothing.
            for (int i = 0; i < text.length(); i++)
            {
                int t = toKeysym(text.charAt(i));
                sendKeyEvent(t, true);
                sendKeyEvent(t, false);
            }
        }
        catch (IOException ex)
        {
            Log.log(ex);
        }
    }

    /**
     * Sends ALT + [key] command to the VNC server
     *
     * @param key The key to send ALT+[key]
     */
    public final void sendAltKey(int key)
    {

        key = toKeysym(key);

        Log.log("Sending ALT+" + key);

        try
        {
            // The modifier goes down before the key and up after it, so the server receives the
            // key while the modifier is held.
            sendKeyEvent(65513, true); // alt
            sendKeyEvent(key, true); // the key, goes down at same time
            sendKeyEvent(key, false);
            sendKeyEvent(65513, false);

        }
        catch (Exception e)
        {
            Log.log(e);
        }
    }

    /**
     * Sends CTRL + [key] command to the VNC server
     *
     * @param key Sends CTRL + [key]  keys.
     */
    public final void sendCtrlKey(int key)
    {

        key = toKeysym(key);

        Log.log("Sending CTRL+" + key);

        try
        {
            // Same order as sendAltKey, with 65507 around the key.
            sendKeyEvent(65507, true); // ctrl
            sendKeyEvent(key, true); // key
            sendKeyEvent(key, false);
            sendKeyEvent(65507, false);
        }
        catch (Exception e)
        {
            Log.log(e);
        }
    }

    /**
     * Sends Ctrl+Alt+Delete to the VNC server.
     */
    public final void sendCtrlAltDel()
    {

        try
        {

            // Presses 65507, 65513 and 65535 in that order and releases them in reverse order.
            sendKeyEvent(65507, true); // ctrl


            sendKeyEvent(65513, true); // alt
            sendKeyEvent(65535, true); //  delete
            sendKeyEvent(65535, false); //  delete
            sendKeyEvent(65513, false);
            sendKeyEvent(65507, false);
        }
        catch (Exception e)
        {
            Log.log(e);
        }
    }

    /**
     * Writes a single short (16 bits, big-endian) to the output stream.
     *
     * @param out The target OutputStream
     * @param v The short to write
     *
     * @exception java.io.IOException If the OutputStream object fails.
     */
    private static void writeShort(OutputStream out, int v) throws IOException 
    {
        // Example: 800 is 0x0320 and writes 0x03 then 0x20; only the low 16 bits of v are sent.
        out.write((v >>> 8) & 0xff);
        out.write((v >>> 0) & 0xff);
    }

    /**
     * Writes a single int (32 bits, big-endian) to the output stream.
     *
     * @param out The target OutputStream
     * @param v The integer to write
     *
     * @exception java.io.IOException If the OutputStream object fails.
     */
    private static void writeInt(OutputStream out, int v) throws IOException 
    {
        // Example: -239 writes 0xFF, 0xFF, 0xFF, 0x11, the same bytes sendEncodings writes by
        // hand.
        out.write((v >>> 24) & 0xff);
        out.write((v >>> 16) & 0xff);
        out.write((v >>> 8) & 0xff);
        out.write((v >>> 0) & 0xff);
    }

    public final void sendViewportPosition()
    {

        // Sends nothing itself; stamping lastInput makes the screen updater request the new
        // viewport area on a later pass.
        refreshScreen();
    }

    public final void sendPointerPosition()
    {
        sendCursorPosition();
    }
    
    public static void startConnection(VncClient vnc) 
    {
        // Called by ConnectRunnable.run on its new thread.
        vnc.openConnection();
    }
    
    /**
     * These static accessors give the anonymous tasks in initSession the client's private state:
     * the timestamps, offsets, flags and the update request.
     */
    public static CountingInputStream getInput(VncClient vnc)
    {
        return vnc.input;
    }
    
    public static AutoFlushOutputStream getOutput(VncClient vnc)
    {
        return vnc.output;
    }

    public static VncScreen getDisplay(VncClient vnc)
    {
        return vnc.display;
    }

    public static void setZlibStream(VncClient vnc, InputStream zlibStream)
    {
        // Setting both stream fields to null makes the next ZRLE rectangle build a fresh inflating
        // stream.
        vnc.zlibStream = zlibStream;
    }

    public static void setCompressedInput(VncClient vnc, LimitedInputStream compressedInput)
    {
        vnc.compressedInput = compressedInput;   
    }

    public static void setReconnecting(VncClient vnc, boolean reconnecting)
    {
        vnc.reconnecting = reconnecting;
    }
    
    public static boolean isReconnecting(VncClient vnc)
    {
        return vnc.reconnecting;
    }

    public static long getLastInput(VncClient vnc)
    {
        return vnc.lastInput;
    }

    public static long getLastUpdate(VncClient vnc)
    {
        return vnc.lastUpdate;
    }

    public static long getLastUpdateRequest(VncClient vnc)
    {
        return vnc.lastUpdateRequest;
    }
    
    public static int getBufferUpdateInterval()
    {
        return bufferUpdateInterval;
    }

    public static void setLastUpdateRequest(VncClient vnc, long currentTimeMillis)
    {
        vnc.lastUpdateRequest = currentTimeMillis;
    }

    public static boolean isNoCanvasCache(VncClient vnc)
    {
        return vnc.noCanvasCache;
    }

    public static int getRequestedOffsetX(VncClient vnc)
    {
        return vnc.requestedOffsetX;
    }

    public static int getRequestedOffsetY(VncClient vnc)
    {
        return vnc.requestedOffsetY;
    }

    public static void setRequestedOffsetX(VncClient vnc, int requestedOffsetX)
    {
        vnc.requestedOffsetX = requestedOffsetX;
    }

    public static void setRequestedOffsetY(VncClient vnc, int requestedOffsetY)
    {
        vnc.requestedOffsetY = requestedOffsetY;
    }

    public static void sendUpdateRequestFor(VncClient vnc, int offsetX, int offsetY, int scaledWidth,
                                            int scaledHeight, boolean incremental) throws IOException
    {
        // Goes through sendUpdateRequest, so the same clamping to the view applies.
        vnc.sendUpdateRequest(offsetX, offsetY, scaledWidth, scaledHeight, incremental);
    }

    public static SshSession getSshConnection(VncClient vnc)
    {
        return vnc.sshConnection;
    }

    public static StreamConnection getConnection(VncClient vnc)
    {
        return vnc.connection;
    }

    public static void setInput(VncClient vnc, CountingInputStream in)
    {
        // Replaces the stream that every reader in this class uses; getDataUsage and disconnect
        // then count and close the new one.
        vnc.input = in;
    }

    public static void setOutput(VncClient vnc, AutoFlushOutputStream out)
    {
        // Replaces the stream that every writer in this class uses; getDataUsage and disconnect
        // then count and close the new one.
        vnc.output = out;
    }
}
