/*
 * Receives audio packets from the server on its own thread and hands each payload to one of a
 * fixed set of players chosen by sender id. run reads a command header into the shared cb, and
 * HandleInput then reads exactly DataSize payload bytes and routes them through getPlayerByUid.
 * The players are created and started in the constructor, and destroyPlayers stops them once the
 * loop ends. A read failure ends the loop and is reported as a disrupted connection unless
 * setTerminated was called first.
 */
package audio;

import CommonTypes.LEDataInputStream;
import CommonTypes.TCommand;

import com.syviria.app.MainActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import whiteboard.AptConst;

//поток приема аудио и декодирование
public class AudioReader extends Thread { 

    public LEDataInputStream ms = null;
    private SyviriaAudioPlayer[] players; // поток воспроизведения после декодирования
    private int numPlayers = 5; // число одновременно воспроизводимых пользователей
    public boolean isReady = false;
    public TCommand cb = new TCommand();
    private boolean isTerminated = false;
    public MainActivity mainActivity;
    private int audioSessionId;
    private int syviRiaCodecId;
    private int numBuffers; 


    public AudioReader(LEDataInputStream _ms, MainActivity mainActivity,
                       int syviRiaCodecId, int numPlayers, int numBuffers, int audioSessionId) throws IOException {
        this.mainActivity = mainActivity;
        this.audioSessionId = audioSessionId;
        this.numPlayers = numPlayers;
        this.syviRiaCodecId = syviRiaCodecId;
        this.numBuffers = numBuffers;
        ms = _ms;
        setName("AudioSocketReader");
        // isReady is true only when every player reported isPlaying after construction;
        // AudioConnector.InitAudio starts this thread only in that case.
        isReady = initPlayers();
        System.out.println("Audio Reader Created");
    }

    public synchronized void setTerminated() {
        isTerminated = true;
    }

    public synchronized boolean getTerminated() {
        return isTerminated;
    }

    private boolean initPlayers() {
        boolean result = true;
        this.players = new SyviriaAudioPlayer[numPlayers];
        for(int i = 0; i < numPlayers; i++){
            this.players[i] = new SyviriaAudioPlayer(mainActivity, this.syviRiaCodecId, this.numBuffers, 3, audioSessionId);
            // Every player is started even after an earlier one fails, and the result reflects all
            // of them.
            result &= this.players[i].isPlaying;
            this.players[i].start();
        }
        System.out.println("ALL Players initialized");
        return result;
    }

    public void changeStreamType(int streamType){
        for(int i = 0; i < numPlayers; i++){
            this.players[i].setStreamType(streamType);
        }
        System.out.println("ALL Players changed");
    }

    public synchronized void destroyPlayers() {
        for(int i = 0; i < numPlayers; i++){
            if(this.players[i] != null){
                this.players[i].stopPlayer();
                this.players[i]= null;
                System.out.println("Player " + i + " destroyed");
            }
        }
        System.out.println("ALL Players destroyed");
    }

    @Override
    public void run() {
        boolean isok = true;
        // The header is read afresh on each pass, so cb always describes the payload read next; a
        // header with zero size carries no payload and is skipped.
        while (!getTerminated() & isok) {
            try {
                cb.readFromStream(ms);
                if(cb.DataSize > 0) {
                    HandleInput();
                }
            } catch (IOException ex) {
                isok = false;
            }
        }
        this.destroyPlayers();
        System.out.println("AudioReader - finished");
        // Disconnect flags termination before closing the stream, so the exception that closing
        // causes ends the loop without this report.
        if(isok == false && !getTerminated()){
            // подключение разорвалось
            mainActivity.Safe_SetServerStatus(AptConst.ss_DataConnectionDisrupted);
        }
    }

    /**
     * Prefers the player already tagged with this uid, then a free one whose UID is 0, and
     * otherwise takes over player 0. With three players tagged 5, 7 and 9, a packet from 11 retags
     * player 0 as 11.
     */
    public SyviriaAudioPlayer getPlayerByUid(int uid){
        SyviriaAudioPlayer result = null;
        int i;
        for(i = 0; i < numPlayers; i++){
            if(this.players[i].UID == uid){
                result = this.players[i];
                break;
            }
        }
        if(result == null){
            for(i = 0; i < numPlayers; i++){
                if(this.players[i].UID == 0){
                    result = this.players[i];
                    result.UID = uid;
                    break;
                }
            }
            if(result == null){
                result = this.players[0];
                result.UID = uid;
            }
        }
        return result;
    }

    /**
     * Reads in 8192-byte chunks until size bytes have arrived, so 20000 bytes come as 8192, 8192
     * and 3616. readFully blocks for each chunk and throws at end of stream, so a partial payload
     * is never returned.
     */
    private byte[] readPayload(long size) throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        long remaining = size;
        while (remaining > 0) {
            int n = (int) Math.min(chunk.length, remaining);
            ms.readFully(chunk, 0, n);
            payload.write(chunk, 0, n);
            remaining -= n;
        }
        return payload.toByteArray();
    }

    private void HandleInput() throws IOException {
        byte[] bb;
        SyviriaAudioPlayer player;
        try {
            bb = readPayload(cb.DataSize);

            // распределение по плеерам в зависимости от UID отправителя
            player = getPlayerByUid(cb.UserID);
            player.addBuffer(bb, false);

        } catch (IOException ex) {
            Logger.getLogger(AudioReader.class.getName()).log(Level.SEVERE, null, ex);
            // The rest of the payload is lost, so the stream is out of step: run ends the reader.
            throw ex;
        }
    }
}
