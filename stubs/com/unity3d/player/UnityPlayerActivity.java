// Stand-in for the Unity engine's player activity (not Unity's code): a plain Activity that
// makes itself UnityPlayer.currentActivity, as the engine does, so the lobby runs without Unity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Unlike Unity's activity, this one makes no player view.
		super.onCreate(savedInstanceState);
		UnityPlayer.currentActivity = this;
	}
}
