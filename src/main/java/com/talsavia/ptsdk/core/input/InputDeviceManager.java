/*
 * Keeps a list of ControllerProfile entries for accepted gamepads and translates their key codes,
 * scan codes and axes through per-device maps. refreshDevices rebuilds the list from InputDevice
 * ids: each kept device gets its maps either from a system .kl key layout alone or from a packaged
 * pkl record file merged with that .kl, both found through a hardware id read from
 * /proc/bus/input/devices. As a FileObserver on /dev/input it watches for node creation and
 * deletion while listeners are registered, rebuilds the list and notifies them. The rebuild and
 * the lookup methods share the devices list under the instance lock.
 */
package com.talsavia.ptsdk.core.input;

import android.os.FileObserver;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talsavia.ptsdk.analytics.StatisticsReporter;
import com.talsavia.ptsdk.core.EventMapper;
import com.talsavia.ptsdk.core.state.ButtonMap;
import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.utils.DebugLog;
import com.talsavia.ptsdk.utils.Md5Utils;
import com.talsavia.ptsdk.utils.ParseUtils;
import com.talsavia.ptsdk.utils.ResourceUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class InputDeviceManager extends FileObserver {
	private static InputDeviceManager instance = null;
	/**
	 * Searched in this order; the first directory holding a matching file wins.
	 */
	private static final String[] keyLayoutDirs = {
			"/system/usr/keylayout/",
			"/data/system/devices/keylayout/", };
	/**
	 * Rebuilt from scratch by every refreshDevices call; lookups scan it linearly and use the
	 * first entry whose deviceId matches.
	 */
	private ArrayList<ControllerProfile> devices = new ArrayList<ControllerProfile>();
	/**
	 * Holds at most one listener per device id; addListener replaces an entry with the same id in
	 * place.
	 */
	private ArrayList<InputDeviceListener> listeners = new ArrayList<InputDeviceListener>();
	// devices ignored by name
	private static final String[] ignoredDeviceNames = { "xxyyzz_kbd", "LenovoTVkeypad", "LenovoTVMouse",
		"mtkinp_events"};
	// hardware ids skipped when resolving a device's hardware id
	private static final String[] excludedHardwareIds = { "Vendor_0a5c_Product_8502_Version_001b" };
	// devices that are mapped with the system keylayout files only
	private static final String[] sharedDeviceNames = {  };
	//we ONLY can have 1 TWO_INSTANCE_DEVICE currently
	private static final String[] twoInstanceDeviceNames = { "ECJOY A2811D" };
	/**
	 * Keyed by lower-cased device name; a hit returns the stored hardware id without reading
	 * /proc.
	 */
	private static final HashMap<String, String> deviceIdByName = new HashMap<String, String>();
	static {
		deviceIdByName.put("小米蓝牙游戏手柄", "Vendor_2717_Product_3101_Version_0000");
	}

	private InputDeviceManager() {
		// Watching does not start here; addListener calls startWatching, so construction only
		// builds the initial device list.
		super("/dev/input", FileObserver.CREATE | FileObserver.DELETE);

		refreshDevices();
	}

	public static InputDeviceManager getInstance() {
		if (instance == null) {
			instance = new InputDeviceManager();
		}

		return instance;
	}

	/**
	 * Each byte is bitwise inverted before ParseUtils.bytesToShort combines the pair; every pkl
	 * field is read through this.
	 */
	private short readShort(byte first, byte second) {
		return ParseUtils.bytesToShort(new byte[] { (byte) ~first,
				(byte) ~second });
	}

	/**
	 * Fills the maps from a kl file alone: keys maps each Android key code named on a key line to
	 * ButtonMap.mapKeyCode of its scan code, scanCodes maps the raw scan code to that same result,
	 * and axis maps ButtonMap.mapScanCode of an axis line's code to the Android axis. Returns
	 * false when no hardware id or no layout file is found; lines whose code ButtonMap maps to a
	 * negative value are skipped with a warning.
	 */
	private boolean loadKeyLayout(int deviceId, HashMap<Integer, Integer> keys, HashMap<Integer, Integer> scanCodes,
			HashMap<Integer, Integer> axis) throws IOException {
		try {
			String hdwareId = getHardwareId(deviceId);
			if (hdwareId == null)
				return false;
			File kl = null;
			for (String dir : keyLayoutDirs) {
				// try to find the specified keylayout file
				File candidate = new File(dir + hdwareId + ".kl");
				if (candidate.exists()) {
					kl = candidate;
					break;
				}
				// try to find the keylayout file for the same vendor but different product version
				candidate = new File(dir + hdwareId.substring(0, hdwareId.length() - 13) + ".kl");
				if (candidate.exists()) {
					kl = candidate;
					break;
				}
			}

			//try to find generic kl for common device
			if (kl == null) {
				// Generic.kl is used only when no directory holds either name.
				kl = new File("/system/usr/keylayout/Generic.kl");
				if (!kl.exists()) {
					DebugLog.logErrorIfEnabled("InputDeviceManager", "Can not find kl for " + hdwareId );
					return false;
				}else{
					DebugLog.logWarn("InputDeviceManager", "Not find the hardware kl, use Generic.kl - " + hdwareId );
				}
			}

			FileReader fr =	new FileReader(kl);
			BufferedReader br = new BufferedReader(fr);

			String line = null;
			while(true) {
				line = br.readLine();
				if (line == null) {
					break;
				}

				// parse key map file
				String lineData = line.trim().toLowerCase();
				if ((lineData.length() == 0) || (lineData.charAt(0) == '#')) {
					continue;
				}

				String[] params = ParseUtils.splitWhitespace(lineData);
				// Lines of the form key usage ... give a usage code instead of a scan code and are
				// skipped.
				if (params[1].equals("usage")) {
					continue;
				}
				if (params[0].equals("key")) {
					// Integer.decode accepts both decimal and 0x-prefixed hex scan codes.
					int srcScanCode = ButtonMap.mapKeyCode(Integer.decode(params[1]));
					if (srcScanCode < 0) {
						DebugLog.logWarn("InputDeviceManager", "Can not get keycode for scanncode: " + Integer.decode(params[1]));
						continue;
					}
					// keyCodeFromString returns KEYCODE_UNKNOWN (0) for a name it does not know.
					int dstKey = KeyEvent.keyCodeFromString("KEYCODE_"+ params[2].toUpperCase());

					// keys is keyed by the Android key code from the file, the opposite direction
					// from scanCodes.
					keys.put(dstKey, srcScanCode);
					scanCodes.put(Integer.decode(params[1]), srcScanCode);
				} else if (params[0].equals("axis")) {
					int srcScanCode = ButtonMap.mapScanCode(Integer.decode(params[1]));
					if (srcScanCode < 0) {
						DebugLog.logWarn("InputDeviceManager", "Can not get axiscode for scanncode: " + Integer.decode(params[1]));
						continue;
					}
					int axisCode = MotionEvent.axisFromString("AXIS_" + params[2].toUpperCase());
					axis.put(srcScanCode, axisCode);
				}
			}

			br.close();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Joins two sources on the scan code: the pkl gives scan code to source code, the kl gives
	 * scan code to Android key or axis. Example: pkl 0x130→7 and kl 0x130→KEYCODE_BUTTON_A put
	 * KEYCODE_BUTTON_A→7 into keys and 0x130→7 into scanCodes. Fails when either file cannot be
	 * loaded; adcMap is filled by the pkl step.
	 */
	private boolean loadKeyMaps(int deviceId, HashMap<Integer, Integer> keys, HashMap<Integer, Integer> scanCodes,
                                HashMap<Integer, Integer> axis, HashMap<String, String> adcMap)
			throws IOException {
		try{
			String hdwareId = getHardwareId(deviceId);
			if (hdwareId == null)
				return false;

			HashMap<Integer, Integer> keysFromPKL = new HashMap<Integer, Integer>();
			HashMap<Integer, Integer> axisFromPKL = new HashMap<Integer, Integer>();

			//分析PKL文件，获取scanCode->srcKeyCode and ADC
			boolean loadResultPKL = loadPklFile(hdwareId, keysFromPKL, axisFromPKL, adcMap);
			if (!loadResultPKL) {
				DebugLog.logErrorIfEnabled("InputDeviceManager", "Falid to analyse pkl file for " + hdwareId);
				return false;
			}

			//分析KL文件，获取scanCode->keyCode and axis
			HashMap<Integer, Integer> keysFromKL = new HashMap<Integer, Integer>();
			HashMap<Integer, Integer> axisFromKL = new HashMap<Integer, Integer>();
			boolean loadResultKL = loadKeyLayoutFile(hdwareId, keysFromKL, axisFromKL);

			if (!loadResultKL) {
				DebugLog.logErrorIfEnabled("InputDeviceManager", "Falid to analyse kl file for " + hdwareId);
				return false;
			}

			//合并数据，获取keyCode->srcKeyCode and axis
			ArrayList<Integer> scanCodesFromPkl = new ArrayList<Integer>(keysFromPKL.keySet());
			for (Integer scanCode: scanCodesFromPkl) {
				// A pkl scan code absent from the kl still reaches scanCodes, but not keys.
				if (keysFromKL.get(scanCode) != null) {
					keys.put(keysFromKL.get(scanCode), keysFromPKL.get(scanCode));
				}
				scanCodes.put(scanCode, keysFromPKL.get(scanCode));
			}

			ArrayList<Integer> scanCodesFromPklAxis = new ArrayList<Integer>(axisFromPKL.keySet());
			for (Integer scanCode: scanCodesFromPklAxis) {
				if (axisFromKL.get(scanCode) != null) {
					// Axis entries are keyed by the pkl value and map to the Android axis from the
					// kl.
					axis.put(axisFromPKL.get(scanCode), axisFromKL.get(scanCode));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Exact, case-sensitive match against twoInstanceDeviceNames.
	 */
	private boolean isTwoInstanceDevice(String deviceName){
		boolean isTwoInstanceDevice = false;
		for (String name: twoInstanceDeviceNames) {
			if (deviceName.equals(name)) {
				isTwoInstanceDevice = true;
				break;
			}
		}
		return isTwoInstanceDevice;
	}

	/**
	 * Same file lookup order as loadKeyLayout, but stores raw decoded scan codes as keys with no
	 * ButtonMap step: keys gets scan code to Android key code, axis gets scan code to Android
	 * axis. A code Integer.decode rejects skips only that line, with a warning.
	 */
	private boolean loadKeyLayoutFile(String hdwareId, HashMap<Integer, Integer> keys,
			HashMap<Integer, Integer> axis) throws IOException {
		File kl = null;
		for (String dir : keyLayoutDirs) {
			// try to find the specified keylayout file
			File candidate = new File(dir + hdwareId + ".kl");
			if (candidate.exists()) {
				kl = candidate;
				break;
			}
			// try to find the keylayout file for the same vendor but different product version
			candidate = new File(dir + hdwareId.substring(0, hdwareId.length() - 13) + ".kl");
			if (candidate.exists()) {
				kl = candidate;
				break;
			}
		}

		//try to find generic kl for common device
		if (kl == null) {
			kl = new File("/system/usr/keylayout/Generic.kl");
			if (!kl.exists()) {
				DebugLog.logErrorIfEnabled("InputDeviceManager", "Can not find kl for " + hdwareId );
				return false;
			}else{
				DebugLog.logWarn("InputDeviceManager", "Not find the hardware kl, use Generic.kl - " + hdwareId );
			}
		}

		FileReader fr =	new FileReader(kl);
		BufferedReader br = new BufferedReader(fr);

		String line = null;
		while(true) {
			line = br.readLine();
			if (line == null) {
				break;
			}

			// parse key map file
			String lineData = line.trim().toLowerCase();
			if ((lineData.length() == 0) || (lineData.charAt(0) == '#')) {
				continue;
			}

			String[] params = ParseUtils.splitWhitespace(lineData);
			if (params[1].equals("usage")) {
				continue;
			}

			int srcScanCode;
			try {
				srcScanCode = Integer.decode(params[1]);
			} catch (NumberFormatException e) {
				DebugLog.logWarn("InputDeviceManager", "unkonw srcScanCode [" + params[1] + "] in kl");
				continue;
			}

			if (params[0].equals("key")) {
				int dstKey = KeyEvent.keyCodeFromString("KEYCODE_"+ params[2].toUpperCase());
				keys.put(srcScanCode, dstKey);

			} else if (params[0].equals("axis")) {
				int axisCode = MotionEvent.axisFromString("AXIS_" + params[2].toUpperCase());
				axis.put(srcScanCode, axisCode);
			}
		}

		br.close();
		return true;
	}

	/**
	 * Reads the resource c/ plus the upper-case MD5 of the hardware id as 6-byte records of three
	 * inverted shorts: type, source, destination. Type 0 fills keysMap, type 1 fills axisMap, and
	 * type 2 with source 1 stores the destination as the cfg_mouse_reverse string; other records
	 * are ignored. Returns false only when the resource cannot be opened.
	 */
	private boolean loadPklFile(String hdwareId, HashMap<Integer, Integer> keysMap,
								HashMap<Integer, Integer> axisMap,
								HashMap<String, String> adcMap) throws IOException {
		//calculate file path
		String md5 = Md5Utils.md5(hdwareId).trim().toUpperCase();

		//loading pkl file
		byte[] keyBuffer = new byte[6];
		InputStream is = ResourceUtils.openStream(GlobalData.currentActivity, "c/" + md5);
		if (is == null) {
			DebugLog.logErrorIfEnabled("InputDeviceManager", "Can not find pkl file: " + md5);
			return false;
		}

		//read data from pkl file
		while (true) {
			// try to parse file
			int count = is.read(keyBuffer,  0,  6);
			// Reading stops at the first read that returns fewer than six bytes, including -1 at
			// end of stream; a partial trailing record is dropped.
			if (count < 6) {
				break;
			}

			short event = readShort(keyBuffer[0], keyBuffer[1]);
			short srcKeyCode = readShort(keyBuffer[2], keyBuffer[3]);
			short dstKeyCode = readShort(keyBuffer[4], keyBuffer[5]);


			if (event == 0) {
				keysMap.put((int)srcKeyCode, (int)dstKeyCode);
			} else if (event == 1) {
				axisMap.put((int)srcKeyCode, (int)dstKeyCode);
			} else if (event == 2 && srcKeyCode == 1) {
				adcMap.put("cfg_mouse_reverse", String.valueOf(dstKeyCode));
			}
		}

		is.close();
		return true;
	}

	/**
	 * Returns an id of the form Vendor_xxxx_Product_xxxx_Version_xxxx, or null when the device's
	 * name is not found. In /proc/bus/input/devices an I: line with bus, vendor, product and
	 * version comes before each N: name line, so the last I: line seen belongs to the name being
	 * checked.
	 */
	private String getHardwareId(int deviceId) throws IOException {
		// Matching is case-insensitive: this name and each /proc name are both lower-cased before
		// comparing.
		String deviceName = InputDevice.getDevice(deviceId).getName().toLowerCase();
		if (deviceIdByName.containsKey(deviceName)) {
			return deviceIdByName.get(deviceName);
		}

		FileReader fr = new FileReader("/proc/bus/input/devices");
		BufferedReader br = new BufferedReader(fr);
		String line = null;
		String idLine = null;

		while(true) {
			line = br.readLine();
			if (line == null) {
				break;
			}

			if (line.length() == 0)
				continue;

			if (line.charAt(0) == ' ') {
				continue;
			}

			if (line.charAt(0) == 'I') {
				idLine = line.toLowerCase();

			} else if (line.charAt(0) == 'N') {
				// Strips the 9-character N: Name=" prefix and the closing quote.
				String name = line.substring(9, line.length() - 1);
				if (name.toLowerCase().equals(deviceName)) {
					// Skipping 18 characters leaves the lower-cased I: line starting at the =
					// before the vendor, e.g. =1234 product=5678 version=0001, and each
					// four-character field after the next = is taken, giving
					// Vendor_1234_Product_5678_Version_0001.
					String hwInfo = idLine.substring(18);

					int index = hwInfo.indexOf('=') + 1;
					String vendorStr = hwInfo.substring(index,
							index + 4);

					index = hwInfo.indexOf('=', index) + 1;
					String productStr = hwInfo.substring(
							index, index + 4);

					index = hwInfo.indexOf('=', index) + 1;
					String versionStr = hwInfo.substring(
							index, index + 4);

					StringBuffer hdwareId = new StringBuffer();
					hdwareId.append("Vendor_");
					hdwareId.append(vendorStr);
					hdwareId.append("_Product_");
					hdwareId.append(productStr);
					hdwareId.append("_Version_");
					hdwareId.append(versionStr);
					int i;
					for (i = 0; i < excludedHardwareIds.length; i++) {
						if (excludedHardwareIds[i].toLowerCase().equals(hdwareId.toString().toLowerCase())) {
							break;
						}
					}
					// An excluded id does not end the search; scanning goes on, so a later device
					// with the same name can still match.
					if (i < excludedHardwareIds.length) // match exclued vendor/product
						continue;
					DebugLog.logInfo("InputDeviceManager", "Get Hardware Id:" + hdwareId.toString() + ", " + deviceId);
					br.close();
					return hdwareId.toString();
				}
			}
		}

		br.close();
		fr.close();

		DebugLog.logErrorIfEnabled("InputDeviceManager", "Failed to get hardware Id for input id " + deviceId);
		return null;
	}

	/**
	 * Rebuilds devices from the platform's current ids, keeping a device only if its id is
	 * non-negative, its name is not ignored, ControllerProfile.isGamepad accepts it and its maps
	 * load; any failure drops just that device. Being synchronized, the lookups wait for the
	 * rebuild instead of reading a half-built list.
	 */
	private synchronized void refreshDevices() {
		devices.clear();

		int[] ids = InputDevice.getDeviceIds();

		for (int id: ids) {
			if (id < 0) {
				continue;
			}
			InputDevice device = InputDevice.getDevice(id);
			if (device == null) {
				continue;
			}
			// will be ignored devices
			int ingore = 0;
			if (ignoredDeviceNames != null) {
				for (String ignoreName : ignoredDeviceNames) {
					if (ignoreName.equals(device.getName())) {
						break;
					}
					ingore++;
				}

				if (ingore < ignoredDeviceNames.length) {
					DebugLog.logInfo("InputDeviceManager","Ingore device: " + device.getName());
					continue;
				}
			}

			boolean isShareDevice = false;
			// will be shared devices
			if (sharedDeviceNames != null) {
				for (String shareName : sharedDeviceNames) {
					if (shareName.equals(device.getName())) {
						isShareDevice = true;
						break;
					}
				}
			}

            if (!ControllerProfile.isGamepad(id) ){
                continue;
            }

            // load key maps
            HashMap<Integer, Integer> keys = new HashMap<Integer, Integer>();
            HashMap<Integer, Integer> scanCodes = new HashMap<Integer, Integer>();
            HashMap<Integer, Integer> axis = new HashMap<Integer, Integer>();
            HashMap<String, String> adc = new HashMap<String, String>();
            try {
                // Devices passing this ControllerProfile check or named in sharedDeviceNames use
                // the kl-only path; all others need both a pkl resource and a kl file.
                if (ControllerProfile.isXboxDevice(id) || isShareDevice ) {
                    // shared device does not map by self, it uses android system's mapper
                    if (!loadKeyLayout(id, keys, scanCodes, axis)) {
                        continue;
                    }
                } else if (!loadKeyMaps(id, keys, scanCodes, axis, adc)) {
                    continue;
                }
            } catch (IOException e) {
                e.printStackTrace();
                continue;
            }

            String reverse = adc.get("cfg_mouse_reverse");
            int adcValue = 0;
            // Only the exact string 1 sets the bit, at position ControllerProfile.count; with
            // count 3, adcValue becomes 8.
            if (reverse != null && reverse.equals("1")) {
                adcValue |= 1 << ControllerProfile.count;
            }
			devices.add(new ControllerProfile(device.getName(), device.getId(), "", keys, scanCodes, axis, adcValue));
			DebugLog.logInfo("InputDeviceManager", "Add device: " + device.getName());
			DebugLog.logMap("InputDeviceManager", keys);
			DebugLog.logMap("InputDeviceManager", scanCodes);
			DebugLog.logMap("InputDeviceManager", axis);
		}

		//we only can have 1 TWO_INSTANCE_DEVICE currently
		removeExtraTwoInstanceDevice();
		DebugLog.logInfo("InputDeviceManager", "Finished, Device Count: " + devices.size());
	}

	// we only can have 1 TWO_INSTANCE_DEVICE currently
	private void removeExtraTwoInstanceDevice(){
		if (devices.size() >= 2) {
			int twoInstanceDeviceCount = 0;
			for (ControllerProfile controller : devices) {
				if (isTwoInstanceDevice(controller.name)) {
					twoInstanceDeviceCount++;
				}
			}

			if (twoInstanceDeviceCount == 2) {
				for (int i = 0; i < devices.size(); i++) {
					if (isTwoInstanceDevice(devices.get(i).name)) {
						devices.remove(i);
						DebugLog.logInfo("InputDeviceManager", "Remove a TWO_INSTANCE_DEVICE");
						return;
					}
				}

			}

		}
	}

	/**
	 * The D-pad keys pass through unmapped. Other keys are looked up in the device's keyMap, and
	 * -1 means no mapping.
	 */
	public synchronized int mapKeyCode(int deviceId, int keyCode) {
		// Key code 0 is returned as 0 before any lookup.
		if (keyCode == 0) {
			return 0;
		}

		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_CENTER:
				return keyCode;
		}


		// Several profiles can share a deviceId; they are searched in list order and the first
		// mapping found wins.
		for (ControllerProfile controller : devices) {
			if (controller.deviceId != deviceId || controller.keyMap == null) {
				continue;
			}

			Integer dstKeyCode = controller.keyMap.get(keyCode);
			if (dstKeyCode != null) {
				DebugLog.logInfo("InputDeviceManager", "Map key: " + keyCode + "->" + dstKeyCode);
				return dstKeyCode;
			}
		}

		DebugLog.logWarn("InputDeviceManager","Not found key map for deviceId=" + deviceId + ", srcKeyCode=" + keyCode);
		return -1;
	}

	/**
	 * Scan code takes priority: a non-zero scanCode is looked up and keyCode is ignored even when
	 * that lookup returns -1; 0 comes back only when both are 0.
	 */
	public int mapKey(int deviceId, int scanCode, int keyCode){
		if (scanCode != 0) {
			return mapScanCode(deviceId, scanCode);
		}

		if (keyCode != 0) {
			return mapKeyCode(deviceId, keyCode);
		}

		return 0;
	}

	/**
	 * Same priority rule as mapKey, using the event's device id, scan code and key code.
	 */
	public int mapKeyEvent(KeyEvent event) {
		int deviceId = event.getDeviceId();
		int scanCode = event.getScanCode();
		int keyCode = event.getKeyCode();

		if (scanCode != 0) {
			return mapScanCode(deviceId, scanCode);
		}

		if (keyCode != 0) {
			return mapKeyCode(deviceId, keyCode);
		}

		return 0;
	}

	/**
	 * Returns the first profile with this id, or null.
	 */
	public synchronized ControllerProfile getDevice(int deviceId) {
		for (ControllerProfile controller : this.devices) {
			if (controller.deviceId == deviceId) {
				return controller;
			}
		}
		return null;
	}

	/**
	 * Each call starts watching /dev/input, whether or not a listener was replaced.
	 */
	public void addListener(InputDeviceListener listener) {

		int initSize = this.listeners.size();
		int i;
		for (i = 0; i < initSize; i++) {
			if (listeners.get(i).getDeviceId() == listener.getDeviceId()) {
				this.listeners.remove(i);
				this.listeners.add(i, listener);
				break;
			}
		}
		// i reaches initSize only when no listener matched, so the new one is appended.
		if (i == initSize) {
			this.listeners.add(listener);
		}
		startWatching();
	}

	/**
	 * -1 returns -1 without logging. axisMap keys differ by load path: ButtonMap.mapScanCode
	 * results on the kl-only path, pkl values on the merged path.
	 */
	public synchronized int mapAxis(int deviceId, int keyCode) {
		if (keyCode == -1) {
			return -1;
		}else{
			for (ControllerProfile controller : devices) {
				if (controller.deviceId != deviceId || controller.axisMap == null) {
					continue;
				}

				Integer dstKeyCode = controller.axisMap.get(keyCode);
				if (dstKeyCode != null) {
					DebugLog.logInfo("InputDeviceManager", "Map axis: " + keyCode + "->" + dstKeyCode);
					return dstKeyCode;
				}
			}

			DebugLog.logWarn("InputDeviceManager","Not found axis map for deviceId=" + deviceId + ", srcKeyCode=" + keyCode);
		}

		return -1;
	}

	/**
	 * Rebuilds right away, without the delay onEvent applies.
	 */
	public void reload() {
		refreshDevices();
	}

	/**
	 * Removes only the first listener with this id; once none remain, watching stops and plug
	 * events no longer trigger rebuilds until addListener runs again.
	 */
	public void removeListener(int deviceId) {
		int initSize = this.listeners.size();
		int i;
		for (i = 0; i < initSize; i++) {
			if (listeners.get(i).getDeviceId() != deviceId) {
				continue;
			}

			listeners.remove(i);
			break;
		}

		if (listeners.size() == 0) {
			stopWatching();
		}
	}

	/**
	 * Returns null, not an empty array, when no devices are kept, so callers must check for null.
	 */
	public synchronized int[] getDeviceIds() {
		int [] deviceIds = null;
		if (devices.size() != 0) {
			int count = devices.size();
			deviceIds = new int[count];
			for (int i = 0; i < devices.size(); i++) {
				deviceIds[i] =  devices.get(i).deviceId;
			}
		}
		return deviceIds;
	}

	public synchronized int getDeviceCount() {
		return devices.size();
	}

	/**
	 * Code 0 returns 0 and an unmatched code logs and returns -1. scanCodeMap values come from
	 * ButtonMap.mapKeyCode on the kl-only path and from the pkl on the merged path.
	 */
	public synchronized int mapScanCode(int deviceId, int scanCode) {
		if (scanCode == 0) {
			return 0;
		}

		for (ControllerProfile controller : devices) {
			if (controller.deviceId != deviceId || controller.scanCodeMap == null) {
				continue;
			}

			Integer dstKeyCode = controller.scanCodeMap.get(scanCode);
			if (dstKeyCode != null) {
				DebugLog.logInfo("InputDeviceManager", "Map scanCode: " + scanCode + "->" + dstKeyCode);
				return dstKeyCode;
			}
		}

		DebugLog.logWarn("InputDeviceManager", "Not found key map for deviceId=" + deviceId + ", srcScanCode=" + scanCode);
		return -1;
	}

	public synchronized boolean hasDevice(int deviceId) {
		boolean hasDevice = false;

		for (ControllerProfile c : devices) {
			if (c.deviceId != deviceId) {
				continue;
			}

			hasDevice = true;
			break;
		}

		return hasDevice;
	}

	@Override
	public void onEvent(int event, String path) {
		if (path == null || path.length() == 0) {
			return;
		}

		DebugLog.logInfo("InputDeviceManager", "Input Device plug [" + path + "]: " + event);
		try {
			Thread.sleep(1500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		refreshDevices();
		if (listeners.size() != 0) {
			switch (event) {
				case FileObserver.CREATE:
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).onDeviceAdded();
					}

					// An add also reinitializes EventMapper and reports the new device count; a
					// removal only reports the count.
					EventMapper.getInstance().initialize();
					StatisticsReporter.reportGamepadAction(GlobalData.currentActivity, devices.size(), "add");
					break;
				case FileObserver.DELETE:
					for (int i = 0; i < listeners.size(); i++) {
						listeners.get(i).onDeviceRemoved();
					}

					StatisticsReporter.reportGamepadAction(GlobalData.currentActivity, devices.size(), "remove");
					break;
			}
		}
	}
}
