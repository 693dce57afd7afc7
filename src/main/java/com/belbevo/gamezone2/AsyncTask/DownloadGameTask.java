/*
 * Runs one download of a game's APK through DownloadFileTask, showing its dialog, and hands the
 * file to the system installer. On the m_bTclMarket path no dialog is shown and doInBackground
 * returns 0 at once; onPostExecute then asks Utility to install by the item's TCLAppid.
 */
package com.belbevo.gamezone2.AsyncTask;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.belbevo.androidtool.Config;
import com.belbevo.androidtool.LogManager;
import com.belbevo.androidtool.Utility;
import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;

/**
 * Downloads a game's APK into the item's SavePath as "<GameID>.apk" and opens the package installer for it.
 * On a TCL market device (isTclMarket) nothing is downloaded: the game is handed to the TCL market by its
 * TCL app id, as Utility.installAppByTCLJar does.
 */
public class DownloadGameTask extends DownloadFileTask
{
	private String TAG = "DownloadGameTask";
	
	private GameItem m_clsGameItem = null;
	private Context m_Context = null;
	private boolean m_bTclMarket = false;
	
	String m_sFileName = "";
	
	public DownloadGameTask(GameItem item, Context c, boolean bTclMarket)
	{
		m_clsGameItem = item;
		m_Context = c;
		m_bTclMarket = bTclMarket;
		// The file name comes from GameID, so a second download of the same game overwrites the
		// first.
		m_sFileName = item.GameID + ".apk";
		
		//texts from the string pool
		String downloadgamedesc = "Download_GameDesc none";
		String btn_no = "btn no none";
		// Fallback texts until the string pool has loaded.
		if(GlobalInfo.getInstance().stringpoolfinish)
		{
			downloadgamedesc = GlobalInfo.getInstance().stringpool.get("Download_GameDesc");
			btn_no = GlobalInfo.getInstance().stringpool.get("Btn_No");
		}
		
		createDialog(c, downloadgamedesc);
		// -2 is DialogInterface.BUTTON_NEGATIVE; cancel(true) makes DownloadToFile stop at its
		// next chunk and delete the file, and onCancelled then runs instead of onPostExecute.
		pDialog.setButton(-2, btn_no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel(true);
			}
		});
	}
	
	@Override
	protected void onPreExecute()
	{
		if(m_bTclMarket == false)
		{
			pDialog.show();
		}
	}
	
	@Override
	protected Long doInBackground(String... sUrls)
	{
		if(m_bTclMarket)
		{//the TCL market downloads and installs it
			return 0L;
		}
		Log.i(Config.LOGTag, "DownloadGameTask::doInBackground , sUrl = " + sUrls[0]);
		
		DownloadCommon.CheckDir(m_clsGameItem.SavePath, "");
		File file = new File(m_clsGameItem.SavePath, m_sFileName);
		long lDownFileLength = DownloadToFile(sUrls[0], file);
		if(lDownFileLength > 0)
		{//let the installer read the file
			// Readable by every app, so the installer can open a file in a private folder.
			file.setReadable(true, false);
		}
		return lDownFileLength;
	}
	
	@Override
	protected void onPostExecute(Long result)
	{
		Log.i(TAG, "onPostExecute , downloaded " + result + " bytes");
		
		if(m_bTclMarket)
		{
			// The id is taken from the item that Utility finds by GameID, not from m_clsGameItem
			// itself.
			String sAppID = Utility.GetGameItemByID(m_clsGameItem.GameID).TCLAppid;
			// The context is cast to an Activity here, so on this path it must be one.
			if(Utility.installAppByTCLJar((Activity)m_Context, sAppID) == false)
			{
				LogManager.Debug(getClass(), "Failed to install game apk for TCL.");
				Utility.showTCLFailedDialog((Activity)m_Context);
			}
			return;
		}
		
		pDialog.dismiss();
		// 0 means a refused request or a cancel, and -1 an error; both only show the toast.
		if(result <= 0)
		{
			Toast.makeText(m_Context, 
					Utility.getStringByName(m_Context, "Download_cannot_connect_server"), 
					Toast.LENGTH_LONG).show();
			return;
		}
		
		File file = new File(m_clsGameItem.SavePath, m_sFileName);
		// The path of the APK being installed is kept in Config.
		Config.This_time_install_apk_path = file.getAbsolutePath();
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// NEW_TASK lets startActivity work from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		m_Context.startActivity(intent);
	}
	
	@Override
	protected void onCancelled()
	{
		Log.e(TAG, "DownloadGameTask::onCancelled()");
		pDialog.dismiss();
	}
}
