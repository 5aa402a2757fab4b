// Stand-in for the classroom server's audio relay (stubs/): part of the stub server, not the product.
package stubs;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.TCommand;

import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Audio connections (type 251): login, room, then voice packets relayed to the room's other audio connections. */
public class AudioRelay {
    private static class Connection {
        ClassroomServer server;
        int uid, roomId;
        LEDataOutputStream out;
    }

    private static final List<Connection> connections = new CopyOnWriteArrayList<>();

    /** Called by ClassroomServer after the version handshake read connection type 251. */
    public static void serve(ClassroomServer server, Socket socket, LEDataInputStream in, LEDataOutputStream out) throws IOException {
        // AudioConnector.Authenticate: TSimpleLogin, the room id, then one reply header
        ClassroomServer.MediaLogin login = server.mediaLogin(socket, in, out, 0);
        if (login == null) return;
        Room room = login.room;
        int roomId = room.id;

        Connection me = new Connection();
        me.server = server;
        me.uid = login.account.uid;
        me.roomId = roomId;
        me.out = out;
        connections.add(me);
        try {
            TCommand cb = new TCommand();
            while (true) {
                cb.readFromStream(in);
                byte[] payload = new byte[(int) cb.DataSize];
                in.readFully(payload);
                if (cb.CommandID == 57) {
                    ClassroomServer.send(me.out, new TCommand(57, me.uid, roomId), payload);
                } else if (cb.CommandID == 9 && room.isSpeaker(me.uid)) {
                    // AudioReader: a header with the speaker's uid, then the Speex bytes
                    TCommand voice = new TCommand(9, me.uid, roomId);
                    for (Connection c : connections) {
                        if (c != me && c.server == server && c.roomId == roomId) {
                            ClassroomServer.send(c.out, voice, payload);
                        }
                    }
                    room.record(9, me.uid, payload);
                }
            }
        } catch (IOException closed) {
            // the client went away
        } finally {
            connections.remove(me);
            socket.close();
        }
    }
}
