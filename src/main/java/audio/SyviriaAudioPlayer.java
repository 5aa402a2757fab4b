/*
 * Plays Speex-coded audio through an Android AudioTrack on a thread of its own. The constructor
 * sets up the decoder, queue and track and starts the track. addBuffer then decodes incoming bytes
 * into qArray, while run drains it into the track in fixed-size blocks and sleeps while too little
 * is queued. Both sides lock on this object around qArray. setStreamType makes run rebuild the
 * track, and stopPlayer ends the loop.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.syviria.app.MainActivity;

import java.util.logging.Level;
import java.util.logging.Logger;

public class SyviriaAudioPlayer extends Thread	{
	 private AudioTrack audioTrack;
	 public volatile boolean isPlaying;
	 ByteArrayQueue qArray; 
	 private int streamType; 
	 public boolean isCompressionSupported=false;
	 private SpeexDecoder speexDecoder;
	 private int speexBlockAlign=0;
	 private int speexBand;
	 private int syviriaCodecId;
	 public int UID=0;
	 private int SampleRate=16000;
	 private int channelConfiguration=AudioFormat.CHANNEL_CONFIGURATION_MONO;
	 int audioEncoding=AudioFormat.ENCODING_PCM_16BIT;
	 MainActivity activity;
	 private int internalBufferSize;
	 private int singleBufferSize;
	 private int numBuffers;
	 private int audioSessionId;
	 public SyviriaAudioPlayer(MainActivity _activity, int _SyviriaAudioCodecId, int _numOfBuffers, int _StreamType,int _AudioSessionId)  {        	
	        audioSessionId=_AudioSessionId;
		   	syviriaCodecId=   _SyviriaAudioCodecId;
	        activity=_activity;
	        speexBand=AudioFormatTools.getSpeexModeByCodecId(syviriaCodecId);
	        numBuffers=_numOfBuffers;
	        
	        speexDecoder=new SpeexDecoder();
	        // If the decoder fails to initialise, qArray and audioTrack stay null and isPlaying
	        // stays false, so run returns at once and addBuffer ignores its input.
	        isCompressionSupported=speexDecoder.init(speexBand, SampleRate, 1, true);
	        if(isCompressionSupported)	{
		        speexBlockAlign=AudioFormatTools.getBlockAlignByCodecId(syviriaCodecId);
		        
		        internalBufferSize=AudioTrack.getMinBufferSize(SampleRate, channelConfiguration,audioEncoding);
		        // Ten frames of 2-byte samples: a 320-sample frame gives 6400 bytes, which is 0.2
		        // s at 16000 Hz mono, and 4 buffers then give an internalBufferSize of 25600.
		        singleBufferSize = speexDecoder.getFrameSize()*2*10;
		        internalBufferSize = singleBufferSize * numBuffers;
		        
		        qArray=new ByteArrayQueue(internalBufferSize);
		        if(_AudioSessionId!=0)
		        	audioTrack =new AudioTrack(_StreamType, SampleRate, channelConfiguration,audioEncoding,internalBufferSize, AudioTrack.MODE_STREAM, _AudioSessionId);
		        else
		        	audioTrack =new AudioTrack(_StreamType, SampleRate, channelConfiguration,audioEncoding,internalBufferSize, AudioTrack.MODE_STREAM);
		        setStreamType(_StreamType);
		        try {
		        	audioTrack.play();
		        	isPlaying=true;
		        } catch (Exception ex) {
		        	isPlaying=false;
		        	System.out.println(ex.getMessage());
		        }	        			
	        }
	    }
	    
	 /**
	  * Private and called only from run, so the track is rebuilt on the playing thread between
	  * writes.
	  */
	 private void changeStreamType(int _newStreamType) {
			audioTrack.flush();
			audioTrack.stop();
			audioTrack.release();
			if(audioSessionId!=0)
				audioTrack =new AudioTrack(_newStreamType, SampleRate, channelConfiguration,audioEncoding,internalBufferSize, AudioTrack.MODE_STREAM, audioSessionId);
			else
				audioTrack =new AudioTrack(streamType, SampleRate, channelConfiguration,audioEncoding,internalBufferSize, AudioTrack.MODE_STREAM);
			audioTrack.play();
		}
	    @Override
	    public void run() {        	
	        while(isPlaying) {
	        	// Read under the lock on each pass, so a setStreamType call from another thread
	        	// takes effect on the next pass.
	        	int streamType=getStreamType();
	        	if(audioTrack.getStreamType()!=streamType)
	        		changeStreamType(streamType);
	        	boolean needToSleep=false;
	        	byte[] buff = new byte[singleBufferSize];
	        	synchronized (this) {
					// Only whole blocks are written and a shorter remainder waits. The 200 ms
					// sleep happens outside the lock, so addBuffer can keep filling the queue
					// meanwhile.
					needToSleep=qArray.length()<singleBufferSize;
					if(qArray.length()>=singleBufferSize) {
			        	try {
			        		// The block leaves the queue before the write, so a write that throws
			        		// loses it.
			        		qArray.remove(buff);
			     		   	audioTrack.write(buff, 0, buff.length);
			     		} catch (Exception ex) {
			     			
			     		}  
			        }
				}
	        	
	        	if(needToSleep) {
	        		try {
	        			Thread.sleep(200);
	        		} catch (InterruptedException e) {
	        			e.printStackTrace();
	        		}
	        	}
	        }
	        // The track is released here, on this thread, once the loop has ended.
	        if(audioTrack!=null)
	        	audioTrack.release();
	    }
	    public void addBuffer(byte[] buff, boolean shouldPlay) {
	    	if(isPlaying)	{
	    		try {
	    			int len = buff.length;
					// Decodes the input one speexBlockAlign-sized block at a time, then collects
					// all the decoded bytes in one array.
					for(int offset=0;offset<len;offset+=speexBlockAlign){
						speexDecoder.processData(buff, offset, speexBlockAlign);
					} 
					// Get the size of the processed data
					int procSize = speexDecoder.getProcessedDataByteSize();
					
					byte[] procData = new byte[procSize];
					speexDecoder.getProcessedData(procData, 0);
					synchronized (this) {
						// Only the append is locked. Decoded audio is dropped while the queue
						// already holds more than internalBufferSize bytes.
						if(qArray.length()<=internalBufferSize)
							qArray.add(procData);
					}
				} catch (Exception ex) {
					Logger.getLogger(SyviriaAudioPlayer.class.getName()).log(Level.SEVERE, null, ex);
				}
	    	}
	    }
	    
	    /**
	     * Does not join the thread. run ends at its next check of isPlaying and then releases the
	     * track.
	     */
	    public void stopPlayer() {
	    	// If the track was never created, stop throws and the catch still clears isPlaying.
	    	try {
	    		audioTrack.stop();
	    		isPlaying=false;
	    	} catch (Exception e) {
	    		isPlaying=false;
	    	}
	    }
	    synchronized public int getStreamType() {
			return streamType;
		}

		synchronized public void setStreamType(int streamType) {
			this.streamType = streamType;
		}
}
