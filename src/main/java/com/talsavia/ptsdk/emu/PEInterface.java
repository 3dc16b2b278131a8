/*
 * Java side of the native library main: it passes the core id, ROM file path and connected gamepad
 * ids to native methods, and routes function keys to the exit dialog or the menu. It wraps
 * InputDeviceManager for key mapping and device lookup, and registers a PadStatListener so every
 * pad added or removed re-sends the full id list. One shared instance is created on first request.
 */
package com.talsavia.ptsdk.emu;

import android.view.KeyEvent;

import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.processor.FunctionProcessor;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.utils.DebugLog;

public class PEInterface {
    private static final String TAG = "PEInterface";
    private static PEInterface mPEInterface = null;
    private static InputDeviceManager mInputDeviceManager;

    static {
        // Loaded when the class initializes, before any native method can be called.
        System.loadLibrary("main");
        mInputDeviceManager = InputDeviceManager.getInstance();
    }

    private PEInterface() {
    }

    public static PEInterface getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (mPEInterface == null) {
            mPEInterface = new PEInterface();
        }

        return mPEInterface;
    }

    public static native void peSetCoreId(int coreId);

    public static native void peSetRomFile(String romFile);

    public static native void peSetGamepadStat(int[] gamepadStat);

    public void forceScanGamepad() {
        mInputDeviceManager.reload();
    }

    public boolean isSupportedGamepad(int deviceId) {
        return mInputDeviceManager.hasDevice(deviceId);
    }

    public int mapKey(int deviceId, int scanCode, int keyCode) {
        return mInputDeviceManager.mapKey(deviceId, scanCode, keyCode);
    }

    /**
     * Only the back key and the gamepad start button act; any other code is ignored.
     */
    public void onFuncKeyPressed(int keyCode, int action) {
        DebugLog.logInfo("PEInterface", "onFuncKeyPressed: " + keyCode + ", action=" + action);
        switch (keyCode) {
            // Both branches pass action on; quit acts only on key down.
            case KeyEvent.KEYCODE_BACK:
                quit(action);
                break;
            case KeyEvent.KEYCODE_BUTTON_START:
                showMenu(action);
        }

    }

    public void quit(int action) {
        // Acts only on key down, so one press does not open the dialog twice.
        if (action == KeyEvent.ACTION_DOWN) {
            GlobalData.toastHandler.post(new ExitConfirmTask(this));
        }

    }

    public void setCoreId(int coreId) {
        peSetCoreId(coreId);
    }

    public void setRomFile(String romFile) {
        peSetRomFile(romFile);
    }

    public void showMenu(int action) {
        FunctionProcessor.getInstance().resetAfterDelay(action);
    }

    public void startListenDeviceStat() {
        mInputDeviceManager.addListener(new PadStatListener(this));
    }

    public void stopListenDeviceStat() {
        // 2995 is the id PadStatListener.getDeviceId returns, the listener added by
        // startListenDeviceStat.
        mInputDeviceManager.removeListener(2995);
    }

    public void updateGamepadStat() {
        int[] gamepadStats = mInputDeviceManager.getDeviceIds();
        // With no pad left an empty list is sent, so the native side drops the removed pads.
        peSetGamepadStat(gamepadStats != null ? gamepadStats : new int[0]);

    }
}
