/*
 * Builds the host side of a lobby run under Robolectric. The constructor clears singletons and
 * Config statics, then starts a LobbyServer over a temp folder, and startLobby binds DYService and
 * creates Logo. The remaining methods feed Logo what Unity would and pump the main looper. Calls
 * go in order: construct, startLobby, then installPhoneModule, initJarValue or the waits, and stop
 * last. Replies to Unity are read from the shared UnityPlayer.messages list, which every reset
 * empties.
 */
package com.belbevo.gamezone2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import standin.LobbyServer;

/**
 * Does the host's part for the start and the tests: runs the lobby web stand-in, binds DYService as
 * Android would, launches Logo as the launcher would, and lets the main looper run.
 */
public class LobbyHost
{
	// singletons that outlive a Robolectric test unless they are cleared
	private static final String[] SINGLETONS = {
		"com.belbevo.androidtool.EntryPoint", "com.belbevo.androidtool.QRCodeContent", "com.belbevo.androidtool.HotSpot",
		"com.belbevo.androidtool.WebAPI", "com.belbevo.androidtool.StringPool", "com.belbevo.androidtool.ConnectMobileHotspot",
		"com.belbevo.androidtool.DetectWifiChanged", "com.belbevo.gamezone2.info.GlobalInfo",
		"com.belbevo.gamezone2.Interface.LibInterface"};
	/**
	 * Captured once per JVM, at the first reset, while every static non-final Config field still
	 * holds its starting value; each later reset writes these values back.
	 */
	private static Map<Field, Object> configDefaults = null;

	public final File serverRoot;
	public final LobbyServer server;
	public ActivityController<Logo> controller;
	public Logo logo;
	public DYService service;

	public LobbyHost() throws Exception
	{
		// The reset must run before the server starts and the OEM URL is set, or it would put
		// URL_CHECK_OEM back to its default.
		resetStatics();
		serverRoot = Files.createTempDirectory("lobby-server").toFile();
		server = LobbyServer.start(serverRoot);
		// the OEM check at start asks the lobby server
		com.belbevo.androidtool.Config.URL_CHECK_OEM = server.url("oem/");
	}

	/** the app's Android side: the service bound, Logo created and resumed */
	public Logo startLobby()
	{
		Application app = RuntimeEnvironment.getApplication();
		// a device has an id; Robolectric's has none
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3f0c2e9b7d4186");
		// The service is built and its binder registered before Logo is set up, so a bindService
		// call made while Logo starts finds DYService.
		service = Robolectric.buildService(DYService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DYService.class),
				service.onBind(new Intent(app, DYService.class)));
		controller = Robolectric.buildActivity(Logo.class).setup();
		logo = controller.get();
		// a device has free space; Robolectric reports none unless told
		ShadowStatFs.registerStats(logo.getFilesDir(), 1 << 20, 1 << 20, 1 << 20);
		idle(100);
		return logo;
	}

	/** copies the phone-control module where Unity puts it, and returns that app path */
	public String installPhoneModule() throws Exception
	{
		File dir = new File(logo.getFilesDir(), "app_remote");
		dir.mkdirs();
		try (InputStream in = logo.getAssets().open("app_remote/config.txt"))
		{
			Files.copy(in, new File(dir, "config.txt").toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// Returns the files folder, the parent of app_remote, not app_remote itself.
		return logo.getFilesDir().getAbsolutePath();
	}

	/** what Unity's scripts hand over first: the stand-in's URLs */
	public void initJarValue()
	{
		logo.InitJarValue(server.url("api/v001"), server.url("files/"), server.url("api/old"), server.url("files/"), false);
	}

	/** the TV has this package installed, at this version code */
	public static void installPackage(String sPackage, int iVerCode)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = sPackage;
		info.versionCode = iVerCode;
		// versionName is derived from the code, so 3 gives "v3".
		info.versionName = "v" + iVerCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** runs the main looper for about ms milliseconds, letting background threads post to it */
	public void idle(long ms)
	{
		long end = System.currentTimeMillis() + ms;
		// A do-while, so even idle(0) runs the looper once. Each pass runs the tasks that are due,
		// then sleeps 10 ms, so idle(100) makes about ten passes.
		do
		{
			shadowOf(Looper.getMainLooper()).idle();
			sleep(10);
		}
		while (System.currentTimeMillis() < end);
	}

	/** idles until Unity got a message containing text, at most ms; returns that message or null */
	public String waitForUnity(String text, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end)
		{
			// The whole list is scanned again on each pass, so a matching message sent before this
			// call is returned at once; callers clear the list first when only a new reply counts.
			for (String m : unityMessages())
			{
				if (m.contains(text))
				{
					return m;
				}
			}
			idle(20);
		}
		return null;
	}

	public static List<String> unityMessages()
	{
		synchronized (UnityPlayer.messages)
		{
			// A copy made under the list's lock, so callers can iterate it without holding the
			// lock.
			return new ArrayList<String>(UnityPlayer.messages);
		}
	}

	public void stop() throws Exception
	{
		server.stop();
		if (logo != null)
		{
			Field running = Logo.class.getDeclaredField("running");
			running.setAccessible(true);
			running.set(logo, false);
		}
	}

	private static void resetStatics() throws Exception
	{
		for (String name : SINGLETONS)
		{
			try
			{
				Field f = Class.forName(name).getDeclaredField("_instance");
				f.setAccessible(true);
				// With _instance null, the next getInstance call builds a new object.
				f.set(null, null);
			}
			catch (ClassNotFoundException | NoSuchFieldException e)
			{
				// not a singleton of this build
			}
		}
		Class<?> config = Class.forName("com.belbevo.androidtool.Config");
		if (configDefaults == null)
		{
			configDefaults = new HashMap<Field, Object>();
			for (Field f : config.getDeclaredFields())
			{
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
				{
					configDefaults.put(f, f.get(null));
				}
			}
		}
		for (Map.Entry<Field, Object> e : configDefaults.entrySet())
		{
			// Arrays are cloned so a test that edits elements works on a copy, and the stored
			// default stays intact for the next reset.
			e.getKey().set(null, e.getValue() instanceof String[] ? ((String[]) e.getValue()).clone() : e.getValue());
		}
		synchronized (UnityPlayer.messages)
		{
			UnityPlayer.messages.clear();
		}
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			// The interrupt flag is set again rather than thrown, so polling loops keep going.
			Thread.currentThread().interrupt();
		}
	}
}
