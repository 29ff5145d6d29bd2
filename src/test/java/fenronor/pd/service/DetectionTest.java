/*
 * Runs the whole service end to end under Robolectric through a Device. Each test boots it and
 * feeds it accelerometer swings, network and GPS locations and alarm ticks. It then checks the
 * detector fields, the alarm interval, GPS listener registration and started activities. The
 * helpers share one Device and a latitude that drive moves, so driveOff and drive only work after
 * start and in the order the tests use them. Two tests begin by running
 * driveThenWalkAwayParksTheCar, so they inherit a parked car and its stored location.
 */
package fenronor.pd.service;

import android.app.AlarmManager;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import app.mobility.DrivingDetector;
import app.mobility.GeoPoint;
import app.mobility.ParkingDetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest
{
	/**
	 * Each start replaces this with a new Device, whose constructor resets the service statics.
	 * Whatever a second start finds therefore came from what the first service saved.
	 */
	private Device device;
	/**
	 * Not final: drive moves it north by 0.0002 degrees per position. Later positions and asserts
	 * read the moved value.
	 */
	private double lat = 32.08;
	private final double lng = 34.78;

	private ParkingDetector start()
	{
		// a real date: near the epoch, "approach within 5 min" (approachTime 0) turns GPS on whenever driving is sensed
		SystemClock.setCurrentTimeMillis(1700000000000L);
		device = new Device(3);
		device.boot();
		return MobilityService.getParkingAlgorithm();
	}

	private boolean gpsListening()
	{
		// True while any listener is registered for GPS updates on the shadow location manager.
		return !shadowOf((LocationManager) device.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty();
	}

	private long alarmSeconds()
	{
		// The repeat interval of the next scheduled alarm, in whole seconds, so 1500 ms would read
		// as 1.
		return shadowOf((AlarmManager) device.app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().interval / 1000;
	}

	/** The phone shakes as in a car and the network fix arrives, then one alarm interval passes. */
	private void sense(double netLat)
	{
		device.shake(1, 20);
		device.fix(LocationManager.NETWORK_PROVIDER, netLat, lng, 0, 100);
		device.run(1);
	}

	/** The phone at rest: still samples clear the step and swing windows (75 and 100 samples). */
	private void rest(int samples)
	{
		for (int i = 0; i < samples; i++)
			device.accel(0, 0, 9.8f);
	}

	private void drive(int fixes)
	{
		for (int i = 0; i < fixes; i++)
		{
			// 0.0002 degrees of latitude is about 22 m per position, and every position differs
			// from the one before.
			lat += 0.0002;
			device.gps(lat, lng, 15);
			device.tick();
		}
	}

	/** The network fix moves 556 m while the car shakes: GPS on; its fast fixes give DRIVING, whose first fix turns GPS off. */
	private void driveOff()
	{
		ParkingDetector detector = MobilityService.getParkingAlgorithm();
		// The first two readings at one spot leave GPS off; only the shifted third turns it on.
		sense(lat);
		sense(lat);
		assertFalse(gpsListening());
		sense(lat + 0.005);
		assertTrue(gpsListening());
		assertEquals(0, detector.state);
		// Six distinct fast positions, more than the five that ParkingDetectorRulesTest finds
		// force state 1.
		drive(6);
		assertEquals(1, detector.state);
		assertFalse(gpsListening());
	}

	@Test
	public void samplesRaiseTheDrivingAndWalkingFlagsAndSetTheAlarm()
	{
		start();
		DrivingDetector detector = MobilityService.getDrivingDetector();
		// Right after boot the alarm repeats every second.
		assertEquals(1, alarmSeconds());
		device.shake(1, 20);
		assertEquals(1, detector.moving);
		assertEquals(0, detector.walking);
		assertEquals(30, alarmSeconds()); // STILL and shaken
		device.shake(8, 12);
		assertEquals(1, detector.walking);
		// 110 samples cover the larger 100-sample window, so no swing is left in it.
		rest(110);
		assertEquals(60, alarmSeconds()); // at rest
		driveOff();
		// The interval is read after a sample, as samples are what changed it in the asserts
		// above.
		device.accel(0, 0, 9.8f);
		assertEquals(1, alarmSeconds()); // a fresh fix
		// 4000 ms with no new position ages the last one, so the interval no longer stays at 1 s.
		device.advance(4000);
		device.tick();
		device.accel(0, 0, 9.8f);
		assertEquals(15, alarmSeconds()); // DRIVING, the fix 4 s old
	}

	@Test
	public void aFailedCellLookupReleasesTheWakeLock()
	{
		start();
		TelephonyManager phone = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(phone).setCellLocation(new CdmaCellLocation()); // not the GSM location the phone type promises
		// The cast fails while the network location is handled, and the exception reaches the test
		// through simulateLocation.
		assertThrows(ClassCastException.class, () -> device.fix(LocationManager.NETWORK_PROVIDER, lat, lng, 0, 100));
		// The latest wake lock must be released even though the handling threw.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void driveThenWalkAwayParksTheCar()
	{
		ParkingDetector detector = start();
		driveOff();
		// Walking swings plus a slow GPS position at the stop move the detector from state 1 to 2.
		device.shake(8, 12);
		device.gps(lat, lng, 0.5f);
		device.tick();
		assertEquals(2, detector.state);
		assertTrue(gpsListening());
		// Three walking steps about 1 m apart. The asserted car location, 0.000015 degrees north
		// of the stop, lies between the walking positions.
		for (int i = 1; i < 4; i++)
		{
			device.shake(8, 2);
			device.gps(lat + i * 0.00001, lng, 0.5f);
			device.tick();
		}
		assertEquals(3, detector.state);
		assertEquals(lat + 0.000015, detector.carLocation.lat, 1e-9);
		// Rest followed by 200 s of alarms reaches state 5 and takes GPS off.
		rest(80);
		device.run(200);
		assertEquals(5, detector.state);
		assertFalse(gpsListening());
	}

	@Test
	public void navigatesToTheParkedCarUntilTheNextDrive()
	{
		driveThenWalkAwayParksTheCar();
		GeoPoint car = MobilityService.getParkingAlgorithm().carLocation;
		device.command(Device.action("NAVIGATE_TO_CAR"));
		assertEquals("google.navigation:q=" + car.lat + "," + car.lng + "&mode=w", shadowOf(device.app).getNextStartedActivity().getDataString());
		drive(6);
		// car is the same GeoPoint object the detector holds, so it sees the -1000 latitude that
		// the new drive writes into it.
		assertEquals(-1000, car.lat, 0);
		device.command(Device.action("NAVIGATE_TO_CAR"));
		assertEquals("fenronor.pd.service.NoParkingMessage", shadowOf(device.app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void savesTheStateAndRestoresItWhenCreatedAgain()
	{
		driveThenWalkAwayParksTheCar();
		GeoPoint car = MobilityService.getParkingAlgorithm().carLocation;
		// Ninety seconds of alarms run before the second boot. Because the Device constructor
		// clears the statics, state 5 and the car location can only come back from saved data.
		device.run(90);
		start();
		ParkingDetector restored = MobilityService.getParkingAlgorithm();
		assertEquals(5, restored.state);
		assertEquals(car.lat, restored.carLocation.lat, 1e-5);
		assertEquals(car.lng, restored.carLocation.lng, 1e-5);
		// The second boot counts as restart 2.
		assertEquals(2, MobilityService.stateData.restartCounter);
	}
}
