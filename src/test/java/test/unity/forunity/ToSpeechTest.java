/*
 * Tests ToSpeech through the shadow of the tts engine of a set-up UnityTestActivity. say must
 * speak with QUEUE_FLUSH, and firing onInit with SUCCESS shows a "language error" toast unless a
 * Chinese voice was made available first.
 */
package test.unity.forunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ToSpeechTest
{
	/**
	 * JUnit makes a new test instance per method, so each test gets a new activity and engine.
	 */
	ToSpeech speech = Robolectric.buildActivity(UnityTestActivity.class).setup().get().getSpeech();

	@Test
	public void saySpeaksAndFlushesTheQueue()
	{
		speech.say("hello");
		assertEquals("hello", shadowOf(speech.tts).getLastSpokenText());
		assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(speech.tts).getQueueMode());
	}

	@Test
	public void initWithoutAChineseVoiceShowsALanguageError()
	{
		ShadowTextToSpeech.addLanguageAvailability(Locale.US);
		// onInit is fired by hand after the voice is registered, so the language check sees it.
		shadowOf(speech.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("language error", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void initWithAChineseVoiceShowsNoToast()
	{
		ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
		shadowOf(speech.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertNull(ShadowToast.getLatestToast());
		// Simplified Chinese was registered, yet the language the engine ends with is
		// Locale.CHINESE, which has no country.
		assertEquals(Locale.CHINESE, shadowOf(speech.tts).getCurrentLanguage());
	}
}
