// Stand-in for the classroom server (stubs/): a room, its users and its state.
package stubs;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.Results;
import CommonTypes.TCommand;
import CommonTypes.TFileInfo;
import CommonTypes.TFileInfo1;
import CommonTypes.TPingPacket;
import CommonTypes.TTextMessage;
import CommonTypes.constants;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import whiteboard.TPaintObjectHeader;

import static stubs.ClassroomServer.EMPTY;
import static stubs.ClassroomServer.bytes;
import static stubs.ClassroomServer.ints;

/**
 * A room of the accounts file: its users, rights, chat log, whiteboards, URL, screen share and recording. The
 * commands of its users come to handle() under the room's lock, and what they change is told to the room.
 *
 * Recording (96 start, 97 stop, 98 pause/resume; teachers only): the file room<ID>-<millis>.rec in
 * ClassroomServer.recordingsDir() holds the frames the server sent to the room, one after another, each exactly as
 * on the wire: a TCommand (CommandID, UserID, RoomIndex, TimeStamp = when it was sent as a Delphi date, DataSize =
 * the payload's length, Result) and then DataSize payload bytes; no file header. It begins with what a joining
 * client receives: 75 (room id, host, port, host, port, TRoomHeader and the starting teacher's TClientRecord),
 * 2 (users), 115 (status packs), 79 (every board, whole), 81 (the active board) and 162 (the public chat log, if
 * any). Then come the commands sent to the room (not those to one user), a 159 with the whole board just before
 * each 82 and 157 (playback shows a board from what 79 or 159 stored), and the voice packets (9) of the audio relay.
 */
public class Room {
    public int id;
    public String name;

    /** Commands only a teacher (user type 1000) may give. */
    private static final Set<Integer> MODERATION = Set.of(36, 41, 42, 43, 44, 45, 46, 47, 48, 60, 96, 97, 98, 99, 129,
            137, 138, 163, 166);

    private final ClassroomServer server;
    private final String topic, instructor;
    private final int capacity, audioCodec, videoCodec;
    final boolean allowRecordings, allowVideo, allowAppShare;
    private final double created = ClassroomServer.delphiNow();

    private final List<Session> clients = new ArrayList<>();
    private final List<TTextMessage> chat = new ArrayList<>();
    private final List<Board> boards = new ArrayList<>();
    private int activeBoard = 1, nextBoard = 1;
    private String url = "";
    private int view = -1, chatStatus, notesStatus, speaker, sharer;
    private byte[] appShareStart;
    private FileOutputStream recording;
    private boolean paused;

    /** From the accounts file: room|ID|NAME|TOPIC|CAPACITY|INSTRUCTOR|AUDIOCODEC|VIDEOCODEC|RECORDINGS|VIDEO|APPSHARE */
    Room(ClassroomServer server, String[] f) {
        this.server = server;
        id = Integer.parseInt(f[1]);
        name = f[2];
        topic = f[3];
        capacity = Integer.parseInt(f[4]);
        instructor = f[5];
        audioCodec = Integer.parseInt(f[6]);
        videoCodec = Integer.parseInt(f[7]);
        allowRecordings = Boolean.parseBoolean(f[8]);
        allowVideo = Boolean.parseBoolean(f[9]);
        allowAppShare = Boolean.parseBoolean(f[10]);
        Board first = new Board(); // the instructor's: its drawings carry the instructor's uid like those on its boards
        first.title = "Whiteboard";
        first.index = nextBoard++;
        first.userId = server.account(instructor).uid;
        boards.add(first);
    }

    /** Sends the command to each client connection in the room but exceptUid (0: none), and to the recording if one runs. */
    public synchronized void broadcast(int commandId, int fromUid, byte[] payload, int exceptUid) {
        if (recording != null && (commandId == 82 || commandId == 157)) record(159, 0, bytes(board(activeBoard)::write));
        byte[] frame = ClassroomServer.frame(commandId, fromUid, id, 0, payload);
        for (Session c : clients) if (c.uid() != exceptUid) c.sendFrame(frame);
        write(frame);
    }

    /** Writes the command to the recording only, if one runs (voice packets). */
    public synchronized void record(int commandId, int fromUid, byte[] payload) {
        write(ClassroomServer.frame(commandId, fromUid, id, 0, payload));
    }

    /** True while uid holds the room's speaking channel. */
    public synchronized boolean isSpeaker(int uid) { return uid != 0 && speaker == uid; }

    public synchronized boolean hasUser(int uid) { return client(uid) != null; }

