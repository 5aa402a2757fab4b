/*
 * Records 16 kHz mono 16-bit PCM from the voice-communication microphone source on its own thread.
 * It encodes each read with Speex and writes the result to the connector's output stream as one
 * voice packet. The constructor builds the encoder, the AudioRecord and any echo or noise effect
 * the device offers. setMicOpen then starts or stops recording while run keeps looping, and the
 * loop sleeps whenever the mic is closed. The loop ends when setTerminated is called or a send
 * fails with an I/O error; it then stops and releases the recorder and effects and may report the
 * connection as disrupted.
 */
package audio;

import org.xiph.speex.SpeexEncoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import com.syviria.app.MainActivity;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import whiteboard.AptConst;

// класс для записи аудио с микрофона и отправки его 
// эхоподавление и шумоподавление включаются, если доступны на устройстве
public class AudioCapture extends Thread {

    private AutomaticGainControl agc = null;
    private NoiseSuppressor ns = null;
    private AcousticEchoCanceler aec = null;
    private boolean lineAvailable;
    private boolean micStarted = false;
    /**
     * Set through setTerminated from other threads and read through synchronized accessors;
     * nothing here clears it, so a stopped capture thread cannot resume.
     */
    private boolean isTerminated = false;
    private int sampleRate = 16000;
    private int audioFormat;
    public MainActivity mainActivity;
    private AudioConnector audioConnector;
    private int syviriaCodecId;
    private int speexBand;
    private int compressionQuality;

    private SpeexEncoder speexEncoder;
    public boolean isEncoderInitialized;
    /**
     * Counted in samples as reported by the encoder; the PCM buffer is byte based, so one frame
     * spans twice this many bytes.
     */
    private int speexFrameSize;
    
    private int inputBufferSize;
    AudioRecord audioRecord;
    private int audioAttributes;
    public final int audioSessionId;
    private byte[] pcmBuffer;

    /*-------------------------------------------------------------------------*/
    public AudioCapture(AudioConnector audioConnector, int syviriaCodecId, int buffersDivisor) {
        super();
        setName("AudioCaptureThread");
        this.mainActivity = audioConnector.mainActivity;
        this.audioConnector = audioConnector;
        this.syviriaCodecId = syviriaCodecId;
        this.speexBand = AudioFormatTools.getSpeexModeByCodecId(syviriaCodecId);
        this.compressionQuality = AudioFormatTools.getSpeexQualityByCodecId(syviriaCodecId);
        
        // инициализация кодека
        speexEncoder = new SpeexEncoder();
        // Mode (0, 1 or 2) and quality both come from the codec id; the last argument asks for one
        // channel.
        isEncoderInitialized = speexEncoder.init(speexBand, compressionQuality, this.sampleRate, 1);
        speexFrameSize = speexEncoder.getFrameSize(); 
        
        // настройка и создание объекта для записи аудио (16 бит, моно: 2 байта на отсчет)
        inputBufferSize = AudioFormatTools.calcOneSecondBufferSize(2, sampleRate) / buffersDivisor;
        AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioFormat recordFormat = new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(sampleRate).setChannelMask(AudioFormat.CHANNEL_IN_MONO).build();
        // Worked example: 2 bytes times 16000 is 32000 bytes per second, so a divisor of 4 makes
        // each read 8000 bytes, a quarter second, and the recorder's internal buffer five times
        // that, 40000 bytes.
        this.audioRecord = new AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(recordFormat)
            .setBufferSizeInBytes(inputBufferSize*5)
            .build();
        audioSessionId = audioRecord.getAudioSessionId();            
        pcmBuffer = new byte[inputBufferSize];
         
        // включение эхоподавления и шумоподавления, если они поддерживаются
        if (AcousticEchoCanceler.isAvailable()) {
            // create can return null even when isAvailable is true, hence the null checks; the
            // references are kept so run can release them at the end.
            aec = AcousticEchoCanceler.create(audioSessionId);
            if(aec != null){
                aec.setEnabled(true);
                System.out.println("AcousticEchoCanceler - Created");
            }
        }
        if (NoiseSuppressor.isAvailable()) {
            ns = NoiseSuppressor.create(audioSessionId);
            if(ns != null){
                ns.setEnabled(true);
                System.out.println("NoiseSuppressor - Created");
            }
        }
        setLineAvailable(true);
    }

    /**
     * micStarted is set before startRecording so the run loop begins reading on its next pass
     * instead of sleeping.
     */
    public void LineStart() {
        if (isLineAvailable()) {
            micStarted = true;
            audioRecord.startRecording();
            System.out.println("Start Recording");
        }
    }

