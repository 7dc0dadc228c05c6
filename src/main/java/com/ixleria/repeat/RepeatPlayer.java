/*
 * Plays an audio file in repeated, sentence-sized windows. open hands the path to the decoder, and
 * once the decoder is prepared it may call doPlay. doPlay, through resetRepeat, stops any running
 * RepeatThread and starts a new one on the window from start to getEnd(start). The thread only
 * sleeps and posts messages; the Handler, bound to the thread that built this object, makes the
 * decoder calls and sends status and progress updates. mStart, mEnd, mBlank and the volatile
 * mRepeating are shared by callers, the thread and the handler, so a running thread must be
 * stopped and joined before a new one sets them.
 */
package com.ixleria.repeat;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public class RepeatPlayer {
	private static final String TAG = "RepeatPlayer";
	private static final int REFRESH_DELAY = 200;
	
    private static final int MESSAGE_UPDATE_PROGRESS = 0;
    private static final int MESSAGE_UPDATE_STATUS = 1;
    private static final int MESSAGE_REPEAT_PLAY = 2;
    private static final int MESSAGE_REPEAT_COMPLETE = 3;
    private static final int MESSAGE_STATUS_DESC = 5;
    
    private MP3Decoder2 mRepeatPlayer = null;
    private static String mPath = null;
    private boolean mDebug = false;
    private Player.PlayerListener mListener = null;
    private RepeatParams mParams = null;
    private RepeatThread mRepeatThread = null;
    private int mStart = 0;
    private int mBlank = 0;
    private int mEnd = 0;
    private volatile boolean mRepeating = false;
    private boolean mPlayWhenOpen = false;
    private Context mContext = null;
    private NativeEngine mEngine = new NativeEngine();

public RepeatPlayer(Context context, RepeatParams params) {
	if (mDebug) Log.i(TAG, "create");
	mContext = context;
	mParams = params;
    mRepeatPlayer = new MP3Decoder2(mEngine);    
    mRepeatPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	@Override
	public void onCompletion(MediaPlayer mp) {
		if (mDebug) Log.i(TAG, "Now sec read complete");
	}
});
    // Refreshes the listener once the duration is known, and starts repeating when open was asked
    // to play.
    mRepeatPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	@Override
	public void onPrepared(MediaPlayer mp) {
		if (mListener != null)
			mListener.onUpdateProgress();
		if (mPlayWhenOpen) {
			doPlay();
		}
	}
    });
}

/**
 * Starts or cancels the 200 ms progress loop to match the decoder state, then always notifies the
 * listener.
 */
protected void setStatus() {
	if (mDebug) Log.i(TAG, "now setStatus, playing is " + isPlaying());
	if (isPlaying()) {
		mHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
		mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, REFRESH_DELAY);			
	} else {
		mHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
	}
	if (mListener != null)
		mListener.onStatusChanged();
}

/**
 * Stops the worker and drops every pending message before release, so no queued message reaches
 * the released decoder.
 */
public void destroy() {
	stopRepeat();
	mHandler.removeCallbacksAndMessages(null);
	mRepeatPlayer.stop();
	mRepeatPlayer.release();
	mRepeatPlayer = null;
}

public void open(String path, boolean play, long lastPosition) {
        mStart = (int) lastPosition;
        mPath = path;
        mPlayWhenOpen = play;
        mRepeatPlayer.open(mPath);
}

private void play(int start, int end) {
	if (mDebug) Log.i(TAG, "now play pos: " + start);
    mRepeatPlayer.play(start, end);
	// Status is checked 200 ms later, once the decoder reports playing, so setStatus starts the
	// progress loop.
	mHandler.removeMessages(MESSAGE_UPDATE_STATUS);			
    mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_STATUS, REFRESH_DELAY);			
}

public int getDuration() {
    return (mRepeatPlayer == null ? 0 : mRepeatPlayer.getDuration());
}

public int getCurrentPosition() {
    return (mRepeatPlayer == null ? 0 : mRepeatPlayer.getCurrentPosition() + mStart);
}

public void doPause() {
	if (mRepeatPlayer.isPlaying()) {
		mRepeatPlayer.pause();
	}
	stopRepeat();
	// Pausing also ends repeating; the delayed status update lets the listener show the paused
	// state.
	mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_STATUS, REFRESH_DELAY);
}