    int sharingUid() { return appShareStart == null ? 0 : sharer; }

    /** Adds the user, answers its 75 and tells the others (153); a result code when the room refuses it. */
    synchronized int join(Session s) {
        if (clients.size() >= capacity) return Results.res_RoomCapacityExceeded;
        s.enter(this);
        clients.add(s);
        s.send(75, s.uid(), 0, joinReply(s));
        broadcast(153, s.uid(), bytes(o -> {
            s.writeUserItem(o);
            s.writeStatusPack(o);
        }), s.uid());
        return 0;
    }

    synchronized void leave(Session s) {
        if (!clients.remove(s)) return;
        s.room = null;
        if (speaker == s.uid()) {
            speaker = 0;
            broadcast(7, s.uid(), EMPTY, 0);
        }
        if (sharingUid() == s.uid()) {
            appShareStart = null;
            broadcast(142, s.uid(), EMPTY, 0);
        }
        broadcast(13, s.uid(), EMPTY, 0);
    }

    void handle(Session s, int id, byte[] p, LEDataInputStream d) throws IOException {
        int uid = s.uid();
        if (MODERATION.contains(id) && !s.teacher()) {
            if (id == 96 || id == 97) s.send(id, uid, Results.res_OperationNotAllowed, EMPTY);
            return;
        }
        switch (id) {
            // users
            case 2: s.send(2, 0, 0, users()); break;
            case 115: s.send(115, 0, 0, statusPacks()); break;
            case 151: broadcast(151, uid, p, uid); break;
            case 64: s.online = d.readByte(); broadcast(64, uid, p, 0); break;
            case 150: { // host account type: the instructor's type and uid
                Account host = server.account(instructor);
                s.send(150, 0, 0, ints(host.userType, host.uid));
                break;
            }
            case 152: s.send(152, 0, 0, accountData()); break;
            // chat and notes
            case 130: case 131: message(s, id, d); break;
            case 162: {
                byte[] log = chatLog(uid);
                s.send(162, 0, log.length == 0 ? Results.res_NoEntries : 0, log);
                break;
            }
            case 163:
                chat.removeIf(m -> m.MessageType != constants.msgTypeNote);
                broadcast(163, uid, EMPTY, 0);
                break;
            case 128: s.send(128, 0, 0, ints(chatStatus)); break;
            case 139: s.send(139, 0, 0, ints(notesStatus)); break;
            case 129: chatStatus = d.readInt(); broadcast(129, uid, p, uid); break;
            case 138: notesStatus = d.readInt(); broadcast(138, uid, p, uid); break;
            // motions
            case 117: s.motion = d.readInt(); broadcast(117, uid, p, 0); break;
            case 36:
                for (Session c : clients) c.motion = 0;
                broadcast(36, uid, EMPTY, 0);
                break;
            // moderation
            case 41: case 42: case 43: case 44: {
                Session t = client(d.readInt());
                if (t == null) break;
                setRight(t, id);
                broadcast(id, uid, p, 0);
                break;
            }
            case 45: case 46: case 47: case 48: // the same for every student
                for (Session t : clients) {
                    if (t.teacher()) continue;
                    setRight(t, id - 4);
                    broadcast(id, uid, ints(t.uid()), 0);
                }
                break;
            case 99: {
                Session t = client(d.readInt());
                if (t == null) break;
                t.userType = d.readInt();
                setRight(t, t.teacher() ? 41 : 43);
                setRight(t, t.teacher() ? 42 : 44);
                broadcast(99, uid, p, 0);
                break;
            }
            case 60: { // kick: the reason to that user, then it is disconnected
                Session t = client(d.readInt());
                if (t == null) break;
                t.send(60, uid, 0, p);
                t.end();
                break;
            }
            case 166: sendTo(d.readInt(), 166, uid, p); break; // ask for a user's screen
            case 137: { // place a user in a room: RoomID, UID from the teacher; UID, RoomID as the client reads it
                int roomId = d.readInt();
                int target = d.readInt();
                sendTo(target, 137, uid, ints(target, roomId));
                break;
            }
            case 6: // the speaking channel: one user with voice rights at a time
                if (s.mike != constants.msGranted && s.mike != constants.msSpeaking) {
                    s.send(6, uid, Results.res_VoiceNotAllowed, EMPTY);
                } else if (speaker != 0 && speaker != uid) {
                    s.send(6, uid, Results.res_OperationNotAllowed, EMPTY);
                } else {
                    speaker = uid;
                    s.mike = constants.msSpeaking;
                    broadcast(6, uid, EMPTY, 0);
                }
                break;
            case 7:
                if (speaker == uid) {
                    speaker = 0;
                    s.mike = constants.msGranted;
                }
                broadcast(7, uid, EMPTY, 0);
                break;
            // polls
            case 63: {
                TPingPacket ping = new TPingPacket();
                ping.readFromStream(d);
                if (ping.ToID != 0) sendTo(ping.ToID, 63, uid, p);
                else broadcast(63, uid, p, uid);
                break;
            }
            case 66: case 55: sendTo(d.readInt(), id, uid, p); break; // to the teacher who asked / the user named
            // co-browsing
            case 32: {
                TFileInfo fi = new TFileInfo();
                fi.readFromStream(d);
                url = fi.FileName;
                broadcast(32, uid, p, uid);
                break;
            }
            case 121:
                if (url.isEmpty()) s.send(121, 0, Results.res_NoEntries, EMPTY);
                else s.send(121, 0, 0, bytes(o -> o.writeUtf8ToDelphiStr(url, 250)));
                break;
            case 118: view = d.readInt(); broadcast(118, uid, p, uid); break;
            case 119:
                if (view < 0) s.send(119, 0, Results.res_NoEntries, EMPTY);
                else s.send(119, 0, 0, ints(view));
                break;
            // whiteboards
            case 79: s.send(79, 0, 0, allBoards()); break;
            case 159: {
                Board b = board(d.readInt());
                if (b == null) s.send(159, 0, Results.res_InvalidParam, EMPTY);
                else s.send(159, 0, 0, bytes(b::write));
                break;
            }
            case 81: s.send(81, 0, 0, ints(activeBoard)); break;
            case 82: {
                int index = d.readInt();
                if (board(index) == null) break;
                activeBoard = index;
                broadcast(82, uid, p, 0);
                break;
            }
            case 156: createBoard(s, d); break;
            case 157: removeBoard(uid, d.readInt()); break;
            case 80: { // markup: 0 hide, 1 show, 2 erase
                Board b = board(d.readInt());
                int type = d.readInt();
                if (b != null && type == 2) b.shapes.clear();
                else if (b != null) b.markupVisible = type == 1;
                broadcast(80, uid, p, uid);
                break;
            }
            case 158: paint(d, p); broadcast(158, uid, p, uid); break;
            case 161: { // board, object, then the two ints that DoItemReordered hands to ReorderItem as index and user
                Board b = board(d.readInt());
                int object = d.readInt();
                int index = d.readInt();
                Board.Shape shape = b == null ? null : b.shape(d.readInt(), object);
                if (shape != null) {
                    b.shapes.remove(shape);
                    b.shapes.add(index >= 0 ? 0 : b.shapes.size(), shape);
                }
                broadcast(161, uid, p, uid);
                break;
            }
            case 165: {
                Board b = board(d.readInt());
                if (b != null) b.imageType = d.readInt();
                broadcast(165, uid, p, 0);
                break;
            }
            case 56: broadcast(56, uid, p, uid); break;
            // presentations
            case 49: {
                int request = d.readInt();
                List<TFileInfo1> list = server.presentations(d.readStringIntSize());
                s.send(49, 0, 0, bytes(o -> {
                    o.writeInt(request);
                    o.writeInt(list.size());
                    for (TFileInfo1 fi : list) fi.writeToStream(o);
                }));
                break;
            }
            case 58: {
                TFileInfo fi = new TFileInfo();
                fi.readFromStream(d);
                s.send(58, uid, server.deletePresentation(fi) ? 0 : Results.res_FileDoesNotExist, EMPTY);
                break;
            }
            case 160: launchSlide(s, d); break;
            // recording
            case 96:
                if (!allowRecordings) s.send(96, uid, Results.res_OperationNotAllowed, EMPTY);
                else if (recording != null) s.send(96, uid, Results.res_RecorderAlreadyStarted, EMPTY);
                else startRecording(s);
                break;
            case 97:
                if (recording == null) {
                    s.send(97, uid, Results.res_RecorderAlreadyStopped, EMPTY);
                } else {
                    stopRecording();
                    broadcast(97, uid, EMPTY, 0);
                }
                break;
            case 98:
                if (recording == null) break;
                paused = !paused;
                broadcast(98, uid, EMPTY, 0);
                break;
            // screen share (the sharer is a desktop client)
            case 141: sharer = uid; appShareStart = p; broadcast(141, uid, p, uid); break;
            case 142:
                if (sharingUid() == uid) appShareStart = null;
                broadcast(142, uid, p, uid);
                break;
            case 144: case 145: broadcast(id, uid, p, uid); break;
            case 148: if (appShareStart != null) s.send(141, sharer, 0, appShareStart); break;
        }
    }

