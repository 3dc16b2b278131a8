/*
 * Holds one public static flag, enabled, which is true by default.
 */
package com.talsavia.ptsdk.debug;

public class SdkConfig 
{
	public static boolean enabled = true;
}
