/*
 * Parses and builds the tab-separated lines exchanged with the device-connection library, using
 * static helpers only. Every public test splits the line with split(SEP, -1), which keeps empty
 * cells, so Dev\t0\t yields three cells and positions stay fixed. getPhoneIndex reads the source
 * and the slot, while hasCell and getCellValue search the remaining cells. getOtherDevices builds
 * on the connect and disconnect tests to keep a caller-owned list of connected phones.
 */
package com.belbevo.androidtool;

import java.util.ArrayList;

/**
 * Reads the lines of the device-connection library.
 *
 * The lib's line format (defined here once; the lib and its stand-in produce exactly these lines):
 *
 * A line is cells joined by a TAB ("\t"). The first cell says where the line comes from.
 *
 * From phone N (N = 0..3, the phone's slot):
 *   Dev\t<N>\tConnect[\t<more cells>]     phone N connected
 *   Dev\t<N>\tDisconnect                  phone N left
 *   Dev\t<N>\t<cells>                     anything else phone N sends: a "CMD:<name>" cell, then
 *                                         "<KEY>:<value>" cells, e.g. Dev\t0\tCMD:LOGIN\tUSERID:u\tPASSWD:p
 *   The account line of phone N is a phone line with a "USERSERVERID:<dyid>" cell and a "TOKEN:<token>"
 *   cell, e.g. Dev\t1\tCMD:USER_INFO\tUSERSERVERID:<dyid>\tTOKEN:<token>.
 *   Phone N asks for the lobby API with the cell "CMD:GET_LOBBY_API" (answer: see below).
 *   Phone N asks the TV to charge an amount with the cell "CMD:TV_CHARGE_AMOUNT" and a "PRICE:<int>" cell.
 *   Phone N reports its own charge with the cell "CMD:CHARGE_RESULT" and a "RESULT:<code>" cell, 0 = success.
 *
 * From the game (the app of the loaded game module):
 *   Game\tGameConnect                      the game connected
 *   Game\tGameDisconnect                   the game left
 *   Game\t<cells>                          anything else the game sends, e.g. Game\tSwitchGame,
 *                                          Game\tGetTicket (needs a ticket), Game\tGetBalance (needs the balance)
 *
 * A purchase line (from the game, or a phone's answer to one) holds one of the markers
 * "BUY_ITEM_RMB\t", "BUY_ITEM_RMB_RESULT\t", "BUY_ITEM_DY\t", "BUY_ITEM_DY_RESULT_RECV\t" (isBuyItemFromGame 1..4).
 *
 * Written by the lobby (DevWriteMsg):
 *   MsgNotify\t<N>\t1\t0\tCMD:<name>[\t<KEY>:<value> cells]   to phone N, e.g. the answer to CMD:GET_LOBBY_API is
 *                                                         MsgNotify\t<N>\t1\t0\tCMD:LOBBY_API\tLOBBY_API:<Config.LOBBY_API>
 *   any other line                                         to the game
 *
 * Apart from the purchase markers, cells are compared whole, so "Connect" never matches "Disconnect" or
 * "GameConnect".
 */
public class LibParser
{
	public static final String SEP = "\t";
	public static final String FROM_PHONE = "Dev";
	public static final String FROM_GAME = "Game";
	public static final String PHONE_CONNECT = "Connect";
	public static final String PHONE_DISCONNECT = "Disconnect";
	public static final String GAME_CONNECT = "GameConnect";
	public static final String GAME_DISCONNECT = "GameDisconnect";
	public static final String TO_PHONE = "MsgNotify";
	public static final String ACCOUNT_ID = "USERSERVERID:";
	public static final String ACCOUNT_TOKEN = "TOKEN:";
	public static final String GAME_NEED_TICKET = "GetTicket";
	public static final String GAME_NEED_BALANCE = "GetBalance";
	public static final String PHONE_NEED_LOBBY_API = "CMD:GET_LOBBY_API";
	public static final String LOBBY_API_TO_PHONE = "CMD:LOBBY_API";
	public static final String LOBBY_API = "LOBBY_API:";
	public static final String CHARGE_TV_AMOUNT = "CMD:TV_CHARGE_AMOUNT";
	public static final String CHARGE_PRICE = "PRICE:";
	public static final String CHARGE_RESULT = "CMD:CHARGE_RESULT";
	public static final String CHARGE_RESULT_CODE = "RESULT:";
	public static final String CHARGE_SUCCESS = "0";
	/** purchase markers, in the order of isBuyItemFromGame's answers 1..4 */
	public static final String[] BUY_ITEM = {"BUY_ITEM_RMB\t", "BUY_ITEM_RMB_RESULT\t", "BUY_ITEM_DY\t", "BUY_ITEM_DY_RESULT_RECV\t"};