    private Session client(int uid) {
        for (Session c : clients) if (c.uid() == uid) return c;
        return null;
    }

    private void sendTo(int uid, int commandId, int fromUid, byte[] payload) {
        Session t = client(uid);
        if (t != null) t.send(commandId, fromUid, 0, payload);
    }

    /** Mic (41 grant, 43 ban) and board (42, 44) rights; a banned speaker loses the channel. */
    private void setRight(Session t, int command) {
        switch (command) {
            case 41: if (t.mike != constants.msSpeaking) t.mike = constants.msGranted; break;
            case 42: t.board = true; break;
            case 43:
                t.mike = constants.msForbidden;
                if (speaker == t.uid()) {
                    speaker = 0;
                    broadcast(7, t.uid(), EMPTY, 0);
                }
                break;
            case 44: t.board = false; break;
        }
    }

    /** Public and private messages and notes (TTextMessage), kept in the chat log. */
    private void message(Session s, int command, LEDataInputStream d) throws IOException {
        TTextMessage m = new TTextMessage();
        m.readFromStream(d);
        m.FromUID = s.uid();
        m.RoomID = id;
        m.NameToUse = s.account.fullName;
        chat.add(m);
        byte[] p = bytes(m::writeToStream);
        if (m.ToUID == 0) {
            broadcast(command, s.uid(), p, 0);
        } else {
            sendTo(m.ToUID, command, s.uid(), p);
            s.send(command, s.uid(), 0, p);
        }
    }

