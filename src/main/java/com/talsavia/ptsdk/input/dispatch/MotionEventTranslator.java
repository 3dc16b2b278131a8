/*
 * Turns gamepad MotionEvents into mapped actions. AxisTracker first reports which of the HAT, left
 * stick and right stick changed, and dispatches trigger presses itself. processAxes then turns HAT
 * positions, and left-stick positions unless a reserved key is set, into DPAD key down/up events
 * tracked in dpadState, and marks those codes -1. Each remaining code with a mapping entry is sent
 * to that entry's processor as a motion request carrying the stick's x and y, and every resulting
 * batch is redispatched through the base class.
 */
package com.talsavia.ptsdk.input.dispatch;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.MappingEntry;
import com.talsavia.ptsdk.core.input.ControllerProfile;
import com.talsavia.ptsdk.processor.BaseProcessor;
import com.talsavia.ptsdk.processor.MouseProcessor;
import com.talsavia.ptsdk.core.state.ControlEvent;
import com.talsavia.ptsdk.core.state.ControlState;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.utils.DebugLog;

public class MotionEventTranslator extends BaseEventTranslator {
    /**
     * DPAD press threshold: x below -0.5 presses LEFT and above 0.5 presses RIGHT; y above 0.5
     * presses DOWN and below -0.5 presses UP.
     */
    private static float stickThreshold = -0.5f;
    private EventMapper keyMapManager;
    private MouseProcessor mouseProcessor;
    // dpadState: 1=up, 2=down, 4=left, 8=right
    private int dpadState;
    private AxisTracker axisTracker;

    public MotionEventTranslator() {
        super();
        keyMapManager = EventMapper.getInstance();
        mouseProcessor = MouseProcessor.getInstance();

        axisTracker = new AxisTracker(this);
    }

    /**
     * Sends nothing when the menu is showing or the key has no mapping entry.
     */
    private void sendKeyPress(int keyEvent, int action) {
        InputEventBatch buffer = buildKeyEvent(keyEvent, action);
        if (buffer != null)
            redispatchEvent(buffer);
    }

    /**
     * Handles codes 240 and 241 in place and writes -1 over each handled slot so
     * translateMotionEvent skips it; 242 and other values are left untouched. When the mapper is
     * disabled, nothing is marked, so 241 goes on to the motion path as well.
     */
    private void processAxes(int[] axes, MotionEvent event) {
        float x = 0.0f;
        float y = 0.0f;

        if (!keyMapManager.isEnabled())
            return;

        for (int i = 0; i < axes.length; i++) {
            if (axes[i] == 240) { // 方向键(HAT)
                x = axisTracker.axes[0];
                y = axisTracker.axes[1];
            } else if (axes[i] == 241) { // 左摇杆
                // With a reserved key present, the left stick is not turned into DPAD keys and
                // keeps its code for translateMotionEvent.
                if (keyMapManager.reservedKeyFound)
                    continue;

                x = axisTracker.axes[2];
                y = axisTracker.axes[3];
            } else
                continue;

            // Handle DPAD
            if (x < stickThreshold && (dpadState & 1<<2) == 0) {
                dpadState |= 1<<2;

                // 若右方向键已按下，先松开右方向键
                if ((dpadState & 1<<3) != 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
                    dpadState &= ~(1<<3);
                }

                sendKeyPress(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_DOWN);
            } else if (x > -stickThreshold && (dpadState & 1<<3) == 0) {
                dpadState |= 1<<3;

                if ((dpadState & 1<<2) != 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
                    dpadState &= ~(1<<2);
                }

                sendKeyPress(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_DOWN);
            } else if (x > -0.25f && x < 0.25f) {     // 摇杆回到中间区域，松开左右方向键
                if ((dpadState & 1<<2) != 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.ACTION_UP);
                } else if ((dpadState & 1<<3) != 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.ACTION_UP);
                }
                dpadState &= ~((1<<3) | (1<<2));
            }

