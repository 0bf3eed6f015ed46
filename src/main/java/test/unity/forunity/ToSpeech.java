/*
 * Wraps the platform text-to-speech engine for Unity: it is built with the current Unity activity,
 * set to Chinese once it reports a non-error init status, and say speaks a string.
 */
package test.unity.forunity;

import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class ToSpeech
{
	TextToSpeech tts = new TextToSpeech(UnityPlayer.currentActivity,new TextToSpeech.OnInitListener(){

	    @Override
	    public void onInit(int status) 
	    {
	    	if (status != TextToSpeech.ERROR)
	    	{
	            //将语言设置为中文
	            int result = tts.setLanguage(Locale.CHINESE);

	            //如果该语言数据丢失或者不支持
	            if(result == TextToSpeech.LANG_MISSING_DATA|| result == TextToSpeech.LANG_NOT_SUPPORTED)
	            {
	            	Toast.makeText(UnityPlayer.currentActivity, "language error", Toast.LENGTH_SHORT).show();
	            }
	    	}
	    }
	});
	
	//Speak the String s 
	public void say(String s)
	{
		
		// QUEUE_FLUSH drops any utterance still queued or playing, so the latest call wins.
		tts.speak(s, TextToSpeech.QUEUE_FLUSH, null);
	}
}