    /** 162: for each message uid may see, the sender's name, a TCommand and the TTextMessage. */
    private byte[] chatLog(int uid) {
        return bytes(o -> {
            for (TTextMessage m : chat) {
                if (m.ToUID != 0 && m.ToUID != uid && m.FromUID != uid) continue;
                byte[] p = bytes(m::writeToStream);
                TCommand c = new TCommand(m.MessageType == constants.msgTypePrivate ? 131 : 130, m.FromUID, id);
                c.DataSize = p.length;
                o.writeUTF8IntString(m.NameToUse);
                c.writeToStream(o);
                o.write(p);
            }
        });
    }

    /** 2: a first TUserItem whose UID is the count, then each user's. */
    private byte[] users() {
        return bytes(o -> {
            Session.writeUserItem(o, clients.size(), "", "", 0, 0, 0);
            for (Session c : clients) c.writeUserItem(o);
        });
    }

    private byte[] statusPacks() {
        return bytes(o -> { for (Session c : clients) c.writeStatusPack(o); });
    }

    /** 75: room id, host and port twice (every connection goes to this server), TRoomHeader, TClientRecord. */
    private byte[] joinReply(Session s) {
        Account host = server.account(instructor);
        return bytes(o -> {
            o.writeInt(id);
            o.writeUtf8ToDelphiStr("127.0.0.1", 20);
            o.writeInt(server.port());
            o.writeUtf8ToDelphiStr("127.0.0.1", 20);
            o.writeInt(server.port());
            // TRoomHeader, in the order of its readFromStream
            o.writeInt(id);
            o.writeUtf8ToDelphiStr(name, 200);
            o.writeUtf8ToDelphiStr(topic, 250);
            o.writeUtf8ToDelphiStr(topic, 250); // Description
            o.writeDelphiDate(created);
            o.writeInt(host.uid); // CreatorID
            o.writeInt(host.uid); // SupervisorID
            o.writeInt(capacity);
            o.writeInt(0); // AccessTypeID
            o.writeDelphiDate(created + 365); // ExpireDateTime
            o.writeInt(0); // RoomStatusID
            o.writeInt(clients.size()); // _CountNow
            o.writeInt(0); // ServerBias
            o.writeUtf8ToDelphiStr(host.fullName, 128); // InstructorName
            o.writeInt(speaker); // CurrentSpeakerID
            o.writeInt(0); // BoardControlIn
            o.writeInt(sharingUid()); // AppShareIn
            o.writeInt(0); // VideoIn
            o.writeUtf8ToDelphiStr("", 200); // SecretCode
            o.writeBoolean(allowRecordings);
            o.writeBoolean(false); // AllowInvitations
            o.writeBoolean(allowAppShare);
            o.writeBoolean(false); // AllowFullDupAudio
            o.writeUtf8ToDelphiStr("", 250); // WelcomeURL
            o.writeBoolean(false); // AllowGraphCalculator
            o.writeBoolean(false); // AllowOnlineExams
            o.writeBoolean(allowVideo);
            o.writeInt(audioCodec);
            o.writeInt(videoCodec);
            o.writeInt(1); // MikesCount: one speaking channel
            o.writeInt(0); // Reserved1: 0 keeps the client's NumberOfAudioBuffers
            o.writeInt(0); // Reserved2: 0 keeps its MicBufferDivisor
            o.writeUtf8ToDelphiStr("", 50); // Reserved3
            o.writeInt(0); // CompanyID
            s.writeClientRecord(o);
        });
    }

