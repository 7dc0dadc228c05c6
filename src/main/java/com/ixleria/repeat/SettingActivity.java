/*
 * Binds two check boxes to RepeatParams; each change is written to the params at once, so there is
 * no save step. The clear button asks for confirmation, then clears the params, records that it
 * did and redraws the boxes from the default values. finish is overridden, so every way out, the
 * return button or back, sets the result with the clear flag.
 */
package com.ixleria.repeat;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixleria.tools.ui.DialogBuilder;

/**
 * The player's settings: keep the screen on, step sentences with the volume keys, clear all
 * settings. It always returns RESULT_OK with the boolean extra "clear".
 */
public class SettingActivity extends Activity {

	private RepeatParams mParams = null;
	private CheckBox mCheckSleep = null;
	private CheckBox mCheckVolume = null;
	private boolean mCleared = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		mParams = new RepeatParams(this);

		findViewById(R.id.btn_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mCheckSleep = (CheckBox) findViewById(R.id.check_sleep);
		mCheckVolume = (CheckBox) findViewById(R.id.check_volume);
		// Runs before the listeners are attached, so loading the stored values does not write them
		// back.
		resetChecks();
		mCheckSleep.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				mParams.setNoSleep(checked);
			}
		});
		mCheckVolume.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean checked) {
				mParams.setVolumeKey(checked);
			}
		});

		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogBuilder dlg = new DialogBuilder(SettingActivity.this);
				dlg.setTitle(R.string.lrepeat_set_clear);
				dlg.setMessage(R.string.lrepeat_set_clear_or_not);
				dlg.setNegativeButton(android.R.string.cancel, null);
				dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mParams.clear();
						mCleared = true;
						// The listeners are attached by now, so any box whose state changes here
						// writes its default value back into the params.
						resetChecks();
					}
				});
				dlg.show();
			}
		});
	}

	/**
	 * Shows the stored values; after a clear these are the defaults.
	 */
	private void resetChecks() {
		mCheckSleep.setChecked(mParams.getNoSleep());
		mCheckVolume.setChecked(mParams.getVolumeKey());
	}

	@Override
	public void finish() {
		Intent intent = new Intent();
		// Once a clear is confirmed this stays true, even if the boxes are changed afterwards.
		intent.putExtra("clear", mCleared);
		setResult(RESULT_OK, intent);
		super.finish();
	}
}
