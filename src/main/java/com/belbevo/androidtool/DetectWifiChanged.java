/*
 * Registers one broadcast receiver for Wi-Fi state, network state and connectivity changes, and on
 * each of them regenerates the QR code from the QR content, Bluetooth server and service captured
 * at construction. One change can deliver several of these broadcasts, and each remakes the code.
 * start() registers the receiver; release() unregisters it and drops the singleton, so a later
 * getInstance builds a fresh one with new arguments.
 */
package com.belbevo.androidtool;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.belbevo.gamezone2.IRemoteService;

/**
 * Remakes the QR code whenever Wi-Fi or the network connection changes, since the code carries the network's
 * name, key and addresses.
 */
public class DetectWifiChanged
{
	private static DetectWifiChanged _instance = null;

	private Context context = null;
	private QRCodeContent _clsQRCodeContent = null;
	private BluetoothServer _clsBluetoothServer = null;
	private IRemoteService _service = null;

	private BroadcastReceiver receiverWifi = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context c, Intent intent)
		{
			LogManager.Debug(getClass(), "DetectWifiChanged: " + intent.getAction());
			// Runs on the main thread of the registering context; a null service makes
			// GenerateQRCode return at once.
			Tool.GenerateQRCode(_clsQRCodeContent, _clsBluetoothServer, _service, false);
		}
	};

	private DetectWifiChanged(Context c, QRCodeContent clsQRCodeContent, BluetoothServer clsBluetoothServer, IRemoteService service)
	{
		context = c;
		_clsQRCodeContent = clsQRCodeContent;
		_clsBluetoothServer = clsBluetoothServer;
		_service = service;
	}

	/** Once the instance exists, later arguments are ignored until release(). */
	public static synchronized DetectWifiChanged getInstance(Context c, QRCodeContent clsQRCodeContent, BluetoothServer clsBluetoothServer, IRemoteService service)
	{
		if (_instance == null)
		{
			_instance = new DetectWifiChanged(c, clsQRCodeContent, clsBluetoothServer, service);
		}
		return _instance;
	}

	public void start()
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(receiverWifi, filter);
	}

	public void release()
	{
		// release must follow start, because unregisterReceiver throws IllegalArgumentException
		// for a receiver that is not registered.
		context.unregisterReceiver(receiverWifi);
		synchronized (DetectWifiChanged.class)
		{
			_instance = null;
		}
	}
}
