/*
 * A download-progress panel built in code as a RelativeLayout: a title, a coloured bar whose width
 * follows the progress, a percent label at the right of the bar, a size label under it and a
 * button at the bottom. The constructor builds every child through initViews, after which the
 * caller pushes figures through updateProgress. setLargeText swaps the layout for just the title
 * and the button. dispatchKeyEvent keeps most keys inside this view and turns confirm-style keys
 * into calls on the OnConfirmListener.
 */
package com.talsavia.ptsdk.download;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talsavia.ptsdk.utils.DebugLog;

public class DownloadProgressView extends RelativeLayout {
	/**
	 * Called on confirm keys and gamepad buttons; it may be null, and each call site checks for
	 * that first.
	 */
	OnConfirmListener callback;

	private Context context;
	private TextView progressBar;
	private TextView titleText;
	private TextView percentText;
	private TextView sizeText;
	private TextView cancelButton;

	public DownloadProgressView(Context context, Handler handler,
			OnConfirmListener callback) {
		super(context);
		this.context = context;
		this.callback = callback;
		initViews();
	}

	public void initViews() {
		// The BELOW rules further down refer to ids 1 (title) and 2 (bar), so these two must keep
		// their ids.
		titleText = new TextView(context);
		titleText.setId(1);
		progressBar = new TextView(context);
		progressBar.setId(2);
		sizeText = new TextView(context);
		sizeText.setId(3);
		percentText = new TextView(context);
		percentText.setId(4);
		cancelButton = new TextView(context);
		cancelButton.setId(5);

		this.setBackgroundColor(0xcccccccc);

		titleText.setText("正在下载更新...");
		titleText.setTextSize(26);
		titleText.setTextColor(Color.BLACK);

		progressBar.setBackgroundColor(0xff6c11a6);
		progressBar.setHeight(50);

		percentText.setText("0%");
		percentText.setHeight(50);
		percentText.setTextSize(20);
		percentText.setGravity(Gravity.CENTER_VERTICAL);
		percentText.setTextColor(Color.BLACK);

		sizeText.setText("-- / --");
		sizeText.setTextSize(20);
		sizeText.setTextColor(Color.BLACK);

		cancelButton.setText("取 消");
		cancelButton.setTextSize(24);
		cancelButton.setTextColor(Color.WHITE);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setWidth(420);
		cancelButton.setBackgroundColor(0xff6c11a6);
		cancelButton.setPadding(30, 10, 30, 10);

		// The listener receives this view, so a click can reach the panel that owns the button.
		cancelButton.setOnClickListener(new UpdateOkListener(this));

		RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleTextLayoutParams.setMargins(30, 120, 30, 0);
		titleTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(titleText, titleTextLayoutParams);

		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The bar sits under the title; the 30 px left and right margins are the 60 px that
		// updateProgress subtracts from the width.
		progressBarLayoutParams.addRule(RelativeLayout.BELOW, 1);
		progressBarLayoutParams.setMargins(30, 30, 30, 20);
		addView(progressBar, progressBarLayoutParams);

		RelativeLayout.LayoutParams percentLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, 50);
		// The label has the same BELOW rule and top margin as the bar but is aligned right, so it
		// sits at the right end of the bar's row.
		percentLayoutParams.addRule(RelativeLayout.BELOW, 1);
		percentLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
		percentLayoutParams.setMargins(30, 30, 30, 20);
		addView(percentText, percentLayoutParams);

		RelativeLayout.LayoutParams sizeLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Sits under the bar, whatever width the bar has at the time.
		sizeLayoutParams.addRule(RelativeLayout.BELOW, 2);
		sizeLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(sizeText, sizeLayoutParams);

