/*
 * Builds an update prompt for keypad or gamepad use: a message plus confirm and cancel text
 * buttons, one of which is highlighted as focused. Clicks reach the UpdateActionListener through
 * DialogOkListener and DialogCancelListener, which read the package-visible listener field. Key
 * input goes through dispatchKeyEvent, where left or right swaps the focus and an enter, centre or
 * gamepad button press fires the callback for the focused button.
 */
package com.talsavia.ptsdk.download;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.utils.DebugLog;

public class UpdateDialogView extends RelativeLayout {

	private Context context;

	/**
	 * Package-private so the click listeners can read it. When it is null, clicks and key presses
	 * do nothing.
	 */
	UpdateActionListener listener;

	/**
	 * Once initViews has run, focusedButton always refers to either confirmButton or cancelButton.
	 */
	private TextView messageView, confirmButton, cancelButton, focusedButton;

	private Handler handler;

	public UpdateDialogView(Context context, Handler handler, UpdateActionListener listener) {
		super(context);
		this.context = context;
		this.handler = handler;
		this.listener = listener;
		initViews();
	}

	/**
	 * Switches focus to the other button, resets both buttons to black text on white, then paints
	 * the newly focused one purple with white text. Resetting first ensures only one button stays
	 * highlighted.
	 */
	private void toggleFocus() {
		focusedButton = (focusedButton == confirmButton ? cancelButton : confirmButton);
		confirmButton.setBackgroundColor(Color.WHITE);
		confirmButton.setTextColor(Color.BLACK);
		cancelButton.setBackgroundColor(Color.WHITE);
		cancelButton.setTextColor(Color.BLACK);
		focusedButton.setBackgroundColor(0xFF6C11A6);
		focusedButton.setTextColor(Color.WHITE);
	}

	/**
	 * Runs from the constructor and must run before toggleFocus or dispatchKeyEvent, since both
	 * dereference the buttons it creates.
	 */
	public void initViews() {
		messageView = new TextView(context);
		confirmButton = new TextView(context);
		cancelButton = new TextView(context);
		this.setBackgroundColor(0xcccccccc);

		messageView.setText("检测到新版本，是否下载更新？");
		messageView.setTextSize(26);
		messageView.setTextColor(Color.BLACK);
		confirmButton.setText("更 新");
		confirmButton.setTextSize(24);

		confirmButton.setPadding(30, 10, 30, 10);
		confirmButton.setWidth(200);
		confirmButton.setGravity(Gravity.CENTER);
		confirmButton.setTextColor(Color.BLACK);
		confirmButton.setOnClickListener(new DialogOkListener(this));
		cancelButton.setText("放 弃");
		cancelButton.setTextSize(24);
		cancelButton.setPadding(30, 10, 30, 10);
		cancelButton.setWidth(200);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextColor(Color.BLACK);
		cancelButton.setOnClickListener(new DialogCancelListener(this));

		// 设置相关位置
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		messageView.setLayoutParams(params);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		// Margins are in pixels; the 180 top margin places the horizontally centred message well
		// below the top edge.
		params.setMargins(30, 180, 30, 0);
		this.addView(messageView, params);

		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		confirmButton.setLayoutParams(params);
		cancelButton.setLayoutParams(params);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(100, 50, 0, 20);
		// Confirm sits at the bottom left, 100 px in from the edge; cancel mirrors it at the
		// bottom right.
		this.addView(confirmButton, params);
		params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		params.setMargins(0, 50, 100, 20);
		this.addView(cancelButton, params);

		// 设置默认焦点
		focusedButton = this.cancelButton;
		// Focus starts on cancel and toggleFocus moves it to confirm, so the dialog opens with
		// confirm highlighted.
		toggleFocus();

	}

	/**
	 * Returns true for every event, so no key reaches the parent or default handling; back and
	 * escape are swallowed rather than closing anything.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		int action = event.getAction();
		int keyCode = event.getKeyCode();

		DebugLog.logInfo("CheckerView", "dispatchKeyEvent: " + keyCode);

		// Only ACTION_DOWN is examined; key up and any other action go straight to the return.
		switch (action) {
		case KeyEvent.ACTION_DOWN: {

			switch (keyCode) {

			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				break;

			// With only two buttons, both directions just toggle. Repeat count is not checked
			// here, so holding a key toggles again on each repeat.
			case KeyEvent.KEYCODE_DPAD_RIGHT:// 右键
			case KeyEvent.KEYCODE_DPAD_LEFT: {// 左键
				toggleFocus();
				break;
			}

			// The range checks accept every keycode from BUTTON_A to BUTTON_MODE and from BUTTON_1
			// to BUTTON_16; any other key is ignored.
			default: {
				// 确定键及手柄按键触发当前焦点按钮
				if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER
						|| (keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE)
						|| ((keyCode >= KeyEvent.KEYCODE_BUTTON_1 && keyCode <= KeyEvent.KEYCODE_BUTTON_16))) && listener != null
						&& event.getRepeatCount() == 0) {
					// Acts only on the first key down, so one press fires one callback; repeats and
					// key up are consumed without action.
					if (this.focusedButton == cancelButton)
						listener.onCancel();
					else {
						if (focusedButton == confirmButton) {
							listener.onConfirm();
						}
					}
					break;
				}
			}

			}

		}
		}

		return true;

	}
}