	public static boolean IsDeviceConnectedByIndex(String sMsg, int iIndex)
	{
		// Cell 2 must be exactly Connect: with iIndex 1, Dev\t1\tConnect\tX is true and
		// Dev\t1\tDisconnect is false.
		String[] asCell = sMsg.split(SEP, -1);
		return getPhoneIndex(asCell) == iIndex && asCell.length > 2 && asCell[2].equals(PHONE_CONNECT);
	}

	public static boolean IsDeviceAccountInfoByIndex(String sMsg, int iIndex)
	{
		String[] asCell = sMsg.split(SEP, -1);
		// Both keys are prefixes searched in every cell after the first, so their order and
		// position do not matter; an empty value such as TOKEN: still counts.
		return getPhoneIndex(asCell) == iIndex && getCellValue(asCell, ACCOUNT_ID) != null
				&& getCellValue(asCell, ACCOUNT_TOKEN) != null;
	}

	public static boolean IsDeviceDisConnectByIndex(String sMsg, int iIndex)
	{
		String[] asCell = sMsg.split(SEP, -1);
		return getPhoneIndex(asCell) == iIndex && asCell.length > 2 && asCell[2].equals(PHONE_DISCONNECT);
	}

	/** @return the phone that the connect line of phone iIndex announces, null for any other line */
	public static DeviceItem getDeviceItemByIndex(String sMsg, int iIndex)
	{
		if (!IsDeviceConnectedByIndex(sMsg, iIndex))
		{
			return null;
		}
		DeviceItem clsDeviceItem = new DeviceItem();
		clsDeviceItem.DeviceIndex = iIndex;
		return clsDeviceItem;
	}

	/**
	 * Keeps alDevices equal to the phones connected so far: a connect line adds its phone (once), a
	 * disconnect line removes it.
	 * @return true if sMsg was a connect or disconnect line
	 */
	public static boolean getOtherDevices(String sMsg, ArrayList<DeviceItem> alDevices)
	{
		// Lines not from a phone are rejected first; the slot is then taken from the line itself,
		// so any non-negative slot number is tracked, not only 0..3.
		int iIndex = getDeviceNum(sMsg);
		if (iIndex < 0)
		{
			return false;
		}
		if (IsDeviceConnectedByIndex(sMsg, iIndex))
		{
			// A repeated connect line leaves the list unchanged but still returns true, e.g. two
			// Dev\t2\tConnect lines give one item for slot 2.
			for (DeviceItem clsDeviceItem : alDevices)
			{
				if (clsDeviceItem.DeviceIndex == iIndex)
				{
					return true;
				}
			}
			alDevices.add(getDeviceItemByIndex(sMsg, iIndex));
			return true;
		}
		if (IsDeviceDisConnectByIndex(sMsg, iIndex))
		{
			// Walks backwards so that removing an item does not skip the next one; every item of
			// the slot goes, and a disconnect for an untracked slot still returns true.
			for (int i = alDevices.size() - 1; i >= 0; i--)
			{
				if (alDevices.get(i).DeviceIndex == iIndex)
				{
					alDevices.remove(i);
				}
			}
			return true;
		}
		// A phone line that is neither a connect nor a disconnect, such as a CMD line, returns
		// false and leaves the list alone.
		return false;
	}

	public static boolean IsGameNeedTicket(String sMsg)
	{
		return isGameCommand(sMsg, GAME_NEED_TICKET);
	}

	public static boolean IsGameNeedBalance(String sMsg)
	{
		return isGameCommand(sMsg, GAME_NEED_BALANCE);
	}

