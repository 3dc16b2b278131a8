/*
 * Runs cursor work on the thread whose Looper was current when the handler was built, chosen by
 * message code: 1 pushes the owner's layoutParams to the window manager and then replays its
 * pendingAction, 2 replays a click carried in msg.obj, 3 and 4 show and hide the overlay.
 * MouseCursor posts codes 1, 3 and 4 and owns the cursorView, layoutParams and pendingAction that
 * code 1 reads and resets. Each synthesized event goes to an activity's dispatchTouchEvent when
 * AppConfig.touchMode is TOUCH_OFF, and to GlobalData.eventInjector otherwise.
 */
package com.talsavia.ptsdk.core.input;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import com.talsavia.ptsdk.core.AppConfig;
import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.utils.DebugLog;

class CursorHandler extends Handler{
    private Activity activity;
    final MouseCursor owner;

    /**
     * super() with no Looper argument binds the handler to the calling thread's Looper; the thread
     * must have one, or construction throws.
     */
    public CursorHandler(MouseCursor owner, Activity activity) {
        super();
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {

            // click
            case 2:
                // msg.obj must hold a MotionEvent; only its raw coordinates, truncated to int, and
                // its action are copied into a newly built event.
                MotionEvent event = (MotionEvent)msg.obj;
                DebugLog.logInfo("MouseController", "Mouse Click:" + event.getRawX() + "," + event.getRawY() + "," + event.getAction());
                // With touch off, the event goes straight to the activity. Otherwise it is
                // injected through eventInjector.
                if (AppConfig.touchMode == AppConfig.TOUCH_OFF) {
                    activity.dispatchTouchEvent(InputEventBuilder.createMotionEvent((int)event.getRawX(), (int)event.getRawY(), event.getAction()));
                }else{
                    GlobalData.eventInjector.injectMotionEvent(InputEventBuilder.createMotionEvent((int) event.getRawX(), (int) event.getRawY(), event.getAction()));
                }
                break;
            // show
            case 3:
                owner.show();
                break;
            // hide
            case 4:
                owner.hide();
                break;
            // update position
            case 1:
                try{
                    // A failing updateViewLayout is only printed, and the event replay below still
                    // runs.
                    owner.windowManager.updateViewLayout(owner.cursorView, owner.layoutParams);
                }catch(Exception e){
                    e.printStackTrace();
                }

                // While a press is held, each position update becomes a move event at the new
                // cursor position, so the held touch follows the cursor.
                if (owner.pendingAction == MotionEvent.ACTION_DOWN) {
                    MotionEvent moveEvent = InputEventBuilder.createMotionEvent(owner.layoutParams.x, owner.layoutParams.y, MotionEvent.ACTION_MOVE);
                    if (AppConfig.touchMode == AppConfig.TOUCH_OFF) {
                        // Unlike the click case, this path dispatches to
                        // GlobalData.currentActivity rather than the activity given at
                        // construction.
                        GlobalData.currentActivity.dispatchTouchEvent(moveEvent);
                    }else{
                        GlobalData.eventInjector.injectMotionEvent(moveEvent);
                    }
                }else if (owner.pendingAction == MotionEvent.ACTION_UP) {
                    // A pending up is sent once at the new position; pendingAction then becomes
                    // -1, so later updates send nothing until MouseCursor.buildEvents sets a new
                    // action.
                    MotionEvent upEvent = InputEventBuilder.createMotionEvent(owner.layoutParams.x, owner.layoutParams.y, MotionEvent.ACTION_UP);
                    if (AppConfig.touchMode == AppConfig.TOUCH_OFF) {
                        GlobalData.currentActivity.dispatchTouchEvent(upEvent);
                    }else{
                        GlobalData.eventInjector.injectMotionEvent(upEvent);
                    }
                    owner.pendingAction = -1;
                }
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