    /** 152: TAccountDataEx, in the order of its ReadFromStream. */
    private byte[] accountData() {
        return bytes(o -> {
            o.writeInt(1); // CID
            o.writeUtf8ToDelphiStr("Stand-in school", 255);
            o.writeInt(0); // ProdId
            o.writeInt((int) server.accounts().stream().filter(a -> a.userType >= 1000).count()); // ModeratorsCount
            o.writeUtf8ToDelphiStr("en", 20); // CompanyLangCode
            o.writeUtf8ToDelphiStr("en", 20); // UserLangCode
            for (int i = 0; i < 4; i++) o.writeInt(0); // HDDLimit and the three time zones
            o.writeUtf8ToDelphiStr("", 128); // SubDomain
            o.writeUtf8ToDelphiStr("", 128); // AccountURL
            for (int i = 0; i < 5; i++) o.writeInt(0); // Reserved1..5
        });
    }

    // ---- whiteboards ----

    private Board board(int index) {
        for (Board b : boards) if (b.index == index) return b;
        return null;
    }

    private byte[] allBoards() {
        return bytes(o -> { for (Board b : boards) b.write(o); });
    }

    /** 156 from SendCreateXBoard: the same layout as the 156 told to the room, with the server's board index. */
    private void createBoard(Session s, LEDataInputStream d) throws IOException {
        Board b = new Board();
        d.readInt(); // BoardID
        d.readInt(); // UserID
        d.readInt(); // LocalIndex
        b.width = d.readInt();
        b.height = d.readInt();
        b.color = d.readInt(); // r, g, b, 0 as writeColor put them
        b.markupVisible = d.readBoolean();
        b.title = d.readUTF16IntString().trim();
        d.readInt(); // the creator: the connection's user
        if (d.readBoolean()) {
            b.imageType = d.readInt();
            b.image = new byte[d.readInt()];
            d.readFully(b.image);
        }
        addBoard(b, s.uid());
    }

