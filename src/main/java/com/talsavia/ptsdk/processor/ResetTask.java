/*
 * A Runnable that acts only while pending is set. It waits 300 ms, pauses and resumes the SDK
 * unless running on an emulator, toggles the menu, reports the menu as on, and clears pending so a
 * repeat run does nothing.
 */
package com.talsavia.ptsdk.processor;

import com.talsavia.ptsdk.analytics.StatisticsReporter;
import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.SdkManager;
import com.talsavia.ptsdk.core.state.GlobalData;

class ResetTask implements Runnable {
    final FunctionProcessor owner;
    public boolean pending = false;

    ResetTask(FunctionProcessor pr) {
        this.owner = pr;
        pending = false;
    }

    @Override
    public void run() {

        if (pending) {
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ex) {
                // An interrupt only cuts the wait short; the reset still goes ahead.
                ex.printStackTrace();
            }
            if (!AppConfig.isEmulator) {
                SdkManager.forcePause();
                SdkManager.forceResume();
            }

            GlobalData.menuController.toggleMenu();
            StatisticsReporter.reportMenuOn();
            pending = false;
        }
    }
}
