/*
 * Holds one global switch that Logger.log checks before writing anything; it is false by default.
 */
package com.talsavia.ptsdk.debug;

public class DebugConfig {

	public static boolean debugEnabled = false;

}
