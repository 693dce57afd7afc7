/*
 * Exercises how phones and the game join the lobby: one QR code per phone slot, lines delivered
 * through LibInterface and what they produce for Unity and on the wire, joining a phone hotspot
 * over Wi-Fi, loading and opening a game module, and DYService taking over once the lobby is
 * unbound. setUp starts the lobby, installs the phone module and runs initJarValue, in that order,
 * so most tests need only initQRCode before delivering lines. Results are awaited by polling with
 * host.idle, while Robolectric shadows supply Wi-Fi, package and activity state.
 */
package com.belbevo.gamezone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.TetheringManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.belbevo.androidtool.Config;
import com.belbevo.androidtool.EntryPoint;
import com.belbevo.gamezone2.Interface.LibInterface;
import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWifiInfo;

/** Phones and the game joining the lobby through the device-connection library, as Unity's scripts drive it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneConnectionTest
{
	private LobbyHost host;
	private Logo logo;
	/**
	 * The installed phone module's folder; InitQRCode and the module tests build their paths under
	 * it.
	 */
	private String appPath;

	@Before
	public void setUp() throws Exception
	{
		host = new LobbyHost();
		logo = host.startLobby();
		appPath = host.installPhoneModule();
		host.initJarValue();
	}

	@After
	public void tearDown() throws Exception
	{
		host.stop();
	}

	private void initQRCode()
	{
		// InitQRCode must return 0 and Unity must get INIT_FINISH; tests deliver lines only after
		// both.
		assertEquals(0, logo.InitQRCode(appPath, "000", "cn", 4));
		assertNotNull(host.waitForUnity("(INIT_FINISH)", 5000));
	}

	/** idles until the lib got a written line starting with sStart, at most 5 s */
	private String waitForWritten(String sStart)
	{
		// 250 passes of 20 ms give the 5 s limit, counted in idle time only.
		for (int i = 0; i < 250; i++)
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
		return null;
	}

	@Test
	public void initQRCodeGivesOneCodePerPhoneSlot()
	{
		initQRCode();
		HashSet<String> setCodes = new HashSet<String>();
		// P1 to P4 are consecutive ints; four distinct codes give a set of size 4, so any repeated
		// code would shrink it.
		for (int i = EntryPoint.P1; i <= EntryPoint.P4; i++)
		{
			String sCode = logo.getQRCode(i);
			assertTrue(sCode, sCode.startsWith("http://app.host.example/?BELBEVO:@;"));
			setCodes.add(sCode);
		}
		assertEquals(4, setCodes.size());
	}

	@Test
	public void qrCodeCarriesTheKeyOfTheJoinedNetworkOnly()
	{
		initQRCode();
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// a saved network whose name holds the joined one's comes first
		WifiConfiguration other = savedNetwork(wifi, "HomeNet-5G", "first-key");
		WifiConfiguration home = savedNetwork(wifi, "HomeNet", "home-key");
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		shadowOf(info).setNetworkId(home.networkId);
		shadowOf(wifi).setConnectionInfo(info);

		// The code is read once, then each saved key is changed: the other network's change must
		// leave the code alone and the joined one's must alter it, though HomeNet-5G was saved
		// first and its name contains HomeNet.
		String sCode = logo.getQRCode(EntryPoint.P1);
		other.preSharedKey = "\"other-key\"";
		wifi.updateNetwork(other);
		assertEquals(sCode, logo.getQRCode(EntryPoint.P1));
		home.preSharedKey = "\"new-home-key\"";
		wifi.updateNetwork(home);
		assertNotEquals(sCode, logo.getQRCode(EntryPoint.P1));
	}

	private static WifiConfiguration savedNetwork(WifiManager wifi, String sSSID, String sKey)
	{
		WifiConfiguration config = new WifiConfiguration();
		// WifiConfiguration keeps SSID and key in double quotes, as the platform does for text
		// values.
		config.SSID = "\"" + sSSID + "\"";
		config.preSharedKey = "\"" + sKey + "\"";
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		// addNetwork assigns the id that marks the joined network.
		config.networkId = wifi.addNetwork(config);
		return config;
	}

	@Test
	public void phoneLinesReachLogoAndUnityAndAreReplayed()
	{
		initQRCode();
		LibInterface.getInstance().deliver(0, "Connect");
		// A Connect from slot 0 is answered to that phone with a CMD:TV_INFO line and passed to
		// Unity as a Dev line for slot 0.
		assertNotNull(waitForWritten("MsgNotify\t0\t1\t0\tCMD:TV_INFO\tManufacturer:"));
		assertNotNull(host.waitForUnity("RecvMsg(Dev\t0\tConnect)", 3000));

		LibInterface.getInstance().deliver(1, "CMD:KEY\tKEY:UP");
		assertNotNull(host.waitForUnity("RecvMsg(Dev\t1\tCMD:KEY\tKEY:UP)", 3000));

		LibInterface.getInstance().deliver(2, "CMD:GET_LOBBY_API");
		// GET_LOBBY_API is answered with the server's api/v001 url.
		assertNotNull(waitForWritten("MsgNotify\t2\t1\t0\tCMD:LOBBY_API\tLOBBY_API:" + host.server.url("api/v001")));

		// DYService keeps the connected phones and their accounts and replays them
		LibInterface.getInstance().deliver(0, "CMD:USER_INFO\tUSERSERVERID:100001\tTOKEN:tk");
		host.idle(200);
		// CheckMobileConnect replays the kept lines to Unity with LOBBYCRASH:0 appended.
		logo.CheckMobileConnect();
		assertNotNull(host.waitForUnity("RecvMsg(Dev\t0\tConnect\tLOBBYCRASH:0)", 3000));
		assertNotNull(host.waitForUnity("RecvMsg(Dev\t0\tCMD:USER_INFO\tUSERSERVERID:100001\tTOKEN:tk\tLOBBYCRASH:0)", 3000));
	}

	private WifiManager scanResults(String... asSSID)
	{
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		List<ScanResult> alResult = new ArrayList<ScanResult>();
		for (String sSSID : asSSID)
		{
			ScanResult result = new ScanResult();
			result.SSID = sSSID;
			result.capabilities = "[WPA2-PSK-CCMP][ESS]";
			alResult.add(result);
		}
		shadowOf(wifi).setScanResults(alResult);
		return wifi;
	}

	@Test
	public void connectWifiJoinsAPhoneHotspot()
	{
		// Only the second result carries the hotspot prefix, so it is the network to join.
		WifiManager wifi = scanResults("HomeNet", Config.sHotSpot_prefix + "ab12");
		// a device keeps the joined network's name and key when its priority is updated; Robolectric would drop them
		shadowOf(wifi).setUpdateNetworkPermission(0, false);

		assertEquals(0, logo.connectWifi());
		assertNotNull(host.waitForUnity("ConnectWifi(SEARCHING)", 1000));
		assertNotNull(host.waitForUnity("ConnectWifi(CONNECTING)", 5000));
		waitForConnection(wifi);
		// Once joined, saved network 0 holds Config.AP_KEY in quotes.
		assertEquals("\"" + Config.AP_KEY + "\"", shadowOf(wifi).getWifiConfiguration(0).preSharedKey);
	}

	@Test
	public void connectWifiJoinsTheSavedHotspotNetworkWithoutAddingItAgain()
	{
		WifiManager wifi = scanResults(Config.sHotSpot_prefix + "ab12");
		// The hotspot is already saved; joining must reuse it, leaving exactly one configured
		// network.
		savedNetwork(wifi, Config.sHotSpot_prefix + "ab12", Config.AP_KEY);
		shadowOf(wifi).setUpdateNetworkPermission(0, false);

		assertEquals(0, logo.connectWifi());
		waitForConnection(wifi);
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}

	private void waitForConnection(WifiManager wifi)
	{
		// Up to 100 idles of 50 ms; the SSID reads UNKNOWN_SSID until a network is joined.
		for (int i = 0; i < 100 && wifi.getConnectionInfo().getSSID().equals(WifiManager.UNKNOWN_SSID); i++)
		{
			host.idle(50);
		}
		assertEquals("\"" + Config.sHotSpot_prefix + "ab12\"", wifi.getConnectionInfo().getSSID());
	}

	@Test
	public void connectWifiTimesOutWithoutAPhoneHotspotAndCanBeStopped()
	{
		scanResults("HomeNet");
		logo.connectWifi();
		// Stopping right after starting must be reported as CANCELED within 1 s.
		logo.stopConnectingWifi();
		assertNotNull(host.waitForUnity("ConnectWifi(CANCELED)", 1000));

		logo.connectWifi();
		// The second search finds no hotspot and gets up to 15 s to time out.
		assertNotNull(host.waitForUnity("ConnectWifi(TIME_OUT)", 15000));
		// the stopped search reported nothing more, and nothing was joined
		int iTimeOuts = 0;
		for (String sMessage : LobbyHost.unityMessages())
		{
			iTimeOuts += sMessage.contains("ConnectWifi(TIME_OUT)") ? 1 : 0;
		}
		assertEquals(1, iTimeOuts);
		// A 10 ms wait that returns null shows CONNECTING was never sent.
		assertNull(host.waitForUnity("ConnectWifi(CONNECTING)", 10));
	}

	/** Robolectric has no tethering service and asking it waits for one; this TV answers that it has no tethering */
	@Implements(value = TetheringManager.class, isInAndroidSdk = false)
	public static class ShadowNoTethering
	{
		@Implementation
		protected boolean isTetheringSupported()
		{
			return false;
		}
	}

	@Test
	@org.robolectric.annotation.Config(shadows = ShadowNoTethering.class)
	public void initQRCodeWithTheHotspotFlagCreatesTheHotspot()
	{
		final List<Integer> alWhat = new ArrayList<Integer>();
		// Records, in order, the what of every message the entry point posts to the main looper.
		Handler handler = new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(android.os.Message msg)
			{
				alWhat.add(msg.what);
			}
		};
		// Called directly with the hotspot flag true and the module folder appPath/app_remote/.
		int iRtn = EntryPoint.getInstance(logo).initQRCode(handler, true, 4, 0, "lobby", 0, appPath + "/app_remote/", "000");
		host.idle(500);
		assertEquals(0, iRtn);
		assertTrue(alWhat.toString(), alWhat.contains(EntryPoint.CREATING_HOTSPOT));
		// FINISH_INIT has to arrive exactly once, even with hotspot creation also reported.
		assertEquals(alWhat.toString(), 1, Collections.frequency(alWhat, EntryPoint.FINISH_INIT));
		// The hotspot SSID is the prefix followed by exactly 4 more characters.
		assertTrue(Config.SSID, Config.SSID.startsWith(Config.sHotSpot_prefix) && Config.SSID.length() == Config.sHotSpot_prefix.length() + 4);
	}

	@Test
	public void playGameLoadsTheModuleAndOpensTheGame() throws Exception
	{
		initQRCode();
		String sPackage = "com.example.racer";
		// the game's module folder, complete, and its installed package with a launcher activity
		File moduleDir = new File(appPath, "G0042");
		moduleDir.mkdirs();
		for (String sName : Config.Modulelist)
		{
			// Names ending in _ get 3.txt appended; the rest are created as named.
			new File(moduleDir, sName + (sName.endsWith("_") ? "3.txt" : "")).createNewFile();
		}
		// More than 6 entries confirms the folder was filled.
		assertTrue(moduleDir.list().length > 6);
		GameItem game = new GameItem();
		game.GameID = "G0042";
		// Both ids are G0042, the folder's name, so a lookup by either finds this item.
		game.NewGameID = "G0042";
		game.PackageName = sPackage;
		GlobalInfo.getInstance().m_lstAllGame.add(game);
		installGame(sPackage, "com.example.racer.Main");

		// A package that is not installed is refused with -102.
		assertEquals(-102, logo.playGame(moduleDir + "/", "com.example.absent", "Absent", "", "", false));
		assertEquals(0, logo.playGame(moduleDir + "/", sPackage, "Racer", "", "", false));
		assertNotNull(host.waitForUnity("UnityEntry.SureLaunchGame(", 10000));
		// The game is sent the line License Trial.
		assertTrue(LibInterface.getInstance().written().contains("License\tTrial"));

		// OpenGame starts the package's launcher activity with FromGameZone set to the package
		// name.
		assertEquals(0, logo.OpenGame());
		Intent intent = nextStartedActivity(sPackage);
		assertEquals(new ComponentName(sPackage, "com.example.racer.Main"), intent.getComponent());
		assertEquals(sPackage, intent.getStringExtra("FromGameZone"));
	}

	@Test
	public void releasedEntryPointIsBuiltAndBoundAgain()
	{
		Application app = RuntimeEnvironment.getApplication();
		EntryPoint first = EntryPoint.getInstance(logo);
		// release leaves no bound connection; getInstance then builds and binds a new instance.
		first.release();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertNotSame(first, EntryPoint.getInstance(logo));
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		// as on a device, unbinding what is not bound throws
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true);
		// Releasing the old instance again must not throw, though unbinding now does.
		first.release();
	}

	@Test
	public void gameDisconnectAfterAModuleWithoutGameIdUnloadsIt() throws Exception
	{
		initQRCode();
		IRemoteService service = IRemoteService.Stub.asInterface(host.service.onBind(new Intent()));
		String sModule = appPath + "/app_remote/";
		// The first module loads with a null game id and a DY account.
		assertEquals(0, service.LoadGameModule(sModule, null, "Racer", "DY100001", "tk"));
		LibInterface.getInstance().deliver(LibInterface.GAME, "GameDisconnect");
		host.idle(100);
		// unloaded: the next game's module loads
		assertEquals(0, service.LoadGameModule(sModule, "G0042", "Racer", "", ""));
	}

	@Test
	public void unboundServiceRelaunchesTheLobbyAndAnswersTheGame()
	{
		initQRCode();
		Application app = RuntimeEnvironment.getApplication();
		host.service.onUnbind(new Intent(app, DYService.class));
		// 3500 ms covers the service's 3 s takeover delay.
		host.idle(3500);
		// the lobby's process is gone
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());

		// A phone line then starts Logo again in the app's own package.
		LibInterface.getInstance().deliver(0, "Connect");
		host.idle(300);
		Intent intent = nextStartedActivity(app.getPackageName());
		assertEquals(new ComponentName(app.getPackageName(), Logo.class.getName()), intent.getComponent());

		LibInterface.getInstance().deliver(LibInterface.GAME, "SwitchGame");
		// With no lobby, the game's SwitchGame is answered with result -4.
		assertNotNull(waitForWritten("SwitchGameResult\t-4"));
	}

	private void installGame(String sPackage, String sActivity) throws Exception
	{
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = sPackage;
		pm.installPackage(info);
		ComponentName activity = new ComponentName(sPackage, sActivity);
		pm.addActivityIfNotPresent(activity);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(activity, filter);
	}

	/** the next started activity of package sPackage; earlier ones of other packages are skipped */
	private Intent nextStartedActivity(String sPackage)
	{
		Intent intent;
		// Drains the started-activity queue; when nothing matches, the loop ends with intent null,
		// so the assert fails there with the package in its message.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
		{
			if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(sPackage))
			{
				return intent;
			}
		}
		assertNull("no activity of " + sPackage + " started", intent);
		return null;
	}
}
