/*
 * Searches for a phone hotspot on a worker thread and reports progress to the handler. The field
 * _threadConnect acts as a token: startConnect sets it to the new thread, stop() and finish()
 * clear it, and the worker checks it before every report. A search that was stopped or superseded
 * therefore stays silent, and stop() sends the only CANCELED. On success the worker clears the
 * token itself, sends no message, and hands over to the QR code and the lobby's network receiver.
 */
package com.belbevo.androidtool;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.belbevo.gamezone2.IRemoteService;

import java.util.List;

/**
 * Lets the TV join a phone's hotspot, for a TV without a network of its own.
 *
 * A phone's hotspot is recognised by its name: it starts with the lobby's hotspot prefix (Config.sHotSpot_prefix),
 * and its key is the lobby's hotspot key (Config.AP_KEY), the same name prefix and key the TV gives its own hotspot.
 * The first such network in the scan results is joined.
 *
 * The handler gets SEARCHING when the search starts, then CONNECTING when a phone's hotspot is found and joined, or
 * TIME_OUT when none is found (or it cannot be joined) within TIMEOUT_SEARCH; CANCELED when stop() ends a search.
 * Once joined, the QR code is remade for the new network and the lobby is told about the Internet through it.
 */
public class ConnectMobileHotspot
{
	public static int SEARCHING = 1;
	public static int CONNECTING = 2;
	public static int TIME_OUT = 3;
	public static int CANCELED = 4;

	private static ConnectMobileHotspot _instance = null;

	private long TIMEOUT_SEARCH = 10 * 1000;
	private long TIME_SCAN = 1000;

	private Context context = null;
	private Handler _handler = null;
	private EntryPoint _entryPoint = null;
	private IRemoteService _service = null;
	// the running search; a search that is no longer this one reports nothing
	private volatile Thread _threadConnect = null;

	private ConnectMobileHotspot(Context c, Handler handler)
	{
		context = c;
		_handler = handler;
	}

	/** Once the instance exists, later arguments are ignored; use setHandler to redirect messages. */
	public static synchronized ConnectMobileHotspot getInstance(Context c, Handler handler)
	{
		if (_instance == null)
		{
			_instance = new ConnectMobileHotspot(c, handler);
		}
		return _instance;
	}

	public void setHandler(Handler handler)
	{
		_handler = handler;
	}

	public void setEntryPoint(EntryPoint entryPoint)
	{
		_entryPoint = entryPoint;
	}

	public void setLibInterface(IRemoteService service)
	{
		_service = service;
	}

	public void startConnect()
	{
		// SEARCHING goes out on the caller's thread before the worker exists; calling startConnect
		// while a search runs replaces the token, so the older search ends silently.
		_handler.sendEmptyMessage(SEARCHING);
		_threadConnect = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				connect(Thread.currentThread());
			}
		}, "ConnectMobileHotspot");
		_threadConnect.start();
	}

	public void stop()
	{
		Thread threadConnect = _threadConnect;
		_threadConnect = null;
		if (threadConnect != null)
		{
			// Interrupting wakes the worker from its sleep, and the loop then sees the cleared
			// token and stops; CANCELED is sent only when a search was running, so a second stop()
			// sends nothing.
			threadConnect.interrupt();
			_handler.sendEmptyMessage(CANCELED);
		}
	}

	private void connect(Thread threadSelf)
	{
		WifiManager clsWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		AIWifiManager clsAIWifiManager = new AIWifiManager(clsWifiManager, context);
		clsAIWifiManager.setWifiEnabled(true, TIMEOUT_SEARCH);

		ScanResult clsHotspot = null;
		// The deadline is taken only after setWifiEnabled returns, so the 10 s scan window does
		// not include the time spent enabling Wi-Fi.
		long lEnd = System.currentTimeMillis() + TIMEOUT_SEARCH;
		while (clsHotspot == null && _threadConnect == threadSelf && System.currentTimeMillis() < lEnd)
		{
			// startScan only requests a scan, so getScanResults may still hold earlier results;
			// the loop retries every TIME_SCAN (1 s), about ten rounds within the window.
			clsWifiManager.startScan();
			clsHotspot = findPhoneHotspot(clsWifiManager.getScanResults());
			if (clsHotspot == null)
			{
				try
				{
					Thread.sleep(TIME_SCAN);
				}
				catch (InterruptedException e)
				{
					// stopped
				}
			}
		}
		if (clsHotspot == null)
		{
			finish(threadSelf, TIME_OUT);
			return;
		}

		AINetworkDevice clsDevice = new AINetworkDevice();
		clsDevice.setSSID(clsHotspot.SSID);
		clsDevice.setPassword(Config.AP_KEY);
		clsDevice.setEncryptionType(getEncryptionType(clsHotspot.capabilities));
		LogManager.Debug(getClass(), "joining the phone's hotspot " + clsHotspot.SSID);
		// Checked again because stop() may have run during the scan that found the hotspot;
		// returning here sends nothing, since stop() already sent CANCELED.
		if (_threadConnect != threadSelf)
		{
			return;
		}
		_handler.sendEmptyMessage(CONNECTING);
		// A negative result from connectNetwork is reported as TIME_OUT, the same as finding no
		// hotspot.
		if (clsAIWifiManager.connectNetwork(clsDevice) < 0)
		{
			finish(threadSelf, TIME_OUT);
			return;
		}
		if (_threadConnect != threadSelf)
		{
			return;
		}
		// Clearing the token ends the search without any message, so a later stop() finds nothing
		// to cancel.
		_threadConnect = null;
		// the QR code now names the phone's network; the lobby hears when the Internet comes up through it
		Tool.GenerateQRCode(QRCodeContent.getInstance(clsWifiManager), null, _service, false);
		if (_entryPoint != null)
		{
			_entryPoint.registerNetworkBoardcast();
		}
	}

	/** ends the search threadSelf with iWhat, unless stop() or a new search took over */
	private void finish(Thread threadSelf, int iWhat)
	{
		if (_threadConnect == threadSelf)
		{
			_threadConnect = null;
			_handler.sendEmptyMessage(iWhat);
		}
	}

	/**
	 * SSIDs may arrive wrapped in quotes, so the quotes are stripped before the prefix test, and
	 * "GameZone_abc" in quotes matches; the first match in scan order wins, not the strongest
	 * signal.
	 */
	private ScanResult findPhoneHotspot(List<ScanResult> lstScanResults)
	{
		if (lstScanResults != null)
		{
			for (ScanResult clsResult : lstScanResults)
			{
				if (clsResult.SSID != null && clsResult.SSID.replace("\"", "").startsWith(Config.sHotSpot_prefix))
				{
					return clsResult;
				}
			}
		}
		return null;
	}

	/**
	 * WPA is tested first, so capabilities such as [WPA2-PSK-CCMP][ESS] give EncryptionTypeWPA,
	 * and a list naming both WPA and WEP also gives WPA; null or neither gives
	 * EncryptionTypeNoPassword.
	 */
	private int getEncryptionType(String sCapabilities)
	{
		if (sCapabilities == null)
		{
			return AINetworkDevice.EncryptionTypeNoPassword;
		}
		if (sCapabilities.contains("WPA"))
		{
			return AINetworkDevice.EncryptionTypeWPA;
		}
		if (sCapabilities.contains("WEP"))
		{
			return AINetworkDevice.EncryptionTypeWEP;
		}
		return AINetworkDevice.EncryptionTypeNoPassword;
	}
}
