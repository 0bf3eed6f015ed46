/*
 * Turns speech into text for the Unity object "Speech": status strings go to statusListener and
 * text to messgae. Each session gets a new recognizer that uses the one intent the constructor
 * fills, and text reaches Unity only from partial results, as the characters added since the last
 * one.
 */
package test.unity.forunity;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Locale;

public class ToText implements RecognitionListener 
{
	Intent recognizerIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	private SpeechRecognizer sr;
	int sentLength; 
	
	public ToText()
	{
		
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,Locale.getDefault());
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
		// Both durations are in milliseconds: 10 seconds of silence and at least 50 seconds of
		// input.
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 10000);
		recognizerIntent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 50000);
        recognizerIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
	}
	
	/**
	 * Builds a new recognizer on each call; restartListening calls it on the UI thread after
	 * stopListening has released the old one.
	 */
	public void startListening()
	{
		// sentLength counts the characters already sent to Unity in this session.
		sentLength=0;
        sr = SpeechRecognizer.createSpeechRecognizer(UnityPlayer.currentActivity);  
        sr.setRecognitionListener(this);  
        sr.startListening(recognizerIntent);
	}
	
	public void stopListening()
	{
		if (sr != null) 
		{
			sr.stopListening();
			sr.cancel();
			sr.destroy();
		}	
		// With the field null, a repeated call does nothing.
		sr=null;
	}
	
	public void restartListening()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				stopListening();	
				startListening();
			}
		});
	}
			
	@Override
	public void onBeginningOfSpeech()
	{
		statusToUnity("Start");
	}

	@Override
	public void onBufferReceived(byte[] buffer)
	{
	}

	@Override
	public void onEndOfSpeech() 
	{
		statusToUnity("End");		
	}

	@Override
	public void onError(int error) 
	{
		// The code is appended, so error 7 arrives as "error7"; listening then stays stopped until
		// Unity restarts it.
		statusToUnity("error" + error);		
		stopListening();
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}

	@Override
	public void onPartialResults(Bundle results)
	{	
		ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		// Example: "hello" with sentLength 0 sends "hello" and sets 5; then "hello world" sends "
		// world" and sets 11; a partial of 11 or fewer characters sends nothing.
		String partial=data.get(0);
		
		// Send only the text added since the last partial result
		if (sentLength<partial.length())
		{
			
			sendToUnity(partial.substring(sentLength));
			sentLength=partial.length();
		}
	}

	@Override
	public void onReadyForSpeech(Bundle params) 
	{
		statusToUnity("Ready");
	}

	@Override
	public void onResults(Bundle results) {
		// The final result bundle is not read, so Unity gets only this status here.
		statusToUnity("Result");
	}

	@Override
	public void onRmsChanged(float rmsdB) 
	{	
	}

	public void sendToUnity(String s)
	{
		UnityPlayer.UnitySendMessage("Speech", "messgae", s);
	}
	
	public void statusToUnity(String s)
	{
		UnityPlayer.UnitySendMessage("Speech", "statusListener", s);
	}
}
