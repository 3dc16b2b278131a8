/*
 * Looks up device identifiers without caching, so every call scans the network interfaces again or
 * reruns the cpuinfo command. The device ID prefers the hardware address of the first wlan or eth
 * interface. It falls back to the Android ID, which is itself replaced by a random value when
 * unusable. The model name joins the CPU hardware name and the build model.
 */
package ly.count.android.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.talsavia.ptsdk.core.state.GlobalData;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Enumeration;

public class DeviceUtils {
	
    public static String getDeviceModelName(){
        // Example: hardware "ABC" and model "X1" give "abc@x1". With no Hardware line in cpuinfo
        // the result begins with "@".
        return (getCpuHardware() + "@" + Build.MODEL).toLowerCase();
    }
    
    /**
     * 
     * @return deviceid   ：在有mac地址的情况下用mac地址，否则就用androidid作为设备id
     * 
     */
    public static String getDeviceId(){
        String deviceId = getMacAddress();
        	
        // Falls back when the address lookup failed (null) or found nothing usable (empty). The
        // fallback can be random, so on such devices the ID may differ between calls.
        if( null == deviceId || "" == deviceId){
        	deviceId = getAndroidId();
        }
        return deviceId;
    }
    
    // mac地址：第一个wlan或eth网卡的硬件地址
    public static String getMacAddress() {    
            String macAddressStr = null;

            Enumeration<NetworkInterface> ifaces;
            try {
                ifaces = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException e) {
                e.printStackTrace();
                return macAddressStr;
            }
            macAddressStr = "";
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                String ifaceName = iface.getName().toLowerCase();
                // Only the first matching interface is read. The loop breaks even when its address
                // is missing, so later wlan or eth interfaces are never tried.
                if (ifaceName.startsWith("wlan") || ifaceName.startsWith("eth")) {
                    byte[] macAddressByte = null; 
                    try {
                        macAddressByte = iface.getHardwareAddress();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    macAddressStr = "";
                    // Same conversion as in the cached lookup: 0x0A gives "0a", and 0xAB gives
                    // "ab" from the last two characters of "ffffffab". Bytes are joined with no
                    // separator.
                    for (int i = 0; macAddressByte != null && i < macAddressByte.length; i++) {
                        if (((int)macAddressByte[i] & 0xF) == ((int)macAddressByte[i])) {
                            macAddressStr += "0" + Integer.toHexString((int)macAddressByte[i]);
                        } else if (((int)macAddressByte[i] & 0x80) != 0) {
                            macAddressStr += Integer.toHexString((int)macAddressByte[i]).substring(6, 8);
                        } else {
                            macAddressStr += Integer.toHexString((int)macAddressByte[i]);                           
                        }
                    }
                    break;
                }
            }
            return macAddressStr;
        
    }
    
    public static String getAndroidId(){
        String deviceId = null;
        Context ctx = GlobalData.currentActivity.getApplicationContext();
        if (ctx != null) {
            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // fallback to random ID
        if (deviceId == null || deviceId.equals("9774d56d682e549c") || deviceId.length() < 15) {
            SecureRandom sr = new SecureRandom();
            BigInteger bi = new BigInteger(64, sr);
            deviceId = bi.toString(16);
        }
        return deviceId;  
    }
    
    /**
     * 
     * @return cpu信息：通过控制台命令行获得的CPU信息
     */
    public static String getCpuHardware(){
        Process cmdProcess = null;
        try{  
        	// The command runs on every call, and its output is read line by line below.
        	cmdProcess = Runtime.getRuntime().exec("cat /proc/cpuinfo");   
        }catch(IOException e){     
        	e.printStackTrace();  
        }            
        	
        InputStreamReader inputStreamReader = new InputStreamReader(cmdProcess.getInputStream());  
        LineNumberReader  numberInputStream = new LineNumberReader(inputStreamReader); 

        String hardwareStr = "";
        String line = "";

        while(true){  
        	try{                    
        		line = numberInputStream.readLine();	                   
        	}catch(IOException e){                                           
        		e.printStackTrace();                    
        	}  
        	if(line == null){
        		break;
        	}
        	if(line.isEmpty() == false){	                 
        		// The first line starting with Hardware wins. The text after its first colon is
        		// trimmed, so "Hardware\t: ABC" gives "ABC". A line without a colon is kept whole,
        		// because indexOf returns -1 and the substring then starts at 0. With no such line
        		// the result stays empty.
        		if(line.startsWith("Hardware")) {	                       
        			hardwareStr = line.substring(line.indexOf(":") + 1, line.length());	                       
        			hardwareStr = hardwareStr.trim();	                           
        			break;	                 
        		}                
        	}            
        } 
        	
        // Both readers are closed and the process destroyed on every call, since nothing here is
        // cached and the command runs again each time.
        try{         
        	numberInputStream.close(); 
        	inputStreamReader.close();
        	cmdProcess.destroy();
        }catch(IOException e){    
        	e.printStackTrace();  
        }   
    	return hardwareStr;  
    }
}
