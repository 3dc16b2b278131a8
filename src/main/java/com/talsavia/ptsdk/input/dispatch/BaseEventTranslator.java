/*
 * Shared base for the key and motion translators: it holds the device mapper and the host
 * Activity, and sends processed InputEventBatch results back into the app. With
 * AppConfig.touchMode at TOUCH_OFF, events go straight to the Activity's dispatch methods.
 * Otherwise they go to the singleton EventInjector, which the constructor installs into GlobalData
 * when touch mode is on. Subclasses build a batch from a mapping entry's processor and pass it to
 * redispatchEvent. setActivity must be called before any batch is dispatched in TOUCH_OFF mode.
 */
package com.talsavia.ptsdk.input.dispatch;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.utils.DebugLog;

public class BaseEventTranslator {
    protected InputDeviceManager keyMapper;
    protected Activity activity;

    /**
     * The injector is placed in GlobalData here only if touch mode is already TOUCH_ON when a
     * translator is constructed.
     */
    public BaseEventTranslator() {
        this.keyMapper = InputDeviceManager.getInstance();

        // 该模式下，由事件注入器来注入事件
        if (AppConfig.touchMode == AppConfig.TOUCH_ON)
            GlobalData.eventInjector = EventInjector.getInstance();
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Only logs the key code and action. Menu keys routed here while the menu is showing are
     * forwarded nowhere else by this class.
     */
    public void sendKeyEventToMenuView(KeyEvent keyEvent) {
        DebugLog.logInfo("BaseEventTranslator", "sendKeyEventToMenuView: "
                + keyEvent.getKeyCode() + ", " + keyEvent.getAction());
    }

    /**
     * Returns false only for a null batch, or for a type 12 batch with no event list. Every other
     * batch returns true, meaning the plugin consumed it; this includes keys dropped while the
     * menu shows and types that match no case.
     */
    public boolean redispatchEvent(InputEventBatch event) {
        boolean ret = false;      // 该事件是否由插件消费

        if (event == null)
            return ret;

        ret = true;

        DebugLog.logInfo("BaseEventTranslator", "RedispatchEvent: "
                + "EventType=" + event.type);

        switch (event.type) {
            case 1:     // 按键事件
                /** 悬浮窗显示时，菜单相关按键交给菜单处理，其他按键丢弃
                 *  悬浮窗未显示时，发给游戏处理
                 */
                if (GlobalData.menuController.isShowing()) {
                    switch (event.keyEvent.getKeyCode()) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_DPAD_UP:
                        case KeyEvent.KEYCODE_DPAD_DOWN:
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                        case KeyEvent.KEYCODE_DPAD_RIGHT:
                        case KeyEvent.KEYCODE_BACK:
                            sendKeyEventToMenuView(event.keyEvent);
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            if (!GlobalData.menuController.isShowing())          // 菜单消失后,设mapping模式
                                EventMapper.getInstance().setMappingMode(1);
                            break;
                        default:
                            break;
                    }
                } else {
                    // With the menu hidden, the key goes to the game: dispatched through the
                    // Activity in TOUCH_OFF mode, injected otherwise.
                    if (AppConfig.touchMode == AppConfig.TOUCH_OFF)
                        activity.dispatchKeyEvent(event.keyEvent);
                    else {
                        GlobalData.eventInjector.injectKeyEvent(event.keyEvent);
                    }
                }
                break;
            case 2:     // 触摸事件
                if (AppConfig.touchMode == AppConfig.TOUCH_OFF)
                    activity.dispatchTouchEvent(event.motionEvent);
                else {
                    GlobalData.eventInjector.injectMotionEvent(event.motionEvent);
                }
                break;
            case 4:     // 通用运动事件
                DebugLog.logInfo("redispatchEvent------>", "source="+
                        event.motionEvent.getSource()+", devid=" +
                        event.motionEvent.getDeviceId());
                if (AppConfig.touchMode == AppConfig.TOUCH_OFF) {
                    DebugLog.logInfo("BaseEventTranslator", "redispatch-----> " +
                            "MotionEvent.deviceId:" + event.motionEvent.getDeviceId());
                    activity.dispatchGenericMotionEvent(event.motionEvent);
                } else {
                    GlobalData.eventInjector.injectGenericMotionEvent(event.motionEvent);
                }
                break;
            // Type 12 sends every event of the sequence back to back. A null list makes the call
            // report false.
            case 12:    // 触摸事件序列
                if (event.motionEvents != null) {
                    for (MotionEvent motionEvent : event.motionEvents) {
                        if (AppConfig.touchMode == AppConfig.TOUCH_OFF)
                            activity.dispatchTouchEvent(motionEvent);
                        else {
                            GlobalData.eventInjector.injectMotionEvent(motionEvent);
                        }
                    }
                } else
                    ret = false;
                break;
            // Type 13 sleeps 5 ms after each event, so n events block the caller for about 5n ms;
            // 20 events take about 100 ms. motionEvents must be non-null here.
            case 13:    // 逐个间隔发送的触摸事件序列
                for (MotionEvent motionEvent : event.motionEvents) {
                    if (AppConfig.touchMode == AppConfig.TOUCH_OFF)
                        activity.dispatchTouchEvent(motionEvent);
                    else {
                        GlobalData.eventInjector.injectMotionEvent(motionEvent);
                    }

                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }

        return ret;
    }
}
