/*
 * Drives RepeatActivity with a test mp3 and checks the repeat range the seek bar holds, read from
 * its private mStart and mEnd fields by reflection. Before each test, pickFile builds and resumes
 * the activity, stores 1 and 2 as the repeat length limits, and delivers the file as a picker
 * result. close tears the activity down unless the test already destroyed it. The player runs on
 * real threads while its callbacks go through the main looper, so run sleeps and advances the
 * looper in 20 ms steps to keep the two in step.
 */
package com.ixleria.repeat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Plays sentences.mp3 (see NativeEngineTest) with sentences of 1 to 2 s. */
@RunWith(RobolectricTestRunner.class)
public class RepeatEngineTest {
	/**
	 * Rebuilt in pickFile before every test, so no state carries over from one test to the next.
	 */
	private ActivityController<RepeatActivity> controller;
	private RepeatActivity activity;
	private RepeatSeekBar bar;

	@Before
	public void pickFile() {
		controller = Robolectric.buildActivity(RepeatActivity.class).setup();
		activity = controller.get();
		bar = activity.findViewById(R.id.seekbar_seek);
		// The limits are stored before onActivityResult delivers the file, so they are already in
		// place when the file opens.
		RepeatParams params = new RepeatParams(activity);
		params.setRepeatMinLength(1);
		params.setRepeatMaxLength(2);
		// The mp3 is a test resource next to this class, so getResource finds it in the class's
		// package folder.
		File mp3 = new File(getClass().getResource("sentences.mp3").getPath());
		activity.onActivityResult(RepeatActivity.REQUEST_EXPLORER, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(mp3)));
	}

	@After
	public void close() {
		// Some tests destroy the activity themselves, and the controller must not destroy it a
		// second time.
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	/** Real time passes for the playing threads while the main looper follows. */
	private static void run(int ms) throws InterruptedException {
		// Deadline in nanoseconds. For example, run(300) ends after 300 ms of wall time, which is
		// about 15 rounds of 20 ms, or fewer once sleep overhead is counted.
		long end = System.nanoTime() + ms * 1000000L;
		while (System.nanoTime() < end) {
			Thread.sleep(20);
			// Advances the main looper's clock by the same 20 ms just slept, so posted player
			// messages fire close to real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	private int range(String field) {
		// Reads a private field of the seek bar by name, and the result is unboxed to int.
		return ReflectionHelpers.getField(bar, field);
	}

	@Test
	public void openedFileShowsItsDuration() {
		// The file is 4000 ms long, and the bar's max equals that length in ms.
		assertEquals(4000, bar.getMax());
		assertEquals(RepeatTools.getTimeStr(4000),
				((TextView) activity.findViewById(R.id.txt_duration)).getText().toString());
	}

	@Test
	public void repeatPlaysTheFirstSentenceUpToThePause() throws Exception {
		run(2000);
		assertEquals(0, range("mStart"));
		// The ints widen to the double overload of assertEquals, so 20 is a tolerance in ms that
		// covers the 20 ms looper steps.
		assertEquals(1600, range("mEnd"), 20);
		// Progress has stopped exactly at the end of the range instead of running on past it.
		assertEquals(range("mEnd"), bar.getProgress());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_wait).getVisibility());
	}

	@Test
	public void forwardMovesToTheNextSentence() throws Exception {
		// Lets the first sentence start before stepping forward.
		run(300);
		activity.findViewById(R.id.lrepeat_forward).performClick();
		run(300);
		// The next sentence starts at the pause and ends after the next one.
		assertEquals(1200, range("mStart"), 20);
		assertEquals(3000, range("mEnd"), 20);
	}

	@Test
	public void destroyDropsThePlayerMessages() throws Exception {
		// Gives playback time to queue its first handler message.
		run(500);
		// Reaches the Handler through mPlayer and then mRepeatPlayer, because none of them is
		// exposed.
		Handler handler = ReflectionHelpers.getField(
				ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mPlayer"), "mRepeatPlayer"), "mHandler");
		// A message with what 0 is pending while playback runs.
		assertTrue(handler.hasMessages(0));
		// Forward queues a play for the next sentence; destroy comes before the looper runs it.
		activity.findViewById(R.id.lrepeat_forward).performClick();
		controller.pause().stop().destroy();
		// A full second would be enough to run any queued play message, so an empty queue
		// afterwards shows that destroy removed them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(handler.hasMessages(0));
	}

	@Test
	public void playModePlaysOnFromThePosition() throws Exception {
		// Moves to the second sentence the same way forwardMovesToTheNextSentence does.
		run(300);
		activity.findViewById(R.id.lrepeat_forward).performClick();
		run(300);
		activity.findViewById(R.id.img_mode).performClick();
		// Switching mode keeps the position at the start of the current range, about 1200.
		assertEquals(1200, bar.getProgress(), 20);
		run(2300);
		// After 2.3 s the position is past 3000, the old range end, so play mode does not stop at
		// the end of the range.
		assertTrue(bar.getProgress() > 3000);
	}

	@Test
	public void volumeKeyStepsDragSeeksACallPausesAndIsIgnoredAfterBack() throws Exception {
		// Volume keys step through sentences only with this option, so it is set before any key is
		// sent.
		new RepeatParams(activity).setVolumeKey(true);
		run(300);
		// Volume up moves forward one sentence, like the forward button does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		run(300);
		assertEquals(1200, range("mStart"), 20);
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		// Replays a user drag in order: touch starts, progress changes with fromUser true, and
		// touch stops.
		drag.onStartTrackingTouch(bar);
		bar.setProgress(2500);
		drag.onProgressChanged(bar, 2500, true);
		drag.onStopTrackingTouch(bar);
		run(300);
		// The repeat range now starts where the drag was released.
		assertEquals(2500, range("mStart"), 20);
		Player player = ReflectionHelpers.getField(activity, "mPlayer");
		assertEquals(Player.STATUS_REPEAT, player.getStatus());
		// A ringing call pauses the player.
		shadowOf(activity.getSystemService(TelephonyManager.class))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(Player.STATUS_PAUSE, player.getStatus());
		// Back comes first and close then destroys the activity, so the second ringing call finds
		// it gone. The test passes as long as that call throws nothing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		close();
		shadowOf(activity.getSystemService(TelephonyManager.class))
				.setCallState(TelephonyManager.CALL_STATE_RINGING);
	}
}
