/*
 * Turns function mappings into side effects or touch events, chosen by the function ID in
 * codes[2]. process acts only when request.type is 1. ID 1 flips the mouse mode on key down. ID 2
 * returns the shared cursor's motion events as a batch. ID 3 runs a ResetTask that toggles the
 * menu when the menu is hidden. ID 4 updates the rotation lock. Other IDs, and any other request
 * type, return null. The class is a lazily created singleton that holds the shared MouseCursor and
 * works through GlobalData.menuController and the EventMapper singleton.
 */
package com.talsavia.ptsdk.processor;

import android.view.KeyEvent;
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
    private MouseCursor mouseCursor;

    private FunctionProcessor() {
        resetTask = new ResetTask(this);
        mouseCursor = MouseCursor.getInstance();
    }

    /**
     * Reads the action from the current request, so request must be set before process reaches
     * this.
     */
    private void toggleRotation() {
        ControlEvent event = request;
        if (GlobalData.menuController.isRotationLocked()) {
            // While locked, a key down keeps the lock and any other action releases it.
            if (event.action == KeyEvent.ACTION_DOWN) {
                GlobalData.menuController.setRotationLocked(true);
            } else {
                GlobalData.menuController.setRotationLocked(false);
            }
        } else if (event.action == KeyEvent.ACTION_DOWN) {
            // While unlocked, only a key down acts, locking in portrait and unlocking in landscape.
            if (GlobalData.menuController.isLandscape()) {
                GlobalData.menuController.setRotationLocked(false);
            } else {
                GlobalData.menuController.setRotationLocked(true);
            }
        }
    }

    private void toggleMouse() {
        // Whether the mouse is on is read from the mapper, not kept here, so this toggle and other
        // users of EventMapper see the same mode.
        EventMapper mapper = EventMapper.getInstance();
        // Mouse state 1 means the mouse is on, so this branch turns it off.
        if (mapper.getMouseState() == 1) {
            mapper.setMouseEnabled(false);
            // Both branches zero the offset in MouseProcessor's state after changing the mode.
            MouseProcessor.getInstance().setOffset(0, 0);
            mouseCursor.hide();
            Toast.makeText(GlobalData.currentActivity, "*** 鼠标已禁用 ***", Toast.LENGTH_SHORT).show();
        } else {
            mouseCursor.show();
            mapper.setMouseEnabled(true);
            MouseProcessor.getInstance().setOffset(0, 0);
            Toast.makeText(GlobalData.currentActivity, "*** 鼠标已启用 ***", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The request's action is forwarded unchanged, and the cursor builds the events; the batch
     * carries motion events and no key event.
     */
    private InputEventBatch buildEvents(int action) {
        MotionEvent[] events = mouseCursor.buildEvents(action);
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

        // Requests of any other type return null without logging or side effects.
        if (request.type == 1) {
            int action = request.action;
            // Only codes[2] steers the switch; codes[0] and codes[1] are just logged.
            int functionId = codes[2];
            DebugLog.logInfo("FunctionProcessor", "Process Function, scr=" + codes[0] + ", dst=" + codes[1] + ", FunctionID=" + codes[2]);
            switch (functionId) {
                case 1:
                    // The toggle fires only on key down, so each press flips the mouse once, not
                    // on both edges.
                    if (action == KeyEvent.ACTION_DOWN) {
                        toggleMouse();
                    }
                    break;
                case 2:
                    // Unlike the mouse toggle, this forwards every action, so both press and
                    // release produce events.
                    result = buildEvents(action);
                    break;
                case 3:
                    // Reads its action from request, so it only starts a reset on a key down.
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
     * Same as resetIfIdle but takes the action from the caller instead of the current request.
     */
    public void resetAfterDelay(int action) {
        if (!GlobalData.menuController.isShowing() && action == KeyEvent.ACTION_DOWN) {
            // pending must be set before run, because run does nothing while it is false.
            ResetTask task = new ResetTask(this);
            task.pending = true;
            // The task runs inline, so this call blocks for the task's 300 ms pause before the
            // menu toggles.
            task.run();
        }
    }

    public void resetIfIdle() {
        // A key down with the menu already showing, or any other action, does nothing.
        if (!GlobalData.menuController.isShowing() && request.action == KeyEvent.ACTION_DOWN) {
            ResetTask task = new ResetTask(this);
            task.pending = true;
            task.run();
        }
    }
}
