// Stand-in for the Unity engine's player (not Unity's code): UnitySendMessage prints each message
// that the lobby sends to a Unity script and keeps it, in order, for the start and the tests.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity = null;

	/** every message sent so far, as "object.function(message)" */
	public static final List<String> messages = new ArrayList<String>();

	/**
	 * Unity calls sFunction on the scene object sObject, but this stub only prints and keeps the
	 * line.
	 */
	public static void UnitySendMessage(String sObject, String sFunction, String sMessage)
	{
		String sLine = sObject + "." + sFunction + "(" + sMessage + ")";
		if (!"CurrentTime".equals(sFunction))
		{
			System.out.println("Unity <- " + sLine);
		}
		synchronized (messages)
		{
			messages.add(sLine);
		}
	}
}
