package com.talsavia.ptsdk.core;

import com.talsavia.ptsdk.core.state.GlobalData;
import com.talsavia.ptsdk.processor.BaseProcessor;
import com.talsavia.ptsdk.processor.FunctionProcessor;
import com.talsavia.ptsdk.processor.JoystickProcessor;
import com.talsavia.ptsdk.processor.KeyProcessor;
import com.talsavia.ptsdk.processor.MouseProcessor;
import com.talsavia.ptsdk.processor.OriginalProcessor;
import com.talsavia.ptsdk.processor.SwipeProcessor;
import com.talsavia.ptsdk.processor.TouchProcessor;
import com.talsavia.ptsdk.utils.DebugLog;
import com.talsavia.ptsdk.utils.ResourceUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;

/**
 * The mapping table: one entry per gamepad code, read from the "code:" lines of the config
 * resource (format documented in assets/ptsdk/config). Positions are thousandths of the screen
 * and are scaled to GlobalData.screenWidth/screenHeight when the table is built.
 */
public class EventMapper {
	/**
	 * Built on the first getInstance, which takes no lock, so the table uses the activity and
	 * screen size current at that first call.
	 */
	private static EventMapper instance;
	// true when the left stick (241) has its own entry, so it stays analog instead of D-pad keys
	public boolean reservedKeyFound;
	/**
	 * Volatile and replaced whole by initialize, so getEntry sees either the old or the new table,
	 * never one half-built.
	 */
	private volatile HashMap<Integer, MappingEntry> entries = new HashMap<Integer, MappingEntry>();
	/**
	 * 1 means mapping is on; any other value turns isEnabled off.
	 */
	private int mappingMode = 1;
	// 1 while the mouse cursor is on
	private int mouseState;

	private EventMapper() {
		mouseState = AppConfig.mouseShow ? 1 : 0;
		initialize();
	}

	public static EventMapper getInstance() {
		if (instance == null) {
			instance = new EventMapper();
		}
		return instance;
	}

	/**
	 * Rebuilds the table from the config resource; a missing resource leaves it empty.
	 */
	public void initialize() {
		HashMap<Integer, MappingEntry> table = new HashMap<Integer, MappingEntry>();
		BufferedReader reader = ResourceUtils.openReader(GlobalData.currentActivity, "config");
		if (reader != null) {
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (line.startsWith("code:")) {
						MappingEntry entry = parseEntry(line.substring(5));
						if (entry != null) {
							// Keyed by field 0, the gamepad code; a later line with the same code
							// replaces the earlier one.
							table.put((int) entry.values[0], entry);
						}
					}
				}
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Checked on the new table before it is published.
		reservedKeyFound = table.containsKey(241);
		entries = table;
		DebugLog.logInfo("EventMapper", "Mapping entries: " + table.size());
	}

	private MappingEntry parseEntry(String text) {
		String[] fields = text.split(",");
		short[] values = new short[fields.length];
		try {
			for (int i = 0; i < fields.length; i++) {
				// Each field must parse as a short (-32768 to 32767); one bad field drops the
				// whole line.
				values[i] = Short.parseShort(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			DebugLog.logWarn("EventMapper", "Bad code line: " + text);
			return null;
		}
		// Only code and kind are checked here; kind 2 needs 4 fields, kind 3 six and kind 4 five
		// for the scaling below.
		if (values.length < 2) {
			return null;
		}
		MappingEntry entry = new MappingEntry();
		entry.values = values;
		// Field 1 picks the processor: 1 key, 2 touch, 3 swipe, 4 joystick, 5 mouse, 6 function, 7
		// original; any other kind drops the line.
		switch (values[1]) {
			case 1:
				entry.processor = KeyProcessor.getInstance();
				break;
			case 2:
				entry.processor = TouchProcessor.getInstance();
				scale(values, 2, 3);
				break;
			case 3:
				entry.processor = SwipeProcessor.getInstance();
				scale(values, 2, 3);
				scale(values, 4, 5);
				break;
			case 4:
				entry.processor = JoystickProcessor.getInstance();
				scale(values, 2, 3);
				// Field 4 is scaled by width alone, so it is one pixel length on both axes; 100 on
				// a 1920-wide screen gives 192.
				values[4] = (short) (values[4] * GlobalData.screenWidth / 1000);
				break;
			case 5:
				entry.processor = MouseProcessor.getInstance();
				break;
			case 6:
				entry.processor = FunctionProcessor.getInstance();
				break;
			case 7:
				entry.processor = OriginalProcessor.getInstance();
				break;
			default:
				DebugLog.logWarn("EventMapper", "Unknown kind in code line: " + text);
				return null;
		}
		return entry;
	}

	private static void scale(short[] values, int x, int y) {
		// Thousandths to pixels, e.g. (500, 500) on 1920x1080 gives (960, 540). The product is an
		// int; a result above 32767 wraps when cast back to short.
		values[x] = (short) (values[x] * GlobalData.screenWidth / 1000);
		values[y] = (short) (values[y] * GlobalData.screenHeight / 1000);
	}

	/**
	 * Returns null for a code the mapping does not name.
	 */
	public MappingEntry getEntry(int code) {
		return entries.get(code);
	}

	public boolean isEnabled() {
		return mappingMode == 1;
	}

	public void setMappingMode(int mode) {
		mappingMode = mode;
	}

	public int getMouseState() {
		return mouseState;
	}

	public void setMouseEnabled(boolean enabled) {
		mouseState = enabled ? 1 : 0;
	}
}
