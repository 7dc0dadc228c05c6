/*
 * Puts two audio engines behind one set of controls, one for repeating passages and one for plain
 * playback. The int mode picks which engine receives each open, play, pause, seek, step, stop and
 * query call. Both engines are built from the same context and parameters, get the same listener,
 * and are both destroyed together. Status reports repeating first and falls back to the engine
 * chosen by the current mode.
 */
package com.ixleria.repeat;

import android.content.Context;

class Player {

	public static final int MODE_REPEAT = 0;
	public static final int MODE_PLAY = 1;

	public static final int STATUS_PLAY = 0;
	public static final int STATUS_REPEAT = 1;
	public static final int STATUS_PAUSE = 2;
	
	private NormalPlayer mNormalPlayer = null;
	private RepeatPlayer mRepeatPlayer = null;
	
	/**
	 * Changing this only redirects later calls; nothing is reopened or paused, so a caller
	 * switching modes must pause and reopen the file itself.
	 */
	private int mMode = MODE_REPEAT; // or MODE_PLAY

	interface PlayerListener {
		public void onStatusChanged();
		public void onUpdateProgress();
		public void refreshStatusDesc(int type, String desc);
		public void setRange(int start, int end);
	}
	
	public Player(Context context, RepeatParams params) 
	{
		mNormalPlayer = new NormalPlayer(params);
		mRepeatPlayer = new RepeatPlayer(context, params);
	}
	
	/**
	 * isRepeating is checked on the repeat engine even in MODE_PLAY, so it wins over the plain
	 * playing state.
	 */
	public int getStatus() {
		if (mRepeatPlayer.isRepeating()) {
			return STATUS_REPEAT;
		} else if (isPlaying()) {
			return STATUS_PLAY;
		} else {
			return STATUS_PAUSE;
		}
	}
	
	private boolean isPlaying()
	{
		return mMode == MODE_REPEAT ?
				mRepeatPlayer.isPlaying() :
				mNormalPlayer.isPlaying();
	}
	
	public int getMode() {
		return mMode;
	}
	
	public void setMode(int mode) {
		mMode = mode;
	}
	
	public void doPause(){
		if(mMode == MODE_REPEAT){
			mRepeatPlayer.doPause();
		}else{
			mNormalPlayer.doPause();
		}
	}
	
	public void doSeek(int progress){
		if(mMode == MODE_REPEAT){
			mRepeatPlayer.doSeek(progress);
		}else{
			mNormalPlayer.doSeek(progress);
		}
	}
	
	/**
	 * A null file is silently ignored, leaving the current engine untouched.
	 */
	public void open(String file, boolean play, long start){
		if (file != null) {
			if(mMode == MODE_REPEAT){
				mRepeatPlayer.open(file, play, start);
			}else{
				mNormalPlayer.open(file, play, start);
			}
		}
	}
	
	public void doPlay(){
		if(mMode == MODE_REPEAT){
			mRepeatPlayer.doPlay();
		}else{
			mNormalPlayer.doPlay();
		}
	}
	
	public void doForward(){
		if(mMode == MODE_REPEAT){
			mRepeatPlayer.doForward();
		}else{
			mNormalPlayer.doForward();
		}
	}
	
	public void doBackward() {
		if(mMode == MODE_REPEAT){
			mRepeatPlayer.doBackward();
		}else{
			mNormalPlayer.doBackward();
		}
	}

	public void destroy()
	{
		mRepeatPlayer.destroy();
		mNormalPlayer.destroy();
	}
	
	public int getDuration() {
		return mMode == MODE_REPEAT ?
				mRepeatPlayer.getDuration() :
				mNormalPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mMode == MODE_REPEAT ?
				mRepeatPlayer.getCurrentPosition() :
				mNormalPlayer.getCurrentPosition();
	}
	
	public void doStop() {
		if(mMode == MODE_REPEAT){
			mRepeatPlayer.doStop();
		}else{
			mNormalPlayer.doStop();
		}
	}
	
	/**
	 * In repeat mode the value to persist is the repeat start rather than the playhead, so
	 * reopening resumes at the start of the current repeat.
	 */
	public long getSavePosition() {
		return mMode == MODE_REPEAT ?
				mRepeatPlayer.getRepeatStart() :
				mNormalPlayer.getCurrentPosition();
	}

	/**
	 * The same listener goes to both engines, so UI callbacks keep arriving after a mode switch
	 * without re-registering.
	 */
	public void setListener(PlayerListener listener) 
	{
		mNormalPlayer.setListener(listener);
		mRepeatPlayer.setListener(listener);
	}
}
