/*
 * Runs the network helpers against a JDK HttpServer on a free local port. The server sends bodies
 * from the files map and counts requests per path in hits. Each answer writes half its body and
 * flushes it, then blocks on gate when one is set, so a test can hold a download in the middle.
 * Results from worker threads come back through the main looper, so waitFor alternates sleeping
 * with idling the looper until a condition holds. tearDown completes any gate before stopping the
 * server, so a blocked handler thread can finish.
 */
package com.ixleria.tools.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixleria.tools.R;
import com.ixleria.tools.ui.AsyncImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** DownloadTools, Recommend, Update and AsyncImageLoader against an HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	/**
	 * Each test gets a fresh folder, and dir holds its path with a trailing slash.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Bodies served by path. A path with no entry answers 404.
	 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/**
	 * Request counts per path, which show whether a later call used the network or the disk.
	 */
	private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
	private HttpServer server;
	/** When set, each answer stops halfway until it completes. */
	private volatile CompletableFuture<Void> gate;
	private Activity activity;
	private String dir;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and a backlog of 0 asks for the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Counted before the lookup, so 404 requests are counted too.
			hits.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
			byte[] body = files.get(path);
			// A length of -1 sends no body for a 404. A 200 declares the full length up front.
			ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			try (OutputStream os = ex.getResponseBody()) {
				if (body != null) {
					// Splits the body at its middle. For example, 5000 bytes go out as 2500 and
					// 2500, and 4001 bytes go out as 2000 and 2001.
					os.write(body, 0, body.length / 2);
					os.flush();
					// Blocks this server thread with half the body already sent, until the test
					// completes the gate.
					if (gate != null) gate.join();
					os.write(body, body.length / 2, body.length - body.length / 2);
				}
			}
		});
		server.start();
		// A plain Activity is enough as the context for the helpers' dialogs.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dir = tmp.getRoot() + "/";
	}

	@After
	public void tearDown() {
		if (gate != null) gate.complete(null);
		server.stop(0);
	}

	private String url(String path) {
		// The port is only known after binding, so it is read back from the server.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Idles the main looper until done holds (10 s at most). */
	private void waitFor(BooleanSupplier done) throws InterruptedException {
		// 200 rounds of 50 ms give 10 s at most.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition still does not hold at the timeout.
		assertTrue(done.getAsBoolean());
	}

	private static byte[] bytes(int n) {
		byte[] b = new byte[n];
		// Each byte is its index cut to 8 bits, so the pattern repeats every 256 bytes and a
		// misplaced chunk changes the content.
		for (int i = 0; i < n; i++) b[i] = (byte) i;
		return b;
	}

	@Test
	public void doDownloadSavesFileWithProgressDialogThenKeepsIt() throws Exception {
		files.put("/f.bin", bytes(5000));
		AtomicReference<Object[]> result = new AtomicReference<>();
		// Stores the result code together with the data passed to doDownload.
		DownloadTools tools = new DownloadTools((r, data) -> result.set(new Object[] {r, data}));
		tools.doDownload(activity, url("/f.bin"), dir + "f.bin", DownloadTools.DOWNLOAD_SHOW_PERCENT, true, 5000, true, "tag");
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		waitFor(() -> result.get() != null);
		assertEquals(DownloadTools.DOWNLOAD_SUCCESS, result.get()[0]);
		assertEquals("tag", result.get()[1]);
		assertArrayEquals(bytes(5000), Files.readAllBytes(new File(dir + "f.bin").toPath()));
		// 5000 bytes show as 4K, because 5000 / 1024 is 4 after integer division.
		assertEquals(100, ((ProgressBar) dlg.findViewById(R.id.progress_bar)).getProgress());
		assertEquals("4K / 4K", ((TextView) dlg.findViewById(R.id.progress_info)).getText().toString());
		// The dialog closes once the download succeeds.
		assertFalse(dlg.isShowing());
		// Without force the saved file stays, and the failure carries this call's data.
		tools.doDownload(activity, url("/f.bin"), dir + "f.bin", DownloadTools.DOWNLOAD_SHOW_NONE, false, 5000, true, "again");
		// Checked with no waitFor, so this failure is reported while doDownload is still running.
		assertEquals(DownloadTools.DOWNLOAD_FAILED, result.get()[0]);
		assertEquals("again", result.get()[1]);
	}

	@Test
	public void doDownloadReportsMissingFile() throws Exception {
		AtomicInteger result = new AtomicInteger(-1);
		// -1 marks that no result has arrived yet.
		new DownloadTools((r, data) -> result.set(r))
				.doDownload(activity, url("/none"), dir + "none", DownloadTools.DOWNLOAD_SHOW_NONE, true, 5000, true, null);
		waitFor(() -> result.get() != -1);
		assertEquals(DownloadTools.DOWNLOAD_FAILED, result.get());
		// A 404 leaves no file behind.
		assertFalse(new File(dir + "none").exists());
	}

	@Test
	public void downloadAfterACancelledOneStillRuns() throws Exception {
		files.put("/f.bin", bytes(5000));
		List<Integer> results = new CopyOnWriteArrayList<>();
		DownloadTools tools = new DownloadTools((r, data) -> results.add(r));
		tools.doDownload(activity, url("/f.bin"), dir + "a.bin", DownloadTools.DOWNLOAD_SHOW_PERCENT, true, 5000, true, null);
		// Cancelling the progress dialog still produces exactly one callback, which the next line
		// waits for.
		ShadowDialog.getLatestDialog().cancel();
		waitFor(() -> results.size() == 1);
		tools.doDownload(activity, url("/f.bin"), dir + "b.bin", DownloadTools.DOWNLOAD_SHOW_NONE, true, 5000, true, null);
		waitFor(() -> results.size() == 2);
		// The second download, on the same DownloadTools, completes normally.
		assertEquals(DownloadTools.DOWNLOAD_SUCCESS, (int) results.get(1));
	}

	@Test
	public void recommendReadsApp() throws Exception {
		// The img URL points back at this server, so the image is fetched too.
		files.put("/rec", ("{\"name\":\"Words\",\"package\":\"com.example.words\",\"desc\":\"d\",\"img\":\""
				+ url("/img/words.png") + "\"}").getBytes());
		files.put("/img/words.png", bytes(10));
		Recommend rec = new Recommend(activity, dir, url("/rec"));
		AtomicReference<Recommend.AppInfo> info = new AtomicReference<>();
		rec.setListener(info::set);
		rec.get();
		waitFor(() -> info.get() != null);
		assertEquals("Words", info.get().name);
		assertEquals("com.example.words", info.get().pkg);
		// The image is saved in dir under the last segment of its URL.
		assertEquals(dir + "words.png", info.get().imgPath);
		assertTrue(new File(info.get().imgPath).exists());
	}

	@Test
	public void updateFallsBackToListenerServerAndDownloadsPackage() throws Exception {
		// The answer has version, desc and package fields, but no status field.
		files.put("/info", ("{\"version\":\"2.0\",\"desc\":\"fixes\",\"package\":\"" + url("/new.apk") + "\"}").getBytes());
		files.put("/new.apk", bytes(3000));
		AtomicInteger status = new AtomicInteger(-1);
		Update update = new Update(activity, dir, 5000);
		update.setUpdateListener(new Update.OnUpdateListener() {
			public void updateStatus(int s, boolean useAds, boolean showDlg, boolean wall) { status.set(s); }
			// The listener supplies the info URL that the update check queries.
			public String getServAddr() { return url("/info"); }
		});
		update.doUpdate();
		// Waits until the info has been requested and a dialog with a positive button is showing.
		waitFor(() -> hits.containsKey("/info") && ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive) != null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// No status in the answer: the outdate rule set from the date still holds.
		String msg = ((TextView) dlg.findViewById(R.id.txt_msg)).getText().toString();
		// msg is also passed as the assertion message, so a failure shows the dialog text.
		assertTrue(msg, msg.startsWith(activity.getString(R.string.itools_net_update_outdate)));
		assertTrue(msg, msg.contains("2.0") && msg.contains("fixes"));
		// Accepting the update starts the package download.
		dlg.findViewById(R.id.btn_positive).performClick();
		waitFor(() -> status.get() != -1);
		assertEquals(Update.STATUS_INSTALLED, status.get());
		assertArrayEquals(bytes(3000), Files.readAllBytes(new File(dir + "new.apk").toPath()));
		// After saving the package, Update starts an activity whose data is the saved file's Uri.
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(dir + "new.apk")), install.getData());
	}

	@Test
	public void asyncImageLoaderFetchesOnceThenFindsOnDisk() throws Exception {
		files.put("/img/a.png", bytes(20));
		AsyncImageLoader loader = new AsyncImageLoader(dir + "img/");
		AtomicReference<Object> loaded = new AtomicReference<>();
		// A plain Object serves as the container, and the callback hands that same object back.
		Object view = new Object();
		AsyncImageLoader.ImageCallback cb = (container, obj) -> loaded.set(container);
		// False means the image is not on disk yet, so a download starts.
		assertFalse(loader.loadDrawable(view, null, url("/img/a.png"), null, cb));
		waitFor(() -> loaded.get() == view);
		assertTrue(new File(dir + "img/a.png").exists());
		assertTrue(loader.loadDrawable(view, null, url("/img/a.png"), null, cb));
		// A single request shows that the second call read the image from disk.
		assertEquals(1, hits.get("/img/a.png").get());

		// A path given outside the image folder is where the image is saved and found.
		new File(dir + "own").mkdir();
		loaded.set(null);
		// The image is saved to this path instead of the loader's folder.
		assertFalse(loader.loadDrawable(view, null, url("/img/a.png"), dir + "own/a.png", cb));
		waitFor(() -> loaded.get() == view);
		assertTrue(loader.loadDrawable(view, null, url("/img/a.png"), dir + "own/a.png", cb));

		// A second call while the first download runs finds no half file, and both calls hear back.
		files.put("/img/b.png", bytes(4000));
		// From here on, the server holds every answer halfway through.
		gate = new CompletableFuture<>();
		AtomicInteger done = new AtomicInteger();
		AsyncImageLoader.ImageCallback count = (container, obj) -> done.incrementAndGet();
		assertFalse(loader.loadDrawable(view, null, url("/img/b.png"), null, count));
		// A second entry next to a.png shows that the download of b.png has begun.
		waitFor(() -> new File(dir + "img").list().length == 2);
		// Still false while the first download is held, so the half-written file is not taken as
		// the image.
		assertFalse(loader.loadDrawable(view, null, url("/img/b.png"), null, count));
		// Releases the server. Both pending calls then get a callback.
		gate.complete(null);
		waitFor(() -> done.get() == 2);
		// The finished file holds the whole body.
		assertArrayEquals(bytes(4000), Files.readAllBytes(new File(dir + "img/b.png").toPath()));
	}

	@Test
	public void netStatusIsWifiOnAPhoneWithoutAMobileRadio() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Sets no mobile network at all, with only a connected Wi-Fi entry.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(NetTools.NET_STATUS_WIFI, NetTools.getNetStatus(activity));
	}
}
