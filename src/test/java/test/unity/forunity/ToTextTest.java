/*
 * Tests ToText's speech listener. Setup clears the recorded Unity messages, starts listening and
 * idles the main looper so a shadow recogniser exists, and each test fires its callbacks and
 * compares the "Speech" messages sent to Unity. results builds the recognition bundle that
 * MainActivityTest and UnityHostExample use as well.
 */
package test.unity.forunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ToTextTest
{
	ToText toText;

	@Before
	public void listen()
	{
		toText = Robolectric.buildActivity(UnityTestActivity.class).setup().get().getToText();
		// Static list shared by all tests; clearing it keeps only this test's messages.
		UnityPlayer.received.clear();
		toText.startListening();
		// Idling lets the recogniser be created before tests look it up.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A single-candidate result list under RESULTS_RECOGNITION, the key the recogniser callbacks
	 * read.
	 */
	static Bundle results(String text)
	{
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
		return bundle;
	}

	@Test
	public void partialResultsSendOnlyTheNewTextAndStatusesFollow()
	{
		ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
		recognizer.triggerOnReadyForSpeech(new Bundle());
		// Called on toText directly, not through the shadow; the "Start" status comes from this
		// call.
		toText.onBeginningOfSpeech();
		recognizer.triggerOnPartialResults(results("hel"));
		// A repeated partial sends nothing, and "hel" then "hello" sends only "lo", the text
		// beyond what was already sent.
		recognizer.triggerOnPartialResults(results("hel"));
		recognizer.triggerOnPartialResults(results("hello"));
		recognizer.triggerOnEndOfSpeech();
		recognizer.triggerOnResults(results("hello"));
		// "messgae" is written the way the plug-in sends it and must match exactly.
		assertEquals(Arrays.asList("Speech.statusListener: Ready", "Speech.statusListener: Start",
				"Speech.messgae: hel", "Speech.messgae: lo", "Speech.statusListener: End",
				"Speech.statusListener: Result"), UnityPlayer.received);
	}

	@Test
	public void anErrorDestroysTheRecognizerUntilRestarted()
	{
		SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(first).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		// The status is "error" followed by the code, 7 for ERROR_NO_MATCH.
		assertEquals(Arrays.asList("Speech.statusListener: error7"), UnityPlayer.received);
		assertTrue(shadowOf(first).isDestroyed());
		toText.restartListening();
		shadowOf(Looper.getMainLooper()).idle();
		SpeechRecognizer second = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		assertNotSame(first, second);
		// The new recogniser is started with the same stored recognizerIntent.
		assertEquals(toText.recognizerIntent, shadowOf(second).getLastRecognizerIntent());
	}
}
