/*
 * Hosts the repeat player's main screen and wires its buttons, seek bar, volume bar and key
 * presses to a Player built over shared RepeatParams. onCreate sets everything up in order, then
 * reopens the last saved file paused at its saved position. Player callbacks drive the status
 * text, waiting spinner, repeat range and progress display, while the settings and file-explorer
 * screens report back through onActivityResult. Persisted state lives in RepeatParams, and the
 * back key saves the file path and position before finishing. Phone calls pause playback, and a
 * screen wake lock follows the no-sleep setting across resume and pause.
 */
package com.ixleria.repeat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixleria.explorer.ExActivity;
import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.sys.LangTools;
import com.ixleria.tools.sys.SysTools;
import com.ixleria.tools.ui.HelpMask;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UpdateConfig;

import java.io.File;
import java.net.URI;

public class RepeatActivity extends Activity {
	
	/**
	 * Request codes that onActivityResult uses to tell a returning settings screen from a
	 * returning file picker.
	 */
	protected static final int REQUEST_SETTING = 1;
	protected static final int REQUEST_EXPLORER = 0;

	private static final String TAG = "RepeatActivity";

	private static boolean mDebug = false;
	
	private RepeatParams mParams = null;
	private RepeatSetting mSetting = null;
	private String mFilePath = null;
	
	private ImageButton mBtnPlay = null;
	private RepeatSeekBar mRepeatSeekBar = null;
	private Player mPlayer = null;
	private SeekBar mVolumeBar = null;
	private TextView mTxtStatus = null;
	private TextView mTxtFileName = null;
	/**
	 * Set when the seek bar moves by touch and consumed on release, so only user drags issue a
	 * seek and progress updates pushed by the player never do.
	 */
	protected boolean mSeekByUser = false;
	private TextView mTxtPos = null;
	private TextView mTxtDuration = null;
	private AudioManager mAudioManager = null;
	private ImageView mImgMode = null;
	private Button mBtnBlank = null;
	private Button mBtnTimes = null;
	private PowerManager.WakeLock wakeLock = null;
	private ProgressBar mProgressWait = null;
	private TextView mTxtWait = null;
	
	private MyVolumeReceiver mVolumeReceiver = null;
	private PhoneStateListener mPhoneListener = null;
	
	static {
		// Runs once when the class first loads, before any instance exists, so the native library
		// is available to everything created in onCreate.
		System.loadLibrary("mp3_tools");
		if(mDebug) Log.i(TAG, "EEEEEEEEEEEEEEEEEEEEEEEEEE load lib");
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_repeat);
		
		// Configures the analytics and update SDKs with the app key and channel before any of
		// their calls run.
		AnalyticsConfig.setAppkey(RepeatTools.mUmengAppKey);
		AnalyticsConfig.setChannel(RepeatTools.mUmengChannel);
		UpdateConfig.setAppkey(RepeatTools.mUmengAppKey);
		MobclickAgent.updateOnlineConfig(this);
		UmengUpdateAgent.update(this);
		
		mParams = new RepeatParams(this);
		// Any change made through the setting dialogs refreshes the status display and may restart
		// the running repeat through resetRepeatParams.
		mSetting = new RepeatSetting(this, mParams);
		mSetting.setOnChangedListener(new RepeatSetting.OnChangedListener() {
			
			@Override
			public void onChanged() {
				resetRepeatParams();
			}
		});
		
