/*
 * Turns physical key events into mapped actions. A key is resolved to a mapping key, the matching
 * MappingEntry's processor is loaded with the entry's values and a ControlEvent, and the batch it
 * produces is sent through redispatchEvent. Remote-controller keys are first collapsed onto BACK
 * or BUTTON_A and then go through the same lookup. MENU and volume keys are only classified here
 * for the caller.
 */
package com.talsavia.ptsdk.input.dispatch;

import android.view.KeyEvent;

import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.MappingEntry;
import com.talsavia.ptsdk.core.input.ControllerProfile;
import com.talsavia.ptsdk.processor.BaseProcessor;
import com.talsavia.ptsdk.processor.FunctionProcessor;
import com.talsavia.ptsdk.core.state.ControlEvent;
import com.talsavia.ptsdk.core.state.InputEventBatch;
import com.talsavia.ptsdk.utils.DebugLog;

public class KeyEventTranslator extends BaseEventTranslator {
    private EventMapper keyMapManager;
    public KeyEventTranslator() {
        super();
        keyMapManager = EventMapper.getInstance();
    }

    /**
     * Returns true whether or not the key had a mapping, so callers treat every key passed in as
     * consumed. A result of -1 from mapKeyEvent means there is no mapping, and nothing is
     * dispatched.
     */
    public boolean translateKeyEvent(ControllerProfile device, KeyEvent keyEvent) {
        boolean ret = true;

        DebugLog.logInfo("KeyEventTranslator", "Start to translate key event: "
                + keyEvent.getKeyCode() + ", event=" + keyEvent.getAction());

        int mapKey = keyMapper.mapKeyEvent(keyEvent);

        if (mapKey != -1) {
            MappingEntry entry = keyMapManager.getEntry(mapKey);
            if (entry != null) {
                BaseProcessor processor = entry.processor;
                // process() takes no arguments, so its input is set on the processor's codes and
                // request fields just before the call.
                processor.codes = entry.values;
                entry.processor.request = ControlEvent.ofKey(mapKey, keyEvent.getAction(), keyEvent.getEventTime());

                InputEventBatch out = processor.process();

                redispatchEvent(out);
            }
        }

        return ret;
    }

    /**
     * Returns true for MENU on both down and up, so both are consumed. Only the down event
     * triggers the FunctionProcessor reset, with zero delay.
     */
    public boolean handleMenuKey(KeyEvent keyEvent) {
        boolean ret = false;
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU) {   // MENU键事件由插件消费
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                FunctionProcessor.getInstance().resetAfterDelay(0);
            }

            ret = true;
        }

        return ret;
    }

    public boolean isVolumeKey(KeyEvent event) {
        boolean ret = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN ||
                event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE ||
                event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP)
            ret = true;
        return ret;
    }

    /**
     * Example: KEYCODE_ESCAPE uses the BACK entry, while DPAD_UP or any other key uses the
     * BUTTON_A entry. Returns true even when that entry is missing.
     */
    public boolean translateRemoteKeyEvent(KeyEvent keyEvent) {
        boolean ret = true;

        DebugLog.logInfo("KeyEventTranslator", "Start to translate " +
                "RemoteController key event: "
                + keyEvent.getKeyCode() + ", event=" + keyEvent.getAction());

        int mapKey = KeyEvent.KEYCODE_BACK;
        if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK &&
                keyEvent.getKeyCode() != KeyEvent.KEYCODE_ESCAPE)            // Back和ESC都视为返回键，其余按键映射为A键
        {
            mapKey = KeyEvent.KEYCODE_BUTTON_A;
        }

        MappingEntry entry = keyMapManager.getEntry(mapKey);

        if (entry != null) {
            BaseProcessor processor = entry.processor;
            processor.codes = entry.values;
            entry.processor.request = ControlEvent.ofKey(mapKey, keyEvent.getAction(), keyEvent.getEventTime());

            InputEventBatch out = processor.process();

            redispatchEvent(out);
        }

        return ret;
    }
}
