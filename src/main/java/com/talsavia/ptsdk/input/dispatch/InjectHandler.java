/*
 * Runs on the injector's HandlerThread and turns each queued message into a synchronous
 * Instrumentation call chosen by msg.what. Instrumentation's sync methods wait for the event to be
 * handled, so running them here keeps the posting thread free.
 */
package com.talsavia.ptsdk.input.dispatch;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.utils.DebugLog;

class InjectHandler extends Handler {
    /**
     * Message codes shared with EventInjector. The values only need to be distinct.
     */
    public static final int MSG_KEY_EVENT = 0x03;
    public static final int MSG_MOTION_EVENT = 0x01;
    public static final int MSG_GENERIC_EVENT = 0x02;

    final EventInjector injector;

    public InjectHandler(EventInjector injector, Looper looper) {
        super(looper);
        this.injector = injector;
    }

    /**
     * Each injection is wrapped so that its exception is logged as a warning. A failed event
     * therefore does not stop the looper from handling later messages.
     */
    @Override
    public void handleMessage(Message msg) {
        DebugLog.logErrorIfEnabled("InputEventInjector", "Instrumentation, msg.what=" + msg.what);
        switch (msg.what) {
            case MSG_KEY_EVENT:
                try {
                    EventInjector.instrumentation.sendKeySync((KeyEvent) msg.obj);
                } catch (Exception e) {
                    DebugLog.logWarn("InputEventInjector", "Inject Key Event Failed!!!");
                }
                break;
            case MSG_MOTION_EVENT:
                try {
                    EventInjector.instrumentation.sendPointerSync((MotionEvent) msg.obj);
                } catch (Exception e) {
                    DebugLog.logWarn("InputEventInjector", "Inject Touch Event Failed!!!");
                }
                break;
            // Generic motion events are injected with sendTrackballEventSync. Their source and
            // device id are logged before and after the call.
            case MSG_GENERIC_EVENT:
                try {
                    DebugLog.logErrorIfEnabled("MSG_GENERIC_EVENT_A", "!!! src=" + ((MotionEvent) msg.obj).getSource() +
                            ", devid=" + ((MotionEvent) msg.obj).getDeviceId());
                    EventInjector.instrumentation.sendTrackballEventSync((MotionEvent) msg.obj);
                    DebugLog.logErrorIfEnabled("MSG_GENERIC_EVENT_B", "!!! src=" + ((MotionEvent) msg.obj).getSource() +
                            ", devid=" + ((MotionEvent) msg.obj).getDeviceId());
                } catch (Exception e) {
                    DebugLog.logWarn("InputEventInjector", "Inject Generic Event Failed!!!");
                }
                break;
        }

        // msg.obj is cast to InputEvent here for logging, so every message posted to this handler
        // must carry a KeyEvent or a MotionEvent.
        DebugLog.logErrorIfEnabled("InputEventInjector",
                "Instrumentation events sync! src=" + ((InputEvent) msg.obj).getSource() + ", devid=" + ((InputEvent) msg.obj).getDeviceId());
    }
}
