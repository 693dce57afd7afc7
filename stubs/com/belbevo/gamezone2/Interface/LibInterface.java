// Stand-in for the native device-connection library and its Java binding (not the library's code): a plain
// in-process hub. Phones and the game reach the lobby only through deliver(), which builds their lines in the lib's
// line format (the top comment of com.belbevo.androidtool.LibParser) and hands them to the added handlers; what the
// lobby writes for phones and the game is kept, in order, for the far side (written()).
package com.belbevo.gamezone2.Interface;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belbevo.androidtool.LibParser;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class LibInterface
{
	public static int READ_MSG = 1;
	public static String MSG_NAME = "DEV_MSG";
	/** deliver()'s source for the game; phones are 0..3 */
	public static final int GAME = -1;

	private static final String TAG = "LibInterface";
	private static final int MAX_PHONES = 4;
	// phone slot i listens on FIRST_PORT + i
	private static final int FIRST_PORT = 6001;

	private static LibInterface _instance = null;

	private final List<Handler> _alHandler = new CopyOnWriteArrayList<Handler>();
	private final List<String> _alWritten = new ArrayList<String>();
	private final List<String> _alRunningName = new ArrayList<String>();
	private final TreeSet<Integer> _setConnected = new TreeSet<Integer>();
	private final int[] _aiPort = new int[MAX_PHONES];
	private final String[] _asPin = {"", "", "", ""};
	private boolean _bStarted = false;
	private boolean _bReading = false;
	private boolean _bLobbyOpen = false;
	private boolean _bPhoneBroadcast = false;
	private String _sLobbyID = "";
	private String _sLobbyName = "";
	private String _sDefaultModulePath = "";
	private String _sNoQRPinCode = "";
	private String _sLoadedModule = null;
	private Context _keyContext = null;
	private int _iLastKeyAction = -1;

	public static synchronized LibInterface getInstance()
	{
		if (_instance == null)
		{
			_instance = new LibInterface();
		}
		return _instance;
	}

	public void enableKeyAction(Context c)
	{
		_keyContext = c;
	}

	/**
	 * Opens the phone slots: slot i (i < iPhoneDevSize) gets a port and a random 4-digit pin.
	 * @return 0, or -3 when the slots are already open
	 */
	public synchronized int gzDevConnStart(int iPhoneDevSize, int iOtherDevSize, String sLobbyID, int iLangCode, String sDefaultModulePath)
	{
		if (_bStarted)
		{
			return -3;
		}
		SecureRandom clsRandom = new SecureRandom();
		for (int i = 0; i < MAX_PHONES && i < iPhoneDevSize; i++)
		{
			_aiPort[i] = FIRST_PORT + i;
			_asPin[i] = String.format("%04d", clsRandom.nextInt(10000));
		}
		_sLobbyID = sLobbyID;
		_sDefaultModulePath = sDefaultModulePath;
		_bStarted = true;
		_bLobbyOpen = true;
		Log.i(TAG, "gzDevConnStart, " + iPhoneDevSize + " phone slots, lobby " + sLobbyID);
		return 0;
	}

	public void addHandler(Handler handler)
	{
		if (!_alHandler.contains(handler))
		{
			_alHandler.add(handler);
		}
	}

	public void reomveHandler(Handler handler)
	{
		_alHandler.remove(handler);
	}

	/** from now on incoming lines reach the handlers */
	public void gzStartThreadReadMessage()
	{
		_bReading = true;
	}

	public void DevWriteMsg(String sMsg)
	{
		Log.i(TAG, "write: " + sMsg);
		synchronized (_alWritten)
		{
			_alWritten.add(sMsg);
		}
	}

	/** drops every connected phone; each one is reported with its disconnect line */
	public void DevDisconnectAll()
	{
		List<Integer> alConnected;
		synchronized (_setConnected)
		{
			alConnected = new ArrayList<Integer>(_setConnected);
		}
		for (int iPhone : alConnected)
		{
			deliver(iPhone, LibParser.PHONE_DISCONNECT);
		}
	}

	public synchronized int DevGetPort(int iDevIndex)
	{
		return _aiPort[iDevIndex];
	}

	public synchronized String DevGetPin(int iDevIndex)
	{
		return _asPin[iDevIndex];
	}

	/**
	 * @return 0 loaded, -1 the folder has no config.txt, -4 another module is still loaded
	 */
	public synchronized int LoadGameModule(String sModuleDir)
	{
		if (!new File(sModuleDir, "config.txt").exists())
		{
			return -1;
		}
		if (_sLoadedModule != null)
		{
			return -4;
		}
		_sLoadedModule = sModuleDir;
		Log.i(TAG, "LoadGameModule " + sModuleDir);
		return 0;
	}

	public synchronized int UnloadGameModule()
	{
		_sLoadedModule = null;
		return 0;
	}

	public void callKeyAction(int iKey)
	{
		_iLastKeyAction = iKey;
	}

	/** module info goes to the far side like any written line */
	public void DevSetModuleInfo(String sInfo)
	{
		DevWriteMsg(sInfo);
	}

	public void ConfLobbyName(String sName)
	{
		_sLobbyName = sName;
	}

	public void ConfEnablePhoneBroadcast()
	{
		_bPhoneBroadcast = true;
	}

	public void SetNoQRPinCode(String sPin)
	{
		_sNoQRPinCode = sPin;
	}

	public void LobbyClose()
	{
		_bLobbyOpen = false;
	}

	/** incoming lines stop reaching the handlers */
	public void QuitThread()
	{
		_bReading = false;
	}

	/** closes the phone slots */
	public synchronized void DevConnStop()
	{
		for (int i = 0; i < MAX_PHONES; i++)
		{
			_aiPort[i] = 0;
			_asPin[i] = "";
		}
		_bStarted = false;
	}

	/** @return 1 when an instance named sName is already running, else 0 */
	public synchronized int GamezoneCheckIsExist(String sName)
	{
		return _alRunningName.contains(sName) ? 1 : 0;
	}

	/** marks an instance named sName as running; @return its handle (1, 2, …) */
	public synchronized int GamezoneExistCheckStart(String sName)
	{
		_alRunningName.add(sName);
		return _alRunningName.size();
	}

	// for the start and the tests: the far side

	/**
	 * Delivers sCells as a line from phone iSource (0..3) or from the game (GAME): "Dev\t<iSource>\t" + sCells or
	 * "Game\t" + sCells, e.g. deliver(0, "Connect"), deliver(GAME, "GameConnect"). Each added handler gets it as
	 * what READ_MSG with the line under MSG_NAME, once the reading has started.
	 */
	public void deliver(int iSource, String sCells)
	{
		String sLine = (iSource == GAME ? LibParser.FROM_GAME : LibParser.FROM_PHONE + LibParser.SEP + iSource)
				+ LibParser.SEP + sCells;
		synchronized (_setConnected)
		{
			if (LibParser.IsDeviceConnectedByIndex(sLine, iSource))
			{
				_setConnected.add(iSource);
			}
			else if (LibParser.IsDeviceDisConnectByIndex(sLine, iSource))
			{
				_setConnected.remove(iSource);
			}
		}
		if (!_bReading)
		{
			Log.e(TAG, "not reading, line dropped: " + sLine);
			return;
		}
		Log.i(TAG, "read: " + sLine);
		for (Handler handler : _alHandler)
		{
			Message msg = handler.obtainMessage(READ_MSG);
			Bundle bundle = new Bundle();
			bundle.putString(MSG_NAME, sLine);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}

	/** every line written with DevWriteMsg or DevSetModuleInfo, in order */
	public List<String> written()
	{
		synchronized (_alWritten)
		{
			return new ArrayList<String>(_alWritten);
		}
	}
}
