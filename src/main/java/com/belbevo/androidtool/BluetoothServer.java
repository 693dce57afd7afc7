/*
 * Runs a one-shot Bluetooth RFCOMM server on its own thread. start() spawns a thread that opens a
 * listening socket, records its channel for the QR code and accepts a single phone. It then
 * forwards every chunk it reads to the handler until the stream ends or fails. Every run ends with
 * the channel back at -1 and STATE_NONE, so start() has to be called again to listen anew.
 */
package com.belbevo.androidtool;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Waits for one phone on a Bluetooth RFCOMM channel and reports to the handler with EntryPoint's codes:
 * MESSAGE_STATE_CHANGE (arg1 = one of the STATE_ values), MESSAGE_DEVICE_NAME (bundle "device_name"),
 * MESSAGE_READ (obj = bytes, arg1 = count) and MESSAGE_TOAST (bundle "toast").
 */
public class BluetoothServer
{
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTED = 3;
	/** the server listens on a new channel, which the QR code has to carry */
	public static final int STATE_CHANNEL_READY = 4;

	private static final String NAME = "GameZoneLobby";
	// the serial port profile
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Context context = null;
	private Handler _handler = null;
	/**
	 * Written by the listening thread and read by Tool.GenerateQRCode through getChannel, so a
	 * code made before STATE_CHANNEL_READY carries -1.
	 */
	private int _iChannel = -1;

	public BluetoothServer(Context c, Handler handler)
	{
		context = c;
		_handler = handler;
	}

	/** the RFCOMM channel the server listens on, -1 before it listens */
	public int getChannel()
	{
		return _iChannel;
	}

	public void start()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				listen();
			}
		}, "BluetoothServer").start();
	}

	private void listen()
	{
		BluetoothSocket clsSocket = null;
		try
		{
			BluetoothManager clsManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
			BluetoothServerSocket clsServerSocket = clsManager.getAdapter().listenUsingRfcommWithServiceRecord(NAME, SPP_UUID);
			// the channel is known to the platform only (no public getter in the SDK)
			_iChannel = clsServerSocket.getChannel();
			// The channel is stored before these two states go out, so a handler reacting to
			// STATE_CHANNEL_READY reads the real channel.
			sendState(STATE_LISTEN);
			sendState(STATE_CHANNEL_READY);
			clsSocket = clsServerSocket.accept();
			// Closing the server socket right after the first accept makes this a single-phone
			// server; a second phone cannot connect until the next start().
			clsServerSocket.close();
			sendState(STATE_CONNECTED);
			Message msg = _handler.obtainMessage(EntryPoint.MESSAGE_DEVICE_NAME);
			Bundle bundle = new Bundle();
			bundle.putString(EntryPoint.DEVICE_NAME, clsSocket.getRemoteDevice().getName());
			msg.setData(bundle);
			_handler.sendMessage(msg);

			InputStream clsInput = clsSocket.getInputStream();
			byte[] buffer = new byte[1024];
			int iBytes;
			// read returns -1 when the phone closes the stream, which ends the loop without the
			// toast; a failed read throws IOException and reaches the catch instead.
			while ((iBytes = clsInput.read(buffer)) >= 0)
			{
				// The buffer is cloned because the next read overwrites it before the handler's
				// thread handles the message; only the first arg1 bytes of the clone are valid,
				// e.g. after a 5-byte read bytes 5..1023 are left from earlier reads.
				_handler.obtainMessage(EntryPoint.MESSAGE_READ, iBytes, -1, buffer.clone()).sendToTarget();
			}
		}
		catch (IOException e)
		{
			LogManager.ErrorLog(getClass(), "BluetoothServer: " + e.getMessage());
			Message msg = _handler.obtainMessage(EntryPoint.MESSAGE_TOAST);
			Bundle bundle = new Bundle();
			bundle.putString(EntryPoint.TOAST, "Bluetooth connection lost");
			msg.setData(bundle);
			_handler.sendMessage(msg);
		}
		finally
		{
			try
			{
				if (clsSocket != null)
				{
					clsSocket.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		// Reached after end of stream and after failure alike, so every run ends with STATE_NONE
		// and no advertised channel.
		_iChannel = -1;
		sendState(STATE_NONE);
	}

	private void sendState(int iState)
	{
		_handler.obtainMessage(EntryPoint.MESSAGE_STATE_CHANGE, iState, -1).sendToTarget();
	}
}
