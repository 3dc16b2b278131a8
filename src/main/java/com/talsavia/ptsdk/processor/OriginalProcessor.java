/*
 * Passes gamepad input through as native key and joystick events instead of remapping it. Type 1
 * requests become a key event for request.code. All other requests update axes in one reused
 * PointerCoords and produce a move event built from it. Because coords persists between calls, an
 * update for 241 keeps the last Z and RZ values and an update for 242 keeps the last X and Y, so
 * each event carries both pairs.
 */
package com.talsavia.ptsdk.processor;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.state.ControlEvent;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.utils.DebugLog;

public class OriginalProcessor extends BaseProcessor {
    private static OriginalProcessor instance = null;

    private MotionEvent lastEvent;
    private MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();

    private OriginalProcessor() {
    }

    private InputEventBatch processKey(ControlEvent request) {
        KeyEvent event = InputEventBuilder.createKeyEvent(request.code, request.action);
        return new InputEventBatch(1, null, event);
    }

    private InputEventBatch processAxis(ControlEvent request) {
        // The first axis request fills coords from a blank move event at (0, 0), so later updates
        // start from those values.
        if (lastEvent == null) {
            long t = SystemClock.uptimeMillis();
            lastEvent = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 0, 0, 0);
            lastEvent.getPointerCoords(0, coords);
        }

        switch (codes[0]) {
            case 241:
                coords.setAxisValue(MotionEvent.AXIS_X, request.dx);
                coords.setAxisValue(MotionEvent.AXIS_Y, request.dy);
                break;
            case 242:
                coords.setAxisValue(MotionEvent.AXIS_Z, request.dx);
                coords.setAxisValue(MotionEvent.AXIS_RZ, request.dy);
                break;
            // Other codes leave coords unchanged, and the event simply repeats the previous axis
            // values.
            default:
                break;
        }

        // lastEvent is replaced on every call; after the first call it only marks that coords has
        // been filled.
        lastEvent = InputEventBuilder.createMoveEvent(coords);
        return new InputEventBatch(4, lastEvent, null);
    }

    public static OriginalProcessor getInstance() {
        if (instance == null) {
            instance = new OriginalProcessor();
        }
        return instance;
    }

    @Override
    public InputEventBatch process() {
        DebugLog.logInfo("OriginalProcessor", "Process Original, scrGPCode=" + codes[0] + ", dstGPCode=" + codes[1]);

        if (request.type == 1) {
            return processKey(request);
        }
        return processAxis(request);
    }
}
