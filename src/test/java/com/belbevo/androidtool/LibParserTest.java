/*
 * Pins how LibParser reads tab-separated lib lines, which start with Dev and a device index for
 * phones, or with Game for the game. Each test feeds literal lines to the static parsers and
 * checks the index, flag, number or reply they yield. No state is shared except Config.LOBBY_API,
 * which the last test swaps and puts back.
 */
package com.belbevo.androidtool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the lib's line format (LibParser's top comment). */
@RunWith(RobolectricTestRunner.class)
public class LibParserTest
{
	@Test
	public void connectLinesAreToldApartByWholeCells()
	{
		assertTrue(LibParser.IsDeviceConnectedByIndex("Dev\t2\tConnect", 2));
		assertTrue(LibParser.IsDeviceConnectedByIndex("Dev\t2\tConnect\tLOBBYCRASH:0", 2));
		assertFalse(LibParser.IsDeviceConnectedByIndex("Dev\t2\tConnect", 1));
		assertFalse(LibParser.IsDeviceConnectedByIndex("Dev\t2\tDisconnect", 2));
		assertTrue(LibParser.IsDeviceDisConnectByIndex("Dev\t2\tDisconnect", 2));
		assertFalse(LibParser.IsDeviceDisConnectByIndex("Dev\t2\tConnect", 2));
		// A Game line never counts, even though its cell GameConnect contains Connect.
		assertFalse(LibParser.IsDeviceConnectedByIndex("Game\tGameConnect", 0));
		// Lines not starting with Dev give -1; otherwise the second cell is the number, 3 here.
		assertEquals(-1, LibParser.getDeviceNum("Game\tGameConnect"));
		assertEquals(-1, LibParser.getDeviceNum("Internet able"));
		assertEquals(3, LibParser.getDeviceNum("Dev\t3\tCMD:KEY"));
		assertEquals(1, LibParser.getDeviceItemByIndex("Dev\t1\tConnect", 1).DeviceIndex);
		// Only a Connect line yields a DeviceItem; a command line for the same index gives null.
		assertNull(LibParser.getDeviceItemByIndex("Dev\t1\tCMD:KEY", 1));
	}

	@Test
	public void otherDevicesFollowTheConnectAndDisconnectLines()
	{
		ArrayList<DeviceItem> alDevices = new ArrayList<DeviceItem>();
		assertTrue(LibParser.getOtherDevices("Dev\t2\tConnect", alDevices));
		assertTrue(LibParser.getOtherDevices("Dev\t2\tConnect\tLOBBYCRASH:0", alDevices));
		assertTrue(LibParser.getOtherDevices("Dev\t3\tConnect", alDevices));
		// Three Connect lines add two devices: the second line for index 2, with an extra cell,
		// does not add a duplicate.
		assertEquals(2, alDevices.size());
		assertTrue(LibParser.getOtherDevices("Dev\t2\tDisconnect", alDevices));
		// Lines that are neither a phone's Connect nor its Disconnect return false and leave the
		// list alone.
		assertFalse(LibParser.getOtherDevices("Dev\t3\tCMD:KEY", alDevices));
		assertFalse(LibParser.getOtherDevices("Game\tGameDisconnect", alDevices));
		assertEquals(1, alDevices.size());
		// After Disconnect removed index 2, only index 3 remains.
		assertEquals(3, alDevices.get(0).DeviceIndex);
	}

	@Test
	public void accountLinesNeedTheServerIdAndTheToken()
	{
		assertTrue(LibParser.IsDeviceAccountInfoByIndex("Dev\t1\tCMD:USER_INFO\tUSERSERVERID:100001\tTOKEN:tk", 1));
		assertFalse(LibParser.IsDeviceAccountInfoByIndex("Dev\t1\tCMD:USER_INFO\tUSERSERVERID:100001\tTOKEN:tk", 0));
		// Both USERSERVERID and TOKEN cells are required, and the Dev index must match.
		assertFalse(LibParser.IsDeviceAccountInfoByIndex("Dev\t1\tCMD:USER_INFO\tUSERSERVERID:100001", 1));
		assertFalse(LibParser.IsDeviceAccountInfoByIndex("Game\tUSERSERVERID:1\tTOKEN:tk", 0));
	}

