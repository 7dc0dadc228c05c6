/*
 * open asks NativeEngine for a handle plus the file's duration, sample rate and channels, then
 * calls the prepared listener. play starts a PlayThread, which seeks the handle to mStart and
 * feeds PCM into an AudioTrack until mEnd, pacing itself against real time. pause, stop, seekTo
 * and a new play all end that thread through stopThread, which joins it and saves its position in
 * mPosition. So a non-null mThread is exactly what isPlaying reports.
 */
package com.ixleria.repeat;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;

/**
 * Plays segments of an MP3 file: NativeEngine decodes them and an AudioTrack plays the PCM on the
 * decoder's own thread. Positions are ms played since the start of the last play or seekTo.
 * Listeners are called with a null MediaPlayer: prepared on the caller's thread, completion on
 * the playing thread.
 */
public class MP3Decoder2 {
	/** How far the written audio may run ahead of real time. */
	private static final int LEAD_MS = 200;

	private NativeEngine mEngine = null;
	private MediaPlayer.OnCompletionListener mCompletionListener = null;
	private MediaPlayer.OnPreparedListener mPreparedListener = null;
	/**
	 * Zero means no file is open; play then returns without starting a thread.
	 */
	private long mHandle = 0;
	private int mDuration = 0;
	private int mSampleRate = 0;
	private int mChannels = 0;
	private int mStart = 0;
	private int mEnd = 0;
	/** The position while no thread plays. */
	private int mPosition = 0;
	/**
	 * Volatile because the playing thread clears it on completion while the caller's thread reads
	 * and replaces it.
	 */
	private volatile PlayThread mThread = null;

	public MP3Decoder2(NativeEngine engine) {
		mEngine = engine;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mCompletionListener = listener;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mPreparedListener = listener;
	}

	public void open(String path) {
		// Closes any earlier handle first, so one decoder holds at most one open file.
		release();
		int[] info = new int[3];
		mHandle = mEngine.open(path, info);
		if (mHandle == 0) return;
		mDuration = info[0];
		mSampleRate = info[1];
		mChannels = info[2];
		if (mPreparedListener != null) mPreparedListener.onPrepared(null);
	}

	public void play(int startMs, int endMs) {
		stopThread();
		mStart = startMs;
		mEnd = endMs;
		// Positions restart from 0 with each play, counted from startMs.
		mPosition = 0;
		if (mHandle == 0) return;
		mThread = new PlayThread();
		mThread.start();
	}

	public void pause() {
		stopThread();
	}

	public void stop() {
		stopThread();
		mPosition = 0;
	}

	public void release() {
		stop();
		if (mHandle != 0) mEngine.close(mHandle);
		mHandle = 0;
		mDuration = 0;
	}

	/** Moves to ms; while playing, play goes on from there to the segment end. */
	public void seekTo(int ms) {
		if (isPlaying()) {
			// Restarting from ms keeps the old segment end, and the position then counts from ms.
			play(ms, mEnd);
		} else {
			mStart = ms;
			mPosition = 0;
		}
	}

	public boolean isPlaying() {
		return mThread != null;
	}

	public int getDuration() {
		return mDuration;
	}

	public int getCurrentPosition() {
		PlayThread thread = mThread;
		return thread != null ? thread.position() : mPosition;
	}

	/** Ends the playing thread and keeps the position it reached. */
	private void stopThread() {
		PlayThread thread = mThread;
		if (thread == null) return;
		thread.mRunning = false;
		thread.interrupt();
		// A thread cannot join itself and would wait forever, so a call made on the playing thread
		// only flags it to stop.
		if (thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// After the join the frame count is final, so the saved position is what was written,
		// capped by the time that passed.
		mPosition = thread.position();
		mThread = null;
	}

	private class PlayThread extends Thread {
		volatile boolean mRunning = true;
		private volatile long mFrames = 0;
		private final long mBegin = System.nanoTime();

		/** What was played: the written frames, held back to the real time that has passed. */
		int position() {
			long elapsed = (System.nanoTime() - mBegin) / 1000000;
			// Example: at 44100 Hz, 88200 written frames give 2000 ms, but if only 1800 ms have
			// passed since the thread began, 1800 is returned, since up to LEAD_MS of written
			// audio may still sit in the buffer.
			return (int) Math.min(mFrames * 1000 / mSampleRate, elapsed);
		}

		@Override
		public void run() {
			int config = mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
			int frameBytes = 2 * mChannels;
			// Each read holds one twentieth of a second: at 44100 Hz stereo that is 2205 frames of
			// 4 bytes, 8820 bytes.
			byte[] buf = new byte[mSampleRate / 20 * frameBytes];
			// The track buffer holds at least two reads and is never smaller than the platform
			// minimum.
			int size = Math.max(buf.length * 2,
					AudioTrack.getMinBufferSize(mSampleRate, config, AudioFormat.ENCODING_PCM_16BIT));
			AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, config,
					AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
			// Frames in the segment: 1000 to 3000 ms at 44100 Hz gives 88200 frames.
			long total = (long) (mEnd - mStart) * mSampleRate / 1000;
			mEngine.seek(mHandle, mStart);
			track.play();
			while (mRunning && mFrames < total) {
				int n = mEngine.read(mHandle, buf);
				if (n <= 0) break;
				// The last read is cut so nothing past the segment end is written.
				n = (int) Math.min(n, (total - mFrames) * frameBytes);
				track.write(buf, 0, n);
				mFrames += n / frameBytes;
				// A write may return before the sound is out (it does at once under Robolectric),
				// so the thread keeps pace with real time.
				waitUntil(mFrames * 1000 / mSampleRate - LEAD_MS);
			}
			// On a natural end the thread waits for the buffered tail to play before stopping; on
			// a stop request it pauses and flushes so the sound ends at once.
			if (mRunning) {
				waitUntil(mFrames * 1000 / mSampleRate);
				track.stop();
			} else {
				track.pause();
				track.flush();
			}
			track.release();
			// Only a thread that finished on its own and is still current saves its position and
			// reports completion; a thread replaced by a new play stays silent.
			if (mRunning && mThread == this) {
				mPosition = position();
				mThread = null;
				if (mCompletionListener != null) mCompletionListener.onCompletion(null);
			}
		}

		private void waitUntil(long ms) {
			long wait = ms - (System.nanoTime() - mBegin) / 1000000;
			// Skips the sleep once stopping is asked; an interrupt also cuts a running sleep
			// short.
			if (wait > 0 && mRunning) {
				try {
					Thread.sleep(wait);
				} catch (InterruptedException e) {
					// pause or stop: the loop ends
				}
			}
		}
	}
}
