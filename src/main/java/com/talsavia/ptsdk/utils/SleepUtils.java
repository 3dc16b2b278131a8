/*
 * Sleeps the calling thread for milliseconds, printing rather than propagating interruptions.
 */
package com.talsavia.ptsdk.utils;

public class SleepUtils {

    public static void sleep(int sleepTime){
        try {
            Thread.sleep(sleepTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
