/*
 * Singleton Handler that turns message codes 0, 1 and 2 into MenuController calls that refresh,
 * build and show, or remove the menu; other codes are ignored.
 */
package com.talsavia.ptsdk.menu;

import android.os.Handler;
import android.os.Message;

import com.talsavia.ptsdk.debug.Logger;

public class MessageHandler extends Handler {
	public static MessageHandler instance = null;

	private MessageHandler() {

	}

	public static MessageHandler getInstance() {
		// The no-argument Handler binds to the calling thread's Looper, so the first call must
		// come from a thread that has one.
		return instance != null ? instance : (instance = new MessageHandler());
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		case 0: // menu size changed
			MenuController.instance.refreshView();
			break;
		case 1: // show menu
			Logger.log("GrapeHandler", "case 1");
			MenuController.instance.initMenu();
			MenuController.instance.addMenuView();
			break;
		case 2: // hide menu
			Logger.log("GrapeHandler", "case 1");
			MenuController.instance.removeMenuView();

			break;
		default:
			break;
		}
	}
}
