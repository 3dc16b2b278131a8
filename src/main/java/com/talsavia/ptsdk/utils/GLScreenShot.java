/*
 * Captures one frame of the current OpenGL surface and hands it to a registered callback, either
 * as a Bitmap or as the path of a JPEG file. The surface size comes from eglQuerySurface or
 * setWidthHeight and is stored in one-element arrays that savePixels reads. The size must be set
 * before a pending request is served.
 */
package com.talsavia.ptsdk.utils;

import android.graphics.Bitmap;

import com.talsavia.ptsdk.core.state.GlobalData;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Captures one frame on request: shotScreen only sets a flag, and the pixels are read on the next
 * processFrame call made on the GL thread.
 */
public class GLScreenShot
{
	private static GLScreenShot	instance;
	/**
	 * This field is static and replaced on each processFrame call, so savePixels reads from
	 * whichever context was passed last.
	 */
	private static GL10			gl;
	int[]						width	= new int[1];

	int[]						height	= new int[1];

	private ScreenShotCallback	callback;
	private volatile boolean	shotPending	= false;
	/**
	 * Mode 2 delivers the Bitmap itself and mode 1 writes a JPEG and delivers its path. Any other
	 * value captures nothing but still clears the pending request.
	 */
	private int					saveMode	= 2;

	private static Bitmap savePixels(int x, int y, int w, int h)
	{
		DebugLog.logInfo("GLScreenShot", "SavePixels() is called");
		int b[] = new int[w * h];
		int bt[] = new int[w * h];
		IntBuffer ib = IntBuffer.wrap(b);
		ib.position(0);
		// Reads w*h RGBA pixels, counted from the bottom-left origin, packed one per int into b.
		gl.glReadPixels(x, y, w, h, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, ib);

		// swap red and blue channels and flip the image vertically
		for (int i = 0, k = 0; i < h; i++, k++)
		{
			for (int j = 0; j < w; j++)
			{
				int pix = b[i * w + j];
				// Example: pix 0x11223344 becomes 0x11443322, so bytes 0x22 and 0x44 trade places.
				// Row i is written to row h-1-i because GL rows start at the bottom.
				int pb = (pix >> 16) & 0xff;
				int pr = (pix << 16) & 0x00ff0000;
				int pix1 = (pix & 0xff00ff00) | pr | pb;
				bt[(h - k - 1) * w + j] = pix1;
			}

		}

		return Bitmap.createBitmap(bt, w, h, Bitmap.Config.ARGB_8888);
	}

	private void saveJpg(Bitmap bm, String fullname)
	{

		try
		{
			DebugLog.logInfo("GLScreenShot", "Save JPG: " + fullname);
			FileOutputStream fos = new FileOutputStream(fullname);
			// Quality is 70 out of 100. A path that cannot be opened is only logged, and the
			// caller still passes that path to the callback.
			bm.compress(Bitmap.CompressFormat.JPEG, 70, fos);
			try
			{
				fos.flush();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				fos.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}

	}

	public static GLScreenShot getInstance()
	{
		if (instance == null)
		{
			instance = new GLScreenShot();
		}
		return instance;
	}

	public void shotScreen()
	{
		DebugLog.logInfo("GLScreenShot", "shotScreen() is called");
		shotPending = true;
	}

	public void setSaveMode(int mode)
	{
		this.saveMode = mode;
	}

	public void setCallback(ScreenShotCallback callback)
	{
		this.callback = callback;
	}

	public void processFrame(EGL10 egl, EGLDisplay display, EGLSurface surface){
		DebugLog.logInfo("GLScreenShot", "processFrame(EGL10) is called");
		// The surface's width and height go into the one-element arrays read later by savePixels.
		egl.eglQuerySurface(display, surface, EGL10.EGL_WIDTH, width);
		egl.eglQuerySurface(display, surface, EGL10.EGL_HEIGHT, height);
		EGLContext cur = egl.eglGetCurrentContext();
		processFrame((GL10)cur.getGL());
	}
	
	public void processFrame(GL10 gl) {
		
		DebugLog.logInfo("GLScreenShot", "processFrame(GL10) is called");
		this.gl = gl;
		if (shotPending) {
			// Without a callback no pixels are read, yet the request below is still cleared.
			if (callback != null) {
				Bitmap bm = savePixels(0, 0, width[0], height[0]);
				if (saveMode == 2) {
					callback.onCaptured(bm);
				} else if (saveMode == 1) {
					// Each capture overwrites the same file in the current activity's private
					// files directory.
					String fn = GlobalData.currentActivity.getFilesDir() + "/s.jpg";
					saveJpg(bm, fn);
					callback.onCaptured(fn);
				}
			}
			shotPending = false;
		}
		
	}
	
	public void setWidthHeight(int w, int h) {
		width[0] = w;
		height[0] = h;
		DebugLog.logInfo("GLScreenShot", "setWidthHeight(): width =  " + width[0] + "height =  " + height[0]);
	
	}
}
