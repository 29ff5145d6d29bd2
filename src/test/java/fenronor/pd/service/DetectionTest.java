package fenronor.pd.service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mobility.ParkingDetector;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest
{
	@Test
	public void driveThenWalkAwayParksTheCar()
	{
		Device device = new Device(3);
		device.boot();
		ParkingDetector detector = MobilityService.getParkingAlgorithm();
		for (int i = 0; i < 40; i++)
		{
			device.shake(1, 20);
			device.run(1);
		}
		assertTrue(MobilityService.getSensors().gpsActive);
		double lat = 32.08, lng = 34.78;
		for (int i = 0; i < 10; i++)
		{
			lat += 0.0002;
			device.gps(lat, lng, 15);
			device.tick();
		}
		assertEquals(1, detector.state);
		for (int i = 0; i < 20; i++)
		{
			device.shake(8, 2);
			device.gps(lat, lng, 0.5f);
			device.tick();
		}
		assertEquals(3, detector.state);
		device.run(200);
		assertEquals(5, detector.state);
		assertEquals(lat, detector.carLocation.lat, 1e-6);
	}
}
