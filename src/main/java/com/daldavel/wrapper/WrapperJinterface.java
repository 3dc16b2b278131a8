package com.daldavel.wrapper;

public class WrapperJinterface {
	public static Object CC_MD5(byte[] data) {
		return null;
	}
}
