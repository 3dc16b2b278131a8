package com.daldavel.wrapper;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.daldavel.inotia4.normal.freefull.google.cn.android.common.MainActivity;
import com.talsavia.ptsdk.menu.MenuCursorTest;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.NoSuchElementException;

import host.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** WrapperUserDefined's statics as the game's native engine calls them, with MainActivity running. */
@RunWith(RobolectricTestRunner.class)
public class WrapperUserDefinedTest {
	ActivityController<MainActivity> controller;
	MainActivity game;

	@Before
	public void setUp() throws Exception {
		MenuCursorTest.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		game = controller.get();
	}

	@After
	public void tearDown() {
		// Runs the lifecycle to the end so each test gets a new activity.
		controller.pause().stop().destroy();
	}

	static String text(Object bytes) {
		// The wrapper returns text as bytes in TextEncodingType, UTF-8 by default; null stays
		// null.
		return bytes == null ? null : new String((byte[]) bytes, UTF_8);
	}

	static void idle() {
		// Runs tasks posted to the main looper, such as a dialog's dismiss after a click.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void gotoUrlOpensTheUrlAsANewTask() {
		WrapperUserDefined.GotoURL("http://news.example/event");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://news.example/event", intent.getDataString());
		// Exactly NEW_TASK, with no other flag.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
	}

	@Test
	public void noticeIsFetchedInTheGamesEncoding() throws Exception {
		StandInServer server = new StandInServer();
		try {
			server.serve("/notice", "공지 event".getBytes(UTF_8), "text/plain; charset=UTF-8");
			server.fail("/gone", 404);
			String base = "http://127.0.0.1:" + server.port();
			assertEquals("공지 event", text(WrapperUserDefined.GetNoticeHttp(base + "/notice")));
			// The wrapper reads this field, so the same text comes back as EUC-KR bytes, unlike
			// its UTF-8 bytes.
			game.TextEncodingType = "EUC-KR";
			assertArrayEquals("공지 event".getBytes("EUC-KR"), (byte[]) WrapperUserDefined.GetNoticeHttp(base + "/notice"));
			// any status gives its text; only a failed request gives null
			assertNotNull(WrapperUserDefined.GetNoticeHttp(base + "/gone"));
			assertNull(WrapperUserDefined.GetNoticeHttp("not a url"));
			// The malformed URL never reaches the server: two requests to /notice and one to
			// /gone.
			assertEquals(3, server.received().size());
		} finally {
			server.stop();
		}
	}

