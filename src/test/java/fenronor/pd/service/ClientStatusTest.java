/*
 * Robolectric tests of the status channel from the service to bound clients. Messages go through
 * the Messenger built on the binder onBind returns, Device drives sensors and time, and a
 * main-looper client keeps what comes back. One test reads the last MSG_SET_STATUS text; the other
 * checks that a failing client is dropped and an unregistered one gets nothing more.
 */
package fenronor.pd.service;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import app.mobility.ClientBinder;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ClientStatusTest
{
	private final List<Message> received = new ArrayList<>();

	/** The client's side: a Messenger over a handler that keeps what it is sent. */
	private Messenger client()
	{
		return new Messenger(new Handler(Looper.getMainLooper())
		{
			@Override
			public void handleMessage(Message msg)
			{
				// Copied because the Looper recycles the original once handleMessage returns.
				received.add(Message.obtain(msg));
			}
		});
	}

	private static void send(MobilityService service, int what, Messenger replyTo) throws RemoteException
	{
		Message msg = Message.obtain(null, what);
		msg.replyTo = replyTo;
		// Each call binds again and sends through a fresh Messenger over the returned binder.
		new Messenger(service.onBind(new Intent(service, MobilityService.class))).send(msg);
	}

	@Test
	public void aRegisteredClientReceivesTheStatusOfTheDetector() throws Exception
	{
		Device device = new Device(2);
		MobilityService service = device.boot();
		send(service, ClientBinder.MSG_REGISTER_CLIENT, client());
		device.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, Device.bluetooth("00:11:22:33:44:55", 1056));
		for (int i = 0; i < 20; i++)
		{
			device.accel(0, 10.3f, 0); // upright in a mount, with car Bluetooth and charger: DRIVING
			device.accel(0, 9.3f, 0);
		}
		device.run(6);
		assertFalse(received.isEmpty());
		Message last = received.get(received.size() - 1);
		assertEquals(ClientBinder.MSG_SET_STATUS, last.what);
		Properties status = new Properties();
		// The status text is parsed as a Properties file, so it is key=value lines such as State
		// and charge.
		status.load(new StringReader(last.getData().getString(ClientBinder.KEY_STATUS)));
		assertEquals(1, MobilityService.getParkingAlgorithm().state);
		assertEquals("1", status.getProperty("State"));
		assertEquals("1", status.getProperty("AlgoState"));
		// StateColor pairs the state number with the colour it is shown in.
		assertEquals("1," + Color.RED, status.getProperty("StateColor"));
		assertEquals("Charger = true BT = CAR_AUDIO 00:11:22:33:44:55", status.getProperty("charge"));
		assertTrue(status.getProperty("ListenerStatus").startsWith("GPS = " + MobilityService.getSensors().gpsActive));
		assertTrue(status.getProperty("CarDistance").startsWith("Car distance: "));
		assertTrue(status.containsKey("GPSTime"));
	}

	@Test
	public void deadAndUnregisteredClientsAreDropped() throws Exception
	{
		Device device = new Device(3);
		MobilityService service = device.boot();
		Messenger dead = new Messenger(new Binder()
		{
			@Override
			protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
			{
				// Every transaction on this binder throws, so each send to it fails as if its
				// process had died.
				throw new DeadObjectException();
			}
		});
		Messenger live = client();
		send(service, ClientBinder.MSG_REGISTER_CLIENT, dead);
		send(service, ClientBinder.MSG_REGISTER_CLIENT, live);
		device.run(6);
		// Only the live client remains: the dead one was removed on its first failed send.
		assertEquals(Collections.singletonList(live), MobilityService.getMessengers());
		assertFalse(received.isEmpty());
		send(service, ClientBinder.MSG_UNREGISTER_CLIENT, live);
		received.clear();
		// Twelve steps leave time for more status sends after unregistering; none may reach the
		// removed client.
		device.run(12);
		assertTrue(received.isEmpty());
		assertTrue(MobilityService.getMessengers().isEmpty());
	}
}
