/*
 * Checks the lobby's update check, the lobby and game APK downloads, the TCL market hand-off, the
 * game state and module fetch, and the OEM lookup against a LobbyServer whose files each test
 * writes under serverRoot. Each test gets a fresh LobbyHost, so singletons and Config start over,
 * and most tests start Logo through startWithQRCode, which gives it the server's URLs and an OEM
 * code. Results are read from UnityPlayer.messages, started activities, toasts and files on disk.
 * The main looper is pumped with idle or stepUntil while background work posts back.
 */
package com.belbevo.gamezone2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.belbevo.androidtool.TCLAppInstallReceiver;
import com.belbevo.androidtool.Utility;
import com.belbevo.gamezone2.info.GlobalInfo;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The lobby update, the game APK and module downloads and the OEM check, as Unity's scripts drive them. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTasksTest
{
	private static final String GAME = "com.example.fish";
	/**
	 * The bytes every download must reproduce exactly.
	 */
	private static final byte[] APK = "an apk's bytes".getBytes();

	private LobbyHost host;

	@Before
	public void setUp() throws Exception
	{
		// A new LobbyHost per test resets singletons and Config and serves from an empty temp
		// folder.
		host = new LobbyHost();
	}

	@After
	public void tearDown() throws Exception
	{
		host.stop();
	}

	@Test
	public void checkLobbyUpdateComparesServerVersionAndOem() throws Exception
	{
		Logo logo = startWithQRCode("000");
		// The name ver_000_cn.json comes from the OEM 000 and the language cn given to InitQRCode.
		serve("files/ver_000_cn.json", "[{\"verCode\":\"2\",\"oemCode\":\"000\",\"verName\":\"1.1\"}]".getBytes());
		assertEquals("UnityEntry.LobbyUpdate(NeedUpdate)", lobbyUpdate(logo));
		serve("files/ver_000_cn.json", "[{\"verCode\":\"0\",\"oemCode\":\"000\",\"verName\":\"0.9\"}]".getBytes());
		assertEquals("UnityEntry.LobbyUpdate(NoNeedUpdate)", lobbyUpdate(logo));
		// verCode 2 is higher again, but the entry is for OEM 028, not 000, so no update is
		// offered.
		serve("files/ver_000_cn.json", "[{\"verCode\":\"2\",\"oemCode\":\"028\",\"verName\":\"1.1\"}]".getBytes());
		assertEquals("UnityEntry.LobbyUpdate(NoNeedUpdate)", lobbyUpdate(logo));
		// Without the file the check reports UpdateCheckFail rather than no update.
		new File(host.serverRoot, "files/ver_000_cn.json").delete();
		assertEquals("UnityEntry.LobbyUpdate(UpdateCheckFail)", lobbyUpdate(logo));
	}

	@Test
	public void lobbyApkDownloadOpensInstallerAndEndsLobbyOrSaysItFailed() throws Exception
	{
		Logo logo = startWithQRCode("000");
		serve("files/ver_000_cn.json", "[{\"verCode\":\"2\",\"oemCode\":\"000\",\"verName\":\"1.1\"}]".getBytes());
		assertEquals("UnityEntry.LobbyUpdate(NeedUpdate)", lobbyUpdate(logo));
		// Unknown sources are allowed before each download starts.
		Settings.Secure.putInt(logo.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
		// Read by reflection; a pending message 1 on it marks that the lobby is about to end.
		Handler finish = (Handler) field(logo, "LobbyUpdateSleepAndFinishHandler");

		// no APK on the server: the lobby says so and keeps running
		acceptUpdate(logo);
		// Waits for whichever comes first, a toast or the end message, then expects the toast: a
		// missing APK must not end the lobby.
		stepUntil(() -> ShadowToast.getLatestToast() != null || finish.hasMessages(1));
		assertFalse(finish.hasMessages(1));
		assertEquals(logo.getString(R.string.Download_cannot_connect_server), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(logo).getNextStartedActivity());

		serve("files/dygamezone_000_cn.apk", APK);
		acceptUpdate(logo);
		// stop before the handler ends the process
		stepUntil(() -> finish.hasMessages(1));
		finish.removeMessages(1);
		// The installer intent carries the APK mime type and a file named dygameupdate.apk holding
		// the served bytes.
		Intent install = shadowOf(logo).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("dygameupdate.apk", apk.getName());
		assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void downloadAPKandInstallOpensInstallerForTheGame() throws Exception
	{
		Logo logo = startWithQRCode("000");
		serve("files/G0159.apk", APK);
		File dir = new File(logo.getFilesDir(), "games");

		// Game id "159" downloads files/G0159.apk into dir and opens it with a file URI.
		logo.DownloadAPKandInstall(host.server.url("files/"), "159", dir.getPath());
		Intent install = nextStartedActivity(logo);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(new File(dir, "G0159.apk")), install.getData());
		assertArrayEquals(APK, Files.readAllBytes(new File(dir, "G0159.apk").toPath()));
	}

	@Test
	public void tclMarketDeviceHandsTheGameToTheMarket() throws Exception
	{
		String sMarket = "com.tcl.appmarket2";
		PackageInfo info = new PackageInfo();
		info.packageName = sMarket;
		// The market is installed with a launcher activity before Logo starts; with OEM 028 the
		// test then expects isTclMarket to be set.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		ComponentName main = new ComponentName(sMarket, sMarket + ".Main");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);

		Logo logo = startWithQRCode("028");
		assertTrue(GlobalInfo.getInstance().isTclMarket);
		// Registers the game so GetGameItemByID("G0159") finds it, then gives it the market's app
		// id.
		logo.SetGameItemList("159", GAME);
		Utility.GetGameItemByID("G0159").TCLAppid = "tcl-159";
		serve("files/G0159.apk", APK);
		File dir = new File(logo.getFilesDir(), "games");

		logo.DownloadAPKandInstall(host.server.url("files/"), "159", dir.getPath());
		Intent asked = nextStartedActivity(logo);
		assertEquals(sMarket, asked.getComponent().getPackageName());
		assertEquals("tcl-159", asked.getStringExtra(TCLAppInstallReceiver.EXTRA_APP_ID));
		// Instead of downloading, the lobby starts the market with the app id, and no APK is
		// written.
		assertFalse(new File(dir, "G0159.apk").exists());
	}

	@Test
	public void isGameStateReportsInstallStateAndFetchesTheModule() throws Exception
	{
		// the game-zone info lists version 5 of the game; Unity lists its games after it has come
		serve("files/gamezone_000_cn.json", ("{\"TCL_GameZone_AppID\":\"\",\"TCL_GameZone_Version\":2,\"Games\":[{\"GameID\":\"159\","
				+ "\"LastVerCode\":5,\"ModuleVer\":1,\"TCLAppid\":\"\"}]}").getBytes());
		Logo logo = startWithQRCode("000");
		assertNotNull(host.waitForUnity("UnityEntry.InitQRCODE(INIT_FINISH)", 5000));
		// TCL_GameZone_Version reaching 2 shows that the served game-zone info was read.
		stepUntil(() -> GlobalInfo.getInstance().TCL_GameZone_Version == 2);
		String sModuleDir = logo.getFileDir() + "/159/";
		// Seven module files; waitForModule expects them plus the kept zip, eight entries in all.
		String[] aModule = {"config.txt", "ver_1.txt", "keymap.txt", "layout.txt", "background.png", "button.png", "icon.png"};
		writeZip(new File(host.serverRoot, "files/no-apk/G0159.zip"), aModule);
		String sUrl = host.server.url("files/");

		// Not installed: UNINSTALL, and no module task is started.
		assertEquals(Logo.UNITY_GAMEPACKAGE_UNINSTALL, logo.IsGameState(sModuleDir, GAME, "159", sUrl));
		assertNull(GlobalInfo.getInstance().downloadgamemoduletask);

		LobbyHost.installPackage(GAME, 3);
		// Installed code 3 is below LastVerCode 5: NEEDUPDATE, and the module is fetched.
		assertEquals(Logo.UNITY_GAMEPACKAGE_NEEDUPDATE, logo.IsGameState(sModuleDir, GAME, "159", sUrl));
		waitForModule(sModuleDir, aModule);

		// a module file is lost: the next check fetches the rest of the kept zip and unpacks it again
		new File(sModuleDir, "layout.txt").delete();
		LobbyHost.installPackage(GAME, 5);
		// Code 5 equals LastVerCode 5, so the state is INSTALLED.
		assertEquals(Logo.UNITY_GAMEPACKAGE_INSTALLED, logo.IsGameState(sModuleDir, GAME, "159", sUrl));
		waitForModule(sModuleDir, aModule);
	}

	@Test
	public void moduleDownloadOnAFullDiskEndsAndSaysSo() throws Exception
	{
		Logo logo = startWithQRCode("000");
		String sModuleDir = logo.getFileDir() + "/159/";
		writeZip(new File(host.serverRoot, "files/no-apk/G0159.zip"), "config.txt");
		// the zip is written where no space is left
		new File(sModuleDir).mkdirs();
		// Writes to /dev/full always fail with a no-space error, so the module download fails as
		// it would on a full disk.
		Files.createSymbolicLink(Paths.get(sModuleDir, "G0159.zip"), Paths.get("/dev/full"));
		// The toast text comes from the string pool, so the key is filled in first.
		GlobalInfo.getInstance().stringpool.put("Download_MemoryCardFull", "Memory card full");
		LobbyHost.installPackage(GAME, 3);

		logo.IsGameState(sModuleDir, GAME, "159", host.server.url("files/"));
		stepUntil(() -> GlobalInfo.getInstance().downloadgamemoduletask.getStatus() == AsyncTask.Status.FINISHED);
		// A short idle lets work posted by the finished task run before the toast is read.
		host.idle(50);
		assertEquals("Memory card full", ShadowToast.getTextOfLatestToast());
	}

	/** waits until the module task has unpacked every file beside its zip */
	private void waitForModule(String sModuleDir, String[] aModule)
	{
		assertNotNull(GlobalInfo.getInstance().downloadgamemoduletask);
		// Waits until the task is finished and the folder holds one entry per module file plus the
		// zip, for example 7 + 1 = 8.
		stepUntil(() -> GlobalInfo.getInstance().downloadgamemoduletask.getStatus() == AsyncTask.Status.FINISHED
				&& new File(sModuleDir).list() != null && new File(sModuleDir).list().length == aModule.length + 1);
		for (String sName : aModule)
		{
			assertTrue(sName, new File(sModuleDir, sName).isFile());
		}
	}

	@Test
	public void oemCheckReportsTheServersCodeElseUnitysDefault() throws Exception
	{
		// The server file is named after the lowercase device model; its trailing newline does not
		// reach SetOEM.
		serve("oem/" + Build.MODEL.toLowerCase() + ".txt", "028\n".getBytes());
		host.startLobby().getOEM("001");
		assertEquals("UnityEntry.SetOEM(028)", host.waitForUnity("UnityEntry.SetOEM(", 5000));

		// a model the server does not list
		host.stop();
		// A new host serves from a fresh empty folder, so no OEM file exists and Unity's 001 comes
		// back; tearDown stops this second host.
		host = new LobbyHost();
		host.startLobby().getOEM("001");
		assertEquals("UnityEntry.SetOEM(001)", host.waitForUnity("UnityEntry.SetOEM(", 5000));
	}

	private Logo startWithQRCode(String sOem) throws Exception
	{
		// Follows Unity's order: Logo is started, the phone module copied and the URLs given, then
		// InitQRCode runs with the OEM, language cn and 4 QR codes. The 300 ms of idling lets the
		// first replies arrive.
		Logo logo = host.startLobby();
		String sAppPath = host.installPhoneModule();
		host.initJarValue();
		logo.InitQRCode(sAppPath, sOem, "cn", 4);
		host.idle(300);
		return logo;
	}

	private String lobbyUpdate(Logo logo)
	{
		synchronized (UnityPlayer.messages)
		{
			// Cleared first because waitForUnity scans the whole list, which would otherwise
			// return an earlier LobbyUpdate reply.
			UnityPlayer.messages.clear();
		}
		logo.CheckLobbyUpdate();
		return host.waitForUnity("UnityEntry.LobbyUpdate(", 5000);
	}

	/** Unity asks for the download; the user confirms the update dialog */
	private void acceptUpdate(Logo logo)
	{
		logo.StartDownloadLobbyApk();
		// Idles so the update dialog is shown before its positive button is clicked.
		host.idle(100);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** runs the main looper one message at a time until the condition holds (at most 10 s) */
	private static void stepUntil(BooleanSupplier condition)
	{
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 10000;
		// Unlike idle, this runs one task and then checks again, so it can catch a state that a
		// later task would undo, such as a pending end message.
		while (!condition.getAsBoolean())
		{
			// Fails the test after 10 s rather than looping forever.
			assertTrue(System.currentTimeMillis() < end);
			if (looper.isIdle())
			{
				// Nothing is due, so it sleeps 10 ms while background threads post.
				LobbyHost.sleep(10);
			}
			else
			{
				looper.runOneTask();
			}
		}
	}

	private Intent nextStartedActivity(Logo logo)
	{
		long end = System.currentTimeMillis() + 10000;
		Intent started;
		// Polls every 50 ms of idling, for at most 10 s.
		while ((started = shadowOf(logo).getNextStartedActivity()) == null)
		{
			assertTrue(System.currentTimeMillis() < end);
			host.idle(50);
		}
		return started;
	}

	private void serve(String sPath, byte[] body) throws Exception
	{
		File f = new File(host.serverRoot, sPath);
		// Paths are relative to serverRoot; folders are made as needed and any earlier file is
		// overwritten.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), body);
	}

	private static Object field(Object obj, String sName) throws Exception
	{
		// Looks only at the object's own class, not its superclasses.
		Field f = obj.getClass().getDeclaredField(sName);
		f.setAccessible(true);
		return f.get(obj);
	}

	private static void writeZip(File zip, String... aNames) throws Exception
	{
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (String sName : aNames)
			{
				out.putNextEntry(new ZipEntry(sName));
				// Each entry holds its own name as bytes.
				out.write(sName.getBytes());
				out.closeEntry();
			}
		}
	}
}
