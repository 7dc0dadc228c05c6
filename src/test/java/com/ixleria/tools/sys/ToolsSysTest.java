/*
 * Exercises the static system helpers, BitmapCache and a few stateful helpers against
 * Robolectric's application context and a per-test temporary folder. zip writes archives in which
 * each entry's content is its own name, so the text of an extracted file shows which entry
 * produced it. Work done in the background reports through the main looper, so the waiting loops
 * sleep and idle it by turns, for up to 5 s.
 */
package com.ixleria.tools.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.ixleria.tools.R;

import com.ixleria.tools.ui.BitmapCache;
import com.ixleria.tools.ui.ImgTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ToolsSysTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The application context, not an activity, for helpers that need no window.
	 */
	private final Context mContext = RuntimeEnvironment.getApplication();

	private File zip(String... names) throws Exception {
		// Each call creates a new file in the temporary folder, so archives never overwrite each
		// other.
		File f = tmp.newFile();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f));
		for (String name : names) {
			out.putNextEntry(new ZipEntry(name));
			// The content is the name encoded in the default charset, matched later by
			// readFileContent.
			out.write(name.getBytes());
		}
		// Closing writes the zip's central directory, and without it the archive cannot be read.
		out.close();
		return f;
	}

	@Test
	public void unzipWritesNestedEntriesAndRefusesOnesOutsideTheFolder() throws Exception {
		String dir = tmp.getRoot() + "/out";
		// The entries have no directory entries of their own, so unzip creates d and d/e itself.
		assertTrue(ZipTools.unzipFile(zip("a.txt", "d/e/b.txt"), dir));
		assertEquals("d/e/b.txt", FileTools.readFileContent(dir + "/d/e/b.txt"));

		// The archive holds an entry that climbs out of the target with ../, so unzipping it
		// returns false.
		assertFalse(ZipTools.unzipFile(zip("ok.txt", "../evil.txt"), tmp.getRoot() + "/bad"));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		// The target folder is not left behind either, even though a valid entry came first.
		assertFalse(new File(tmp.getRoot(), "bad").exists());
		// Chinese names keep at every depth, in a folder whose own name is not Latin-1.
		String zh = tmp.getRoot() + "/\u8bfe\u6587";
		// The list mixes a directory entry ending in / with files in a folder that has no
		// directory entry.
		assertTrue(ZipTools.unzipFile(zip("\u6b4c.txt", "\u8bfe/", "\u8bfe/\u7b2c.txt", "u/\u5355.txt", "u/\u8bcd.txt"), zh));
		String[] u = new File(zh, "u").list();
		// File.list gives no fixed order, so the names are sorted before comparing.
		java.util.Arrays.sort(u);
		assertEquals("[\u5355.txt, \u8bcd.txt]", java.util.Arrays.toString(u));
		assertEquals("\u8bfe/\u7b2c.txt", FileTools.readFileContent(zh + "/\u8bfe/\u7b2c.txt"));
		assertTrue(new File(zh, "\u6b4c.txt").exists());

		// After a cancelled run, the next unzip in the background still runs.
		ZipTools.cancelUnzip();
		final int[] result = { -1 };
		ZipTools tools = new ZipTools();
		tools.setCallback(new ZipTools.ZipCallback() {
			public void onUnzipFinished(int nError) {
				result[0] = nError;
			}
		});
		Activity activity = Robolectric.setupActivity(Activity.class);
		tools.installZipData(activity, zip("c.txt").getPath(), dir + "2", false);
		// Up to 500 rounds of 10 ms, idling the main looper so the callback posted there can run.
		for (int i = 0; i < 500 && result[0] == -1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(ZipTools.ZIP_TYPE_SUCCESS, result[0]);
		assertTrue(new File(dir + "2/c.txt").exists());

		// A zip that cannot be opened reports a failure and hides the mask.
		result[0] = -1;
		// none.zip is never created, so opening it fails.
		tools.installZipData(activity, tmp.getRoot() + "/none.zip", dir + "3", false);
		for (int i = 0; i < 500 && result[0] == -1; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(ZipTools.ZIP_TYPE_FAILED, result[0]);
		// The latest dialog is the progress mask, and it is hidden after the failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void crashHandlerTellsAnOutOfMemoryCrash() throws Exception {
		// Saved so it can be restored right after init, which keeps the crash handler from
		// catching failures elsewhere in the test run.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Activity activity = Robolectric.setupActivity(Activity.class);
		CrashHandler.getInstance().init(activity, "App");
		Thread.setDefaultUncaughtExceptionHandler(before);
		// Calls the handler directly with an OutOfMemoryError, so no thread has to crash.
		CrashHandler.getInstance().uncaughtException(Thread.currentThread(), new OutOfMemoryError("Failed to allocate"));
		// Only sleeps, without idling the main looper, while waiting for the crash dialog to
		// appear.
		for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(10);
		}
		TextView msg = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txt_msg);
		// An out-of-memory crash gets the memory message, which carries the app name passed to
		// init.
		assertEquals(activity.getString(R.string.ltools_crash_memory, "App"), msg.getText().toString());
		((Handler) ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "mHandler")).getLooper().quit();
	}

	@Test
	public void textAndFileHelpersFollowTheirRules() throws Exception {
		// One byte uses the singular form.
		assertEquals("1 Byte", TxtTools.getSizeStr(1));
		// 1024 still shows in bytes, so KB starts above 1024.
		assertEquals("1024 Bytes", TxtTools.getSizeStr(1024));
		// 1536 / 1024 = 1.5, shown with two decimals.
		assertEquals("1.50 KB", TxtTools.getSizeStr(1536));
		// One byte over 2 MiB still rounds to 2.00 MB.
		assertEquals("2.00 MB", TxtTools.getSizeStr(2 * 1024 * 1024 + 1));
		// Tabs, the ideographic space and runs of blanks become a single space, and the ends are
		// trimmed.
		assertEquals("a b", TxtTools.doTrim("\ta\u3000 \t b "));
		assertEquals(20f, TxtTools.getStrLength("ab\u4e2d", 10), 0);

		// The extension comes back in lower case.
		assertEquals("mp3", FileTools.getExt("x/Song.MP3"));
		assertEquals("Song", FileTools.getName("x/Song.mp3"));
		// The type match ignores case on both sides.
		assertTrue(FileTools.isFixType("a.Txt", new String[] { "pdf", "TXT" }));
		// A name made only of an extension does not match.
		assertFalse(FileTools.isFixType(".txt", new String[] { "txt" }));
		String dir = tmp.getRoot() + "/p/q";
		// Creates both levels, p and q.
		FileTools.checkDir(dir);
		FileTools.writeFileContent(dir + "/f.txt", "text");
		assertTrue(FileTools.copyFile(dir + "/f.txt", dir + "/g.txt"));
		assertEquals("text", FileTools.readFileContent(dir + "/g.txt"));
		// The true flag deletes the folder with everything inside it.
		assertTrue(FileTools.deleteFile(tmp.getRoot() + "/p", true));
		assertFalse(FileTools.isExist(dir));

		assertEquals("1", JsonTools.getJsonValue("{\"version\":\"1\"}", "version"));
		// A missing key gives an empty string, not null.
		assertEquals("", JsonTools.getJsonValue("{\"version\":\"1\"}", "desc"));

		Params params = new Params(mContext);
		// -2 is the version code before any has been stored, and clear restores it.
		assertEquals(-2, params.getVersionCode());
		assertTrue(params.getFirstTime());
		params.setFirstTime();
		params.setVersionCode(3);
		assertFalse(params.getFirstTime());
		params.clear();
		assertEquals(-2, params.getVersionCode());

		// A full first log is followed by the second; when both are full the older is reused.
		LogFile.setDir(tmp.getRoot().getPath());
		assertTrue(LogFile.getLogFile().endsWith(LogFile.LOG1_FILE_PATH));
		RandomAccessFile log1 = new RandomAccessFile(new File(tmp.getRoot(), LogFile.LOG1_FILE_PATH), "rw");
		// A first log of 1 MiB counts as full.
		log1.setLength(1024 * 1024);
		log1.close();
		assertTrue(LogFile.getLogFile().endsWith(LogFile.LOG2_FILE_PATH));
	}

	@Test
	public void systemChecksAnswerFromThePhone() {
		// The app's own package is found through the package manager.
		assertTrue(PackageTools.checkPackage(mContext, mContext.getPackageName()));
		assertFalse(PackageTools.checkPackage(mContext, "no.such.app"));
		assertTrue(PackageTools.isClassExist(mContext, "com.ixleria.repeat.RepeatActivity"));
		assertFalse(PackageTools.isClassExist(mContext, "com.ixleria.repeat.NoActivity"));

		// No market app is registered at first.
		assertFalse(MarketTools.hasMarket(mContext));
		addMarket("com.lenovo.leos.appstore");
		// A store registered under another package does not count as a market.
		assertFalse(MarketTools.hasMarket(mContext));
		addMarket("com.android.vending");
		assertTrue(MarketTools.hasMarket(mContext));

		// The sdcard check fails in this environment and shows a toast.
		assertFalse(SysTools.checkSdcard(mContext));
		assertNotNull(ShadowToast.getLatestToast());
	}

	private void addMarket(String pkg) {
		ResolveInfo info = new ResolveInfo();
		// The ResolveInfo gets its package and name set at both the activity and application
		// level.
		info.activityInfo = new ActivityInfo();
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = pkg;
		info.activityInfo.packageName = pkg;
		info.activityInfo.name = pkg + ".Main";
		// Registered for a market search intent, which is the kind of intent hasMarket resolves.
		shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:dummy")), info);
	}

	@Test
	public void bitmapCacheReadsMarkedFilesAndDropsTheOldestPastItsLimit() throws Exception {
		BitmapCache cache = new BitmapCache();
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			paths[i] = tmp.getRoot() + "/b" + i + ".png";
			// Each bitmap is 1024 by 1024 ARGB_8888, 4 MiB in memory. Only the first is saved with
			// true as the last argument.
			ImgTools.saveBitmap(paths[i], Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888), i == 0);
		}
		Bitmap first = cache.getBitmap(paths[0]);
		assertNotNull(first);
		// A second read returns the cached instance, not a new decode.
		assertSame(first, cache.getBitmap(paths[0]));
		// A missing file gives null.
		assertNull(cache.getBitmap(tmp.getRoot() + "/none.png"));
		cache.getBitmap(paths[1]);
		cache.getBitmap(paths[2]);
		// Loading two more drops the oldest, and its bitmap is recycled.
		assertTrue(first.isRecycled());
		assertEquals(2, cache.mList.size());
	}
}
