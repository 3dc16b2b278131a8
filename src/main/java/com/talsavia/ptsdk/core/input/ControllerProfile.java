package com.talsavia.ptsdk.core.input;

import android.view.InputDevice;

import java.util.HashMap;

public class ControllerProfile {

    public String label;
    public int type;
    public String path;
    public HashMap<Integer, Integer> axisMap;
    public HashMap<Integer, Integer> buttonMap;
    public HashMap<Integer, Integer> hatMap;
    public int flags;
    
    public static int count = 0;
    
    public ControllerProfile(String label, int type, String path, HashMap<Integer, Integer> axisMap, HashMap<Integer, Integer> buttonMap, HashMap<Integer, Integer> hatMap, int flags)
    {
        this.label = label;
        this.type = type;
        this.path = path;
        this.axisMap = axisMap;
        this.buttonMap = buttonMap;
        this.hatMap = hatMap;
        this.flags = flags;
    }
    
    public static boolean isGamepad(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId); 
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
        if (ControllerProfile.isGamepad(deviceId) && (deviceName.indexOf("xbox") != -1 || deviceName.indexOf("x-box") != -1)) 
            return true;
        return false;
    }
}
