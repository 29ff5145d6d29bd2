/*
 * Robolectric tests that run the service on a simulated Device and check which notifications it
 * posts under id 5 and id 2 as the parking reminder options change. Each test calls boot, which
 * replaces the shared device and sets the app's clock to a chosen hour. The test then sends
 * commands, feeds shake, GPS and tick input, or forces detector states through enter. take reads a
 * notification and cancels it, so each check sees only what was posted since the last take of that
 * id.
 */
package fenronor.pd.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CallLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowSystem;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

import app.mobility.ParkingDetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest
{
	private Device device;

	@Test
	public void remindersFollowTheDriveAndTheBabySnooze()
	{
		boot(8);
		// The 6 to 10 window holds the boot hour of 8, with the baby snooze option on.
		device.command(reminder(6, 10).putExtra("SnoozeBaby", true));
		ParkingDetector detector = MobilityService.getParkingAlgorithm();
		// Forty one-second runs under light shaking come before any GPS fix.
		for (int i = 0; i < 40; i++)
		{
			device.shake(1, 20);
			device.run(1);
		}
		// drive returns the latitude it reached: 32.08 + 10 × 0.0002 = 32.082.
		double lat = drive(32.08), lng = 34.78;
		// Slow fixes at one point under stronger shaking, for at most 20 ticks, stopping as soon
		// as the detector reaches state 3.
		for (int i = 0; i < 20 && detector.state != 3; i++)
		{
			device.shake(8, 2);
			device.gps(lat, lng, 0.5f);
			device.tick();
		}
		assertEquals(3, detector.state);
		assertNotNull(take(5));
		device.run(31);
		// The first id-5 post was cancelled by take, so this passes only if the snooze posts it
		// again within the 31 seconds.
		assertNotNull("snoozed: repeated", take(5));
		// After the press, 200 seconds pass with no new id-5 post, and the detector moves on to
		// state 5.
		device.command(Device.action("BABY_NOTIFICATION_PRESSED"));
		device.run(200);
		assertEquals(5, detector.state);
		assertNull(take(5));
		assertEquals("Park detected", take(2).tickerText);
		// Driving away from the parked point brings state 1 and a second id-2 post.
		drive(lat);
		assertEquals(1, detector.state);
		assertEquals("Parking ended", take(2).tickerText);
	}

	@Test
	public void babyHourWindowMayWrapPastMidnight()
	{
		boot(12);
		// The first two cases use a window that wraps midnight, 22 to 6, so 23 and 3 fall inside
		// it and 12 does not. The plain 6 to 10 window excludes 12.
		int[][] cases = {{22, 6, 23, 1}, {22, 6, 3, 1}, {22, 6, 12, 0}, {6, 10, 12, 0}};	// start, end, hour, shown
		for (int[] c : cases)
		{
			device.command(reminder(c[0], c[1]));
			// at always moves to a later day, so the clock only runs forward even when the hour
			// goes from 23 back to 3.
			at(c[2]);
			// Passing through state 0 means each case enters state 3 from another state.
			enter(0);
			enter(3);
			assertEquals(Arrays.toString(c), c[3] == 1, take(5) != null);
		}
	}

	@Test
	public void phoneOptionCountsRecentOutgoingCallsToTheParkNumber()
	{
		boot(12);
		device.command(reminder(6, 10).putExtra("PhoneParkNotification", true).putExtra("ParkPhoneNumber", "*4500"));
		// Rows 0 to 2 never count toward the expected results: an incoming call, an outgoing call
		// to another number, and an outgoing call 600000 ms (10 minutes) old. calls adds that many
		// outgoing calls to the same number, stamped now. The park post is expected only with 0
		// such calls, the departure post only with exactly 1.
		for (int calls = 0; calls <= 2; calls++)
		{
			long now = ShadowSystem.currentTimeMillis();
			Object[][] rows = new Object[3 + calls][];
			rows[0] = new Object[] {"*4500", CallLog.Calls.INCOMING_TYPE, now};
			rows[1] = new Object[] {"*9999", CallLog.Calls.OUTGOING_TYPE, now};
			rows[2] = new Object[] {"*4500", CallLog.Calls.OUTGOING_TYPE, now - 600000L};
			for (int i = 0; i < calls; i++)
				rows[3 + i] = new Object[] {"*4500", CallLog.Calls.OUTGOING_TYPE, now};
			RoboCursor cursor = new RoboCursor();
			cursor.setColumnNames(Arrays.asList(CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DATE));
			cursor.setResults(rows);
			// The cursor is set again on each pass, so every pass sees only its own rows.
			shadowOf(device.service.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, cursor);
			park();
			assertEquals("park, calls " + calls, calls == 0, take(2) != null);
			enter(1);
			assertEquals("depart, calls " + calls, calls == 1, take(2) != null);
		}
	}

	@Test
	public void appOptionFollowsTheParkAppInTheForeground()
	{
		boot(12);
		foreground("com.other.app");
		device.command(reminder(6, 10).putExtra("AppParkNotification", true).putExtra("ParkAppName", "com.park.app"));
		park();
		assertNotNull("app not used: park notified", take(2));
		enter(1);
		assertNull("app not used: no departure", take(2));
		foreground("com.park.app");
		park();
		assertNull("app used: park not notified", take(2));
		foreground("com.other.app");
		enter(1);
		assertNotNull("app used: departure notified", take(2));
	}

	/** Ten fast fixes heading north, with the car's vibration. */
	private double drive(double lat)
	{
		for (int i = 0; i < 10; i++)
		{
			// Each step moves 0.0002° north, about 22 m, with the GPS speed set to 15.
			lat += 0.0002;
			device.shake(1, 20);
			device.gps(lat, 34.78, 15);
			device.tick();
		}
		return lat;
	}

	private void boot(int hour)
	{
		device = new Device(3);
		// The clock is set before boot so the service starts at that hour.
		at(hour);
		device.boot();
	}

	/** Moves the app's wall clock (ShadowSystem's; the test's own System clock is the host's) to the given local hour of a later day. */
	private static void at(int hour)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ShadowSystem.currentTimeMillis());
		// One day is added first so that every call moves forward. Seconds and milliseconds are
		// kept, and only the minute is cleared.
		c.add(Calendar.DAY_OF_MONTH, 1);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}

	private static Intent reminder(int start, int end)
	{
		return Device.action("SET_PARKING_REMINDER").putExtra("ShowParkingNotification", true).putExtra("ShowDepartNotification", true)
				.putExtra("ShowBabyNotification", true).putExtra("start_hour", start).putExtra("end_hour", end);
	}

	/** Puts the detector in a state and lets one main loop see it. */
	private void enter(int state)
	{
		ParkingDetector detector = MobilityService.getParkingAlgorithm();
		detector.state = state;
		// The state start is set to now, so the state counts as just entered.
		detector.stateStartTime = ShadowSystem.currentTimeMillis();
		device.tick();
	}

	private void park()
	{
		enter(2);
		enter(3);
		enter(5);
	}

	private void foreground(String pkg)
	{
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(pkg, pkg + ".Main");
		shadowOf((ActivityManager) device.app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
	}

	private Notification take(int id)
	{
		NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification posted = shadowOf(manager).getNotification(id);
		// Cancelling means the next take returns null unless something new is posted under that
		// id.
		manager.cancel(id);
		return posted;
	}
}
