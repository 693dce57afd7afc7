/*
 * Gathers static helpers for the lobby: resource and package queries, preferences, the TCL market
 * install path, game-id conversion, lookups in GlobalInfo's game list, and the download of the
 * game-zone info. PATH_APP_FILES and FOLDER_NAME_IN_SD_CARD stay empty until InitAIWIValue runs,
 * and CheckSavedAPKPath falls back to PATH_APP_FILES, so InitAIWIValue has to run first.
 * StartDownloadGameZoneInfo is the one asynchronous path: it fetches on a new thread and applies
 * the result on the handler's thread.
 */
package com.belbevo.androidtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;

public class Utility
{
	// the app's files folder and its folder name on the SD card, set by InitAIWIValue
	public static String PATH_APP_FILES = "";
	public static String FOLDER_NAME_IN_SD_CARD = "";

	// broadcast that tells a running game to close
	private static final String ACTION_CLOSE_GAME = "com.belbevo.gamezone2.CLOSE_GAME";

	/** the string resource of that name (src/main/res/values/strings.xml) */
	public static String getStringByName(Context c, String sName)
	{
		// getIdentifier returns 0 for a missing name, and getString(0) then throws
		// Resources.NotFoundException rather than giving an empty text.
		return c.getString(c.getResources().getIdentifier(sName, "string", c.getPackageName()));
	}

