/*
 * Loads named resources as Bitmaps, InputStreams or BufferedReaders, trying an external override
 * directory first and the app's bundled assets second. resourcePath builds both candidate
 * locations, and the public loaders fall back from the external path to the asset path. They
 * return null when neither works, and callers own and must close any stream or reader returned.
 */
package com.talsavia.ptsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talsavia.ptsdk.core.state.GlobalData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceUtils
{

	public static Bitmap loadBitmap(Context context, String path)
	{
		// A file that exists but does not decode also gives null here, so the asset copy is tried.
		Bitmap ret = loadExternalBitmap(context, path);
		if (ret != null)
		{
			DebugLog.logInfo("ResourceUtils", "[" + path + "] Use external resource");
		}
		else
		{
			ret = loadAssetBitmap(context, path);
			// This is logged even when the asset is missing and ret stays null.
			DebugLog.logInfo("ResourceUtils", "[" + path + "] Use assets resource");
		}
		return ret;
	}

	private static String resourcePath(Context context, String path, boolean isExternal)
	{
		if (isExternal == true)
		{
			// dataDirectory is joined without a separator, so it needs a trailing slash. For
			// package a.b and path img/x.png the result is dataDirectory + a.b/ptsdk/img/x.png,
			// and the asset path is ptsdk/img/x.png.
			String directory = GlobalData.dataDirectory + context.getPackageName();
			return directory + "/ptsdk/" + path;
		}
		else
		{
			return "ptsdk/" + path;
		}
	}

	// return null when both failed
	public static InputStream openStream(Context context, String path)
	{
		InputStream in = openExternalStream(context, path);
		if (in != null)
		{
			DebugLog.logInfo("ResourceUtils", "[" + path + "] Use external resource");
		}
		else
		{
			in = openAssetStream(context, path);
			DebugLog.logInfo("ResourceUtils", "[" + path + "] Use assets resource");
		}
		return in;
	}

	private static Bitmap loadExternalBitmap(Context context, String path)
	{
		String filepath = resourcePath(context, path, true);
		File file = new File(filepath);
		if (file.exists() == false)
		{
			return null;
		}

		// decodeFile returns null for content it cannot decode.
		return BitmapFactory.decodeFile(filepath);
	}

	private static Bitmap loadAssetBitmap(Context context, String path)
	{
		Bitmap ret = null;
		String assetpath = resourcePath(context, path, false);
		InputStream in = null;
		try
		{
			in = context.getAssets().open(assetpath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		if (in != null)
		{
			ret = BitmapFactory.decodeStream(in);
			try
			{
				// The stream is closed here because the decoded Bitmap no longer needs it.
				in.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return ret;
	}

	// may return null when both failed
	public static BufferedReader openReader(Context context, String path)
	{
		BufferedReader in;
		String filepath = resourcePath(context, path, true);
		File file = new File(filepath);
		// Once the external file exists, a failure to open it returns null without trying assets,
		// unlike openStream.
		if (file.exists() == true)
		{
			in = null;
			try
			{
				in = new BufferedReader(new FileReader(filepath));
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
			DebugLog.logInfo("ResourceUtils", "[" + path + "] Use external resource, return=" + in);
			return in;
		}
		else
		{
			String assetpath = resourcePath(context, path, false);
			try
			{
				InputStream is = context.getAssets().open(assetpath);
				InputStreamReader isr = new InputStreamReader(is);
				in = new BufferedReader(isr);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				return null;
			}
			DebugLog.logInfo("ResourceUtils", "[" + path + "] Use assets resource, return=" + in);
			return in;
		}
	}

	// return null when the external file is missing or cannot be opened
	private static InputStream openExternalStream(Context context, String path)
	{
		FileInputStream fin = null;
		String filepath = resourcePath(context, path, true);
		File file = new File(filepath);
		if (file.exists() == true)
		{
			try
			{
				fin = new FileInputStream(file);
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
			}
		}
		return fin;
	}

	// return null when the asset cannot be opened
	private static InputStream openAssetStream(Context context, String path)
	{
		// The asset path has no package part, since assets are already scoped to this app.
		String assetpath = resourcePath(context, path, false);
		InputStream in = null;
		try
		{
			in = context.getAssets().open(assetpath);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return in;
	}
}
