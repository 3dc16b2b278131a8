/*
 * Hosted example (host stand-in): plays the emulator core, which is not rebuilt here. With the
 * game's activity running and one gamepad plugged in (an input device, its hardware id and its
 * .kl file, as a TV box has them), it calls PEInterface as the core would and prints what comes
 * back. The core's natives (peSetCoreId, peSetRomFile, peSetGamepadStat) are the stand-in
 * libmain.so (stubs/native/main.c), which prints them. Not a test: run it with main() or
 * surefire's -Dtest=EmulatorExample.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.input.InputManager;
import android.os.Looper;
import android.view.InputDevice;

import com.daldavel.inotia4.normal.freefull.google.cn.android.common.MainActivity;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.emu.PEInterface;
import com.talsavia.ptsdk.menu.MenuController;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EmulatorExample {
	static final String PAD = "Xbox One Pad", HW = "Vendor_045e_Product_0b00_Version_0e5e";

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(EmulatorExample.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void emulatorCore() throws Exception {
		ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class).setup();
		// the pad: an input device, the hardware id /proc/bus/input/devices would give, its .kl file
		shadowOf(game.get().getSystemService(InputManager.class)).addInputDevice(new InputDevice.Builder()
				.setId(7).setName(PAD).setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
		Field ids = InputDeviceManager.class.getDeclaredField("deviceIdByName");
		ids.setAccessible(true);
		((Map<String, String>) ids.get(null)).put(PAD.toLowerCase(), HW);
		File dir = new File("/data/system/devices/keylayout");
		File top = dir;
		while (top.getParentFile() != null && !top.getParentFile().exists()) {
			top = top.getParentFile();
		}
		File made = dir.exists() ? null : top;
		dir.mkdirs();
		File kl = new File(dir, HW + ".kl");
		Files.write(kl.toPath(), "key 304 BUTTON_A\nkey 315 BUTTON_START\n".getBytes());
		try {
			PEInterface pe = PEInterface.getInstance();
			pe.forceScanGamepad();
			System.out.println("forceScanGamepad; isSupportedGamepad(7): " + pe.isSupportedGamepad(7)
					+ ", isSupportedGamepad(8): " + pe.isSupportedGamepad(8));
			System.out.println("mapKey(7, scan 304, 0): " + pe.mapKey(7, 304, 0));
			pe.setCoreId(2);
			pe.setRomFile("/sdcard/roms/game.nes");
			pe.startListenDeviceStat();
			System.out.println("startListenDeviceStat; updateGamepadStat sends the pad ids:");
			pe.updateGamepadStat();
			pe.stopListenDeviceStat();

			pe.onFuncKeyPressed(4, 0);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
			System.out.println("onFuncKeyPressed(4): " + shadowOf(exit).getMessage() + " -> 否");
			exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			System.out.println("exit dialog showing: " + exit.isShowing());
			pe.onFuncKeyPressed(108, 0);
			System.out.println("onFuncKeyPressed(108): menu showing: " + MenuController.getInstance().isShowing());
		} finally {
			game.pause().stop().destroy();
			MenuController.isMenuOpen = false;
			kl.delete();
			for (File d = dir; made != null && d != null; d = d.equals(made) ? null : d.getParentFile()) {
				d.delete();
			}
			PEInterface.getInstance().forceScanGamepad();
		}
	}
}
