// Stand-in for the Unity engine's player, which is not rebuilt here: only the members that the
// plug-in calls. Every message sent to Unity is logged and kept in order in "received".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer
{
	public static Activity currentActivity;
	public static final List<String> received = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Records the call only; Unity invokes the named object's method.
	 */
	public static void UnitySendMessage(String object, String method, String message)
	{
		String call = object + "." + method + ": " + message;
		Log.i("Unity", call);
		received.add(call);
	}
}
