/*
 * Stands in for the phone so tests can drive MobilityService without hardware. The constructor
 * clears the service statics, registers a shadow accelerometer and posts a sticky battery
 * broadcast. boot then runs the boot receiver and builds the service from the start intent it
 * queued. After that, each helper injects one kind of input and idles the main looper, so posted
 * handlers have run before the caller asserts. Time moves only through advance, which accel and
 * run call; tick alone fires an alarm without moving the clock.
 */
package fenronor.pd.service;

import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;

import app.mobility.AlarmReceiver;
import app.mobility.AppSettings;
import app.mobility.DrivingDetector;
import app.mobility.ParkingDetector;
import app.mobility.SoundPlayer;

import static org.robolectric.Shadows.shadowOf;

/** Plays the device's part for the service under Robolectric: boot, alarms, sensors, fixes and broadcasts. */
public final class Device
{
	/**
	 * Robolectric's application for the current test; every system service here is fetched from
	 * it.
	 */
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Null until boot; command calls it directly.
	 */
	public MobilityService service;
	/**
	 * Added to the SensorManager in the constructor and set as the sensor on every sample event.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);

	/** Battery status codes of BatteryManager: 2 charging, 3 discharging. */
	public Device(int batteryStatus)
	{
		// Runs first, so the service built later starts from fresh detectors and cleared flags.
		resetStatics();
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(accelerometer);
		// Sticky, so a receiver the service registers later still gets this status at level 80.
		app.sendStickyBroadcast(battery(batteryStatus, 80));
	}

	/** Statics outlive a test in Robolectric's sandbox; a real process starts with them fresh. */
	private static void resetStatics()
	{
		// Fields are written by name through reflection, so renaming one in MobilityService fails
		// here at run time, not at compile time.
		ReflectionHelpers.setStaticField(MobilityService.class, "drivingDetector", new DrivingDetector());
		ReflectionHelpers.setStaticField(MobilityService.class, "parkingAlgorithm", new ParkingDetector());
		ReflectionHelpers.setStaticField(MobilityService.class, "statusReport", new app.mobility.ConfigStore());
		ReflectionHelpers.setStaticField(MobilityService.class, "speedCamController", null);
		for (String flag : new String[] {"parkedReported", "departPending", "approachReported", "trafficPending", "parkDistancePending", "drivingNow"})
			ReflectionHelpers.setStaticField(MobilityService.class, flag, false);
		ReflectionHelpers.setStaticField(MobilityService.class, "lastNetLocationTime", 0L);
		ReflectionHelpers.setStaticField(MobilityService.class, "lastSavedMinute", -1);
		AppSettings.instance = null;
		SoundPlayer.mediaPlayer = null;
		SoundPlayer.playing = false;
		DrivingDetector.jerky = false;
		DrivingDetector.drivePosition = false;
	}

	public static Intent battery(int status, int level)
	{
		// The scale extra is 100, so a level of 79 reads as 79 percent.
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", status).putExtra("level", level).putExtra("scale", 100);
	}

	/** BOOT_COMPLETED reaches StartOnBoot, and the service it starts is created and started. */
	public MobilityService boot()
	{
		// The receiver is called directly, not through a broadcast; the service it starts lands in
		// the shadow's started-service queue, which the next line reads.
		new StartOnBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent start = shadowOf(app).getNextStartedService();
		// create and then startCommand follow the service lifecycle order, with start id 1.
		service = Robolectric.buildService(MobilityService.class, start).create().startCommand(0, 1).get();
		return service;
	}

	/** Delivers an intent to the running service, as startService would. */
	public void command(Intent intent)
	{
		// Called straight on the service; idle then runs whatever it posted.
		service.onStartCommand(intent, 0, 1);
		idle();
	}

	public static Intent action(String name)
	{
		// Custom actions share the package prefix, so action("NAVIGATE_TO_CAR") gives
		// fenronor.pd.service.NAVIGATE_TO_CAR.
		return new Intent("fenronor.pd.service." + name);
	}

	/** One alarm: AlarmReceiver runs the main loop. */
	public void tick()
	{
		// Called with an empty intent and without advancing the clock.
		new AlarmReceiver().onReceive(app, new Intent());
		idle();
	}

	/** Lets the given seconds pass, one alarm each interval the service has set. */
	public void run(int seconds)
	{
		// The step is re-read on each pass, so an interval the service changes mid-run takes
		// effect. run(6) at 1 s gives six alarms. The loop can overshoot: run(45) at 30 s fires
		// two alarms and moves the clock 60 s.
		for (int t = 0; t < seconds; t += MobilityService.timerIntervalSeconds)
		{
			advance(MobilityService.timerIntervalSeconds * 1000L);
			tick();
		}
	}

	public void advance(long ms)
	{
		// idleFor moves the clock across the span and runs the looper tasks that fall due in it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	public void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One accelerometer sample, 200 ms after the last one. */
	public void accel(float x, float y, float z)
	{
		// Every sample first advances 200 ms, so 20 shake pairs (40 samples) span 8 s.
		advance(200);
		shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE))
				.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] {x, y, z}).build());
	}

	/** Swings of the given size around gravity: about 1 while driving, 8 while walking. */
	public void shake(float swing, int pairs)
	{
		for (int i = 0; i < pairs; i++)
		{
			// Alternates above and below 9.8 on z by half the swing, so a swing of 8 gives 13.8
			// then 5.8.
			accel(0, 0, 9.8f + swing / 2);
			accel(0, 0, 9.8f - swing / 2);
		}
	}

	public void fix(String provider, double lat, double lng, float speed, float accuracy)
	{
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setSpeed(speed);
		location.setAccuracy(accuracy);
		// Wall time and elapsed time both come from the shadow clocks, so a position's age follows
		// advance.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivered to listeners registered for this provider; idle then runs what they post.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		idle();
	}

	public void gps(double lat, double lng, float speed)
	{
		// Every GPS position reports 10 m accuracy.
		fix(LocationManager.GPS_PROVIDER, lat, lng, speed, 10);
	}

	public void broadcast(Intent intent)
	{
		app.sendBroadcast(intent);
		idle();
	}

	public static BluetoothDevice bluetooth(String address, int deviceClass)
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		// BluetoothClass has no public int constructor, so it is built reflectively from the given
		// class code.
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
		return device;
	}

	public void bluetooth(String action, BluetoothDevice device)
	{
		broadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
	}

	public void wifi(boolean connected)
	{
		// Type 1 is ConnectivityManager.TYPE_WIFI. Both the detailed and the plain state follow
		// the connected flag.
		NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				1, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
	}
}
