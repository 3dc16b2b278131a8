/*
 * Collects device identifiers: an Android ID with a random fallback, the hardware address of the
 * first wireless or Ethernet interface, and the CPU hardware name from /proc/cpuinfo. The address
 * and CPU name are computed once and kept in static fields. The ID is fetched again on every call.
 * The lookups are independent and can run in any order, but the ID lookup dereferences the shared
 * current activity, so that activity must be set first.
 */
package ly.count.android.api;

import android.content.Context;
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

public class DeviceInfo {
	public static String deviceId() {
        String deviceId = null;
        
        // get Android device ID
        Context ctx = GlobalData.currentActivity.getApplicationContext();
        if (ctx != null) {
            deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        
        // fallback to random ID
        if (deviceId == null || deviceId.equals("9774d56d682e549c") || deviceId.length() < 15) {
            SecureRandom sr = new SecureRandom();
            // 64 random bits printed in base 16 give at most 16 hex digits, and fewer when the
            // leading digits are zero. A new value is drawn on every call, so the fallback ID is
            // not stable between calls.
            BigInteger bi = new BigInteger(64, sr);
            deviceId = bi.toString(16);
        }

        return deviceId;  
    }

    /**
     * Null means not yet computed. An empty result is cached too, so a device with no matching
     * interface is not scanned again.
     */
    private static String cachedMacAddress = null;
    public static String getMacAddress() {    
        if (cachedMacAddress == null) {
            String macAddressStr = null;

            Enumeration<NetworkInterface> ifaces;
            try {
                ifaces = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException e) {
                e.printStackTrace();
                // Returns null without caching, so a later call tries the lookup again.
                return macAddressStr;
            }
            macAddressStr = "";
            while (ifaces.hasMoreElements()) {
                NetworkInterface iface = ifaces.nextElement();
                String ifaceName = iface.getName().toLowerCase();
                // Only the first interface named wlan… or eth… is used. The loop stops there even
                // if that interface has no address, which leaves an empty string.
                if (ifaceName.startsWith("wlan") || ifaceName.startsWith("eth")) {
                    byte[] macAddressByte = null; 
                    try {
                        macAddressByte = iface.getHardwareAddress();
                    } catch (SocketException e) {
                        e.printStackTrace();
                    }
                    macAddressStr = "";
                    // Each byte becomes two lowercase hex digits with no separator, so six bytes
                    // give twelve characters. 0x0A passes the first test and gives "0a". 0xAB is
                    // negative as an int, so toHexString gives "ffffffab" and characters 6 to 8
                    // give "ab". 0x3C gives "3c" directly.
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
            cachedMacAddress = macAddressStr;
        }
        return cachedMacAddress;
    }
    
    /**
     * Caches the parsed Hardware value; an empty result is cached as well.
     */
    private static String cachedCpuHardware = null;
    static public String getCpuHardware(){
        if (cachedCpuHardware == null) {
            Process cmdProcess = null;
            try{
                cmdProcess = Runtime.getRuntime().exec("cat /proc/cpuinfo");
            }catch(IOException e){
                e.printStackTrace();
            }

            InputStreamReader inputStreamReader = new InputStreamReader(cmdProcess.getInputStream());
            LineNumberReader numberInputStream = new LineNumberReader(inputStreamReader);
            String hardwareStr = "";
            String line = "";

            while(true){
                try{
                    line = numberInputStream.readLine();
                    if(line == null){
                        break;
                    }
                    if(line.isEmpty() == false){
                        if(line.startsWith("Hardware")){
                            // Takes the text after the first colon, so "Hardware\t: ABC" gives
                            // "ABC". Without a colon, indexOf gives -1 and the whole line is kept.
                            hardwareStr = line.substring(line.indexOf(":") + 1, line.length());
                            hardwareStr = hardwareStr.trim();
                            break;
                        }
                    }
                }catch(IOException e){
                    e.printStackTrace();
                }                      
            }
            try{
                numberInputStream.close();
                inputStreamReader.close();
                cmdProcess.destroy();
            }catch(IOException e){
                e.printStackTrace();
            }
            cachedCpuHardware = hardwareStr;
            cachedCpuHardware = cachedCpuHardware.trim();
        }
        return cachedCpuHardware;
    }
}