public boolean isPlaying() {
    return (mRepeatPlayer == null ? false : mRepeatPlayer.isPlaying());
}

public void doStop() {
	mRepeatPlayer.stop();
}

public void doPlay() {
	resetRepeat(mStart);
}

private void stopRepeat() {
	// The flag is cleared first so that the worker's doSleep sees it and returns, which lets join
	// finish.
	mRepeating = false;
	if (mRepeatPlayer.isPlaying())
		mRepeatPlayer.pause();
	if (mRepeatThread  != null) {
		try {
			mRepeatThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mRepeatThread = null;
	}
	// A play message the old worker already posted is dropped, so it cannot restart the sound.
	mHandler.removeMessages(MESSAGE_REPEAT_PLAY);
}

private void resetRepeat(int start) {
	if (mDebug) Log.i(TAG, "now resetRepeat " + start);
	stopRepeat();
	mRepeatThread = new RepeatThread(start, getEnd(start));
	mRepeatThread.start();
}

public void doResume() {
	play(mStart, getEnd(mStart));
}

public void doSeek(int progress) {
	int start = progress;
	// When not repeating, only the decoder moves; while repeating, the window restarts at the new
	// position.
	if (!mRepeating) {		
		mRepeatPlayer.seekTo(start);
		mStart = start;
	} else {
		resetRepeat(start);
	}
}

public void doBackward() {
	// Steps back by the maximum sentence length. With mStart at 5000 and a 7 s maximum, pos is
	// -2000 and is clamped to 0.
	int pos = mStart - RepeatSetting.getRepeatMaxLengthValue(mParams) * 1000;
	if (pos < 0) pos = 0;
	resetRepeat(pos);	
}

public void doForward() {
	resetRepeat(getNextStart(mEnd));
}

private Handler mHandler = new Handler() {
@Override
public void handleMessage(Message msg) {
	switch (msg.what) {
	case MESSAGE_UPDATE_PROGRESS:
		mHandler.removeMessages(MESSAGE_UPDATE_PROGRESS);
		// Progress is skipped only when playback has stopped while repeating at position 0.
		if (isPlaying() || !mRepeating || !(getCurrentPosition() == 0)) {
			if (mListener != null) {
				mListener.onUpdateProgress();
			}
		}
		// Reposts itself every 200 ms. Only setStatus() while not playing, or destroy(), removes it.
		mHandler.sendEmptyMessageDelayed(MESSAGE_UPDATE_PROGRESS, REFRESH_DELAY);
    	break;
	case MESSAGE_STATUS_DESC:
		if (mListener != null) {
			mListener.refreshStatusDesc(msg.arg1, (String) msg.obj);
		}
		break;
	case MESSAGE_UPDATE_STATUS:
		setStatus();
		break;
	case MESSAGE_REPEAT_PLAY:
		if (mDebug) {
			Log.i(TAG, "REPEAT_PLAY " + msg.arg1 + ",  " + msg.arg2 + ", isPlaying()" + isPlaying());
		}
	    play(msg.arg1, msg.arg2);
		if (mListener != null)
			mListener.setRange(msg.arg1, msg.arg2);
		break;
	case MESSAGE_REPEAT_COMPLETE:
		// mRepeating is already false here, so doSeek only moves the decoder to 0.
		doSeek(0);
		mStart = 0;
		if (mListener != null) {
			mListener.onUpdateProgress();
		}
		setStatus();
		break;
	default:
		break;
	}
}
};

private class RepeatThread extends Thread {
	
	public RepeatThread(int start, int end) {
		// Runs on the caller's thread, so the outer mStart, mEnd and mRepeating are set before start().
		mStart = start;
		mEnd = end;
		mRepeating = true;
	}
	
	@Override
	public void run() {
		int totalTimes = RepeatSetting.getRepeatTimesValue(mParams);
		int blankVal = RepeatSetting.getRepeatBlankValue(mParams);
		while (mRepeating) {
			// -1 means endless cycling, run as 10000 rounds.
			if (totalTimes == -1) totalTimes = 10000;
			if (mDebug) Log.i(TAG, "start is " + mStart + ", end is " + mEnd);
			for (int i = 0; i < totalTimes; i++) {
				int blank;
				// -1 and -2 scale the pause to the window, so a 4000 ms window gives 4000 or 8000
				// ms. Other values are seconds, and 0 gives no pause.
				if (blankVal == -1) {
					blank = mEnd - mStart;
				} else if (blankVal == -2) {
					blank = (mEnd - mStart) * 2;
				} else {
					blank = blankVal * 1000;					
				}
				
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_STATUS_DESC, 0, 0,
						RepeatTools.getStatusString(mContext, i, totalTimes, blank, mEnd - mStart)));
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_REPEAT_PLAY, mStart, mEnd));
				// False means repeating was stopped during the wait, so the thread ends without
				// posting anything more.
				if (doSleep(mEnd - mStart) == false) return;
				mHandler.sendMessage(mHandler.obtainMessage(MESSAGE_STATUS_DESC, 1, 0, 
						RepeatTools.getStatusString(mContext, i, totalTimes, blank, mEnd - mStart)));
				if (doSleep(blank) == false) return;
				if (!mRepeating) return;	
			}
			
			// After the last round the window advances. Once its end reaches the duration,
			// repeating ends and the handler rewinds.
			if (mEnd < getDuration()) {
				mStart = getNextStart(mEnd);
				mEnd = getEnd(mStart);
				if (mDebug) Log.i(TAG, "next start " + mStart + ", next end " + mEnd + ", playing is " + isPlaying());
			} else {
				mRepeating = false;
				mHandler.sendEmptyMessage(MESSAGE_REPEAT_COMPLETE);
				break;
			}
		}
		if (mRepeatPlayer.isPlaying())
			mRepeatPlayer.pause();
	}

	private boolean doSleep(int blank) {
		// Sleeps in 200 ms steps and drops any remainder: 4500 ms gives 22 steps, or 4400 ms, and
		// 0 returns true at once. mRepeating is checked after each step.
		for (int i = 0; i < blank/REFRESH_DELAY; i++) {
			try {
				Thread.sleep(REFRESH_DELAY);
				if (mDebug) Log.i(TAG, "isplaying " + isPlaying());				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!mRepeating) return false;
		}
		return true;
	}
}

