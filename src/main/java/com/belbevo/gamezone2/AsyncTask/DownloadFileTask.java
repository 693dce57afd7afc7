/*
 * Base class of the two APK downloads: a subclass calls createDialog in its constructor, then its
 * doInBackground calls DownloadToFile, which feeds onProgressUpdate with percentages for pDialog.
 */
package com.belbevo.gamezone2.AsyncTask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The download of one URL into one file, shown in pDialog: the lobby APK (DownloadGameZoneTask) and a game's APK
 * (DownloadGameTask).
 */
abstract class DownloadFileTask extends AsyncTask<String, Integer, Long>
{
	/**
	 * Null until a subclass calls createDialog, and onProgressUpdate needs it, so that call must
	 * come before execute.
	 */
	protected ProgressDialog pDialog = null;
	
	/** pDialog for the download: sMessage and a bar from 0 to 100; the dialog can't be cancelled */
	protected void createDialog(Context c, String sMessage)
	{
		pDialog = new ProgressDialog(c);
		pDialog.setMessage(sMessage);
		pDialog.setIndeterminate(false);
		pDialog.setMax(100);
		pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pDialog.setCancelable(false);
	}
	
	/**
	 * GETs sUrl into file, publishing the progress in percent.
	 * @return the bytes downloaded; 0 when the request failed or the task was cancelled (the file is deleted then);
	 * -1 on an error
	 */
	protected long DownloadToFile(String sUrl, File file)
	{
		String TAG = getClass().getSimpleName();
		HttpClient client = new DefaultHttpClient();
		FileOutputStream fileOutputStream = null;
		try
		{
			HttpResponse response = client.execute(new HttpGet(sUrl));
			int iResponseCode = response.getStatusLine().getStatusCode();
			// Only codes of 400 and up are refused; any lower code goes on to read the body.
			if(iResponseCode >= 400)
			{//400 and above: the request failed
				Log.e(TAG, "response code is " + iResponseCode);
				return 0L;
			}
			
			HttpEntity entity = response.getEntity();
			// -1 when the length is unknown; then no progress is published and the bar stays at 0.
			long lFileLength = entity.getContentLength();
			InputStream is = entity.getContent();
			
			Log.i(TAG, "Download File to " + file.getAbsolutePath());
			fileOutputStream = new FileOutputStream(file);
			
			long lDownFileLength = 0;
			byte buf[] = new byte[1024];
			int numread = -1;
			while((numread = is.read(buf)) != -1)
			{
				// Checked once per chunk, so a cancel takes effect at the next read.
				if(isCancelled())
				{
					fileOutputStream.close();
					file.delete();
					return 0L;
				}
				fileOutputStream.write(buf, 0, numread);
				lDownFileLength += numread;
				if(lFileLength > 0)
				{
					// The product is taken in long arithmetic: 512 of 2048 bytes gives 51200 /
					// 2048 = 25.
					publishProgress((int)((lDownFileLength * 100) / lFileLength));
				}
			}
			fileOutputStream.close();
			return lDownFileLength;
		}
		catch(Exception e)
		{
			Log.e(TAG, TAG + "::doInBackground , error : " + e.toString());
			return -1L;
		}
		finally
		{
			try
			{
				if(fileOutputStream != null)
				{
					fileOutputStream.close();
				}
			}
			catch(Exception e)
			{
			}
			client.getConnectionManager().shutdown();
		}
	}
	
	@Override
	protected void onProgressUpdate(Integer... args)
	{
		// Runs on the UI thread, where pDialog may be touched.
		pDialog.setProgress(args[0]);
	}
}
