/*
 * Holds only the phone's slot; -1, also restored by clear(), means no slot.
 */
package com.belbevo.androidtool;

/**
 * A phone connected to the lobby.
 */
public class DeviceItem
{
	public int DeviceIndex = -1;

	public void clear()
	{
		DeviceIndex = -1;
	}
}