	@Test
	public void alertPopupClosesOnOkAndBack() throws Exception {
		WrapperUserDefined.alertPopup("알림".getBytes(UTF_8), "Saved".getBytes(UTF_8));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("알림", shadowOf(dialog).getTitle().toString());
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		WrapperUserDefined.alertPopup("a".getBytes(UTF_8), "b".getBytes(UTF_8));
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Other keys are not consumed and leave it open; Back is consumed and closes it.
		assertFalse(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertTrue(dialog.isShowing());
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void androidPopupOkOpensRedirectAndCancelCloses() {
		WrapperUserDefined.AndroidPopupOpen("Update", "New version", 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New version", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// OK on type 0 opens this redirect URL.
		assertEquals("http://bridge.example/redirect/r.c2s?g=404", shadowOf(game).getNextStartedActivity().getDataString());

		WrapperUserDefined.AndroidPopupOpen("Update", "New version", 0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(game).getNextStartedActivity());

		// type 1 only informs: OK closes, nothing opens
		WrapperUserDefined.AndroidPopupOpen("Info", "Done", 1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(dialog).getTitle().toString());
		// Type 1 shows no Cancel button.
		assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void activityIndicatorShowsOneSpinnerUntilClosed() {
		WrapperUserDefined.ActivityIndicatorOpen();
		Dialog first = ShadowDialog.getLatestDialog();
		assertEquals("Connecting..", shadowOf((ProgressDialog) first).getMessage().toString());
		// Back does not cancel the spinner; a second open replaces the first, so only one shows.
		first.onBackPressed();
		assertTrue(first.isShowing());
		WrapperUserDefined.ActivityIndicatorOpen();
		Dialog second = ShadowDialog.getLatestDialog();
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		WrapperUserDefined.ActivityIndicatorClose();
		assertFalse(second.isShowing());
	}

	@Test
	public void progressDialogSpeaksEachLanguage() {
		// Index is the language code; 0, 5 and 7 all give the English text.
		String[] messages = { "Loading...", "로딩 중...", "载入中 ...", "載入中...", "読み込み中...", "Loading...",
				"Laden...", "Loading..." };
		for (int lang = 0; lang < messages.length; lang++) {
			WrapperUserDefined.ProgressDialogShow(lang);
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertEquals(messages[lang], shadowOf(dialog).getMessage().toString());
			assertTrue(dialog.isShowing());
			WrapperUserDefined.ProgressDialogDismiss();
			assertFalse(dialog.isShowing());
		}
		WrapperUserDefined.ProgressDialogShow(0);
		Dialog first = ShadowDialog.getLatestDialog();
		// After two Shows, one Dismiss still leaves the first dialog closed.
		WrapperUserDefined.ProgressDialogShow(0);
		WrapperUserDefined.ProgressDialogDismiss();
		assertFalse(first.isShowing());
	}

	@Test
	public void exitPopupOkCallsTheEngineAndCancelOrBackClose() {
		WrapperUserDefined.ExitPopup("Exit", "Quit the game?", "OK|Cancel");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Quit the game?", shadowOf(dialog).getMessage().toString());
		assertEquals("Cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// OK runs the native nativeExitCB (the stand-in libmain prints it)
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The engine's callback does not finish the activity.
		assertFalse(game.isFinishing());

		WrapperUserDefined.ExitPopup("Exit", "Quit the game?", "OK|Cancel");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());

		WrapperUserDefined.ExitPopup("Exit", "Quit the game?", "OK|Cancel");
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(dialog.isShowing());

		// The buttons string must hold two labels split by "|"; a single label throws
		// NoSuchElementException.
		assertThrows(NoSuchElementException.class, () -> WrapperUserDefined.ExitPopup("Exit", "?", "OK"));
	}

	@Test
	public void packageNameInTheGamesEncoding() throws Exception {
		// Returned as text bytes like every other string.
		assertEquals("com.daldavel.inotia4.normal.freefull.google.cn.android.common", text(WrapperUserDefined.GetPackageName()));
	}

	@Test
	public void xmlStringsByKeyAndIndex() {
		assertEquals("Inotia", text(WrapperUserDefined.GetStringFromXml("strings", "title")));
		assertEquals("Start", text(WrapperUserDefined.GetStringFromXml("strings", "menu")));
		// A key missing from the file gives null; a missing file throws NotFoundException.
		assertNull(WrapperUserDefined.GetStringFromXml("strings", "credits"));
		assertEquals("Start", text(WrapperUserDefined.GetStringFromXmlEx("strings", "menu", 0)));
		assertEquals("Quit", text(WrapperUserDefined.GetStringFromXmlEx("strings", "menu", 2)));
		// Index counts from 0; past the last item gives null.
		assertNull(WrapperUserDefined.GetStringFromXmlEx("strings", "menu", 3));
		assertThrows(Resources.NotFoundException.class, () -> WrapperUserDefined.GetStringFromXml("nofile", "title"));
	}

	@Test
	public void serialNumberIsTheFixedText() {
		// A fixed text, not the device's serial.
		assertEquals("SERIALNOERROR", text(WrapperUserDefined.GetSerialno()));
	}

	@Test
	public void memoryFigures() {
		long alloc = WrapperUserDefined.getAllocMemory();
		// Java heap figures are ordered: alloc <= total <= max.
		assertTrue(alloc > 0 && alloc <= WrapperUserDefined.getTotalMemory());
		assertTrue(WrapperUserDefined.getTotalMemory() <= WrapperUserDefined.getMaxMemory());
		assertTrue(WrapperUserDefined.getFreeMemory() > 0);
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 123456789L;
		shadowOf(game.getSystemService(ActivityManager.class)).setMemoryInfo(info);
		// The native maximum is ActivityManager's available memory, so the shadow's value comes
		// back unchanged.
		assertEquals(123456789L, WrapperUserDefined.getNativeMaxMemory());
		assertTrue(WrapperUserDefined.getNativeTotalMemory() >= 0);
		assertTrue(WrapperUserDefined.getNativeAllocMemory() >= 0);
		assertTrue(WrapperUserDefined.getNativeFreeMemory() >= 0);
	}

	@Test
	public void soundAssetsAreCopiedWithoutExtension() throws Exception {
		byte[] asset;
		try (InputStream in = game.getAssets().open("sound/bgm.ogg")) {
			asset = in.readAllBytes();
		}
		// MainActivity copied them at start; without external storage into the files folder
		assertEquals(game.getFilesDir() + "/sound/", WrapperUserDefined.getMediaPath());
		File bgm = new File(WrapperUserDefined.getMediaPath() + "bgm");
		assertArrayEquals(asset, Files.readAllBytes(bgm.toPath()));
		// a copy of another length is replaced
		Files.write(bgm.toPath(), new byte[3]);
		WrapperUserDefined.getInstance().copyFmodAsset();
		assertArrayEquals(asset, Files.readAllBytes(bgm.toPath()));

		// Once external storage is mounted the copy goes under getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		WrapperUserDefined.getInstance().copyFmodAsset();
		assertEquals(game.getExternalFilesDir(null) + "/sound/", WrapperUserDefined.getMediaPath());
		assertArrayEquals(asset, Files.readAllBytes(new File(WrapperUserDefined.getMediaPath() + "bgm").toPath()));
	}

	@Test
	public void md5IsLowercaseHex() {
		// Takes a String and gives 32 lowercase hex digits; the empty string gives the known
		// empty-input MD5.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", WrapperUserDefined.CC_MD5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", WrapperUserDefined.CC_MD5(""));
	}

	@Test
	public void gotoPlusOpensEachMarket() {
		WrapperUserDefined.GotoPLUS(0); // T store is not installed
		WrapperUserDefined.GotoPLUS(2); // U+ has no collaboration
		WrapperUserDefined.GotoPLUS(7);
		// None of codes 0, 2 and 7 starts an activity.
		assertNull(shadowOf(game).getNextStartedActivity());
		WrapperUserDefined.GotoPLUS(1);
		Intent olleh = shadowOf(game).getNextStartedActivity();
		assertEquals("vnd.kt.olleh.storefront/detail.kt.olleh.storefront", olleh.getType());
		assertEquals("YOUR_OLLEH_PRODUCT_ID", olleh.getStringExtra("P_ID"));
		WrapperUserDefined.GotoPLUS(3);
		assertEquals("market://details?id=YOUR_GOOGLE_PLAY_PACKAGE", shadowOf(game).getNextStartedActivity().getDataString());
		// Returns the intent; with these arguments it has the olleh store's search type.
		Intent search = WrapperUserDefined.requestCollaboration(game, "", 1, 17);
		assertEquals("vnd.kt.olleh.storefront/search.kt.olleh.storefront", search.getType());
	}
}