	@Test
	public void gameRequestsAndPurchaseMarkers()
	{
		assertTrue(LibParser.IsGameNeedTicket("Game\tGetTicket"));
		assertFalse(LibParser.IsGameNeedTicket("Dev\t0\tGetTicket"));
		assertTrue(LibParser.IsGameNeedBalance("Game\tGetBalance"));
		assertFalse(LibParser.IsGameNeedBalance("Game\tGetTicket"));
		// Codes: 1 for BUY_ITEM_RMB from the game, 2 for BUY_ITEM_RMB_RESULT from a phone, 3 for
		// BUY_ITEM_DY, 4 for BUY_ITEM_DY_RESULT_RECV, and 0 for BUY_ITEM_DY_RESULT, which is not a
		// marker.
		assertEquals(1, LibParser.isBuyItemFromGame("Game\tBUY_ITEM_RMB\tTRADE_ID:t"));
		assertEquals(2, LibParser.isBuyItemFromGame("Dev\t0\tCMD:BUY_ITEM_RMB_RESULT\tSTATUS:0"));
		assertEquals(3, LibParser.isBuyItemFromGame("Game\tBUY_ITEM_DY\tTRADE_ID:t"));
		assertEquals(4, LibParser.isBuyItemFromGame("Game\tBUY_ITEM_DY_RESULT_RECV\tSTATUS:0"));
		assertEquals(0, LibParser.isBuyItemFromGame("Game\tBUY_ITEM_DY_RESULT\tSTATUS:0"));
	}

	@Test
	public void phoneChargesAndLobbyApiRequests()
	{
		assertTrue(LibParser.IsChargeTvAmount("Dev\t2\tCMD:TV_CHARGE_AMOUNT\tPRICE:30"));
		assertEquals(30, LibParser.getTvChargePrice("Dev\t2\tCMD:TV_CHARGE_AMOUNT\tPRICE:30"));
		// With no PRICE cell the price reads as 0.
		assertEquals(0, LibParser.getTvChargePrice("Dev\t2\tCMD:TV_CHARGE_AMOUNT"));
		assertFalse(LibParser.IsChargeTvAmount("Dev\t2\tCMD:TV_CHARGE_RESULT\tRESULT:0"));
		assertTrue(LibParser.IsChargeResult("Dev\t2\tCMD:CHARGE_RESULT\tRESULT:0"));
		assertTrue(LibParser.IsChargeSuccess("Dev\t2\tCMD:CHARGE_RESULT\tRESULT:0"));
		// Success needs RESULT:0; RESULT:-1 is a result but not a success.
		assertFalse(LibParser.IsChargeSuccess("Dev\t2\tCMD:CHARGE_RESULT\tRESULT:-1"));
		assertFalse(LibParser.IsChargeResult("Game\tCMD:CHARGE_RESULT\tRESULT:0"));

		String sApi = Config.LOBBY_API;
		Config.LOBBY_API = "http://lobby.host.example/api/v001";
		// The reply is a MsgNotify line built from the phone's index and the current
		// Config.LOBBY_API.
		assertEquals("MsgNotify\t1\t1\t0\tCMD:LOBBY_API\tLOBBY_API:http://lobby.host.example/api/v001",
				LibParser.SendLobbyAPIToPhone("Dev\t1\tCMD:GET_LOBBY_API"));
		Config.LOBBY_API = sApi;
		// Any other command yields an empty string.
		assertEquals("", LibParser.SendLobbyAPIToPhone("Dev\t1\tCMD:KEY"));
	}
}
