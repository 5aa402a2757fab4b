/*
 * Plays one audio round trip against the stub server. A 1 kHz tone goes into the shadow
 * microphone, and the teacher's app streams it once the mic toggle is on. A second audio login for
 * anna decodes it through the app's own AudioReader, whose played PCM tone() scores. The same
 * connections then carry the checks on phone-call muting, stream type change, audio reconnection
 * and failure with the server stopped, so the steps must stay in this order. heard is shared
 * between the audio listener thread and waitFor on the test thread.
 */
package com.syviria.app;

import static com.syviria.app.Classroom.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CommonTypes.LEDataInputStream;
import CommonTypes.LEDataOutputStream;
import CommonTypes.TCommand;
import CommonTypes.TSimpleLogin;
import CommonTypes.constants;
import SocketCommunication.SocketConnector;

import android.Manifest;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ToggleButton;

import audio.AudioConnector;
import audio.AudioReader;

import java.net.Socket;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Job 14: joining audio, speaking (mic to Speex to server) and hearing others; muting during a phone call. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest extends LiveClass {
	/**
	 * RATE is the sample rate tone() assumes for played PCM and HZ the tone it looks for; with
	 * them the Goertzel coefficient is 2·cos(π/8) ≈ 1.848.
	 */
	static final int RATE = 16000, HZ = 1000;
	/**
	 * Written by the audio listener thread and read by waitFor, hence volatile; |= keeps it true
	 * once any buffer scores above 0.5.
	 */
	volatile boolean heard;

	@Test
	public void aToneSpokenIsHeardByAnotherUser() throws Exception {
		// the microphone: a 1 kHz tone
		ShadowAudioRecord.setSource(AppStart.tone(HZ));
		// the speaker: the share of the tone in what is played
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> heard |= tone(pcm) > 0.5);
		// Without this grant the app would not open its audio connection, and the wait below would
		// time out.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a = Classroom.join(s, "teacher", "teach", 1);
		waitFor(() -> a.app.audioConnector != null && a.app.audioConnector.getConnected());

		// anna hears through the app's own receiving side, on her own audio connection
		p = peer("anna", "anna1", 1);
		Socket audio = new Socket("127.0.0.1", s.port());
		LEDataInputStream in = new LEDataInputStream(audio.getInputStream());
		LEDataOutputStream out = new LEDataOutputStream(audio.getOutputStream());
		// The audio handshake is a version check for the audio connection type, anna's login, then
		// a short 1; a Result of 0 means the server took her in.
		SocketConnector.CheckVersion(out, in, constants.cConnectionType_Audio);
		TSimpleLogin login = new TSimpleLogin();
		login.UID = p.uid();
		login.Username = "anna";
		login.Password = "anna1";
		login.writeToStream(out);
		out.writeShort(1);
		TCommand reply = new TCommand();
		reply.readFromStream(in);
		assertEquals(0, reply.Result);
		// Uses the app's own codec id and buffer count, so it decodes what the server relays as
		// the app would.
		AudioReader annaReader = new AudioReader(in, a, a.app.dm.AudioCodecId, 1, a.app.dm.NumberOfAudioBuffers, 0);
		annaReader.start();

		ToggleButton mic = a.findViewById(R.id.btnMic);
		mic.performClick();
		// Both must hold: the server lists the teacher as speaker, and the decoded sound really
		// carries the tone.
		waitFor(() -> s.room(1).isSpeaker(a.app.dm.UID) && heard);
		mic.performClick();
		waitFor(() -> !s.room(1).isSpeaker(a.app.dm.UID));

		// an incoming phone call mutes, its end unmutes
		AudioManager am = (AudioManager) a.getSystemService(Context.AUDIO_SERVICE);
		TelephonyManager phone = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertTrue(am.isStreamMute(AudioManager.STREAM_MUSIC));
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(!am.isStreamMute(AudioManager.STREAM_MUSIC));

		// a new stream type (earpiece instead of speaker) releases the track that it replaces
		AudioTrack speaker = track(annaReader);
		annaReader.changeStreamType(AudioManager.STREAM_VOICE_CALL);
		waitFor(() -> track(annaReader) != speaker && speaker.getState() == AudioTrack.STATE_UNINITIALIZED);

		// a new audio codec (command 124) reconnects audio: the old connection's end is no lost server
		AudioConnector old = a.app.audioConnector;
		Thread oldReader = ReflectionHelpers.getField(old, "audioReader");
		a.ReconnectAudioInBackground();
		waitFor(() -> a.app.audioConnector != old && a.app.audioConnector != null && a.app.audioConnector.getConnected());
		oldReader.join(5000);
		// Moves the main looper's clock on 11 s so a timer posted when the old connection ended
		// runs before the panel is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertEquals(View.GONE, a.findViewById(R.id.pnlReconnect).getVisibility());
		assertTrue(s.room(1).hasUser(a.app.dm.UID));
		AudioTrack earpiece = track(annaReader);
		annaReader.setTerminated();
		audio.close();
		annaReader.join(5000);
		waitFor(() -> earpiece.getState() == AudioTrack.STATE_UNINITIALIZED); // a player that ends releases its track

		// with the server gone audio cannot connect; trying again ends that failed connection
		s.stop();
		a.ReconnectAudio();
		assertTrue(ShadowToast.showedToast(a.getString(R.string.msg_audio_failed)));
		a.ReconnectAudio();
	}

	/** The track of a reader's first player. */
	static AudioTrack track(Thread reader) {
		// Reads players[0].audioTrack by reflection; a stream type change replaces this track.
		return ReflectionHelpers.getField(((Object[]) ReflectionHelpers.getField(reader, "players"))[0], "audioTrack");
	}

	/** The share of the energy of 16-bit little-endian PCM that lies at HZ (Goertzel). */
	static double tone(byte[] pcm) {
		// Samples are little-endian shorts: bytes 0x34, 0x12 give 0x1234 = 4660, and a high byte
		// 0xff is sign-extended, so 0xff, 0xff gives -1.
		int n = pcm.length / 2;
		double w = 2 * Math.cos(2 * Math.PI * HZ / RATE), s1 = 0, s2 = 0, energy = 0;
		for (int i = 0; i < n; i++) {
			double x = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			double s0 = x + w * s1 - s2;
			s2 = s1;
			s1 = s0;
			energy += x * x;
		}
		double power = s1 * s1 + s2 * s2 - w * s1 * s2;
		// Below a mean sample power of 1e4 (RMS 100) the buffer counts as silence and scores 0. A
		// pure 1 kHz sine of amplitude A over n samples gives power about (nA/2)² and energy
		// nA²/2, so a ratio near 1.
		return energy < n * 1e4 ? 0 : power / (n / 2.0 * energy);
	}
}
