/*
 * A singleton that ties the activity lifecycle to the SDK's input handling. On resume it binds the
 * activity into GlobalData, builds the menu, starts a cursor with its polling thread and adds a
 * gamepad listener. On pause it undoes that. Key and motion events from registered devices go
 * through the translators with that device's ControllerProfile, while key events from other
 * devices are handled according to AppConfig.rcMode. controlState is shared between the motion
 * translator and the MouseThread.
 */
package com.talsavia.ptsdk.core;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.talsavia.ptsdk.activity.GrapeBaseActivity;
import com.talsavia.ptsdk.activity.GrapeBaseOriginalActivity;
import com.talsavia.ptsdk.analytics.StatisticsReporter;
import com.talsavia.ptsdk.input.dispatch.KeyEventTranslator;
import com.talsavia.ptsdk.input.dispatch.MotionEventTranslator;
import com.talsavia.ptsdk.core.input.ControllerProfile;
import com.talsavia.ptsdk.core.input.GamepadConnectionNotifier;
import com.talsavia.ptsdk.core.input.InputDeviceManager;
import com.talsavia.ptsdk.core.input.MouseCursor;
import com.talsavia.ptsdk.core.state.ControlState;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.menu.MenuController;
import com.talsavia.ptsdk.utils.DebugLog;
import com.talsavia.ptsdk.utils.GLScreenShot;

public class SdkManager {
	private InputDeviceManager deviceRegistry = InputDeviceManager.getInstance();
	private Activity activity;
	private MotionEventTranslator motionTranslator = new MotionEventTranslator();
	public MouseCursor activeCursor;
	/**
	 * Mode 1 stores the coordinates into x2/y2. The same object is handed to motionTranslator in
	 * the constructor and to each MouseThread in startSession.
	 */
	private ControlState controlState = new ControlState(1, 0, 0);
	private MouseThread cursorPoller;
	private KeyEventTranslator keyTranslator;
	private static SdkManager instance;

	private SdkManager() {
		this.motionTranslator.setMouseState(this.controlState);
		this.keyTranslator = new KeyEventTranslator();
	}

	/**
	 * The instance is created on the first call and reused afterwards.
	 */
	public static SdkManager getInstance() {
		if (instance != null) {
			return instance;
		}
		instance = new SdkManager();
		return instance;
	}

