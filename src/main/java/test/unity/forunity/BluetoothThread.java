package test.unity.forunity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

/**
 * This object is itself the receive loop; startListen runs it on a new thread once the socket
 * streams are assigned, so each connection gets its own.
 */
public class BluetoothThread extends Thread
{
	final String TAG="Blue";
	ArrayList<BluetoothDevice> otherDevices=new ArrayList<BluetoothDevice>();
	BroadcastReceiver receiver;
	
	BluetoothAdapter mAdapter;
	BluetoothSocket socket=null;
	
    private InputStream mmInStream;
    private OutputStream mmOutStream;

	public BluetoothThread()
	{
		mAdapter=BluetoothAdapter.getDefaultAdapter();
		mAdapter.enable();
	}
	
	public void connectBluetooth( String address)
	{
		// Discovery is cancelled first because an ongoing scan slows down an RFCOMM connection.
		mAdapter.cancelDiscovery();
		
		// socket.connect() blocks until it connects or fails, so it runs on its own thread and not
		// on the caller's.
		Thread workerThread = new Thread(new Runnable()
		{
			
			@Override
			public void run() {
		        BluetoothDevice device=mAdapter.getRemoteDevice(address);	

		        // Serial Port Profile UUID
		        UUID SERIAL_UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
		        
		        // The previous connection's socket is closed before it is replaced.
		        try {
					if (socket!=null)
					{
						socket.close();
					}
				} catch (IOException e) {
				}
		        try {
					socket=device.createRfcommSocketToServiceRecord(SERIAL_UUID);
				} catch (Exception e) {
					Log.v(TAG,"socket");
					return;
				}
		        
		        try {
					socket.connect();
					mmInStream = socket.getInputStream();
					mmOutStream = socket.getOutputStream();
					// The listener starts only after mmInStream is set, because run() reads from
					// it right away.
					startListen();
					Log.v(TAG,"Connected");
				} catch (IOException e) {
					Log.v(TAG,"connect error");
					try {
						socket.close();
					} catch (IOException e2) {
					}
				}
		        
			}
		});
		
		workerThread.start();
	}

	public void sendToDevice(String s)
	{
		// Writes are dropped unless connected. getBytes uses the platform default charset.
		if ((socket!=null)&&socket.isConnected())
		{
			try {
					mmOutStream.write(s.getBytes());
				} catch (IOException e) {
				
				}
		}
	}
	
	public void startDiscovery()
	{
		otherDevices.clear();
		mAdapter.startDiscovery();
		
		IntentFilter iFilter=new IntentFilter(BluetoothDevice.ACTION_FOUND);
			
		// Only the receiver of the latest discovery stays registered.
		if (receiver!=null)
		{
			UnityPlayer.currentActivity.unregisterReceiver(receiver);
		}
		receiver=new BroadcastReceiver()
		{
			
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if(BluetoothDevice.ACTION_FOUND.equals(action))
				{
					BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
					// ACTION_FOUND can fire more than once for the same device, so devices are
					// matched by address and Unity is notified once per device.
					if (!isDeviceFound(dev))
					{
						otherDevices.add(dev);
						// Unity receives only a notice here; it reads the device list through
						// getDevices.
						UnityPlayer.UnitySendMessage("Bluetooth", "findDevice", "");
					}
				}
			}
			
		};
		UnityPlayer.currentActivity.registerReceiver(receiver,iFilter);
	}
	
	public boolean isDeviceFound(BluetoothDevice nbd)
	{
		for (BluetoothDevice bd:otherDevices)
		{
			if (bd.getAddress().equals(nbd.getAddress()))
			{
				return true;
			}
		}
		return false;
	}
	
	public ArrayList<BluetoothDevice> getDevices()
	{
		// A copy, so that Unity iterates a list that the receiver doesn't change meanwhile.
		return new ArrayList<BluetoothDevice>(otherDevices);
	}
	
    public void startListen()
    {
		new Thread(this).start();
    }

    public void run() 
    {
    	// Each read passes at most 256 bytes, so one message from the device may reach Unity split
    	// across several calls.
    	byte[] buffer = new byte[256];
    	int bytes;
    	BluetoothSocket listened=socket;

       // Keep listening to the InputStream while connected
    	while (true) 
    	{
    		try 
    		{
            // Read from the InputStream
            	bytes = mmInStream.read(buffer);
            	// read returns -1 at end of stream; the loop ends, closes its socket and this thread
            	// finishes. A closed socket ends it the same way through IOException.
            	if (bytes < 0)
            	{
            		break;
            	}
            // Send the obtained bytes to Unity
				UnityPlayer.UnitySendMessage("Bluetooth", "receiver", new String(buffer, 0, bytes));
            } 
    		catch (IOException e) 
    		{
    			break;
    		}
    	}
    	try {
    		listened.close();
    	} catch (IOException e) {
    	}
    }
}
