// Stand-in for the Unity engine's player activity, which is not rebuilt here: as the engine's does,
// it makes the starting activity UnityPlayer.currentActivity.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Unlike Unity's, shows no player view.
		UnityPlayer.currentActivity = this;
	}
}
