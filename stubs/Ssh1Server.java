/*
 * Stand-in for an SSH-1 server (not the real thing: no SSH-1 server can be had on this machine, and
 * OpenSSH speaks SSH-2 only). It speaks protocol 1.5 far enough to carry a tunnel: its own RSA host
 * key (1024 bits) and server key (768 bits), made at start; the session key the client wraps in
 * both; 3DES (three DES passes, each chained in CBC on its own); CRC-32 checked packets; a password
 * check for one user; and port-open channels forwarded to the host and port they name. It runs no
 * shell. Run with: java stubs/Ssh1Server.java <port> <user> <password>
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Ssh1Server {
    static final SecureRandom RANDOM = new SecureRandom();
    static final int[] CRC_TABLE = new int[256];
    static RSAPrivateCrtKey hostKey, serverKey;
    static String user, password;

    public static void main(String[] args) throws Exception {
        for (int i = 0; i < 256; i++) {
            int c = i;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xedb88320 : c >>> 1;
            CRC_TABLE[i] = c;
        }
        int port = Integer.parseInt(args[0]);
        user = args[1];
        password = args[2];
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Unlike a real SSH-1 server, which loads its host key from a file and keeps it across
        // restarts, this stub makes a new host key at every start, so a client that remembers host
        // keys sees a changed key on each run. The server key made next is likewise kept for the
        // whole run rather than remade on a timer.
        hostKey = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        generator.initialize(768);
        serverKey = (RSAPrivateCrtKey) generator.generateKeyPair().getPrivate();
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("SSH-1 stand-in on port " + port);
        while (true) {
            Socket socket = listener.accept();
            new Thread(() -> {
                try {
                    new Connection(socket).run();
                } catch (Exception e) {
                    System.out.println("connection ended: " + e);
                }
                try { socket.close(); } catch (Exception e) { }
            }).start();
        }
    }

    /** The CRC-32 register of SSH-1: starts at zero and is not inverted. */
    static int crc(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) crc = (crc >>> 8) ^ CRC_TABLE[(crc ^ data[i]) & 0xff];
        return crc;
    }

    static byte[] magnitude(BigInteger n) {
        byte[] bytes = n.toByteArray();
        return bytes[0] == 0 && bytes.length > 1 ? Arrays.copyOfRange(bytes, 1, bytes.length) : bytes;
    }

    /** RSA with PKCS#1 type 2 padding taken off. */
    static BigInteger unwrap(BigInteger value, RSAPrivateCrtKey key) {
        byte[] block = magnitude(value.modPow(key.getPrivateExponent(), key.getModulus()));
        if (block[0] != 2) throw new IllegalStateException("bad session key padding");
        int start = 1;
        while (block[start] != 0) start++;
        return new BigInteger(1, Arrays.copyOfRange(block, start + 1, block.length));
    }

    static class Connection {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        Cipher[] encrypt, decrypt;
        final Map<Integer, Socket> channels = new HashMap<>();
        int nextChannel = 0;

        Connection(Socket socket) throws Exception {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        void run() throws Exception {
            out.write("SSH-1.5-Ssh1Server_stand-in\n".getBytes());
            StringBuilder line = new StringBuilder();
            for (int c; (c = in.read()) != '\n'; ) {
                if (c < 0) return;
                line.append((char) c);
            }
            if (!line.toString().startsWith("SSH-1.")) throw new IllegalStateException("not an SSH-1 client: " + line);

            byte[] cookie = new byte[8];
            RANDOM.nextBytes(cookie);
            ByteBuffer key = ByteBuffer.allocate(1024);
            key.put(cookie);
            key.putInt(serverKey.getModulus().bitLength());
            putMpi(key, serverKey.getPublicExponent());
            putMpi(key, serverKey.getModulus());
            key.putInt(hostKey.getModulus().bitLength());
            putMpi(key, hostKey.getPublicExponent());
            putMpi(key, hostKey.getModulus());
            key.putInt(0);
            key.putInt(1 << 3); // 3DES
            key.putInt(1 << 3); // password
            send(2, Arrays.copyOf(key.array(), key.position()));

            ByteBuffer sessionKey = ByteBuffer.wrap(expect(3));
            if (sessionKey.get() != 3) throw new IllegalStateException("only 3DES is offered");
            byte[] echoed = new byte[8];
            sessionKey.get(echoed);
            if (!Arrays.equals(echoed, cookie)) throw new IllegalStateException("cookie mismatch");
            BigInteger wrapped = getMpi(sessionKey);
            // The client wraps with the smaller key first, so the larger one comes off first.
            BigInteger inner = unwrap(wrapped, hostKey);
            byte[] unwrapped = magnitude(unwrap(inner, serverKey));
            byte[] secret = new byte[32];
            System.arraycopy(unwrapped, 0, secret, 32 - unwrapped.length, unwrapped.length);
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(magnitude(hostKey.getModulus()));
            md5.update(magnitude(serverKey.getModulus()));
            md5.update(cookie);
            byte[] sessionId = md5.digest();
            for (int i = 0; i < 16; i++) secret[i] ^= sessionId[i];
            encrypt = new Cipher[] { des(secret, 0, true), des(secret, 1, false), des(secret, 2, true) };
            decrypt = new Cipher[] { des(secret, 2, false), des(secret, 1, true), des(secret, 0, false) };
            send(14, new byte[0]);

            boolean userOk = false, signedIn = false, interactive = false;
            while (true) {
                byte[] packet = read();
                ByteBuffer data = ByteBuffer.wrap(packet, 1, packet.length - 1);
                switch (packet[0]) {
                    case 1: // DISCONNECT
                        return;
                    case 4: // USER: a password is always asked
                        userOk = getString(data).equals(user);
                        send(15, new byte[0]);
                        break;
                    case 9: // AUTH_PASSWORD
                        signedIn = userOk && getString(data).equals(password);
                        send(signedIn ? 14 : 15, new byte[0]);
                        break;
                    case 12: // EXEC_SHELL: the interactive session starts, with no shell behind it
                        interactive = signedIn;
                        break;
                    case 29: // PORT_OPEN
                        int clientChannel = data.getInt();
                        String host = getString(data);
                        int port = data.getInt();
                        if (!interactive) throw new IllegalStateException("port open before the interactive session");
                        openChannel(clientChannel, host, port);
                        break;
                    case 23: { // CHANNEL_DATA
                        Socket target = channels.get(data.getInt());
                        byte[] bytes = new byte[data.getInt()];
                        data.get(bytes);
                        if (target != null) target.getOutputStream().write(bytes);
                        break;
                    }
                    case 24: { // CHANNEL_CLOSE
                        // A real SSH-1 peer answers a close with a close confirmation (message 25)
                        // unless it has already sent its own close. This stub sends none and only
                        // drops the channel and its socket.
                        Socket target = channels.remove(data.getInt());
                        if (target != null) target.close();
                        break;
                    }
                    case 32: // IGNORE
                        break;
                    default:
                        if (!interactive) send(15, new byte[0]);
                }
            }
        }

        void openChannel(int clientChannel, String host, int port) throws Exception {
            Socket target;
            try {
                target = new Socket(host, port);
            } catch (Exception e) {
                send(22, ByteBuffer.allocate(4).putInt(clientChannel).array());
                return;
            }
            int serverChannel = nextChannel++;
            channels.put(serverChannel, target);
            send(21, ByteBuffer.allocate(8).putInt(clientChannel).putInt(serverChannel).array());
            new Thread(() -> {
                byte[] buffer = new byte[8192];
                try {
                    InputStream from = target.getInputStream();
                    for (int n; (n = from.read(buffer)) > 0; ) {
                        send(23, ByteBuffer.allocate(8 + n).putInt(clientChannel).putInt(n).put(buffer, 0, n).array());
                    }
                    if (channels.remove(serverChannel) != null) send(24, ByteBuffer.allocate(4).putInt(clientChannel).array());
                } catch (Exception e) {
                    // the connection is gone
                }
            }).start();
        }

        Cipher des(byte[] secret, int part, boolean encrypting) throws Exception {
            Cipher cipher = Cipher.getInstance("DES/CBC/NoPadding");
            cipher.init(encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(secret, 8 * part, 8, "DES"), new IvParameterSpec(new byte[8]));
            return cipher;
        }

        byte[] expect(int type) throws Exception {
            byte[] packet = read();
            if (packet[0] != type) throw new IllegalStateException("expected message " + type + ", got " + packet[0]);
            return Arrays.copyOfRange(packet, 1, packet.length);
        }

        /** One packet: its type, then its data. */
        byte[] read() throws Exception {
            int length = in.readInt();
            if (length < 5 || length > 262144) throw new IllegalStateException("bad packet length " + length);
            int padding = 8 - length % 8;
            byte[] body = new byte[padding + length];
            in.readFully(body);
            if (decrypt != null) for (Cipher c : decrypt) body = c.update(body);
            int crc = ByteBuffer.wrap(body, body.length - 4, 4).getInt();
            if (crc != crc(body, body.length - 4)) throw new IllegalStateException("bad CRC");
            return Arrays.copyOfRange(body, padding, body.length - 4);
        }

        synchronized void send(int type, byte[] data) throws Exception {
            int length = data.length + 5;
            int padding = 8 - length % 8;
            byte[] body = new byte[padding + length];
            RANDOM.nextBytes(body);
            body[padding] = (byte) type;
            System.arraycopy(data, 0, body, padding + 1, data.length);
            ByteBuffer.wrap(body, body.length - 4, 4).putInt(crc(body, body.length - 4));
            if (encrypt != null) for (Cipher c : encrypt) body = c.update(body);
            out.writeInt(length);
            out.write(body);
            out.flush();
        }
    }

    static void putMpi(ByteBuffer buffer, BigInteger n) {
        buffer.putShort((short) n.bitLength());
        buffer.put(magnitude(n));
    }

    static BigInteger getMpi(ByteBuffer buffer) {
        byte[] bytes = new byte[((buffer.getShort() & 0xffff) + 7) / 8];
        buffer.get(bytes);
        return new BigInteger(1, bytes);
    }

    static String getString(ByteBuffer buffer) {
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes);
    }
}
