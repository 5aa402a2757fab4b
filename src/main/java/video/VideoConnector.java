/*
 * Each instance runs one TCP connection on its own thread. It connects directly or through an HTTP
 * tunnel, checks the version, logs in and names the watched uid. It then loops, either sending
 * encoder output or decoding received frames, until stopVideo closes the socket. The sender's
 * encoder is built in its constructor and fed by the camera through encodeSurface; the viewer's
 * decoder is built on the first usable key frame and rebuilt when the sender's rotation changes.
 * Whether a Surface was given decides which loop runs.
 */
package video;

import CommonTypes.Commands;
import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.TCommand;
import CommonTypes.TSimpleLogin;
import CommonTypes.constants;

import SocketCommunication.SocketConnector;
import SocketCommunication.syviRiaSocketTools;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import com.syviria.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

// Video connection to the server, one per stream: the sender encodes the camera (H.264, MediaCodec) and sends
// the frames; the viewer receives one user's frames and decodes them into a Surface.
//
// The connection (little-endian like the other connections; stubs/VideoRelay follows it):
//  1. version handshake, SocketConnector.CheckVersion with constants.cConnectionType_Video (252)
//  2. TSimpleLogin, the room id (short); the server answers a TCommand, Result 0 when accepted
//  3. TCommand cmd_VideoAuthenticate (106), UserID the own uid, DataSize 4, then an int: the watched uid,
//     or 0 when this connection sends the own camera. The server tells the room cmd_SetVideoOn (107) for a
//     sender and cmd_SetVideoOff (108) when its connection ends.
//  4. frames: the sender writes TCommand cmd_SendVideoFrame (111); the server copies each to the viewers of
//     that uid as TCommand cmd_GetVideoFrame (112, UserID the sender). DataSize is 8 + n, then
//     int flags (MediaCodec.BUFFER_FLAG_KEY_FRAME 1, MediaCodec.BUFFER_FLAG_CODEC_CONFIG 2),
//     int rotation (the sender's Surface.ROTATION_*), n bytes of the encoder's output buffer.
//     The server keeps the sender's last config frame and sends it first to a viewer who comes later.
public class VideoConnector {
    private static final String MIME = "video/avc";

    private MainActivity mainActivity;
    private String host;
    private int port;
    private String user;
    private String password;
    private int roomId;
    private int uid;
    private int watchedUid;
    private boolean proxyAuthenticate;
    private String proxyUsername;
    private String proxyPassword;

    /**
     * Volatile because stopVideo closes it from another thread, which unblocks the reads and
     * writes in progress.
     */
    private volatile Socket socket;
    private LEDataInputStream in;
    private LEDataOutputStream out;
    /**
     * Cleared by stopVideo; this also keeps the exceptions that follow a deliberate stop from
     * being logged.
     */
    private volatile boolean running = true;
    /**
     * Written by setDeviceRotation from another thread and read by the sending thread for each
     * frame.
     */
    private volatile int deviceRotation;

    private MediaCodec codec;
    // the sender's: the encoder's input, which the camera's capture session draws into
    public Surface encodeSurface;
    // the viewer's: where the watched user's video is decoded to
    private Surface surface;
    /**
     * The last config frame received, queued ahead of the key frame each time the decoder is
     * started again.
     */
    private byte[] config;
    /**
     * -1 until the decoder is running; after that, the rotation it was configured for.
     */
    private int decoderRotation = -1;

    // the viewer of watchedUid's video
    public VideoConnector(MainActivity mainActivity, String host, int port, String user, String password, int roomId,
                          int uid, int watchedUid, boolean proxyAuthenticate, String proxyUsername, String proxyPassword,
                          Surface surface) {
        this.mainActivity = mainActivity;
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.roomId = roomId;
        this.uid = uid;
        this.watchedUid = watchedUid;
        this.proxyAuthenticate = proxyAuthenticate;
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
        this.surface = surface;
    }

