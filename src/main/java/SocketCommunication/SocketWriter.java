/*
 * Sends outgoing data on its own thread under a bandwidth limit. DataOut only appends to an
 * in-memory buffer, and every 200 ms run copies and clears that buffer while holding the
 * one-permit fair semaphore. It then writes the bytes to the socket stream outside the lock, in
 * throttled blocks, so anything writing to DataOut has to hold the same semaphore via _lock and
 * _unlock. A stream failure or an interrupt ends the thread and reports a disrupted data
 * connection.
 */
package SocketCommunication;

import CommonTypes.LEDataOutputStream;

import com.syviria.app.DataModule;
import com.syviria.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

import whiteboard.AptConst;

public class SocketWriter extends Thread {

    private Socket socket = null;
    public boolean terminated;
    /**
     * The semaphore is not reentrant, so a thread already holding it that calls _lock or
     * getDataQueueSize blocks forever.
     */
    public Semaphore sem = new Semaphore(1, true);
    public LEDataOutputStream socketStream; // socket.getOutputStream()
    /**
     * Nothing written here reaches the socket until run drains the buffer.
     */
    public LEDataOutputStream DataOut = null;

    /**
     * Default limit is 256 KB per second, split into BlocksCount blocks.
     */
    private int bytesPerSecond = 256 * 1024;
    private int BlocksCount = 10;

    private ByteArrayOutputStream DataBuffer;
    private MainActivity mainActivity;
    private DataModule dm;

    public SocketWriter(Socket s, LEDataOutputStream out, DataModule dm, MainActivity mainActivity) throws IOException {
        socket = s;
        DataBuffer = new ByteArrayOutputStream();
        DataOut = new LEDataOutputStream(DataBuffer);
        this.dm = dm;
        this.mainActivity = mainActivity;
        this.socketStream = out;
        setName("SocketWriterThread");
        System.out.println("SocketWriter - Created");
    }

    public synchronized int getBytesPerSecond() {
        return bytesPerSecond;
    }

    public synchronized void setBytesPerSecond(int bytesPerSecond) {
        this.bytesPerSecond = bytesPerSecond;
    }

    /**
     * Returns the bytes waiting to be sent, or 0 if interrupted while waiting for the lock.
     */
    public int getDataQueueSize() {
        boolean locked = false;
        try {
            _lock();
            locked = true;
            return DataBuffer.size();
        } catch (InterruptedException ex) {
            Logger.getLogger(SocketWriter.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (locked) _unlock();
        }
        return 0;
    }

    @Override
    public void run() {
        terminated = false;
        boolean connectionProblem = false;
        while (!terminated) {
            byte[] d = null;
            boolean locked = false;
            try {
                _lock();
                locked = true;
                // Copying and resetting under the lock takes each byte exactly once, and producers
                // can append again while the copy is written.
                d = DataBuffer.toByteArray();
                DataBuffer.reset();
            } catch (InterruptedException ex) {
                terminated = true;
                connectionProblem = true;
            } finally {
                if (locked) _unlock();
            }

            if (d != null && d.length > 0) {
                try {
                    writeDataToStream(d);
                } catch (IOException ex) {
                    terminated = true;
                    Logger.getLogger(SocketWriter.class.getName()).log(Level.SEVERE, null, ex);
                    connectionProblem = true;
                } catch (InterruptedException ex) {
                    terminated = true;
                    Logger.getLogger(SocketWriter.class.getName()).log(Level.SEVERE, null, ex);
                    connectionProblem = true;
                }
            }
            try {
                // terminated is checked only after this sleep, so stopping can take up to 200 ms.
                // An interrupt during the sleep stops the thread too.
                sleep(200);
            } catch (InterruptedException ex) {
                Logger.getLogger(SocketWriter.class.getName()).log(Level.SEVERE, null, ex);
                terminated = true;
            }
        }
        System.out.println("SocketWriter - Terminated");
        if (connectionProblem)
            mainActivity.Safe_SetServerStatus(AptConst.ss_DataConnectionDisrupted);

   }

    public void _lock() throws InterruptedException {
        sem.acquire();
    }

    public void _unlock() {
        sem.release();
    }

    public final static long getTickCount() {
        return Calendar.getInstance().getTimeInMillis();
    }

    // Writes the data in blocks, pausing between them to respect the bytes-per-second limit
    private void writeDataToStream(byte[] d) throws IOException, InterruptedException {
        // With 262144 B/s, blockSize is 26214 and sleepTime is 100 ms. For 60000 bytes, Count is 2
        // and lastBlockSize is 7572, giving blocks of 26214, 26214 and 7572, each taking at least
        // 100 ms. On an exact multiple, lastBlockSize is 0 and the loop ends after Count blocks.
        int bytesPerSecond = getBytesPerSecond();
        int blockSize = bytesPerSecond / BlocksCount;
        int sleepTime = 1000 / BlocksCount;
        // A limit below BlocksCount bytes per second gives a block size of 0, and the data is
        // written in one unthrottled call.
        if (blockSize > 0) {
            int Count = d.length / blockSize;
            int lastBlockSize = d.length - Count * blockSize; // Size of the last block
            int curPos = 0;
            int actualBlockSize;
            int totalBlockCount = 1;
            while (curPos < d.length) {
                long startTime = getTickCount();
                if (totalBlockCount <= Count)
                    actualBlockSize = blockSize;
                else
                    actualBlockSize = lastBlockSize;

                socketStream.write(d, curPos, actualBlockSize);
                curPos += actualBlockSize;
                totalBlockCount++;
                long t_elapsed = getTickCount() - startTime;
                // Only the time left over after the block's own write is slept, so slow writes get
                // no extra delay.
                if (t_elapsed < sleepTime)
                    sleep(sleepTime - t_elapsed);

            }

        } else
            socketStream.write(d);

    }

}
