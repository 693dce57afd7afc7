/*
 * Checks helpers the lobby relies on: game id conversion and lookups in GlobalInfo's game list,
 * account id parsing and md5, the game package that a lobby start carries, zip extraction, the
 * update description built from the served version file, and installing through the market app for
 * OEM 028. Each test gets a new LobbyHost; tests that need the activity start it through the host,
 * and the rest work on the Application.
 */
package com.belbevo.gamezone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.belbevo.androidtool.APKUpdater;
import com.belbevo.androidtool.Config;
import com.belbevo.androidtool.TCLAppInstallReceiver;
import com.belbevo.androidtool.Tool;
import com.belbevo.androidtool.Utility;
import com.belbevo.gamezone2.AsyncTask.UnZip;
import com.belbevo.gamezone2.info.GameItem;
import com.belbevo.gamezone2.info.GlobalInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SupportClassesTest
{
	private LobbyHost host;

	@Before
	public void setUp() throws Exception
	{
		host = new LobbyHost();
	}

	@After
	public void tearDown() throws Exception
	{
		host.stop();
	}

	@Test
	public void gameIdsConvertBothWaysAndLookUpTheList()
	{
		Logo logo = host.startLobby();
		// Ids go in new-style; the list also finds them by their old G-prefixed ids.
		assertEquals(0, logo.SetGameItemList("159", "com.example.fish"));
		assertEquals(0, logo.SetGameItemList("7", "com.example.cars"));
		// an entry known by its new id again is updated, not added twice
		assertEquals(0, logo.SetGameItemList("159", "com.example.fish2"));
		assertEquals(2, GlobalInfo.getInstance().m_lstAllGame.size());

		// An old id is G plus the number padded to four digits: 159 gives G0159 and 7 gives G0007;
		// an old id passes through and an empty one stays empty.
		assertEquals("G0159", logo.GameIDConvertToOld("159"));
		assertEquals("G0159", logo.GameIDConvertToOld("G0159"));
		assertEquals("159", Tool.convert2IntGameID("G0159"));
		assertEquals("159", Tool.convert2IntGameID("159"));
		assertEquals("7", Tool.convert2IntGameID(logo.GameIDConvertToOld("7")));
		assertEquals("", Tool.convert2IntGameID(""));
		assertEquals("", logo.GameIDConvertToOld(""));

		GameItem fish = Utility.GetGameItemByID("G0159");
		assertEquals("com.example.fish2", fish.PackageName);
		assertEquals("159", fish.NewGameID);
		assertEquals("G0007", Utility.GetGameItemByPackageName("com.example.cars").GameID);
		// a miss gives an empty item, so callers that dereference it go on
		assertEquals("", Utility.GetGameItemByID("G0999").PackageName);
		assertEquals("", Utility.GetGameItemByPackageName("com.example.none").NewGameID);
	}

	@Test
	public void accountIdsAndSigns()
	{
		Logo logo = host.startLobby();
		assertEquals("1001", logo.ParseDyIDToUserID("DY1001"));
		assertEquals("1001", logo.ParseDyIDToUserID("1001"));
		// The result is lowercase hex of the digest; hello gives its well-known value.
		assertEquals("5d41402abc4b2a76b9719d911017c592", Tool.md5("hello"));
		assertEquals(logo.md5("dyid7token"), Tool.md5("dyid7token"));
	}

	@Test
	public void gamePackageThatStartedTheLobbyIsKeptForUnity()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The service is bound by hand so the activity, built here with a GameName extra instead
		// of through host.startLobby, can reach it.
		host.service = Robolectric.buildService(DYService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DYService.class),
				host.service.onBind(new Intent(app, DYService.class)));
		Intent start = new Intent(app, Logo.class).putExtra("GameName", "com.example.fish");
		host.controller = Robolectric.buildActivity(Logo.class, start).setup();
		host.logo = host.controller.get();
		host.idle(100);
		// Both methods give back the GameName extra.
		assertEquals("com.example.fish", host.logo.GetPackageNameFromGame());
		assertEquals("com.example.fish", host.logo.CheckGamePlay());
	}

	@Test
	public void unZipCountsFilesAndFailsOnBrokenOrMissingZip() throws Exception
	{
		File dir = Files.createTempDirectory("unzip").toFile();
		File good = new File(dir, "good.zip");
		writeZip(good, "a.txt", "sub/", "sub/b.txt");
		// Output goes to dir/out; the second argument is empty.
		UnZip unzip = new UnZip(good.getPath(), "", dir + "/out");
		// Three entries, one of them the folder sub/: without the flag the count is 2, with it 3.
		assertEquals(2, unzip.CheckUnZipFileCount(false));
		assertEquals(3, unzip.CheckUnZipFileCount(true));
		// DoUnZip returns 0 on success and creates sub/ for sub/b.txt.
		assertEquals(0, unzip.DoUnZip(null, false));
		assertTrue(new File(dir, "out/sub/b.txt").isFile());

		File broken = new File(dir, "broken.zip");
		Files.write(broken.toPath(), "not a zip".getBytes());
		// Non-zip content and a missing file both give a non-zero result, and the missing one
		// leaves no output folder behind.
		assertNotEquals(0, new UnZip(broken.getPath(), "", dir + "/out2").DoUnZip(null, false));
		assertNotEquals(0, new UnZip(dir + "/missing.zip", "", dir + "/out3").DoUnZip(null, false));
		assertFalse(new File(dir, "out3").exists());
	}

	@Test
	public void lobbyUpdateDescriptionGetsTheCurrentAndNewVersion() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// InitAIWIValue runs before the updater is built; the url and language pick the served
		// file, whose name also holds OEM 000.
		Utility.InitAIWIValue(app);
		Config.LOBBYUPDATEURL = host.server.url("files/");
		Config.LANG_CODE = "cn";
		File ver = new File(host.serverRoot, "files/ver_000_cn.json");
		ver.getParentFile().mkdirs();
		Files.write(ver.toPath(), "[{\"verCode\":\"5\",\"oemCode\":\"000\",\"verName\":\"2.0\"}]".getBytes());

		APKUpdater updater = new APKUpdater(app);
		updater.IsHasNewVersion();
		// %1 becomes the running version, 1.0 here, and %2 the served verName 2.0.
		assertEquals("Now 1.0, new 2.0", updater.GetUpdateDlgDesc(false, "Now %1, new %2"));
	}

	@Test
	public void tclMarketInstallsAGameAndReportsForItsAppOnly() throws Exception
	{
		String sMarket = "tv.huan.gamecenter.tcl";
		// The market package gets a launcher activity so the lobby can find and start it.
		LobbyHost.installPackage(sMarket, 1);
		Application app = RuntimeEnvironment.getApplication();
		ComponentName marketMain = new ComponentName(sMarket, sMarket + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(marketMain);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(marketMain, launcher);

		// OEM 028 sets GlobalInfo's isTCLDownload.
		Logo logo = startWithEntryPoint("028");
		assertTrue(GlobalInfo.getInstance().isTCLDownload);
		logo.SetGameItemList("159", "com.example.fish");
		// TCLAppid is what the market is asked for and what its reports are matched against.
		Utility.GetGameItemByID("G0159").TCLAppid = "tcl-159";

		// the game is not installed: the lobby asks the market for it
		logo.DownloadAPKandInstall(host.server.url("files/"), "159", logo.getFileDir());
		host.idle(300);
		// The request goes to the market package with the app id as EXTRA_APP_ID.
		Intent asked = shadowOf(logo).getNextStartedActivity();
		assertEquals(sMarket, asked.getComponent().getPackageName());
		assertEquals("tcl-159", asked.getStringExtra(TCLAppInstallReceiver.EXTRA_APP_ID));

		// A downloaded report for this app shows the installing dialog.
		logo.sendBroadcast(marketReport("tcl-159", TCLAppInstallReceiver.TCL_APP_IS_DOWNLOADED));
		host.idle(100);
		AlertDialog installing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(Utility.getStringByName(logo, "geamdetail_tcl_installing"), shadowOf(installing).getMessage());

		// another app's report is not ours
		logo.sendBroadcast(marketReport("tcl-7", TCLAppInstallReceiver.TCL_APP_FAILED));
		host.idle(100);
		assertTrue(installing.isShowing());

		// A failed report for this app closes that dialog and shows a failure dialog.
		logo.sendBroadcast(marketReport("tcl-159", TCLAppInstallReceiver.TCL_APP_FAILED));
		host.idle(100);
		assertFalse(installing.isShowing());
		AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The TCL market could not install the app.", shadowOf(failed).getMessage());

		// without the market app nothing is asked
		Config.TclMaketName = "com.example.nomarket";
		// installAppByTCLJar then returns false.
		assertFalse(Utility.installAppByTCLJar(logo, "tcl-159"));
	}

	private Logo startWithEntryPoint(String sOem) throws Exception
	{
		Logo logo = host.startLobby();
		String sAppPath = host.installPhoneModule();
		host.initJarValue();
		logo.InitQRCode(sAppPath, sOem, "cn", 4);
		host.idle(300);
		return logo;
	}

	private static Intent marketReport(String sAppID, int iState)
	{
		// A report carries the app id and the state as extras of this action.
		return new Intent("tv.huan.gamecenter.tcl.DOWNLOAD_INSTALL")
				.putExtra(TCLAppInstallReceiver.EXTRA_APP_ID, sAppID)
				.putExtra(TCLAppInstallReceiver.EXTRA_STATE, iState);
	}

	/** a zip whose files hold their own names; names ending in "/" are folder entries */
	private static void writeZip(File zip, String... aNames) throws Exception
	{
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip)))
		{
			for (String sName : aNames)
			{
				out.putNextEntry(new ZipEntry(sName));
				// Folder entries get no data.
				if (!sName.endsWith("/"))
				{
					out.write(sName.getBytes());
				}
				out.closeEntry();
			}
		}
	}
}
