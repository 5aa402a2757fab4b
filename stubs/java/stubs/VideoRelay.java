// Stand-in for the classroom server's video relay (stubs/): part of the stub server, not the product.
package stubs;

import CommonTypes.Commands;
import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.TCommand;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Video connections (type 252): a sender's frames relayed to the viewers of that uid.
 * The format is the one written down in video.VideoConnector.
 */
public class VideoRelay {
    private static class Viewer {
        ClassroomServer server;
        int watchedUid;
        LEDataOutputStream out;
    }

    private static class Sender {
        ClassroomServer server;
        int uid;
        byte[] config; // the last config frame's payload, for viewers who come later
    }

    private static final List<Viewer> viewers = new CopyOnWriteArrayList<>();
    private static final List<Sender> senders = new CopyOnWriteArrayList<>();

    /** Called by ClassroomServer after the version handshake read connection type 252. */
    public static void serve(ClassroomServer server, Socket socket, LEDataInputStream in, LEDataOutputStream out) throws IOException {
        // TSimpleLogin, the room id, one reply header
        ClassroomServer.MediaLogin login = server.mediaLogin(socket, in, out, Commands.cmd_VideoAuthenticate);
        if (login == null) return;
        Room room = login.room;
        int roomId = room.id;

        // cmd_VideoAuthenticate: the watched uid, 0 for a sender
        TCommand cb = new TCommand();
        cb.readFromStream(in);
        int watchedUid = in.readInt();
        try {
            if (watchedUid == 0) {
                relay(server, room, login.account.uid, in);
            } else {
                Viewer me = new Viewer();
                me.server = server;
                me.watchedUid = watchedUid;
                me.out = out;
                synchronized (VideoRelay.class) {
                    for (Sender s : senders) {
                        if (s.server == server && s.uid == watchedUid && s.config != null) {
                            ClassroomServer.send(me.out, new TCommand(Commands.cmd_GetVideoFrame, watchedUid, roomId), s.config);
                        }
                    }
                    viewers.add(me);
                }
                try {
                    // a viewer sends nothing more: wait for it to go
                    while (in.read(new byte[64], 0, 64) >= 0) { }
                } finally {
                    viewers.remove(me);
                }
            }
        } catch (IOException closed) {
            // the client went away
        } finally {
            socket.close();
        }
    }

    private static void relay(ClassroomServer server, Room room, int uid, LEDataInputStream in) throws IOException {
        Sender me = new Sender();
        me.server = server;
        me.uid = uid;
        senders.add(me);
        room.broadcast(Commands.cmd_SetVideoOn, uid, new byte[0], 0);
        try {
            TCommand cb = new TCommand();
            TCommand frame = new TCommand(Commands.cmd_GetVideoFrame, uid, room.id);
            while (true) {
                cb.readFromStream(in);
                byte[] payload = new byte[(int) cb.DataSize];
                in.readFully(payload);
                synchronized (VideoRelay.class) {
                    // payload: int flags (2: codec config), int rotation, the frame
                    if ((payload[0] & 2) != 0) me.config = payload;
                    for (Viewer v : viewers) {
                        if (v.server == server && v.watchedUid == uid) ClassroomServer.send(v.out, frame, payload);
                    }
                }
            }
        } finally {
            senders.remove(me);
            room.broadcast(Commands.cmd_SetVideoOff, uid, new byte[0], 0);
        }
    }
}
