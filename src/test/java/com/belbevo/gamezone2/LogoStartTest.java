/*
 * Checks Logo's start-up behaviour: the messages it sends Unity once created, a toast requested
 * from a thread without a Looper, the storage path when external storage is missing, and a second
 * launch while the system reports a running lobby task. Each test builds a fresh LobbyHost and
 * stops it afterwards, and gets the activity from host.startLobby.
 */
package com.belbevo.gamezone2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Collections;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoStartTest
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
	public void onCreateReachesUnity()
	{
		Logo logo = host.startLobby();
		// CurrentTime reaches Unity from start-up alone; SetOEM follows only the getOEM call.
		assertNotNull(host.waitForUnity("UnityEntry.CurrentTime(", 3000));
		logo.getOEM("001");
		assertNotNull(host.waitForUnity("UnityEntry.SetOEM(", 5000));
	}

	@Test
	public void customToastFromUnitysThreadShows() throws Exception
	{
		final Logo logo = host.startLobby();
		// Unity calls Java from its engine thread, which has no Looper
		Thread unity = new Thread(() -> logo.CustomToast("Saved", Toast.LENGTH_SHORT));
		unity.start();
		// join waits for the call to return; the idle then runs whatever it posted before the
		// toast text is read.
		unity.join();
		host.idle(50);
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storagePathWithoutSdCardIsTheFilesFolderKeptFromOtherAppsWrites() throws Exception
	{
		Logo logo = host.startLobby();
		// With external storage removed, the path falls back to the app's files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		String sPath = logo.CheckSDCardExistToGetFilePath();
		assertEquals(logo.getFilesDir().toString(), sPath);
		Set<PosixFilePermission> setPerms = Files.getPosixFilePermissions(Paths.get(sPath));
		// The permission set is the failure message, so a failing run shows the bits actually
		// found.
		assertFalse(setPerms.toString(), setPerms.contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	public void secondStartBringsRunningLobbyToFrontAndFinishes()
	{
		host.startLobby();
		// the system's view of the running lobby task
		Intent lobbyIntent = new Intent(Intent.ACTION_MAIN).setClassName("com.belbevo.gamezone2", Logo.class.getName())
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The running and the recent entry share id 7, which ties the running task to the intent
		// that started it.
		ActivityManager.RunningTaskInfo running = new ActivityManager.RunningTaskInfo();
		running.id = 7;
		running.baseActivity = new ComponentName("com.belbevo.gamezone2", Logo.class.getName());
		ActivityManager.RecentTaskInfo recent = new ActivityManager.RecentTaskInfo();
		recent.id = 7;
		recent.baseIntent = lobbyIntent;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Collections.singletonList(running));
		shadowOf(am).setRecentTasks(Collections.singletonList(recent));

		// Only create is run; the second instance has to finish at once and start the running
		// task's intent again.
		Logo second = Robolectric.buildActivity(Logo.class).create().get();

		assertTrue(second.isFinishing());
		Intent front = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(lobbyIntent.getComponent(), front.getComponent());
		// The flag marks the relaunch as the recent task's base intent.
		assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0);
	}
}
