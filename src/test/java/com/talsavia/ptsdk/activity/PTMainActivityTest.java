package com.talsavia.ptsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.input.TestDevices;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.download.DownloadProgressView;
import com.talsavia.ptsdk.download.SpinningImageView;
import com.talsavia.ptsdk.download.UpdateDialogView;
import com.talsavia.ptsdk.download2.DownloadSegment;
import com.talsavia.ptsdk.menu.MenuCursorTest;
import com.talsavia.ptsdk.net.HttpClientProvider;

import host.StandInServer;

import ly.count.android.api.SessionManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PTMainActivityTest {
	/**
	 * The game's package. It is the upgrade path's first part and the target of the game-start
	 * intent.
	 */
	static final String PKG = "com.daldavel.inotia4.normal.freefull.google.cn.android.common";
	/**
	 * Absolute path where resource packs are unpacked. tearDown removes it and then its parents up
	 * to /data.
	 */
	static final File RES = new File("/data/data/" + PKG + "/ptsdk");
	StandInServer server;
	/**
	 * The APK the server offers. A stall after 100,000 of its 300,000 bytes shows as 33.3%.
	 */
	byte[] apk = new byte[300_000];
	PTMainActivity activity;

	@Before
	public void setUp() throws Exception {
		Arrays.fill(apk, (byte) 7);
		ShadowChoreographer.setPaused(true); // no frames: the spinner's endless animation would keep idle() busy
		server = new StandInServer();
		// Requests from the SDK's HTTP client go to the local server's port, https ones included.
		server.useAsProxy();
		HttpClientProvider.getClient().setProxy("127.0.0.1", server.port());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Plenty of free space on external storage. tooLittleStorageIsReported resets this to get
		// a too-small figure.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000);
		// upgradeDir is static, so it is cleared here to keep a value from an earlier test from
		// carrying over.
		PTMainActivity.upgradeDir = null;
		TestDevices.devInput();
		MenuCursorTest.reset();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		// a request left running would retry into the next test, its sleeps moving that test's clock on;
		// cancelAllRequests skips requests without a Context, so the test waits for them and takes a new client
		ExecutorService requests = HttpClientProvider.getClient().getThreadPool();
		requests.shutdown();
		requests.awaitTermination(10, TimeUnit.SECONDS);
		// The pool just shut down cannot run requests again, so the static client is dropped and
		// the next test builds a new one.
		Field client = HttpClientProvider.class.getDeclaredField("client");
		client.setAccessible(true);
		client.set(null, null);
		// Update-check and download threads still alive could write into the next test's files, so
		// each gets up to 3 s to finish.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof UpdateCheckThread || t instanceof DownloadSegment) {
				t.join(3000);
			}
		}
		// File.delete removes a directory only when it is empty, so each parent goes only if
		// nothing else is in it.
		delete(RES);
		RES.getParentFile().delete();
		new File("/data/data").delete();
		new File("/data").delete();
		TestDevices.removeAll();
	}

	public static void delete(File f) {
		File[] children = f.listFiles();
		// listFiles gives null for a plain file or a missing path, which ends the recursion.
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	static void until(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for at most 10 s of wall time, idling the main looper in between
		// because background threads post their results there.
		for (long end = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	PTMainActivity start() {
		// not made visible: with no frames, a view root's pending traversal would hold back every message
		return activity = Robolectric.buildActivity(PTMainActivity.class).create().start().resume().get();
	}

	boolean splash() {
		// The splash is recognised by a bitmap background on the root layout.
		return activity.rootLayout.getBackground() instanceof BitmapDrawable;
	}

	/** Resource update, splash 4 s after it began, corner image 2 s later. */
	void toCornerImage() throws InterruptedException {
		// The looper clock moves 100 ms per step until the splash shows, so delayed posts run in
		// time order.
		until(() -> {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			return splash();
		});
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertTrue(activity.canExit);
	}

	Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	void key(int code) {
		// Down then up, as a real press gives, since some handlers act on the up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	/**
	 * Depth-first search for the first TextView with exactly this text. Returns null if there is
	 * none.
	 */
	static TextView text(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return (TextView) v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			TextView found = text(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	boolean shows(String text) {
		return text(activity.rootLayout, text) != null;
	}

	int width(ViewGroup parent, int child) {
		return ((BitmapDrawable) parent.getChildAt(child).getBackground()).getBitmap().getWidth();
	}

	void assertGameStarted() {
		Intent game = started();
		assertEquals("ptsdk.action.ORIGINAL_MAIN", game.getAction());
		assertEquals(PKG, game.getPackage());
		assertTrue(activity.isFinishing());
	}

	void assertInstalled(File file) {
		Intent install = started();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(file.getPath(), install.getData().getPath());
		assertTrue(activity.isFinishing());
	}

	void update() throws Exception {
		// The installed version is 1 (see the version=1 query), so release(2, ...) offers an
		// update and release(1, ...) does not.
		server.release(2, 1, apk);
		start();
		until(() -> activity.currentView instanceof UpdateDialogView);
	}

	@Test
	public void startShowsLogoAndSpinnerLoadsConfigExtractsAndReportsStart() throws Exception {
		server.release(1, 1, apk);
		// The session singleton is cleared so a new session begins here and sends begin_session.
		Field session = SessionManager.class.getDeclaredField("instance");
		session.setAccessible(true);
		session.set(null, null);
		// Created only, so this test covers what onCreate alone does.
		activity = Robolectric.buildActivity(PTMainActivity.class).create().get();
		ViewGroup root = activity.rootLayout;
		// Child 0 is the 400-px logo and child 1 the spinner, whose animation is running.
		assertEquals(400, ((BitmapDrawable) ((ImageView) root.getChildAt(0)).getDrawable()).getBitmap().getWidth());
		assertNotNull(root.getChildAt(1).getAnimation());
		assertEquals("tv", AppConfig.packageVary);
		// A message with what = 1 on the toast handler shows its obj as a toast.
		GlobalData.toastHandler.sendMessage(Message.obtain(null, 1, "新手柄已连接"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新手柄已连接", ShadowToast.getTextOfLatestToast());
		File extracted = new File(activity.getApplicationInfo().dataDir, "files/extracted/readme.txt");
		assertEquals("ptsdk extracted assets\n", new String(Files.readAllBytes(extracted.toPath())));
		until(() -> !server.received("/resource/upgrade/").isEmpty());
		assertEquals("https", server.received("/resource/upgrade/").get(0).uri.getScheme());
		// The path is the package name, "!" and packageVary, which is "tv" from the config.
		assertEquals("/resource/upgrade/" + PKG + "!tv/", server.received("/resource/upgrade/").get(0).uri.getPath());
		assertEquals("version=1&sdk=1", server.received("/resource/upgrade/").get(0).uri.getQuery());
		until(() -> server.received().stream().anyMatch(r -> r.uri.getHost().equals("analytics.example")
				&& r.uri.getQuery().contains("begin_session=1")));
	}

	@Test
	public void noNewerVersionUpdatesResourcesShowsSplashWithPadIconsThenAKeyStartsTheGame() throws Exception {
		TestDevices.writeKl(TestDevices.PAD_ID, null);
		TestDevices.addGamepad(TestDevices.PAD, TestDevices.PAD_ID);
		TestDevices.freshManager();
		server.release(1, 1, apk);
		start();
		toCornerImage();
		assertEquals("https", server.received("/resource/layouting/").get(0).uri.getScheme());
		// The game starts only on a key or touch after the corner image, never by itself.
		assertNull(started());
		ViewGroup root = activity.rootLayout;
		// With no pack downloaded, the default 1280-px splash is used. Child 0 is a 96-px pad icon
		// and child 1 the 300-px corner image.
		assertEquals(1280, ((BitmapDrawable) root.getBackground()).getBitmap().getWidth());
		assertEquals(2, root.getChildCount());
		assertEquals(96, width(root, 0));
		assertEquals(300, ((BitmapDrawable) ((ImageView) root.getChildAt(1)).getDrawable()).getBitmap().getWidth());
		key(KeyEvent.KEYCODE_BUTTON_A);
		assertGameStarted();
	}

	@Test
	public void aPadPluggedWhileTheLauncherShowsIsAnnounced() throws Exception {
		GlobalData.menuController = null; // no game screen has run in this process yet
		server.release(1, 1, apk);
		start();
		// Creating an event node is how a plugged pad is reported.
		InputDeviceManager.getInstance().onEvent(FileObserver.CREATE, "event7");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("新手柄已连接", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void serverDownAndFailedResourceDownloadStillReachSplashThenATouchStartsTheGame() throws Exception {
		server.stop();
		start();
		toCornerImage();
		activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		assertGameStarted();
	}

	@Test
	public void updatePromptMovesFocusSwallowsBackAndSkipGoesOnToTheResourceUpdate() throws Exception {
		update();
		TextView confirm = text(activity.currentView, "更 新"), cancel = text(activity.currentView, "放 弃");
		// This colour marks the focused button and white an unfocused one.
		assertEquals(0xFF6C11A6, ((ColorDrawable) confirm.getBackground()).getColor());
		// Back is swallowed, so the dialog stays up.
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(activity.currentView instanceof UpdateDialogView);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(0xFF6C11A6, ((ColorDrawable) cancel.getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) confirm.getBackground()).getColor());
		// Two rights from cancel bring the focus back to cancel, so Enter skips the update.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_ENTER);
		assertNull(activity.currentView);
		toCornerImage();
		// After a skip no ranged, resumed APK request is ever made.
		assertTrue(server.received("/apk/").stream().allMatch(r -> r.header("Range") == null));
	}

	@Test
	public void updateResumesTheDownloadWithARangeChecksTheMd5AndInstalls() throws Exception {
		update();
		// A 1000-byte partial _tmp file makes the download resume with "bytes=1000-".
		File tmp = new File(PTMainActivity.upgradeDir, PTMainActivity.apkName + "_tmp");
		tmp.getParentFile().mkdirs();
		Files.write(tmp.toPath(), Arrays.copyOf(apk, 1000));
		text(activity.currentView, "更 新").performClick();
		assertTrue(activity.currentView instanceof DownloadProgressView);
		until(() -> activity.isFinishing());
		File file = new File(PTMainActivity.upgradeDir, PTMainActivity.apkName);
		assertInstalled(file);
		assertFalse(tmp.exists());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
		assertTrue(server.received("/apk/").stream().anyMatch(r -> "bytes=1000-".equals(r.header("Range"))));
		file.delete();
	}

	@Test
	public void anApkAlreadyDownloadedWithTheRightMd5InstallsAtOnce() throws Exception {
		update();
		File file = new File(PTMainActivity.upgradeDir, PTMainActivity.apkName);
		file.getParentFile().mkdirs();
		// A complete APK with the right MD5 is installed as it is, and no second /apk/ request
		// follows.
		Files.write(file.toPath(), apk);
		key(KeyEvent.KEYCODE_BUTTON_A);
		assertInstalled(file);
		assertEquals(1, server.received("/apk/").size());
		file.delete();
	}

	/** Confirms the update and waits until a third of the APK has come and the server stalls. */
	void stalledDownload() throws Exception {
		server.release(2, 1, apk);
		// Serves 100,000 of the 300,000 bytes and then stalls: 100,000 / 300,000 shows as 33.3%.
		server.stall("/apk/game-2.apk", apk, 100_000, "application/octet-stream");
		start();
		until(() -> activity.currentView instanceof UpdateDialogView);
		key(KeyEvent.KEYCODE_BUTTON_A);
		until(() -> shows("33.3%"));
	}

	@Test
	public void cancelDuringTheDownloadGoesOnToTheResourceUpdate() throws Exception {
		stalledDownload();
		// An up of Back is not consumed by the progress view.
		assertFalse(activity.currentView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		key(KeyEvent.KEYCODE_BUTTON_B);
		toCornerImage();
		assertNull(started());
	}

	@Test
	public void aWrongMd5DeletesTheFileAndReportsIt() throws Exception {
		update();
		File old = new File(PTMainActivity.upgradeDir, PTMainActivity.apkName);
		old.getParentFile().mkdirs();
		// Both the old 10-byte file and the served body differ from the released APK, so the MD5
		// check fails.
		Files.write(old.toPath(), new byte[10]);
		server.serve("/apk/game-2.apk", new byte[300_000], "application/octet-stream");
		key(KeyEvent.KEYCODE_BUTTON_A);
		until(() -> shows("下载更新失败! 文件校验错误! 下次游戏启动时自动重试"));
		assertTrue(shows("进入游戏"));
		assertFalse(old.exists());
		assertFalse(new File(PTMainActivity.upgradeDir, PTMainActivity.apkName + "_tmp").exists());
		key(KeyEvent.KEYCODE_ENTER);
		toCornerImage();
	}

	@Test
	public void aNetworkErrorDuringTheDownloadIsReported() throws Exception {
		stalledDownload();
		server.stop();
		until(() -> shows("下载更新失败! 网络错误! 下次游戏启动时自动重试"));
		assertTrue(shows("进入游戏"));
		new File(PTMainActivity.upgradeDir, PTMainActivity.apkName + "_tmp").delete();
	}

	@Test
	public void aSmallApkWithLowerCaseHeadersDownloadsAndInstalls() throws Exception {
		apk = Arrays.copyOf(apk, 1_050); // 1050 / (1050 / 100) is 105 per cent
		server.lowercaseHeaders();
		update();
		key(KeyEvent.KEYCODE_BUTTON_A);
		until(() -> activity.isFinishing());
		File file = new File(PTMainActivity.upgradeDir, PTMainActivity.apkName);
		assertInstalled(file);
		assertTrue(Arrays.equals(apk, Files.readAllBytes(file.toPath())));
		file.delete();
	}

	@Test
	public void anApkMissingOnTheServerIsReported() throws Exception {
		update();
		server.fail("/apk/game-2.apk", 404);
		key(KeyEvent.KEYCODE_BUTTON_A);
		until(() -> shows("下载更新失败! 网络错误! 下次游戏启动时自动重试"));
	}

	@Test
	public void aFullDiskIsReported() throws Exception {
		update();
		File tmp = new File(PTMainActivity.upgradeDir, PTMainActivity.apkName + "_tmp");
		tmp.getParentFile().mkdirs();
		Files.createSymbolicLink(tmp.toPath(), new File("/dev/full").toPath()); // every write fails: no space left
		key(KeyEvent.KEYCODE_BUTTON_A);
		until(() -> shows("下载更新失败! 文件读写错误! 下次游戏启动时自动重试"));
		tmp.delete();
	}

	@Test
	public void cancelWhileTheDownloadAsksForTheLengthGoesOnToTheResourceUpdate() throws Exception {
		update();
		server.hang("/apk/game-2.apk");
		key(KeyEvent.KEYCODE_BUTTON_A);
		// Gives the download time to ask for the length before the cancel.
		Thread.sleep(200);
		key(KeyEvent.KEYCODE_BUTTON_B);
		toCornerImage();
	}

	@Test
	public void tooLittleStorageIsReported() throws Exception {
		// Without the stats registered in setUp, the free space is too small for the APK.
		ShadowStatFs.reset();
		update();
		key(KeyEvent.KEYCODE_BUTTON_A);
		assertTrue(shows("下载更新失败! 存储空间不足! 下次游戏启动时自动重试"));
		assertTrue(shows("进入游戏"));
		assertTrue(server.received("/apk/").size() == 1);
	}

	@Test
	public void aPlainResourceZipIsUnpackedAndItsSplashUsed() throws Exception {
		server.release(1, 1, apk);
		// A TreeMap keeps the zip's entries in a fixed order.
		Map<String, byte[]> files = new TreeMap<>(Collections.singletonMap("1.p", asset("o/l.p")));
		files.put("i/g1.p", asset("o/l.p"));
		server.resourcePack(files);
		start();
		toCornerImage();
		assertEquals(400, ((BitmapDrawable) activity.rootLayout.getBackground()).getBitmap().getWidth());
		assertEquals(Arrays.asList("1.p", "i"), Arrays.asList(RES.list()).stream().sorted().collect(Collectors.toList()));
		assertEquals(Collections.singletonList("g1.p"), Arrays.asList(new File(RES, "i").list()));
	}

	@Test
	public void aTruncatedResourceZipInstallsNothing() throws Exception {
		server.release(1, 1, apk);
		Map<String, byte[]> files = new TreeMap<>(Collections.singletonMap("1.p", asset("o/l.p")));
		byte[] noise = new byte[100_000];
		new java.util.Random(1).nextBytes(noise);
		files.put("2.p", noise);
		byte[] zip = StandInServer.zip(files);
		// Cutting 50,000 bytes off leaves the zip unreadable. The random entry cannot compress, so
		// the zip stays long enough for the cut to drop its end.
		server.serve("/resource/layouting/", Arrays.copyOf(zip, zip.length - 50_000), "application/octet-stream");
		start();
		toCornerImage();
		assertEquals(1280, ((BitmapDrawable) activity.rootLayout.getBackground()).getBitmap().getWidth());
		assertEquals(0, RES.list().length);
	}

	@Test
	public void aProtectedPackIsOpenedWithItsRotatedPassword() throws Exception {
		RES.mkdirs();
		// An existing sign file's content is sent as the sign query.
		Files.write(new File(RES, "sign").toPath(), "abc".getBytes());
		server.release(1, 1, apk);
		server.protectedResourcePack(Collections.singletonMap("1.p", asset("o/l.p")), 30);
		start();
		toCornerImage();
		assertEquals("sign=abc", server.received("/resource/layouting/").get(0).uri.getQuery());
		assertEquals(400, ((BitmapDrawable) activity.rootLayout.getBackground()).getBitmap().getWidth());
		// The downloaded pack is not left behind in the resource directory.
		assertFalse(new File(RES, "zip").exists());
	}

	@Test
	public void theUpdateDisabledFlagSkipsEveryCheckAndTheSplashFollows() throws Exception {
		// This file on external storage turns off every update check.
		File flag = new File(Environment.getExternalStorageDirectory(), "ptsdkdisableupdate");
		flag.createNewFile();
		start();
		ShadowLooper.idleMainLooper(15000, TimeUnit.MILLISECONDS);
		assertTrue(splash());
		flag.delete();
		// Waits so that any background request would have reached the server before the check.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(server.received().stream().allMatch(r -> r.uri.getHost().equals("analytics.example")));
	}

	@Test
	public void theSplashFollowsAfter15sWhenTheCheckHangs() throws Exception {
		// The check never answers: the splash must not show at 14.9 s and must show at 15 s.
		server.hang("/resource/upgrade/");
		activity = Robolectric.buildActivity(PTMainActivity.class).create().get();
		ShadowLooper.idleMainLooper(14900, TimeUnit.MILLISECONDS);
		assertFalse(splash());
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertTrue(splash());
		assertTrue(server.received("/resource/layouting/").isEmpty());
	}

	static byte[] asset(String name) throws Exception {
		return RuntimeEnvironment.getApplication().getAssets().open("ptsdk/" + name).readAllBytes();
	}
}
