/*
 * Turns a gamepad button into a single key event on the mapped key, returned in a type 1 batch
 * with no motion events. Nothing is kept between calls apart from the codes and request the caller
 * sets.
 */
package com.talsavia.ptsdk.processor;

import android.view.KeyEvent;

import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.utils.DebugLog;

public class KeyProcessor extends BaseProcessor {
    private static KeyProcessor instance = null;

    private KeyProcessor() {
    }

    public static KeyProcessor getInstance() {
        if (instance == null) {
            instance = new KeyProcessor();
        }
        return instance;
    }

    @Override
    public InputEventBatch process() {
        DebugLog.logInfo("KeyProcessor", "Process Key, scrGPCode=" + codes[0] + ", dstGPCode=" + codes[1] + ", toKey=" + codes[2]);
        // codes[2] is the target key code; request.action is passed through as the key action.
        KeyEvent event = InputEventBuilder.createKeyEvent(codes[2], request.action);
        return new InputEventBatch(1, null, event);
    }
}
