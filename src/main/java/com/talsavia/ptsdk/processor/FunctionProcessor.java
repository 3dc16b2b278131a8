package com.talsavia.ptsdk.processor;

import android.view.MotionEvent;
import android.widget.Toast;

import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.input.MouseCursor;
import com.talsavia.ptsdk.core.state.ControlEvent;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.utils.DebugLog;

public class FunctionProcessor extends BaseProcessor {
    private static FunctionProcessor instance = null;
    private ResetTask resetTask;
    private MouseCursor mouseController;

    private FunctionProcessor() {
        resetTask = new ResetTask(this);
        mouseController = MouseCursor.getInstance();
    }

    private void toggleRotation() {
        ControlEvent event = request;
        if (GlobalData.displayHelper.isRotationLocked()) {
            // While locked, x 0 keeps the lock and any other x releases it.
            if (event.x == 0) {
                GlobalData.displayHelper.setRotationLocked(true);
            } else {
                GlobalData.displayHelper.setRotationLocked(false);
            }
        } else if (event.x == 0) {
            // While unlocked, only x 0 acts, locking in portrait and unlocking in landscape.
            if (GlobalData.displayHelper.isLandscape()) {
                GlobalData.displayHelper.setRotationLocked(false);
            } else {
                GlobalData.displayHelper.setRotationLocked(true);
            }
        }
    }

    private void toggleMouse() {
        EventMapper mapper = EventMapper.getInstance();
        // Menu state 1 means the mouse is on, so this branch turns it off.
        if (mapper.getMenuState() == 1) {
            mapper.setMenuKeysEnabled(false);
            // The offset is zeroed on both paths so the cursor does not keep drifting from a stale
            // stick value.
            MouseProcessor.getInstance().setOffset(0, 0);
            mouseController.hide();
            Toast.makeText(GlobalData.currentActivity, "*** 鼠标已禁用 ***", Toast.LENGTH_SHORT).show();
        } else {
            mouseController.show();
            mapper.setMenuKeysEnabled(true);
            MouseProcessor.getInstance().setOffset(0, 0);
            Toast.makeText(GlobalData.currentActivity, "*** 鼠标已启用 ***", Toast.LENGTH_SHORT).show();
        }
    }

    private InputEventBatch buildEvents(int x) {
        MotionEvent[] events = mouseController.buildEvents(x);
        return new InputEventBatch(12, events, null);
    }

    public static FunctionProcessor getInstance() {
        if (instance == null) {
            instance = new FunctionProcessor();
        }
        return instance;
    }

    @Override
    public InputEventBatch process() {
        InputEventBatch result = null;

        // Only type 1 requests are handled; any other type returns null with no side effects.
        if (request.type == 1) {
            int x = request.x;
            // codes[2] picks the function: 1 toggles the mouse, 2 emits cursor events, 3 resets, 4
            // changes rotation lock.
            int functionId = codes[2];
            DebugLog.logInfo("FunctionProcessor", "Process Function, scr=" + codes[0] + ", dst=" + codes[1] + ", FunctionID=" + codes[2]);
            switch (functionId) {
                case 1:
                    // The toggle fires only when x is 0, so each press flips the mouse once, not
                    // on both edges.
                    if (x == 0) {
                        toggleMouse();
                    }
                    break;
                case 2:
                    result = buildEvents(x);
                    break;
                case 3:
                    resetIfIdle();
                    break;
                case 4:
                    toggleRotation();
                    break;
            }
        }
        return result;
    }

    /**
     * Same as resetIfIdle but takes x from the caller instead of the current request.
     */
    public void resetAfterDelay(int x) {
        if (!GlobalData.displayHelper.isShowing() && x == 0) {
            ResetTask task = new ResetTask(this);
            task.pending = true;
            task.run();
        }
    }

    public void resetIfIdle() {
        // The reset runs synchronously on the calling thread, including its 300 ms sleep.
        if (!GlobalData.displayHelper.isShowing() && request.x == 0) {
            ResetTask task = new ResetTask(this);
            task.pending = true;
            task.run();
        }
    }
}
