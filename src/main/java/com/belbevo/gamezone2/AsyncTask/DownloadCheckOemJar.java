/*
 * Resolves the OEM code on a background thread and sends one message to the given handler; nothing
 * else is kept.
 */
package com.belbevo.gamezone2.AsyncTask;

import android.app.Activity;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belbevo.androidtool.Config;

/**
 * Finds this device's OEM code for the gamezone jar at start and reports it to the handler: what
 * CHECK_OEM_RESULT with the code under "oem".
 * <p>
 * The code comes from the lobby web server: the text file Config.URL_CHECK_OEM + "&lt;device model&gt;.txt"
 * (Build.MODEL in lower case, URL-encoded) holds the OEM code of that model, e.g. "028". When there is no
 * such file, the server cannot be reached or the file is empty, the result is "000" and the lobby keeps the
 * default OEM code that Unity gives.
 * <p>
 * It starts itself when constructed (the lobby keeps no reference to it).
 */
public class DownloadCheckOemJar
{
	public static int CHECK_OEM_RESULT = 1;
	
	private String TAG = "DownloadCheckOemJar";
	private Handler m_handlerResult = null;
	
	/**
	 * The work starts here on a new thread, so the handler gets its answer later, on the handler's
	 * own thread.
	 */
	public DownloadCheckOemJar(Activity act, Activity act2, Handler handler)
	{
		m_handlerResult = handler;
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				CheckOem();
			}
		}).start();
	}
	
	private void CheckOem()
	{
		// Stays "000" whenever the fetch throws or the file is blank.
		String sOem = "000";
		// Uri.encode escapes the lower-cased model, e.g. a model "AB C1" asks for "ab%20c1.txt".
		String sUrl = Config.URL_CHECK_OEM + Uri.encode(Build.MODEL.toLowerCase()) + ".txt";
		try
		{
			// trim drops the line end a text file may carry, so "028\n" yields "028".
			String sContent = DownloadCommon.getContent(sUrl).trim();
			if(sContent.length() > 0)
			{
				sOem = sContent;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG, "no OEM code from " + sUrl + " : " + e.toString());
		}
		Log.i(Config.LOGTag, "DownloadCheckOemJar , oem = " + sOem);
		
		Message msg = new Message();
		msg.what = CHECK_OEM_RESULT;
		Bundle bundle = new Bundle();
		bundle.putString("oem", sOem);
		msg.setData(bundle);
		m_handlerResult.sendMessage(msg);
	}
}
