/*
 * Builds the resource request URL, and a rotation of packageName!sign that PackageDownloadHandler
 * uses as a zip password.
 */
package com.talsavia.ptsdk.net;

public class ResourceUrl {
	public static String rotate(String packageName,String sign,int size) {
    	String needRotateStr = packageName + "!" + sign;
    	// Reduces size modulo the string length when it is larger: with "ab!cd" and size 7, size
    	// becomes 2 and the result is "!cdab".
    	if(size > needRotateStr.length()){
    		int a = size/needRotateStr.length();
    		size -= a*needRotateStr.length();
    	}
    	String firstHalf = needRotateStr.substring(0, size);
    	String latterHalf = needRotateStr.substring(size);
    	return latterHalf + firstHalf;
    }
    
    public static String buildUrl(String packageName,String sign,String str) {
    	String url = "https://front.resources.example/resource/layouting/"
				+ packageName + "!" + sign +"/?sign=" + str;
    	return url;
    }
}