		RelativeLayout.LayoutParams confirmLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		confirmLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		confirmLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		confirmLayoutParams.setMargins(0, 20, 0, 20);
		addView(cancelButton, confirmLayoutParams);

	}

	public void updateProgress(long progress, long total) {
		// Rounds to one decimal: 512 of 2048 gives 0.25 * 1000 = 250, which becomes 25.0. With a
		// total and progress of 0 the ratio is NaN and Math.round returns 0, so the label shows
		// 0.0%.
		float percent = Math.round((float) progress / total * 1000f) / 10f;
		percentText.setText(String.valueOf(percent) + "%");
		// Switches to MB labels above 1,024,000 bytes.
		if (total > (1000 * 1024)) {
			// The long divisions truncate before Math.round sees the value, so the figure is cut
			// down rather than rounded: 2,567,000 / 100 / 1000 = 25, shown as 2.5MB.
			float p = Math.round(progress / 100 / 1000) / 10f;
			float t = Math.round(total / 100 / 1000) / 10f;
			sizeText.setText(String.valueOf(p) + "MB/" + String.valueOf(t)
					+ "MB");
		} else {
			// Same truncation in steps of 100 bytes: 51,250 / 100 = 512, shown as 51.2KB.
			float p = Math.round(progress / 100) / 10f;
			float t = Math.round(total / 100) / 10f;
			sizeText.setText(String.valueOf(p) + "KB/" + String.valueOf(t)
					+ "KB");
		}
		// Only an exact match switches the title, so progress that overshoots the total never
		// shows the finished text.
		if (progress == total) {
			setMainInfo("下载完成");
		}
		// The bar fills the width left after its two 30 px margins: at a width of 1060 and 25.0%,
		// the bar is 1000 * 25 / 100 = 250 px.
		progressBar.setWidth((int) (percent * (getWidth() - 60) / 100));

	}

	/**
	 * Returning true swallows the key so it never reaches the activity below. Menu, escape, volume
	 * and back keys pass through, down and up, so the system can still handle them.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Consume every key event except the system keys listed below
		boolean shouldBeIntercepted = true;
		// super.dispatchKeyEvent is never called, so child views, the button included, get no key
		// events at all.
		int action = event.getAction();
		int keycode = event.getKeyCode();
		DebugLog.logInfo("DownloadProgressView", "dispatchKeyEvent: "
				+ keycode);

		switch (keycode) {
		case KeyEvent.KEYCODE_MENU:
		case KeyEvent.KEYCODE_ESCAPE:
		case KeyEvent.KEYCODE_VOLUME_DOWN:
		case KeyEvent.KEYCODE_VOLUME_MUTE:
		case KeyEvent.KEYCODE_VOLUME_UP:
		case KeyEvent.KEYCODE_BACK:
			shouldBeIntercepted = false;
			break;
		}

		// Confirm fires only on ACTION_DOWN, so one press calls it once, while the matching up
		// event is still consumed.
		if (action == KeyEvent.ACTION_DOWN) {
			switch (keycode) {

			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				if (callback != null) {
					callback.onConfirm();
				}
				break;
			default:
				// && binds tighter than ||, so this matches either gamepad range: BUTTON_A to
				// BUTTON_MODE, or BUTTON_1 to BUTTON_16.
				if (keycode >= KeyEvent.KEYCODE_BUTTON_A
						&& keycode <= KeyEvent.KEYCODE_BUTTON_MODE
						|| keycode >= KeyEvent.KEYCODE_BUTTON_1
						&& keycode <= KeyEvent.KEYCODE_BUTTON_16) {
					if (callback != null) {
						callback.onConfirm();
					}
				}

				break;
			}
		}

		return shouldBeIntercepted;
	}

	/**
	 * Changes only the button's label; its click handling stays as set in initViews.
	 */
	public void setButtonInfo(String info) {
		cancelButton.setText(info);
	}

	/**
	 * Removes every child first. The bar, percent and size views stay referenced, so a later
	 * updateProgress still sets them, but they are no longer shown.
	 */
	public void setLargeText(String info) {
		this.removeAllViews();
		titleText.setText(info);
		RelativeLayout.LayoutParams titleTextLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		titleText.setLayoutParams(titleTextLayoutParams);

		titleTextLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// A top margin of 180 instead of 120 places the title lower, since only the title and the
		// button remain.
		titleTextLayoutParams.setMargins(30, 180, 30, 0);
		titleTextLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		addView(titleText, titleTextLayoutParams);

		RelativeLayout.LayoutParams confirmLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		confirmLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		confirmLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		confirmLayoutParams.setMargins(0, 20, 0, 20);
		addView(cancelButton, confirmLayoutParams);

	}

	/**
	 * updateProgress calls this with the finished text when progress equals total.
	 */
	public void setMainInfo(String info) {
		titleText.setText(info);
	}
}
