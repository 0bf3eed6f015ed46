package test.unity.forunity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothThreadTest
{
	static final String ADDRESS = "00:11:22:33:44:55";
	BluetoothThread bluetooth;
	BluetoothSocket remote;

	@Before
	public void start() throws Exception
	{
		bluetooth = Robolectric.buildActivity(UnityTestActivity.class).setup().get().getBluetooth();
		UnityPlayer.received.clear();
		// The device's end: the shadow hands every caller the same socket.
		remote = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)
				.createRfcommSocketToServiceRecord(UUID.randomUUID());
	}

	@Test
	public void discoveryListsAndAnnouncesEachDeviceOnce()
	{
		bluetooth.startDiscovery();
		for (String address : new String[] {ADDRESS, "66:77:88:99:AA:BB", ADDRESS})
		{
			BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			UnityPlayer.currentActivity.sendBroadcast(
					new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, bluetooth.getDevices().size());
		assertEquals(Arrays.asList("Bluetooth.findDevice: ", "Bluetooth.findDevice: "), UnityPlayer.received);
	}

	@Test
	public void receivedBytesReachUnityUntilTheStreamEnds() throws Exception
	{
		connect();
		shadowOf(remote).getInputStreamFeeder().write("hello".getBytes());
		waitFor(() -> !UnityPlayer.received.isEmpty());
		assertEquals(Arrays.asList("Bluetooth.receiver: hello"), UnityPlayer.received);
		shadowOf(remote).getInputStreamFeeder().close();
		bluetooth.join(5000);
		assertFalse(bluetooth.isAlive());
	}

	@Test
	public void sendReachesTheDeviceOnlyWhenConnected() throws Exception
	{
		InputStream device = shadowOf(remote).getOutputStreamSink();
		bluetooth.sendToDevice("early");
		assertEquals(0, device.available());
		connect();
		bluetooth.sendToDevice("late");
		byte[] read = new byte[device.available()];
		device.read(read);
		assertEquals("late", new String(read));
	}

	void connect() throws Exception
	{
		bluetooth.connectBluetooth(ADDRESS);
		// The receive loop starts once the connection's streams are set.
		waitFor(bluetooth::isAlive);
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}
}
