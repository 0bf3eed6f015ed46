/*
 * Unity host activity that builds one Bluetooth helper, one text-to-speech helper and one
 * speech-to-text helper in onCreate and hands them to Unity through getters, which return null
 * before onCreate runs.
 */
package test.unity.forunity;

import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

public class UnityTestActivity extends UnityPlayerActivity
{

	Context mContext=null;
	BluetoothThread bluetooth;
	ToSpeech speech;
	ToText toText;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mContext=this;
		
		bluetooth=new BluetoothThread();
		speech = new ToSpeech();
		toText=new ToText();
	}
	
	public BluetoothThread getBluetooth()
	{
		return bluetooth;
	}
	
	public ToSpeech getSpeech()
	{
		return speech;
	}
	
	public ToText getToText()
	{
		return toText;
	}

	private static final String TAG = "Unity";
	
	private final String ACTION_NAME="send";
	
}
