package com.daldavel.wrapper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WrapperJinterface {
	/**
	 * Returns the 16-byte MD5 digest of data as a byte[].
	 */
	public static Object CC_MD5(byte[] data) throws NoSuchAlgorithmException {
		// A new MessageDigest on every call, so concurrent callers share no state.
		return MessageDigest.getInstance("MD5").digest(data);
	}
}
