/*
 * Device listener that, on connect or disconnect, posts a toast message (what = 1) to
 * GlobalData.toastHandler. It also pushes the current device count to the menu controller as state
 * 2.
 */
package com.talsavia.ptsdk.core.input;

import android.os.Message;

import com.talsavia.ptsdk.core.state.GlobalData;

public class GamepadConnectionNotifier implements InputDeviceListener {

    @Override
    public int getDeviceId() {
        // Fixed id, the same for every instance.
        return 2990;
    }

    @Override
    public void onDeviceAdded() {
        Message message = Message.obtain();
        message.what = 1;
        message.obj = "新手柄已连接";
        // Sent through the handler, so the toast is shown on that handler's thread instead of the
        // caller's.
        GlobalData.toastHandler.sendMessage(message);
        if (GlobalData.menuController != null) { // no menu yet while the launcher shows
            GlobalData.menuController.setMenuState(2, InputDeviceManager.getInstance().getDeviceCount());
        }
    }

    @Override
    public void onDeviceRemoved() {
        Message message = Message.obtain();
        message.what = 1;
        message.obj = "手柄已拔出";
        GlobalData.toastHandler.sendMessage(message);
        if (GlobalData.menuController != null) {
            GlobalData.menuController.setMenuState(2, InputDeviceManager.getInstance().getDeviceCount());
        }
    }
}
