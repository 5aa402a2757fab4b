/*
 * Runs a playback thread that re-indexes the growing file on every pass, applies any pending seek,
 * and then either waits or plays the next command. Other threads steer it only through the
 * synchronized pause, seek and Disconnect flags, which the loop checks at least every 50 ms.
 * Playback keeps a recorded-time position measured against the wall clock, so pauses and slow
 * commands stop that clock instead of making later commands rush to catch up. The thread ends when
 * Reader reports the download is over and every indexed command has been played, or on disconnect
 * or error.
 */
package playback;

import CommonTypes.Commands;
import CommonTypes.LEDataInputStream;
import CommonTypes.TCommand;

import audio.AudioReader;

import com.syviria.app.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Plays a recording from file while Reader still writes it. The recording holds the commands the
 * server sent to the room, in order, each a TCommand (its TimeStamp the Delphi date-time it was
 * sent) followed by its payload, beginning with what a joining client receives. A block is an
 * equal span of the recording's time (BLOCK from the first command's TimeStamp), so that the
 * current block over the count is the share of the time played and a seek to a block lands at that
 * time. Commands go to app.commandHandler at their recorded pace, voice packets (9) to the
 * players of an AudioReader as in a live class. Status to the activity: 0 playing, 1 paused,
 * 2 stopped, 3 completed, 4 error.
 */
public class CombinedPlayer extends Thread {

	// size of a TCommand on the wire
	private static final int HEADER_SIZE = 22;
	/**
	 * Milliseconds in a day, used to convert between the Delphi day fractions of TimeStamps and
	 * wall-clock milliseconds.
	 */
	private static final double MS_PER_DAY = 86400000.0;
	// a block of the recording's time: 100 ms, in days
	private static final double BLOCK = 100 / MS_PER_DAY;

	private MainActivity activity;
	private File file;
	private boolean largeScreen;
	private boolean paused = false;
	private boolean terminated = false;
	/**
	 * -1 means no seek is pending; other threads set it, and takeMoveToBlock consumes it once.
	 */
	private int moveToBlock = -1;
	// file offsets and TimeStamps of the commands that have fully arrived
	private ArrayList<Long> offsets = new ArrayList<Long>();
	private ArrayList<Double> stamps = new ArrayList<Double>();
	private int blockCount = 0;
	/**
	 * The block last sent to the activity, kept so that an unchanged block is not sent again.
	 */
	private int shownBlock = -1;
	/**
	 * File offset up to which whole commands have been indexed; a partial command at the end stays
	 * beyond it until more bytes arrive.
	 */
	private long indexedSize = 0;
	private AudioReader audioReader = null;

