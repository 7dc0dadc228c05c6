/*
 * Wraps MP3Decoder2, whose positions count from each play or seek, and keeps mStart so that
 * getCurrentPosition can return mStart plus the decoder's count. open records the start and
 * whether to play; once the decoder reports prepared, progress is refreshed and doPlay plays from
 * mStart to the end of the file. A Handler on the creating thread ticks progress every
 * REFRESH_DELAY ms while playing, and on completion it goes back to 0.
 */
package com.ixleria.repeat;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

/**
 * Play mode: plays the whole file straight on from a position through an MP3Decoder2. Positions
 * are absolute ms in the file; forward and backward step by the mean sentence length.
 */
public class NormalPlayer {
	private static final int REFRESH_DELAY = 200;

	private static final int MESSAGE_UPDATE_PROGRESS = 0;
	private static final int MESSAGE_COMPLETE = 1;

	private MP3Decoder2 mDecoder = new MP3Decoder2(new NativeEngine());
	private RepeatParams mParams = null;
	private Player.PlayerListener mListener = null;
	/** Where the decoder's last play or seek began. */
	private int mStart = 0;
	private boolean mPlayWhenOpen = false;

	public NormalPlayer(RepeatParams params) {
		mParams = params;
		mDecoder.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mListener != null)
					mListener.onUpdateProgress();
				if (mPlayWhenOpen) {
					doPlay();
				}
			}
		});
		// Called on the decoder's thread, so the end is handled on the handler's.
		mDecoder.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mHandler.sendEmptyMessage(MESSAGE_COMPLETE);
			}
		});
	}

	public void setListener(Player.PlayerListener listener) {
		mListener = listener;
	}

	public void open(String file, boolean play, long startMs) {
		mStart = (int) startMs;
		mPlayWhenOpen = play;
		mDecoder.open(file);
	}

	public void doPlay() {
		// Always plays up to the end of the file; this mode has no segment end.
		mDecoder.play(mStart, getDuration());
		setStatus();
	}

	public void doPause() {
		// The position is read before pausing and then made the new start, so the next doPlay
		// resumes here instead of where the last play began.
		int pos = getCurrentPosition();
		mDecoder.pause();
		moveTo(pos);
		setStatus();
	}

	public void doStop() {
		mDecoder.stop();
		setStatus();
	}

	public void doSeek(int progress) {
		moveTo(progress);
	}

	public void doForward() {
		// Example: at 10000 ms with a length value of 3, this steps to 13000, capped at the
		// duration.
		moveTo(Math.min(getCurrentPosition() + RepeatSetting.getRepeatLengthValue(mParams) * 1000,
				getDuration()));
	}

	public void doBackward() {
		moveTo(Math.max(getCurrentPosition() - RepeatSetting.getRepeatLengthValue(mParams) * 1000, 0));
	}

	public boolean isPlaying() {
		return mDecoder.isPlaying();
	}

	public int getDuration() {
		return mDecoder.getDuration();
	}

	public int getCurrentPosition() {
		return mStart + mDecoder.getCurrentPosition();
	}

	public void destroy() {
		mHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
		mDecoder.release();
	}

	/** The decoder counts from its last play or seek, so mStart moves with it. */
	private void moveTo(int ms) {
		mStart = ms;
		mDecoder.seekTo(ms);
	}

	private void setStatus() {
		// Drops any pending tick first, so only one chain of ticks runs after each status change.
		mHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
		if (isPlaying()) {
			mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, REFRESH_DELAY);
		}
		if (mListener != null)
			mListener.onStatusChanged();
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_UPDATE_PROGRESS:
				if (mListener != null)
					mListener.onUpdateProgress();
				if (isPlaying())
					sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, REFRESH_DELAY);
				break;
			case MESSAGE_COMPLETE:
				// As in RepeatPlayer, the end of the file goes back to 0.
				moveTo(0);
				if (mListener != null)
					mListener.onUpdateProgress();
				setStatus();
				break;
			default:
				break;
			}
		}
	};
}