	public static boolean IsPackageExist(Context c, String sPackageName)
	{
		try
		{
			// getPackageInfo throws NameNotFoundException for a package that is not installed, and
			// that exception is what yields false.
			c.getPackageManager().getPackageInfo(sPackageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/** tells that the TCL market could not install the app */
	public static void showTCLFailedDialog(Activity act)
	{
		new AlertDialog.Builder(act)
			.setTitle(getStringByName(act, "app_name"))
			.setMessage(getStringByName(act, "tcl_install_failed"))
			.setPositiveButton(getStringByName(act, "btn_sure"), null)
			.create().show();
	}

	public static String getVerName(Context c)
	{
		try
		{
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return "";
		}
	}

	public static int getVerCode(Context c)
	{
		try
		{
			return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return 0;
		}
	}

	/** fills the update description: "%1" becomes the current version, "%2" the new version */
	public static String replaceUpdateStr(String sDesc, String sCurVer, String sNewVer)
	{
		// e.g. Version %1 to %2 with 1.0 and 1.1 gives Version 1.0 to 1.1; %1 is replaced first,
		// so a current version that itself contains %2 is replaced again.
		return sDesc.replace("%1", sCurVer).replace("%2", sNewVer);
	}

	/**
	 * Asks the TCL market (Config.TclMaketName) to download and install the app: starts the market with the extra
	 * TCLAppInstallReceiver.EXTRA_APP_ID; the market reports back through TCLAppInstallReceiver.
	 * @return false when the market app is absent
	 */
	public static boolean installAppByTCLJar(Activity act, String sAppID)
	{
		// getLaunchIntentForPackage gives null when the market is not installed or has no launcher
		// entry.
		Intent intent = act.getPackageManager().getLaunchIntentForPackage(Config.TclMaketName);
		if (intent == null)
		{
			Log.e(Config.LOGTag, "installAppByTCLJar , no market app " + Config.TclMaketName);
			return false;
		}
		intent.putExtra(TCLAppInstallReceiver.EXTRA_APP_ID, sAppID);
		act.startActivity(intent);
		return true;
	}

	/** true when the path is a folder (made if missing) that can be written */
	public static boolean CheckThisFilePathWriteable(String sPath)
	{
		File dir = new File(sPath);
		// mkdirs runs only when the path is not a folder yet; a path that exists as a file fails
		// both tests and gives false.
		return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
	}

	/** ends the lobby's process */
	public static void killAIWI()
	{
		// The process ends at once, without further activity or service callbacks.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void SaveStringPreferences(Context c, String sKey, String sValue)
	{
		// apply writes to disk in the background but updates the in-memory value at once, so
		// GetStringPreferences right after sees it; both methods use the file named after the
		// package.
		c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE).edit().putString(sKey, sValue).apply();
	}

	public static String GetStringPreferences(Context c, String sKey, String sDefault)
	{
		return c.getSharedPreferences(c.getPackageName(), Context.MODE_PRIVATE).getString(sKey, sDefault);
	}

	/** tells a running game to close: broadcasts ACTION_CLOSE_GAME */
	public static void SendCloseGameBroadcast(Context c)
	{
		c.sendBroadcast(new Intent(ACTION_CLOSE_GAME));
	}

	/** the MAC address of this TV's Wi-Fi */
	public static String GetLocalMacAddress(Context c)
	{
		WifiManager wifi = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	/**
	 * Gives the old game id of a game id: "G" followed by the game's number zero-padded to 4 digits ("159" gives
	 * "G0159"); Tool.convert2IntGameID turns it back. An old id gives itself; an id without a number gives "".
	 */
	public static String GameIDConvert(String sNewGameID)
	{
		// Through convert2IntGameID, both 159 and G0159 become 159, which %04d pads to G0159; a
		// five-digit number keeps all its digits, so 12345 gives G12345. The parse cannot fail
		// because sNumber came from String.valueOf.
		String sNumber = Tool.convert2IntGameID(sNewGameID);
		if (sNumber.length() == 0)
		{
			return "";
		}
		return String.format("G%04d", Integer.parseInt(sNumber));
	}

	/** the listed game with this (old) GameID; a game not in the list gives an empty GameItem */
	public static GameItem GetGameItemByID(String sGameID)
	{
		for (GameItem item : GlobalInfo.getInstance().m_lstAllGame)
		{
			// compareTo equal to 0 is an exact, case-sensitive match, and the first listed item
			// wins.
			if (item.GameID.compareTo(sGameID) == 0)
			{
				return item;
			}
		}
		// A fresh item is returned rather than null, so callers test its fields; nothing is added
		// to the list.
		return new GameItem();
	}

	/** the listed game with this package name; a game not in the list gives an empty GameItem */
	public static GameItem GetGameItemByPackageName(String sPackageName)
	{
		for (GameItem item : GlobalInfo.getInstance().m_lstAllGame)
		{
			if (item.PackageName.compareTo(sPackageName) == 0)
			{
				return item;
			}
		}
		return new GameItem();
	}

	/**
	 * A game's APK is saved as "<GameID>.apk" in its item's SavePath (PATH_APP_FILES when that is empty). The game
	 * is installed once it is played, so its saved APK is deleted.
	 */
	public static void CheckSavedAPKPath(Context c, String sGameID)
	{
		// The APK is looked up by the id exactly as given, so the G-form id is expected, e.g.
		// G0159 looks for G0159.apk.
		String sDir = GetGameItemByID(sGameID).SavePath;
		if (sDir.length() == 0)
		{
			sDir = PATH_APP_FILES;
		}
		File apk = new File(sDir, sGameID + ".apk");
		if (apk.exists())
		{
			LogManager.Debug(Utility.class, "CheckSavedAPKPath , delete " + apk.getAbsolutePath());
			apk.delete();
		}
	}

	/** sets the app's paths: PATH_APP_FILES is the files folder, FOLDER_NAME_IN_SD_CARD the package name */
	public static void InitAIWIValue(Context c)
	{
		PATH_APP_FILES = c.getFilesDir().getAbsolutePath();
		FOLDER_NAME_IN_SD_CARD = c.getPackageName();
	}
	/**
	 * Downloads the game-zone info that is published beside the lobby's ver_<oem>_<lang>.json, at
	 * LOBBYUPDATEURL + "gamezone_<oem>_<lang>.json": {"TCL_GameZone_AppID", "TCL_GameZone_Version",
	 * "Games": [{"GameID", "LastVerCode", "ModuleVer", "TCLAppid"}]}. On the handler's thread it then fills the
	 * lobby's TCL app id and version, and each game's (matched by GameID or NewGameID; a game not yet listed gets an
	 * item) last APK version, module version and TCL app id, and sends the handler what 0; what -1 when the info is
	 * missing or malformed.
	 */
	public static void StartDownloadGameZoneInfo(Context c, final Handler handler)
	{
		// The URL is built when the call is made, so later changes to LOBBYUPDATEURL, OEM_CODE or
		// LANG_CODE are not seen by this download.
		final String sUrl = Config.LOBBYUPDATEURL + "gamezone_" + Config.OEM_CODE + "_" + Config.LANG_CODE + ".json";
		new Thread()
		{
			@Override
			public void run()
			{
				final org.json.JSONObject obj;
				try
				{
					// Any failure to fetch or parse, including an answer that is not JSON, sends
					// -1 from this background thread, and nothing is applied.
					obj = new org.json.JSONObject(com.belbevo.gamezone2.AsyncTask.DownloadCommon.getContent(sUrl));
				}
				catch (Exception e)
				{
					LogManager.ErrorLog(Utility.class, "StartDownloadGameZoneInfo , " + e);
					handler.sendEmptyMessage(-1);
					return;
				}
				// The lobby fields and the game list are changed on the handler's thread, not on
				// this download thread, so the handler decides which thread changes GlobalInfo.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							GlobalInfo info = GlobalInfo.getInstance();
							info.TCL_GameZone_AppID = obj.getString("TCL_GameZone_AppID");
							info.TCL_GameZone_Version = obj.getInt("TCL_GameZone_Version");
							org.json.JSONArray aGames = obj.getJSONArray("Games");
							for (int i = 0; i < aGames.length(); i++)
							{
								org.json.JSONObject objGame = aGames.getJSONObject(i);
								String sGameID = objGame.getString("GameID");
								// The existence test converts the JSON id to the G-form, so 159
								// and G0159 find the same item; an unlisted game yields an item
								// with an empty GameID and then gets a new entry holding both id
								// forms.
								if (GetGameItemByID(GameIDConvert(sGameID)).GameID.length() == 0)
								{	//a game Unity lists later finds this item by GameID and keeps the values
									GameItem itemNew = new GameItem();
									itemNew.GameID = GameIDConvert(sGameID);
									itemNew.NewGameID = Tool.convert2IntGameID(sGameID);
									info.m_lstAllGame.add(itemNew);
								}
								for (GameItem item : info.m_lstAllGame)
								{
									// The raw JSON id is matched against both forms, e.g. JSON 159
									// matches NewGameID 159 and JSON G0159 matches GameID G0159;
									// every matching item is updated, not just the first.
									if (sGameID.equals(item.GameID) || sGameID.equals(item.NewGameID))
									{
										item.LastVerCode = objGame.getInt("LastVerCode");
										item.ModuleVer = objGame.getInt("ModuleVer");
										item.TCLAppid = objGame.getString("TCLAppid");
									}
								}
							}
							handler.sendEmptyMessage(0);
						}
						catch (org.json.JSONException e)
						{
							LogManager.ErrorLog(Utility.class, "StartDownloadGameZoneInfo , " + e);
							handler.sendEmptyMessage(-1);
						}
					}
				});
			}
		}.start();
	}
	public static void LogAllGameList()
	{
		for (GameItem item : GlobalInfo.getInstance().m_lstAllGame)
		{
			// Logs one info line per listed game under Config.LOGTag, giving the id in both forms.
			Log.i(Config.LOGTag, "game " + item.GameID + " / " + item.NewGameID + " package " + item.PackageName
					+ " state " + item.State);
		}
	}

	/** keeps the installed game's version code in its item (LastVerCode) */
	public static void UpdateInstalledGameInfo(Context c, GameItem item)
	{
		try
		{
			// This overwrites the latest version that the game-zone info put in LastVerCode; a
			// package that is not installed leaves the value as it was.
			item.LastVerCode = c.getPackageManager().getPackageInfo(item.PackageName, 0).versionCode;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(Config.LOGTag, "UpdateInstalledGameInfo , not installed: " + item.PackageName);
		}
	}

	/** shows the message on the main thread; iDuration is Toast.LENGTH_SHORT or Toast.LENGTH_LONG */
	public static void toast(final Context c, final String sMsg, final int iDuration)
	{
		// Posting to the main looper lets callers on any thread show a toast, which needs a thread
		// with a looper.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(c, sMsg, iDuration).show();
			}
		});
	}
}
