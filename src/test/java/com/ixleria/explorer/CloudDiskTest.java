/*
 * Robolectric tests that drive ExActivity through its menu, list clicks and back key against VDisk
 * and Baidu drives. The tests point vdisk.root and baidu.root at folders under a temporary root
 * and fill those folders. Worker threads are waited for with settle, which idles the main looper
 * until the latest dialog has closed. Sign-in runs through oauth, which builds the started
 * OAuthActivity by hand and hands its result back. names reads rows through the adapter, so it
 * sees what a user would see, including ".." for the parent.
 */
package com.ixleria.explorer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixleria.explorer.vdisk.AccessTokenKeeper;
import com.ixleria.explorer.vdisk.OAuthActivity;
import com.ixleria.tools.sys.FileTools;
import com.ixleria.tools.ui.DialogBuilder.IconItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The VDisk and Baidu drives in ExActivity and TestActivity, on drive folders the test fills. */
@RunWith(RobolectricTestRunner.class)
public class CloudDiskTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File local;
	private ExActivity act;

	@Before
	public void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		System.setProperty("vdisk.root", tmp.getRoot() + "/vdisk");
		System.setProperty("baidu.root", tmp.getRoot() + "/baidu");
		// local serves as the explorer's home and data folder, and downloads are checked for
		// there.
		local = tmp.newFolder("local");
	}

	/** A drive folder holding docs/talk.mp3 and song.mp3 (20000 bytes). */
	private File fill(String dir) throws Exception {
		File d = new File(tmp.getRoot(), dir);
		new File(d, "docs").mkdirs();
		Files.write(new File(d, "docs/talk.mp3").toPath(), "talk".getBytes());
		// 20000 zero bytes, so the download tests can check the copied length.
		Files.write(new File(d, "song.mp3").toPath(), new byte[20000]);
		return d;
	}

	/** Opens the explorer as the player does. */
	private void open() {
		// The extras make local both home and data dir, the data dir with a trailing slash;
		// returned() later reads the Uri the activity sets as its result.
		Intent i = new Intent().putExtra("explorer_ext", "mp3").putExtra("need_return", true)
				.putExtra("home", local.getPath()).putExtra("data_dir", local.getPath() + "/");
		act = Robolectric.buildActivity(ExActivity.class, i).setup().get();
		settle();
	}

	private static void await(BooleanSupplier done) {
		// Polls up to 300 times, 10 ms apart (about 3 s), idling the main looper each time so
		// results posted by workers run. At the cap it returns without failing, and the asserts
		// that follow report the timeout.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		// One final idle runs anything posted by the worker's last step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the worker is done: the latest dialog, its progress mask or dialog, has closed. */
	private static void settle() {
		// Done when no dialog has been shown yet, or when the latest one has closed.
		await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static List<String> names(Activity a) {
		ExListView l = (ExListView) a.findViewById(R.id.ex_list);
		List<String> r = new ArrayList<String>();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Builds each row view through the adapter and reads the name from its holder, so the
			// text is what the row shows.
			r.add(((ExListView.ViewHolder) l.getAdapter().getView(i, null, l).getTag()).filename.getText().toString());
		}
		return r;
	}

	private void click(String name) {
		((ExListView) act.findViewById(R.id.ex_list)).performItemClick(null, names(act).indexOf(name), 0);
	}

	private void back() {
		// Goes through onKeyDown, so the activity's own back handling runs, then waits for any
		// listing it starts.
		act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle();
	}

	/** Picks an entry of ExActivity's more menu by its label. */
	private void menu(int label) {
		act.findViewById(R.id.ex_menu).performClick();
		// The menu opens as a dialog whose grid holds IconItems, which are matched by their text.
		GridView g = (GridView) dialog().findViewById(R.id.grid);
		for (int i = 0; i < g.getCount(); i++) {
			if (act.getString(label).equals(((IconItem) g.getItemAtPosition(i)).mText)) {
				g.performItemClick(null, i, i);
				return;
			}
		}
		// Failing here names the missing label instead of leaving a later null error.
		fail("no menu item " + act.getString(label));
	}

	/** Runs the OAuthActivity that a started for a result, and hands its result back. */
	private static OAuthActivity oauth(Activity a, boolean signIn) {
		// Takes only the next activity started for a result, so each call uses up one sign-in
		// request.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(OAuthActivity.class.getName(), r.intent.getComponent().getClassName());
		OAuthActivity oa = Robolectric.buildActivity(OAuthActivity.class, r.intent).setup().get();
		if (signIn) {
			// Either signs in or cancels with back; in both cases the activity must have finished.
			oa.findViewById(R.id.btnOAuth).performClick();
		} else {
			oa.onBackPressed();
		}
		assertTrue(oa.isFinishing());
		// Hands the code and intent back through the shadow as the system would, then waits for
		// the listing that follows.
		shadowOf(a).receiveResult(r.intent, shadowOf(oa).getResultCode(), shadowOf(oa).getResultIntent());
		settle();
		return oa;
	}

	private void signInVdisk() throws Exception {
		fill("vdisk");
		open();
		menu(R.string.lex_disk_vdisk);
		oauth(act, true);
		// The drive root lists without a ".." entry.
		assertEquals(asList("docs", "song.mp3"), names(act));
	}

	private void search(String key) {
		menu(R.string.lex_search);
		((EditText) dialog().findViewById(R.id.search_edit)).setText(key);
		dialog().findViewById(R.id.btn_positive).performClick();
		settle();
	}

	private Uri returned() {
		await(() -> shadowOf(act).getResultIntent() != null);
		return shadowOf(act).getResultIntent().getData();
	}

	@Test
	public void vdiskSignsInListsEntersAndGoesBack() throws Exception {
		signInVdisk();
		// A successful sign-in leaves a kept token.
		assertNotNull(AccessTokenKeeper.readAccessToken(act));
		assertEquals(act.getString(R.string.lex_disk_vdisk) + ": /",
				((TextView) act.findViewById(R.id.ex_status)).getText().toString());
		click("docs");
		settle();
		assertEquals(asList("..", "talk.mp3"), names(act));
		back();
		assertEquals(asList("docs", "song.mp3"), names(act));

		// The explorer opened again signs in with the kept token, without asking.
		open();
		// The second open starts OAuthActivity again, and with the kept token it finishes inside
		// setup with RESULT_OK.
		IntentForResult r = shadowOf(act).getNextStartedActivityForResult();
		OAuthActivity oa = Robolectric.buildActivity(OAuthActivity.class, r.intent).setup().get();
		assertTrue(oa.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(oa).getResultCode());
	}

	@Test
	public void vdiskSearchesIgnoringCase() throws Exception {
		signInVdisk();
		// An upper-case key finds a lower-case name, and the results replace the listing until
		// back is pressed.
		search("SONG");
		assertEquals(asList("song.mp3"), names(act));
		back();
		assertEquals(asList("docs", "song.mp3"), names(act));
	}

	@Test
	public void vdiskDownloadsWithProgressAndReturnsTheFile() throws Exception {
		signInVdisk();
		click("song.mp3");
		// The positive button of the file dialog starts the download; the progress bar is taken
		// from the dialog that then shows, before that dialog closes.
		dialog().findViewById(R.id.btn_positive).performClick();
		ProgressBar bar = (ProgressBar) dialog().findViewById(R.id.progress_bar);
		settle();
		// A value of 100 after settling shows that progress reached the end.
		assertEquals(100, bar.getProgress());
		File got = new File(local, "song.mp3");
		// The file lands in local under its own name, and its Uri is the activity's result.
		assertEquals(Uri.fromFile(got), returned());
		assertEquals(20000, got.length());
	}

	@Test
	public void vdiskAsksBeforeOverwriting() throws Exception {
		// A 3-byte local copy makes the download run into an existing file.
		Files.write(new File(local, "song.mp3").toPath(), "old".getBytes());
		signInVdisk();
		click("song.mp3");
		dialog().findViewById(R.id.btn_positive).performClick();
		// The dialog now asks about overwriting, and its message ends with lex_cover_or_not.
		assertTrue(((TextView) dialog().findViewById(R.id.txt_msg)).getText().toString()
				.endsWith(act.getString(R.string.lex_cover_or_not)));
		// The button labelled cancel opens the copy already there.
		dialog().findViewById(R.id.btn_positive).performClick();
		assertEquals(Uri.fromFile(new File(local, "song.mp3")), returned());
		// A length of 3 shows the old copy was kept.
		assertEquals(3, new File(local, "song.mp3").length());

		click("song.mp3");
		dialog().findViewById(R.id.btn_positive).performClick();
		// The negative button of the overwrite dialog replaces the file, leaving the 20000-byte
		// download.
		dialog().findViewById(R.id.btn_negative).performClick();
		settle();
		assertEquals(20000, new File(local, "song.mp3").length());
	}

	@Test
	public void vdiskSignsOutAndAsksToSignInAgain() throws Exception {
		signInVdisk();
		menu(R.string.lex_logout);
		// Idling runs the posted sign-out; after it the token is gone and a new sign-in has been
		// started.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AccessTokenKeeper.readAccessToken(act));
		// Cancelling that sign-in ends in the failure toast and the not-logged text.
		oauth(act, false);
		assertEquals(act.getString(R.string.lex_login_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(act.getString(R.string.lex_not_logged),
				((TextView) act.findViewById(R.id.ex_none)).getText().toString());
	}

	@Test
	public void vdiskFolderGoneFromTheDriveFailsToList() throws Exception {
		signInVdisk();
		// The folder is deleted on the drive after the root was listed, so entering it must fail.
		FileTools.deleteFile(tmp.getRoot() + "/vdisk/docs", true);
		click("docs");
		settle();
		assertEquals(act.getString(R.string.lex_get_list_failed), ShadowToast.getTextOfLatestToast());
		assertEquals(0, names(act).size());
		// A search there fails too, and the screen says it found nothing.
		search("talk");
		assertEquals(act.getString(R.string.lex_search_none),
				((TextView) act.findViewById(R.id.ex_none)).getText().toString());
	}

	@Test
	public void baiduSignsInBrowsesAndSearchesSubfolders() throws Exception {
		// The Baidu files sit under apps/pcstest_oauth in the drive folder, and week1 adds a
		// second level.
		new File(fill("baidu/apps/pcstest_oauth"), "docs/week1").mkdirs();
		open();
		menu(R.string.lex_disk_baidu);
		// No oauth call is made here; a settle is enough before the root lists.
		settle();
		assertEquals(asList("docs", "song.mp3"), names(act));
		click("docs");
		settle();
		assertEquals(asList("..", "talk.mp3", "week1"), names(act));
		click("week1");
		settle();
		// Back from two folders deep goes one folder up, by the parent entry and by the key.
		click("..");
		settle();
		assertEquals(asList("..", "talk.mp3", "week1"), names(act));
		click("week1");
		settle();
		back();
		assertEquals(asList("..", "talk.mp3", "week1"), names(act));
		back();
		assertEquals(asList("docs", "song.mp3"), names(act));
		search("TALK");
		assertEquals(asList("talk.mp3"), names(act));
	}

	@Test
	public void baiduOpensAFileWithProgressAndSignsOut() throws Exception {
		fill("baidu/apps/pcstest_oauth");
		open();
		menu(R.string.lex_disk_baidu);
		settle();
		click("song.mp3");
		// For Baidu the negative button opens the file, which is fetched into local/.tmp instead
		// of local itself.
		dialog().findViewById(R.id.btn_negative).performClick();
		ProgressBar bar = (ProgressBar) dialog().findViewById(R.id.progress_bar);
		settle();
		assertEquals(100, bar.getProgress());
		File got = new File(local, ".tmp/song.mp3");
		assertEquals(Uri.fromFile(got), returned());
		assertEquals(20000, got.length());

		ExParams params = new ExParams(act);
		String token = params.getBaiduAuth();
		assertNotNull(token);
		menu(R.string.lex_logout);
		// Signing out starts a new sign-in at once.
		await(() -> params.getBaiduAuth() != null && !token.equals(params.getBaiduAuth()));
		assertNotEquals(token, params.getBaiduAuth());
	}

	@Test
	public void cancellingASlowListingDoesNotWaitForTheNetwork() throws Exception {
		CountDownLatch network = new CountDownLatch(1);
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// Overriding realGetList makes the listing block on a latch, for up to 5 s, the way a slow
		// network would.
		DiskBaidu disk = new DiskBaidu(a, new ExParams(a)) {
			@Override
			protected void realGetList() {
				try {
					network.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		};
		disk.getList();
		Thread worker = disk.mCurrentThread;
		Dialog mask = dialog();
		// Cancelling the mask must close it at once while the worker is still blocked.
		mask.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(mask.isShowing());
		assertTrue(worker.isAlive());
		// Releasing the latch lets the worker end, so no thread is left running after the test.
		network.countDown();
		worker.join();
	}

	@Test
	public void testActivityLoginListsVdiskAndLogoutSignsInAgain() throws Exception {
		fill("vdisk");
		TestActivity t = Robolectric.buildActivity(TestActivity.class).setup().get();
		// TestActivity has its own login and logout buttons, which go through the same
		// OAuthActivity.
		t.findViewById(R.id.btn_login).performClick();
		oauth(t, true);
		assertEquals(asList("docs", "song.mp3"), names(t));
		t.findViewById(R.id.btn_logout).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(AccessTokenKeeper.readAccessToken(t));
		// With the token gone after logout, signing in again goes through the button and lists the
		// drive again.
		oauth(t, true);
		assertEquals(asList("docs", "song.mp3"), names(t));
	}
}
