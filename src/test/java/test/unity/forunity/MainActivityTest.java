/*
 * Tests MainActivity's polled speech state. Setup builds the activity, calls speech() and idles
 * the main looper so a recogniser exists, then each test fires shadow recogniser callbacks and
 * reads getIsDone and getResult. The asserted codes are 2 when ready, 1 while a result is waiting,
 * 0 once getResult has read it, and minus the error code after an error.
 */
package test.unity.forunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	MainActivity activity;
	SpeechRecognizer recognizer;

	@Before
	public void listen()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.speech();
		shadowOf(Looper.getMainLooper()).idle();
		recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
	}

	@Test
	public void isDoneFollowsReadyResultAndRead()
	{
		shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
		assertEquals(2, activity.getIsDone());
		shadowOf(recognizer).triggerOnResults(ToTextTest.results("hello"));
		assertEquals(1, activity.getIsDone());
		assertEquals("hello", activity.getResult());
		// Reading the result drops the state back to 0.
		assertEquals(0, activity.getIsDone());
	}

	@Test
	public void anErrorIsStoredAndListeningStartsAgain()
	{
		// Error 2 is stored apart from 2, ready for speech.
		shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NETWORK);
		assertEquals(-SpeechRecognizer.ERROR_NETWORK, activity.getIsDone());
		shadowOf(Looper.getMainLooper()).idle();
		// After idling, the latest recogniser is a different instance, so listening restarts with
		// a new one.
		assertNotSame(recognizer, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
	}
}
