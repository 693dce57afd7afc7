/*
 * Drives a started lobby (Logo) through the calls Unity makes and the lines the game and phones
 * deliver through LibInterface, then checks what comes back against host.server, the LobbyServer
 * holding accounts, balances and files. Each test gets a fresh LobbyHost with a started lobby and
 * one newly registered account in setUp, and the host is stopped in tearDown. startLobby sends the
 * game's GameConnect only after the QR init has had time to run, so tests call it before
 * delivering any GAME line. signIn makes the account known to the lobby. Answers are awaited by
 * polling LibInterface's written lines or the messages sent to Unity, each with a 5 s limit.
 */
package com.belbevo.gamezone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belbevo.androidtool.Tool;
import com.belbevo.gamezone2.Interface.LibInterface;
import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.LobbyServer;

/** The lobby and its service against the lobby web stand-in, as Unity, the game and the phones drive them. */
@RunWith(RobolectricTestRunner.class)
public class LobbyWebTest
{
	private LobbyHost host;
	private Logo logo;
	/**
	 * Registered anew for each test; its dyid and token are what signIn hands the lobby and what
	 * the server keys balance and reward point by.
	 */
	private LobbyServer.Account account;

	@Before
	public void setUp() throws Exception
	{
		host = new LobbyHost();
		logo = host.startLobby();
		account = host.server.registerAccount("tvuser", "secret");
	}

	@After
	public void tearDown() throws Exception
	{
		host.stop();
	}

	/** Unity's start of the lobby with the OEM code; then the game connects */
	private void startLobby(String sOem) throws Exception
	{
		// The phone module must be installed and initJarValue run before InitQRCode, which takes
		// the module path, the OEM code and the language.
		String appPath = host.installPhoneModule();
		host.initJarValue();
		logo.InitQRCode(appPath, sOem, "cn", 4);
		// The 200 ms idle lets the init run before the game's GameConnect arrives on the GAME
		// channel.
		host.idle(200);
		LibInterface.getInstance().deliver(LibInterface.GAME, "GameConnect");
		host.idle(100);
	}

	/** Unity's sign-in: returns the lobby's first good LobbyAlive */
	private String signIn()
	{
		// The third argument is the user id from Tool.ParseDyIDToUserID, which drops a DY prefix
		// (DY1001 gives 1001 in SupportClassesTest).
		logo.LobbyAliveStart(account.dyid, account.token, Tool.ParseDyIDToUserID(account.dyid));
		// Only a LobbyAlive with status 100 counts; 5000 is the wait in ms, and a null result
		// fails the assert below.
		String sAlive = host.waitForUnity("UnityEntry.LobbyAlive({\"status\":100", 5000);
		assertNotNull(sAlive);
		return sAlive;
	}

