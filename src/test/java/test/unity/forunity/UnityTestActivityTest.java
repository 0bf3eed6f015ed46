/*
 * Checks that the app's launch intent names UnityTestActivity and that starting the activity with
 * it makes it UnityPlayer.currentActivity. It also checks that the default Bluetooth adapter is
 * enabled afterwards and that the last TextToSpeech created is the one getSpeech exposes, bound to
 * this activity as its context.
 */
package test.unity.forunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class UnityTestActivityTest
{
	@Test
	public void launchStartsThePlugin()
	{
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("test.unity.forunity");
		assertEquals(UnityTestActivity.class.getName(), launch.getComponent().getClassName());
		UnityTestActivity activity = Robolectric.buildActivity(UnityTestActivity.class, launch).setup().get();
		assertSame(activity, UnityPlayer.currentActivity);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// Being the latest instance means nothing else created an engine after the activity's own.
		assertSame(activity.getSpeech().tts, tts);
		assertSame(activity, shadowOf(tts).getContext());
	}
}
