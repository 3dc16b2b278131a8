/*
 * Holds one controller's name, device id, path, flags and three integer-to-integer maps for keys,
 * scan codes and axes. Static helpers check a live device id through InputDevice.
 */
package com.talsavia.ptsdk.core.input;

import android.view.InputDevice;

import java.util.HashMap;

public class ControllerProfile {

    public String name;
    public int deviceId;
    public String path;
    public HashMap<Integer, Integer> keyMap;
    public HashMap<Integer, Integer> scanCodeMap;
    public HashMap<Integer, Integer> axisMap;
    public int flags;
    
    public static int count = 0;
    
    public ControllerProfile(String name, int deviceId, String path, HashMap<Integer, Integer> keyMap, HashMap<Integer, Integer> scanCodeMap, HashMap<Integer, Integer> axisMap, int flags)
    {
        this.name = name;
        this.deviceId = deviceId;
        this.path = path;
        this.keyMap = keyMap;
        this.scanCodeMap = scanCodeMap;
        this.axisMap = axisMap;
        this.flags = flags;
    }
    
    public static boolean isGamepad(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId); 
        // The mask test is true only when every SOURCE_GAMEPAD bit is set. An unknown id gives a
        // null device and so returns false.
        if (device != null && (device.getSources() & InputDevice.SOURCE_GAMEPAD) >= InputDevice.SOURCE_GAMEPAD) {
            return true;
        }
        return false;
    }
    
    public static boolean isXboxDevice(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId); 
        if (device == null)
            return false;
        String deviceName = device.getName().toLowerCase(); 
        // Matches the lower-cased name against both spellings, and only for devices that also pass
        // isGamepad.
        if (ControllerProfile.isGamepad(deviceId) && (deviceName.indexOf("xbox") != -1 || deviceName.indexOf("x-box") != -1)) 
            return true;
        return false;
    }
}