    public void LineStop() {
        if (isLineAvailable()) {
            micStarted = false;
            // AudioRecord.stop throws IllegalStateException on an uninitialized recorder; the
            // message is printed and micStarted stays cleared.
            try {
                audioRecord.stop();
            }catch (Exception e){
                System.out.println(e.getMessage());
            }
            System.out.println("Stop Recording");
        }
    }

    public synchronized void setMicOpen(boolean MicOpen) {
        if (MicOpen) {
            LineStart();
        } else {
            LineStop();
        }
    }

    public synchronized boolean getMicOpen() {
        return micStarted;
    }

    /**
     * Returns 0 on success, 1 on an I/O error and 2 if waiting for the connector lock was
     * interrupted; run treats only 1 as a broken connection. Holding the semaphore keeps one
     * packet's header and payload together, so a heartbeat from AudioConnector.doPingPong cannot
     * land between them.
     */
    private int sendAudioPacket(byte[] encodedBuffer) {
        int error = 0;
        try {
            this.audioConnector._lock();
            // The one voiceCommand header is reused for every packet; only its size changes, and
            // it is set under the lock.
            this.audioConnector.voiceCommand.DataSize = encodedBuffer.length;
            this.audioConnector.voiceCommand.writeToStream(audioConnector.out);
            this.audioConnector.out.write(encodedBuffer, 0, encodedBuffer.length);
            this.audioConnector.out.flush();
        } catch (IOException ex) {
            Logger.getLogger(AudioCapture.class.getName()).log(Level.SEVERE, null, ex);
            error = 1;
        }catch (InterruptedException ex) {
            Logger.getLogger(AudioCapture.class.getName()).log(Level.SEVERE, null, ex);
            error = 2;
        }finally {
            this.audioConnector._unlock();
        }
        return error;
    }

    // запись аудио с микрофона в буфер pcmBuffer с последующей отправкой в отдельном потоке
    @Override
    public void run() {
        int bytesInBuffer;
        int sendResult = 0;
        int encodedBufferSize = 0;

        while (!getTerminated() & isLineAvailable()) {
            if (isLineAvailable() && micStarted) {
                // A negative return is an error code and zero means no data, so both skip encoding
                // and sending.
                bytesInBuffer = audioRecord.read(pcmBuffer, 0, pcmBuffer.length);
                if(bytesInBuffer > 0){
                    // Only whole frames are encoded: with an 8000-byte read and 640-byte frames,
                    // 12 frames cover bytes 0 to 7679.
                    for(int i = 0; i + speexFrameSize*2 <= bytesInBuffer; i += speexFrameSize*2) { //*2 т.к. буфер байтовый
                        speexEncoder.processData(pcmBuffer, i, speexFrameSize * 2);
                    }
                    // The encoder gathers the output of every frame from this read, so one packet
                    // carries the whole read.
                    byte[] encodedBuffer = new byte[speexEncoder.getProcessedDataByteSize()];
                    encodedBufferSize = speexEncoder.getProcessedData(encodedBuffer, 0);
                    // When nothing was encoded sendResult becomes 0, so an empty result neither
                    // ends the loop nor later triggers the disruption report.
                    sendResult = encodedBufferSize;
                    if(encodedBufferSize > 0) {
                        sendResult = sendAudioPacket(encodedBuffer);
                    }
                    if(sendResult == 1){
                        // подключение разорвалось
                        setTerminated();
                    }
                }
            } else
                try {
                    sleep(200);
                } catch (Exception ex) {
                }
        }
        // Cleanup runs on this thread after the loop, so the recorder is released only once no
        // read is in progress.
        LineStop();
        audioRecord.release();
        if (aec != null) aec.release();
        if (ns != null) ns.release();
        // sendResult keeps the outcome of the last send, so an interrupted lock wait (2) followed
        // by an external stop also reports disruption here.
        if(sendResult != 0){
            // подключение разорвалось
            mainActivity.Safe_SetServerStatus(AptConst.ss_AudioConnectionDisrupted);
        }
    }

    public synchronized boolean getTerminated() {
        return isTerminated;
    }

    public synchronized void setTerminated() {
        this.isTerminated = true;
    }

    public synchronized boolean isLineAvailable() {
        return lineAvailable;
    }

    public synchronized void setLineAvailable(boolean lineAvailable) {
        this.lineAvailable = lineAvailable;
    }
}
