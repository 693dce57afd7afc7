/*
 * Lazily created process-wide singleton whose public fields carry state between the activity and
 * the tasks: the account, the prices, the running game, the game list and download tasks, Unity's
 * texts, the TCL market flags and machine details. LobbyHost clears _instance by reflection, so
 * each test gets a fresh object from getInstance.
 */
package com.belbevo.gamezone2.info;

import android.app.Activity;

import com.belbevo.gamezone2.AsyncTask.DownloadGameModuleTask;
import com.belbevo.gamezone2.AsyncTask.DownloadGameTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * State shared by the lobby activity, the entry point and the download tasks.
 */
public class GlobalInfo
{
	private static GlobalInfo _instance = null;

	/**
	 * Synchronized so two threads calling it before the first instance exists still get one shared
	 * object.
	 */
	public static synchronized GlobalInfo getInstance()
	{
		if (_instance == null)
		{
			_instance = new GlobalInfo();
		}
		return _instance;
	}

	public Activity MainAct = null;
	public int singleInstanceHandle = 0;

	// account
	public String UserID = "";
	public String DyID = "";
	public String Token = "";
	public String Ticket = "";
	public String DYCoin = "";
	public boolean lobbykeepalivestarted = false;
	public boolean MiLoginState = false;
	// rate, then three prices
	public List<String> AmountList = new ArrayList<String>();

	// the game being played
	public String NowGameID = "";
	public String nowplayinggame = "";
	public String nowplayinggamename = "";
	public boolean nowplayinggamespendingmoney = false;

	// games and downloads
	public List<GameItem> m_lstAllGame = new ArrayList<GameItem>();
	public GameItem nowDownloadingGame = null;
	public String nowDownloadModuleUrl = "";
	public DownloadGameTask downloadgametask = null;
	public DownloadGameModuleTask downloadgamemoduletask = null;

	// texts from Unity
	public HashMap<String,String> stringpool = new HashMap<String,String>();
	public boolean stringpoolfinish = false;

	// TCL market
	public boolean isTCLDownload = false;
	public boolean isTclMarket = false;
	public String TCL_GameZone_AppID = "";
	public int TCL_GameZone_Version = 0;

	// machine
	public String MachineID = "";
	public String osMODEL = "";
	public String osBOARD = "";
	public String sDEVICE = "";
}
