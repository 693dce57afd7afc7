/*
 * Runs the lobby's self-update through DownloadFileTask: it shows a dialog without a cancel
 * button, downloads to m_sSaveDir, and on success opens the installer and sends an empty message
 * to m_handlerLobby. On failure only a toast appears and the handler hears nothing.
 */
package com.belbevo.gamezone2.AsyncTask;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.belbevo.androidtool.Config;
import com.belbevo.androidtool.Utility;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;

/**
 * Downloads the new lobby APK into the save folder as "dygameupdate.apk" (the name APKUpdater clears),
 * opens the package installer for it and tells the lobby's handler (what 1: the lobby ends after a short sleep).
 * When the download fails it says so and the lobby keeps running.
 */
public class DownloadGameZoneTask extends DownloadFileTask
{
	private String TAG = "DownloadGameZoneTask";
	
	private Context m_Context = null;
	private String m_sSaveDir = "";
	/**
	 * Decides only whether the file is made readable by all after the download.
	 */
	boolean m_bSave2SDCARD = false;
	private Handler m_handlerLobby = null;
	
	String m_sFileName = "dygameupdate.apk";
	
	public DownloadGameZoneTask(Context c, String sSaveDir, boolean bSaveToSDCard, Handler handler)
	{
		m_Context = c;
		m_sSaveDir = sSaveDir;
		m_bSave2SDCARD = bSaveToSDCard;
		m_handlerLobby = handler;
		
		//texts from the string pool
		String updatetitle = "Update_Title none";
		if(GlobalInfo.getInstance().stringpoolfinish)
		{
			updatetitle = GlobalInfo.getInstance().stringpool.get("Update_Title");
		}
		
		createDialog(c, updatetitle);
	}
	
	@Override
	protected void onPreExecute()
	{
		pDialog.show();
	}
	
	@Override
	protected Long doInBackground(String... sUrls)
	{
		Log.i(Config.LOGTag, "DownloadGameZoneTask::doInBackground , sUrl = " + sUrls[0]);
		
		// Any earlier dygameupdate.apk is overwritten.
		File file = new File(m_sSaveDir, m_sFileName);
		long lDownFileLength = DownloadToFile(sUrls[0], file);
		// A file in the app's own folder is made readable by every app for the installer; one on
		// external storage is left as is.
		if(lDownFileLength > 0 && m_bSave2SDCARD == false)
		{	//in the app's own folder: let the installer read the file
			file.setReadable(true, false);
		}
		return lDownFileLength;
	}
	
	@Override
	protected void onPostExecute(Long result)
	{
		Log.i(TAG, "onPostExecute , downloaded " + result + " bytes");
		pDialog.dismiss();
		
		// 0 or -1: the handler gets no message, so the lobby keeps running.
		if(result <= 0)
		{
			Toast.makeText(m_Context, 
					Utility.getStringByName(m_Context, "Download_cannot_connect_server"), 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(m_sSaveDir, m_sFileName)), 
				"application/vnd.android.package-archive");
		m_Context.startActivity(intent);
		
		//the installer is open: the lobby ends shortly
		m_handlerLobby.sendEmptyMessage(1);
	}
}
