/*
 * Starts the repeat player under Robolectric and checks that what it shows and does follows the
 * settings stored through RepeatParams, and that its actions write back there. Each params() call
 * makes a new RepeatParams on the application, yet values set through one are read through
 * another. So tests seed state before start() and read it after acting. Dialogs are reached as the
 * latest one shown, and results from the explorer and the settings screen are fed back with
 * receiveResult, as the system would deliver them.
 */
package com.ixleria.repeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import com.ixleria.explorer.ExActivity;

@RunWith(RobolectricTestRunner.class)
public class RepeatActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RepeatParams params() {
		return new RepeatParams(RuntimeEnvironment.getApplication());
	}

	private RepeatActivity start() {
		// Built with no intent, so the player starts only from what is saved.
		return Robolectric.buildActivity(RepeatActivity.class).setup().get();
	}

	private static boolean key(Activity a, int code) {
		// Only a key-down event is dispatched, which is enough for every key these tests press.
		return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void restoresSavedFileAndPositionAndBackSavesThem() throws Exception {
		File mp3 = tmp.newFile("lesson.mp3");
		// Version 1 keeps the saved settings; with an older version they are cleared, as the next
		// test shows.
		params().setVersion(1);
		params().saveFile(mp3.getPath(), 4000);
		RepeatActivity a = start();
		// The file name is shown without its extension.
		assertEquals("lesson", text(a, R.id.txt_filename));
		// Wiping the saved file after start proves that the values read back below were written by
		// the back key and not left over.
		params().saveFile(null, 0);
		key(a, KeyEvent.KEYCODE_BACK);
		assertTrue(a.isFinishing());
		assertEquals(mp3.getPath(), params().loadFilePath());
		assertEquals(4000, params().loadFilePosition());
	}

	@Test
	public void newVersionClearsSavedSettings() throws Exception {
		// Version 0 makes start clear the saved file and the times setting, then store version 1.
		params().setVersion(0);
		params().saveFile(tmp.newFile("a.mp3").getPath(), 4000);
		params().setRepeatTimes(4);
		RepeatActivity a = start();
		assertEquals("", text(a, R.id.txt_filename));
		assertNull(params().loadFilePath());
		// The times button shows the saved value plus one, so a cleared 0 reads "1x" and a saved 4
		// reads "5x".
		assertEquals("1x", text(a, R.id.btn_times));
		assertEquals(1, params().getVersion());
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseLocaleShowsHelpMask() {
		start();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void timesAndGapDialogsSaveTheChoice() {
		RepeatActivity a = start();
		a.findViewById(R.id.btn_times).performClick();
		// Item 4 of the times list saves 4 and shows "5x"; item 0 of the gap list saves 0 and
		// shows "No".
		pick(4);
		assertEquals(4, params().getRepeatTimes());
		assertEquals("5x", text(a, R.id.btn_times));
		a.findViewById(R.id.btn_blank).performClick();
		pick(0);
		assertEquals(0, params().getRepeatBlank());
		assertEquals("No", text(a, R.id.btn_blank));
	}

	private static void pick(int item) {
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
		// The row position doubles as its id in the click.
		list.performItemClick(null, item, item);
	}

	@Test
	public void sentenceDialogSavesOnlyAGoodLength() {
		RepeatActivity a = start();
		String toLess = a.getString(R.string.lrepeat_to_less_than_from);
		String less1 = a.getString(R.string.lrepeat_length_less_than_1);
		String more20 = a.getString(R.string.lrepeat_length_more_than_20);
		// Each bad pair gets its own toast and leaves the saved range at its default of 3 to 7.
		// The bad pairs are a to below from, an empty or zero from, and a to above 20.
		assertEquals(toLess, sentence(a, "5", "3"));
		assertEquals(less1, sentence(a, "", "3"));
		assertEquals(less1, sentence(a, "0", "4"));
		assertEquals(more20, sentence(a, "2", "21"));
		assertEquals(3, params().getRepeatMinLength());
		assertEquals(7, params().getRepeatMaxLength());
		// 2 to 9 is ordered and inside 1 to 20, so it is saved.
		sentence(a, "2", "9");
		assertEquals(2, params().getRepeatMinLength());
		assertEquals(9, params().getRepeatMaxLength());
	}

	private static String sentence(Activity a, String from, String to) {
		// Reset first, so the toast read below belongs to this dialog only.
		ShadowToast.reset();
		a.findViewById(R.id.img_sentence).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// The from field opens at 3 on every call here, since none of the bad entries was saved.
		assertEquals("3", ((EditText) dlg.findViewById(R.id.edit_from)).getText().toString());
		((EditText) dlg.findViewById(R.id.edit_from)).setText(from);
		((EditText) dlg.findViewById(R.id.edit_to)).setText(to);
		dlg.findViewById(R.id.btn_positive).performClick();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void volumeBarSetsVolumeKeysStepOnlyWhenSetAndMenuOpensSettings() {
		RepeatActivity a = start();
		SeekBar volume = a.findViewById(R.id.seekbar_volume);
		// Calls the bar's listener directly, as if the user had dragged it to 3, which sets the
		// music stream volume to 3.
		shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 3, true);
		assertEquals(3, a.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
		// With the volume key option off, volume up and menu start nothing.
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		key(a, KeyEvent.KEYCODE_MENU);
		assertNull(shadowOf(a).getNextStartedActivity());
		params().setVolumeKey(true);
		// With no file, a step opens the explorer on mp3 files.
		key(a, KeyEvent.KEYCODE_VOLUME_UP);
		Intent explorer = shadowOf(a).getNextStartedActivity();
		assertEquals(ExActivity.class.getName(), explorer.getComponent().getClassName());
		assertEquals("mp3", explorer.getStringExtra("explorer_ext"));
		key(a, KeyEvent.KEYCODE_MENU);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void cancelledExplorerKeepsThePlayer() {
		RepeatActivity a = start();
		// With no file, play opens the explorer; cancelling it leaves the player with no file.
		a.findViewById(R.id.lrepeat_play).performClick();
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertEquals("", text(a, R.id.txt_filename));
	}

	@Test
	public void modeImageSwitchesModeWithAToast() {
		RepeatActivity a = start();
		a.findViewById(R.id.img_mode).performClick();
		// The toast uses a custom view, so its text is read from that view; each tap swaps between
		// play mode and repeat mode.
		TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(a.getString(R.string.lrepeat_mode_play), toast.getText().toString());
		a.findViewById(R.id.img_mode).performClick();
		toast = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(a.getString(R.string.lrepeat_mode_repeat), toast.getText().toString());
	}

	@Test
	public void settingsChangeOptionsAndClearReturnsToThePlayer() {
		params().setVersion(1);
		params().setRepeatTimes(4);
		RepeatActivity player = start();
		// The wake lock is held at start while no-sleep is on; turning that off in settings
		// releases it once the player gets the result.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		SettingActivity s = openSettings(player);
		s.findViewById(R.id.check_sleep).performClick();
		s.findViewById(R.id.check_volume).performClick();
		assertFalse(params().getNoSleep());
		assertTrue(params().getVolumeKey());
		// A normal return carries clear as false, and the player keeps its times value.
		assertFalse(backToPlayer(player, s).getBooleanExtra("clear", true));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals("5x", text(player, R.id.btn_times));

		s = openSettings(player);
		// Clear asks for confirmation. Confirming resets the settings and returns clear as true,
		// and the player goes back to 1x and takes the wake lock again.
		s.findViewById(R.id.btn_clear).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals(s.getString(R.string.lrepeat_set_clear_or_not),
				((TextView) confirm.findViewById(R.id.txt_msg)).getText().toString());
		confirm.findViewById(R.id.btn_positive).performClick();
		assertFalse(params().getVolumeKey());
		assertTrue(backToPlayer(player, s).getBooleanExtra("clear", false));
		assertEquals("1x", text(player, R.id.btn_times));
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private static SettingActivity openSettings(RepeatActivity player) {
		player.findViewById(R.id.btn_more).performClick();
		// The settings activity is built from the intent the player started, so it gets the same
		// extras.
		Intent intent = shadowOf(player).getNextStartedActivity();
		return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
	}

	/** Presses the return button and hands the result to the player, as the system does. */
	private static Intent backToPlayer(RepeatActivity player, SettingActivity s) {
		s.findViewById(R.id.btn_return).performClick();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
		Intent result = shadowOf(s).getResultIntent();
		// The request intent names SettingActivity, the activity the player started for this
		// result.
		shadowOf(player).receiveResult(new Intent(player, SettingActivity.class), Activity.RESULT_OK, result);
		return result;
	}
}