		PackageManager manager = getPackageManager();
		try {
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			int versionCode = info.versionCode;
			if(mDebug) Log.d(TAG, "appVersionCode " + versionCode);
			// Stored parameters are wiped whenever the installed version code differs from the
			// stored one, e.g. stored 5 and installed 6 clears everything and stores 6; a lookup
			// failure is only logged, so the old parameters stay.
			if(versionCode != mParams.getVersion()){
				mParams.clear();
				mParams.setVersion(versionCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Player must exist before the listener and the buttons below, since their handlers and
		// resetMode and resetStatus call it.
		mPlayer = new Player(this, mParams);
		mPlayer.setListener(new Player.PlayerListener() {

			@Override
			public void onStatusChanged() {
				resetStatus();
			}

			@Override
			public void onUpdateProgress() {
				updateProgress(false);
			}
			
			@Override
			public void refreshStatusDesc(int type, String desc) {
				if(mTxtStatus != null && desc != null){
					mTxtStatus.setText(desc);
				}
				// A type of 1 shows the waiting spinner and any other type hides it; the text is
				// replaced only when a non-null description is given.
				resetWaiting(type == 1);
			}

			@Override
			public void setRange(int start, int end) {
				if(mRepeatSeekBar != null){
					mRepeatSeekBar.setRange(start, end);
				}
			}
		});
		
		ImageButton btnSetting = (ImageButton) findViewById(R.id.btn_more);
		btnSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startSetting();
			}
		});
		
