/*
 * Installed by init as the default uncaught-exception handler, wrapping whichever handler was set
 * before. On a crash it may start the toast and MonitorService's sleep, then build the report
 * while the toast shows. It waits at most ten seconds for the sleep and POSTs the plain-text
 * report to the report server. The previous handler is called from a finally block, so it gets the
 * error even when reporting fails.
 */
package mobility;

import app.mobility.CameraDatabase;
import app.mobility.CameraInfo;
import app.mobility.ConfigLoader;
import app.mobility.MonitorService;
import app.mobility.ParkingReporter;
import app.mobility.ServiceConfig;
import app.mobility.SoundPlayer;
import app.mobility.ToastMode;
import fenronor.pd.service.R;

import android.app.Application;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * Handles uncaught exceptions: shows the crash toast, posts a report to the report server and
 * then hands the exception to the handler that was installed before.
 */
public final class CrashReporter implements Thread.UncaughtExceptionHandler
{
	// upper bound for the toast wait, SleepLoopTask itself takes 4 s
	private static final long TOAST_WAIT_MS = 10000;

	private final Application app;
	private final ServiceConfig config;
	/**
	 * Null when no default handler existed before init; the hand-off is then skipped.
	 */
	private final Thread.UncaughtExceptionHandler previous;

	private CrashReporter(Application app, ServiceConfig config, Thread.UncaughtExceptionHandler previous)
	{
		this.app = app;
		this.config = config;
		this.previous = previous;
	}

	public static void init(Application app, ServiceConfig config)
	{
		// Calling init twice chains reporters: the second one's previous is the first, so a crash
		// is reported by both.
		Thread.setDefaultUncaughtExceptionHandler(
				new CrashReporter(app, config, Thread.getDefaultUncaughtExceptionHandler()));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable error)
	{
		try
		{
			// TOAST is the enum's only value; it turns on both the toast and the wait.
			boolean toast = config.toast() == ToastMode.TOAST;
			MonitorService monitor = new MonitorService();
			if (toast)
			{
				showToast();
				monitor.startSleep();
			}
			// Built between startSleep and waitForSleep, so collecting runs while the toast is on
			// screen and the wait covers only what is left of the sleep.
			String report = buildReport(error);
			if (toast)
				monitor.waitForSleep(TOAST_WAIT_MS);
			send(report);
		}
		finally
		{
			if (previous != null)
				previous.uncaughtException(thread, error);
		}
	}

	// The crashing thread may have no Looper, so the toast gets a thread of its own.
	private void showToast()
	{
		final String text = app.getString(config.toastText());
		Thread toastThread = new Thread(() ->
		{
			// prepare gives this thread the message queue a Toast needs, and loop keeps it
			// serving; the daemon flag stops it from holding the JVM open.
			Looper.prepare();
			Toast.makeText(app, text, Toast.LENGTH_LONG).show();
			Looper.loop();
		});
		toastThread.setDaemon(true);
		toastThread.start();
	}

	private String buildReport(Throwable error)
	{
		StringWriter trace = new StringWriter();
		error.printStackTrace(new PrintWriter(trace, true));
		StringBuilder report = new StringBuilder();
		section(report, "STACK_TRACE", trace::toString);
		section(report, "INSTALLATION_ID", () -> CameraInfo.getInstallationId(app));
		section(report, "DEVICE_ID", () -> SoundPlayer.getDeviceId(app));
		section(report, "DISPLAY", () -> SoundPlayer.getDisplayDetails(app));
		section(report, "CRASH_CONFIGURATION", () -> SoundPlayer.getCrashConfig(app));
		section(report, "DUMPSYS_MEMINFO", ParkingReporter::dumpMemInfo);
		section(report, "LOGCAT", () -> ParkingReporter.Sample.collectLogCat(null));
		section(report, "SHARED_PREFERENCES", () -> CameraDatabase.GeoPoint.dumpPreferences(app));
		section(report, "SETTINGS_SYSTEM", () -> CameraDatabase.SpeedCheckResult.dumpSystemSettings(app));
		section(report, "SETTINGS_SECURE", () -> CameraDatabase.SpeedCheckResult.dumpSecureSettings(app));
		section(report, "BUILD", () -> CameraDatabase.dumpFields(Build.class));
		section(report, "BUILD_GETTERS", () -> CameraDatabase.dumpGetters(Build.class));
		return report.toString();
	}

	// A section is its name on a line, the collected text, then a blank line. A collector that
	// throws leaves its failure in the section instead.
	private static void section(StringBuilder report, String name, Supplier<String> collector)
	{
		String text;
		try
		{
			text = collector.get();
		}
		catch (RuntimeException e)
		{
			// Only RuntimeException is caught; an Error from a collector escapes buildReport, so
			// nothing is sent, though the previous handler still runs.
			text = "Couldn't collect " + name + ": " + e;
		}
		report.append(name).append('\n').append(text).append("\n\n");
	}

	private void send(String report)
	{
		try
		{
			URL url = new URL(app.getString(R.string.report_server) + "crash?token=" + config.token());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			byte[] body = report.getBytes(StandardCharsets.UTF_8);
			// Content-Length is the UTF-8 byte count, not the char count; writing any other number
			// of bytes fails the request.
			connection.setFixedLengthStreamingMode(body.length);
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body);
			}
			// getResponseCode waits for the server's answer; an IOException here, including a 15 s
			// timeout, is only logged.
			Log.i(ConfigLoader.TAG, "crash report sent: " + connection.getResponseCode());
			connection.disconnect();
		}
		catch (IOException e)
		{
			Log.w(ConfigLoader.TAG, "crash report not sent: " + e);
		}
	}
}
