/*
 * Tests BluetoothThread under Robolectric. Each test takes the plug-in's instance from a freshly
 * set-up UnityTestActivity, empties the recorded Unity messages and resets the shadow remote
 * socket. It then drives discovery, connecting, receiving and sending through shadow broadcasts
 * and the socket's stream feeder and sink, and checks the results in UnityPlayer.received and the
 * "Blue" log. Results that arrive off the test thread are awaited by polling with connect and
 * waitFor, for up to about five seconds, instead of assuming an order.
 */
package test.unity.forunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class BluetoothThreadTest
{
	/**
	 * Found twice during discovery to test duplicates, and the address every connection uses.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";
	BluetoothThread bluetooth;
	/**
	 * The device-side socket: its shadow feeds bytes to the plug-in and collects what the plug-in
	 * sends. newRemote replaces it after each connection closes.
	 */
	BluetoothSocket remote;

	@Before
	public void start() throws Exception
	{
		bluetooth = Robolectric.buildActivity(UnityTestActivity.class).setup().get().getBluetooth();
		// The list is static, so messages from earlier tests would otherwise stay in it.
		UnityPlayer.received.clear();
		newRemote();
	}

	void newRemote() throws Exception
	{
		// The device's end: the shadow hands every caller the same socket until it is reset.
		ShadowBluetoothDevice.reset();
		remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	@Test
	public void discoveryListsAndAnnouncesEachDeviceOnce()
	{
		bluetooth.startDiscovery();
		// Three broadcasts with one address repeated must give two listed devices and two
		// announcements, so a duplicate is neither stored nor announced; the expected message text
		// after the colon is empty.
		for (String address : new String[] {ADDRESS, "66:77:88:99:AA:BB", ADDRESS})
		{
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			UnityPlayer.currentActivity.sendBroadcast(
					new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		// Runs the queued broadcasts so the receivers see them before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, bluetooth.getDevices().size());
		assertEquals(Arrays.asList("Bluetooth.findDevice: ", "Bluetooth.findDevice: "), UnityPlayer.received);
	}

	@Test
	public void eachConnectionPassesReceivedBytesToUnityUntilItsStreamEnds() throws Exception
	{
		// Two rounds check that after a stream ends the plug-in can connect again and receive on
		// the new socket.
		for (String sent : new String[] {"hello", "again"})
		{
			connect(bluetooth, ADDRESS);
			shadowOf(remote).getInputStreamFeeder().write(sent.getBytes());
			// Received bytes reach Unity off the test thread, so the test polls instead of
			// asserting at once.
			waitFor(() -> !UnityPlayer.received.isEmpty());
			assertEquals(Arrays.asList("Bluetooth.receiver: " + sent), UnityPlayer.received);
			UnityPlayer.received.clear();
			// Closing the feeder ends the plug-in's input stream.
			shadowOf(remote).getInputStreamFeeder().close();
			// The loop closes the socket when the stream ends; the next connection gets a new one.
			waitFor(() -> !remote.isConnected());
			newRemote();
		}
	}

	@Test
	public void aSocketThatCannotBeCreatedEndsTheAttemptWithoutACrash() throws Exception
	{
		// The handler runs on worker threads while the test thread reads the list, so it needs a
		// thread-safe list.
		List<Throwable> crashes = new CopyOnWriteArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
		try
		{
			// Without the connect permission the device refuses to create the socket.
			shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setShouldThrowSecurityExceptions(true);
			// A snapshot of the live threads, so each thread started by connectBluetooth can be
			// joined for up to 5 s before the assertions run.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			bluetooth.connectBluetooth(ADDRESS);
			for (Thread worker : Thread.getAllStackTraces().keySet())
			{
				if (!before.contains(worker))
				{
					worker.join(5000);
				}
			}
			assertEquals(Arrays.asList(), crashes);
			// "socket" is the first message under the "Blue" tag, the one logged when creating the
			// socket fails.
			assertEquals("socket", ShadowLog.getLogsForTag("Blue").get(0).msg);
		}
		finally
		{
			// Restores the default handler so later tests in the same JVM keep normal crash
			// reporting.
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void sendReachesTheDeviceOnlyWhenConnected() throws Exception
	{
		// Bytes the plug-in writes to the socket come out here.
		InputStream device = shadowOf(remote).getOutputStreamSink();
		bluetooth.sendToDevice("early");
		// Before any connection nothing reaches the device.
		assertEquals(0, device.available());
		connect(bluetooth, ADDRESS);
		bluetooth.sendToDevice("late");
		byte[] read = new byte[device.available()];
		device.read(read);
		assertEquals("late", new String(read));
	}

	static void connect(BluetoothThread bluetooth, String address) throws Exception
	{
		// Clears the logs so a "Connected" line from an earlier connection can't end the wait
		// early.
		ShadowLog.clear();
		bluetooth.connectBluetooth(address);
		// "Connected" is logged once the connection's streams are set and its receive loop started.
		waitFor(() -> ShadowLog.getLogsForTag("Blue").stream().anyMatch(log -> log.msg.equals("Connected")));
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		// 500 tries of 10 ms each, about 5 s; the final assert fails the test if the condition
		// still doesn't hold.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
