/*
 * Uploads a PDF as a slide presentation over its own socket, on a background thread. run calls
 * Connect, which opens the socket directly or through an HTTP tunnel and does the version
 * handshake for a file connection. Only when that returns 0 and targetLibrary is 0 does uploadPDF
 * render each page to a JPEG, send it through uploadItemToServer, and then send one closing
 * presentation item. connectSocket sets the socket and both streams that every later step uses, so
 * Connect has to come first. The final code is kept in result under the object's lock and passed
 * to the activity before the socket is closed.
 */
package SocketCommunication;

import CommonTypes.Commands;
import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.Results;
import CommonTypes.TCommand;
import CommonTypes.TFileInfo1;
import CommonTypes.constants;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import audio.AudioConnector;

import com.syviria.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Each instance runs one upload; the constructor only stores settings, and nothing touches the
 * network until start calls run.
 */
public class FileUploader extends Thread {

    private MainActivity mainActivity;

    /**
     * Stays 0 unless setResult runs, so a successful connect with a targetLibrary other than 0
     * reports 0 to the activity.
     */
    private int result;
    private String host;
    private int port;
    private File file;
    private int targetLibrary;
    private Socket socket;
    private LEDataInputStream in;
    private LEDataOutputStream out;
    private boolean proxyAuth;
    private String proxyUsername;
    private String proxyPassword;
    private int userId;
    private int roomId;
    
    private String groupName;
    private String uploadUserName;

      
    public FileUploader(MainActivity mainActivity, int UID,
            int RoomID, String Host,
            int Port, File F,
            int targetLibrary, String GroupName, String UploadUserName,
            boolean ProxyAuth, String ProxyUsername, String ProxyPassword) {

        this.mainActivity = mainActivity;
        this.host = Host;
        this.port = Port;
        this.file = F;
        this.targetLibrary = targetLibrary;
        this.proxyAuth = ProxyAuth;
        this.proxyUsername = ProxyUsername;
        this.proxyPassword = ProxyPassword;

        userId = UID;
        roomId = RoomID;
        groupName = GroupName;
        uploadUserName = UploadUserName;

    }

    private void connectSocket() throws IOException {

        socket = syviRiaSocketTools.createSocket(mainActivity.app.dm.ConnectionType,
                mainActivity.app.dm.ProxyHost, mainActivity.app.dm.ProxyPort);

        // Preferences (0, 2, 1) rank latency first, then bandwidth, with connection time last;
        // Nagle is off so small command headers go out at once.
        socket.setPerformancePreferences(0, 2, 1);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(32768);
        socket.setSendBufferSize(32768);

        // Connection type 3 goes through an HTTP tunnel
        if (mainActivity.app.dm.ConnectionType != 3)
            socket.connect(new InetSocketAddress(host, port));
        else
            syviRiaSocketTools.doHTTPTunnelHandshake(socket, host, port,
                    proxyAuth, proxyUsername, proxyPassword);

        // A timeout of 0 means reads block until data arrives or the socket closes, with no time
        // limit.
        socket.setSoTimeout(0);

        in = new LEDataInputStream(socket.getInputStream());
        out = new LEDataOutputStream(socket.getOutputStream());
        
    }

    public int Connect() {
        int res = Results.res_ConnectionFailed;
        try {
            connectSocket();
            // CheckVersion returns -1 on a stream error, and that value passes through here when
            // the socket is still connected.
            res = SocketConnector.CheckVersion(out, in, constants.cConnectionType_File);

        } catch (SocketException ex) {
            Logger.getLogger(AudioConnector.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(AudioConnector.class.getName()).log(Level.SEVERE, null, ex);
        }
        // 500 if not connected, otherwise the CheckVersion reply code (0 when the version is
        // accepted and the connection type was sent).
        if (socket == null || !socket.isConnected())
            return Results.res_ConnectionFailed;
        else
            return res;
        
    }
    
    @Override
    public void run() {
        try {
            int connectResult = Connect();
            // On a connect failure the code is stored for getResult and the activity is told.
            if (connectResult != 0) {
                setResult(connectResult);
                mainActivity.Safe_NotifyFileUploadResult(connectResult);
                return;
            }

            if (targetLibrary == 0) {
                setResult(uploadPDF());
            }

            mainActivity.Safe_NotifyFileUploadResult(getResult());
        } finally {
            // Closing the socket also closes its streams.
            try {
                if (socket != null) socket.close();
            } catch (IOException ex) {
                Logger.getLogger(FileUploader.class.getName()).log(Level.SEVERE, null, ex);
            }
        }

    }


    /**
     * Returns 0 on full success, the file-open code if the PDF can't be opened, 22 on a rendering
     * or stream failure, or otherwise a nonzero reply code. Each page is rendered only after the
     * previous page's reply has arrived.
     */
    private int uploadPDF() {
        PdfRenderer pdfRenderer;
        try {
            // A missing file, or one that isn't a valid PDF, fails here with an IOException.
            pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY));
        } catch (IOException ex) {
            return Results.res_FileOpenError; // Invalid file name;
        }