	/**
	 * Resolves both activity classes by name and calls invokePause on the first class that
	 * GlobalData.currentActivity is an instance of; if neither matches, nothing happens.
	 * currentActivity is set by bindActivity, so a resume must have happened first.
	 */
	public static void forcePause() {
		Class grapeBaseActivityClass = null;
		Class grapeBaseOriginalActivityClass = null;
		try {
			grapeBaseActivityClass = Class.forName("com.talsavia.ptsdk.activity.GrapeBaseActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			grapeBaseOriginalActivityClass = Class.forName("com.talsavia.ptsdk.activity.GrapeBaseOriginalActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (grapeBaseActivityClass.isAssignableFrom(GlobalData.currentActivity.getClass())) {
			((GrapeBaseActivity) GlobalData.currentActivity).invokePause();
			DebugLog.logInfo("Grape2Manager", "GrapeBaseActivity force pause");
		} else if (grapeBaseOriginalActivityClass.isAssignableFrom(GlobalData.currentActivity.getClass())) {
			((GrapeBaseOriginalActivity) GlobalData.currentActivity).invokePause();
			DebugLog.logInfo("Grape2Manager", "GrapeBaseOriginalActivity force pause");
		}
	}

	/**
	 * Mirrors forcePause, calling invokeResume on the first matching class.
	 */
	public static void forceResume() {
		Class grapeBaseActivityClass = null;
		Class grapeBaseOriginalActivityClass = null;
		try {
			grapeBaseActivityClass = Class.forName("com.talsavia.ptsdk.activity.GrapeBaseActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		try {
			grapeBaseOriginalActivityClass = Class.forName("com.talsavia.ptsdk.activity.GrapeBaseOriginalActivity");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		if (grapeBaseActivityClass.isAssignableFrom(GlobalData.currentActivity.getClass())) {
			((GrapeBaseActivity) GlobalData.currentActivity).invokeResume();
			DebugLog.logInfo("Grape2Manager", "GrapeBaseActivity force resume");
		} else if (grapeBaseOriginalActivityClass.isAssignableFrom(GlobalData.currentActivity.getClass())) {
			((GrapeBaseOriginalActivity) GlobalData.currentActivity).invokeResume();
			DebugLog.logInfo("Grape2Manager", "GrapeBaseOriginalActivity force resume");
		}
	}

	public void takeScreenshot(int mode) {
		GLScreenShot screenShot = GLScreenShot.getInstance();
		screenShot.setSaveMode(mode);
		// The capture result goes to a CaptureListener that holds this manager.
		screenShot.setCallback(new CaptureListener(this));
		screenShot.shotScreen();
	}

	/**
	 * Reads AppConfig.packageName and gameTitle, so loadConfig must already have run. It also sets
	 * GlobalData.menuController, which onActivityPause and dispatchKeyEvent rely on.
	 */
	public void initMenu(Activity activity) {
		WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		MenuController.init(activity, activity.getApplicationContext(), windowManager);
		GlobalData.menuController = MenuController.getInstance();
		GlobalData.menuController.setPackageName(AppConfig.packageName);
		GlobalData.menuController.showFirstTips();
		GlobalData.menuController.setMenuTag(AppConfig.gameTitle);
		GlobalData.menuController.setMenuState(2, deviceRegistry.getDeviceCount());
	}

	/**
	 * Returning false leaves the key to the system. For an unregistered device, a menu key that
	 * was handled returns true and a volume key returns false. After that, RC_TWO returns the
	 * translator's result, RC_ON returns false and RC_OFF returns true. For example, a volume key
	 * with rcMode 2 returns false, because the volume check comes first. Events from registered
	 * devices always return true.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean result = true;
		if (!deviceRegistry.hasDevice(event.getDeviceId())) {
			if (!keyTranslator.handleMenuKey(event)) {
				if (keyTranslator.isVolumeKey(event)) {
					result = false;
				} else if (AppConfig.rcMode == AppConfig.RC_TWO) {
					result = keyTranslator.translateRemoteKeyEvent(event);
				} else if (AppConfig.rcMode == AppConfig.RC_ON) {
					result = false;
				}
			}
		} else {
			ControllerProfile controller = deviceRegistry.getDevice(event.getDeviceId());
			// While the quick-tips switch is on, the left stick button shows and hides the key tips.
			if (deviceRegistry.mapKeyEvent(event) == KeyEvent.KEYCODE_BUTTON_THUMBL && event.getAction() == KeyEvent.ACTION_DOWN
					&& GlobalData.menuController.isTipOpen()) {
				GlobalData.menuController.setHandlerModeOpen(!GlobalData.menuController.isHandlerModeOpen());
			}
			// A registered id whose profile lookup gives null still returns true, so the event is
			// consumed without being translated.
			if (controller != null) {
				keyTranslator.translateKeyEvent(controller, event);
			}
		}
		return result;
	}

	public boolean dispatchMotionEvent(MotionEvent event) {
		boolean result = true;
		// Motion from unregistered devices returns false and is left to default handling.
		if (!deviceRegistry.hasDevice(event.getDeviceId())) {
			result = false;
		} else {
			ControllerProfile controller = deviceRegistry.getDevice(event.getDeviceId());
			if (controller != null) {
				motionTranslator.translateMotionEvent(controller, event);
			}
		}
		return result;
	}

	/**
	 * A visible cursor is hidden and marked enabled, so the next startSession shows it again; a
	 * hidden cursor is marked disabled and stays hidden. The poller is stopped only when a cursor
	 * was active.
	 */
	public void releaseSession() {
		if (activeCursor != null) {
			if (activeCursor.isShown()) {
				activeCursor.hide();
				activeCursor.setEnabled(true);
			} else {
				activeCursor.setEnabled(false);
			}
			activeCursor = null;
			if (cursorPoller != null && cursorPoller.isAlive()) {
				cursorPoller.requestStop();
			}
		}
	}

	/**
	 * Requires menuController, which is set by initMenu during resume; pausing before any resume
	 * would hit null.
	 */
	public void onActivityPause(Activity activity) {
		DebugLog.logInfo("Grape2Manager", "onActivityPause() is called");
		// Runs before releaseSession, while the cursor may still be attached.
		MouseCursor.tapOffScreen();
		releaseSession();
		if (GlobalData.menuController.isShowing()) {
			GlobalData.menuController.toggleMenu();
		}
		deviceRegistry.removeListener(2990);
	}

	/**
	 * bindActivity must come before startSession, because startSession attaches the cursor to the
	 * activity stored there.
	 */
	public void onActivityResume(Activity activity) {
		DebugLog.logInfo("Grape2Manager", "onActivityResume() is called");
		bindActivity(activity);
		startSession();
		deviceRegistry.addListener(new GamepadConnectionNotifier());
	}

	public void onActivityStart(Activity activity) {
		StatisticsReporter.endSession();
		// Reloads the device registry so that later hasDevice checks see the current devices.
		deviceRegistry.reload();
	}

	public void startSession() {
		// Skips everything when the config hid the mouse with gamepad:1, so no cursor or poller
		// exists in that case.
		if (!AppConfig.mouseShow) {
			return;
		}
		// Releases any earlier cursor and stops its poller first, so a repeated call does not
		// leave a second thread running.
		releaseSession();
		this.activeCursor = MouseCursor.getInstance();
		this.activeCursor.attach(this.activity);
		if (this.activeCursor.isEnabled()) {
			this.activeCursor.show();
		}
		this.cursorPoller = new MouseThread(this, this.controlState);
		this.cursorPoller.start();
	}

	public void bindActivity(Activity activity) {
		this.activity = activity;
		// GlobalData.currentActivity is what forcePause and forceResume inspect.
		GlobalData.currentActivity = activity;
		this.motionTranslator.setActivity(activity);
		this.keyTranslator.setActivity(activity);
		initMenu(activity);
		// A new ToastHandler is created for each bound activity.
		GlobalData.toastHandler = new ToastHandler(activity);
	}

	public void onActivityStop(Activity activity) {
		StatisticsReporter.flushEvents();
	}
}
