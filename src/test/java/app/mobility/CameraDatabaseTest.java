package app.mobility;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.SpeedCamTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CameraDatabaseTest
{
	private static CameraDatabase load(String lines) throws Exception
	{
		SpeedCamTest.companion(RuntimeEnvironment.getApplication(), lines);
		return new CameraDatabase(Robolectric.buildService(MobilityService.class).get(), "missing.txt", SpeedCamTest.CAMS);
	}

	/** Speed in m/s and course in degrees, 222 m south of a camera at latitude 32.0 unless moved. */
	private static CameraDatabase.SpeedCheckResult check(CameraDatabase db, double lng, int speed, int course, boolean tolerance)
	{
		// 0.002 degrees of latitude is about 0.002 * 111.2 km = 222 m.
		return db.checkSpeed(lng, 31.998, speed, course, tolerance);
	}

	@Test
	public void directionRules() throws Exception
	{
		// cameras 90 km/h whose direction is 40, 50 and 350
		CameraDatabase db = load("34.0;32.0;1;90;0;40;a;A\n35.0;32.0;1;90;0;50;b;B\n36.0;32.0;1;90;0;350;c;C\n");
		// 30 m/s * 3.6 = 108 km/h, over the limit of 90.
		assertTrue(check(db, 34.0, 30, 0, false).overLimit);
		assertFalse(check(db, 35.0, 30, 0, false).overLimit); // 50 degrees off the camera's heading
		CameraDatabase.SpeedCheckResult wrapped = check(db, 36.0, 30, 10, false);
		assertTrue(wrapped.overLimit); // 350 against 10: 20 degrees across north
		assertEquals(2, wrapped.cameraIndex);
		assertTrue(check(db, 34.0, 30, 36, false).overLimit); // camera 36 degrees off the course: cos 0.81
		assertFalse(check(db, 34.0, 30, 38, false).overLimit); // 38 degrees: cos 0.79, under 0.8
		assertFalse(db.checkSpeed(34.0, 32.002, 30, 0, false).overLimit); // camera passed
		assertFalse(db.checkSpeed(34.0, 31.995, 30, 0, false).overLimit); // 556 m away
	}

	@Test
	public void toleranceRules() throws Exception
	{
		CameraDatabase db = load("34.0;32.0;1;90;0;0;a;A\n");
		// The limit must be exceeded, not just reached.
		assertFalse(check(db, 34.0, 25, 0, false).overLimit); // 90.0 km/h is not over 90
		CameraDatabase.SpeedCheckResult over = check(db, 34.0, 26, 0, false);
		assertTrue(over.overLimit);
		assertEquals(90.0, over.speedLimit, 0);
		// The tolerance bound is 90 * 1.1 = 99 km/h.
		assertFalse(check(db, 34.0, 27, 0, true).overLimit); // 97.2 km/h, within 10 %
		assertTrue(check(db, 34.0, 28, 0, true).overLimit); // 100.8 km/h
	}

	@Test
	public void badLines() throws Exception
	{
		CameraDatabase db = load("1;2;1;50\n" // under 10 characters
				+ "abc;32.1;1;80;0;0;a;b\n" // bad longitude leaves the zero point
				+ "0.01;0.02;1;80;0;0;a;b\n" // within 0.0225 of the zero point
				+ "0.03;0;1;60;0;0;a;b\n"
				+ "34.5;31.5;x;80;0;0;a;b\n" // bad type: the limit keeps its default
				+ "34.6;31.6;1;70;0;0\n"); // no address or name
		StringBuilder loaded = new StringBuilder();
		for (CameraInfo cam : db.cameras)
			loaded.append(cam.longitude).append(';').append(cam.latitude).append(';').append(cam.limit).append(' ');
		// 0.03;0 lies 0.03 from the zero point, beyond 0.0225, so it loads; 0.01;0.02 lies about
		// 0.0224 from it, so it does not.
		assertEquals("0.03;0.0;60 34.5;31.5;0 34.6;31.6;70 ", loaded.toString());
	}

	@Test
	public void getterDumpLeavesInstanceGettersOut()
	{
		String getters = CameraDatabase.dumpGetters(Locale.class);
		// Static getters are called and printed as name=value lines; getCountry needs an instance,
		// so it is absent.
		assertTrue(getters, getters.contains("getDefault=" + Locale.getDefault() + "\n"));
		assertFalse(getters, getters.contains("getCountry="));
	}
}
