/*
 * Owns one TCP connection to the audio server and the objects that use it. InitAudio runs the
 * required order: Connect opens the socket and checks the protocol version, and Authenticate sends
 * login and room. Only then are a heartbeat timer, the capture thread and the reader thread
 * started over the shared in and out streams. The capture thread and the heartbeat timer both
 * write to out, so each write goes through _lock and _unlock on a one-permit fair semaphore.
 * Disconnect stops the pieces and closes the streams and socket.
 */
package audio;

import CommonTypes.Commands;
import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.Results;
import CommonTypes.TCommand;
import CommonTypes.TSimpleLogin;
import CommonTypes.constants;

import SocketCommunication.SocketConnector;
import SocketCommunication.syviRiaSocketTools;

import android.content.Context;
import android.media.AudioManager;

import com.syviria.app.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

// класс для звукового соединения с сервером 
// создает сокет, производит авторизацию, устанавливает соединение, производит прием и исходящую передачу аудио
public class AudioConnector {
    private Socket socket;
    public LEDataInputStream in;
    public LEDataOutputStream out;
    private int audioSessionId;

    private int syviRiaCodecId;
    public TCommand voiceCommand;
    /**
     * One permit makes this a mutex over out; fairness lets waiting writers proceed in arrival
     * order, so neither voice packets nor heartbeats are starved.
     */
    private Semaphore sem = new Semaphore(1, true);
    private AudioPingPong pingPong;
    private AudioCapture audioCapture;
    private AudioReader audioReader;
    private int playersCount;
    public MainActivity mainActivity;

    public boolean getConnected() {
        return socket.isConnected();
    }

