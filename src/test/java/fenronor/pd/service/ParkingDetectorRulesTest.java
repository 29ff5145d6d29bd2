/*
 * Calls ParkingDetector.update directly, one call per simulated second, with no service involved.
 * detector builds a detector with the car at LAT, LNG, and cycle passes only the inputs these
 * rules vary, keeping accuracies fixed. at sets the shadow wall clock, which decides the elapsed
 * times the rules compare, such as 900 against 901 s.
 */
package fenronor.pd.service;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.mobility.GeoPoint;
import app.mobility.ParkingDetector;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ParkingDetectorRulesTest
{
	/**
	 * A fixed base time; at offsets it by whole seconds.
	 */
	private static final long T0 = 1700000000000L;
	/**
	 * M converts metres to latitude degrees, so LAT + 80 / M is 80 m north.
	 */
	private static final double LAT = 32.08, LNG = 34.78, M = 111194.93; // metres per degree

	private static void at(int seconds)
	{
		SystemClock.setCurrentTimeMillis(T0 + seconds * 1000L);
	}

	/** What MobilityService.onCreate sets up, with the car at LAT, LNG. */
	private static ParkingDetector detector(int state)
	{
		ParkingDetector p = new ParkingDetector();
		p.lastLocation = new GeoPoint(0, 0);
		p.anchorLocation = new GeoPoint(0, 0);
		p.networkLocation = new GeoPoint(0, 0);
		p.maybePosition = new GeoPoint(0, 0);
		p.approachLocation = new GeoPoint(0, 0);
		p.carLocation = new GeoPoint(LAT, LNG);
		p.currentDistance = -1;
		p.parkedAccuracy = 10;
		p.state = state;
		p.stateStartTime = T0;
		return p;
	}

	/** One 1 s cycle; a latitude of 0 means no GPS fix / no network fix; accuracies are 10 m. */
	private static void cycle(ParkingDetector p, boolean bt, int driving, int walking, int steps, double lat, double speed, double netLat, int cell)
	{
		// The GPS flag is 1 only when a latitude is given, and a zero network latitude also zeroes
		// its longitude. The remaining flags and counts are the same on every cycle.
		p.update(false, bt, driving, walking, steps, lat, LNG, speed, lat == 0 ? 0 : 1, 10, false, false, netLat, netLat == 0 ? 0 : LNG, 10, 0, cell, 4, 1);
	}

	@Test
	public void fiveFastFixesOrMoreThan3MetresASecondSinceTheStopForceDriving()
	{
		at(0);
		ParkingDetector p = detector(0);
		for (int i = 1; i <= 4; i++)
			cycle(p, false, 0, 0, 0, LAT + i * 0.0002, 15, 0, 1);
		// Repeating position 4 keeps the count at four distinct fast positions, one short of state
		// 1.
		cycle(p, false, 0, 0, 0, LAT + 4 * 0.0002, 15, 0, 1); // the same position does not count
		assertEquals(0, p.state);
		cycle(p, false, 0, 0, 0, LAT + 5 * 0.0002, 15, 0, 1);
		assertEquals(1, p.state);

		p = detector(0);
		cycle(p, false, 0, 0, 0, LAT, 0, 0, 1);
		cycle(p, false, 0, 0, 0, 0, 0, 0, 1); // no fix: the stop becomes the anchor
		at(400);
		cycle(p, false, 0, 0, 0, LAT + 1000 / M, 0, 0, 1); // 980 m / 400 s
		assertEquals(0, p.state);
		at(500);
		cycle(p, false, 0, 0, 0, LAT + 2000 / M, 0, 0, 1); // 1980 m / 500 s
		assertEquals(1, p.state);
	}

	@Test
	public void moreCellsThanTheThresholdWithAMovedNetworkFixTurnGpsOn()
	{
		at(0);
		ParkingDetector p = detector(0);
		// the first point is dropped when network mode starts; LAT is then kept, 111 m - 2 * 10 m away counts
		double[] net = {LAT, LAT, LAT + 0.001, LAT + 0.001, LAT, LAT + 0.001};
		// Expected gpsCountdown after each cell count; only the sixth, with the network position
		// moved, starts a countdown of 15.
		int[] gps = {0, 0, 0, 0, 0, 15};
		for (int cell = 1; cell <= 6; cell++)
		{
			cycle(p, false, 1, 0, 0, 0, 0, net[cell - 1], cell);
			assertEquals("cells " + cell, gps[cell - 1], p.gpsCountdown);
		}
	}

	@Test
	public void walkingBackToTheParkedCarIsAnApproach()
	{
		at(0);
		ParkingDetector p = detector(5);
		// Steps taken while 80 m from the car start no countdown until approach is enabled.
		cycle(p, false, 0, 0, 8, 0, 0, LAT + 80 / M, 1);
		assertEquals(0, p.gpsCountdown);
		// Once approach is enabled, the same input starts a countdown of 30.
		p.setApproach(true);
		cycle(p, false, 0, 0, 8, 0, 0, LAT + 80 / M, 1);
		assertEquals(30, p.gpsCountdown);
		int d = 150;
		// Walks GPS positions in 10 m steps from 140 m until approachFlag rises or 10 m is
		// reached.
		do
		{
			d -= 10;
			cycle(p, false, 0, 0, 8, LAT + d / M, 0.5, 0, 1);
		}
		while (p.approachFlag == 0 && d > 10);
		assertEquals(50, d); // 9 steps of 10 m, counted 3 m each: 27 m, more than half the distance
		assertEquals(0, p.approachReason);

		p = detector(5);
		// At 200 s and 30 m with no steps nothing counts; Bluetooth at the same spot raises the
		// flag with reason 2.
		at(200);
		cycle(p, false, 0, 0, 0, LAT + 30 / M, 0, 0, 1);
		assertEquals(0, p.approachFlag);
		cycle(p, true, 0, 0, 0, LAT + 30 / M, 0, 0, 1);
		assertEquals(1, p.approachFlag);
		assertEquals(2, p.approachReason);
	}

	@Test
	public void maybeParkedTakesTheNetworkFixOnAParkedSignalElseGivesUpAfter900Seconds()
	{
		at(0);
		ParkingDetector p = detector(2);
		ParkingDetector q = detector(2);
		// q gets a walking flag and a network position at 130 s, giving state 3 with that position
		// as the car and accuracy -1. p, with no signal, holds state 2 through 900 s and drops to
		// 0 at 901.
		at(130);
		cycle(q, false, 0, 1, 0, 0, 0, LAT + 0.001, 1);
		assertEquals(3, q.state);
		assertEquals(-1, q.parkedAccuracy);
		assertEquals(LAT + 0.001, q.carLocation.lat, 0);
		cycle(p, false, 0, 0, 0, 0, 0, 0, 1);
		at(900);
		cycle(p, false, 0, 0, 0, 0, 0, 0, 1);
		assertEquals(2, p.state);
		at(901);
		cycle(p, false, 0, 0, 0, 0, 0, 0, 1);
		assertEquals(0, p.state);
	}
}
