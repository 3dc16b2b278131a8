/*
 * Turns stick deflection into a mouse movement offset that is written into a ControlState supplied
 * from outside, not into the returned batch. For request types 2 and 3, each axis with magnitude
 * under 0.15 counts as zero and is otherwise scaled by 20 and truncated, then stored with
 * setState.
 */
package com.talsavia.ptsdk.processor;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.state.ControlState;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.utils.DebugLog;

public class MouseProcessor extends BaseProcessor {
    private static MouseProcessor instance = null;

    /**
     * Only written by this class, through setState and setOffset.
     */
    private ControlState mouseState;

    public static MouseProcessor getInstance() {
        if (instance == null) {
            instance = new MouseProcessor();
        }
        return instance;
    }

    @Override
    public InputEventBatch process() {
        DebugLog.logInfo("MouseProcessor", "Process Mouse, scrGPCode=" + codes[0] + ", dstGPCode=" + codes[1] + ", xOffset=" + request.dx + ", yOffset=" + request.dy);
        if (request.type == 2 || request.type == 3) {
            int xOffset;
            if (Math.abs(request.dx) < 0.15f) {
                xOffset = 0;
            } else {
                // Example: dx 0.5 gives 10, and dx -0.37 gives -7 because the int cast truncates
                // toward zero.
                xOffset = (int) (request.dx * 20);
            }

            int yOffset;
            if (Math.abs(request.dy) < 0.15f) {
                yOffset = 0;
            } else {
                yOffset = (int) (request.dy * 20);
            }
            mouseState.setState(1, xOffset, yOffset);
        }
        // Every request type gets this empty batch; other types leave the state unchanged.
        return new InputEventBatch(3, (MotionEvent) null, (KeyEvent) null);
    }

    /**
     * setMouseState must be called before this or process, because mouseState starts null.
     */
    public void setOffset(int x, int y) {
        mouseState.x2 = x;
        mouseState.y2 = y;
    }

    public void setMouseState(ControlState state) {
        mouseState = state;
    }
}
