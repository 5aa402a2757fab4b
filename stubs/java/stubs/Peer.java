// Stand-in for another desktop client (stubs/): logs into a room over the client connection.
package stubs;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.TClientRecord;
import CommonTypes.TCommand;
import CommonTypes.TSimpleLogin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** A second user for the tests and the screen-sharing peer: connect (type 250), log in, join a room. */
public class Peer {
    public static class Received {
        public TCommand header;
        public byte[] payload;
    }

    private final Socket socket;
    private final LEDataInputStream in;
    private final LEDataOutputStream out;
    private final TClientRecord record = new TClientRecord();
    private final int roomId;
    private final List<Received> received = new ArrayList<>();

    /** Returns once the room answered the join (75); throws when the login or the join is refused. */
    public Peer(String host, int port, String user, String password, int roomId) throws IOException {
        this.roomId = roomId;
        socket = new Socket(host, port);
        socket.setTcpNoDelay(true);
        in = new LEDataInputStream(new BufferedInputStream(socket.getInputStream()));
        out = new LEDataOutputStream(socket.getOutputStream());
        out.writeDelphiString("8.0", 10);
        out.writeDelphiString("Feb-01-2012", 20);
        read();
        out.writeBEInt(250);
        TSimpleLogin login = new TSimpleLogin();
        login.Username = user;
        login.Password = password;
        login.writeToStream(out);
        Received reply = read();
        if (reply.header.Result != 0) {
            close();
            throw new IOException("login refused: " + reply.header.Result);
        }
        record.readFromStream(new LEDataInputStream(new ByteArrayInputStream(reply.payload)));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    Received r = read();
                    synchronized (received) {
                        received.add(r);
                        received.notifyAll();
                    }
                }
            } catch (IOException e) {
                // closed
            }
        }, "stub-peer-" + user);
        reader.setDaemon(true);
        reader.start();
        send(75, ClassroomServer.ints(roomId));
        Received joined = next(75, 10000);
        if (joined == null || joined.header.Result != 0) {
            close();
            throw new IOException("join refused: " + (joined == null ? "no answer" : joined.header.Result));
        }
    }

    public int uid() { return record.UID; }

    public void send(int commandId, byte[] payload) throws IOException {
        TCommand c = new TCommand(commandId, uid(), roomId);
        c.DataSize = payload.length;
        synchronized (out) {
            c.writeToStream(out);
            out.write(payload);
        }
    }

    /** Waits up to timeoutMs for the next received command with that id; null when none came. */
    public Received next(int commandId, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Received r : received) {
                    if (r.header.CommandID == commandId) {
                        received.remove(r);
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try {
                    received.wait(left);
                } catch (InterruptedException e) {
                    return null;
                }
            }
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private Received read() throws IOException {
        Received r = new Received();
        r.header = new TCommand();
        r.header.readFromStream(in);
        r.payload = new byte[(int) r.header.DataSize];
        in.readFully(r.payload);
        return r;
    }
}
