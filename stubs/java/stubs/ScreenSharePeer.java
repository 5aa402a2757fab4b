// Stand-in for another desktop client sharing its screen (stubs/): not the product.
package stubs;

import CommonTypes.LEDataOutputStream;
import CommonTypes.constants;

import appshare.TAppShareFrame;
import appshare.TAppShareStruct;

import com.jcraft.jzlib.JZlib;
import com.jcraft.jzlib.ZOutputStream;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import javax.imageio.ImageIO;

/**
 * Shares one image with the room as the desktop client shares its screen: 141 (TAppShareStruct and
 * status), 144 frames (TAppShareFrame and its zlib data), 142 at the end; 145 gives remote control.
 * Usage: java -cp target/classes:target/test-classes stubs.ScreenSharePeer HOST PORT USER PASSWORD ROOM [IMAGE]
 */
public class ScreenSharePeer {
    /** Pixels per row piece of a frame. */
    private static final int PIECES_PER_LINE = 4;

    private final Peer peer;
    private final BufferedImage image;
    private final TAppShareStruct struct = new TAppShareStruct();
    private int frameNo;

    public ScreenSharePeer(Peer peer, BufferedImage image) {
        this.peer = peer;
        this.image = image;
        struct.ShareUserId = peer.uid();
        struct.PixelFormat = 6; // 24 bit, blue green red
        struct.SourceWidth = struct.TargetWidth = image.getWidth();
        struct.SourceHeight = struct.TargetHeight = image.getHeight();
        struct.ScaleFactorX = struct.ScaleFactorY = 1;
        struct.CompressionLevel = JZlib.Z_BEST_SPEED;
        struct.PiecesPerLine = PIECES_PER_LINE;
        struct.FrameInterval = 1000;
        struct.ShareUsername = "";
        struct.ShareTitle = "Desktop";
    }

    /** Colour bars over a grey ramp. */
    public static BufferedImage testPattern(int width, int height) {
        int[] bars = {0xFFFFFF, 0xFFFF00, 0x00FFFF, 0x00FF00, 0xFF00FF, 0xFF0000, 0x0000FF, 0x000000};
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int grey = 255 * x / width;
                img.setRGB(x, y, y < height * 3 / 4 ? bars[x * bars.length / width] : grey * 0x010101);
            }
        }
        return img;
    }

    /** 141 to the room, then the first frame. */
    public void start() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LEDataOutputStream out = new LEDataOutputStream(bytes);
        struct.writeToStream(out);
        out.writeByte(constants.appsSharing);
        peer.send(141, bytes.toByteArray());
        sendFrame();
    }

    /** A key frame of the whole image (144). */
    public void sendFrame() throws IOException {
        int w = image.getWidth(), h = image.getHeight();
        int pieceWidth = w / PIECES_PER_LINE;
        // TAppShareFrame.decompressFrame: compression id, width, height, pieces, then per piece
        // its row, its index and its length, and that many pixels
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        LEDataOutputStream data = new LEDataOutputStream(raw);
        data.writeByte(1);
        data.writeInt(w);
        data.writeInt(h);
        data.writeInt(PIECES_PER_LINE);
        for (int y = 0; y < h; y++) {
            for (int p = 0; p < PIECES_PER_LINE; p++) {
                int x0 = p * pieceWidth;
                int len = p == PIECES_PER_LINE - 1 ? w - x0 : pieceWidth;
                data.writeInt(y);
                data.writeInt(p);
                data.writeInt(len);
                byte[] pixels = new byte[3 * len];
                for (int i = 0; i < len; i++) {
                    int rgb = image.getRGB(x0 + i, y);
                    pixels[3 * i] = (byte) rgb;
                    pixels[3 * i + 1] = (byte) (rgb >> 8);
                    pixels[3 * i + 2] = (byte) (rgb >> 16);
                }
                data.write(pixels);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        ZOutputStream z = new ZOutputStream(zipped, JZlib.Z_BEST_SPEED);
        z.write(raw.toByteArray());
        z.close();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LEDataOutputStream out = new LEDataOutputStream(bytes);
        new TAppShareFrame(++frameNo, true, false, 0, zipped.size()).writeToStream(out);
        out.write(zipped.toByteArray());
        peer.send(144, bytes.toByteArray());
    }

    /** 145: remote control to that user (ack 1) or taken back (ack 0). */
    public void control(int uid, int ack) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        LEDataOutputStream out = new LEDataOutputStream(bytes);
        out.writeInt(uid);
        out.writeInt(ack);
        peer.send(145, bytes.toByteArray());
    }

    /** 142 to the room. */
    public void stop() throws IOException {
        peer.send(142, new byte[0]);
    }

    /**
     * Shares until standard input ends or gives an empty line; a line with a uid gives that user
     * remote control, 0 takes it back.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 5) {
            System.err.println("usage: ScreenSharePeer HOST PORT USER PASSWORD ROOM [IMAGE]");
            System.exit(2);
        }
        BufferedImage image = args.length > 5 ? ImageIO.read(new File(args[5])) : testPattern(640, 480);
        if (image == null) {
            System.err.println("not an image: " + args[5]);
            System.exit(2);
        }
        Peer peer = new Peer(args[0], Integer.parseInt(args[1]), args[2], args[3], Integer.parseInt(args[4]));
        ScreenSharePeer sharer = new ScreenSharePeer(peer, image);
        sharer.start();
        Thread frames = new Thread(() -> {
            try {
                while (true) {
                    Thread.sleep(sharer.struct.FrameInterval);
                    sharer.sendFrame();
                }
            } catch (InterruptedException | IOException stopped) {
                // done
            }
        });
        frames.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = stdin.readLine()) != null && !line.trim().isEmpty()) {
            int uid = Integer.parseInt(line.trim());
            sharer.control(uid, uid == 0 ? 0 : 1);
        }
        frames.interrupt();
        frames.join();
        sharer.stop();
        peer.close();
    }
}