public void setListener(Player.PlayerListener listener) {
	mListener = listener;
}

public int getNextStart(int end) {
	int ret = 0;
	// With no gap found, the next window overlaps the last one by the overlap value, so an end of
	// 17000 gives 16000. Otherwise it starts mBlank before the end.
	if (mBlank <= 0) ret = end - RepeatSetting.getRepeatOverlapValue(mParams)  * 1000;
	else ret = end - mBlank;
	if (ret < 0) ret = 0;
	return ret;
}

public int getEnd(int start) {
	// Searches between start plus the minimum length and start plus the maximum length. Start
	// 10000 with 3 and 7 gives 13000 to 17000, and a 15000 ms file clamps the upper bound to
	// 15000. No clamping happens while the duration is under 1000 ms.
	int from = start + RepeatSetting.getRepeatMinLengthValue(mParams) * 1000;
	int to = start + RepeatSetting.getRepeatMaxLengthValue(mParams) * 1000;
	if (mDebug) Log.i(TAG, "before check, from is " + from + ", to is " + to +
			", duration is " + getDuration());
	if (from > getDuration() && getDuration() >= 1000) {
		from = getDuration();	
	}
	if (to > getDuration() && getDuration() >= 1000) {
		to = getDuration();
	}
	if (mDebug) Log.i(TAG, "start getEnd, base from is " + from + ", to is " + to +
			", start is " + start);
	int[] ret = new int[2];
	
	mEngine.findBlank(mPath, from, to, 1000, ret);
	if (mDebug) Log.i(TAG, "from " + from + " to " + to + ", ret " + ret[0] + ", " + ret[1]);
	// The end comes from ret[1], and the span from ret[0] to ret[1] is kept in mBlank for
	// getNextStart.
	to = ret[1];
	mBlank = ret[1] - ret[0];
	
	return to;
}

public void reset() {
	mStart = 0;
}

public boolean isRepeating() {
	return mRepeating;
}

public long getRepeatStart() {
	return mStart;
}

} // class RepeatPlayer