	/** largeScreen goes to ProcessCommand as the live SocketReader passes it. */
	public CombinedPlayer(MainActivity activity, File file, boolean largeScreen) {
		this.activity = activity;
		this.file = file;
		this.largeScreen = largeScreen;
		setName("CombinedPlayer");
	}

	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
	}

	private synchronized boolean isPaused() {
		return paused;
	}

	/** Seeks: the commands before the block's time are played without waiting, then playing goes on from it. */
	public synchronized void setMoveToBlock(int block) {
		moveToBlock = block;
	}

	private synchronized int takeMoveToBlock() {
		int block = moveToBlock;
		// Cleared so that each seek request is acted on only once.
		moveToBlock = -1;
		return block;
	}

	public synchronized void Disconnect() {
		terminated = true;
	}

	private synchronized boolean isTerminated() {
		return terminated;
	}

	@Override
	public void run() {
		// Stays 2 (stopped) when the loop ends through Disconnect or an interrupt.
		int status = 2;
		RandomAccessFile in = null;
		try {
			if (file == null) throw new IOException("no file for the recording");
			in = new RandomAccessFile(file, "r");
			int current = 0;
			boolean wasPaused = false;
			// The recorded time reached at the wall time since; since is 0 while the clock stands.
			double position = 0;
			long since = 0;
			boolean based = false;
			activity.Safe_SetPlaybackStatus(0);
			while (!isTerminated()) {
				indexBlocks(in);
				int target = takeMoveToBlock();
				if (target >= 0 && !offsets.isEmpty()) {
					// A block past the end is clamped to blockCount, whose time lies after the
					// last indexed stamp, so every command gets replayed.
					target = Math.min(target, blockCount);
					double time = stamps.get(0) + target * BLOCK;
					// Seeking backward resets the room and replays from the first command up to
					// the target time.
					if (current > 0 && stamps.get(current - 1) >= time) {
						activity.Safe_InitRoomVars();
						current = 0;
					}
					// Catch-up plays commands without pacing and without voice (live is false).
					while (current < offsets.size() && stamps.get(current) < time && !isTerminated()) {
						playCommand(in, current, false);
						current++;
					}
					shownBlock = target;
					activity.setCurrentBlock(target);
					// The clock restarts at the seek's time; since is 0, so the clock starts
					// counting again at the next played command.
					position = time;
					since = 0;
					based = true;
				}
				if (isPaused() != wasPaused) {
					wasPaused = !wasPaused;
					activity.Safe_SetPlaybackStatus(wasPaused ? 1 : 0);
				}
				// When paused or out of indexed commands, the elapsed wall time is folded into
				// position and the clock is stopped.
				if (wasPaused || current == offsets.size()) {
					if (since != 0) {
						position += (System.currentTimeMillis() - since) / MS_PER_DAY;
						since = 0;
					}
					if (!wasPaused) {
						// Only a player that is not paused and has played everything asks whether
						// the download has ended: a complete download gives 3, a cut-short one
						// gives 4, and null keeps it waiting for more data.
						Boolean complete = Reader.ended(file);
						if (complete != null) {
							status = complete ? 3 : 4;
							break;
						}
					}
					Thread.sleep(50);
					continue;
				}
				double stamp = stamps.get(current);
				// Without a seek, the clock starts at the first command's own stamp, so playback
				// begins with no delay.
				if (!based) {
					position = stamp;
					based = true;
				}
				if (since == 0) since = System.currentTimeMillis();
				// wait is how far the command lies ahead of position, minus the wall time already
				// passed; for a stamp 500 ms after position with 200 ms elapsed, wait is 300.
				long wait = Math.round((stamp - position) * MS_PER_DAY) - (System.currentTimeMillis() - since);
				if (wait > 0) {
					// stamp - wait is the recorded time reached now, so the progress block keeps
					// moving during long gaps.
					showBlock(blockOf(stamp - wait / MS_PER_DAY));
					// Sleeps at most 50 ms so that pause, seek and disconnect are noticed
					// promptly.
					Thread.sleep(Math.min(wait, 50));
					continue;
				}
				// Adding the handling time to since holds the clock still while the command ran.
				since += playCommand(in, current, true);
				current++;
				// After the last indexed command the full count is shown, so the progress reaches
				// its end.
				showBlock(current == offsets.size() ? blockCount : blockOf(stamp));
			}
		} catch (IOException ex) {
			Logger.getLogger(CombinedPlayer.class.getName()).log(Level.SEVERE, null, ex);
			status = 4;
		} catch (InterruptedException ex) {
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException ex) {
			}
			// The players are only created on the first voice packet, so there may be none to
			// destroy.
			if (audioReader != null) audioReader.destroyPlayers();
		}
		activity.Safe_SetPlaybackStatus(status);
	}

	/** Adds the commands that have arrived since the last call and tells the activity the count of blocks. */
	private void indexBlocks(RandomAccessFile in) throws IOException {
		long size = in.length();
		int count = offsets.size();
		// Stops at the first incomplete header or payload; those bytes are read again on a later
		// call, once the file has grown.
		while (indexedSize + HEADER_SIZE <= size) {
			TCommand cb = readHeader(in, indexedSize);
			// A negative size would move offsets backward, so the file is treated as corrupt.
			if (cb.DataSize < 0) throw new IOException("Invalid data size: " + cb.DataSize);
			long next = indexedSize + HEADER_SIZE + cb.DataSize;
			if (next > size) break;
			offsets.add(indexedSize);
			stamps.add(cb.TimeStamp);
			indexedSize = next;
		}
		if (offsets.size() != count) {
			// The block count reaches up to the last stamp: a last stamp 2.35 s after the first
			// falls in block 23, giving a count of 24.
			blockCount = blockOf(stamps.get(stamps.size() - 1)) + 1;
			activity.setBlockCount(blockCount);
		}
	}

	/** The block of a time of the recording. */
	private int blockOf(double time) {
		return (int) ((time - stamps.get(0)) / BLOCK);
	}

	/** Tells the activity the block reached, when it changes. */
	private void showBlock(int block) {
		if (block == shownBlock) return;
		shownBlock = block;
		activity.setCurrentBlock(block);
	}

	private TCommand readHeader(RandomAccessFile in, long offset) throws IOException {
		byte[] header = new byte[HEADER_SIZE];
		in.seek(offset);
		in.readFully(header);
		TCommand cb = new TCommand();
		cb.readFromStream(new LEDataInputStream(new ByteArrayInputStream(header)));
		return cb;
	}

	/**
	 * Plays one command; voice only when live, not while seeking. Returns how long a command took to
	 * handle: the recording's clock stands meanwhile, so that the commands after a slow one keep
	 * their pace.
	 */
	private long playCommand(RandomAccessFile in, int command, boolean live) throws IOException {
		long offset = offsets.get(command);
		// A command ends at the next command's offset, or at indexedSize for the last indexed one.
		long end = command + 1 < offsets.size() ? offsets.get(command + 1) : indexedSize;
		byte[] bytes = new byte[(int) (end - offset)];
		in.seek(offset);
		in.readFully(bytes);
		LEDataInputStream data = new LEDataInputStream(new ByteArrayInputStream(bytes));
		TCommand cb = new TCommand();
		cb.readFromStream(data);
		if (cb.CommandID == Commands.cmd_VoicePacket) {
			// Voice is not timed, so the method returns 0 and the clock does not pause for it.
			if (live && cb.DataSize > 0) playVoice(cb.UserID, data, (int) cb.DataSize);
			return 0;
		}
		long began = System.currentTimeMillis();
		try {
			activity.app.commandHandler.ProcessCommand(cb, data, false, largeScreen);
		} catch (Exception ex) {
			Logger.getLogger(CombinedPlayer.class.getName()).log(Level.SEVERE, null, ex);
		}
		waitForUi();
		return System.currentTimeMillis() - began;
	}

	private void playVoice(int uid, LEDataInputStream data, int size) throws IOException {
		// the players of an AudioReader as AudioConnector makes it, without its socket thread
		if (audioReader == null) {
			// Passes the AudioCodecId and NumberOfAudioBuffers from app.dm, and a null socket
			// argument.
			audioReader = new AudioReader(null, activity, activity.app.dm.AudioCodecId, 5,
				activity.app.dm.NumberOfAudioBuffers, 0);
		}
		byte[] voice = new byte[size];
		data.readFully(voice);
		audioReader.getPlayerByUid(uid).addBuffer(voice, false);
	}

	/**
	 * The handler leaves part of its work to the UI thread (the board it shows among it); this
	 * waits for that, so that the next command (a shape drawn on that board) finds it done.
	 */
	private void waitForUi() {
		final CountDownLatch done = new CountDownLatch(1);
		// The runnable runs after whatever is already queued on the UI thread, so its count-down
		// marks that earlier work as done.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		try {
			// Rechecks termination every 50 ms, so a busy UI thread does not hold up Disconnect.
			while (!done.await(50, TimeUnit.MILLISECONDS) && !isTerminated()) {
			}
		} catch (InterruptedException ex) {
		}
	}
}
