/*
 * Collects static helpers used across the lobby: building the QR code content from the remote
 * service's four phone slots, converting lobby and game ids between their forms, and hashing or
 * identifying the device.
 */
package com.belbevo.androidtool;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.belbevo.gamezone2.IRemoteService;

public class Tool
{
	/** preferences key of the game package that started the lobby (Logo's "GameName" extra) */
	public static String GAMEPACKAGE = "GamePackage";

	/**
	 * Puts each phone slot's port and pin (and the Bluetooth server's channel, when there is a server) into the QR
	 * code content and makes the codes.
	 * @param bFirst passed by the callers (true on the first try), without effect here
	 * @return the 1P code; "" when there is no service, it cannot be asked or slot 1P has no port
	 */
	public static String GenerateQRCode(QRCodeContent clsQRCodeContent, BluetoothServer clsBluetoothServer, IRemoteService clsService, boolean bFirst)
	{
		if (clsService == null)
		{
			return "";
		}
		int[] aiPort = new int[4];
		String[] asPin = new String[4];
		try
		{
			// All four slots are asked before anything is checked; a single RemoteException
			// discards the whole round, returns "" and leaves the QR content as it was.
			for (int i = 0; i < 4; i++)
			{
				aiPort[i] = clsService.DevGetPort(i);
				asPin[i] = clsService.DevGetPin(i);
			}
		}
		catch (android.os.RemoteException e)
		{
			e.printStackTrace();
			return "";
		}
		// Only slot 1P decides here; slots 2..4 with port 0 are still written into the content.
		if (aiPort[0] <= 0)
		{
			return "";
		}
		clsQRCodeContent.setConnectionPortPin(aiPort[0], asPin[0], aiPort[1], asPin[1], aiPort[2], asPin[2], aiPort[3], asPin[3]);
		if (clsBluetoothServer != null)
		{
			// getChannel is -1 while the server is not listening, and that -1 is written as it is.
			clsQRCodeContent.setBluetoothServerPort(clsBluetoothServer.getChannel());
		}
		return clsQRCodeContent.GetQRCodeContent();
	}

	/** the lobby's name shown to phones: this TV's model name */
	public static String GenerateStringForLobbyName()
	{
		return Build.MODEL;
	}

	/**
	 * A DyID (the lobby account id) is "DY" followed by the user id; the user id is the DyID without that prefix.
	 * An id without the prefix is already a user id and comes back unchanged.
	 */
	public static String ParseDyIDToUserID(String sDyID)
	{
		if (sDyID.startsWith("DY"))
		{
			// e.g. DY12345 gives 12345; the test is case-sensitive, so dy12345 comes back
			// unchanged.
			return sDyID.substring(2);
		}
		return sDyID;
	}

	/**
	 * Gives the new (integer) game id of a game id. The new id is the game's number in decimal ("159"); the old id is
	 * "G" followed by that number zero-padded to 4 digits ("G0159", see Utility.GameIDConvert). An old id gives its
	 * number, a new id gives itself; an id without a number gives "".
	 */
	public static String convert2IntGameID(String sGameID)
	{
		try
		{
			// e.g. G0159 parses 0159 as 159 and gives 159, 159 gives itself, and G or Gx fails to
			// parse and gives ""; leading zeros of a new id are dropped as well, so 0159 gives
			// 159.
			return String.valueOf(Integer.parseInt(sGameID.startsWith("G") ? sGameID.substring(1) : sGameID));
		}
		catch (NumberFormatException e)
		{
			return "";
		}
	}

	/** a stable id of this TV: its Settings.Secure.ANDROID_ID */
	public static String getUniqueID(Context c)
	{
		return Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** lowercase hex MD5 of the string's bytes (as Logo.md5) */
	public static String md5(String s)
	{
		try
		{
			// getBytes uses the platform's default charset, so the hash of non-ASCII text depends
			// on that charset.
			byte[] aDigest = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes());
			StringBuilder sbHex = new StringBuilder();
			for (byte b : aDigest)
			{
				// Masking with 0xFF keeps negative bytes from sign-extending and %02x pads to two
				// digits, so byte 0x0A becomes 0a and the result is always 32 characters.
				sbHex.append(String.format("%02x", b & 0xFF));
			}
			return sbHex.toString();
		}
		catch (java.security.NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		return "";
	}
}