    /** 160: a board with that slide's image (FileUploader's "Slide_N.jpg" of that presentation). */
    private void launchSlide(Session s, LEDataInputStream d) throws IOException {
        d.readInt(); // PresentationID, sent as 0
        Board b = new Board();
        b.presentationId = d.readInt(); // the library entry's ID
        b.slideNo = d.readInt();
        byte[] jpg = server.slide(d.readStringIntSize());
        b.title = d.readStringIntSize();
        if (jpg == null) {
            s.send(160, s.uid(), Results.res_FileDoesNotExist, EMPTY);
            return;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(jpg))) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) { // else the board keeps its default size
                ImageReader reader = readers.next();
                reader.setInput(in);
                b.width = reader.getWidth(0);
                b.height = reader.getHeight(0);
            }
        } catch (IOException e) {
            // not an image that ImageIO reads: the default size
        }
        b.image = jpg;
        b.imageType = 1;
        addBoard(b, s.uid());
        s.send(160, s.uid(), 0, EMPTY);
    }

    /** Keeps the new board, makes it the active one and tells the room (156; each client answers 55 to its creator). */
    private void addBoard(Board b, int uid) {
        b.index = nextBoard++;
        b.userId = uid;
        boards.add(b);
        activeBoard = b.index;
        broadcast(156, uid, bytes(o -> {
            o.writeInt(b.index);
            o.writeInt(b.presentationId);
            o.writeInt(b.slideNo);
            o.writeInt(b.width);
            o.writeInt(b.height);
            o.writeInt(b.color);
            o.writeBoolean(b.markupVisible);
            o.writeUTF16IntString(b.title);
            o.writeInt(b.userId);
            o.writeBoolean(b.image != null);
            if (b.image != null) {
                o.writeInt(b.imageType);
                o.writeInt(b.image.length);
                o.write(b.image);
            }
        }), 0);
    }

    /** 157: one board (not board 1, whose markup is erased instead) or all (-1); the one before it becomes active. */
    private void removeBoard(int uid, int index) {
        if (index == -1) boards.removeIf(b -> b.index != 1);
        else if (index != 1 && board(index) != null) boards.remove(board(index));
        else return;
        activeBoard = 1;
        for (Board b : boards) if (b.index < index && b.index > activeBoard) activeBoard = b.index;
        broadcast(157, uid, ints(index, activeBoard), 0);
    }

    /** 158: a TPaintObjectHeader and the object; 0 creates, 1 updates, 2 deletes the user's object on that board. */
    private void paint(LEDataInputStream d, byte[] p) throws IOException {
        TPaintObjectHeader h = new TPaintObjectHeader();
        h.LoadFromStream(d);
        Board b = board(h.BoardIndex);
        if (b == null) return;
        Board.Shape old = b.shape(h.UserId, h.LocalIndex);
        byte[] body = Arrays.copyOfRange(p, h.getSize(), p.length);
        if (h.UpdateType == 2) {
            b.shapes.remove(old);
        } else if (old == null) {
            b.shapes.add(new Board.Shape(h, body));
        } else {
            if (old.head.IsImage && old.body.length > body.length) {
                // An update leaves its image out (its last byte, the image flag, is 0): keep the stored one.
                byte[] kept = Arrays.copyOf(body, old.body.length);
                System.arraycopy(old.body, body.length - 1, kept, body.length - 1, old.body.length - body.length + 1);
                body = kept;
            }
            old.body = body;
        }
    }

    /** A whiteboard as TActivePaintBox.loadFromStream reads it with headers. */
    static final class Board {
        int index, presentationId, slideNo, userId, imageType;
        int width = 1280, height = 1024;
        int color = 0x00FFFFFF; // white: r, g, b, 0
        String title;
        boolean markupVisible = true;
        byte[] image;
        final List<Shape> shapes = new ArrayList<>();

        static final class Shape {
            final TPaintObjectHeader head;
            byte[] body;

            Shape(TPaintObjectHeader head, byte[] body) {
                this.head = head;
                this.body = body;
            }
        }

        Shape shape(int userId, int localIndex) {
            for (Shape s : shapes) if (s.head.UserId == userId && s.head.LocalIndex == localIndex) return s;
            return null;
        }

        void write(LEDataOutputStream o) throws IOException {
            o.writeInt(index);
            o.writeInt(presentationId);
            o.writeInt(slideNo);
            o.writeBoolean(false); // "not loaded": the board comes whole
            o.writeUTF8IntString(""); // BoardId
            o.writeUTF8IntString(title);
            o.writeInt(userId);
            o.writeInt(width);
            o.writeInt(height);
            o.writeInt(color);
            o.writeBoolean(markupVisible);
            o.writeBoolean(image != null);
            if (image != null) {
                o.writeInt(imageType); // its second byte is the rotation
                o.writeInt(image.length);
                o.write(image);
            }
            o.writeInt(shapes.size());
            for (Shape s : shapes) {
                s.head.UpdateType = 0;
                s.head.ObjectSize = s.body.length;
                s.head.SaveToStream(o);
                o.write(s.body);
            }
        }
    }

    // ---- recording ----

    private void startRecording(Session s) {
        FileOutputStream file;
        try {
            server.recordingsDir().mkdirs();
            file = new FileOutputStream(new File(server.recordingsDir(), "room" + id + "-" + System.currentTimeMillis() + ".rec"));
        } catch (IOException e) {
            s.send(96, s.uid(), Results.res_FileOpenError, EMPTY);
            return;
        }
        broadcast(96, s.uid(), EMPTY, 0); // before the file opens: playback need not show the recorder's start
        recording = file;
        paused = false;
        record(75, s.uid(), joinReply(s));
        record(2, 0, users());
        record(115, 0, statusPacks());
        record(79, 0, allBoards());
        record(81, 0, ints(activeBoard));
        byte[] log = chatLog(0);
        if (log.length > 0) record(162, 0, log);
    }

    synchronized void stopRecording() {
        if (recording == null) return;
        try {
            recording.close();
        } catch (IOException e) {
            // what was written stays
        }
        recording = null;
    }

    private void write(byte[] frame) {
        if (recording == null || paused) return;
        try {
            recording.write(frame);
        } catch (IOException e) {
            stopRecording();
        }
    }
}
