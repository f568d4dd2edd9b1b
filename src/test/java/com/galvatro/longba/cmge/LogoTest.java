/*
 * Tests the Logo start screen with Robolectric against a local UpdateServer, which serves a
 * temporary folder on the port of the downlibURL resource. Each test seeds download_info through
 * Dao, writes update.xml and zips, then starts Logo. It then runs the queued AsyncTask work on a
 * paused executor and drains the main looper. Finally it checks the status text, the zip on
 * external storage, the library in the files directory, the stored record and the game launch.
 */
package com.galvatro.longba.cmge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvatro.lb360.com.R;
import com.galvatro.lib.Dao;
import com.galvatro.lib.DownFileInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import updateserver.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LogoTest {

	/**
	 * Expected status text both for an unreachable server and for an empty update document.
	 */
	private static final String NETWORK_FAILED = "连接网络失败，请检查是否连接了网络";

	@Rule
	public TemporaryFolder served = new TemporaryFolder();

	private Context context;
	private String versionSo;
	private PausedExecutorService bg;
	private UpdateServer server;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		versionSo = context.getString(R.string.version_so);
		bg = new PausedExecutorService();
		// Background AsyncTask work queues here instead of running, so a test can read the screen
		// before finish() runs that work.
		ShadowPausedAsyncTask.overrideExecutor(bg);
	}

	@After
	public void tearDown() {
		// Restores the default AsyncTask executor for later tests; shutdownNow then drops any work
		// still queued.
		ShadowPausedAsyncTask.reset();
		bg.shutdownNow();
		// null in tests that never start a server.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void updateCheckShowsStatusThenStartsTheUpToDateGame() throws Exception {
		// The stored record marks the current version -1 with nothing downloaded, and the served
		// document names that same version.
		record(versionSo, -1, 0);
		serveUpdate(versionSo, 0);
		ActivityController<Logo> controller = Robolectric.buildActivity(Logo.class).setup();
		// Read before finish(), while the update check still waits on the paused executor.
		assertEquals("获取更新信息...", status(controller.get()));

		finish();
		assertGameStarted(controller.get());
		// With the same version, no zip is expected on external storage.
		assertFalse(downloadedZip().exists());
	}

	@Test
	public void updateCheckReportsNetworkAndDocumentFailures() throws Exception {
		// No server has been started yet, so the connection fails.
		assertEquals(NETWORK_FAILED, status(runLogo()));

		server = new UpdateServer(served.getRoot(), port());
		// An empty update.xml is expected to give the same text as no connection at all.
		write("update.xml", new byte[0]);
		assertEquals(NETWORK_FAILED, status(runLogo()));

		// Well-formed XML with no update element is expected to give a different status text from
		// the network one.
		write("update.xml", "<?xml version=\"1.0\"?><notice>none</notice>".getBytes(StandardCharsets.UTF_8));
		assertEquals("解析文件失败，请联系客服提交bug", status(runLogo()));
	}

	@Test
	public void firstStartInstallsTheBundledLibrary() throws Exception {
		// With no record stored and the same version served, the test expects the library copied
		// unchanged from the assets, the version recorded as -1, and the game started.
		serveUpdate(versionSo, 0);
		Logo logo = runLogo();

		assertEquals("资源准备完毕", status(logo));
		assertArrayEquals(asset(), Files.readAllBytes(installedLibrary().toPath()));
		assertEquals(-1, stored(versionSo).getIsConDown());
		assertGameStarted(logo);
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		// External storage must report mounted for the download to proceed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		record(versionSo, -1, 0);
		byte[] library = randomBytes(20000);
		byte[] zip = zip("libgame.so", library);
		write("libgame.zip", zip);
		// The filesize sent equals the zip's exact length, and the test expects it as the progress
		// bar maximum.
		serveUpdate("2.0.0", zip.length);
		Logo logo = runLogo();

		ProgressBar pb = (ProgressBar) logo.findViewById(R.id.pb_logo);
		assertEquals(View.VISIBLE, pb.getVisibility());
		assertEquals(zip.length, pb.getMax());
		assertEquals(View.VISIBLE, logo.findViewById(R.id.llayout_logo).getVisibility());
		assertEquals("新版本", ((TextView) logo.findViewById(R.id.tvll_msglogo)).getText().toString());
		// Checks only that the status shows the MB/ progress form, not the amounts.
		assertTrue(status(logo).contains("MB/"));
		assertUpdateInstalled(logo, "2.0.0", zip, library);
	}

	@Test
	public void downloadFailuresStopTheUpdateAndTheNextStartRetriesIt() throws Exception {
		// Four runs in a row share the same database and served folder; each later run is expected
		// to retry the update that the earlier one stopped.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		serveUpdate("2.0.0", 1000);
		assertEquals("SD卡不存在", status(runLogo()));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The zip lacks a libgame.so entry, so extraction fails.
		write("libgame.zip", zip("readme.txt", randomBytes(100)));
		assertEquals("SD文件读写失败", status(runLogo()));

		// The document now points at a file the server answers with 404.
		writeUpdate("3.0.0", 1000, "missing.zip");
		assertEquals(NETWORK_FAILED, status(runLogo()));

		byte[] library = randomBytes(20000);
		byte[] zip = zip("libgame.so", library);
		write("libgame.zip", zip);
		// With a valid zip and a matching size, the same retried version is expected to install in
		// full.
		writeUpdate("3.0.0", zip.length, "libgame.zip");
		assertUpdateInstalled(runLogo(), "3.0.0", zip, library);
	}

	@Test
	public void interruptedDownloadResumesFromItsRecord() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		byte[] library = randomBytes(20000);
		byte[] zip = zip("libgame.so", library);
		write("libgame.zip", zip);
		serveUpdate("2.0.0", zip.length);
		record(versionSo, -1, 0);
		// A 2.0.0 record in state 1 with 5000 bytes complete, plus the first 5000 bytes of the zip
		// on disk. UpdateServer answers a Range request from that offset with 206 and the
		// remaining bytes, and the final file must equal the whole zip.
		record("2.0.0", 1, 5000);
		// Creates the zip's folder before writing the partial file into it.
		downloadedZip().getParentFile().mkdirs();
		Files.write(downloadedZip().toPath(), Arrays.copyOf(zip, 5000));
		Logo logo = runLogo();

		assertUpdateInstalled(logo, "2.0.0", zip, library);
	}

	@Test
	public void leavingTheScreenCancelsTheDownloadAndReturningResumesIt() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		record(versionSo, -1, 0);
		byte[] library = randomBytes(100);
		byte[] zip = zip("libgame.so", library);
		write("libgame.zip", zip);
		serveUpdate("2.0.0", zip.length);
		ActivityController<Logo> controller = Robolectric.buildActivity(Logo.class).setup();
		// Pausing and stopping come before the queued work runs. finish() then runs it, and the
		// test expects no game start and no installed library.
		controller.pause().stop();
		finish();

		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertFalse(installedLibrary().exists());

		// Returning to the screen is expected to start the download again and complete it.
		controller.restart().resume();
		finish();
		assertUpdateInstalled(controller.get(), "2.0.0", zip, library);
	}

	@Test
	public void gameScreenLoadsTheInstalledLibrary() throws Exception {
		serveUpdate(versionSo, 0);
		Intent game = shadowOf(runLogo()).getNextStartedActivity();

		// Starts the game screen with the intent that Logo sent, so the installed library is
		// loaded with System.load; the test passes only if that load does not throw.
		Robolectric.buildActivity(happysanguoandroid.class, game).setup();
		assertEquals(happysanguoandroid.class.getName(), game.getComponent().getClassName());
	}

	private Logo runLogo() {
		Logo logo = Robolectric.buildActivity(Logo.class).setup().get();
		finish();
		return logo;
	}

	/**
	 * Order matters here: background tasks run first, so the results they post to the main looper
	 * are there when it is drained.
	 */
	private void finish() {
		bg.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String status(Logo logo) {
		return ((TextView) logo.findViewById(R.id.tv_logo)).getText().toString();
	}

	private void assertGameStarted(Logo logo) {
		// When no activity was started, next is null and this throws NullPointerException rather
		// than failing an assertion.
		Intent next = shadowOf(logo).getNextStartedActivity();
		assertEquals(happysanguoandroid.class.getName(), next.getComponent().getClassName());
		assertTrue(logo.isFinishing());
	}

	/** the whole zip on the SD card, its library in the app's storage, the version done, game started */
	private void assertUpdateInstalled(Logo logo, String version, byte[] zip, byte[] library) throws IOException {
		assertArrayEquals(zip, Files.readAllBytes(downloadedZip().toPath()));
		assertArrayEquals(library, Files.readAllBytes(installedLibrary().toPath()));
		assertEquals(-1, stored(version).getIsConDown());
		assertGameStarted(logo);
	}

	private int port() throws IOException {
		// The port from the downlibURL resource, so the server listens where the app connects;
		// writeUpdate puts the same port into the zip URL on 127.0.0.1.
		return new URL(context.getString(R.string.downlibURL)).getPort();
	}

	private void serveUpdate(String version, int fileSize) throws IOException {
		writeUpdate(version, fileSize, "libgame.zip");
		// The server reads files anew on every request, so later writes to the folder need no
		// restart.
		server = new UpdateServer(served.getRoot(), port());
	}

	private void writeUpdate(String version, int fileSize, String zipName) throws IOException {
		String doc = "<?xml version=\"1.0\" encoding=\"utf-8\"?><update><version>" + version
				+ "</version><url>http://127.0.0.1:" + port() + "/" + zipName + "</url><filesize>"
				+ fileSize + "</filesize><message>新版本</message></update>";
		write("update.xml", doc.getBytes(StandardCharsets.UTF_8));
	}

	private void write(String name, byte[] data) throws IOException {
		Files.write(new File(served.getRoot(), name).toPath(), data);
	}

	/**
	 * Stores file size 0 and no message. It uses addDb, so each version can be recorded only once
	 * per database.
	 */
	private void record(String version, int isConDown, long completeSize) {
		DownFileInfo info = new DownFileInfo();
		info.setsVersion(version);
		info.setsUrl("http://127.0.0.1/libgame.zip");
		info.setIsConDown(isConDown);
		info.setiCompeleteSize(completeSize);
		Dao dao = new Dao(context);
		dao.addDb(info);
		dao.CloseDb();
	}

	private DownFileInfo stored(String version) {
		// Returns null when the version has no row.
		Dao dao = new Dao(context);
		DownFileInfo info = dao.selectDb(version);
		dao.CloseDb();
		return info;
	}

	private byte[] asset() throws IOException {
		// The library bundled in the assets, which a first start is expected to install unchanged.
		try (InputStream is = context.getAssets().open("lib/libgame.so")) {
			return is.readAllBytes();
		}
	}

	private File installedLibrary() {
		return new File(context.getFilesDir(), "libgame.so");
	}

	private static File downloadedZip() {
		// Where on external storage the tests expect the downloaded zip.
		return new File(Environment.getExternalStorageDirectory(), ".galvatro_longzhan/lib/libgame.zip");
	}

	private static byte[] randomBytes(int size) {
		byte[] data = new byte[size];
		// Seeded with the size, so the same size always yields the same bytes.
		new Random(size).nextBytes(data);
		return data;
	}

	private byte[] zip(String entry, byte[] data) throws IOException {
		// Created in the served folder under a generated name; tests then write its bytes again as
		// a named file.
		File file = served.newFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(data);
		}
		return Files.readAllBytes(file.toPath());
	}
}
