/*
 * Draws a pointer image as a non-focusable, non-touchable overlay window and moves it by offsets
 * clamped to the screen. attach must run first, on a thread with a Looper: it creates the
 * CursorHandler, the view and layoutParams, and centres the cursor. Position, show and hide
 * changes reach the window through handler messages 1, 3 and 4. buildEvents stores an action in
 * pendingAction: after a down, every position update sends a move at the new position; after an
 * up, the next update sends one up.
 */
package com.talsavia.ptsdk.core.input;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import com.talsavia.ptsdk.core.InputEventBuilder;
import com.talsavia.ptsdk.input.dispatch.EventInjector;
import com.talsavia.ptsdk.utils.ResourceUtils;

public class MouseCursor {
    private static MouseCursor instance = null;
    /**
     * Package-private so CursorHandler can apply layoutParams to this view through windowManager.
     */
    ImageView cursorView;
    WindowManager.LayoutParams layoutParams;
    WindowManager windowManager;
    private boolean enabled = true;
    private boolean shown;
    private int screenWidth;
    private int screenHeight;
    /**
     * Right-edge inset: x is clamped to screenWidth - 30, while y uses a fixed 5.
     */
    private static int edgeMargin = 30;
    /**
     * Read and reset by CursorHandler, where -1 means nothing to replay. Because it starts as
     * ACTION_UP, the first position update sends one up event.
     */
    int pendingAction = MotionEvent.ACTION_UP;

    private CursorHandler handler;

    private MouseCursor(){

    }

    public static MouseCursor getInstance(){
        if (instance == null){
            instance = new MouseCursor();
        }
        return instance;
    }

    // injects a touch down/up pair at (4000, 4000)
    public static void tapOffScreen(){
        // Always injects through EventInjector.getInstance(), without the touch-mode choice
        // CursorHandler makes.
        MotionEvent downEvent = InputEventBuilder.createMotionEvent(4000, 4000, MotionEvent.ACTION_DOWN);
        EventInjector.getInstance().injectMotionEvent(downEvent);
        MotionEvent upEvent = InputEventBuilder.createMotionEvent(4000, 4000, MotionEvent.ACTION_UP);
        EventInjector.getInstance().injectMotionEvent(upEvent);
    }

    /**
     * Does nothing while hidden. Example on a 1080-wide screen: x 1040 plus offset 20 gives 1060,
     * which is above 1050, so x becomes 1050; a y below 0 becomes 0. The window is updated later,
     * on the handler thread, through message 1.
     */
    public void moveCursor(int xOffset, int yOffset){
        if (!shown) {
            return;
        }

        int newX = layoutParams.x + xOffset;
        int newY = layoutParams.y + yOffset;

        if (newX < 0) {
            layoutParams.x = 0;
        } else if (newX > screenWidth - edgeMargin) {
            layoutParams.x = screenWidth - edgeMargin;
        } else {
            layoutParams.x = newX;
        }

        if (newY < 0) {
            layoutParams.y = 0;
        } else if (newY > screenHeight - 5) {
            layoutParams.y = screenHeight - 5;
        } else {
            layoutParams.y = newY;
        }

        handler.sendEmptyMessage(1);
    }


    /**
     * Only the first call does anything, since later calls find cursorView set; the handler's
     * activity and the screen size come from that call.
     */
    public void attach(Activity context){
        if (cursorView == null) {
            handler = new CursorHandler(this, context);
            windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);

            cursorView = new ImageView(context);
            cursorView.setImageBitmap(ResourceUtils.loadBitmap(context, "i/a.p"));
            WindowManager.LayoutParams menuLayoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            cursorView.setLayoutParams(menuLayoutParams);
            cursorView.setFocusable(false);
            cursorView.setFocusableInTouchMode(false);

            // FLAG_NOT_TOUCHABLE lets touches pass through the cursor to the windows beneath it.
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.RGBA_8888);

            // LEFT|TOP gravity makes x and y the offset of the image's top-left corner from the
            // screen's top-left.
            this.layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
            this.shown = false;

            //获取屏幕宽和高
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            screenWidth = dm.widthPixels;
            screenHeight = dm.heightPixels;

            //定位鼠标初始位置
            layoutParams.x = screenWidth / 2;
            layoutParams.y = screenHeight / 2;
        }
    }

    /**
     * Nothing in this class reads enabled except isEnabled; moveCursor and show ignore it.
     */
    public void setEnabled(boolean enabled){
        this.enabled = enabled;
    }

    public MotionEvent[] buildEvents(int action){
        pendingAction = action;
        // The event is built at the current cursor position, and action becomes the one that the
        // next position update follows.
        return InputEventBuilder.buildEvents(242, layoutParams.x, layoutParams.y, pendingAction);
    }


    /**
     * The shown flag keeps removeView paired with addView, so repeated calls remove the view at
     * most once.
     */
    public void hide() {
        if (shown) {
            windowManager.removeView(cursorView);
        }
        shown = false;
    }

    /**
     * Posts message 3 so show() runs on the handler's thread.
     */
    public void requestShow() {
        handler.sendEmptyMessage(3);
    }

    public void requestHide() {
        handler.sendEmptyMessage(4);

    }

    /**
     * Adds the view at most once, however often it is called.
     */
    public void show() {
        if (!shown) {
            windowManager.addView(cursorView, layoutParams);
        }
        shown = true;
    }

    public boolean isShown(){
        return shown;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
