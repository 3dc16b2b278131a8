/*
 * Wraps one shared Instrumentation and a background HandlerThread so that key, touch and generic
 * motion events can be injected without blocking the caller. Each inject method tags the event
 * with a message code and posts it to InjectHandler. The handler runs on that thread and makes the
 * synchronous Instrumentation call, in posting order.
 */
package com.talsavia.ptsdk.input.dispatch;

import android.app.Instrumentation;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.utils.DebugLog;

/**
 * 处理所有与系统注入事件有关的操作
 */
public class EventInjector {
    static Instrumentation instrumentation = new Instrumentation();
    private static EventInjector instance;
    private InjectHandler handler;
    private HandlerThread injectThread;

    public EventInjector() {
        // The thread runs at urgent-audio priority. Its looper exists only after start(), which is
        // why the handler is created afterwards.
        injectThread = new HandlerThread("InjectEvent", Process.THREAD_PRIORITY_URGENT_AUDIO);
        injectThread.start();

        handler = new InjectHandler(this, injectThread.getLooper());
    }

    /**
     * Created lazily on the first call and reused after that.
     */
    public static EventInjector getInstance() {
        if (instance == null)
            instance = new EventInjector();
        return instance;
    }

    public void injectKeyEvent(KeyEvent keyEvent) {
        Message msg = Message.obtain();
        msg.what = InjectHandler.MSG_KEY_EVENT;
        msg.obj = keyEvent;
        handler.sendMessage(msg);
    }

    public void injectMotionEvent(MotionEvent event) {
        Message msg = Message.obtain();
        msg.what = InjectHandler.MSG_MOTION_EVENT;
        msg.obj = event;
        handler.sendMessage(msg);
    }

    public void injectGenericMotionEvent(MotionEvent event) {
        DebugLog.logInfo("injectGenericMotionEvent------>", "source="+
                event.getSource()+", devid=" +
                event.getDeviceId());
        Message msg = Message.obtain();
        msg.what = InjectHandler.MSG_GENERIC_EVENT;
        msg.obj = event;
        handler.sendMessage(msg);
    }
}