    // the sender of the own camera (watchedUid 0)
    public VideoConnector(MainActivity mainActivity, int width, int height, int frameRate, int keyFrameRate,
                          String host, int port, String user, String password, int roomId, int uid, int watchedUid,
                          boolean proxyAuthenticate, String proxyUsername, String proxyPassword, int deviceRotation) {
        // Passes a null Surface, which is what makes Go choose the sending loop.
        this(mainActivity, host, port, user, password, roomId, uid, watchedUid, proxyAuthenticate, proxyUsername,
                proxyPassword, null);
        this.deviceRotation = deviceRotation;
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        // With the Surface color format, the encoder takes its frames from createInputSurface
        // instead of byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // The bit rate is a quarter bit per pixel per frame: 640x480 at 15 fps gives 640*480*15/4
        // = 1,152,000 bit/s.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * frameRate / 4);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameRate);
        try {
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The input surface has to be created between configure and start.
            encodeSurface = codec.createInputSurface();
            codec.start();
        } catch (IOException ex) {
            // On failure, codec or encodeSurface stays null.
            Logger.getLogger(VideoConnector.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void setDeviceRotation(int rotation) {
        deviceRotation = rotation;
    }

    // connects, logs in and then sends or receives on its own thread
    public void Go() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Both steps return 0 on success; any other result ends the thread without
                    // streaming.
                    if (Connect() == 0 && Authenticate() == 0) {
                        if (surface == null) {
                            sendFrames();
                        } else {
                            receiveFrames();
                        }
                    }
                } catch (IOException | IllegalStateException ex) {
                    // After stopVideo, the exception from the closed socket is expected and is not
                    // logged.
                    if (running) Logger.getLogger(VideoConnector.class.getName()).log(Level.SEVERE, null, ex);
                } finally {
                    // Cleanup runs however the loop ended, and the codec and surface are released
                    // only here, on this thread.
                    stopVideo();
                    if (codec != null) codec.release();
                    if (encodeSurface != null) encodeSurface.release();
                }
            }
        }, "Video").start();
    }

    public void stopVideo() {
        running = false;
        try {
            if (socket != null) socket.close();
        } catch (IOException ex) {
            Logger.getLogger(VideoConnector.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private int Connect() throws IOException {
        socket = syviRiaSocketTools.createSocket(mainActivity.app.dm.ConnectionType, mainActivity.app.dm.ProxyHost,
                mainActivity.app.dm.ProxyPort);
        // Turns off Nagle's algorithm, so each frame write goes out without waiting to be combined
        // with others.
        socket.setTcpNoDelay(true);
        // тип подключения 3 - через HTTP-туннель
        if (mainActivity.app.dm.ConnectionType != 3) {
            socket.connect(new InetSocketAddress(host, port));
        } else {
            // Through the tunnel, the proxy reaches host and port itself, so there is no direct
            // connect.
            syviRiaSocketTools.doHTTPTunnelHandshake(socket, host, port, proxyAuthenticate, proxyUsername, proxyPassword);
        }
        in = new LEDataInputStream(socket.getInputStream());
        out = new LEDataOutputStream(socket.getOutputStream());
        // CheckVersion's result is used as the connection result; Go carries on only when it is 0.
        return SocketConnector.CheckVersion(out, in, constants.cConnectionType_Video);
    }

    private int Authenticate() throws IOException {
        TSimpleLogin login = new TSimpleLogin();
        login.UID = uid;
        login.Password = password;
        login.Username = user;
        login.writeToStream(out);
        // The room id follows the login as a short.
        out.writeShort(roomId);
        TCommand cb = new TCommand();
        cb.readFromStream(in);
        // A nonzero Result means the login was refused, and the cmd_VideoAuthenticate step is
        // skipped.
        if (cb.Result != 0) return cb.Result;

        TCommand hello = new TCommand(Commands.cmd_VideoAuthenticate, uid, roomId);
        // DataSize 4 covers the single int that follows: the watched uid, or 0 for a sender.
        hello.DataSize = 4;
        hello.writeToStream(out);
        out.writeInt(watchedUid);
        return 0;
    }

    private void sendFrames() throws IOException {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // One header object is reused for every frame; only its DataSize changes.
        TCommand frame = new TCommand(Commands.cmd_SendVideoFrame, uid, roomId);
        while (running) {
            // Waits up to 10 ms; negative indexes, such as a timeout or a format change, are
            // skipped.
            int index = codec.dequeueOutputBuffer(info, 10000);
            if (index < 0) continue;
            ByteBuffer buffer = codec.getOutputBuffer(index);
            // Copies exactly info.size bytes from info.offset before the buffer goes back to the
            // codec.
            byte[] data = new byte[info.size];
            buffer.position(info.offset);
            buffer.get(data);
            codec.releaseOutputBuffer(index, false);

            // one write for the whole frame
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(30 + data.length);
            LEDataOutputStream msg = new LEDataOutputStream(bytes);
            // The 8 covers the flags and rotation ints that come before the frame bytes.
            frame.DataSize = 8 + data.length;
            frame.writeToStream(msg);
            msg.writeInt(info.flags);
            msg.writeInt(deviceRotation);
            msg.write(data);
            out.write(bytes.toByteArray());
        }
    }

    private void receiveFrames() throws IOException {
        TCommand cb = new TCommand();
        while (running) {
            cb.readFromStream(in);
            int flags = in.readInt();
            int rotation = in.readInt();
            // DataSize counts the flags and rotation, so 8 is taken off to get the frame bytes.
            byte[] data = new byte[(int) cb.DataSize - 8];
            in.readFully(data);
            decode(flags, rotation, data);
        }
    }

    private void decode(int flags, int rotation, byte[] data) throws IOException {
        // Config frames are stored, not queued; clearing decoderRotation makes the next key frame
        // reconfigure the decoder.
        if ((flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // a new stream: the decoder starts again at the next key frame
            config = data;
            decoderRotation = -1;
            return;
        }
        // The decoder is started only at a key frame that follows a config, and only when the
        // rotation differs, so a running stream with the same rotation is not restarted.
        if ((flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 && config != null && rotation != decoderRotation) {
            if (codec == null) {
                codec = MediaCodec.createDecoderByType(MIME);
            } else {
                // An existing decoder is stopped and configured again instead of being created
                // anew.
                codec.stop();
            }
            // the picture's size comes with the stream's config
            MediaFormat format = MediaFormat.createVideoFormat(MIME, 320, 240);
            // the sensor's picture turned upright for the sender's rotation (ROTATION_0: 90 degrees)
            format.setInteger(MediaFormat.KEY_ROTATION, (450 - 90 * rotation) % 360);
            codec.configure(format, surface, null, 0);
            codec.start();
            decoderRotation = rotation;
            // The stored config is queued first, so the decoder has the stream parameters before
            // the key frame arrives.
            queue(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        // Frames that arrive before the first usable key frame are dropped.
        if (decoderRotation == -1) return;
        queue(data, flags);

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int index;
        // Drains every ready output without waiting and renders each to the surface; negative
        // notices such as format changes are skipped.
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index >= 0) codec.releaseOutputBuffer(index, true);
        }
    }

    private void queue(byte[] data, int flags) {
        // Waits up to 100 ms for an input buffer; if none is free, the frame is dropped.
        int index = codec.dequeueInputBuffer(100000);
        if (index < 0) return;
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        buffer.put(data);
        // The presentation time is the arrival time in microseconds, not the sender's time.
        codec.queueInputBuffer(index, 0, data.length, System.nanoTime() / 1000, flags);
    }
}