            // Follows Android's convention that positive y points down, so a positive y presses
            // DOWN and a negative y presses UP.
            if (y > -stickThreshold && (dpadState & 1<<1) == 0) {
                dpadState |= 1<<1;

                if ((dpadState & 1) != 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
                    dpadState &= ~(1);
                }

                sendKeyPress(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_DOWN);
            } else if (y < stickThreshold && (dpadState & 1) == 0) {
                dpadState |= 1;

                if ((dpadState & 1<<1) != 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
                    dpadState &= ~(1<<1);
                }

                sendKeyPress(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_DOWN);
            } else if (y > -0.25f && y < 0.25f) {     // 摇杆回到中间区域，松开上下方向键
                if ((dpadState & 1) != 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.ACTION_UP);
                } else if ((dpadState & 1<<1) != 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.ACTION_UP);
                }
                dpadState &= ~(3);
            }

            // Reached only for 240 and 241, because every other code continues earlier in the
            // loop.
            axes[i] = -1;
        }
    }

    /**
     * Returns null while the menu is showing or when the key has no entry. The key event is built
     * with event time 0.
     */
    private InputEventBatch buildKeyEvent(int key, int action) {
        InputEventBatch eventBuffer = null;

        if (!GlobalData.menuController.isShowing()) {
            ControlEvent event = ControlEvent.ofKey(key, action, 0);

            MappingEntry entry = keyMapManager.getEntry(key);
            if (entry != null) {
                BaseProcessor processor = entry.processor;
                processor.codes = entry.values;
                entry.processor.request = event;

                eventBuffer = processor.process();
            }
        }

        return eventBuffer;
    }

    /**
     * Unlike buildKeyEvent, this ignores whether the menu is showing. AxisTracker calls it for
     * trigger codes 243 and 244, passing their ACTION_DOWN or ACTION_UP state.
     */
    final void dispatchKey(int key, int action) {
        ControlEvent event = ControlEvent.ofKey(key, action, 0);

        MappingEntry entry = keyMapManager.getEntry(key);
        if (entry != null) {
            BaseProcessor processor = entry.processor;
            processor.codes = entry.values;
            entry.processor.request = event;

            InputEventBatch out = processor.process();

            redispatchEvent(out);
        }
    }

    public void setMouseState(ControlState controlState) {
        mouseProcessor.setMouseState(controlState);
    }

    /**
     * Always returns true. Any trigger dispatch happens inside toKeyCodes, before the stick codes
     * are handled.
     */
    public boolean translateMotionEvent(ControllerProfile device, MotionEvent motionEvent) {
        boolean ret = true;

        DebugLog.logInfo("MotionEventTranslator",
                "Start to translate motion event");

        int[] axes = axisTracker.toKeyCodes(motionEvent);

        if (axes != null) {
            processAxes(axes, motionEvent);

            // x、y 在各轴之间保留上一次的值
            float x = 0.0f;
            float y = 0.0f;

            for (int i = 0; i < axes.length; i++) {
                if (axes[i] == -1)
                    continue;

                MappingEntry entry = keyMapManager.getEntry(axes[i]);

                if (entry == null)
                    continue;

                switch (axes[i]) {
                    case 241:
                        x = axisTracker.axes[2];
                        y = axisTracker.axes[3];
                        break;
                    case 242:
                        // The right stick is inverted on both axes when the device flag bit at
                        // position ControllerProfile.count is set; for example, an RZ reading of
                        // 0.3 becomes y -0.3.
                        if ((device.flags & 1 << ControllerProfile.count) != 0) {
                            x = -axisTracker.axes[4];
                            y = -axisTracker.axes[5];
                        } else {
                            x = axisTracker.axes[4];
                            y = axisTracker.axes[5];
                        }
                        break;
                    case 245:
                        break;
                    default:
                        continue;
                }

                BaseProcessor processor = entry.processor;
                processor.codes = entry.values;
                // The request carries the raw MotionEvent action and down time together with the
                // chosen stick position. One batch is redispatched for each remaining mapped code.
                entry.processor.request = ControlEvent.ofMotion(motionEvent.getAction(),
                        motionEvent.getDownTime(),
                        x, y);

                InputEventBatch out = processor.process();

                redispatchEvent(out);
            }
        }

        return ret;
    }
}
