/*
 * Drives the file explorer activity under Robolectric through its real views and dialogs. Each
 * test checks both what the list shows and what ends up on disk under a temporary home folder. A
 * test creates files with file(), then starts the activity with open(), either filtered to mp3
 * with the pick returned or pointed at a plain folder. It then acts through the click, menu,
 * rowMenu, pick, edit and ok helpers. Every helper that starts work ends with settle(), so the
 * next assertion sees the finished list, toasts and files rather than a half-done background task.
 */
package com.ixleria.explorer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixleria.tools.ui.DialogBuilder.IconItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The explorer as the player opens it: mp3 files, returning the pick. */
@RunWith(RobolectricTestRunner.class)
public class ExActivityTest {
	/**
	 * A fresh folder for each test, so the home folder and everything created under it is deleted
	 * after each test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private ExActivity activity;
	private ExListView list;

	@Before
	public void setUp() throws Exception {
		// Created before open() reads it, so every test's files live under this one folder.
		root = tmp.newFolder("home");
	}

	private File file(String path) throws Exception {
		File f = new File(root, path);
		// Creates missing parents first, so "Zoo/z.mp3" yields a folder Zoo holding the file; an
		// empty ".keep" file is how a test gets a folder with content.
		f.getParentFile().mkdirs();
		f.createNewFile();
		return f;
	}

	private void open(boolean forPlayer) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExActivity.class);
		// The player form filters on mp3, sets home and data folder to root and asks for the pick
		// back as a result; the other form only passes root as the intent's data.
		if (forPlayer) {
			intent.putExtra("explorer_ext", "mp3");
			intent.putExtra("home", root.getPath());
			intent.putExtra("need_return", true);
			intent.putExtra("data_dir", root.getPath());
		} else {
			intent.setData(android.net.Uri.fromFile(root));
		}
		// setup() takes the activity through create, start, resume and visible before the list
		// view is looked up.
		activity = Robolectric.buildActivity(ExActivity.class, intent).setup().get();
		list = activity.findViewById(R.id.ex_list);
		settle();
	}

	/** Runs what is posted and lets the explorer's worker threads end, until nothing is left. */
	private void settle() throws Exception {
		boolean busy;
		do {
			// Each round runs the main-looper tasks due within 50 ms of fake time, then joins
			// every live thread whose class is in the app's packages, for up to 5 s each.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			busy = false;
			// getAllStackTraces lists only live threads, so the loop ends once no such thread is
			// alive and the main looper has nothing pending; an ending thread can post its
			// results, hence another round.
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getClass().getName().startsWith("com.ixleria")) {
					t.join(5000);
					busy = true;
				}
			}
			busy |= !shadowOf(Looper.getMainLooper()).isIdle();
		} while (busy);
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Asks the adapter for a fresh row view at every position, so the names cover the whole
		// list even when rows are off screen, unlike row().
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.txt_name)).getText().toString());
		}
		return names;
	}

	private String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private View row(String name) {
		// getChildAt only holds the rows laid out on screen, so the position is shifted by the
		// first visible one; the named row must be visible.
		return list.getChildAt(names().indexOf(name) - list.getFirstVisiblePosition());
	}

	private void click(String name) throws Exception {
		list.performItemClick(null, names().indexOf(name), 0);
		settle();
	}

	/** Picks an entry of the icon menu that is showing. */
	private void pick(int label) throws Exception {
		// The icon menu is whatever dialog opened last, so this must follow the click that shows
		// it.
		GridView grid = ShadowDialog.getLatestDialog().findViewById(R.id.grid);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Matches on the localized label text, so entries are found by what the user reads,
			// not by their position.
			if (activity.getString(label).equals(((IconItem) grid.getAdapter().getItem(i)).mText)) {
				grid.performItemClick(null, i, 0);
				settle();
				return;
			}
		}
		throw new AssertionError("no menu entry " + activity.getString(label));
	}

	private void menu(int label) throws Exception {
		activity.findViewById(R.id.ex_menu).performClick();
		pick(label);
	}

	private void rowMenu(String name, int label) throws Exception {
		row(name).findViewById(R.id.img_more).performClick();
		pick(label);
	}

	private void ok() throws Exception {
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
		settle();
	}

	private void edit(int id, String text) {
		((EditText) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
	}

	/**
	 * Returns null when no button has that label, which the copy test uses to check that the paste
	 * button is gone after pasting.
	 */
	private Button bottom(int label) {
		ViewGroup bar = activity.findViewById(R.id.layout_bottom);
		for (int i = 0; i < bar.getChildCount(); i++) {
			if (activity.getString(label).equals(((Button) bar.getChildAt(i)).getText().toString())) {
				return (Button) bar.getChildAt(i);
			}
		}
		return null;
	}

	private void back() throws Exception {
		activity.findViewById(R.id.btn_return).performClick();
		settle();
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.ex_status)).getText().toString();
	}

	private String up() {
		return activity.getString(R.string.lex_back);
	}

	/**
	 * The expected order shows folders before files, with Latin and Chinese names sorted together
	 * by pinyin (apple, 北京 as bei jing, Zoo). The dot file stays hidden, and a.txt is still listed
	 * although the filter is mp3.
	 */
	@Test
	public void listsFoldersFirstByPinyinAndEntersGoesBackAndSwitchesLayout() throws Exception {
		file("Zoo/z.mp3");
		file("北京/c.mp3");
		file("apple/.keep");
		file("b.mp3");
		file("a.txt");
		file(".hidden");
		open(true);
		assertEquals(asList(up(), "apple", "北京", "Zoo", "a.txt", "b.mp3"), names());

		click("北京");
		assertEquals(asList(up(), "c.mp3"), names());
		assertTrue(status().endsWith("北京"));
		back();
		assertEquals(asList(up(), "apple", "北京", "Zoo", "a.txt", "b.mp3"), names());
		// The up entry at home goes on to home's parent, so the status then ends with that path;
		// the home menu entry brings the list back.
		click(up());
		assertTrue(status().endsWith(root.getParent()));
		menu(R.string.lex_home);
		assertEquals(asList(up(), "apple", "北京", "Zoo", "a.txt", "b.mp3"), names());

		// The table layout starts with three columns; the list layout uses one.
		assertEquals(3, list.getNumColumns());
		menu(R.string.lex_layout_list);
		assertEquals(1, list.getNumColumns());
		menu(R.string.lex_layout_table);
		assertEquals(3, list.getNumColumns());

		// Exiting without a pick finishes with RESULT_CANCELED.
		activity.findViewById(R.id.ex_exit).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(ExActivity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void addsRenamesAndDeletes() throws Exception {
		file("a.mp3");
		open(true);
		menu(R.string.lex_add);
		edit(R.id.add_edit, "new");
		ok();
		assertTrue(new File(root, "new").isDirectory());
		// Adding the same name a second time leaves the folder as it is and only shows the exists
		// toast.
		menu(R.string.lex_add);
		edit(R.id.add_edit, "new");
		ok();
		assertEquals(activity.getString(R.string.lex_add_exist), ShadowToast.getTextOfLatestToast());

		rowMenu("a.mp3", R.string.lex_rename);
		edit(R.id.edit_name, "b.mp3");
		ok();
		assertTrue(new File(root, "b.mp3").exists());
		assertFalse(new File(root, "a.mp3").exists());

		// Deleting asks for confirmation, so ok() is what removes the folder.
		rowMenu("new", R.string.ltools_delete);
		ok();
		assertFalse(new File(root, "new").exists());
		assertEquals(asList(up(), "b.mp3"), names());
	}

	@Test
	public void copiesCutsPastesAndDeletesASelection() throws Exception {
		file("a.mp3");
		file("b.mp3");
		file("c.mp3");
		file("d/.keep");
		open(true);
		// Copy leaves the source in place and shows a paste button in the bottom bar; after
		// pasting into d the button is gone again.
		rowMenu("a.mp3", R.string.lex_copy);
		click("d");
		bottom(R.string.lex_paste).performClick();
		settle();
		assertTrue(new File(root, "d/a.mp3").exists());
		assertTrue(new File(root, "a.mp3").exists());
		assertEquals(null, bottom(R.string.lex_paste));

		back();
		rowMenu("b.mp3", R.string.lex_cut);
		click("d");
		bottom(R.string.lex_paste).performClick();
		settle();
		assertTrue(new File(root, "d/b.mp3").exists());
		assertFalse(new File(root, "b.mp3").exists());

		back();
		// In multi-select mode each row shows a check box; deleting a checked file and folder
		// removes d with everything it held, leaving c.mp3 alone.
		menu(R.string.lex_multi_select);
		((CheckBox) row("a.mp3").findViewById(R.id.check_item)).performClick();
		((CheckBox) row("d").findViewById(R.id.check_item)).performClick();
		bottom(R.string.ltools_delete).performClick();
		ok();
		assertEquals(asList(up(), "c.mp3"), names());
		assertFalse(new File(root, "d").exists());
	}

	@Test
	public void refusesToPasteAFolderIntoItsOwnSubfolder() throws Exception {
		file("d/e/a.mp3");
		open(true);
		// Copying d and pasting it inside d/e would copy a folder into itself, so the paste is
		// refused with a toast and nothing is written.
		rowMenu("d", R.string.lex_copy);
		click("d");
		click("e");
		bottom(R.string.lex_paste).performClick();
		settle();
		assertEquals(activity.getString(R.string.lex_paste_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(root, "d/e/d").exists());
	}

	@Test
	public void aFolderInTheIntentShowsTheLocalDiskOverASavedCloudDrive() throws Exception {
		file("a.mp3");
		// A saved cloud disk type would otherwise be restored at start; the folder in the intent
		// wins, so the rename acts on the real local file.
		new ExParams(RuntimeEnvironment.getApplication()).setDiskType(ExParams.DISK_VDISK);
		open(false);
		rowMenu("a.mp3", R.string.lex_rename);
		edit(R.id.edit_name, "b.mp3");
		ok();
		assertTrue(new File(root, "b.mp3").exists());
	}

	private void search(String key, boolean ignoreCase, boolean subdir) throws Exception {
		menu(R.string.lex_search);
		edit(R.id.search_edit, key);
		// The dialog is fetched after edit, so both check boxes come from the same search dialog;
		// a checked case box makes the match ignore case.
		Dialog d = ShadowDialog.getLatestDialog();
		((CheckBox) d.findViewById(R.id.check_case)).setChecked(ignoreCase);
		((CheckBox) d.findViewById(R.id.check_subdir)).setChecked(subdir);
		ok();
	}

	@Test
	public void searchesByCaseAndSubfoldersAndShowsProperties() throws Exception {
		file("Song.MP3");
		File deep = file("sub/deep.mp3");
		file("sub/other.txt");
		open(true);
		// With case ignored and subfolders on, both mp3 files match. They are listed without an up
		// entry, deep.mp3 before Song.MP3, and the status carries the count 2.
		search("mp3", true, true);
		assertEquals(asList("deep.mp3", "Song.MP3"), names());
		assertTrue(status().contains(" 2 "));

		// On a search result the more button opens a dialog giving the file's full path instead of
		// the row menu.
		row("deep.mp3").findViewById(R.id.img_more).performClick();
		assertEquals(deep.getPath(), text(ShadowDialog.getLatestDialog(), R.id.search_desc));
		ok();

		back();
		assertEquals(asList(up(), "sub", "Song.MP3"), names());
		// A case-sensitive "mp3" misses Song.MP3; with subfolders off, "MP3" misses sub/deep.mp3.
		search("mp3", false, true);
		assertEquals(asList("deep.mp3"), names());
		back();
		search("MP3", true, false);
		assertEquals(asList("Song.MP3"), names());
		back();
		// With no match, the empty-list text shows the none message.
		search("nothing", true, true);
		assertEquals(activity.getString(R.string.lex_search_none),
				((TextView) activity.findViewById(R.id.ex_none)).getText().toString());
	}

	@Test
	public void searchStopsAtFiftyResults() throws Exception {
		// There are 55 matching files, so a cap of 50 results is hit with five to spare.
		for (int i = 0; i < 55; i++) {
			file("f" + i + ".mp3");
		}
		open(true);
		search("mp3", true, true);
		assertEquals(50, names().size());
		assertTrue(status().startsWith(activity.getString(R.string.lex_status_search_sub)));
	}

	@Test
	public void returnsAPickedMp3UnzipsAZipAndRefusesOtherTypes() throws Exception {
		file("a.txt");
		File mp3 = file("b.mp3");
		// The zip holds one entry, "in/c.txt", with the 4 bytes of "text", so the unzip is checked
		// by that file's length.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file("z.zip")));
		zip.putNextEntry(new ZipEntry("in/c.txt"));
		zip.write("text".getBytes());
		zip.close();
		open(true);

		// Under the mp3 filter a txt file is neither returned nor opened: a toast shows and the
		// explorer stays open.
		click("a.txt");
		assertEquals(activity.getString(R.string.lex_unknown_type), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// A zip asks first, then unpacks into a folder named after it without its extension, here
		// z; a second try finds z present and stops with a toast.
		click("z.zip");
		ok();
		assertEquals(4, new File(root, "z/in/c.txt").length());
		assertTrue(names().contains("z"));
		click("z.zip");
		ok();
		assertEquals(activity.getString(R.string.lex_unzip_exists), ShadowToast.getTextOfLatestToast());

		// Picking an mp3 ends the explorer with RESULT_OK, the file's path as data and the extra
		// read set to true.
		click("b.mp3");
		assertTrue(activity.isFinishing());
		assertEquals(ExActivity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(mp3.getPath(), result.getData().getPath());
		assertTrue(result.getBooleanExtra("read", false));
	}

	@Test
	public void opensBooksAndOtherTypesWithAnAppOrSaysThereIsNone() throws Exception {
		file("a.pdf");
		file("a.xyz");
		// Without a filter, an unknown extension shows a dialog saying no app can open it.
		open(false);
		click("a.xyz");
		assertEquals(activity.getString(R.string.lex_without_software),
				text(ShadowDialog.getLatestDialog(), R.id.txt_msg));

		// Registers a made-up viewer for exactly this view intent, so the package manager resolves
		// it and the explorer starts it with the pdf type.
		Intent view = new Intent(Intent.ACTION_VIEW);
		view.setDataAndType(android.net.Uri.fromFile(new File(root, "a.pdf")), "application/pdf");
		ResolveInfo viewer = new ResolveInfo();
		viewer.activityInfo = new android.content.pm.ActivityInfo();
		viewer.activityInfo.packageName = "pdf.viewer";
		viewer.activityInfo.name = "pdf.viewer.View";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, viewer);
		click("a.pdf");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("application/pdf", started.getType());

		// Filtered on txt without returning: a text book opens in a reader.
		file("b.txt");
		// A txt filter without need_return makes a text file open as a book in a reader rather
		// than being returned.
		activity = Robolectric.buildActivity(ExActivity.class, new Intent()
				.putExtra("explorer_ext", "txt").putExtra("home", root.getPath())).setup().get();
		list = activity.findViewById(R.id.ex_list);
		settle();
		click("b.txt");
		Intent book = shadowOf(activity).getNextStartedActivity();
		assertEquals("text/plain", book.getType());
		assertEquals(new File(root, "b.txt").getPath(), book.getData().getPath());
	}
}
