package test.unity.forunity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class MainActivity extends UnityPlayerActivity implements RecognitionListener{

		public static Context ctx;
	    private SpeechRecognizer sr;
	    /**
	     * 0 means no result pending, 1 means a result is ready, 2 means ready for speech. A
	     * negative value is a recognizer error code, negated, so that codes 1 and 2 stay apart.
	     */
	    int isDone;
		String result;
	    
	    protected void onCreate(Bundle savedInstanceState)
	    {
	    	super.onCreate(savedInstanceState);
	    	isDone=0;
	    	ctx=this;
	    }
	    
	    public String getResult()
	    {
	    	// Reading the result resets isDone to 0, so a poller sees each result only once.
	    	isDone=0;
	    	return result;
	    }
	    
	    public int getIsDone()
	    {
	    	return isDone;
	    }
	    
	    public void speech()
	    {
	    	// SpeechRecognizer must be used from the main thread, so the start is posted there.
	    	runOnUiThread(new Runnable()
	    	{
	    		public void run()
	    		{
	    			startListening();
	    		}
	    	});
	    }
	    
	    protected void initSpeech() 
	    {
	        // The recognizer is created once and reused until stopListening destroys it.
	        if (sr == null)
	        {
	        	sr = SpeechRecognizer.createSpeechRecognizer(this);
	        	sr.setRecognitionListener(this);       
	        }
	    }
	    protected void startListening() 
	    {
	    	try
	    	{
	    		initSpeech();
	    		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
	    		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
	    		sr.startListening(intent);
	    	
	    	}
	    	catch(Exception e)
	    	{}
	    }
	    
	    protected void stopListening() 
	    {
			if (sr != null) 
			{
				sr.stopListening();
				sr.cancel();
				sr.destroy();
			}
			sr=null;
	    }
	    
	    public void onReadyForSpeech(Bundle params)
	    {
	    	// A result not yet read is kept: onResults restarts listening, so ready follows it at once.
	    	if (isDone!=1)
	    	{
	    		isDone=2;
	    	}
	        Log.d("RECOGNIZER", "Ready");
	    }
	    
	    public void onBeginningOfSpeech() 
	    {
	    }
	
	    /**
	     * Called when microphone volume has changed
	     */
	    public void onRmsChanged(float rmsdB) 
	    {
	    }
	    public void onBufferReceived(byte[] buffer) 
	    {
	    }
	
	    /**
	     * Called after user stops speaking
	     */
	    public void onEndOfSpeech() 
	    {
	        Log.d("RECOGNIZER", "end: ");
	    }
	
	    /**
	     * Called on a recognition error; restarts listening
	     */
	    public void onError(int error) 
	    {
	    	Log.d("RECOGNIZER", "Error Code: " + error);
	    	
	    	isDone=-error;
	    	
	    	// The recognizer is destroyed and recreated after every error, so listening never
	    	// stops by itself.
	    	stopListening();
	    	startListening();
	    }
	
	    /**
	     * Called after recognition complete
	     */
	    public void onResults(Bundle results) 
	    {
            ArrayList<String> resList = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
            
            
            // Only the top candidate is kept.
            result=resList.get(0);
            
            isDone=1;
	        // Listening restarts right away, so recognition runs continuously.
	        startListening();
	    }
	
	    public void onPartialResults(Bundle partialResults)
	    {
	    }
	
	    public void onEvent(int eventType, Bundle params)
	    {
	    }
}
