// Stand-in for the classroom server (stubs/): one client connection (type 250), not the product.
package stubs;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.Results;
import CommonTypes.TCommand;
import CommonTypes.TSimpleLogin;
import CommonTypes.constants;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import static stubs.ClassroomServer.EMPTY;
import static stubs.ClassroomServer.bytes;
import static stubs.ClassroomServer.ints;

/** TSimpleLogin, the reply and the TClientRecord, then commands until the connection ends; room commands go to Room. */
class Session {
    final ClassroomServer server;
    final Socket socket;
    final LEDataInputStream in;
    final OutputStream out;
    Account account;
    volatile Room room;
    /** This session's user type (99 changes it) and its TClientStatusPack values in the room. */
    int userType, online, mike, video, motion;
    boolean board;
    private double loginTime;
    /** After 33, 60 or a wrong token: nothing more is sent or done; the client closes the connection. */
    private volatile boolean ended;

    Session(ClassroomServer server, Socket socket, LEDataInputStream in) throws IOException {
        this.server = server;
        this.socket = socket;
        this.in = in;
        this.out = socket.getOutputStream();
    }

    int uid() { return account.uid; }

    boolean teacher() { return userType >= 1000; }

    void run() throws IOException {
        try {
            TSimpleLogin login = new TSimpleLogin();
            login.readFromStream(in);
            Account a = server.login(login.Username.trim(), login.Password.trim());
            if (a == null) {
                send(77, 0, server.account(login.Username.trim()) == null ? Results.res_InvalidUserID : Results.res_InvalidPass, EMPTY);
                return;
            }
            account = a;
            userType = a.userType;
            loginTime = ClassroomServer.delphiNow();
            Session first;
            synchronized (server.sessions) { first = server.sessions.put(a.uid, this); }
            if (first != null) {
                first.send(33, a.uid, 0, EMPTY);
                first.end();
            }
            send(77, a.uid, 0, bytes(this::writeClientRecord));
            while (true) {
                TCommand cmd = new TCommand();
                cmd.readFromStream(in);
                byte[] p = new byte[(int) cmd.DataSize];
                in.readFully(p);
                handle(cmd.CommandID, p, new LEDataInputStream(new ByteArrayInputStream(p)));
            }
        } finally {
            close();
            if (account != null) synchronized (server.sessions) { server.sessions.remove(account.uid, this); }
        }
    }

    private void handle(int id, byte[] p, LEDataInputStream d) throws IOException {
        if (ended) return;
        switch (id) {
            case 57: // ping-pong
                send(57, uid(), 0, EMPTY);
                break;
            case 164: { // token: none (the app sends "" when its link has none) or the account's
                String token = d.readStringIntSize();
                boolean valid = token.isEmpty() || token.equals(account.token);
                send(164, uid(), valid ? 0 : Results.res_WrongSessionID, EMPTY);
                if (!valid) end();
                break;
            }
            case 113: // remote ports: the one port serves every connection type
                send(113, uid(), 0, ints(server.port(), server.port()));
                break;
            case 75:
                join(d.readInt());
                break;
            default:
                Room r = room;
                if (r != null) synchronized (r) { r.handle(this, id, p, d); }
        }
    }

    private void join(int roomId) {
        Room r = server.room(roomId);
        if (r == null) {
            send(75, uid(), Results.res_InvalidRoomID, EMPTY);
            return;
        }
        leaveRoom();
        int result = r.join(this);
        if (result != 0) send(75, uid(), result, EMPTY);
    }

    /** Sets this user's rights and status as they start in a room. */
    void enter(Room r) {
        room = r;
        online = constants.osOnline;
        mike = teacher() ? constants.msGranted : constants.msForbidden;
        video = teacher() && r.allowVideo ? constants.camGranted : constants.camNone;
        board = teacher();
        motion = 0;
    }

    void leaveRoom() {
        Room r = room;
        if (r != null) r.leave(this);
    }

