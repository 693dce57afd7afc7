/*
 * Drives one whole lobby session in a single Robolectric test. It prepares the server's files, an
 * account, the price list and an installed game, then calls Logo's Unity-facing methods in the
 * order the game's scripts do, waiting for each reply in UnityPlayer.messages. Phone and game
 * input goes in through LibInterface.deliver. step and printLib print what LibInterface wrote
 * since the previous step, tracked by iPrinted.
 */
package com.belbevo.gamezone2;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;

import com.belbevo.androidtool.Config;
import com.belbevo.gamezone2.Interface.LibInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LobbyServer;

/**
 * The start: runs the lobby under Robolectric with the stand-ins and does what Unity's scripts do,
 * printing every message the lobby sends to Unity ("Unity <- ...") and to phones or the game ("lib <- ...").
 * It asserts nothing. Run: mvn -q test -Dtest=LobbyStart
 */
@RunWith(RobolectricTestRunner.class)
public class LobbyStart
{
	private static final String GAME_PACKAGE = "com.belbevo.goldfishrush";
	/**
	 * Index of the next line of LibInterface's written list to print; it only grows, so each line
	 * is printed once.
	 */
	private int iPrinted = 0;

	@Test
	public void start() throws Exception
	{
		LobbyHost host = new LobbyHost();
		// The files and the installed game are set up before Logo starts, so its first requests
		// find them.
		serveFiles(host.serverRoot);
		LobbyServer.Account account = host.server.registerAccount("player1", "secret");
		host.server.setAmountList("10", "6", "30", "68");
		installGame();

		step("the launcher starts Logo; Unity gives its default OEM code");
		Logo logo = host.startLobby();
		logo.getOEM("000");
		host.waitForUnity("SetOEM(", 3000);

		step("Unity: InitJarValue with the lobby server's URLs, answering each GetString");
		host.initJarValue();
		for (String sMsg : LobbyHost.unityMessages())
		{
			if (sMsg.startsWith("UnityEntry.GetString("))
			{
				// The key sits between the prefix and the last character, the closing parenthesis:
				// "UnityEntry.GetString(Download_MemoryCardFull)" gives the key
				// Download_MemoryCardFull, answered with "Download MemoryCardFull". Only requests
				// already in the list when this snapshot is taken get answered.
				String sKey = sMsg.substring("UnityEntry.GetString(".length(), sMsg.length() - 1);
				logo.GetStringCallBack(sKey, sKey.replace('_', ' '));
			}
		}

		step("Unity: InitQRCode, then the four QR codes");
		String sAppPath = host.installPhoneModule();
		logo.InitQRCode(sAppPath, "000", "cn", 4);
		host.waitForUnity("INIT_FINISH", 5000);
		// Index i runs from 0 to 3 and prints as P1 to P4, matching the 4 passed to InitQRCode.
		for (int i = 0; i < 4; i++)
		{
			System.out.println("QR code P" + (i + 1) + ": " + logo.getQRCode(i));
		}

		step("Unity: LobbyAliveStart with the player's account");
		logo.LobbyAliveStart(account.dyid, account.token, logo.ParseDyIDToUserID(account.dyid));
		host.waitForUnity("LobbyAlive(", 5000);

		step("Unity: CheckLobbyUpdate");
		logo.CheckLobbyUpdate();
		host.waitForUnity("LobbyUpdate(", 5000);

		step("a phone joins slot 1 and sends a key");
		// Index 0 is the phone in slot 1; the key line's cells are tab-separated.
		LibInterface.getInstance().deliver(0, "Connect");
		LibInterface.getInstance().deliver(0, "CMD:KEY\tKEY:UP");
		host.idle(500);

		step("Unity: IsGameState, which fetches the game's module");
		String sModuleDir = logo.getFileDir() + "/159/";
		// Game id "159" matches the served files named G0159, as in the game-zone list.
		int iState = logo.IsGameState(sModuleDir, GAME_PACKAGE, "159", host.server.url("files/"));
		System.out.println("IsGameState = " + iState);
		host.idle(3000);

		step("Unity: playGame, then OpenGame once the lobby picture is cleared");
		int iPlay = logo.playGame(sModuleDir, GAME_PACKAGE, "Goldfish Rush", account.dyid, account.token, false);
		System.out.println("playGame = " + iPlay);
		host.waitForUnity("SureLaunchGame", 8000);
		logo.OpenGame();
		// Prints "nothing" when Logo started no activity.
		Intent game = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("started: " + (game == null ? "nothing" : game.getComponent()));

		step("the game connects and asks for the player's balance");
		LibInterface.getInstance().deliver(LibInterface.GAME, "GameConnect");
		LibInterface.getInstance().deliver(LibInterface.GAME, "GetBalance");
		host.idle(2000);
		printLib();
		host.stop();
	}

	private void step(String sWhat)
	{
		printLib();
		System.out.println("== " + sWhat);
	}

	// the lines the lobby wrote to phones and the game since the last step
	private void printLib()
	{
		List<String> lines = LibInterface.getInstance().written();
		// Tabs are shown as spaces so each written line prints as one readable line.
		for (; iPrinted < lines.size(); iPrinted++)
		{
			System.out.println("lib <- " + lines.get(iPrinted).replace('\t', ' '));
		}
	}

	// what the lobby server holds: a newer lobby version, the game-zone info and the game's module
	private static void serveFiles(File root) throws Exception
	{
		File files = new File(root, "files/no-apk");
		files.mkdirs();
		// Version 2 for OEM 000 is the same file with which DownloadTasksTest expects
		// LobbyUpdate(NeedUpdate).
		Files.write(new File(root, "files/ver_000_cn.json").toPath(),
				"[{\"verCode\":\"2\",\"oemCode\":\"000\",\"verName\":\"1.1\"}]".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(root, "files/gamezone_000_cn.json").toPath(),
				("{\"TCL_GameZone_AppID\":\"\",\"TCL_GameZone_Version\":0,\"Games\":[{\"GameID\":\"G0159\","
				+ "\"LastVerCode\":1,\"ModuleVer\":1,\"TCLAppid\":\"\"}]}").getBytes(StandardCharsets.UTF_8));
		// One entry per Config.Modulelist name, each holding its own name as bytes; the name ver_
		// becomes ver_1.txt, matching ModuleVer 1 above.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(files, "G0159.zip"))))
		{
			for (String sName : Config.Modulelist)
			{
				zip.putNextEntry(new ZipEntry(sName.equals("ver_") ? "ver_1.txt" : sName));
				zip.write(sName.getBytes(StandardCharsets.UTF_8));
				zip.closeEntry();
			}
		}
	}

	// the TV has the game installed
	private static void installGame()
	{
		PackageInfo info = new PackageInfo();
		info.packageName = GAME_PACKAGE;
		// Version code 1 equals the listed LastVerCode 1, which DownloadTasksTest treats as
		// installed and up to date.
		info.versionCode = 1;
		info.versionName = "1.0";
		ComponentName main = new ComponentName(GAME_PACKAGE, GAME_PACKAGE + ".MainActivity");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
		// The MAIN/LAUNCHER filter makes the game's MainActivity resolvable as its launch
		// activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, filter);
	}
}
