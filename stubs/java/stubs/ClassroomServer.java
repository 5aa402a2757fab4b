// Stand-in for the classroom server (stubs/): a small working replacement of outside code, not the product.
package stubs;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.Results;
import CommonTypes.TCommand;
import CommonTypes.TFileInfo;
import CommonTypes.TFileInfo1;
import CommonTypes.TSimpleLogin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The classroom server's stand-in, on 127.0.0.1 only.
 * Usage: java -cp target/classes:target/test-classes stubs.ClassroomServer PORT HTTPPORT [ACCOUNTS] [RECORDINGSDIR]
 *
 * Every connection starts with the version handshake of SocketConnector.CheckVersion, then says what it is:
 * 250 a client (Session), 251 audio (AudioRelay), 252 video (VideoRelay), 253 the uploads of FileUploader.
 * Each frame it sends is a TCommand whose DataSize is the length of the payload that follows.
 */
public class ClassroomServer {
    static final byte[] EMPTY = new byte[0];

    private final int requestedPort;
    private final File recordingsDir;
    private final List<Account> accounts = new ArrayList<>();
    private final List<Room> rooms = new ArrayList<>();
    /** The logged-in client connection of each uid. */
    final Map<Integer, Session> sessions = new HashMap<>();
    /** The presentation library: the presentations (item 50) and their slides (item 51) by "NAME\Slide_N.jpg". */
    private final List<TFileInfo1> presentations = new ArrayList<>();
    private final Map<String, byte[]> slides = new HashMap<>();
    private int nextFileId = 1;
    private ServerSocket serverSocket;
    /** Every connection accepted and not yet ended: stop() closes them all. */
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    // API used by AudioRelay, VideoRelay, HttpService and the tests: keep these signatures.
    public ClassroomServer(int port, File accountsFile, File recordingsDir) {
        requestedPort = port;
        try {
            this.recordingsDir = recordingsDir != null ? recordingsDir : Files.createTempDirectory("stubs-recordings").toFile();
            for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
                String[] f = line.split("\\|");
                if (f[0].equals("user")) {
                    Account a = new Account();
                    a.uid = Integer.parseInt(f[1]);
                    a.user = f[2];
                    a.password = f[3];
                    a.userType = Integer.parseInt(f[4]);
                    a.token = f[5];
                    a.fullName = f[6];
                    accounts.add(a);
                } else if (f[0].equals("room")) {
                    rooms.add(new Room(this, f));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Binds 127.0.0.1:port (0: a free port) and accepts connections on its own threads. */
    public void start() throws IOException {
        serverSocket = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        daemon(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    connections.add(socket);
                    daemon(() -> serve(socket));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
    }

    public int port() { return serverSocket.getLocalPort(); }

    /** How many accepted connections have not ended yet. */
    public int openConnections() { return connections.size(); }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        List<Session> open;
        synchronized (sessions) { open = new ArrayList<>(sessions.values()); }
        for (Session s : open) s.close();
        for (Socket c : connections) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
        for (Room r : rooms) r.stopRecording();
    }

    public File recordingsDir() { return recordingsDir; }

    /** The account for that user and password, or null. */
    public Account login(String user, String password) {
        for (Account a : accounts) if (a.user.equals(user) && a.password.equals(password)) return a;
        return null;
    }

    public List<Account> accounts() { return accounts; }

    Account account(String user) {
        for (Account a : accounts) if (a.user.equals(user)) return a;
        return null;
    }

    /** The room with that id, or null. */
    public Room room(int roomId) {
        for (Room r : rooms) if (r.id == roomId) return r;
        return null;
    }

    public List<Room> rooms() { return rooms; }

    private void serve(Socket socket) {
        try {
            socket.setTcpNoDelay(true);
            LEDataInputStream in = new LEDataInputStream(new BufferedInputStream(socket.getInputStream()));
            LEDataOutputStream out = new LEDataOutputStream(socket.getOutputStream());
            String version = in.readDelphiString(10).trim();
            in.readDelphiString(20);
            int result = version.equals("8.0") ? Results.res_OK : Results.res_InvalidVersion;
            out.write(frame(0, 0, 0, result, bytes(o -> {
                o.writeDelphiString("8.0", 10);
                o.writeDelphiString("Feb-01-2012", 20);
            })));
            if (result != Results.res_OK) {
                socket.close();
                return;
            }
            int type = Integer.reverseBytes(in.readInt()); // big-endian on the wire
            switch (type) {
                case 250: new Session(this, socket, in).run(); break;
                case 251: AudioRelay.serve(this, socket, in, out); break;
                case 252: VideoRelay.serve(this, socket, in, out); break;
                case 253: serveUploads(in, out); break;
                default: socket.close();
            }
        } catch (IOException e) {
            // the connection ended
        } finally {
            connections.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** FileUploader: items of a TFileInfo1 and its bytes, each answered with its command and a result. */
    private void serveUploads(LEDataInputStream in, LEDataOutputStream out) throws IOException {
        while (true) {
            TCommand cmd = new TCommand();
            cmd.readFromStream(in);
            TFileInfo1 fi = new TFileInfo1();
            fi.readFromStream(in);
            byte[] data = new byte[(int) cmd.DataSize - fi.getSize()];
            in.readFully(data);
            int result = Results.res_OK;
            synchronized (presentations) {
                if (cmd.CommandID == 51) {
                    slides.put(fi.Comment + "\\" + fi.FileName, data);
                } else if (cmd.CommandID == 50) {
                    fi.ID = nextFileId++;
                    fi.UploadDateTime = delphiNow();
                    presentations.add(fi);
                } else {
                    result = Results.res_OperationNotAllowed;
                }
            }
            out.write(frame(cmd.CommandID, cmd.UserID, cmd.RoomIndex, result, EMPTY));
        }
    }

    /** The presentations whose name or group contains the filter (any case). */
    List<TFileInfo1> presentations(String filter) {
        List<TFileInfo1> list = new ArrayList<>();
        synchronized (presentations) {
            for (TFileInfo1 fi : presentations) {
                if (fi.FileName.toLowerCase().contains(filter.toLowerCase())
                        || fi.GroupName.toLowerCase().contains(filter.toLowerCase())) list.add(fi);
            }
        }
        return list;
    }

    /** Removes the presentation with that file's ID and its slides; false when there is none. */
    boolean deletePresentation(TFileInfo file) {
        synchronized (presentations) {
            for (TFileInfo1 fi : presentations) {
                if (fi.ID == file.ID) {
                    presentations.remove(fi);
                    slides.keySet().removeIf(k -> k.startsWith(fi.Comment + "\\"));
                    return true;
                }
            }
        }
        return false;
    }

    /** The JPEG of "PRESENTATIONNAME\Slide_N.jpg", or null. */
    byte[] slide(String path) {
        synchronized (presentations) { return slides.get(path); }
    }

    interface Writer { void write(LEDataOutputStream o) throws IOException; }

    /** A media connection's user and room (AudioRelay, VideoRelay), once its login is accepted. */
    static class MediaLogin {
        Account account;
        Room room;
    }

    /**
     * A media connection's login (AudioConnector, VideoConnector): TSimpleLogin and the room id, answered by
     * one header with replyCommand. null when refused: the socket is closed then.
     */
    MediaLogin mediaLogin(Socket socket, LEDataInputStream in, LEDataOutputStream out, int replyCommand) throws IOException {
        TSimpleLogin login = new TSimpleLogin();
        login.readFromStream(in);
        int roomId = in.readUnsignedShort();
        MediaLogin m = new MediaLogin();
        m.account = login(login.Username, login.Password);
        m.room = room(roomId);
        TCommand reply = new TCommand(replyCommand, login.UID, roomId);
        if (m.account == null || m.account.uid != login.UID) {
            reply.Result = Results.res_InvalidPass;
        } else if (m.room == null || !m.room.hasUser(m.account.uid)) {
            reply.Result = Results.res_InvalidRoomID;
        }
        reply.writeToStream(out);
        out.flush();
        if (reply.Result == Results.res_OK) return m;
        socket.close();
        return null;
    }

    /** One command on a media connection; a failure is left to that connection's own loop. */
    static void send(LEDataOutputStream out, TCommand header, byte[] payload) {
        synchronized (out) {
            try {
                header.DataSize = payload.length;
                header.writeToStream(out);
                out.write(payload);
                out.flush();
            } catch (IOException gone) {
            }
        }
    }

    /** The bytes that w writes. */
    static byte[] bytes(Writer w) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try {
            w.write(new LEDataOutputStream(b));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return b.toByteArray();
    }

    static byte[] ints(int... values) {
        return bytes(o -> { for (int v : values) o.writeInt(v); });
    }

    /** A TCommand (time stamped now, DataSize the payload's length) followed by the payload. */
    static byte[] frame(int commandId, int fromUid, int roomId, int result, byte[] payload) {
        TCommand c = new TCommand(commandId, fromUid, roomId);
        c.Result = result;
        c.TimeStamp = delphiNow();
        c.DataSize = payload.length;
        return bytes(o -> {
            c.writeToStream(o);
            o.write(payload);
        });
    }

    /** Now as a Delphi date: days since 1899-12-30 (UTC). */
    static double delphiNow() {
        return System.currentTimeMillis() / 86400000.0 + 25569;
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws Exception {
        ClassroomServer server = new ClassroomServer(Integer.parseInt(args[0]),
                new File(args.length > 2 ? args[2] : "stubs/accounts.txt"), args.length > 3 ? new File(args[3]) : null);
        server.start();
        new HttpService(server, Integer.parseInt(args[1])).start();
        System.out.println("Stand-in classroom server on 127.0.0.1:" + server.port() + ", recordings in " + server.recordingsDir());
        Thread.currentThread().join();
    }
}
