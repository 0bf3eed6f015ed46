/*
 * Runs one scripted session and prints each step: discovery, sending before and after connecting,
 * receiving, speaking, recognition with a restart, and MainActivity's polled state. Every print
 * first writes out and clears the messages Unity received since the previous print, so each group
 * of "Unity received" lines belongs to the step printed after it. Any scripted value can be
 * replaced through the system properties read by input. The connect, waitFor and results helpers
 * come from the test classes.
 */
package test.unity.forunity;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Locale;
import java.util.UUID;

/**
 * Plays Unity's scripts: starts the plug-in from the launch intent and calls the helpers that
 * UnityTestActivity hands out. Robolectric's shadows play the remote device and the speech engines.
 * Run: mvn -q test -Dtest=UnityHostExample [-Ddevices=... -Daddress=... and the rest below]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * A property that is not set gives the scripted fallback; a property set to an empty string
	 * stays empty.
	 */
	static String input(String name, String fallback)
	{
		return System.getProperty(name, fallback);
	}

	/**
	 * Clears the messages after printing them, so each message is printed only once.
	 */
	static void print(String what, Object value)
	{
		for (String message : UnityPlayer.received)
		{
			System.out.println("Unity received " + message);
		}
		UnityPlayer.received.clear();
		System.out.println(what + ": " + value);
	}

	static String read(InputStream device) throws Exception
	{
		byte[] buffer = new byte[device.available()];
		// The buffer is sized to the bytes waiting, so an empty sink prints "nothing"; the string
		// uses the count read, which may be less than the buffer's length.
		return buffer.length == 0 ? "nothing" : new String(buffer, 0, device.read(buffer));
	}

	@Test
	public void run() throws Exception
	{
		// The intent the launcher would use; UnityTestActivityTest checks that it names
		// UnityTestActivity.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("test.unity.forunity");
		UnityTestActivity activity = Robolectric.buildActivity(UnityTestActivity.class, launch).setup().get();
		print("started", UnityPlayer.currentActivity.getClass().getSimpleName());

		BluetoothThread bluetooth = activity.getBluetooth();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		bluetooth.startDiscovery();
		// The default list repeats its first address to show that a duplicate is listed only once.
		for (String address : input("devices", "00:11:22:33:44:55,66:77:88:99:AA:BB,00:11:22:33:44:55").split(","))
		{
			activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(address)));
		}
		shadowOf(Looper.getMainLooper()).idle();
		print("devices", bluetooth.getDevices().stream().map(BluetoothDevice::getAddress).toList());

		String address = input("address", "00:11:22:33:44:55"), send = input("send", "hello device");
		// Created before connecting, so this is the same shadow socket the plug-in's connection
		// will use.
		BluetoothSocket remote = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(UUID.randomUUID());
		bluetooth.sendToDevice(send);
		// Expected to print "nothing", since sending before a connection reaches no device.
		print("device read before connecting", read(shadowOf(remote).getOutputStreamSink()));
		BluetoothThreadTest.connect(bluetooth, address);
		shadowOf(remote).getInputStreamFeeder().write(input("receive", "hello unity").getBytes());
		// Waits for the received bytes to reach Unity so the next print includes them.
		BluetoothThreadTest.waitFor(() -> !UnityPlayer.received.isEmpty());
		bluetooth.sendToDevice(send);
		print("device read", read(shadowOf(remote).getOutputStreamSink()));

		for (String language : input("languages", "zh-CN").split(","))
		{
			// Empty entries are skipped, so setting languages to an empty string registers no
			// voice and a "language error" toast follows.
			if (!language.isEmpty())
			{
				ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(language));
			}
		}
		ToSpeech speech = activity.getSpeech();
		// Fired by hand after the languages are registered so the init check sees them.
		shadowOf(speech.tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		speech.say(input("say", "你好"));
		print("spoken", shadowOf(speech.tts).getLastSpokenText());
		print("toast", ShadowToast.getTextOfLatestToast());

		String error = input("error", "");
		ToText toText = activity.getToText();
		toText.startListening();
		shadowOf(Looper.getMainLooper()).idle();
		SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(first).triggerOnReadyForSpeech(new Bundle());
		// Keeps the last partial so the final result matches it.
		String heard = "";
		for (String partial : input("heard", "hel,hello,hello world").split(","))
		{
			shadowOf(first).triggerOnPartialResults(ToTextTest.results(heard = partial));
		}
		shadowOf(first).triggerOnEndOfSpeech();
		shadowOf(first).triggerOnResults(ToTextTest.results(heard));
		if (!error.isEmpty())
		{
			// The property must be a whole number, or parseInt throws and the run fails.
			shadowOf(first).triggerOnError(Integer.parseInt(error));
		}
		toText.restartListening();
		shadowOf(Looper.getMainLooper()).idle();
		SpeechRecognizer next = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		// Prints true only when the restart made a new recogniser and it was given an intent.
		print("a new recogniser listens", next != first && shadowOf(next).getLastRecognizerIntent() != null);

		// MainActivity is built on its own and is driven only through speech() and the polled
		// getters.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.speech();
		shadowOf(Looper.getMainLooper()).idle();
		SpeechRecognizer polled = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		shadowOf(polled).triggerOnReadyForSpeech(new Bundle());
		print("getIsDone when ready", main.getIsDone());
		shadowOf(polled).triggerOnResults(ToTextTest.results(input("result", "hello")));
		print("getIsDone with a result", main.getIsDone());
		print("getResult", main.getResult());
		print("getIsDone after getResult", main.getIsDone());
		if (!error.isEmpty())
		{
			shadowOf(polled).triggerOnError(Integer.parseInt(error));
			// MainActivityTest expects minus the error code here.
			print("getIsDone after error " + error, main.getIsDone());
		}
	}
}