    /**
     * The capture thread is flagged first and given a second to leave its loop and release the
     * recorder. The reader is flagged before the streams close, so the read failure that closing
     * causes is not reported as a disruption by AudioReader.run.
     */
    public void Disconnect() {
        try {
            if (pingPong != null) {
                pingPong.Stop();
                pingPong = null;
            }
            if (audioCapture != null) {
                audioCapture.setTerminated();

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(AudioConnector.class.getName()).log(Level.SEVERE, null, ex);
                }

                audioCapture = null;
                if (audioReader != null) audioReader.setTerminated();
            }

            if (in != null) in.close();
            if (out != null) out.close();
            socket.close();
        } catch (IOException ex) {
            Logger.getLogger(AudioConnector.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    public AudioConnector(MainActivity mainActivity, int playersCount, int syviRiaCodecId) throws IOException {
        this.mainActivity = mainActivity;
        this.socket = syviRiaSocketTools.createSocket(mainActivity.app.dm.ConnectionType, this.mainActivity.app.dm.ProxyHost,
                this.mainActivity.app.dm.ProxyPort);
        this.playersCount = playersCount;
        this.syviRiaCodecId = syviRiaCodecId;
        this.voiceCommand = new TCommand(Commands.cmd_VoicePacket, mainActivity.app.dm.UID, mainActivity.app.dm.RoomId);
    }

    /**
     * Performance preferences rank latency first, bandwidth second and connection time last;
     * TCP_NODELAY sends small voice packets without waiting to coalesce them.
     */
    private void connectSocket() throws SocketException, IOException {
        socket.setPerformancePreferences(0, 2, 1);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(32768);
        socket.setSendBufferSize(32768);
        // тип подключения 3 - через HTTP-туннель
        if(mainActivity.app.dm.ConnectionType != 3) {
            socket.connect(new InetSocketAddress(mainActivity.app.dm.Host, mainActivity.app.dm.Port));
        }else {
            syviRiaSocketTools.doHTTPTunnelHandshake(socket, mainActivity.app.dm.Host, mainActivity.app.dm.Port,
                    mainActivity.app.dm.ProxyAuthenticate, mainActivity.app.dm.ProxyUsername, mainActivity.app.dm.ProxyPassword);
        }
        // A zero timeout makes reads block with no limit, so the reader thread simply waits
        // between packets.
        socket.setSoTimeout(0);
        in = new LEDataInputStream(socket.getInputStream());
        out = new LEDataOutputStream(socket.getOutputStream());
    }

    /**
     * Sends the login record, then the room id as a short, then blocks for one reply command and
     * returns its result code; any I/O error maps to res_AnyError.
     */
    private int Authenticate() {
        TSimpleLogin SimpleLogin = new TSimpleLogin();
        SimpleLogin.UID = this.mainActivity.app.dm.UID;
        SimpleLogin.Password = this.mainActivity.app.loginRecord.Password;
        SimpleLogin.Username = this.mainActivity.app.loginRecord.Username;

        TCommand cb = new TCommand();

        try {
            SimpleLogin.writeToStream(out);
            out.writeShort(this.mainActivity.app.dm.RoomId);
            cb.readFromStream(in);
        } catch (IOException ex) {
            Logger.getLogger(AudioConnector.class.getName()).log(Level.SEVERE, null, ex);
            return Results.res_AnyError;
        }
        return cb.Result;
    }

    /**
     * Returns the version check result only while the socket reports connected; an exception
     * inside connectSocket leaves res at res_ConnectionFailed.
     */
    public int Connect() {
        int res = Results.res_ConnectionFailed;
        try {
            connectSocket();
            res = SocketConnector.CheckVersion(out, in, constants.cConnectionType_Audio);
        } catch (SocketException ex) {
            Logger.getLogger(AudioConnector.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(AudioConnector.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (socket.isConnected()) {
            return res;
        } else {
            return Results.res_ConnectionFailed;
        }
    }

    // подключение к серверу и инициализация всех компонентов
    public int InitAudio() {
        // Zero means success throughout; each step returns its nonzero code at once, so later
        // steps never run on a failed connection or login.
        int res = 0;

        AudioManager audioManager = (AudioManager)mainActivity.getSystemService(Context.AUDIO_SERVICE);
        audioSessionId = audioManager.generateAudioSessionId();

        res = Connect();
        if (res != 0) return res;
        res = Authenticate();
        if (res != 0) return res;

        // Heartbeat every 30000 ms, the first one after the same delay.
        pingPong = new AudioPingPong(this, 30000);
        audioCapture = new AudioCapture(this, this.syviRiaCodecId, mainActivity.app.dm.MicBufferDivisor);
        // A capture line that is not available sets an error code but does not stop the reader
        // from being built.
        if (audioCapture.isLineAvailable()) {
            audioCapture.start();            
        } else {
            res = Results.res_InitAudioError;
        }

        try {
            // The reader consumes the same input stream and gets the recorder's session id, so
            // every player shares that audio session.
            audioReader = new AudioReader(this.in, this.mainActivity, this.syviRiaCodecId, this.playersCount, this.mainActivity.app.dm.NumberOfAudioBuffers, audioCapture.audioSessionId);
            if (audioReader.isReady) {
                audioReader.start();
            }else {
                res = Results.res_InitAudioError;
            }
        } catch (IOException ex) {
            Logger.getLogger(AudioConnector.class.getName()).log(Level.SEVERE, null, ex);
            res = Results.res_InitAudioError;
        }

        return res;
    }

    /**
     * Holds the write lock so a heartbeat is never written in the middle of a voice packet from
     * AudioCapture.sendAudioPacket.
     */
    public void doPingPong() throws IOException {
        try {
            this._lock();            
            TCommand PingPong = new TCommand(Commands.cmd_HeartBeat, mainActivity.app.ClientRecord);
            PingPong.writeToStream(out);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }finally {
            this._unlock();
        }
    }

    public void _lock() throws InterruptedException {
        sem.acquire();
    }

    public void _unlock() {
        sem.release();
    }

    /**
     * Usable only after InitAudio has created the capture thread.
     */
    public void setMicOpen(boolean micOpen) {
        audioCapture.setMicOpen(micOpen);
    }
}
