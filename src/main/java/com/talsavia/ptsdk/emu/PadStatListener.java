/*
 * Listener that PEInterface registers for device changes: any pad added or removed re-sends the
 * full id list to native code, and the fixed id 2995 is the one stopListenDeviceStat removes.
 */
package com.talsavia.ptsdk.emu;

import com.talsavia.ptsdk.core.input.InputDeviceListener;

public class PadStatListener implements InputDeviceListener {
    final PEInterface peInterface;

    public PadStatListener(PEInterface peInterface) {
        this.peInterface = peInterface;
    }

    @Override
    public void onDeviceAdded() {
        peInterface.updateGamepadStat();
    }

    @Override
    public int getDeviceId() {
        return 2995;
    }

    @Override
    public void onDeviceRemoved() {
        peInterface.updateGamepadStat();
    }
}
