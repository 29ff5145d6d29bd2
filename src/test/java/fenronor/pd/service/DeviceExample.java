/*
 * Replays a text script of device events against the booted service and prints what the service
 * shows in response. run reads the file line by line, skipping blanks and comments and expanding
 * repeat lines. Each event's words go to play, which maps them onto Device calls and then calls
 * report to drain new notifications, started activities and toasts. A battery line must come first
 * because it creates the Device, and boot must come before events that reach the service. The
 * client Messenger registered at boot prints state changes through status.
 */
package fenronor.pd.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

import app.mobility.ClientBinder;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the service under Robolectric and feeds it the events of the file named by
 * -Dinput, printing what comes back (status to a bound client, notifications, activities, toasts).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceExample
{
	/**
	 * Null until the first battery event.
	 */
	private Device device;
	/**
	 * The last absolute position, used as the base for relative coordinates in gps and net events.
	 */
	private double lat, lng;
	/**
	 * Empty at first, so the first status with any content is printed.
	 */
	private String lastState = "";
	/**
	 * Toast count already reported, compared against on every report.
	 */
	private int toasts = 0;

	@Test
	public void run() throws Exception
	{
		// Falls back to examples/drive.txt when -Dinput is not set.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("input", "examples/drive.txt"))))
		{
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			int times = 1;
			String[] events = {line};
			if (line.startsWith("repeat "))
			{
				// "repeat 3: a; b" takes 3 from between the seventh character and the colon,
				// splits the rest on semicolons and plays a then b three times.
				times = Integer.parseInt(line.substring(7, line.indexOf(':')));
				events = line.substring(line.indexOf(':') + 1).split(";");
			}
			for (int i = 0; i < times; i++)
				for (String event : events)
					play(event.trim().split("\\s+"));
		}
		System.out.println("== final status ==\n" + MobilityService.getConfigSummary());
	}

	private void play(String[] e)
	{
		switch (e[0])
		{
		case "battery":		// battery <BatteryManager status> <level>
			// The first battery event builds the Device from the status alone and ignores the
			// level; later ones broadcast both.
			if (device == null)
				device = new Device(Integer.parseInt(e[1]));
			else
				device.broadcast(Device.battery(Integer.parseInt(e[1]), Integer.parseInt(e[2])));
			break;
		case "boot":
			device.boot();
			// Replies arrive on the main looper and are handed to status.
			Messenger client = new Messenger(new Handler(Looper.getMainLooper(), this::status));
			Message register = Message.obtain(null, ClientBinder.MSG_REGISTER_CLIENT);
			register.replyTo = client;
			try
			{
				// Registers through the binder that onBind returns; a RemoteException is rethrown
				// unchecked.
				new Messenger(device.service.onBind(new Intent())).send(register);
			}
			catch (android.os.RemoteException ex)
			{
				throw new RuntimeException(ex);
			}
			break;
		case "cameras":		// cameras <camera line> ...: the companion package with these cameras in its file
			try
			{
				// The remaining words are rejoined with newlines, so each word becomes one camera
				// line, followed by a trailing newline.
				SpeedCamTest.companion(device.app, String.join("\n", java.util.Arrays.copyOfRange(e, 1, e.length)) + "\n");
			}
			catch (Exception ex)
			{
				throw new RuntimeException(ex);
			}
			break;
		case "shake":		// shake <swing m/s2> <pairs>
			device.shake(Float.parseFloat(e[1]), Integer.parseInt(e[2]));
			break;
		case "gps":			// gps <lat|+dlat> <lng|+dlng> <speed m/s>
		case "net":			// net <lat|+dlat> <lng|+dlng> <accuracy m>
			// Both coordinates update the shared position before the provider is chosen.
			lat = coordinate(e[1], lat);
			lng = coordinate(e[2], lng);
			if (e[0].equals("gps"))
				device.gps(lat, lng, Float.parseFloat(e[3]));
			else
				device.fix(LocationManager.NETWORK_PROVIDER, lat, lng, 0, Float.parseFloat(e[3]));
			break;
		case "bluetooth":	// bluetooth <connected|disconnected> <address> <device class>
			device.bluetooth(e[1].equals("connected") ? "android.bluetooth.device.action.ACL_CONNECTED" : "android.bluetooth.device.action.ACL_DISCONNECTED",
					Device.bluetooth(e[2], Integer.parseInt(e[3])));
			break;
		case "wifi":		// wifi <on|off>
			device.wifi(e[1].equals("on"));
			break;
		case "screen":		// screen <on|off>
			device.broadcast(new Intent(e[1].equals("on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
			break;
		case "intent":		// intent <ACTION> [key=value ...]: true/false, whole numbers, else text
			Intent intent = Device.action(e[1]);
			for (int i = 2; i < e.length; i++)
			{
				// Splits at the first '=', so a value may itself contain '='.
				String key = e[i].substring(0, e[i].indexOf('=')), value = e[i].substring(e[i].indexOf('=') + 1);
				// The type is inferred from the value: count=5 puts an int, on=true a boolean,
				// anything else a String.
				if (value.equals("true") || value.equals("false"))
					intent.putExtra(key, Boolean.parseBoolean(value));
				else if (value.matches("-?\\d+"))
					intent.putExtra(key, Integer.parseInt(value));
				else
					intent.putExtra(key, value);
			}
			device.command(intent);
			break;
		case "tick":
			device.tick();
			break;
		case "wait":		// wait <seconds>: alarms run at the interval the service sets
			device.run(Integer.parseInt(e[1]));
			break;
		default:
			throw new IllegalArgumentException("unknown event " + e[0]);
		}
		report();
	}

	private static double coordinate(String value, double last)
	{
		// && binds tighter than ||. A leading '+' is always relative, but a leading '-' is
		// relative only once a nonzero coordinate is known. So -0.001 after 32.08 gives 32.079,
		// while a first -33.9 is absolute.
		return value.startsWith("+") || value.startsWith("-") && last != 0 ? last + Double.parseDouble(value) : Double.parseDouble(value);
	}

	private boolean status(Message message)
	{
		String status = message.getData().getString(ClientBinder.KEY_STATUS);
		// Keeps only the digits after State= when they are present; otherwise the whole status
		// stands as the state.
		String state = status.replaceAll("(?s).*\\bState=(\\d+).*", "$1");
		if (!state.equals(lastState))
			System.out.println("client status: State=" + state + " " + status.replaceAll("(?s).*\\b(CarDistance=[^\\n]*).*", "$1"));
		lastState = state;
		return true;
	}

	private void report()
	{
		if (device == null || device.service == null)
			return;
		NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications())
			if (n.when != 0)
			{
				System.out.println("notification: " + n.tickerText + " / " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
				n.when = 0;
			}
		// Drains the started-activity queue so each launch prints once.
		for (Intent started; (started = shadowOf(device.app).getNextStartedActivity()) != null; )
			System.out.println("activity started: " + started);
		// The shadow count is cumulative, so only growth since the last report prints, as one line
		// however many toasts appeared.
		if (ShadowToast.shownToastCount() > toasts)
			System.out.println("toast shown");
		toasts = ShadowToast.shownToastCount();
	}
}
