package us.velvivan.android.syncmate;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * The desktop program's side of the protocol, as the tests drive it: little-endian requests
 * (command, channel, size, payload), replies read back with their 93 fragments acknowledged, and
 * the records that the data commands exchange.
 */
final class Desktop implements Closeable {
    static final int CHANNEL = 7;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;

    /** One reply: its command and payload, read little-endian. */
    static final class Reply {
        final int command;
        final byte[] payload;

        Reply(int command, byte[] payload) {
            this.command = command;
            this.payload = payload;
        }

        ByteBuffer data() {
            return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        }

        String text() {
            return new String(payload, StandardCharsets.UTF_8);
        }

        String latin1() {
            return new String(payload, StandardCharsets.ISO_8859_1);
        }

        /** The 8-byte value of the first field with this name. */
        long longField(String name) {
            return data().getLong(latin1().indexOf(name) + name.length() + 4);
        }
    }

    /** Connects to the phone on 127.0.0.1:43603, from the given local address, once it listens. */
    Desktop(String from) throws Exception {
        this(connect(from));
    }

    Desktop() throws Exception {
        this("127.0.0.1");
    }

    /** Speaks over other streams, such as a Bluetooth socket's. */
    Desktop(InputStream in, OutputStream out) {
        this.socket = null;
        this.in = new DataInputStream(in);
        this.out = out;
    }

    private Desktop(Socket socket) throws IOException {
        this.socket = socket;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = socket.getOutputStream();
    }

    private static Socket connect(String from) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            try {
                Socket s = new Socket(InetAddress.getByName("127.0.0.1"), 43603, InetAddress.getByName(from), 0);
                s.setSoTimeout(60000);
                return s;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end)
                    throw e;
                Thread.sleep(50);
            }
        }
    }

    void write(int command, byte[] payload) throws IOException {
        out.write(ByteBuffer.allocate(6 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) command).putShort((short) CHANNEL).putShort((short) payload.length)
                .put(payload).array());
        out.flush();
    }

    /** Reads one reply, acknowledging and joining the 93 fragments before it. */
    Reply read() throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        while (true) {
            byte[] header = new byte[6];
            in.readFully(header);
            ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int command = h.getShort(0);
            if (h.getShort(2) != CHANNEL)
                throw new IOException("reply on channel " + h.getShort(2));
            byte[] payload = new byte[h.getShort(4) & 0xffff];
            in.readFully(payload);
            data.write(payload);
            if (command != 93)
                return new Reply(command, data.toByteArray());
            out.write(0);
            out.flush();
        }
    }

    void timeout(int millis) throws IOException {
        socket.setSoTimeout(millis);
    }

    int readByte() throws IOException {
        return in.read();
    }

    Reply send(int command, byte[] payload) throws IOException {
        write(command, payload);
        return read();
    }

    Reply send(int command) throws IOException {
        return send(command, new byte[0]);
    }

    @Override
    public void close() throws IOException {
        if (socket != null)
            socket.close();
    }

    // Payload builders

    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ByteBuffer n = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        for (Object p : parts) {
            n.clear();
            if (p instanceof Long)
                b.write(n.putLong((Long) p).array(), 0, 8);
            else if (p instanceof Integer)
                b.write(n.putInt((Integer) p).array(), 0, 4);
            else if (p instanceof Short)
                b.write(n.putShort((Short) p).array(), 0, 2);
            else if (p instanceof String)
                b.write(((String) p).getBytes(StandardCharsets.UTF_8), 0, ((String) p).getBytes(StandardCharsets.UTF_8).length);
            else
                b.write((byte[]) p, 0, ((byte[]) p).length);
        }
        return b.toByteArray();
    }

    /** A string after its short length, as the file and SMS commands take it. */
    static byte[] str16(String s) {
        return bytes((short) s.getBytes(StandardCharsets.UTF_8).length, s);
    }

    /** A record's name, which opens a group. */
    static byte[] tag(String name) {
        return str16(name);
    }

    static byte[] field(String name, Object value) {
        byte[] v = String.valueOf(value).getBytes(StandardCharsets.UTF_8);
        return bytes(str16(name), v.length, v);
    }

    static final byte[] END = { 0, 0 };

    /** The added, changed and deleted ids of a check reply. */
    static long[][] ids(Reply check) {
        ByteBuffer b = check.data();
        long[][] ids = new long[3][];
        for (int i = 0; i < 3; i++) {
            ids[i] = new long[b.getShort()];
            for (int j = 0; j < ids[i].length; j++)
                ids[i][j] = b.getLong();
        }
        return ids;
    }
}