		ImageButton btnOpen = (ImageButton) findViewById(R.id.btn_return);
		btnOpen.setImageResource(R.drawable.btn_folder);
		btnOpen.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Playback is paused before leaving for the explorer, and the explorer opens only
				// when SysTools.checkSdcard approves.
				mPlayer.doPause();
				if(SysTools.checkSdcard(RepeatActivity.this)){
					startExplorer();
				}
			}
		});
		
		mTxtPos = (TextView)findViewById(R.id.txt_pos);
		mTxtDuration = (TextView)findViewById(R.id.txt_duration);
		
		mRepeatSeekBar = (RepeatSeekBar) findViewById(R.id.seekbar_seek);
		mRepeatSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if(mDebug) Log.i(TAG, "onStopTrackingTouch");
				if(mSeekByUser){
					mSeekByUser = false;
					// The player receives the final thumb position only once, on release, while
					// intermediate drags just update the time label.
					mPlayer.doSeek(seekBar.getProgress());
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if(mDebug) Log.i(TAG, "onStartTrackingTouch");
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				if(fromUser){
					mSeekByUser = true;
					if(mTxtPos != null){
						mTxtPos.setText(RepeatTools.getTimeStr(progress));
					}
				}
				if(mDebug) Log.i(TAG, "onProgressChanged " + progress + ", fromUser " + fromUser);
			}
			
		});
		
		mTxtStatus = (TextView)findViewById(R.id.txt_status);
		mTxtFileName = (TextView)findViewById(R.id.txt_filename);
		
		mProgressWait = (ProgressBar)findViewById(R.id.progress_wait);
		mTxtWait = (TextView)findViewById(R.id.txt_wait);
		resetWaiting(false);
		
		mBtnPlay = (ImageButton) findViewById(R.id.lrepeat_play);
		mBtnPlay.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Pause status starts playback only when the current file exists, otherwise
				// checkFile opens the explorer instead; playing or repeating both pause.
				if(mPlayer.getStatus() == Player.STATUS_PAUSE){
					if(checkFile()){
						mPlayer.doPlay();
					}
				}else if(mPlayer.getStatus() == Player.STATUS_PLAY 
						|| mPlayer.getStatus() == Player.STATUS_REPEAT){
					mPlayer.doPause();
				}
			}
		});
		
		ImageButton btnForward = (ImageButton) findViewById(R.id.lrepeat_forward);
		btnForward.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(checkFile()){
					mPlayer.doForward();
				}
			}
		});
		
		ImageButton btnBackward = (ImageButton) findViewById(R.id.lrepeat_backward);
		btnBackward.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(checkFile()){
					mPlayer.doBackward();
				}
			}
		});
		
		mBtnTimes = (Button)findViewById(R.id.btn_times);
		// Label text is a third of the button height in pixels, e.g. 48 px gives 16 px text.
		mBtnTimes.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				getResources().getDimensionPixelSize(R.dimen.lrepeat_set_btn_height)/3);
		mBtnTimes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSetting.showSetTimesDlg();
			}
		});

		mBtnBlank = (Button)findViewById(R.id.btn_blank);
		mBtnBlank.setTextSize(TypedValue.COMPLEX_UNIT_PX, 
				getResources().getDimensionPixelSize(R.dimen.lrepeat_set_btn_height)/3);
		mBtnBlank.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSetting.showSetBlankDlg();
			}
		});
		
		mImgMode = (ImageView)findViewById(R.id.img_mode);
		mImgMode.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				boolean needResume = false;
				// Position and running state are read before doPause, because pausing changes the
				// status and would otherwise always give needResume false.
				long pos = mPlayer.getSavePosition();
				if(mPlayer.getStatus() != Player.STATUS_PAUSE){
					needResume = true;
				}
				mPlayer.doPause();
				if(mPlayer.getMode() == Player.MODE_PLAY){
					mPlayer.setMode(Player.MODE_REPEAT);
					GreatToast.ToastShow(RepeatActivity.this, 
						RepeatActivity.this.getString(R.string.lrepeat_mode_repeat));
				}else{
					mPlayer.setMode(Player.MODE_PLAY);
					GreatToast.ToastShow(RepeatActivity.this, 
						RepeatActivity.this.getString(R.string.lrepeat_mode_play));
				}
				// Reopening in the new mode resumes playback only if it was running and starts at
				// the saved position; in repeat mode that is the repeat start, not the playhead.
				mPlayer.open(mFilePath, needResume, pos);
				resetMode();
			}
		});
		
		ImageView imgSentence = (ImageView)findViewById(R.id.img_sentence);
		imgSentence.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mSetting.showSentenceDlg();
			}
		});
		
		// Mode icon, volume bar, help mask and button labels are set only after all views are
		// bound, since each one uses them.
		resetMode();
		setVolumeBar();
		
		showHelpMask();
		resetStatus();
		
		TelephonyManager teleman= (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
		mPhoneListener = new PhoneStateListener(){  
	        public void onCallStateChanged(int state, String incomingNumber) {    
	        	if(mDebug) Log.i(TAG, "now onCallStateChanged, state " + state);
	            // Ringing and off-hook both pause; returning to idle does not resume.
	            if(state != TelephonyManager.CALL_STATE_IDLE){
	            	mPlayer.doPause();
	            }
	        }   
		};
		teleman.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);
		
		// setFilePath ignores a path that no longer exists, so the saved file is reopened paused
		// at its saved position only when it is still on storage.
		setFilePath(mParams.loadFilePath());
		if(mFilePath != null && FileTools.isExist(mFilePath)){
			mPlayer.open(mFilePath, false, mParams.loadFilePosition());
		}
	}

	protected void resetWaiting(boolean show) {
		if(show){
			mProgressWait.setVisibility(View.VISIBLE);
			mTxtWait.setVisibility(View.VISIBLE);
		}else{
			mProgressWait.setVisibility(View.GONE);
			mTxtWait.setVisibility(View.GONE);
		}
	}

	protected void startSetting() {
		Intent intent = new Intent();
		intent.setClass(RepeatActivity.this, SettingActivity.class);
		startActivityForResult(intent, REQUEST_SETTING);
	}
	
	/**
	 * The "file not exists" toast is shown only when no loaded file exists.
	 */
	protected void startExplorer(){
		if (mFilePath == null || !FileTools.isExist(mFilePath))
			Toast.makeText(this, getString(R.string.lrepeat_file_not_exists), 
				Toast.LENGTH_LONG).show();
		Intent intent = new Intent();
		intent.putExtra("explorer_ext", "mp3");
		intent.putExtra("home", RepeatTools.getDataDir());
		intent.putExtra("need_return", true);
		intent.putExtra("data_dir", RepeatTools.getDataDir());
		intent.setClass(RepeatActivity.this, ExActivity.class);
		startActivityForResult(intent, REQUEST_EXPLORER);
	}
	
	protected void resetRepeatParams() {
		resetStatus();
		if(mPlayer.getStatus() == Player.STATUS_REPEAT){
			mPlayer.doPlay();
		}
	}

	private void showHelpMask() {
		if(mParams.isShowHelpMain(true) && LangTools.isZh()){
			HelpMask mask = new HelpMask(this);
			mask.show(R.layout.help_main, false);
			mask.setOnCloseClicked(new HelpMask.OnCloseListener(){
				public void onCloseClicked(){
					mParams.setShowHelpMain(false);
				}
			});
		}
	}

	/**
	 * Returns true only for an existing current file; otherwise it opens the explorer and returns
	 * false, so every caller's action is skipped.
	 */
	protected boolean checkFile() {
		boolean result = false;
		if(mFilePath != null && FileTools.isExist(mFilePath)){
			result = true;
		}else{
			startExplorer();
		}
		return result;
	}

	private void myRegisterReceiver(){
		
	}
	
	private void setVolumeBar(){
		mVolumeBar = (SeekBar)findViewById(R.id.seekbar_volume);
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// The bar's range matches the music stream's range, so progress values map one to one onto
		// volume steps.
		int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		mVolumeBar.setMax(max);
		int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mVolumeBar.setProgress(current);
		
		mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				// Only touch changes set the stream volume; the receiver below calls setProgress
				// without user input, which avoids a loop between the two.
				if(fromUser){
					mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			
		});
		
		mVolumeReceiver = new MyVolumeReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.media.VOLUME_CHANGED_ACTION");
		registerReceiver(mVolumeReceiver, filter);
	}
	
	private class MyVolumeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps the bar in step when the volume changes elsewhere, for example through
			// hardware keys while volume-key control is off.
			if ((intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION"))) {
            	int currVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                mVolumeBar.setProgress(currVolume);
            }
		}
	}
	
	private void resetMode(){
		if(mPlayer.getMode() == Player.MODE_REPEAT){
			mImgMode.setImageResource(R.drawable.lrepeat_mode_repeat);
		}else{
			mImgMode.setImageResource(R.drawable.lrepeat_mode_play);
		}
	}
	
	@Override
	public void onDestroy(){
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
		mPlayer.destroy();
		unregisterReceiver(mVolumeReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		MobclickAgent.onResume(this);
		// Acquires only when the no-sleep setting is on; onPause releases the lock, so it is held
		// only while the screen is in the foreground.
		acquireWakeLock();
	}
	
	@Override
	public void onPause(){
		MobclickAgent.onPause(this);
		super.onPause();
		synchronized (this) {
			releaseWakeLock();
		}
	}
		
	/**
	 * Called after returning from settings, so a changed no-sleep option takes effect without
	 * waiting for the next resume.
	 */
	private void resetWakeLock(){
		if(mParams.getNoSleep()){
			acquireWakeLock();
		}else{
			releaseWakeLock();
		}
	}
	
	private void acquireWakeLock(){
		// The null check stops a second lock from being created on top of one still held.
		if(mParams.getNoSleep() && wakeLock == null){
			if(mDebug) Log.i(TAG, "Acquiring wake lock");
	        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, 
	        		getClass().getCanonicalName());
	        wakeLock.acquire();
		}
    }
	
	private void releaseWakeLock(){
		if(wakeLock != null && wakeLock.isHeld()){
			if(mDebug) Log.i(TAG, "release wake lock");
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	protected void resetStatus() {
		int status = mPlayer.getStatus();

		if (mDebug) Log.i(TAG, "reset status "+status );
		// Paused and plain playing clear the status text, the spinner and the repeat range, with
		// -1 for both ends; repeating leaves them to the player callbacks.
		if (status == Player.STATUS_PAUSE) {
			mBtnPlay.setImageResource(R.drawable.lrepeat_play);
			mTxtStatus.setText("");
			resetWaiting(false);
			mRepeatSeekBar.setRange(-1, -1);
		} else if (status == Player.STATUS_PLAY){
			mBtnPlay.setImageResource(R.drawable.lrepeat_pause);
			mTxtStatus.setText("");
			resetWaiting(false);
			mRepeatSeekBar.setRange(-1, -1);
		} else if (status == Player.STATUS_REPEAT){
			mBtnPlay.setImageResource(R.drawable.lrepeat_pause);
		}
		
		mBtnBlank.setText(mSetting.getRepeatBlankString());
		mBtnTimes.setText(mSetting.getRepeatTimesString());
	}

	protected void updateProgress(boolean clear) {
		
		int duration = mPlayer.getDuration();
		int currpos = mPlayer.getCurrentPosition();
		
		if(mDebug) Log.i(TAG, "now updateProgress " + duration + ", " + currpos);
		
		// A zero duration, meaning nothing is loaded, or an explicit clear resets the bar to 0 of
		// 100 and blanks both time labels.
		if(duration == 0 || clear){
			mTxtPos.setText("");
			mTxtDuration.setText("");
			
			mRepeatSeekBar.setMax(100);
			mRepeatSeekBar.setProgress(0);
		}else{
			mTxtPos.setText(RepeatTools.getTimeStr(currpos));
			mTxtDuration.setText(RepeatTools.getTimeStr(duration));
			
			// Max is reset only when the duration changes, so a steady stream of progress updates
			// does not rescale the bar on every call.
			if(mRepeatSeekBar.getMax() != duration){
				mRepeatSeekBar.setMax(duration);
			}
			mRepeatSeekBar.setProgress(currpos);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
        boolean result = true;
        // Only the first back press, with repeat count 0, saves the file and position and
        // finishes; held-key repeats fall to the branches below.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) { 
        	if(mFilePath != null){
        		mParams.saveFile(mFilePath, mPlayer.getSavePosition());
        	}
        	finish(); 
        }else{
        	// When volume-key control is off every other key goes to the default handling; when it
        	// is on, volume up and down step forward and back, mute is consumed and does nothing,
        	// and menu opens settings.
        	if(!mParams.getVolumeKey()){
        		result = super.onKeyDown(keyCode, event);
        	}else{
	            switch(keyCode) {
		            case KeyEvent.KEYCODE_VOLUME_UP:
		    			if(checkFile()){
		    				mPlayer.doForward();
			    		}
		                break;
		            case KeyEvent.KEYCODE_VOLUME_DOWN:
		    			if(checkFile()){
		    				mPlayer.doBackward();
			    		}
		                break;
		            case KeyEvent.KEYCODE_VOLUME_MUTE:
		                break;
		            case KeyEvent.KEYCODE_MENU:
		            	startSetting();
		            	break;
		            default:
		            	result = super.onKeyDown(keyCode, event);
		            	break;
	            }
        	}
        }
        return result;
    }
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		if(requestCode == REQUEST_SETTING){
			Bundle bundle = intent.getExtras();
			// A clear flag in the returned extras refreshes the repeat display; the wake lock is
			// always re-evaluated afterwards.
			if((bundle != null) && bundle.getBoolean("clear")){
				resetRepeatParams();
			}
			resetWakeLock();
		}else if(requestCode == REQUEST_EXPLORER){
			if (intent == null) return;
					
			if (resultCode != RESULT_OK) {
				return;
			}

			Uri uri = intent.getData();
			String type = intent.getType();

			if(mDebug) Log.d(TAG, "Pick completed: " + uri + " " + type);

			if (uri != null) {
				String path = uri.toString(); 
				// Only file URIs are accepted and turned into an absolute filesystem path; other
				// schemes are ignored.
				if(path.toLowerCase().startsWith("file://")){
					if(mDebug) Log.i(TAG, "path is "+ path);
					
					setFilePath(
							new File(URI.create(path)).getAbsolutePath());
					
					mTxtStatus.setText("");
					resetWaiting(false);
					mRepeatSeekBar.setRange(-1, -1);
					// The old file is stopped and the display cleared before the new one is
					// opened, so stale progress and range never show over the new file.
					mPlayer.doStop();
					updateProgress(true);
					
					if(mDebug) Log.i(TAG, "mFilePath is " + mFilePath);
					if(checkFile()) {
						// A freshly picked file starts playing from the beginning.
						mPlayer.open(mFilePath, true, 0);
					}
				}
			}
		}
	}
	
	private void setFilePath(String path){
		// A missing or null path leaves the current path and file name unchanged.
		if(path != null && FileTools.isExist(path)){
			mFilePath = path;
			mTxtFileName.setText(FileTools.getName(mFilePath));
		}
	}
}
