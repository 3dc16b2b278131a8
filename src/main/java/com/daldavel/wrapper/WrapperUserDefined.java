/*
 * Static helpers that let the rest of the program reach Android services through one MainActivity,
 * which setActivity must store before any other call, since almost every method dereferences it.
 * Strings going back to the caller are returned as byte arrays encoded with
 * activity.TextEncodingType, and incoming title and message bytes are decoded the same way. Dialog
 * work is posted with runOnUiThread, so it is safe to call from a background thread. The
 * progressDialog field is shared by the ActivityIndicator and ProgressDialog pairs, and each open
 * replaces it. copyFmodAsset must run before getMediaPath returns anything but null.
 */
package com.daldavel.wrapper;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Debug;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;

import com.daldavel.DaldaVelAndroid.R;
import com.daldavel.inotia4.normal.freefull.google.cn.android.common.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;

public class WrapperUserDefined {
	private static final String LOG_TAG = "WrapperUserDefined";
	private static final boolean LOG = false;
	
	/**
	 * Values of the lang argument of onCreateProgressDialog and ProgressDialogShow; any other
	 * value falls to the default message there.
	 */
	private static final int LANGUAGE_POOL_ENGLISH = 0;		//영어
	private static final int LANGUAGE_POOL_KOREA = 1;		//한국어
	private static final int LANGUAGE_POOL_CHINA_HANS = 2;	//중국어간체
	private static final int LANGUAGE_POOL_CHINA_HANT = 3;	//중국어번체
	private static final int LANGUAGE_POOL_JAPANESE = 4;	//일본어
	private static final int LANGUAGE_POOL_FRENCH = 5;		//프랑스
	private static final int LANGUAGE_POOL_GERMAN = 6;		//독일
	/**
	 * Market codes matched by requestCollaboration; GotoPLUS turns its 0 to 3 argument into one of
	 * these.
	 */
	private static final int MARKET_TSTORE = 16;
	private static final int MARKET_OLLEH = 17;
	private static final int MARKET_UPLUS = 18;
	private static final int MARKET_GOOGLE = 19;

	/**
	 * Shared by every static method and set only through the instance method setActivity, so the
	 * singleton must be used once before the static calls.
	 */
	static MainActivity activity = null; 
	private static WrapperUserDefined wrapperUserDefined = new WrapperUserDefined();
	/**
	 * One dialog slot for both the indicator pair and the ProgressDialog pair, so closing either
	 * pair dismisses whatever the last open call created.
	 */
	private static ProgressDialog progressDialog = null; 
	
	/**
	 * Stays null until copyFmodAsset has run; after that it holds the sound directory path ending
	 * in "/".
	 */
	public static String mediaPath = null;
	
	public WrapperUserDefined() 
	{
		
	}
	
	public static WrapperUserDefined getInstance()
	{
		return wrapperUserDefined;
	}
	
	public void setActivity(MainActivity _activity)
	{
		activity = _activity;
	}
	
	public static void tnklistshow()
	{
		LogI("tnklistshow");
	}
	
	public static void YOUR_CUSTOM_FUNCTION()
	{
		LogI("YOUR_CUSTOM_FUNCTION");
		return ;
	}
	
	public static void GotoMoreGames()
	{
		
		// not implemented
		
	}
	
