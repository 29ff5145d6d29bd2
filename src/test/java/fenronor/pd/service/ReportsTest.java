/*
 * Robolectric tests of the service's server reports, run against a ReportServer child process that
 * is shared by the class and cleared before each test. Tests drive the device until it parks, then
 * wait for lines in the server's store, and read numeric fields from them with number. The
 * server's answer reaches the service through the reporter's serverResponse, and the next tick
 * applies it. reply writes that field directly, so tests can check how bad or out-of-range answers
 * are handled without the server.
 */
package fenronor.pd.service;

import android.bluetooth.BluetoothDevice;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.mobility.CameraInfo;
import app.mobility.ParkingDetector;
import app.mobility.ParkingReporter;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ReportsTest
{
	/**
	 * A single server serves every test in the class on the fixed port 8089.
	 */
	@ClassRule
	public static final ReportServerProcess server = new ReportServerProcess();
	private Device device;
	private ParkingDetector detector;

	@Before
	public void boot() throws Exception
	{
		// Clearing the store keeps await from matching lines left by earlier tests.
		server.clear();
		device = new Device(3);
		device.boot();
		detector = MobilityService.getParkingAlgorithm();
	}

	private static ParkingReporter reporter()
	{
		return ReflectionHelpers.getStaticField(MobilityService.class, "parkingReporter");
	}

	/**
	 * park and the loop test advance lat, and JUnit gives each test a fresh instance, so every
	 * test starts at 32.08.
	 */
	private double lat = 32.08, lng = 34.78;

	/** DetectionTest's drive and walk away, ticking until the car is parked. */
	private void park()
	{
		// Forty shaking seconds come first, then ten fixes moving north at speed 15, then twenty
		// still fixes under stronger shaking. After that the test runs for up to 400 seconds until
		// the state reaches 4 or more.
		for (int i = 0; i < 40; i++)
		{
			device.shake(1, 20);
			device.run(1);
		}
		for (int i = 0; i < 10; i++)
		{
			lat += 0.0002;
			device.gps(lat, lng, 15);
			device.tick();
		}
		for (int i = 0; i < 20; i++)
		{
			device.shake(8, 2);
			device.gps(lat, lng, 0.5f);
			device.tick();
		}
		for (int i = 0; i < 400 && detector.state < 4; i++)
			device.run(1);
	}

	/** Waits for the report thread to leave the server's answer for the next loop. */
	private static void awaitReply() throws InterruptedException
	{
		// This polls for up to 100 × 100 ms, which is 10 s.
		for (int i = 0; i < 100 && reporter().serverResponse == null; i++)
			Thread.sleep(100);
		assertNotNull(reporter().serverResponse);
	}

	private static long number(String report, String name)
	{
		// The tab or & before the name stops "lat" matching the end of a longer name. The value
		// may be negative, so "\tevent=Parked&lat=32082000" gives 32082000.
		Matcher m = Pattern.compile("[\\t&]" + name + "=(-?\\d+)").matcher(report);
		assertTrue(name + " in " + report, m.find());
		return Long.parseLong(m.group(1));
	}

	private int approachLimit()
	{
		return ReflectionHelpers.getField(detector, "approachDistanceLimit");
	}

	private boolean approachOn()
	{
		return ReflectionHelpers.getField(detector, "approachEnabled");
	}

	@Test
	public void parkedReportBringsTheServersApproachSetting() throws Exception
	{
		park();
		String report = server.await("event=Parked");
		// Coordinates are sent as integer microdegrees, so a tolerance of 2 allows for rounding.
		assertEquals(lat * 1e6, number(report, "lat"), 2);
		assertEquals(lng * 1e6, number(report, "lng"), 2);
		assertEquals(10, number(report, "accuracy"));
		awaitReply();
		// The answer only takes effect on the next loop.
		device.tick();
		// 150 with approach turned on is what a Parked_1_<seconds>_150 answer produces, which the
		// server gives when the parked point lies inside one of its zones.
		assertEquals(150, approachLimit());
		assertTrue(approachOn());
	}

	@Test
	public void loopReportsCarryIndexesThatOutliveARestart() throws Exception
	{
		park();
		// The car stays parked for 1300 seconds, about 22 minutes, before the Bluetooth connection
		// and the drive away.
		device.run(1300);
		device.bluetooth(BluetoothDevice.ACTION_ACL_CONNECTED, Device.bluetooth("00:11:22:33:44:55", 1056));
		device.gps(lat, lng, 0);
		device.tick();
		// A short sample time and interval let the 30 ticks that follow produce traffic reports.
		MobilityService.stateData.reportSampleTime = 1;
		MobilityService.stateData.reportInterval = 5;
		for (int i = 0; i < 30; i++)
		{
			device.shake(1, 5);
			lat += 0.0002;
			device.gps(lat, lng, 15);
			device.tick();
		}
		String[] events = {"Parked", "ParkingDistance", "ApprBt", "Depart"};
		for (int i = 0; i < events.length; i++)
			assertEquals(i + 1, number(server.await("event=" + events[i] + "&"), "index"));
		assertTrue(server.await("event=ParkingDistance").contains("&loc2=32.08"));
		String traffic = server.await("index=1&", "event=TrafficReport");
		assertTrue(number(traffic, "samples") > 0);
		// The first sample holds latitude and longitude as microdegrees: 32.08xxxx gives 3208
		// followed by four digits.
		assertTrue(traffic, Pattern.compile("&s0=\\d+,3208\\d{4},3478\\d{4},").matcher(traffic).find());
		device.run(60); // the loop saves GeneralData.txt, which the restarted service loads
		device = new Device(3);
		device.boot();
		// With parkedReported forced on, the next tick's Parked report must carry index 5, one
		// past the four sent before the restart.
		ReflectionHelpers.setStaticField(MobilityService.class, "parkedReported", true);
		device.tick();
		server.await("index=5&", "event=Parked");
	}

	@Test
	public void keepAliveReplySetsTheReportIntervals() throws Exception
	{
		Calendar noon = Calendar.getInstance();
		// The clock is set to ten to noon and then to noon, with 31 seconds run at each, and a
		// KeepAlive report is expected after that.
		noon.set(2030, Calendar.JUNE, 3, 11, 50, 0);
		SystemClock.setCurrentTimeMillis(noon.getTimeInMillis());
		device.run(31);
		noon.set(Calendar.HOUR_OF_DAY, 12);
		SystemClock.setCurrentTimeMillis(noon.getTimeInMillis());
		device.run(31);
		assertTrue(server.await("event=KeepAlive").contains("mode=keepAlive"));
		awaitReply();
		device.tick();
		MobilityService.StateData data = MobilityService.stateData;
		// These equal the server's default keepalive answer, 300,120,600,5,60, taken in this field
		// order.
		assertArrayEquals(new long[] {300, 120, 600, 5, 60},
				new long[] {data.reportInterval, data.chargerReportInterval, data.reportPeriod, data.reportSampleTime, data.reportMinInterval});
	}

	@Test
	public void findMyCarEventReachesTheServerWithTheInstallationId() throws Exception
	{
		device.command(Device.action("NAVIGATE_TO_CAR"));
		String query = server.await("type=FindMyCar icon pressed (no parking)");
		assertTrue(query, query.contains("user=" + CameraInfo.getInstallationId(device.app) + "&"));
	}

	private void reply(String response)
	{
		// This sets the field the report thread would fill, and the tick applies it.
		reporter().serverResponse = response;
		device.tick();
	}

	@Test
	public void parkedReplyWithBadOrOutOfRangeNumbersIsIgnored()
	{
		for (String response : new String[] {"Parked_x_30_150", "Parked_1_30_15x", "Parked_2_30_150", "Parked_1_0_150",
				"Parked_1_60_150", "Parked_1_30_-1", "Parked_1_30_1000"})
		{
			reply(response);
			assertEquals(response, 100, approachLimit());
		}
		reply("Parked_0_59_999");
		assertEquals(999, approachLimit());
		assertFalse(approachOn());
		reply("Parked_1_1_0");
		assertEquals(0, approachLimit());
		assertTrue(approachOn());
	}

	@Test
	public void keepAliveReplyAppliesOnlyWhenEveryNumberParses()
	{
		MobilityService.StateData data = MobilityService.stateData;
		// A partly unparsable answer changes nothing, so the sum stays 0. A shorter answer with
		// two numbers still applies and leaves reportPeriod at 0. With six numbers, the first five
		// are applied.
		for (String response : new String[] {"KeepAlive_1_2_x_4_5", "KeepAlive_1_2_3_4_x", "KeepAlive_"})
		{
			reply(response);
			assertEquals(response, 0, data.reportInterval + data.chargerReportInterval + data.reportSampleTime);
		}
		reply("KeepAlive_7_8");
		assertArrayEquals(new long[] {7, 8, 0}, new long[] {data.reportInterval, data.chargerReportInterval, data.reportPeriod});
		reply("KeepAlive_1_2_3_4_5_6");
		assertArrayEquals(new long[] {1, 2, 3, 4, 5},
				new long[] {data.reportInterval, data.chargerReportInterval, data.reportPeriod, data.reportSampleTime, data.reportMinInterval});
	}
}
