/*
 * Tests the catalogue's per-row download against a local HTTP server that maps each request path
 * to a file under stubs/audio and answers 404 when no such file exists. Before each test,
 * Commons.URLROOT is pointed at that server, and after each test it is put back, so the shared
 * static is left as it was found. A finished download is cached in the app's files directory under
 * the story's text name with ".mp3" added. The tests also cover a missing file, a failure that
 * arrives after the page has been dropped, and a tap while offline.
 */
package org.vv.children.sleeping.story;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.vv.children.sleeping.story.TestSupport.await;
import static org.vv.children.sleeping.story.TestSupport.goOffline;
import static org.vv.children.sleeping.story.TestSupport.page;
import static org.vv.children.sleeping.story.TestSupport.row;
import static org.vv.children.sleeping.story.TestSupport.startCatalogue;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Downloads from stubs/audio, served on loopback in the story server's place. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	private static final File AUDIO = new File("stubs/audio");
	private final String urlRoot = Commons.URLROOT;
	private HttpServer server;

	@Before
	public void serveStubAudio() throws Exception {
		// Port 0 lets the system pick a free port, and the real port is read back after start to
		// build the URL root.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			File file = new File(AUDIO, exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			// A length of -1 tells HttpServer there is no body. A 0 would mean a chunked reply of
			// unknown length.
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		Commons.URLROOT = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stop() {
		server.stop(0);
		Commons.URLROOT = urlRoot;
	}

	@Test
	public void downloadIconCachesTheStoryAudio() throws Exception {
		MainActivity activity = startCatalogue();
		CatelogFragment fragment = page(activity, 1);

		row(activity, 1, 0).findViewById(R.id.iv_download).performClick();
		// await keeps running the main looper until the fragment's progress dialog is gone, which
		// marks the end of the download.
		await(() -> !fragment.progressDialog.isShowing());

		// The cached copy must match the served bytes exactly.
		assertArrayEquals(Files.readAllBytes(new File(AUDIO, "1_1.mp3").toPath()),
				Files.readAllBytes(new File(activity.getFilesDir(), "1_1.txt.mp3").toPath()));
		// Only the downloaded row hides its icon; the next row still offers one.
		assertEquals(View.GONE, row(activity, 1, 0).findViewById(R.id.iv_download).getVisibility());
		assertEquals(View.VISIBLE, row(activity, 1, 1).findViewById(R.id.iv_download).getVisibility());
	}

	@Test
	public void missingAudioShowsTheErrorAndKeepsNoFile() {
		MainActivity activity = startCatalogue();
		CatelogFragment fragment = page(activity, 1);

		// The server has no file for this path, so it answers 404. The test expects the error0
		// toast and no cached file left behind.
		fragment.download(Commons.URLROOT + "missing.mp3", "missing.txt");
		await(() -> !fragment.progressDialog.isShowing());

		assertEquals(activity.getString(R.string.error0), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(activity.getFilesDir(), "missing.txt.mp3").exists());
	}

	@Test
	public void failureAfterThePagerDropsThePageStillShowsTheError() {
		CountDownLatch swiped = new CountDownLatch(1);
		// This handler holds its 404 reply on the latch, so the request stays pending while the
		// test moves the pager away.
		server.createContext("/late/", exchange -> {
			try {
				swiped.await();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		MainActivity activity = startCatalogue();
		CatelogFragment fragment = page(activity, 1);
		fragment.download(Commons.URLROOT + "late/1_1.mp3", "late.txt");
		// Cancelling the progress dialog lets the test go on while the request is still waiting.
		fragment.progressDialog.cancel();

		// Jumping to the third page and idling the looper detaches page one, as isAdded confirms,
		// before the failure is released.
		activity.viewPager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(fragment.isAdded());
		swiped.countDown();
		// The error toast must still appear even though the fragment that started the download is
		// no longer attached.
		await(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(activity.getString(R.string.error0), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineDownloadTapOffersTheNetworkSettings() {
		MainActivity activity = startCatalogue();
		// The test goes offline only after startup, so the dialog checked below comes from the tap
		// and not from the launch check.
		goOffline();

		row(activity, 1, 0).findViewById(R.id.iv_download).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("网络状态不佳，只能使用部分离线数据，是否现在设置网络？", shadowOf(dialog).getMessage().toString());
		// The fragment never creates a progress dialog, and no file is written.
		assertNull(page(activity, 1).progressDialog);
		assertFalse(new File(activity.getFilesDir(), "1_1.txt.mp3").exists());
	}
}