        PdfRenderer.Page page = null;
        try {
            int pageCount = pdfRenderer.getPageCount();
            int resultSum = 0;
            // One name per upload, Pres_ followed by user, room and the millisecond clock, placed
            // in every item's Comment field.
            String presentationName = String.format("Pres_%d_%d_%d", userId, roomId, System.currentTimeMillis());
            for (int i = 0; i < pageCount; i++) {
                page = pdfRenderer.openPage(i);
                int w = page.getWidth();
                int h = page.getHeight();
                // Narrow pages are scaled up to 2048 px wide, keeping the aspect ratio. A 612 x
                // 792 point page gives a ratio of 0.7727 and a 2048 x 2650 bitmap. Pages 2048 or
                // wider keep one pixel per point.
                if (w < 2048) {
                    float ratio = (float) w / h;
                    w = 2048;
                    h = (int) (w / ratio);
                }
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // White is filled first because render draws only the page content and JPEG keeps
                // no transparency.
                bitmap.eraseColor(Color.WHITE);
                // With no clip and no transform, the whole page is scaled to fill the bitmap, so
                // the enlarged size above takes effect.
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byte[] data = baos.toByteArray();
                // Slide numbers are 1-based: page 0 is sent as Slide_1.jpg.
                String slideName = String.format("Slide_%d.jpg", i+1);
                // This adds up the reply Result codes, so it is not a count of uploaded slides. It
                // stays 0 only when every reply is 0 or the PDF has no pages.
                resultSum += uploadItemToServer(5, slideName, data, presentationName, pageCount);
                // PdfRenderer allows one open page at a time, so the page is closed before the
                // next openPage. Nulling it keeps the catch block from closing it twice.
                page.close();
                page = null;
            }

            // The command-4 item is sent only when the summed reply codes are 0. The result is 0
            // only when every slide and the command-4 item were accepted.
            if (resultSum == 0) {
                // The closing item carries the PDF's own file name and a fixed marker payload, and
                // its reply code alone becomes the result.
                resultSum = uploadItemToServer(4, file.getName(), "[Presentation]".getBytes(), presentationName, pageCount);
            }

            pdfRenderer.close();
            return resultSum;
        } catch (Exception ex) {
            // Any rendering or encoding failure maps to 22, the same code uploadItemToServer
            // returns on a stream error. The open page and the renderer with its file are closed.
            if (page != null) page.close();
            pdfRenderer.close();
            return Results.res_FileUploadError;
        }
    
    }

    /**
     * Sends a TCommand header whose DataSize covers the file-info record plus the payload, then
     * the record, then the raw bytes. It then blocks reading one reply TCommand and returns its
     * Result. Command 4 maps to the presentation command, 5 to a slide, and anything else to a
     * document upload.
     */
    private int uploadItemToServer(int Command, String name, byte[] image, String presentationName, int pageCount) {
        TCommand command;
        switch (Command) {
            case 4:
                command = new TCommand(Commands.cmd_UploadPresentation, userId, roomId);
                break;
            case 5:
                command = new TCommand(Commands.cmd_UploadPresentationSlide, userId, roomId);
                break;
            default:
                command = new TCommand(Commands.cmd_UploadDocument, userId, roomId);
        }

        TFileInfo1 fileInfo = new TFileInfo1();
        fileInfo.FileName = name;
        fileInfo.OriginalName = fileInfo.FileName;
        // The type keeps the dot, so Slide_1.jpg gives .jpg. A name with no dot makes
        // substring(-1) throw, which is not an IOException; uploadPDF's catch turns it into 22.
        fileInfo.FileType = name.substring(name.lastIndexOf("."));
        fileInfo.FileSize = image.length;
        fileInfo.Comment = presentationName;
        fileInfo.UploadUser = uploadUserName;
        fileInfo.UploadDateTime = 0d; // uses current date
        fileInfo.CustomData = pageCount; // pages count
        fileInfo.RoomID = roomId;
        fileInfo.GroupName = groupName;

        command.DataSize = fileInfo.getSize() + image.length;

        try {
            command.writeToStream(out);
            fileInfo.writeToStream(out);
            out.write(image, 0, image.length);
            TCommand replyCommand = new TCommand();
            replyCommand.readFromStream(in);
            return replyCommand.Result;
        } catch (IOException ex) {
            ex.printStackTrace();
            return Results.res_FileUploadError;
        }
    }

    synchronized public int getResult() {
        return result;
    }

    synchronized public void setResult(int res) {
        result = res;
    }


}