	/** the first line written to the game or a phone that starts with sStart, waiting at most 5 s */
	private String waitForWritten(String sStart)
	{
		// Each pass rescans every written line, so a line written before this call is found too,
		// and the earliest match wins.
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			for (String sLine : LibInterface.getInstance().written())
			{
				if (sLine.startsWith(sStart))
				{
					return sLine;
				}
			}
			host.idle(20);
		}
		// Returning null after 5 s lets the caller's assertNotNull fail instead of the test
		// hanging.
		return null;
	}

	/** the n-th message to Unity containing sText, waiting at most 5 s */
	private String waitForUnity(String sText, int n)
	{
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end)
		{
			// The count restarts each pass, so n counts over all Unity messages so far: n = 3
			// returns the third WebMsg even if the first two came before this call.
			int iCount = 0;
			for (String sMessage : LobbyHost.unityMessages())
			{
				if (sMessage.contains(sText) && ++iCount == n)
				{
					return sMessage;
				}
			}
			host.idle(20);
		}
		return null;
	}

	@Test
	public void lobbyAliveAndTheGamesTicketBalanceAndAchievements() throws Exception
	{
		startLobby("000");
		// not signed in yet: the server does not know the (empty) account
		LibInterface.getInstance().deliver(LibInterface.GAME, "GetTicket");
		// With no account signed in, the ticket request is expected back with status 102.
		assertNotNull(waitForWritten("ReturnTicket\tStatus:102"));

		// A new account's first LobbyAlive carries dypoint 0.
		assertTrue(signIn().contains("\"dypoint\":\"0\""));
		LibInterface.getInstance().deliver(LibInterface.GAME, "GetTicket");
		assertNotNull(waitForWritten("ReturnTicket\tStatus:0\tUserDYID:" + account.dyid + "\tTicket:"));
		// Set after sign-in, so the 25 in the answer can only come from a fresh server read, not
		// the LobbyAlive value of 0.
		host.server.setBalance(account.dyid, 25);
		LibInterface.getInstance().deliver(LibInterface.GAME, "GetBalance");
		assertNotNull(waitForWritten("ReturnBalance\t25"));

		// Achievement ids go as one comma list; GET_ACHIEVE must return the same two ids just
		// committed.
		LibInterface.getInstance().deliver(LibInterface.GAME, "COMMIT_ACHIEVE\tAC_ID_LIST:first_win,ten_coins");
		assertNotNull(waitForWritten("COMMIT_ACHIEVE_RESULT\tSTATUS:0\tAC_ID_LIST:first_win,ten_coins"));
		LibInterface.getInstance().deliver(LibInterface.GAME, "GET_ACHIEVE");
		assertNotNull(waitForWritten("GET_ACHIEVE_RESULT\tSTATUS:0\tAC_ID_LIST:first_win,ten_coins"));
	}

	@Test
	public void rewardPointOfTheAccountReachesTheGame() throws Exception
	{
		startLobby("000");
		// Set before signIn so the value is already on the server when the lobby signs in.
		host.server.setRewardPoint(account.dyid, 40);
		signIn();
		LibInterface.getInstance().deliver(LibInterface.GAME, "GET_REWARD_POINT");
		assertNotNull(waitForWritten("GET_REWARD_POINT_RESULT\tSTATUS:0\tREWARD_POINT:40"));
	}

	@Test
	public void buyingWithCoinsNeedsTheBalanceAndIsSettledWhenTheGameConfirms() throws Exception
	{
		startLobby("000");
		signIn();
		// TRADE_ID comes last and empty so each request appends its own id.
		String sBuy = "BUY_ITEM_DY\tTOTAL_FEE:30\tGAME_SERVER_URL:\tITEM_ID:sword\tITEM_NAME:Sword\tQUANTITY:1\tTRADE_ID:";

		// The new account has no coins, so the 30-coin buy for T1 is refused with status 113.
		LibInterface.getInstance().deliver(LibInterface.GAME, sBuy + "T1");
		assertNotNull(waitForWritten("BUY_ITEM_DY_RESULT\tSTATUS:113\tTRADE_ID:T1"));

		host.server.setBalance(account.dyid, 100);
		LibInterface.getInstance().deliver(LibInterface.GAME, sBuy + "T2");
		assertNotNull(waitForWritten("BUY_ITEM_DY_RESULT\tSTATUS:0\tTRADE_ID:T2\tTOTAL_FEE:30\tITEM_ID:sword\tITEM_NAME:Sword\tQUANTITY:1"));
		// An accepted buy is not charged yet: the balance is still 100.
		assertEquals(100, host.server.balance(account.dyid));

		// Only the game's receipt of the result settles the trade; the loop waits for 100 - 30 =
		// 70 or 5 s, and the assert then checks the final value.
		LibInterface.getInstance().deliver(LibInterface.GAME, "BUY_ITEM_DY_RESULT_RECV\tTRADE_ID:T2\tSTATUS:0");
		long end = System.currentTimeMillis() + 5000;
		while (host.server.balance(account.dyid) != 70 && System.currentTimeMillis() < end)
		{
			host.idle(20);
		}
		assertEquals(70, host.server.balance(account.dyid));
	}

	@Test
	public void lastModifiedIsComparedWithTheSavedDate() throws Exception
	{
		startLobby("000");
		// Files under host.serverRoot are requested through host.server.url with the same relative
		// path.
		File f = new File(host.serverRoot, "files/bg.png");
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), new byte[] {1, 2, 3});
		// A fixed time in ms; it is moved later below so the lobby sees a change.
		f.setLastModified(1600000000000L);
		String sLocal = new File(logo.getFilesDir(), "bg.png").getPath();

		// Nothing is saved for sLocal yet, so the first check is expected to say NeedModifi true.
		logo.CheckandCompareLastModified(sLocal, host.server.url("files/bg.png"));
		assertTrue(waitForUnity("UnityEntry.WebMsg(", 1).contains("\"NeedModifi\":true"));
		// the lobby saved the date it was told of
		logo.CheckandCompareLastModified(sLocal, host.server.url("files/bg.png"));
		assertTrue(waitForUnity("UnityEntry.WebMsg(", 2).contains("\"NeedModifi\":false"));
		// A date later than the saved one makes NeedModifi true again.
		f.setLastModified(1700000000000L);
		logo.CheckandCompareLastModified(sLocal, host.server.url("files/bg.png"));
		assertTrue(waitForUnity("UnityEntry.WebMsg(", 3).contains("\"NeedModifi\":true"));

		// A path the server has no file for is answered with status -1 instead of a NeedModifi
		// answer.
		logo.CheckandCompareLastModified(sLocal, host.server.url("files/missing.png"));
		assertTrue(waitForUnity("UnityEntry.WebMsg(", 4).contains("\"status\":-1"));
	}

	@Test
	public void networkBackFetchesThePricesAndTheGameZoneInfo() throws Exception
	{
		// The prices the lobby must end up with in GlobalInfo.AmountList, in this order.
		host.server.setAmountList("10", "6", "30", "98");
		// The file name carries the OEM 000 and language cn that startLobby passes.
		File info = new File(host.serverRoot, "files/gamezone_000_cn.json");
		info.getParentFile().mkdirs();
		Files.write(info.toPath(), ("{\"TCL_GameZone_AppID\":\"tcl-lobby\",\"TCL_GameZone_Version\":12,\"Games\":["
				+ "{\"GameID\":\"159\",\"LastVerCode\":7,\"ModuleVer\":3,\"TCLAppid\":\"tcl-159\"},"
				+ "{\"GameID\":\"160\",\"LastVerCode\":1,\"ModuleVer\":1,\"TCLAppid\":\"tcl-160\"}]}").getBytes("UTF-8"));
		startLobby("000");
		// Game 159 is registered first so the fetched info updates this item in place; it is the
		// list's only entry, at index 0.
		logo.SetGameItemList("159", "com.example.fish");
		GameItem game = GlobalInfo.getInstance().m_lstAllGame.get(0);

		// The receiver must be registered before the broadcast is sent, or nothing reacts to it.
		logo.registerNetworkBoardcast();
		Intent net = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		net.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(net);
		assertNotNull(host.waitForUnity("UnityEntry.NetworkState(true)", 5000));
		long end = System.currentTimeMillis() + 5000;
		// Polls until the fetched info has updated the item or 5 s pass.
		while (game.LastVerCode != 7 && System.currentTimeMillis() < end)
		{
			host.idle(20);
		}

		assertEquals(7, game.LastVerCode);
		assertEquals(3, game.ModuleVer);
		assertEquals("tcl-159", game.TCLAppid);
		// the info's other game gets an item of its own
		assertEquals(2, GlobalInfo.getInstance().m_lstAllGame.size());
		assertEquals("tcl-lobby", GlobalInfo.getInstance().TCL_GameZone_AppID);
		assertEquals(12, GlobalInfo.getInstance().TCL_GameZone_Version);
		assertEquals(Arrays.asList("10", "6", "30", "98"), GlobalInfo.getInstance().AmountList);
	}

	@Test
	public void phoneLoginThroughTheServiceReachesTheEntryPoint() throws Exception
	{
		startLobby("000");
		// the lobby is gone: the service takes over after 3 s
		host.service.onUnbind(new Intent());
		host.idle(3500);

		// the last cell, a password, may hold the "Dev" of a phone line
		LibInterface.getInstance().deliver(0, "CMD:LOGIN\tUSERID:tvuser\tPASSWD:wrongDev");
		// A wrong password reaches Unity as ServiceLogin -1.
		assertNotNull(host.waitForUnity("UnityEntry.RecvMsg(ServiceLogin:-1)", 5000));
		LibInterface.getInstance().deliver(0, "CMD:LOGIN\tUSERID:tvuser\tPASSWD:secret");
		// The right one reaches Unity as the account's dyid and token joined by an underscore.
		assertNotNull(host.waitForUnity("UnityEntry.RecvMsg(ServiceLogin:" + account.dyid + "_" + account.token + ")", 5000));
		// the service's keep-alive that the login started would outlive the test
		IRemoteService.Stub.asInterface(host.service.onBind(new Intent())).stopKeepAlive();
	}

	@Test
	public void tvChargeWithXiaomiIsUnpaid() throws Exception
	{
		// With OEM 063 a TV charge starts MiAppPaymentActivity.
		startLobby("063");
		signIn();
		// The phone on slot 0 asks the TV to charge 6.
		LibInterface.getInstance().deliver(0, "CMD:TV_CHARGE_AMOUNT\tPRICE:6");

		Application app = RuntimeEnvironment.getApplication();
		Intent pay = null;
		long end = System.currentTimeMillis() + 5000;
		// Started activities are drained one at a time until the pay activity appears or 5 s pass.
		while (pay == null && System.currentTimeMillis() < end)
		{
			host.idle(20);
			Intent started = shadowOf(app).getNextStartedActivity();
			if (started != null && started.getComponent().getClassName().equals(MiAppPaymentActivity.class.getName()))
			{
				pay = started;
			}
		}
		assertNotNull(pay);
		// The price reaches the activity as the int extra money.
		assertEquals(6, pay.getIntExtra("money", 0));
		// Once set up, the activity finishes itself; the failed charge then reaches both Unity and
		// the phone on slot 0.
		assertTrue(Robolectric.buildActivity(MiAppPaymentActivity.class, pay).setup().get().isFinishing());

		assertNotNull(host.waitForUnity("UnityEntry.PhoneChargeResult(false)", 5000));
		assertNotNull(waitForWritten("MsgNotify\t0\t1\t0\tCMD:TV_CHARGE_RESULT\tRESULT:-1"));
	}

	@Test
	public void tvChargeWithAlipayIsUnpaid() throws Exception
	{
		// OEM 064 takes a pay path with no activity to watch, so the test reads the dygamezone log
		// as well.
		startLobby("064");
		signIn();
		LibInterface.getInstance().deliver(0, "CMD:TV_CHARGE_AMOUNT\tPRICE:6");

		assertNotNull(host.waitForUnity("UnityEntry.PhoneChargeResult(false)", 5000));
		assertNotNull(waitForWritten("MsgNotify\t0\t1\t0\tCMD:TV_CHARGE_RESULT\tRESULT:-1"));
		// the server made an order and the pay client refused it
		boolean bPayClientAsked = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("dygamezone"))
		{
			// The |= keeps the flag true once any line shows the pay result for an order whose id
			// contains ALI.
			bPayClientAsked |= item.msg.contains("AliPaySDK msg result") && item.msg.contains("for order ALI");
		}
		assertTrue(bPayClientAsked);
	}
}
