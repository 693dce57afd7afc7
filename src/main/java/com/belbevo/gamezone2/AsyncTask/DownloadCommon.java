/*
 * Blocking HTTP and folder helpers: getContent is the GET behind WebAPI.request and
 * DownloadCheckOemJar, both run off the UI thread, and CheckDir prepares a download folder.
 */
package com.belbevo.gamezone2.AsyncTask;

import java.io.File;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DownloadCommon
{
	/** makes the folder sDir + sSubDir (and its parents) */
	public static void CheckDir(String sDir, String sSubDir)
	{
		// mkdirs does nothing when the folder already exists.
		new File(sDir + sSubDir).mkdirs();
	}

	/** the body of an HTTP GET of the url; an answer other than 200 throws */
	public static String getContent(String sUrl) throws Exception
	{
		// A fresh client per call; the finally block shuts its connections down whether the call
		// returns or throws.
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 20*1000);	// 20 sec
		HttpConnectionParams.setSoTimeout(httpParams, 20*1000);
		try
		{
			HttpResponse response = client.execute(new HttpGet(new URI(sUrl)));
			int iStatus = response.getStatusLine().getStatusCode();
			if (iStatus != 200)
			{
				throw new Exception("HTTP " + iStatus + " for " + sUrl);
			}
			// UTF-8 is used when the answer names no charset.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		finally
		{
			client.getConnectionManager().shutdown();
		}
	}
}