    /**
     * Leaves the room (told to it) and sends nothing more: a FIN after what was sent. (Closing with the client's
     * commands unread would reset the connection, and the client could lose the last command sent to it.)
     */
    void end() {
        leaveRoom();
        ended = true;
        try {
            socket.shutdownOutput();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Leaves the room (told to it) and closes the connection. */
    void close() {
        leaveRoom();
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    void send(int commandId, int fromUid, int result, byte[] payload) {
        Room r = room;
        sendFrame(ClassroomServer.frame(commandId, fromUid, r == null ? 0 : r.id, result, payload));
    }

    synchronized void sendFrame(byte[] frame) {
        try {
            out.write(frame);
        } catch (IOException e) {
            try {
                socket.close(); // the reading thread then leaves the room
            } catch (IOException e2) {
                // already closed
            }
        }
    }

    /** TClientRecord, in the order of its readFromStream. */
    void writeClientRecord(LEDataOutputStream o) throws IOException {
        Room r = room;
        String ip = socket.getInetAddress().getHostAddress();
        o.writeInt(uid());
        o.writeInt(r == null ? 0 : r.id); // RoomIndex
        o.writeUtf8ToDelphiStr(account.user, 20); // DisplayName
        o.writeUtf8ToDelphiStr(account.fullName, 128);
        o.writeUtf8ToDelphiStr("", 128); // Email
        o.writeUtf8ToDelphiStr("", 128); // Address
        o.writeInt(0); // CityId
        o.writeUtf8ToDelphiStr("", 50); // CityName
        o.writeInt(0); // CountryID
        o.writeUtf8ToDelphiStr("", 20); // ZipCode
        o.writeUtf8ToDelphiStr("", 100); // Phones
        o.writeDelphiDate(0); // CreateDateTime
        o.writeUtf8ToDelphiStr("", 20); // CreateIP
        o.writeUtf8ToDelphiStr(ip, 20); // LoginIP
        o.writeInt(userType);
        o.writeUtf8ToDelphiStr("", 3); // SexID
        o.writeDelphiDate(0); // BirthDate
        o.writeUtf8ToDelphiStr("", 50); // Password: not sent back
        o.writeInt(0); // PersonalityID
        o.writeUtf8ToDelphiStr("", 100); // Profession
        o.writeUtf8ToDelphiStr("", 100); // Languages
        o.writeInt(0); // SeatID
        o.writeInt(0); // Age
        o.writeUtf8ToDelphiStr(ip, 15); // PeerIP
        o.writeInt(socket.getPort()); // PeerPort
        o.writeDelphiDate(ClassroomServer.delphiNow()); // LastAct
        o.writeShort(r == null ? 0 : r.id); // E_RoomID
        o.writeDelphiDate(loginTime); // E_EnrollDateTime
        o.writeUtf8ToDelphiStr(ip, 20); // E_EnrollIP
        o.writeInt(0); // E_EnrollStatusID
        o.writeInt(0); // E_UserStatusID
        o.writeUtf8ToDelphiStr(ip, 20); // E_LastLoginIP
        o.writeDelphiDate(loginTime); // E_LastLoginDateTime
        o.writeDelphiDate(loginTime); // LocalLoginDateTime
        o.writeInt(0); // TimeBias
        o.writeUtf8ToDelphiStr(Integer.toHexString(hashCode()), 30); // SYS_SessionID
        o.writeByte(online);
        o.writeUtf8ToDelphiStr(account.user, 50); // UserName
    }

    /** TUserItem, in the order of its readFromStream. */
    void writeUserItem(LEDataOutputStream o) throws IOException {
        writeUserItem(o, uid(), account.user, account.fullName, userType, online, loginTime);
    }

    static void writeUserItem(LEDataOutputStream o, int uid, String user, String fullName, int userType, int online,
            double loginTime) throws IOException {
        o.writeInt(uid);
        o.writeUtf8ToDelphiStr(user, 20); // DisplayName
        o.writeUtf8ToDelphiStr(fullName, 128);
        o.writeUtf8ToDelphiStr("", 128); // Email
        o.writeUtf8ToDelphiStr("", 50); // CityName
        o.writeInt(0); // CountryID
        o.writeInt(userType);
        o.writeUtf8ToDelphiStr("", 3); // Gender
        o.writeInt(0); // PersonalityId
        o.writeInt(0); // SeatId
        o.writeUtf8ToDelphiStr("", 100); // Profession
        o.writeUtf8ToDelphiStr("", 128); // ShortAddress
        o.writeUtf8ToDelphiStr("", 100); // Languages
        o.writeDelphiDate(0); // BirthDate
        o.writeInt(0); // Age
        o.writeDelphiDate(loginTime); // LocalLoginDateTime
        o.writeInt(0); // TimeBias
        o.writeByte(online);
        o.writeUtf8ToDelphiStr(user, 50); // UserName
    }

    /** TClientStatusPack, in the order of its readFromStream. */
    void writeStatusPack(LEDataOutputStream o) throws IOException {
        Room r = room;
        o.writeInt(uid());
        o.writeByte(online);
        o.writeByte(mike);
        o.writeByte(video);
        o.writeBoolean(board);
        o.writeBoolean(false); // Board_NowDrawing
        o.writeInt(motion);
        o.writeBoolean(teacher() && r != null && r.allowAppShare);
        o.writeBoolean(r != null && r.sharingUid() == uid());
    }
}
