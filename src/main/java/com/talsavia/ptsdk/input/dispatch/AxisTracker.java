/*
 * Reads eight gamepad axes from a MotionEvent through the owner's key mapper, keeps their last
 * reported values, and turns changes into numeric codes for the owning MotionEventTranslator. HAT
 * and stick movement larger than a 0.06 step is returned as codes 240, 241 and 242. Trigger
 * presses are not returned; they are sent straight to owner.dispatchKey as 243 and 244. The public
 * axes array holds the latest raw readings, and MotionEventTranslator reads it back after
 * toKeyCodes, so toKeyCodes must run first for each event.
 */
package com.talsavia.ptsdk.input.dispatch;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 按键映射事件追踪器,可以根据MotionEvent,生成相应的按键事件的KeyCode
 */
class AxisTracker {
    /**
     * Latest raw readings by slot: 0-1 HAT x/y, 2-3 left stick x/y, 4-5 Z and RZ (the right
     * stick), 6-7 left and right trigger. Every slot is refreshed on each toKeyCodes call, whether
     * or not it counts as a change.
     */
    public final float[] axes;

    /**
     * Value last accepted as a change. An axis updates it only after moving more than 0.06 away
     * from it, so slow drift builds up until it crosses that step.
     */
    private float lastX;
    private float lastY;

    private float lastRx;
    private float lastRy;

    private float lastHatX;
    private float lastHatY;

    /**
     * Kept as KeyEvent.ACTION_UP or ACTION_DOWN so the state can be passed directly as the action
     * to dispatchKey.
     */
    private int leftTriggerState;
    private int rightTriggerState;

    final MotionEventTranslator owner;

    AxisTracker(MotionEventTranslator owner) {
        this.owner = owner;

        leftTriggerState = KeyEvent.ACTION_UP;
        rightTriggerState = KeyEvent.ACTION_UP;

        lastX = 0;
        lastY = 0;

        lastRx = 0;
        lastRy = 0;

        lastHatX = 0;
        lastHatY = 0;

        axes = new float[8];
    }

    /**
     * Returns a length-5 array holding, in this order, 241 if the left stick changed, 242 if the
     * right stick changed and 240 if the HAT changed, so count never exceeds 3 and unused slots
     * stay 0. Returns null when none of them changed. For example, with lastX at 0, a reading of
     * 0.05 adds nothing, while 0.1 adds 241 and stores 0.1.
     */
    public int[] toKeyCodes(MotionEvent event) {
        boolean updated = false;
        int count = 0;
        int[] ret = new int[5];
        // The axis actually read is whatever mapAxis returns for this device id, not necessarily
        // the standard axis named here.
        axes[2] = event.getAxisValue(owner.keyMapper.mapAxis(event.getDeviceId(),
                MotionEvent.AXIS_X));
        axes[3] = event.getAxisValue(owner.keyMapper.mapAxis(event.getDeviceId(),
                MotionEvent.AXIS_Y));

        axes[4] = event.getAxisValue(owner.keyMapper.mapAxis(event.getDeviceId(),
                MotionEvent.AXIS_Z));

        axes[5] = event.getAxisValue(owner.keyMapper.mapAxis(event.getDeviceId(),
                MotionEvent.AXIS_RZ));

        axes[6] = event.getAxisValue(owner.keyMapper.mapAxis(event.getDeviceId(),
                MotionEvent.AXIS_LTRIGGER));
        axes[7] = event.getAxisValue(owner.keyMapper.mapAxis(event.getDeviceId(),
                MotionEvent.AXIS_RTRIGGER));

        axes[0] = event.getAxisValue(owner.keyMapper.mapAxis(event.getDeviceId(),
                MotionEvent.AXIS_HAT_X));
        axes[1] = event.getAxisValue(owner.keyMapper.mapAxis(event.getDeviceId(),
                MotionEvent.AXIS_HAT_Y));

        // 左摇杆
        if (Math.abs(axes[2] - lastX) > 0.06f) {
            updated = true;
            lastX = axes[2];
        }

        if (Math.abs(axes[3] - lastY) > 0.06f) {
            updated = true;
            lastY = axes[3];
        }

        // Movement on either left-stick axis yields a single 241 code. Clearing updated lets the
        // right stick be judged on its own.
        if (updated) {
            ret[count++] = 241;
            updated = false;
        }

        // 右摇杆
        if (Math.abs(axes[4] - lastRx) > 0.06f) {
            updated = true;
            lastRx = axes[4];
        }

        if (Math.abs(axes[5] - lastRy) > 0.06f) {
            updated = true;
            lastRy = axes[5];
        }

        if (updated) {
            ret[count++] = 242;
            updated = false;
        }

        // 扳机键按下/松开，带滞回
        if (axes[6] > 0.7f && leftTriggerState == KeyEvent.ACTION_UP) {
            updated = true;
            leftTriggerState = KeyEvent.ACTION_DOWN;
        } else if (axes[6] < 0.4f && leftTriggerState == KeyEvent.ACTION_DOWN) {
            updated = true;
            leftTriggerState = KeyEvent.ACTION_UP;
        }
        // Trigger transitions are dispatched here, during toKeyCodes, so they reach their mapping
        // before the caller handles any stick codes.
        if (updated) {
            owner.dispatchKey(243, leftTriggerState);
            updated = false;
        }

        if (axes[7] > 0.7f && rightTriggerState == KeyEvent.ACTION_UP) {
            updated = true;
            rightTriggerState = KeyEvent.ACTION_DOWN;
        } else if (axes[7] < 0.4f && rightTriggerState == KeyEvent.ACTION_DOWN) {
            updated = true;
            rightTriggerState = KeyEvent.ACTION_UP;
        }
        if (updated) {
            owner.dispatchKey(244, rightTriggerState);
            updated = false;
        }

        // 方向键(HAT)
        if (Math.abs(axes[0] - lastHatX) > 0.06f)  {
            updated = true;
            lastHatX = axes[0];
        }

        if (Math.abs(axes[1] - lastHatY) > 0.06f)  {
            updated = true;
            lastHatY = axes[1];
        }

        if (updated) {
            ret[count++] = 240;
        }

        // Returning null lets translateMotionEvent skip all stick handling. Callers still walk all
        // five slots, and the zero slots fall through as unmatched codes.
        return count == 0 ? null : ret;
    }
}