	public static void GotoURL( String sender )
	{
		String marketurl = sender;
		// FLAG_ACTIVITY_NEW_TASK lets the view intent start its own task, so the URL opens in
		// whatever app handles the scheme.
		Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketurl));
		marketIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(marketIntent);
		return ;
	}

	// http connection
	public static Object GetNoticeHttp( String request)
	{
		// Blocking GET of the given URL; returns null when the request fails, the response has no
		// entity or the text cannot be re-encoded, and the connection manager is shut down in
		// every case.
		LogI("GetNoticeHttp");
		byte[] returnString = null;
		DefaultHttpClient client = new DefaultHttpClient();

		try
		{
			HttpGet get = new HttpGet(request);

			// Get the response
			HttpResponse responseGet = client.execute(get);  
			
			
			HttpEntity resEntityGet = responseGet.getEntity();
			
			if (resEntityGet != null) {
	            try
	            {
	            	String str = EntityUtils.toString(resEntityGet);
	            	// The body is read as a String, then turned back into bytes in the shared
	            	// encoding so the caller gets the same encoding as every other string from
	            	// this class.
	            	returnString = str.getBytes(activity.TextEncodingType);
	            }
	            catch(Exception e)
	            {
	            	e.printStackTrace();
	            }
			}
		}
	    catch (Exception e)
		{
	    	e.printStackTrace();			    	
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
    	return returnString;        			
    }
	
	// Shows an alert dialog; title and message are encoded with activity.TextEncodingType
	public static void alertPopup( final byte[] title, final byte[] message)
	{
		try
		{
			// Decoding happens on the calling thread, so an unsupported encoding is caught here
			// before anything is posted and no dialog appears.
			final String titleStr = new String( title, activity.TextEncodingType);
			final String messageStr = new String( message, activity.TextEncodingType);
			activity.runOnUiThread(new Runnable() {
				public void run() 
				{
					AlertDialog.Builder resultDialog = new AlertDialog.Builder(activity);
					resultDialog.setTitle(titleStr);
					resultDialog.setMessage(messageStr);
					resultDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick( DialogInterface dialog, int which)
						{
						}
					});
					// Back on key-down dismisses and consumes the event; the matching key-up and
					// every other key are left to the default handling by returning false.
					resultDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
						{
							if( event.getAction() == KeyEvent.ACTION_DOWN )
							{
								if( keyCode == KeyEvent.KEYCODE_BACK )
								{
									dialog.dismiss();
									return true;
								}
							}
							return false ; 
						}
					});
					resultDialog.create();
					resultDialog.show();
				}
			});
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

    public static void AndroidPopupOpen(String title, String Meg, int type)
    {
        final String strtitle = title;
        final String strMeg = Meg;
        final int ntype = type;
        activity.runOnUiThread(new Runnable() {
            public void run() 
            {
            	// Type 0 shows OK and Cancel, with OK opening a fixed URL through GotoURL; any
            	// other type shows a single OK that does nothing beyond closing the dialog.
            	if(ntype == 0)
            	{
            		new AlertDialog.Builder(activity)
            		.setIcon(R.drawable.alert_dialog_icon)
            		.setTitle(strtitle)
            		.setMessage(strMeg)
            		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int whichButton) 
            			{
            				GotoURL("http://bridge.example/redirect/r.c2s?g=404");
            			}
            		})
            		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int whichButton) 
            			{
            				dialog.dismiss();
            			}
            		})
            		.show();
            	}
            	else
            	{
            		new AlertDialog.Builder(activity)
            		.setIcon(R.drawable.alert_dialog_icon)
            		.setTitle(strtitle)
            		.setMessage(strMeg)
            		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int whichButton) 
            			{
            				
            			}
            		})
            		.show();
            	}
            }
        });
    }
    
    public static void ActivityIndicatorOpen()
    {
        try
        {
            activity.runOnUiThread(new Runnable() {
                public void run() 
                {
                    // Activity.runOnUiThread runs at once when already on the UI thread, so the
                    // earlier dialog is dismissed before the new one is created and stored.
                    ActivityIndicatorClose();
                    
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage("Connecting..");
                    progressDialog.setIndeterminate(true);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    // Not cancelable, so it stays up until ActivityIndicatorClose or
                    // ProgressDialogDismiss is called.
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        } 
    }

    public static void ActivityIndicatorClose()
    {
        try
        {
            activity.runOnUiThread(new Runnable() {
                public void run() 
                {
                    // The field is not cleared after dismissing, so a later close calls dismiss
                    // again on the same dialog.
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
            });
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    
    public static Object GetPackageName() throws Exception
    {
        String name = activity.getPackageName();
        // An unsupported encoding name propagates to the caller as an exception, unlike the other
        // string getters.
        return (name.getBytes(activity.TextEncodingType));
    }
    private static void LogI(String msg)
	{
		if (LOG)
		{
			Log.i(LOG_TAG , msg );
		}
	}
    /**
     * Reads an XML resource laid out as key elements each followed by a string element, and
     * returns the string after the first key whose text equals key. Example: with
     * <key>title</key><string>Hi</string>, key "title" sets tag on the key element, and the next
     * string start tag returns the bytes of "Hi". A missing key or any parse error returns null.
     * The resource id is looked up by name as package:xml/fileName, and that lookup is not inside
     * the try.
     */
    public static Object GetStringFromXml(String fileName, String key) 
	{
		boolean loop = true;
		boolean tag = false;
		byte[] returnString = null;

		String makeFilename = activity.getPackageName() + ":xml/" + fileName;

		int xmlId = activity.getResources().getIdentifier(makeFilename, null, null);
		XmlResourceParser xpp = activity.getResources().getXml(xmlId);

		LogI("start to parse xml");
		LogI( "filename: "+ fileName +"key: "+ key );
		while( loop )
		{
			try
			{
				switch( xpp.getEventType() )
				{
					case XmlPullParser.END_DOCUMENT:
						loop = false;
						break;

					case XmlPullParser.START_TAG:
						// The getName check runs first, so nextText is called only on key
						// elements; it moves the parser to the key's end tag, and xpp.next then
						// continues past it.
						if( xpp.getName().equals("key") && xpp.nextText().equals(key) )
						{
							tag = true;
						}
						else if( tag )
						{
							// Once a key matches, the first string element after it is taken, even
							// if other elements come between.
							if( xpp.getName().equals("string") )
							{
								String sz = xpp.nextText();						
								LogI("string: " + sz);

								// TextEncodingType 설정
								returnString = sz.getBytes(activity.TextEncodingType);
								loop=false;
							}
						}
						break;
					case XmlPullParser.TEXT:
						break;
				}
				xpp.next();
			}
			catch( java.lang.Throwable e )
			{
				LogI("fail to parse xml");

				break;
			}
		}
		xpp.close();

		return returnString;
	}
    
    /**
     * Like GetStringFromXml, but the value after the key is an array and the string at position
     * index is returned. Example: key "names" followed by an array of a, b and c with index 1: the
     * first string finds currentIdx 0, not 1, so it is raised to 1; the second finds 1, which
     * equals index, and returns "b". An index past the end of the array returns null.
     */
    public static Object GetStringFromXmlEx( String fileName, String key, int index)
	{
		boolean	loop		= true;
		boolean	tag			= false;
		byte[]	returnString	= null;
		int		currentIdx	= 0;
		
		String makeFilename = activity.getPackageName() + ":xml/" + fileName;
		int xmlId = activity.getResources().getIdentifier(makeFilename, null, null);

		XmlResourceParser xpp = activity.getResources().getXml(xmlId);
		
		LogI("start to parse xml");
		LogI( "filename: "+ fileName +"key: "+ key );

		while( loop )
		{
			try
			{
				switch( xpp.getEventType() )
				{
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.END_DOCUMENT:
						loop = false;
						break;
					case XmlPullParser.START_TAG:
					{
						if( xpp.getName().equals("key") && xpp.nextText().equals(key) )
						{
							tag = true;
						}
						else if( tag )
						{
							if( xpp.getName().equals("array") )
							{
								currentIdx = 0;										
							}
							else if( xpp.getName().equals("string") )
							{
								// Skipped strings are not read with nextText, so their text events
								// pass through the switch, which has no TEXT case.
								if( currentIdx == index )
								{
									String sz = xpp.nextText();
									returnString = sz.getBytes(activity.TextEncodingType);
									loop = false;
								}
								else 
								{
									currentIdx++;
								}
							}
						}
					}
					break;
					case XmlPullParser.END_TAG:
						if( tag )
						{
							// Closing the matched array clears tag, so strings in a later array
							// under another key are not counted toward index.
							if( xpp.getName().equals("array") )
							{
								tag = false;
							}
						}
						break;
				}
				xpp.next();
			}
			catch( java.lang.Throwable e )
			{
				LogI("fail to parse xml");
				break;
			}
		}		
		xpp.close();
		return returnString;
	}
    
    /**
     * Always returns the fixed text below, encoded, or null if the encoding name is rejected.
     */
    public static Object GetSerialno()
	{
    	byte[] returnString = null;
    	String serialno = null;
    	serialno = "SERIALNOERROR";
    	try
		{
			returnString = serialno.getBytes(activity.TextEncodingType);	
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return (returnString);
	}
    
    public static long getMaxMemory()
	{
		Runtime rt = Runtime.getRuntime();
		// Largest Java heap the runtime will try to use, in bytes.
		return rt.maxMemory();
	}
	
	public static long getTotalMemory()
	{
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory();
	}
	
	public static long getFreeMemory()
	{
		Runtime rt = Runtime.getRuntime();
		return rt.freeMemory();
	}
	
	/**
	 * Java heap bytes in use: heap currently obtained minus the free part of it. Example: 32 MB
	 * total with 10 MB free gives 22 MB.
	 */
	public static long getAllocMemory()
	{
		Runtime rt = Runtime.getRuntime();
		long total = rt.totalMemory();
		long free = rt.freeMemory();
		return ( total - free );		
	}
	
	/**
	 * Returns the memory the system reports as available to all apps, in bytes, not a limit on
	 * this process.
	 */
	public static long getNativeMaxMemory()
	{
		ActivityManager am = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo( mi);
		return mi.availMem;
	}
	
	/**
	 * The three Debug calls below report this process's native heap size, allocated bytes and free
	 * bytes.
	 */
	public static long getNativeTotalMemory()
	{
		return Debug.getNativeHeapSize();
	}
		
	public static long getNativeAllocMemory()
	{
		return Debug.getNativeHeapAllocatedSize();
	}
	
	public static long getNativeFreeMemory()
	{
		return Debug.getNativeHeapFreeSize();
	}
	
	/////////////////////////////////Fmod 파일  
	public void copyFmodAsset()
	{
		AssetManager mAssetManager = activity.getAssets();
		String[] files = null;
		try 
		{
			files = mAssetManager.list("sound");
		} 
		catch (IOException e) 
		{
		   Log.e("ERROR", e.getMessage());
		}

		String sdCardMounted = Environment.getExternalStorageState();		
		File dir;

		if(Environment.MEDIA_MOUNTED.equals(sdCardMounted))
		{
			File sdCard = activity.getExternalFilesDir(null);
			dir = new File(sdCard.getPath() + "/sound");
		}
		else
		{
			File internal = activity.getFilesDir();
			dir = new File(internal.getPath() + "/sound");
		}
		if(!dir.exists())
			dir.mkdirs();

		for(int i = 0; i < files.length; i++)
		{
			// target file name drops the 4-character asset extension
			File file = new File(dir, files[i].substring(0, files[i].length() - 4));
			try
			{	
				// A file is copied again only when missing or when its length differs from the
				// asset's. If the file exists and assetLength throws, the exception is caught
				// below, so that file is kept as it is.
				if(!file.exists() || file.length() != assetLength(mAssetManager, "sound/" + files[i]))
				{
					// Both streams are closed in the finally block even if copyFile fails; the
					// failure then reaches the per-file catch and the loop moves on to the next
					// asset.
					InputStream in = mAssetManager.open("sound/" + files[i], AssetManager.ACCESS_UNKNOWN);
					OutputStream out = new FileOutputStream(file);
					try
					{
						copyFile(in, out);
						out.flush();
					}
					finally
					{
						in.close();
						out.close();
					}
				}
			} 
			catch(Exception e)
			{
				e.getMessage();
				Log.e("ERROR", "Copy ERROR");
			}
		}
		mediaPath = dir.getPath();
		mediaPath = mediaPath + "/";
	}
	
	private static long assetLength(AssetManager assets, String name) throws IOException
	{
		// openFd reports the stored length of the asset, and the descriptor is closed before
		// returning.
		AssetFileDescriptor fd = assets.openFd(name);
		try
		{
			return fd.getLength();
		}
		finally
		{
			fd.close();
		}
	}

	/**
	 * Moves data in 1024-byte chunks until read returns -1; it closes neither stream, which is
	 * left to the caller.
	 */
	private static void copyFile(InputStream in, OutputStream out) throws IOException 
	{
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Implemented in the native library; called only when the OK button of ExitPopup is pressed.
	 */
	public static native void nativeExitCB();
	public static String getMediaPath()
	{
		return mediaPath;
	}
	
	/**
	 * Builds but does not show a spinner dialog whose text comes from lang, and which the user
	 * cannot cancel. Unknown values get the default text.
	 */
	public static ProgressDialog onCreateProgressDialog(int lang) 
	{
			
	    ProgressDialog pDialog = new ProgressDialog(activity);

	    pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    switch(lang)
	    {
	    case LANGUAGE_POOL_ENGLISH:
	    	pDialog.setMessage("Loading...");
	    	break;

	    case LANGUAGE_POOL_KOREA:
	    	pDialog.setMessage("로딩 중...");
	    	break;
		
		case LANGUAGE_POOL_CHINA_HANS:
			pDialog.setMessage("载入中 ...");
			break;
		
		case LANGUAGE_POOL_CHINA_HANT:
		    pDialog.setMessage("載入中...");
		    break;
		    
		case LANGUAGE_POOL_JAPANESE:
		    pDialog.setMessage("読み込み中...");
		    break;
		    
		case LANGUAGE_POOL_FRENCH:
	    	pDialog.setMessage("Loading...");
	    	break;
	    	
		case LANGUAGE_POOL_GERMAN:
			pDialog.setMessage("Laden...");
			break;
			
	   	default:
	   		pDialog.setMessage("Loading...");
	   		break;
	    }
	    pDialog.setCancelable(false);
	    return pDialog;
	}
	
	public static void ProgressDialogShow(final int lang)
	{
		try
        {
            activity.runOnUiThread(new Runnable() {
                public void run() 
                {
                	// A dialog from an earlier call is dismissed first, so none is left out of
                	// ProgressDialogDismiss's reach.
                	if (progressDialog != null)
                	{
                		progressDialog.dismiss();
                	}
                	// Shown on the UI thread and stored in the shared slot, so
                	// ProgressDialogDismiss and ActivityIndicatorClose can close it.
                	progressDialog = onCreateProgressDialog(lang);
                	progressDialog.show();
                }
            });
		}
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}
	
	/**
	 * Closes the dialog in the shared slot, if any, on the UI thread.
	 */
	public static void ProgressDialogDismiss()
	{
		try
        {
            activity.runOnUiThread(new Runnable() {
                public void run() 
                {
                	if (progressDialog != null)
                	{
                		progressDialog.dismiss();
                	}
                }
            });
		}
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}
	
	// Meg holds the OK and Cancel button labels separated by '|'
	public static void ExitPopup(String title, String content, String Meg)
	{
		final String strtitle = title;
		final String strcontent = content;
		// StringTokenizer merges repeated delimiters, so "OK||Cancel" still yields OK and Cancel.
		// With fewer than two tokens, nextToken throws before the try, and the exception reaches
		// the caller.
		StringTokenizer tempStr = new StringTokenizer( Meg,  "|" );
		
		final String strOK = tempStr.nextToken();
		final String strCANCEL  = tempStr.nextToken();
		
		try
        {
            activity.runOnUiThread(new Runnable() 
            {
                public void run() 
                {
                	new AlertDialog.Builder(activity)
            		.setIcon(com.daldavel.inotia4.normal.freefull.google.cn.android.common.R.drawable.ic_launcher)
            		.setTitle(strtitle)
            		.setMessage(strcontent)
            		.setPositiveButton(strOK, new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int whichButton) 
            			{
            				// The dialog is not dismissed here; what happens next is left to the
            				// native callback.
            				nativeExitCB();
            			}
            		})
            		.setNegativeButton(strCANCEL, new DialogInterface.OnClickListener() 
            		{
            			public void onClick(DialogInterface dialog, int whichButton) 
            			{
            				dialog.dismiss();
            			}
            		}).setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event )
						{
							if( event.getAction() == KeyEvent.ACTION_DOWN )
							{
								if( keyCode == KeyEvent.KEYCODE_BACK )
								{
									dialog.dismiss();
									return true;
								}
							}
							return false ; 
						}
            		}).show();
                }
            });
		}
        catch(Exception e)
        {
            e.printStackTrace();
        }		
	}
	
	/**
	 * Hex-encodes the bytes returned by WrapperJinterface.CC_MD5 for the text's bytes in the
	 * platform default charset, or returns null on any exception.
	 */
	public static String CC_MD5(String data)
	{
		String s = "";
		try
		{
			byte[] tempdata = data.toString().getBytes();
			
			byte[] tempkey = (byte[]) WrapperJinterface.CC_MD5(tempdata);
			
			for (int k = 0; k < tempkey.length; k++)
			{
				// %02x on a Byte gives exactly two lowercase digits, negative values included.
				// Example: 10 becomes 0a, and -1 becomes ff.
				s += String.format("%02x", tempkey[k]);
				
			}
			return s;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Maps 0 to 3 onto the four market codes with nType 0, a product view, and starts the
	 * resulting intent. Exceptions from building or starting it are printed, not thrown.
	 */
	public static void GotoPLUS( int marketType )
	{
		Intent intent = null;
		try
		{
			String AID;
			switch( marketType )
			{
			case 0 :
				AID = "YOUR_TSTORE_AID";
				intent = requestCollaboration( activity, AID, 0, MARKET_TSTORE);
				break;
			case 1 :
				AID = "";
				intent = requestCollaboration( activity, AID, 0, MARKET_OLLEH);
				break;
			case 2 :
				AID = "";
				intent = requestCollaboration( activity, AID, 0, MARKET_UPLUS);
				break;
			case 3:
				AID = "YOUR_GOOGLE_PLAY_PACKAGE";
				intent = requestCollaboration( activity, AID, 0, MARKET_GOOGLE);
				break;
			default :
				break;
			}
			
			activity.startActivity( intent );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Builds the intent for one market code, or returns null for MARKET_UPLUS, for unknown codes
	 * and when the MARKET_TSTORE app is not installed. nType 0 asks for a product page and nType 1
	 * for a search. For other nType values the MARKET_OLLEH and MARKET_TSTORE intents carry no
	 * request data.
	 */
	public static Intent requestCollaboration(Context context, String AID, int nType, int nMarketType)
	{
		PackageManager pm = context.getPackageManager();

		Intent intent = null;

		switch (nMarketType)
		{
		case MARKET_OLLEH:							
			intent = new Intent(Intent.ACTION_VIEW);
			if(intent != null)
			{				
				if (nType == 0)
				{					
					intent.setType("vnd.kt.olleh.storefront/detail.kt.olleh.storefront");
					intent.putExtra("CONTENT_TYPE", "APPLICATION");
					intent.putExtra("P_TYPE", "c");
					intent.putExtra("P_ID", "YOUR_OLLEH_PRODUCT_ID");  
					intent.putExtra("N_ID", "A0001");
				}
				else if (nType == 1)
				{					
					intent.setType("vnd.kt.olleh.storefront/search.kt.olleh.storefront");
					intent.putExtra("N_ID", "A");  
					intent.putExtra("KEYWORD", "(예시소프트)");
				}
			}
			break;					
		case MARKET_TSTORE:							
			if (pm != null)
			{
				// getLaunchIntentForPackage returns null when that package is not installed, so
				// the extras below are set only if it is.
				intent = pm.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
				
				if (intent != null)
				{
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
					intent.setAction("COLLAB_ACTION");

					if (nType == 0)
					{					
						// The request is passed as a byte array in the platform default charset;
						// with nType 0 it holds the AID between PRODUCT_VIEW/ and /0.
						intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + AID + "/0").getBytes());
					}
					else if (nType == 1)
					{
						intent.putExtra("com.skt.skaf.COL.URI", ("SEARCH_ACTION/1/예시소프트").getBytes());
					}
					
					intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
				}
			}
			break;
		case MARKET_UPLUS:
			//콜라보레이션 미지원				
			break;
			
		case MARKET_GOOGLE:
		{
			// AID is used as the package id in a market details URI, which opens that app's store
			// page.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+AID));
			break;
		}
		default:
			break;
		}

		return intent;
	}

}
