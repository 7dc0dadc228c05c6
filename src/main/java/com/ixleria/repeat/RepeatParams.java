/*
 * Persists the repeat player's settings and its last-opened file through the preference reader and
 * editor inherited from Params. Each getter supplies its own default. Each setter commits right
 * after putting its value, so a later get sees it. The times and blank values are stored as choice
 * indices, which RepeatSetting turns into counts and seconds.
 */
package com.ixleria.repeat;

import android.content.Context;

import com.ixleria.tools.sys.Params;

public class RepeatParams extends Params {
	private static final String REPEAT_TIMES = "repeat_times";
	private static final String REPEAT_HELP_MAIN = "repeat_help_main";
	private static final String REPEAT_BLANK = "repeat_blank";
	private static final String REPEAT_MAX_LENGTH = "repeat_max_length";
	private static final String REPEAT_MIN_LENGTH = "repeat_min_length";
	private static final String REPEAT_VERSION = "repeat_version";
	private static final String REPEAT_NO_SLEEP = "repeat_no_sleep";
	private static final String REPEAT_VOLUME_KEY = "repeat_volume_key";
	private static final String REPEAT_SAVE_PATH = "repeat_save_path";
	private static final String REPEAT_SAVE_POSITION = "repeat_save_position";
	
	public RepeatParams(Context context) {
		super(context);
	}


	/**
	 * The default 1 is an index; RepeatSetting.getRepeatBlankValue maps it to -1, a pause as long
	 * as the sentence.
	 */
	public int getRepeatBlank() {
		return mPreference.getInt(REPEAT_BLANK, 1);
	}

	public void setRepeatBlank(int val) {
		mPEdit.putInt(REPEAT_BLANK, val);
		mPEdit.commit();
	}


	/**
	 * The default index 1 decodes to a single play in RepeatSetting.getRepeatTimesValue.
	 */
	public int getRepeatTimes() {
		return mPreference.getInt(REPEAT_TIMES, 1);
	}

	public void setRepeatTimes(int val) {
		mPEdit.putInt(REPEAT_TIMES, val);
		mPEdit.commit();
	}

    public boolean isShowHelpMain(boolean defaultValue) {
        return mPreference.getBoolean(REPEAT_HELP_MAIN, defaultValue);
    }

    public void setShowHelpMain(boolean value) {
        mPEdit.putBoolean(REPEAT_HELP_MAIN, value);
        mPEdit.commit();
    }

	/**
	 * Both length values are seconds, so the defaults give sentences of 3 to 7 seconds.
	 */
	public int getRepeatMaxLength() {
		return mPreference.getInt(REPEAT_MAX_LENGTH, 7);
	}

	public void setRepeatMaxLength(int val) {
		mPEdit.putInt(REPEAT_MAX_LENGTH, val);
		mPEdit.commit();
	}

	public int getRepeatMinLength() {
		return mPreference.getInt(REPEAT_MIN_LENGTH, 3);
	}

	public void setRepeatMinLength(int val) {
		mPEdit.putInt(REPEAT_MIN_LENGTH, val);
		mPEdit.commit();
	}

	/**
	 * Returns -1 when no version has been stored yet.
	 */
	public int getVersion() {
		return mPreference.getInt(REPEAT_VERSION, -1);
	}

	public void setVersion(int val) {
		mPEdit.putInt(REPEAT_VERSION, val);
		mPEdit.commit();
	}

	public boolean getNoSleep() {
		return mPreference.getBoolean(REPEAT_NO_SLEEP, true);
	}

	public void setNoSleep(boolean value) {
		mPEdit.putBoolean(REPEAT_NO_SLEEP, value);
		mPEdit.commit();
	}

	public boolean getVolumeKey() {
		return mPreference.getBoolean(REPEAT_VOLUME_KEY, false);
	}

	public void setVolumeKey(boolean value) {
		mPEdit.putBoolean(REPEAT_VOLUME_KEY, value);
		mPEdit.commit();
	}

	/**
	 * Path and position go into a single commit, so they are saved together.
	 */
	public void saveFile(String path, long position) {
		mPEdit.putString(REPEAT_SAVE_PATH, path);
		mPEdit.putLong(REPEAT_SAVE_POSITION, position);
		mPEdit.commit();
	}

	/**
	 * Returns null when no file has been saved; loadFilePosition then falls back to 0.
	 */
	public String loadFilePath() {
		return mPreference.getString(REPEAT_SAVE_PATH, null);
	}

	public long loadFilePosition() {
		return mPreference.getLong(REPEAT_SAVE_POSITION, 0);
	}
}
