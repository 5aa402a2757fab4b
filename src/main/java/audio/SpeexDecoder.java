/*
 * Wraps the JSpeex decoder and remembers the mode passed to init, so that the frame size in
 * samples can be worked out from that mode.
 */
package audio;

/** JSpeex's decoder, with the decoded frame's size in samples for the mode given to init. */
public class SpeexDecoder extends org.xiph.speex.SpeexDecoder {
	private int mode;

	@Override
	public boolean init(int mode, int sampleRate, int channels, boolean enhanced) {
		this.mode = mode;
		return super.init(mode, sampleRate, channels, enhanced);
	}

	/** 160 narrowband, 320 wideband, 640 ultra-wideband */
	public int getFrameSize() {
		// Each mode step doubles the frame: mode 0 gives 160, and mode 2 gives 160 << 2 = 640.
		return 160 << mode;
	}
}
