package com.talsavia.ptsdk.core;

public class EventMapper {
	private static EventMapper instance;
	public boolean reservedKeyFound;

	public static EventMapper getInstance() {
		if (instance == null) {
			instance = new EventMapper();
		}
		return instance;
	}

	public void initialize() {
	}

	public MappingEntry getEntry(int code) {
		return null;
	}

	public boolean isEnabled() {
		return false;
	}

	public void setMappingMode(int mode) {
	}

	public int getMenuState() {
		return 0;
	}

	public void setMenuKeysEnabled(boolean enabled) {
	}
}