	/** @return 1 BUY_ITEM_RMB, 2 BUY_ITEM_RMB_RESULT, 3 BUY_ITEM_DY, 4 BUY_ITEM_DY_RESULT_RECV, 0 no purchase line */
	public static int isBuyItemFromGame(String sMsg)
	{
		// Each marker ends in a tab, so BUY_ITEM_RMB does not match inside BUY_ITEM_RMB_RESULT,
		// where RMB is followed by an underscore; a marker that is the line's last cell, with no
		// tab after it, matches nothing and gives 0.
		for (int i = 0; i < BUY_ITEM.length; i++)
		{
			if (sMsg.contains(BUY_ITEM[i]))
			{
				return i + 1;
			}
		}
		return 0;
	}

	/** @return the line that answers a phone asking for the lobby API, "" for any other line */
	public static String SendLobbyAPIToPhone(String sMsg)
	{
		String[] asCell = sMsg.split(SEP, -1);
		int iIndex = getPhoneIndex(asCell);
		// The command may sit in any cell after the first, e.g. Dev\t2\tCMD:GET_LOBBY_API is
		// answered for slot 2 with Config.LOBBY_API as it stands at this moment.
		if (iIndex < 0 || !hasCell(asCell, PHONE_NEED_LOBBY_API))
		{
			return "";
		}
		return TO_PHONE + SEP + iIndex + SEP + "1" + SEP + "0" + SEP + LOBBY_API_TO_PHONE + SEP + LOBBY_API + Config.LOBBY_API;
	}

	/** @return the phone a line comes from, -1 when it does not come from a phone */
	public static int getDeviceNum(String sMsg)
	{
		return getPhoneIndex(sMsg.split(SEP, -1));
	}

	public static boolean IsChargeTvAmount(String sMsg)
	{
		String[] asCell = sMsg.split(SEP, -1);
		return getPhoneIndex(asCell) >= 0 && hasCell(asCell, CHARGE_TV_AMOUNT);
	}

	/** @return the PRICE of a charge line, 0 when it has none */
	public static int getTvChargePrice(String sMsg)
	{
		// A missing PRICE cell gives null, and Integer.parseInt(null) also throws
		// NumberFormatException, so both that case and text such as PRICE:12a give 0.
		String sPrice = getCellValue(sMsg.split(SEP, -1), CHARGE_PRICE);
		try
		{
			return Integer.parseInt(sPrice);
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	public static boolean IsChargeResult(String sMsg)
	{
		String[] asCell = sMsg.split(SEP, -1);
		return getPhoneIndex(asCell) >= 0 && hasCell(asCell, CHARGE_RESULT);
	}

	public static boolean IsChargeSuccess(String sMsg)
	{
		// Only the RESULT value is checked, not the line's source; RESULT:00 or a missing cell is
		// not a success.
		return CHARGE_SUCCESS.equals(getCellValue(sMsg.split(SEP, -1), CHARGE_RESULT_CODE));
	}

	/** @return N of a line "Dev\tN\t…", -1 for any other line */
	private static int getPhoneIndex(String[] asCell)
	{
		if (asCell.length < 2 || !asCell[0].equals(FROM_PHONE))
		{
			return -1;
		}
		try
		{
			// Non-numeric slots give -1, but a negative number such as Dev\t-2 comes back as -2;
			// callers treat any value below 0 as not a phone.
			return Integer.parseInt(asCell[1]);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	private static boolean isGameCommand(String sMsg, String sCommand)
	{
		String[] asCell = sMsg.split(SEP, -1);
		// split always returns at least one cell, so cell 0 exists even for an empty line.
		return asCell[0].equals(FROM_GAME) && hasCell(asCell, sCommand);
	}

	private static boolean hasCell(String[] asCell, String sCell)
	{
		// Starts at 1 so the source cell, Dev or Game, is never taken for a command.
		for (int i = 1; i < asCell.length; i++)
		{
			if (asCell[i].equals(sCell))
			{
				return true;
			}
		}
		return false;
	}

	/** @return what follows sKey in the first cell starting with it, null when there is none */
	private static String getCellValue(String[] asCell, String sKey)
	{
		for (int i = 1; i < asCell.length; i++)
		{
			// This is a prefix match and the first matching cell wins, e.g. PRICE:5 followed by
			// PRICE:9 gives 5.
			if (asCell[i].startsWith(sKey))
			{
				return asCell[i].substring(sKey.length());
			}
		}
		return null;
	}
}
