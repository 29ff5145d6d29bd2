/*
 * Sends broadcasts through a booted Device and checks how the service records them: battery status
 * and discharge rates, car Bluetooth detection and timing, Wi-Fi and screen state. Results are
 * read from the status report properties, StateData, the sensors object, shadow notifications and
 * statics reached by reflection. Each test builds its own Device, whose constructor first resets
 * the service statics.
 */
package fenronor.pd.service;

import android.app.NotificationManager;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.SoundPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import app.mobility.ParkingDetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest
{
	private static String status(String key)
	{
		// Holds the string the service last wrote; the charge entry is asserted only after alarms
		// have run.
		return MobilityService.getStatusReport().properties.getProperty(key);
	}

	private static int speedCamIcon(Device device)
	{
		// The notification with id 1 carries the speed camera icon.
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1).icon;
	}

	@Test
	public void batteryBroadcastsSetTheChargerRefreshTheSpeedCamIconAndReportTheLevel()
	{
		Device device = new Device(3);
		device.boot();
		PackageInfo companion = new PackageInfo(); // the speed camera app, without which the loop turns the alert off
		companion.packageName = MobilityService.fenronorPackage;
		shadowOf(device.app.getPackageManager()).installPackage(companion);
		// Both flags are set directly, so the battery broadcast has a speed camera notification to
		// refresh.
		MobilityService.stateData.speedCamAlertSet = true;
		MobilityService.stateData.speedCamNotificationOn = true;
		// Charging gives the plain icon; the discharging broadcast below gives the red one.
		device.broadcast(Device.battery(2, 80));
		assertEquals(R.drawable.speedcam48x48, speedCamIcon(device));
		device.run(6);
		assertTrue(status("charge").startsWith("Charger = true "));
		device.broadcast(Device.battery(3, 79));
		// The broadcast status 3 is stored as 1.
		assertEquals(1, MobilityService.stateData.batteryStatus);
		assertEquals(R.drawable.speedcam48x48_redicon, speedCamIcon(device));
		// No rate yet: min and max stay -1 and the average 0 right after charging stops.
		assertEquals("79.0 mn:-1.0 mx:-1.0 av:0.0", status("BatteryLevel"));
	}

	@Test
	public void dischargeRatesStartAtTheFirstDropAndSampleTheMaxOverTwelveMinutes()
	{
		Device device = new Device(3);
		device.boot();
		MobilityService.StateData s = MobilityService.stateData;
		device.broadcast(Device.battery(3, 79)); // first drop after charging: baselines only
		assertTrue(s.minRatePerHour < 0 && s.maxRatePerHour < 0);
		device.advance(30 * 60000L);
		device.broadcast(Device.battery(3, 78)); // 1 % in 30 min
		assertEquals(2f, s.minRatePerHour, 0.01f);
		assertEquals(2f, s.maxRatePerHour, 0.01f);
		device.advance(6 * 60000L);
		device.broadcast(Device.battery(3, 77)); // 10 %/h, but over a 6-minute window
		assertEquals(2f, s.minRatePerHour, 0.01f);
		assertEquals(2f, s.maxRatePerHour, 0.01f);
		// The average covers the whole discharge: 2 percent in 36 min is 3.33 percent per hour.
		assertEquals(3.33f, s.dischargeRate, 0.01f);
		device.advance(7 * 60000L);
		device.broadcast(Device.battery(3, 75)); // 3 % in the 13 minutes since the max was sampled, 4 % in 43
		// mx is 3 percent over 13 min, 13.85 per hour, shown as 13.8; av is 4 percent over 43 min,
		// 5.58 per hour.
		assertEquals("75.0 mn:1.99 mx:13.8 av:5.58", status("BatteryLevel"));
		device.broadcast(Device.battery(2, 76)); // charging restarts the average
		device.broadcast(Device.battery(3, 75));
		device.advance(30 * 60000L);
		device.broadcast(Device.battery(3, 74));
		// After the restart the average runs from 75: 1 percent in 30 min is 2 per hour.
		assertEquals(2f, s.dischargeRate, 0.01f);
		assertEquals(2f, s.minRatePerHour, 0.01f);
	}

	@Test
	public void carBluetoothDrivesAndIsBookedAsTheCarOnDisconnect()
	{
		Device device = new Device(2);
		MobilityService service = device.boot();
		// Class code 1056 shows up as CAR_AUDIO in the charge status below.
		BluetoothDevice car = Device.bluetooth("00:11:22:33:44:55", 1056);
		device.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, car);
		assertTrue(MobilityService.getSensors().carBluetoothConnected);
		for (int i = 0; i < 20; i++)
		{
			device.accel(0, 10.3f, 0); // held upright in a mount: the drive position
			device.accel(0, 9.3f, 0);
		}
		device.run(6); // Bluetooth + drive position + charging: DRIVING, with the driving sound
		assertTrue(MobilityService.isDriving());
		assertEquals("Charger = true BT = CAR_AUDIO 00:11:22:33:44:55", status("charge"));
		SoundPool pool = ReflectionHelpers.getStaticField(MobilityService.class, "soundPool");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.driving));
		// A minute connected, so the recorded connected time is at least 60000 ms.
		device.advance(60000);
		device.bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
		assertFalse(MobilityService.getSensors().carBluetoothConnected);
		// Index 0 of each entry is the time in ms; all of it was counted while driving, which
		// makes this device the car.
		long connected = MobilityService.getBluetoothTimes(service).get("00:11:22:33:44:55")[0];
		assertTrue(connected >= 60000);
		assertEquals(connected, MobilityService.getDrivingBluetoothTimes(service).get("00:11:22:33:44:55")[0]);
		assertTrue(MobilityService.isCarBluetooth(service, "00:11:22:33:44:55"));
	}

	@Test
	public void aDeviceIsTheCarWhenSeenWhileDrivingHalfItsConnectedTime()
	{
		Device device = new Device(3);
		MobilityService service = device.boot();
		HashMap<String, long[]> known = MobilityService.getBluetoothTimes(service), seen = MobilityService.getDrivingBluetoothTimes(service);
		// Each entry pairs total connected ms with ms seen while driving. 500 of 1000 is exactly
		// half and counts as the car, 499 does not, and a device with no driving entry counts as
		// 0.
		known.put("00:00:00:00:00:01", new long[] {1000});
		seen.put("00:00:00:00:00:01", new long[] {500});
		known.put("00:00:00:00:00:02", new long[] {1000});
		seen.put("00:00:00:00:00:02", new long[] {499});
		known.put("00:00:00:00:00:03", new long[] {1000});
		// Each check overwrites bluetoothStatus with a label, the percentage and the first four
		// characters of the device id; the fourth device is in neither map.
		String[] expected = {"Car 50 00:0", "Personal 49 00:0", "Personal 0 00:0", "Unknown BT 00:0"};
		for (int i = 0; i < 4; i++)
		{
			// Only the first device is the car.
			assertEquals(i == 0, MobilityService.isCarBluetooth(service, "00:00:00:00:00:0" + (i + 1)));
			assertEquals(expected[i], ReflectionHelpers.getStaticField(MobilityService.class, "bluetoothStatus"));
		}
		// a headset counts as the car's Bluetooth only when the rule says so
		BluetoothDevice car = Device.bluetooth("00:00:00:00:00:01", 1028), phone = Device.bluetooth("00:00:00:00:00:02", 1028);
		device.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, car);
		assertTrue(MobilityService.getSensors().carBluetoothConnected);
		device.bluetooth(BluetoothDevice.ACTION_ACL_DISCONNECTED, car);
		device.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, phone);
		assertFalse(MobilityService.getSensors().carBluetoothConnected);
	}

	@Test
	public void wifiConnectAndDisconnectReachTheDetector()
	{
		Device device = new Device(3);
		device.boot();
		ParkingDetector detector = MobilityService.getParkingAlgorithm();
		device.wifi(true);
		// Both directions reach the detector's flag.
		assertTrue(detector.wifiConnected);
		device.wifi(false);
		assertFalse(detector.wifiConnected);
	}

	@Test
	public void screenOnAndOffAreRecorded()
	{
		Device device = new Device(3);
		device.boot();
		device.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		assertFalse(MobilityService.state.screenOn);
		device.broadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertTrue(MobilityService.state.screenOn);
	}
}
