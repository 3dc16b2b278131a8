package com.talsavia.ptsdk.test;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void nativeScreenOpens() {
		assertNotNull(Robolectric.buildActivity(TestNativeActivity.class).setup().get());
	}
}
