/*
 * Tests CrashReporter end to end and in part. The first test installs a recording handler, boots
 * the service so it wraps that handler, then crashes a thread. It checks the toast, the POST the
 * ReportServerProcess rule receives, and the hand-off. The second test calls buildReport directly
 * when the installation id cannot be read.
 */
package fenronor.pd.service;

import android.app.Application;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.mobility.CameraInfo;
import app.mobility.ServiceConfig;
import mobility.CrashReporter;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest
{
	@ClassRule
	public static final ReportServerProcess server = new ReportServerProcess();
	// every service onCreate wraps the handler it finds: the test's own must not outlive it
	private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

	@After
	public void restoreHandler()
	{
		Thread.setDefaultUncaughtExceptionHandler(original);
	}

	@Test
	public void uncaughtExceptionShowsToastSendsReportAndCallsPreviousHandler() throws Exception
	{
		List<Throwable> handedOn = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
		Device device = new Device(3);
		device.boot();
		IllegalStateException crash = new IllegalStateException("crash under test");
		// Throwing from run leaves the exception uncaught, so the default handler chain gets it on
		// this thread.
		Thread crashing = new Thread(() -> { throw crash; });
		crashing.start();
		// the reporter's wait reads the device clock: let it follow the wall clock
		while (crashing.isAlive())
		{
			Thread.sleep(100);
			device.advance(100);
		}
		assertEquals(device.app.getString(R.string.crash_toast_text), ShadowToast.getTextOfLatestToast());
		String token = MobilityService.class.getAnnotation(ServiceConfig.class).token();
		// The awaited text is the start of a tab-separated line of method, path and query; the
		// body follows with its line breaks written as backslash-n, which is why the checks below
		// use escaped newlines.
		String report = server.await("POST\t/crash\ttoken=" + token + "\t");
		assertTrue(report, report.contains("\tSTACK_TRACE\\njava.lang.IllegalStateException: crash under test\\n\\tat "));
		assertTrue(report, report.contains("\\n\\nINSTALLATION_ID\\n" + CameraInfo.getInstallationId(device.app) + "\\n\\n"));
		for (String section : new String[] {"DEVICE_ID", "DISPLAY\\nwidth=", "CRASH_CONFIGURATION\\n", "DUMPSYS_MEMINFO", "LOGCAT",
				"SHARED_PREFERENCES\\ndefault", "SETTINGS_SYSTEM", "SETTINGS_SECURE", "BUILD", "BUILD_GETTERS\\n"})
			assertTrue(section, report.contains("\\n\\n" + section));
		assertFalse(report, report.contains("Couldn't collect BUILD")); // a field it can't read prints N/A
		// The previous handler gets this same exception exactly once.
		assertEquals(List.of(crash), handedOn);
	}

	@Test
	public void unreadableInstallationFileLeavesItsMarkInTheReport()
	{
		Application app = RuntimeEnvironment.getApplication();
		// Nulls CameraInfo's static installationId before the report is built, so the section
		// depends on the directory made below.
		ReflectionHelpers.setStaticField(CameraInfo.class, "installationId", null);
		assertTrue(new File(app.getFilesDir(), "ACRA-INSTALLATION").mkdirs());
		CrashReporter.init(app, MobilityService.class.getAnnotation(ServiceConfig.class));
		// buildReport is private, so it is called by reflection on the handler init just
		// installed; the throwable itself is not checked.
		String report = ReflectionHelpers.callInstanceMethod(Thread.getDefaultUncaughtExceptionHandler(), "buildReport",
				ClassParameter.from(Throwable.class, new Exception("unused")));
		assertTrue(report, report.contains("\n\nINSTALLATION_ID\nCouldn't retrieve InstallationId\n\n"));
	}
}
