/*
 * Owns the main server connection. Connect opens the socket directly or through an HTTP tunnel
 * with a 10-second connect timeout and sets the little-endian streams that CheckVersion, LogIn and
 * StartProcessors all need. StartProcessors hands those streams to a SocketReader thread, a
 * SocketWriter thread and a 30-second PingPong. StopProcessors and Disconnect shut these down, and
 * Connected is the flag the heartbeat checks.
 */
package SocketCommunication;

import CommonTypes.Commands;
import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.Results;
import CommonTypes.TClientRecord;
import CommonTypes.TCommand;
import CommonTypes.TLoginRecord;
import CommonTypes.TSimpleLogin;

import com.syviria.app.MainActivity;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SocketConnector {

    public Socket socket = null;
    /**
     * Set from socket.isConnected after a connect attempt, and cleared on failure or Disconnect.
     */
    public boolean Connected = false;
    public boolean LoggedIn = false;
    public int Result = 0;
    public LEDataInputStream in = null;
    public LEDataOutputStream out = null;
    private MainActivity mainActivity;

    public SocketReader socketReader = null;
    public SocketWriter socketWriter = null;
    public PingPong pingPong = null;

    TLoginRecord login = null;

    public SocketConnector(TLoginRecord loginRecord,MainActivity mainActivity) {
        login = loginRecord;
        this.mainActivity = mainActivity;

        Connected = false;
        LoggedIn = false;
    }

    public TClientRecord getClientRecord() {
        return mainActivity.app.ClientRecord;
    }

    /**
     * Streams and socket are closed only if the socket connected, but the references are cleared
     * either way. If a close throws, the fields keep their values and only Connected is cleared.
     */
    public void Disconnect() {
        try {
            if (socket != null) {
                if (socket.isConnected()) {
                    in.close();
                    out.close();
                    socket.close();
                }
                in = null;
                out = null;
                socket = null;
                Connected = false;
            }

        } catch (Exception ex) {
            Connected = false;
            Logger.getLogger(SocketConnector.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void doConnect(String Host, int Port) throws UnknownHostException, IOException {

        socket = syviRiaSocketTools.createSocket(mainActivity.app.dm.ConnectionType,
                mainActivity.app.dm.ProxyHost, mainActivity.app.dm.ProxyPort);
        socket.setPerformancePreferences(0, 2, 1);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(32768);
        socket.setSendBufferSize(32768);

        // Connection type 3 goes through an HTTP tunnel
        if (mainActivity.app.dm.ConnectionType != 3)
            socket.connect(new InetSocketAddress(Host, Port), 10000);
        else
            syviRiaSocketTools.doHTTPTunnelHandshake(socket, Host, Port,
                    mainActivity.app.dm.ProxyAuthenticate, mainActivity.app.dm.ProxyUsername,
                    mainActivity.app.dm.ProxyPassword);

        if (socket != null) {
            socket.setSoTimeout(0);

            in = new LEDataInputStream(socket.getInputStream());
            out = new LEDataOutputStream(socket.getOutputStream());

            Connected = socket.isConnected();
            if (Connected) {
                // Host and port go to the data module only after a successful connection.
                mainActivity.app.dm.Host = Host;
                mainActivity.app.dm.Port = Port;
            }
        } else {
            Connected = false;
        }
    }

    /**
     * Sends the client version ID and date as fixed-width strings of 10 and 20 and reads one reply
     * TCommand. A Result of 0 is answered with the connection type as a big-endian int. Returns
     * that Result, or -1 on a stream error.
     */
    public static int CheckVersion(LEDataOutputStream out, LEDataInputStream in, int connectionType) {
        TCommand command = new TCommand();

        try {
            out.writeDelphiString(Commands.const_versionID, 10);
            out.writeDelphiString(Commands.const_VersionDate, 20);
            command.readFromStream(in);

            // Server version and date are read but not used
            if (command.DataSize > 0) {
                // Read anyway so the stream is positioned past the reply payload.
                in.readDelphiString(10).trim();
                in.readDelphiString(20).trim();
            }
            if (command.Result == 0)
                out.writeBEInt(connectionType);
            return command.Result;

        } catch (IOException ex) {
            Logger.getLogger(SocketConnector.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }

    /**
     * Sends a TSimpleLogin with UID 0 and the stored credentials. On Result 0 it reads the client
     * record next, fills the app's ClientRecord and copies its UID to the data module. Returns the
     * Result, or -1 on a stream error.
     */
    public int LogIn() {
        // This local shadows the field; this.login is the stored record.
        TSimpleLogin login = new TSimpleLogin();
        login.UID = 0;
        login.Password = this.login.Password;
        login.Username = this.login.Username;

        try {
            login.writeToStream(out);
            TCommand command = new TCommand();
            command.readFromStream(in);
            if (command.Result == 0) {
                mainActivity.app.ClientRecord.readFromStream(in);
                mainActivity.app.dm.UID = mainActivity.app.ClientRecord.UID;
            }
            return command.Result;

        } catch (IOException ex) {
            Logger.getLogger(SocketConnector.class.getName()).log(Level.SEVERE, null, ex);
            return -1;
        }
    }

    /**
     * Failures are only logged and shown through Connected; nothing is returned or thrown.
     */
    public void Connect(String Host, int Port) {
        try {
            doConnect(Host, Port);
            Connected = socket.isConnected();

        } catch (UnknownHostException ex) {
            Logger.getLogger(SocketConnector.class.getName()).log(Level.SEVERE, null, ex);
            Connected = false;
        } catch (IOException ex) {
            Logger.getLogger(SocketConnector.class.getName()).log(Level.SEVERE, null, ex);
            Connected = false;
        }
    }

    /**
     * Returns 0, or the IO-exception code if a constructor throws.
     */
    public int StartProcessors(CommandHandler ch) {
        System.out.println("SocketConnector - StartProcessors");

        try {
            socketReader = new SocketReader(ch, in, mainActivity.app.dm, mainActivity);
            socketReader.start();

            socketWriter = new SocketWriter(socket, out, mainActivity.app.dm,mainActivity);
            socketWriter.start();

            pingPong = new PingPong(this, 30000);
            
        return 0;
            
        } catch (IOException ex) {
            Logger.getLogger(SocketConnector.class.getName()).log(Level.SEVERE, null, ex);
            return Results.res_IO_EXCEPTION;
        }
        
    }

    public void StopProcessors() {
        try {
            // The timer is cancelled first because doPingPong dereferences socketWriter, which is
            // nulled below. The writer exits after its current sleep, and the socket stays open
            // for Disconnect.
            pingPong.Stop();
            socketReader.interrupt();
          socketWriter.terminated = true;
            socketWriter = null;
            System.out.println("SocketWriter - Destroyed");
            System.out.println("SocketConnector - StopProcessors completed");
        } catch (Exception ex) {
            Logger.getLogger(SocketConnector.class.getName()).log(Level.SEVERE, null, ex);
        }
        
    }

    /**
     * Takes the same semaphore that the writer thread holds while it copies and clears its buffer,
     * so the heartbeat is never lost in a reset. It is then sent on the writer's next pass.
     */
    public synchronized void doPingPong() throws IOException {
        try {
            socketWriter._lock();
            TCommand cmd = new TCommand(Commands.cmd_HeartBeat, this.mainActivity.app.ClientRecord);
            cmd.writeToStream(socketWriter.DataOut);
        } catch (InterruptedException e) {
          e.printStackTrace();
        } finally{
            socketWriter._unlock();
        }
    }
  
}
