/*
 * Host stand-in: android.app.NativeActivity's onCreate loads a native game library through the
 * class loader, which Robolectric cannot do. This shadow runs Activity.onCreate directly so that
 * GrapeBaseNativeActivity and its subclasses can start under Robolectric. Robolectric keeps one
 * shadow per object, so it extends ShadowGameInput for the start programs' input.
 */
package host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowGameInput {
	@RealObject
	private NativeActivity realActivity;

	@Implementation
	protected void onCreate(Bundle savedInstanceState) {
		// Only Activity.onCreate runs here; the real NativeActivity.onCreate also loads the native
		// library and starts its native code.
		reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
	}

	@ForType(Activity.class)
	interface ActivityReflector {
		@Direct
		void onCreate(Bundle savedInstanceState);
	}
}
