/*
 * Maps a button to a touch at a fixed screen point. Each request becomes motion events for that
 * point with the request's action, so a key press and release become touch down and up, since
 * Android gives those actions the same values. No state is kept between calls.
 */
package com.talsavia.ptsdk.processor;

import android.view.MotionEvent;

import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.utils.DebugLog;

public class TouchProcessor extends BaseProcessor {
    private static TouchProcessor instance = null;

    private TouchProcessor() {
    }

    public static TouchProcessor getInstance() {
        if (instance == null) {
            instance = new TouchProcessor();
        }
        return instance;
    }

    @Override
    public InputEventBatch process() {
        DebugLog.logInfo("TouchProcessor", "Process Touch, scrGPCode=" + codes[0] + ", dstGPCode=" + codes[1] + ", x=" + codes[2] + ", y=" + codes[3]);
        // codes[2] and codes[3] are the touch position; request.action is passed as the motion action.
        MotionEvent[] evArr = InputEventBuilder.buildEvents(codes[0], codes[2], codes[3], request.action);

        // A batch is always returned, with motion events and no key event.
        return new InputEventBatch(12, evArr, null);
    }
}
