/*
 * Hosted example (host stand-in): plays the game's native engine, which is not rebuilt here. It
 * starts the game's MainActivity the way the launcher does (ptsdk.action.ORIGINAL_MAIN), then
 * calls WrapperUserDefined's statics as the engine would and prints what comes back. It also plays
 * the engine's renderer for a screenshot: the surface size, then one frame on its GL thread from a
 * plain GL10 stand-in. The engine's native nativeExitCB is the stand-in libmain.so
 * (stubs/native/main.c), which prints it.
 * Not a test: run it with main() or surefire's -Dtest=EngineExample.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.daldavel.inotia4.normal.freefull.google.cn.android.common.MainActivity;
import com.daldavel.wrapper.WrapperUserDefined;
import com.talsavia.ptsdk.utils.GLScreenShot;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EngineExample {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(EngineExample.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	static String text(Object bytes) {
		return bytes == null ? "null" : new String((byte[]) bytes, StandardCharsets.UTF_8);
	}

	/** The renderer's GL, not rebuilt: its frame is one solid colour, which glReadPixels reads back. */
	static GL10 plainFrame() {
		// Every other GL10 call is ignored and returns null here, and glReadPixels fills the whole
		// buffer with one value rather than reading a framebuffer.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
			if (method.getName().equals("glReadPixels")) {
				IntBuffer pixels = (IntBuffer) args[6];
				while (pixels.hasRemaining()) {
					pixels.put(0xffc08020);
				}
			}
			return null;
		});
	}

	@Test
	public void engine() throws Exception {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
				new Intent("ptsdk.action.ORIGINAL_MAIN")).setup();
		MainActivity activity = game.get();
		System.out.println("MainActivity started, sounds copied to " + WrapperUserDefined.getMediaPath());
		System.out.println("GetPackageName: " + text(WrapperUserDefined.GetPackageName()));
		System.out.println("GetStringFromXml(strings, title): " + text(WrapperUserDefined.GetStringFromXml("strings", "title")));
		System.out.println("GetStringFromXmlEx(strings, menu, 1): " + text(WrapperUserDefined.GetStringFromXmlEx("strings", "menu", 1)));
		System.out.println("GetSerialno: " + text(WrapperUserDefined.GetSerialno()));
		System.out.println("CC_MD5(inotia): " + WrapperUserDefined.CC_MD5("inotia"));
		System.out.println("memory max/total/alloc/free: " + WrapperUserDefined.getMaxMemory() + " / "
				+ WrapperUserDefined.getTotalMemory() + " / " + WrapperUserDefined.getAllocMemory() + " / "
				+ WrapperUserDefined.getFreeMemory());

		StandInServer server = new StandInServer();
		server.serve("/notice", "Event weekend: double EXP".getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
		String url = "http://127.0.0.1:" + server.port() + "/notice";
		System.out.println("GetNoticeHttp(" + url + "): " + text(WrapperUserDefined.GetNoticeHttp(url)));
		server.stop();

		WrapperUserDefined.alertPopup("Notice".getBytes(StandardCharsets.UTF_8), "Saved".getBytes(StandardCharsets.UTF_8));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("alertPopup shows: " + shadowOf(alert).getTitle() + " / " + shadowOf(alert).getMessage());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		WrapperUserDefined.ProgressDialogShow(1);
		System.out.println("ProgressDialogShow(1): " + shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		WrapperUserDefined.ProgressDialogDismiss();

		WrapperUserDefined.GotoURL("http://news.example/event");
		System.out.println("GotoURL starts: " + shadowOf(activity).getNextStartedActivity());
		WrapperUserDefined.GotoPLUS(3);
		System.out.println("GotoPLUS(3) starts: " + shadowOf(activity).getNextStartedActivity());

		// the engine's renderer: it gives GLScreenShot the surface size and each frame on its GL thread
		GLScreenShot shot = GLScreenShot.getInstance();
		shot.setWidthHeight(64, 36);
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 2014));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, 2014));
		Thread glThread = new Thread(() -> shot.processFrame(plainFrame()), "GLThread");
		glThread.start();
		glThread.join();
		shadowOf(Looper.getMainLooper()).idle();
		String toast = ShadowToast.getTextOfLatestToast();
		System.out.println("key 2014, one frame: toast \"" + toast + "\", the JPEG there has "
				+ new File(toast.substring(toast.indexOf(": ") + 2)).length() + " bytes");

		WrapperUserDefined.ExitPopup("Exit", "Quit the game?", "OK|Cancel");
		System.out.println("ExitPopup: OK (the native side prints nativeExitCB)");
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		game.pause().stop().destroy();
	}
}
