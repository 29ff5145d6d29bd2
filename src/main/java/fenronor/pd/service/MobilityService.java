/*
 * Runs a sticky background service that follows driving, parking and walking back to the parked
 * car, and drives optional speed camera alerts, parking reminders and navigation shortcuts.
 * onCreate builds the shared static state (stateData, sensors, logger and the two detectors),
 * restores saved values from AppSettings, registers receivers and the accelerometer, and starts a
 * repeating wake-up alarm. Each ALGORITHM intent then calls runMainLoop. That pass feeds the
 * latest GPS, network and accelerometer readings into ParkingDetector, switches location providers
 * to match the result, publishes status to bound clients and sends at most one queued approach,
 * parked, depart, distance or traffic report. The other intents handled in onStartCommand change
 * settings held in stateData, and saveState copies them back into the properties about once a
 * minute. Nearly every member is static and reaches the service through instance, so static
 * methods assume onCreate has already run.
 */
package fenronor.pd.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import app.mobility.AccelerometerListener;
import app.mobility.AccuracyBars;
import app.mobility.AlarmReceiver;
import app.mobility.AppSettings;
import app.mobility.BackgroundWorker;
import app.mobility.BatteryReceiver;
import app.mobility.BluetoothDeviceReceiver;
import app.mobility.BluetoothReceiver;
import app.mobility.CameraDatabase;
import app.mobility.CellLocationListener;
import app.mobility.ClientBinder;
import app.mobility.ConfigStore;
import mobility.CrashReporter;
import app.mobility.DirectoryResolver;
import app.mobility.DisplayUpdater;
import app.mobility.DrivingDetector;
import app.mobility.GeoPoint;
import app.mobility.GpsLocationListener;
import app.mobility.GpsSatelliteListener;
import app.mobility.NavigationChooser;
import app.mobility.ParkingDetector;
import app.mobility.ParkingPrediction;
import app.mobility.ParkingReporter;
import app.mobility.ScreenStateReceiver;
import app.mobility.ServerQueryTask;
import app.mobility.ServiceConfig;
import app.mobility.ServiceRunnable;
import app.mobility.SoundPlayer;
import app.mobility.PlaybackCompletionListener;
import app.mobility.ToastMode;
import app.mobility.WifiStateReceiver;

/**
 * The annotation is read back in onCreate with getAnnotation and handed to CrashReporter.init
 * together with the application.
 */
@ServiceConfig(token = "dG5DV05jUTItWG5uSzJWOWJlQldHcWc6MQ", toast = ToastMode.TOAST, toastText = R.string.crash_toast_text)
public class MobilityService extends Service
{
	private static DirectoryResolver 	directoryResolver;
	private static ParkingReporter 		parkingReporter;
	private static SoundPool 			soundPool;
	/**
	 * Assigned in onCreate. Most static methods here dereference it, directly or through
	 * getResourceId, so they must not run before the service is created.
	 */
	public  static MobilityService 		instance;
	/**
	 * Built in onCreate and then overwritten from the persisted properties. runMainLoop,
	 * onStartCommand and the notification helpers all read and write it.
	 */
	public  static StateData       		stateData;
	/**
	 * Created when the class is initialized, unlike stateData, so it already exists before
	 * onCreate runs.
	 */
	public  static DeviceState     		state = new DeviceState();
	private static String 				logTimestamp;
	/**
	 * Sliding window of ParkingReporter.Sample entries collected while driving. runMainLoop
	 * appends to it and trims the oldest entry, and the traffic branch of the report chain hands
	 * the whole list to sendTraffic.
	 */
	private static ArrayList 			trafficReports;
	private static DataLogger 			logger;
	private static SensorListeners 		sensors;
	public  static ClientBinder 		clientBinder;
	/**
	 * Maps the service's own sound keys (1 to 12) to SoundPool sample ids. A key must have been
	 * loaded in onCreate before playSound or playDrivingSound asks for it.
	 */
	private static HashMap<Integer, Integer> soundIds;
	private static BackgroundWorker 	worker;
	/**
	 * Log category masks, each a distinct power of two (1, 2, 4, 8, 16, 32), so each category can
	 * be tested on its own with a bitwise AND.
	 */
	public  static int 	enableAlgorithmLog = 	1;
	private static int 	enableSoundLog = 		2;
	public  static int 	debugLog = 				4;
	public  static int 	enableLocationLog = 	8;
	private static int 	enableTraceLog = 		16;
	private static int 	enableVerboseLog = 		32;
	/**
	 * Package name that resetIfAppMissing looks up and that the speed camera notification targets
	 * when tapped.
	 */
	public  static String fenronorPackage = "com.fenronor";
	/**
	 * Non-null exactly while the speed camera feature runs: startSpeedCam creates it only when it
	 * is null, and stopSpeedCam sets it back to null.
	 */
	private static SoundPlayer 	speedCamController = null;
	/**
	 * The no-argument constructor binds to the looper of the thread that initializes this class.
	 * serviceRunnable and displayUpdater are posted to it.
	 */
	private static Handler 		handler = new Handler();
	public  static String 		versionName = "";
	/**
	 * Caught failures are counted here, and the last message is kept, for the debug line that
	 * runMainLoop publishes every 5 seconds.
	 */
	public  static int 			exceptionCount = 0;
	public  static int 			totalTrials = 0;
	public  static String 		lastExceptionMessage = "";
	/**
	 * CSV rows gather here and are written to logWriter at most once a minute. lastLogWriteTime
	 * holds the wall-clock time of the last write.
	 */
	private static String       logBuffer = "";
	private static long         lastLogWriteTime = 0L;
	private static int 			debugPredictionMode = 0;   /* 0 = none, 1 = regular button, 2 = full button */
	/**
	 * Period in seconds of the alarm most recently set by a startTimer method. It is passed to
	 * ParkingDetector.update and added to logStallCount on each log write.
	 */
	public  static int 			timerIntervalSeconds = 0;
	private static DrivingDetector		drivingDetector = new DrivingDetector();
	private static ParkingDetector		parkingAlgorithm = new ParkingDetector();
	/**
	 * One-shot flags raised during a pass and cleared when runMainLoop's report chain sends the
	 * matching event. The chain sends only one event per pass, so a lower-priority flag waits for
	 * a later pass.
	 */
	private static boolean 	parkedReported = false;
	private static boolean	departPending = false;
	private static boolean 	approachReported = false;
	private static boolean	trafficPending = false;
	private static boolean  parkDistancePending = false;
	/**
	 * -1 matches no real minute, so the first save check after start always writes.
	 */
	private static int 		lastSavedMinute = -1;
	/**
	 * Key/value status that runMainLoop fills on every pass. Its dump goes to bound clients
	 * through ClientBinder.sendStatus every 5 seconds and is also returned by getConfigSummary.
	 */
	private static ConfigStore statusReport = new ConfigStore();
	private static AlarmManager alarmManager = null;
	private static long serviceStartTime = 0L;
	private static int  logStallCount = 0;
	private static int  parkCount = 0;
	private static boolean gpsEnabled = true;
	private static boolean networkEnabled = true;
	private static String  dataStatusSuffix = " - Data: Off";
	/**
	 * elapsedRealtime of the last network provider restart. runMainLoop uses it to restart network
	 * updates at most every 30 seconds.
	 */
	private static long lastNetLocationTime = 0L;
	private static String bluetoothStatus = "none";
	private static boolean drivingNow = false;
	/**
	 * lastMaybeParkedTime is stamped when the detector enters state 2. parkAppUsedCount counts
	 * separate sessions of the chosen park app, and recentCallsToParkPhone counts calls to the
	 * park number from about that time on. Both counts decide whether the park and depart
	 * reminders appear and are sent with each report.
	 */
	private static long lastMaybeParkedTime = 0L;
	private static long lastParkAppBytes = -1L;
	private static int parkAppUsedCount = 0;
	private static int recentCallsToParkPhone = 0;
	private static long lastAppParkTime = 0L;
	public  static Boolean serviceRunning = false;
	private static AppSettings appSettings = null;
	/**
	 * 13 streams when every sound is loaded. onCreate lowers it to 3 when only the driving sound
	 * is loaded.
	 */
	private static int  soundPoolStreams = 13;
	/**
	 * Non-null only when onCreate started the background worker. DEPART and PARK commands are
	 * queued only in that case.
	 */
	private static Thread workerThread = null;
	private static DisplayUpdater displayUpdater = new DisplayUpdater();
	private long 				lastLocationTime;
	/**
	 * Per-instance buffers and last-write times for the accelerometer and orientation logs. Other
	 * classes reach them through the static accessors below.
	 */
	private String 				accLogBuffer = "";
	private String 				origLogBuffer = "";
	private long 				accLogWriteTime = 0L;
	private long 				origLogWriteTime = 0L;
	/**
	 * Per-device counters keyed by Bluetooth address, each a one-element array: all connected
	 * time, and the part of it spent driving. isCarBluetooth divides element 0 of the second by
	 * element 0 of the first.
	 */
	private HashMap<String, long[]>		bluetoothTimes = null;
	private HashMap<String, long[]>		drivingBluetoothTimes = null;
	private String                      connectedBtName = null;
	private long                        btConnectTime = 0L;
	/**
	 * Posted one second after onCreate and removed in onDestroy.
	 */
	private ServiceRunnable             serviceRunnable = new ServiceRunnable(this);

	public MobilityService()
	{
		if ((debugLog & 0) > 0)
		{
			Log.i("MobilityPD", getClass().getName() + " ctor");
		}
	}

	/**
	 * Static accessors that take the service explicitly, so listener and receiver classes can read
	 * and write its per-instance fields.
	 */
	public  static String getAccLogBuffer(MobilityService ms) {return ms.accLogBuffer;}
	public  static void setAccLogBuffer(MobilityService ms, String text) {ms.accLogBuffer = text;}
	public  static String getOrigLogBuffer(MobilityService ms) {return ms.origLogBuffer;}
	public  static void setOrigLogBuffer(MobilityService ms, String text) {ms.origLogBuffer = text;}
	public  static long getAccLogWriteTime(MobilityService ms) {return ms.accLogWriteTime;}
	public  static void setAccLogWriteTime(MobilityService ms, long value) {ms.accLogWriteTime = value;}
	public  static long getOrigLogWriteTime(MobilityService ms) {return ms.origLogWriteTime;}
	public  static void setOrigLogWriteTime(MobilityService ms, long value) {ms.origLogWriteTime = value;}
	public  static DataLogger getLogger() {return logger;}
	public  static SensorListeners getSensors() {return sensors;}
	public  static DrivingDetector getDrivingDetector() {return drivingDetector;}
	public  static ParkingDetector getParkingAlgorithm() {return parkingAlgorithm;}
	public  static ConfigStore getStatusReport() {return statusReport;}
	public  static void setLastLocationTime(MobilityService ms, long value) {ms.lastLocationTime = value;}
	public  static long getLastLocationTime(MobilityService ms) {return ms.lastLocationTime;}
	public  static HashMap<String, long[]> getBluetoothTimes(MobilityService ms) {return ms.bluetoothTimes;}
	public  static HashMap<String, long[]> getDrivingBluetoothTimes(MobilityService ms) {return ms.drivingBluetoothTimes;}
	public  static String getConnectedBtName(MobilityService ms) {return ms.connectedBtName;}
	public  static void setConnectedBtName(MobilityService ms, String name) {ms.connectedBtName = name;}
	public  static void setBluetoothStatus(String status) {bluetoothStatus = status;}
	public  static long getBtConnectTime(MobilityService ms) {return ms.btConnectTime;}
	public  static void setBtConnectTime(MobilityService ms, long value) {ms.btConnectTime = value;}
	public  static void clearDrivingFlag() {drivingNow = false;}
	public  static boolean isDriving() {return drivingNow;}
	public  static boolean isParkDistancePending() {return parkDistancePending;}
	public  static long getLastNetLocationTime(MobilityService ms) {return lastNetLocationTime;}

	// Turns the speed camera feature off when the companion package is not installed
	private static void resetIfAppMissing()
	{
		// getPackageInfo throws NameNotFoundException when the package is absent. The empty catch
		// leaves info null, and that null is the signal tested below.
		PackageManager packageManager = instance.getPackageManager();
		PackageInfo info = null;
		try
		{
			info = packageManager.getPackageInfo(fenronorPackage, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}
		// Clears all three speed camera flags and writes them into the properties, so the next
		// appSettings.save persists the feature as off. runMainLoop calls this check at the start
		// of every pass.
		if (info == null)
		{
			stopSpeedCam();
			stateData.speedCamAlertSet = false;
			stateData.speedCamAlertSetOnBoot = false;
			stateData.speedCamNotificationOn = false;
			appSettings.properties.setProperty("speedCamAlertSet", Boolean.toString(stateData.speedCamAlertSet));
			appSettings.properties.setProperty("isSpeedCamNotificationOn", Boolean.toString(stateData.speedCamNotificationOn));
			appSettings.properties.setProperty("speedCamAlertSetOnBoot", Boolean.toString(stateData.speedCamAlertSetOnBoot));
			if ((debugLog & 0) > 0)
			{
				Log.i("SpeedCameraDebug", "speed cam file not found");
			}
		}
	}

	public static ClientBinder getClientBinder()
	{
		return clientBinder;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		if ((debugLog & 0) > 0)
		{
			Log.i("MobilityPD", getClass().getName() + " onBind");
		}
		// Clients communicate through ClientBinder's Messenger, and its binder is what a
		// bindService caller receives.
		return clientBinder.messenger.getBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A boot start is recognised only by a "Boot" extra equal to "true". Any other value, or
		// no extra at all, counts as a normal start.
		boolean isBoot = false;
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				String boot = extras.getString("Boot");
				if (boot != null && boot.equals("true"))
				{
					isBoot = true;
				}
			}
		}
		// A START_STICKY service can be restarted by the system with a null intent, so every block
		// below checks intent before reading it.
		if (intent != null)
		{
			if (intent.getAction().equals("fenronor.pd.service.intent.action.ALGORITHM"))
			{
				// One pass of the detection loop per delivered intent with this action.
				runMainLoop();
			}
			if (intent.getAction().equals("fenronor.pd.service.MobilityService"))
			{
				// After a boot, an alert that was on but not marked to survive boot is switched
				// off and its notification removed before the loop runs.
				if (stateData.speedCamAlertSet && isBoot && !stateData.speedCamAlertSetOnBoot)
				{
					stateData.speedCamAlertSet = false;
					stateData.speedCamNotificationOn = false;
					removeSpeedCamNotification();
				}
				runMainLoop();
			}
		}
		if (intent != null)
		{
			Bundle extras = intent.getExtras();
			if (intent.getAction().equals("fenronor.pd.service.NAVIGATE_TO_CAR"))
			{
				// -1000 is the no-position sentinel, the same default onCreate uses when no car
				// position was saved.
				double lat = parkingAlgorithm.carLocation.lat;
				double lng = parkingAlgorithm.carLocation.lng;
				if (lat != -1000.0 && lng != -1000.0)
				{
					// Builds a google.navigation query with the car's latitude and longitude and
					// mode w, which asks for a walking route.
					Intent navigate = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lng + "&mode=w"));
					// FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a service
					// context, which has no task of its own.
					navigate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(navigate);
					sendEventLog("FindMyCar icon pressed (parking exist)");
				}
				else
				{
					// With no stored car position, a message activity in this package is shown
					// instead, and an event log records which case happened.
					Intent noParking = new Intent();
					noParking.setClassName(getPackageName(), "fenronor.pd.service.NoParkingMessage");
					noParking.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(noParking);
					sendEventLog("FindMyCar icon pressed (no parking)");
				}
			}
			if (intent.getAction().equals("fenronor.pd.service.LAUNCH_TELMAP_NAV") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.i("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));
				stateData.launchTelmapOnBt = extras.getBoolean("isOn", false);
				// Each of the five navigation actions sets one launch flag and then recomputes the
				// approach setting as the OR of all five. The detector therefore keeps watching
				// for approach while any of them is on.
				parkingAlgorithm.setApproach(stateData.launchWazeOnBt || stateData.launchTelmapOnBt || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
			}
			if (intent.getAction().equals("fenronor.pd.service.LAUNCH_NDRIVE_NAV") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.i("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));
				stateData.launchNdriveOnBt = extras.getBoolean("isOn", false);
				parkingAlgorithm.setApproach(stateData.launchWazeOnBt || stateData.launchTelmapOnBt || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
			}
			if (intent.getAction().equals("fenronor.pd.service.LAUNCH_GOOGLE_NAV") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.i("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));
				stateData.launchGoogleOnBt = extras.getBoolean("isOn", false);
				parkingAlgorithm.setApproach(stateData.launchWazeOnBt || stateData.launchTelmapOnBt || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
			}
			if (intent.getAction().equals("fenronor.pd.service.LAUNCH_WAZE_NAV") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.i("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));
				stateData.launchWazeOnBt = extras.getBoolean("isOn", false);
				parkingAlgorithm.setApproach(stateData.launchWazeOnBt || stateData.launchTelmapOnBt || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
			}
			if (intent.getAction().equals("fenronor.pd.service.LAUNCH_SYGIC_NAV") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.i("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));
				stateData.launchSygicOnBt = extras.getBoolean("isOn", false);
				parkingAlgorithm.setApproach(stateData.launchWazeOnBt || stateData.launchTelmapOnBt || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
			}
			if (intent.getAction().equals("fenronor.pd.service.DEBUG_PREDICTION"))
			{
				// showNavigateNotification can block on network polling and geocoding, so it runs
				// on an AsyncTask worker thread. debugPredictionMode (1 here, 2 for the full
				// variant) selects the label it adds and is reset there.
				debugPredictionMode = 1;
				new DebugPredictionTask().execute(new Boolean[]{Boolean.valueOf(false)});
			}
			if (intent.getAction().equals("fenronor.pd.service.DEBUG_PREDICTION_FULL"))
			{
				debugPredictionMode = 2;
				new DebugPredictionTask().execute(new Boolean[]{Boolean.valueOf(false)});
			}
			if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_SOUND") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.e("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));
				String sound = extras.getString("speedcamerasound");
				if (sound != null)
				{
					// SoundPlayer keeps a single static MediaPlayer, so a clip still playing is
					// released before the language changes.
					if (speedCamController != null)
					{
						if (SoundPlayer.mediaPlayer != null && SoundPlayer.playing)
						{
							SoundPlayer.playing = false;
							SoundPlayer.mediaPlayer.release();
						}
						speedCamController.language = sound;
					}
					// Stored even when the feature is off, so a later startSpeedCam copies it into
					// the new controller.
					stateData.speedCamSound = sound;
				}
			}
			if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_ALERT_OVER") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.e("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getString("isOn"));
				boolean alertOver = extras.getBoolean("isOn");
				stateData.speedCamAlertOver = alertOver;
			}
			if (intent.getAction().equals("fenronor.pd.service.SET_CLIENT_VERSION") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.e("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getString("version"));
				String version = extras.getString("version");
				if (version != null)
				{
					stateData.clientVersion = version;
				}
			}
			if (intent.getAction().equals("fenronor.pd.service.PLAY_SPEEDCAM_SOUND") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.e("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));
				String sound = extras.getString("speedcamerasound");
				// Nothing plays unless the speed camera controller exists.
				if (sound != null && speedCamController != null)
				{
					if (SoundPlayer.mediaPlayer != null && SoundPlayer.playing)
					{
						SoundPlayer.playing = false;
						SoundPlayer.mediaPlayer.release();
					}
					SoundPlayer player = speedCamController;
					Context context = instance;
					// The release above sets playing to false, so this branch also runs after
					// stopping a clip, and a fresh player is created for every request.
					if (SoundPlayer.mediaPlayer == null || !SoundPlayer.playing)
					{
						try
						{
							// The clip is the raw resource named sc_ followed by the sound name,
							// for example sc_hebrew. A missing resource ends either in a null
							// player or in the catch below, and in both cases nothing plays.
							if ((SoundPlayer.mediaPlayer = MediaPlayer.create(context,
									getResourceId(context.getApplicationContext().getPackageName(), "raw", "sc_" + sound))) != null)
							{
								SoundPlayer.mediaPlayer.setScreenOnWhilePlaying(true);
								SoundPlayer.playing = true;
								SoundPlayer.mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener(player));
								SoundPlayer.mediaPlayer.start();
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			}
			if (intent.getAction().equals("fenronor.pd.service.CANSEL_PLAY_SPEEDCAM_SOUND") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.e("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));
				if (speedCamController != null && SoundPlayer.mediaPlayer != null && SoundPlayer.playing)
				{
					SoundPlayer.playing = false;
					SoundPlayer.mediaPlayer.release();
				}
			}
			if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_BOOT") && extras != null)
			{
				if ((debugLog & 0) > 0) Log.e("MobilityPD", "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("alertOnBoot"));
				// The current value serves as the default, so an intent without the extra leaves
				// the setting unchanged. The result goes straight into the properties.
				stateData.speedCamAlertSetOnBoot = extras.getBoolean("alertOnBoot", stateData.speedCamAlertSetOnBoot);
				appSettings.properties.setProperty("speedCamAlertSetOnBoot", Boolean.toString(stateData.speedCamAlertSetOnBoot));
			}
			if (intent.getAction().equals("fenronor.pd.service.ACTIVATE_SPEEDCAM") && extras != null)
			{
				boolean isOn = extras.getBoolean("isOn", false);
				String fileName = extras.getString("fileName");
				if (isOn)
				{
					if ((debugLog & 0) > 0)
					{
						Log.i("SpeedCameraDebug", "broadcast firstRun is " + stateData.firstRun);
						Log.i("SpeedCameraDebug", "broadcast extra fileName " + fileName);
						Log.i("MobilityPDCameras", "start speed cam from broadcast, file is " + fileName);
					}
					// firstRun is passed before it is cleared, so only the very first activation
					// sees true. The cleared value is written to the properties so it survives
					// restarts.
					startSpeedCam(instance, stateData.firstRun, fileName);
					if (stateData.firstRun)
					{
						stateData.firstRun = false;
						appSettings.properties.setProperty("firstRun", Boolean.toString(stateData.firstRun));
					}
				}
				else
				{
					stopSpeedCam();
				}
			}
			if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_NOTIFICATION") && extras != null)
			{
				// Battery status 0 (charging) or 3 (full) counts as on charger and selects the
				// on-charger variant; any other status selects the off-charger one. The
				// notification appears only while the alert is on, but the preference is stored
				// either way.
				if (extras.getBoolean("notificationOn", false))
				{
					if (stateData.speedCamAlertSet)
					{
						if ((debugLog & 0) > 0) Log.i("SpeedCameraDebug", "SpeedCamNotification");
						if (stateData.batteryStatus != 0 && stateData.batteryStatus != 3)
						{
							showSpeedCamNotification(false);
						}
						else
						{
							showSpeedCamNotification(true);
						}
					}
					stateData.speedCamNotificationOn = true;
				}
				else
				{
					if ((debugLog & 0) > 0) Log.i("SpeedNot", "notification off");
					removeSpeedCamNotification();
					stateData.speedCamNotificationOn = false;
				}
				appSettings.properties.setProperty("isSpeedCamNotificationOn", Boolean.toString(stateData.speedCamNotificationOn));
			}
			// Reloads the camera list in place when the intent reports a new file. This only
			// applies while the controller exists.
			if (intent.getAction().equals("fenronor.pd.service.SPEEDCAM_FILE_UPDATE") && extras != null
					&& extras.getBoolean("isNew", false) && speedCamController != null)
			{
				CameraDatabase database = speedCamController.cameraDatabase;
				if (database.cameras != null)
				{
					database.cameras.clear();
				}
				if ((debugLog & 0) > 0) Log.i("MobilityPDCameras", "CameraDataBase updated, file is " + database.fileNames);
				database.loadFiles(database.fileNames);
			}
			if (intent.getAction().equals("fenronor.pd.service.SET_PARK_SERVICE_STATE") && extras != null)
			{
				boolean isActive = extras.getBoolean("isActive", false);
				stateData.parkServiceActive = isActive;
			}
			// Replaces every reminder setting at once. Missing boolean extras fall back to false,
			// and the baby alert hours fall back to 6 and 10. None of this is persisted here; the
			// values reach the properties on the next saveState.
			if (intent.getAction().equals("fenronor.pd.service.SET_PARKING_REMINDER") && extras != null)
			{
				stateData.showParkingNotification = extras.getBoolean("ShowParkingNotification", false);
				stateData.showDepartNotification = extras.getBoolean("ShowDepartNotification", false);
				stateData.showBabyNotification = extras.getBoolean("ShowBabyNotification", false);
				stateData.snoozeBabyNotification = extras.getBoolean("SnoozeBaby", false);
				stateData.babyAlertStart = extras.getInt("start_hour", 6);
				stateData.babyAlertEnd = extras.getInt("end_hour", 10);
				stateData.appParkNotification = extras.getBoolean("AppParkNotification", false);
				stateData.phoneParkNotification = extras.getBoolean("PhoneParkNotification", false);
				stateData.parkServiceByIntent = extras.getBoolean("ControlByIntent", false);
				// A mode that is switched on but arrives without its app name or phone number is
				// switched off rather than kept with a null value.
				if (stateData.appParkNotification)
				{
					stateData.parkAppName = extras.getString("ParkAppName");
					if (stateData.parkAppName == null)
					{
						stateData.appParkNotification = false;
					}
				}
				else
				{
					stateData.parkAppName = "";
				}
				if (stateData.phoneParkNotification)
				{
					stateData.parkPhoneNumber = extras.getString("ParkPhoneNumber");
					if (stateData.parkPhoneNumber == null)
					{
						stateData.phoneParkNotification = false;
					}
				}
				else
				{
					stateData.parkPhoneNumber = "";
				}
			}
			// Ends the repeating baby reminder that runMainLoop reposts every 30 seconds while
			// snoozeOn is set.
			if (intent.getAction().equals("fenronor.pd.service.BABY_NOTIFICATION_PRESSED"))
			{
				stateData.snoozeOn = false;
			}
		}
		if ((debugLog & 0) > 0)
		{
			Log.i("PDTest", getClass().getName() + " onStartCommand isBoot: " + isBoot + " isSpeedCamAlertSet: " + stateData.speedCamAlertSet);
		}
		// Asks the system to recreate the service after it is killed, which is why a null intent
		// is handled above.
		return START_STICKY;
	}

	/**
	 * Guarded by the enableSoundLog bit. When the guard passes, it plays the sample mapped to the
	 * key at the current music-stream volume, with priority 1, no loop and normal rate.
	 */
	public static void playSound(int soundId)
	{
		if ((enableSoundLog & 0) > 0)
		{
			int volume = ((AudioManager) instance.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
			soundPool.play(soundIds.get(soundId).intValue(), volume, volume, 1, 0, 1.0f);
		}
	}

	public static void playDrivingSound()
	{
		// Key 10 is loaded in both branches of onCreate's sound setup, so this lookup finds a
		// sample whichever set was loaded.
		int volume = ((AudioManager) instance.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
		soundPool.play(soundIds.get(10).intValue(), volume, volume, 1, 0, 1.0f);
	}

	@Override
	public void onCreate()
	{
		serviceRunning = true;
		PackageManager packageManager = getApplication().getPackageManager();
		PackageInfo info = null;
		// sensors and clientBinder are constructed before instance is assigned, so their
		// constructors receive the service directly rather than through the static field.
		sensors = new SensorListeners(this);
		clientBinder = new ClientBinder(this);
		instance = this;
		new AccuracyBars(instance);
		try
		{
			info = packageManager.getPackageInfo(getPackageName(), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
			exceptionCount++;
			lastExceptionMessage = "NameNotFoundException";
		}
		if (info != null)
		{
			versionName = info.versionName;
		}
		MobilityService service = instance;
		// AppSettings is a process-wide singleton. It is created only when missing, so a service
		// recreated in the same process reuses the loaded settings.
		if (AppSettings.instance == null)
		{
			AppSettings.instance = new AppSettings(service);
		}
		appSettings = AppSettings.instance;
		// Reads this class's @ServiceConfig annotation and hands it to the crash reporter before
		// super.onCreate runs.
		ServiceConfig annotation = getClass().getAnnotation(ServiceConfig.class);
		CrashReporter.init(getApplication(), annotation);
		serviceStartTime = System.currentTimeMillis();
		super.onCreate();
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " onCreate enter");
		alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		bluetoothTimes = new HashMap<>();
		drivingBluetoothTimes = new HashMap<>();
		// stateData starts with its constructor defaults. Many fields are then reset explicitly
		// and finally overwritten with values loaded from the properties below.
		stateData = new StateData(this);
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " LoggerDeviceId entry");

		// device id is derived from the android id, the IMEI and the SIM serial
		TelephonyManager manager = null;
		// Devices without telephony may return no TelephonyManager, in which case both ids stay
		// empty.
		if (getSystemService(Context.TELEPHONY_SERVICE) != null)
		{
			manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		String deviceId;
		String simSerial;
		if (manager != null)
		{
			// String concatenation turns a null result into the text "null", so hashCode below is
			// never called on a null reference.
			deviceId = "" + manager.getDeviceId();
			simSerial = "" + manager.getSimSerialNumber();
		}
		else
		{
			deviceId = "";
			simSerial = "";
		}
		String androidId = "" + Settings.Secure.getString(getContentResolver(), "android_id");
		// Packs a per-device UUID: the high 64 bits come from the android id hash, and the low 64
		// bits put the device id hash above the SIM serial hash. It stays the same across restarts
		// as long as those three inputs do.
		String deviceUuid = new UUID(androidId.hashCode(), (long) deviceId.hashCode() << 32 | simSerial.hashCode()).toString();
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " LoggerDeviceId exit");

		logger = new DataLogger(this);
		// The reporter is built with this UUID and the version tag from getLogFileTag.
		parkingReporter = new ParkingReporter(deviceUuid, logger.getLogFileTag(), 0, 0, this);
		trafficReports = new ArrayList<>();
		// Time baselines use elapsedRealtime, which keeps counting in deep sleep and ignores
		// wall-clock changes, so the 30 second save and 5 second status intervals measure real
		// elapsed time.
		stateData.lastSaveTime = SystemClock.elapsedRealtime();
		stateData.gpsOffTime = 0L;
		stateData.lastStatusTime = SystemClock.elapsedRealtime();
		lastLocationTime = SystemClock.elapsedRealtime();
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " initStateVariables entry");
		// keepAliveSent starts true, so no keep-alive goes out until a pass outside the noon hour
		// has cleared it. A service started during the noon hour sends none that day.
		stateData.keepAliveSent = true;
		// -1 marks accelerometer axes without a reading yet.
		stateData.accX = -1.0f;
		stateData.batteryVoltage = 0.0f;
		stateData.batteryTemperature = 0.0f;
		stateData.accY = -1.0f;
		stateData.accZ = -1.0f;
		parkingReporter.osVersion = "Android " + Build.VERSION.RELEASE;
		parkingReporter.deviceModel = Build.MANUFACTURER + " " + Build.MODEL;
		stateData.accBackgroundMs = 1L;
		stateData.carBtPresent = -1;
		stateData.sleepMode = false;
		stateData.accMeasureDone = false;
		stateData.accEventCounter = 0;
		stateData.initAccCountTime = 0L;
		stateData.lastDriveStart = 0L;
		stateData.lastBtSeen = 0L;
		stateData.lastCarSeenTime = 0L;
		stateData.batteryLowFlag = true;
		stateData.loopCount = 0L;
		// -1 marks a code or previous value that has not been recorded yet.
		stateData.stateCode = -1;
		stateData.eventSeq = 0;
		sensors.gpsEventCount = 0;
		sensors.gpsActive = false;
		sensors.networkActive = false;
		sensors.sensorRegistered = false;
		sensors.gpsFresh = 0;
		sensors.gpsBearing = 0.0f;
		sensors.gpsAccuracy = 0.0f;
		sensors.gpsAltitude = 0.0;
		stateData.pendingLogMs = 0L;
		stateData.prevNearFlag = -1;
		stateData.prevParkFlag = -1;
		stateData.prevDriving = -1;
		stateData.prevWalking = -1;
		stateData.prevGpsState = -1;
		stateData.prevFlagChanged = false;
		sensors.gpsSampleTime = 0L;
		stateData.lastAlgorithmState = -1;
		stateData.algorithmState = -1;
		stateData.approachFlag = 0;
		sensors.gpsFixed = 0;
		stateData.batteryStatus = 0;
		stateData.batteryLevel = 0.0f;
		stateData.batteryTemperature = 0.0f;
		sensors.gpsRequestTime = -1L;
		sensors.satellitesInFix = 0;
		sensors.currentFixCount = 1;
		sensors.lastFixCount = 1;
		stateData.departArmed = false;
		stateData.departSent = false;
		sensors.carBluetoothConnected = false;
		stateData.restartCounter = 0;
		stateData.flagChanged = false;
		stateData.initialized = false;
		// These speed camera flags and firstRun are reset here only to be replaced by the
		// persisted values loaded below.
		stateData.speedCamAlertSet = false;
		stateData.speedCamAlertSetOnBoot = false;
		stateData.speedCamNotificationOn = false;
		stateData.firstRun = true;
		if ((debugLog & 0) > 0) Log.i("SpeedCameraDebug", "initStateVars mStateData.firstRun =" + stateData.firstRun);

		// restore the persisted state variables
		appSettings.load(instance);
		stateData.algorithmState = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsAlgorithmState", Integer.toString(0)));
		stateData.lastAlgorithmState = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsLastAlgorithmState", Integer.toString(0)));
		// Coordinates round-trip through float strings, matching how saveState writes them.
		stateData.parkingLat = Float.valueOf(appSettings.properties.getProperty("dataStateVarsParkingSpotLat", Float.toString(-1000.0f))).floatValue();
		stateData.parkingLng = Float.valueOf(appSettings.properties.getProperty("dataStateVarsParkingSpotLong", Float.toString(-1000.0f))).floatValue();
		stateData.totalOnTime = Long.valueOf(appSettings.properties.getProperty("dataStateVarsTotalOnTime", Long.toString(0L)));
		stateData.totalGpsTime = Long.valueOf(appSettings.properties.getProperty("dataStateVarsTotalGpsTime", Long.toString(0L)));
		stateData.parkingTime = Long.valueOf(appSettings.properties.getProperty("dataStateVarsParkingTime", Long.toString(0L)));
		stateData.parkingStored = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsParkingStored", Integer.toString(0)));
		stateData.maxDistanceFromCar = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsMaxDistanceFromCar", Integer.toString(0)));
		stateData.walkingDetected = Boolean.valueOf(appSettings.properties.getProperty("dataStateVarsWalkingWasDetected", Boolean.toString(false)));
		stateData.approachReportedCtr = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsApproachingReportedCtr", Integer.toString(0)));
		stateData.lastKnownDistance = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsLastKnownDistanceFromCar", Integer.toString(0)));
		stateData.minimalDistance = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsMinimalDistanceFromCar", Integer.toString(0)));
		stateData.timerSinceApproach = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsTimerSinceApproach", Integer.toString(0)));
		stateData.reportInterval = Long.valueOf(appSettings.properties.getProperty("mReportInterval", Long.toString(0L)));
		stateData.chargerReportInterval = Long.valueOf(appSettings.properties.getProperty("mChargerReportInterval", Long.toString(0L)));
		stateData.reportPeriod = Long.valueOf(appSettings.properties.getProperty("mReportPeriod", Long.toString(0L)));
		stateData.reportSampleTime = Long.valueOf(appSettings.properties.getProperty("mReportSampleTime", Long.toString(0L)));
		stateData.reportMinInterval = Long.valueOf(appSettings.properties.getProperty("mReportMinInterval", Long.toString(0L)));
		stateData.restartCounter = Integer.valueOf(appSettings.properties.getProperty("mRestartCounter", Integer.toString(0)));
		parkCount = Integer.valueOf(appSettings.properties.getProperty("mParks", Integer.toString(0)));
		lastMaybeParkedTime = Long.valueOf(appSettings.properties.getProperty("mLastMaybeParked", Long.toString(0L)));
		lastParkAppBytes = Long.valueOf(appSettings.properties.getProperty("mLastParkAppBytes", Long.toString(0L)));
		parkAppUsedCount = Integer.valueOf(appSettings.properties.getProperty("mParkAppUsed", Integer.toString(0)));
		lastAppParkTime = Long.valueOf(appSettings.properties.getProperty("mLastAppPark", Long.toString(0L)));
		stateData.carBtPresent = Integer.valueOf(appSettings.properties.getProperty("mCarBlueToothPresents", Integer.toString(0)));
		stateData.accEventCounter = Integer.valueOf(appSettings.properties.getProperty("mAccEventCounter", Integer.toString(0)));
		stateData.initAccCountTime = Long.valueOf(appSettings.properties.getProperty("mInitAccCountTime", Long.toString(0L)));
		stateData.sleepMode = Boolean.valueOf(appSettings.properties.getProperty("mIsSleepMode", Boolean.toString(false)));
		stateData.accMeasureDone = Boolean.valueOf(appSettings.properties.getProperty("mAccMeasureDone", Boolean.toString(false)));
		stateData.speedCamAlertSet = Boolean.valueOf(appSettings.properties.getProperty("speedCamAlertSet", Boolean.toString(false)));
		stateData.speedCamNotificationOn = Boolean.valueOf(appSettings.properties.getProperty("isSpeedCamNotificationOn", Boolean.toString(false)));
		stateData.speedCamAlertSetOnBoot = Boolean.valueOf(appSettings.properties.getProperty("speedCamAlertSetOnBoot", Boolean.toString(false)));
		// Missing string properties are replaced with defaults. The camera file and sound defaults
		// match the ones in StateData's constructor.
		stateData.speedCamFileName = appSettings.properties.getProperty("speedcamFileName") == null ? "speed_cameras.cmp"
				: appSettings.properties.getProperty("speedcamFileName");
		stateData.speedCamAlertOver = Boolean.valueOf(appSettings.properties.getProperty("isSpeedCamAlertOver", Boolean.toString(false)));
		stateData.speedCamSound = appSettings.properties.getProperty("SpeedCameraSound") == null ? "hebrew"
				: appSettings.properties.getProperty("SpeedCameraSound");
		stateData.appParkNotification = Boolean.valueOf(appSettings.properties.getProperty("AppParkNotification", Boolean.toString(false)));
		stateData.phoneParkNotification = Boolean.valueOf(appSettings.properties.getProperty("PhoneParkNotification", Boolean.toString(false)));
		stateData.showDepartNotification = Boolean.valueOf(appSettings.properties.getProperty("ShowDepartNotification", Boolean.toString(false)));
		stateData.showParkingNotification = Boolean.valueOf(appSettings.properties.getProperty("ShowParkingNotification", Boolean.toString(false)));
		stateData.showBabyNotification = Boolean.valueOf(appSettings.properties.getProperty("ShowBabyNotification", Boolean.toString(false)));
		stateData.snoozeBabyNotification = Boolean.valueOf(appSettings.properties.getProperty("SnoozeBabyNotification", Boolean.toString(false)));
		stateData.babyAlertStart = Integer.valueOf(appSettings.properties.getProperty("BabyAlertStart", Integer.toString(6)));
		stateData.babyAlertEnd = Integer.valueOf(appSettings.properties.getProperty("BabyAlertEnd", Integer.toString(10)));
		stateData.snoozeOn = Boolean.valueOf(appSettings.properties.getProperty("isSnoozeOn", Boolean.toString(false)));
		stateData.lastBabyAlert = Long.valueOf(appSettings.properties.getProperty("LastBabyAlert", Long.toString(0L)));
		stateData.parkServiceActive = Boolean.valueOf(appSettings.properties.getProperty("ParkServiceActive", Boolean.toString(false)));
		// The key is spelled ParkSrviceByIntent here and in saveState. Both spellings must stay
		// identical for the value to survive a restart.
		stateData.parkServiceByIntent = Boolean.valueOf(appSettings.properties.getProperty("ParkSrviceByIntent", Boolean.toString(false)));
		stateData.parkPhoneNumber = appSettings.properties.getProperty("ParkPhoneNumber") == null ? ""
				: appSettings.properties.getProperty("ParkPhoneNumber");
		stateData.parkAppName = appSettings.properties.getProperty("ParkAppName") == null ? ""
				: appSettings.properties.getProperty("ParkAppName");
		stateData.launchWazeOnBt = Boolean.valueOf(appSettings.properties.getProperty("launchWazeOnBt", Boolean.toString(false)));
		stateData.launchSygicOnBt = Boolean.valueOf(appSettings.properties.getProperty("launchSygicOnBt", Boolean.toString(false)));
		stateData.launchTelmapOnBt = Boolean.valueOf(appSettings.properties.getProperty("launchTelmapOnBt", Boolean.toString(false)));
		stateData.launchNdriveOnBt = Boolean.valueOf(appSettings.properties.getProperty("launchNdriveOnBt", Boolean.toString(false)));
		stateData.launchGoogleOnBt = Boolean.valueOf(appSettings.properties.getProperty("launchGoogleOnBt", Boolean.toString(false)));
		stateData.navigatorWasLaunched = Boolean.valueOf(appSettings.properties.getProperty("navigatorWasLaunched", Boolean.toString(false)));
		stateData.lastCarBluetooth = appSettings.properties.getProperty("mLastCarBt") == null ? ""
				: appSettings.properties.getProperty("mLastCarBt");
		stateData.clientVersion = appSettings.properties.getProperty("mClientVersion") == null ? ""
				: appSettings.properties.getProperty("mClientVersion");
		// When a car device was remembered, both Bluetooth maps receive the same one-element array
		// holding 1. Its driving share therefore reads 100 percent, and isCarBluetooth recognises
		// it as the car right after a restart.
		if (stateData.lastCarBluetooth.length() > 0)
		{
			long[] counter = {1L};
			drivingBluetoothTimes.put(stateData.lastCarBluetooth, counter);
			bluetoothTimes.put(stateData.lastCarBluetooth, counter);
		}
		stateData.firstRun = Boolean.valueOf(appSettings.properties.getProperty("firstRun", Boolean.toString(true)));
		if ((debugLog & 0) > 0) Log.i("SpeedCameraDebug", "loadStateVars mStateData.firstRun =" + stateData.firstRun);
		if ((debugLog & 0) > 0) Log.i("PDTest", getClass().getName() + " load state variables isSpeedCamAlertSet: " + stateData.speedCamAlertSet);
		// Counts service starts. The count is saved with the other state and shown in the status
		// report.
		stateData.restartCounter++;
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " initStateVariables exit");

		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " initListeners enter");
		// Listener and receiver objects are only constructed here. They are attached to the system
		// further down, after the detector state has been restored.
		sensors.btConnectReceiver = new BluetoothDeviceReceiver(this);
		sensors.btReceiver = new BluetoothReceiver(this);
		sensors.batteryReceiver = new BatteryReceiver(this);
		sensors.screenReceiver = new ScreenStateReceiver(this);
		sensors.wifiReceiver = new WifiStateReceiver(this);
		sensors.accelListener = new AccelerometerListener(this);
		sensors.gpsListener = new GpsLocationListener(this);
		sensors.cellListener = new CellLocationListener(this);
		sensors.gpsSatListener = new GpsSatelliteListener(this);
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " initListeners exit");
		if ((enableAlgorithmLog & 0) > 0)
		{
			initLogFiles();
		}

		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " initAlgorithmServices enter");
		// Resets the driving detector. windowSize 5 sizes the buffers below as 5 * 15 = 75 step
		// samples and 5 * 20 = 100 entries each for drive votes and shakes, and the three axis
		// histories hold 16 samples each.
		drivingDetector.windowSize = 5;
		drivingDetector.stepSum = 0.0;
		drivingDetector.spikeState = 0;
		drivingDetector.baseline = 200.0;
		drivingDetector.moving = 0;
		drivingDetector.swingDirection = 1;
		drivingDetector.average = 0.0;
		drivingDetector.valley = 0.0;
		drivingDetector.walking = 0;
		drivingDetector.sampleIndex = 0;
		drivingDetector.bufferIndex = 0;
		drivingDetector.index = 0;
		drivingDetector.peak = 0.0;
		drivingDetector.drivingCount = 0;
		drivingDetector.shakeCount = 0;
		drivingDetector.lastAccel = 0.0;
		drivingDetector.stepCount = 0;
		drivingDetector.stepBuffer = new double[drivingDetector.windowSize * 15];
		drivingDetector.driveVotes = new int[drivingDetector.windowSize * 20];
		drivingDetector.shakeBuffer = new int[drivingDetector.windowSize * 20];
		Arrays.fill(drivingDetector.stepBuffer, 0.0);
		Arrays.fill(drivingDetector.driveVotes, 0);
		Arrays.fill(drivingDetector.shakeBuffer, 0);
		drivingDetector.xHistory = new double[16];
		drivingDetector.yHistory = new double[16];
		drivingDetector.zHistory = new double[16];
		Arrays.fill(drivingDetector.xHistory, 0.0);
		Arrays.fill(drivingDetector.yHistory, 0.0);
		Arrays.fill(drivingDetector.zHistory, 0.0);
		DrivingDetector.jerky = false;
		startTimer1Second();
		parkingAlgorithm.approachFlag = 0;
		parkingAlgorithm.approachCounter = 0;
		parkingAlgorithm.parkedFlag = 0;
		parkingAlgorithm.parkedAccuracy = 0;
		parkingAlgorithm.gpsCountdown = 0;
		parkingAlgorithm.idleCount = 0;
		parkingAlgorithm.lastLocation = new GeoPoint(0.0, 0.0);
		parkingAlgorithm.anchorLocation = new GeoPoint(0.0, 0.0);
		parkingAlgorithm.networkLocation = new GeoPoint(0.0, 0.0);
		parkingAlgorithm.maybePosition = new GeoPoint(0.0, 0.0);
		parkingAlgorithm.approachLocation = new GeoPoint(0.0, 0.0);
		parkingAlgorithm.movingCount = 0;
		parkingAlgorithm.driveScore = 0;
		parkingAlgorithm.currentDistance = -1.0;
		parkingAlgorithm.previousDistance = -1.0;
		parkingAlgorithm.speedDrop = 0.0;
		parkingAlgorithm.sampleCount = 0;
		parkingAlgorithm.distanceToCar = 10000.0;
		parkingAlgorithm.approachCount = 0;
		parkingAlgorithm.maybeParked = false;
		parkingAlgorithm.approachReason = -1;
		parkingAlgorithm.networkActive = false;

		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " loadAlgoState entry");
		// The properties are loaded a second time to restore the parking detector. Missing keys
		// default to -1000 here, unlike the 0 defaults used for stateData above, so after a fresh
		// install the detector's parkedFlag, roundedDistance and approachCooldown start at -1000.
		appSettings.load(instance);
		int algorithmState = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsAlgorithmState", Integer.toString(0)));
		int lastAlgorithmState = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsLastAlgorithmState", Integer.toString(0)));
		float parkingLat = Float.valueOf(appSettings.properties.getProperty("dataStateVarsParkingSpotLat", Float.toString(-1000.0f)));
		float parkingLng = Float.valueOf(appSettings.properties.getProperty("dataStateVarsParkingSpotLong", Float.toString(-1000.0f)));
		int parkingStored = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsParkingStored", Integer.toString(-1000)));
		long parkingTime = Long.valueOf(appSettings.properties.getProperty("dataStateVarsParkingTime", Long.toString(-1000L)));
		int maxDistanceFromCar = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsMaxDistanceFromCar", Integer.toString(-1000)));
		boolean walkingWasDetected = Boolean.valueOf(appSettings.properties.getProperty("dataStateVarsWalkingWasDetected", Boolean.toString(false)));
		int lastKnownDistance = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsLastKnownDistanceFromCar", Integer.toString(-1000)));
		int timerSinceApproach = Integer.valueOf(appSettings.properties.getProperty("dataStateVarsTimerSinceApproach", Integer.toString(-1000)));
		parkingAlgorithm.state = algorithmState;
		parkingAlgorithm.lastState = lastAlgorithmState;
		parkingAlgorithm.carLocation = new GeoPoint(parkingLat, parkingLng);
		parkingAlgorithm.sumLat = parkingLat;
		parkingAlgorithm.sumLng = parkingLng;
		// The sums are seeded with the stored car position at a weight of 1. elapsedTime starts at
		// 1, and runMainLoop divides GPS ticks by it.
		parkingAlgorithm.sampleWeight = 1.0;
		parkingAlgorithm.elapsedTime = 1L;
		parkingAlgorithm.gpsTicks = 0L;
		parkingAlgorithm.parkedFlag = parkingStored;
		// parkingTime is saved in seconds, so the state start is rebuilt by subtracting it from
		// now: a saved 600 puts the start ten minutes in the past.
		parkingAlgorithm.stateElapsed = parkingTime;
		parkingAlgorithm.stateStartTime = System.currentTimeMillis() - parkingTime * 1000L;
		parkingAlgorithm.maybeParked = walkingWasDetected;
		parkingAlgorithm.roundedDistance = lastKnownDistance;
		parkingAlgorithm.approachCooldown = timerSinceApproach;
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " loadAlgoState exit");

		sensors.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The battery and screen receivers are registered on the service context, while Wi-Fi and
		// Bluetooth go on the application context. onDestroy unregisters each one on the same
		// context it was registered on.
		registerReceiver(sensors.batteryReceiver, new IntentFilter("android.intent.action.BATTERY_CHANGED"));
		// screenReceiver is registered twice, once for each action. The single unregisterReceiver
		// call in onDestroy removes both registrations.
		registerReceiver(sensors.screenReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
		getApplicationContext().registerReceiver(sensors.wifiReceiver, new IntentFilter("android.net.wifi.STATE_CHANGE"));
		registerReceiver(sensors.screenReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"));
		getApplicationContext().registerReceiver(sensors.btConnectReceiver, new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
		getApplicationContext().registerReceiver(sensors.btReceiver, new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));
		sensors.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
		{
			// registerListener returns false when the sensor cannot be attached. sensorRegistered
			// then stays false, and onDestroy skips unregistering.
			if (!sensors.sensorManager.registerListener(sensors.accelListener, accelerometer, SensorManager.SENSOR_DELAY_NORMAL))
			{
				if ((debugLog & 0) > 0) Log.e("MobilityPD", getClass().getName() + " Accelerometer sensor set failed, sensor " + accelerometer);
			}
			else
			{
				sensors.sensorRegistered = true;
			}
		}
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " initAlgorithmServices exit");

		// Loads either all twelve sounds under keys 1 to 12 on a 13-stream pool, or only key 10 on
		// a 3-stream pool. Key 10 is present in both cases.
		if ((enableSoundLog & 0) > 0)
		{
			soundPool = new SoundPool(soundPoolStreams, AudioManager.STREAM_MUSIC, 100);
			soundIds = new HashMap<>();
			soundIds.put(1, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "speed_off"), 1));
			soundIds.put(2, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "speed_on"), 1));
			soundIds.put(3, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "car_exit"), 1));
			soundIds.put(4, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "gps_error"), 1));
			soundIds.put(5, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "dingding"), 1));
			soundIds.put(6, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "snooze"), 1));
			soundIds.put(7, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "start_sleep_mode"), 1));
			soundIds.put(8, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "stop_sleep_mode"), 1));
			soundIds.put(9, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "lock_beep"), 1));
			soundIds.put(10, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "driving"), 1));
			soundIds.put(11, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "zip_hit"), 1));
			soundIds.put(12, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "radar_sound_cont"), 1));
		}
		else
		{
			soundPoolStreams = 3;
			soundPool = new SoundPool(soundPoolStreams, AudioManager.STREAM_MUSIC, 100);
			soundIds = new HashMap<>();
			soundIds.put(10, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "driving"), 1));
		}
		// serviceRunnable first runs one second after onCreate, on the static handler's looper.
		handler.postDelayed(serviceRunnable, 1000L);
		// The Version entry uses the same tag the reporter was built with.
		statusReport.properties.setProperty("Version", logger.getLogFileTag());
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " onCreate exit");
		directoryResolver = new DirectoryResolver();

		// map the sticky battery status to the internal charger state
		int status = instance.getApplicationContext()
				.registerReceiver(null, new IntentFilter("android.intent.action.BATTERY_CHANGED"))
				.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
		// Registering a null receiver for the sticky BATTERY_CHANGED broadcast returns its last
		// intent without subscribing. The mapping is charging 0, discharging 1, not charging 2,
		// full 3 and anything else 4; code elsewhere treats 0 and 3 as on charger.
		if (status == BatteryManager.BATTERY_STATUS_CHARGING)
		{
			stateData.batteryStatus = 0;
		}
		else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
		{
			stateData.batteryStatus = 1;
		}
		else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
		{
			stateData.batteryStatus = 2;
		}
		else if (status == BatteryManager.BATTERY_STATUS_FULL)
		{
			stateData.batteryStatus = 3;
		}
		else
		{
			stateData.batteryStatus = 4;
		}
		// A saved active alert restarts the speed camera feature with the saved camera file,
		// passing true for firstRun.
		if (stateData.speedCamAlertSet)
		{
			startSpeedCam(this, true, stateData.speedCamFileName);
		}
		if ((enableVerboseLog & 0) > 0)
		{
			worker = new BackgroundWorker();
			(workerThread = new Thread(worker)).start();
		}
	}

	/**
	 * Schedules the repeating 1 second tick. All four timer methods use request code 1234567 and
	 * an equal intent, so the cancelTimer call removes whichever alarm is active and only one
	 * period runs at a time.
	 */
	public static void startTimer1Second()
	{
		timerIntervalSeconds = 1;
		cancelTimer();
		Calendar now = Calendar.getInstance();
		Intent intent = new Intent(instance, AlarmReceiver.class);
		// PendingIntent.getBroadcast with the same request code and an equal intent returns the
		// existing PendingIntent, which is what lets cancelTimer and the next startTimer call
		// match it.
		PendingIntent broadcast = PendingIntent.getBroadcast(instance, 1234567, intent, 0);
		// The first trigger is the next whole multiple of the period: when now ends in 5300 ms,
		// (now + 1000) / 1000 * 1000 ends in 6000, 700 ms later. RTC_WAKEUP wakes the device for
		// each tick.
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (now.getTimeInMillis() + 1000L) / 1000L * 1000L, 1000L, broadcast);
	}

	/**
	 * Same as the 1 second timer with a 15 second period. Example: now = 1,000,007,500 gives
	 * (1,000,022,500 / 15000) * 15000 = 1,000,020,000, the next 15 second boundary, 12.5 seconds
	 * away.
	 */
	public static void startTimer15Seconds()
	{
		timerIntervalSeconds = 15;
		cancelTimer();
		Calendar now = Calendar.getInstance();
		Intent intent = new Intent(instance, AlarmReceiver.class);
		PendingIntent broadcast = PendingIntent.getBroadcast(instance, 1234567, intent, 0);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (now.getTimeInMillis() + 15000L) / 15000L * 15000L, 15000L, broadcast);
	}

	/**
	 * Same scheme with a 30 second period: the first tick lands on the next multiple of 30,000 ms
	 * of the epoch clock.
	 */
	public static void startTimer30Seconds()
	{
		timerIntervalSeconds = 30;
		cancelTimer();
		Calendar now = Calendar.getInstance();
		Intent intent = new Intent(instance, AlarmReceiver.class);
		PendingIntent broadcast = PendingIntent.getBroadcast(instance, 1234567, intent, 0);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (now.getTimeInMillis() + 30000L) / 30000L * 30000L, 30000L, broadcast);
	}

	/**
	 * With a 60 second period, the first tick lands on the next whole minute of the epoch clock,
	 * and later ticks follow every minute.
	 */
	public static void startTimer60Seconds()
	{
		timerIntervalSeconds = 60;
		cancelTimer();
		Calendar now = Calendar.getInstance();
		Intent intent = new Intent(instance, AlarmReceiver.class);
		PendingIntent broadcast = PendingIntent.getBroadcast(instance, 1234567, intent, 0);
		alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, (now.getTimeInMillis() + 60000L) / 60000L * 60000L, 60000L, broadcast);
	}

	/**
	 * PendingIntent matching ignores extras and compares action, component and request code.
	 * Rebuilding the same intent with 1234567 therefore finds the alarm set by any of the
	 * startTimer methods.
	 */
	private static void cancelTimer()
	{
		Intent intent = new Intent(instance, AlarmReceiver.class);
		PendingIntent broadcast = PendingIntent.getBroadcast(instance, 1234567, intent, 0);
		alarmManager.cancel(broadcast);
	}

	// Each event gets a task of its own: a shared one could have its type overwritten before its thread reads it.
	public static void sendEventLog(String text)
	{
		// Each call starts its own thread and returns without waiting. The directory is resolved
		// from the base context at the moment of the call.
		ServerQueryTask task = new ServerQueryTask(directoryResolver.resolve(instance.getBaseContext()), versionName);
		task.type = text;
		new Thread(task).start();
	}

	@Override
	public void onDestroy()
	{
		// Undoes what onCreate set up: the receivers, the posted runnable, the sound pool, the
		// accelerometer, both location providers and the alarm. serviceRunning is lowered last.
		super.onDestroy();
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " closeService entry");
		unregisterReceiver(sensors.batteryReceiver);
		unregisterReceiver(sensors.screenReceiver);
		getApplicationContext().unregisterReceiver(sensors.wifiReceiver);
		getApplicationContext().unregisterReceiver(sensors.btConnectReceiver);
		getApplicationContext().unregisterReceiver(sensors.btReceiver);
		handler.removeCallbacks(serviceRunnable);
		soundPool.release();
		if (sensors.sensorRegistered)
		{
			sensors.sensorManager.unregisterListener(sensors.accelListener);
			sensors.sensorRegistered = false;
		}
		stopGps();
		stopNetworkLocation();
		cancelTimer();
		if ((debugLog & 0) > 0) Log.i("MobilityPD", getClass().getName() + " closeService exit");
		serviceRunning = false;
	}

	@Override
	public void onRebind(Intent intent)
	{
		super.onRebind(intent);
	}

	public static void initLogFiles()
	{
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " initLogFiles enter");
		// Resolves the external-storage log folder, creates it when missing and opens three
		// writers named from the current time. If storage is not mounted, logDirectory stays null
		// and no writer is opened.
		logger.resolveLogDirectory();
		if (logger.logDirectory != null)
		{
			File directory = new File(logger.logDirectory);
			if (!directory.exists() || !directory.isDirectory())
			{
				new File(logger.logDirectory).mkdirs();
			}
			createLogFileNames();
			try
			{
				// The writers open in order. A FileWriter failure is counted in exceptionCount,
				// and any writer after the failing one stays null.
				logger.logWriter = new FileWriter(logger.logFileName);
				logger.accLogWriter = new FileWriter(logger.accLogFileName);
				logger.origLogWriter = new FileWriter(logger.origLogFileName);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				exceptionCount++;
				lastExceptionMessage = "new FileWriter";
			}
		}
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " initLogFiles exit");
	}

	private static void createLogFileNames()
	{
		// Calendar.MONTH counts from 0, hence the +1 below.
		Calendar now = Calendar.getInstance();
		int day = now.get(Calendar.DAY_OF_MONTH);
		int month = now.get(Calendar.MONTH) + 1;
		int year = now.get(Calendar.YEAR);
		int hour = now.get(Calendar.HOUR_OF_DAY);
		int minute = now.get(Calendar.MINUTE);
		// Parts below 10 get a leading zero, so month 3 becomes 03 and minute 5 becomes 05. The
		// names follow log + year_MM_dd_HHmm, and the fast accelerometer and orientation logs add
		// _fast_acc and _fast_orig.
		String monthStr = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);
		String dayStr = day < 10 ? "0" + String.valueOf(day) : String.valueOf(day);
		String hourStr = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
		String minuteStr = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);
		logTimestamp = String.valueOf(year) + "_" + monthStr + "_" + dayStr;
		logTimestamp = logTimestamp + "_" + hourStr + minuteStr;
		logger.logFileName = logger.logDirectory + "" + "log" + logTimestamp;
		logger.accLogFileName = logger.logDirectory + "" + "log" + logTimestamp + "_fast_acc";
		logger.origLogFileName = logger.logDirectory + "" + "log" + logTimestamp + "_fast_orig";
	}

	private static void startGps()
	{
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " activateGPS enter");
		// Network updates stop first, and startNetworkLocation declines to request while gpsActive
		// is set, so the two providers are not requested together.
		stopNetworkLocation();
		if (!sensors.gpsActive)
		{
			if (hasProvider(LocationManager.GPS_PROVIDER))
			{
				// A zero interval and zero distance ask for every fix the provider produces.
				sensors.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, sensors.gpsListener);
				sensors.locationManager.addGpsStatusListener(sensors.gpsSatListener);
			}
			// gpsActive is set even when the device has no GPS provider, so no new request is made
			// until stopGps clears it. gpsRequestTime is the start point for the fix time shown by
			// runMainLoop.
			sensors.gpsActive = true;
			sensors.gpsFixed = 0;
			sensors.gpsRequestTime = SystemClock.elapsedRealtime();
		}
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " activateGPS exit");
	}

	private static Boolean hasProvider(String provider)
	{
		// Walks getAllProviders and compares each provider's name with the one asked for. It
		// returns false for an empty list or when no name matches.
		Iterator<String> iterator = sensors.locationManager.getAllProviders().iterator();
		String name;
		do
		{
			if (!iterator.hasNext())
			{
				return false;
			}
			name = iterator.next();
		}
		while (!sensors.locationManager.getProvider(name).getName().equals(provider));
		return true;
	}

	private static void stopGps()
	{
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " stopGPS enter");
		// Acts only while gpsActive is set, so repeated calls do nothing more.
		if (sensors.gpsActive)
		{
			sensors.locationManager.removeUpdates(sensors.gpsListener);
			sensors.locationManager.removeGpsStatusListener(sensors.gpsSatListener);
			sensors.gpsActive = false;
		}
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " stopGPS exit");
	}

	private static void startNetworkLocation()
	{
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " activateNetLocation enter");
		// Requests network updates only when neither provider is active, yet sets networkActive
		// whenever the provider exists. With GPS on, network is recorded as active without a
		// request, and the next stopNetworkLocation calls removeUpdates for it.
		if (hasProvider(LocationManager.NETWORK_PROVIDER))
		{
			if (!sensors.networkActive && !sensors.gpsActive)
			{
				sensors.locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, sensors.cellListener);
			}
			sensors.networkActive = true;
		}
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " activateNetLocation exit");
	}

	private static void stopNetworkLocation()
	{
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " stopNetLocation enter");
		if (sensors.networkActive)
		{
			sensors.locationManager.removeUpdates(sensors.cellListener);
			sensors.networkActive = false;
		}
		if ((debugLog & 0) > 0) Log.i("MobilityPD", instance.getClass().getName() + " stopNetLocation exit");
	}

	// A bluetooth device counts as the car when at least half of its connected time was spent driving
	public static boolean isCarBluetooth(MobilityService ms, String address)
	{
		// The status text shows at most the first four characters of the address.
		int length = address.length();
		if (length > 0)
		{
			if (length > 4)
			{
				length = 4;
			}
			if (ms.bluetoothTimes.containsKey(address))
			{
				long[] known = ms.bluetoothTimes.get(address);
				long[] seen = {0L};
				if (ms.drivingBluetoothTimes.containsKey(address))
				{
					seen = ms.drivingBluetoothTimes.get(address);
				}
				int percent = 0;
				if (known[0] > 0L && seen[0] > 0L)
				{
					// Example: 40 units connected, 25 of them while driving, gives 25 * 100 / 40 =
					// 62 percent, so the device counts as the car and becomes lastCarBluetooth. A
					// device never seen while driving stays at 0 percent.
					percent = (int) (seen[0] * 100L / known[0]);
				}
				if (percent >= 50)
				{
					bluetoothStatus = "Car " + percent + " " + address.substring(0, length);
					stateData.lastCarBluetooth = address;
					stateData.carBtPresent = 1;
					return true;
				}
				bluetoothStatus = "Personal " + percent + " " + address.substring(0, length);
			}
			else
			{
				// An address absent from the map only updates the status text and is not treated
				// as the car.
				bluetoothStatus = "Unknown BT " + address.substring(0, length);
			}
		}
		return false;
	}

	public static ArrayList<Messenger> getMessengers()
	{
		return clientBinder.clients;
	}

	private static Location getBestLastLocation()
	{
		Location gpsLocation = null;
		// Reads only last known fixes and never starts a provider. Providers found disabled on the
		// last runMainLoop pass are skipped through gpsEnabled and networkEnabled.
		if (gpsEnabled)
		{
			try
			{
				if (hasProvider(LocationManager.GPS_PROVIDER))
				{
					gpsLocation = sensors.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
			}
			catch (Exception e)
			{
			}
		}

		Location network = null;
		if (networkEnabled)
		{
			try
			{
				if (hasProvider(LocationManager.NETWORK_PROVIDER))
				{
					network = sensors.locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				network = null;
			}
		}

		Location currentLoc = null;
		if (gpsLocation != null)
		{
			currentLoc = gpsLocation;
		}
		// The GPS fix wins unless the network fix is more than 5 minutes newer and lies farther
		// from the GPS fix than its own accuracy radius. Example: GPS at time t and network at t +
		// 6 min, 400 m apart with 100 m accuracy, returns the network fix; at t + 4 min the GPS
		// fix would be kept.
		if (network != null)
		{
			if (gpsLocation == null)
			{
				currentLoc = network;
			}
			else if (network.getTime() > gpsLocation.getTime() + 300000L &&
					ParkingDetector.distanceBetween(
							new GeoPoint(network.getLatitude(), network.getLongitude()),
							new GeoPoint(gpsLocation.getLatitude(), gpsLocation.getLongitude())) > network.getAccuracy())
			{
				currentLoc = network;
			}
		}
		return currentLoc;
	}

	static void showNavigateNotification()
	{
		// Builds a notification that offers navigation to predicted destinations through whichever
		// launch flag is on. It posts only when at least one prediction ends up with a non-empty
		// address text. It runs on DebugPredictionTask's worker thread because the address lookup
		// can block.
		if (stateData.launchTelmapOnBt || stateData.launchWazeOnBt || stateData.launchSygicOnBt ||
		    stateData.launchNdriveOnBt || stateData.launchGoogleOnBt)
		{
			String theTitle = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "navigate_title"));
			NotificationManager notificationManager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
			int iconID = 0;

			// The icon follows a fixed priority over the five launch flags: the first one that is
			// set wins. The destination URI below uses the same order.
			if (stateData.launchTelmapOnBt)
			{
				iconID = getResourceId(instance.getApplicationContext().getPackageName(), "drawable", "telmap");
			}
			else if (stateData.launchWazeOnBt)
			{
				iconID = getResourceId(instance.getApplicationContext().getPackageName(), "drawable", "waze");
			}
			else if (stateData.launchSygicOnBt)
			{
				iconID = getResourceId(instance.getApplicationContext().getPackageName(), "drawable", "sygic");
			}
			else if (stateData.launchNdriveOnBt)
			{
				iconID = getResourceId(instance.getApplicationContext().getPackageName(), "drawable", "ndrive");
			}
			else if (stateData.launchGoogleOnBt)
			{
				iconID = getResourceId(instance.getApplicationContext().getPackageName(), "drawable", "googlenav");
			}

			String tickerStr = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "navigate_ticker"));
			long tickerTime = System.currentTimeMillis();
			Notification theNotification = new Notification(iconID, tickerStr, tickerTime);
			// The sound is the raw snooze resource, addressed as an android.resource URI by its
			// numeric id.
			theNotification.sound = Uri.parse("android.resource://" + instance.getApplicationContext().getPackageName() + "/" + getResourceId(instance.getApplicationContext().getPackageName(), "raw", "snooze"));
			theNotification.flags = Notification.FLAG_AUTO_CANCEL;

			ArrayList<ParkingPrediction> pp = new ArrayList<ParkingPrediction>();

			String notificationSuffix = "DebugPrediction ";
			// The label names which debug action led here. debugPredictionMode is then reset to 0,
			// so the next call starts from the plain label.
			if (debugPredictionMode == 2)
			{
				notificationSuffix = "DebugPrediction (full button) ";
			}
			if (debugPredictionMode == 1)
			{
				notificationSuffix = "DebugPrediction (regular button) ";
			}
			debugPredictionMode = 0;

			String notificationText = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "navigate_body"));

			// in trace mode the last known location stands in for a prediction
			if (pp.size() == 0 && (enableTraceLog & 0) > 0 && stateData.launchSygicOnBt)
			{
				Location locA = getBestLastLocation();
				if (locA != null)
				{
					theTitle = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "navigate_ticker"));
					pp.add(new ParkingPrediction(new GeoPoint(locA.getLatitude(), locA.getLongitude()), -1, -1, false, new Timestamp(System.currentTimeMillis()), ""));
				}
			}

			String destLocation = "";
			String category = "";
			String[] navigationTo = {""};
			String[] navigationCategories = {""};
			String[] navigationAddresses = {""};
			String[] debugStrings = {""};

			if (pp.size() > 0)
			{
				// A partial wake lock and a Wi-Fi lock are taken only around each address lookup
				// and released right after it.
				PowerManager pm = (PowerManager) instance.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "angg_pred");
				WifiManager wifiManager = (WifiManager) instance.getSystemService(Context.WIFI_SERVICE);
				WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");

				navigationTo = new String[pp.size()];
				navigationCategories = new String[pp.size()];
				navigationAddresses = new String[pp.size()];
				String[] latStr = new String[pp.size()];
				String[] lngStr = new String[pp.size()];
				debugStrings = new String[pp.size()];

				for (int n = 0; n < pp.size(); n++)
				{
					latStr[n] = Double.toString(pp.get(n).point.lat);
					lngStr[n] = Double.toString(pp.get(n).point.lng);

					// Coordinates are cut to 9 characters: 32.08530012 becomes 32.085300, and
					// -118.24368 becomes -118.2436.
					if (latStr[n].length() > 9) latStr[n] = latStr[n].substring(0, 9);
					if (lngStr[n].length() > 9) lngStr[n] = lngStr[n].substring(0, 9);

					String loc = pp.get(n).address;
					navigationAddresses[n] = "";

					if (loc == null || loc.length() == 0)
					{
						if (!wl.isHeld()) wl.acquire();
						if (!wifiLock.isHeld()) wifiLock.acquire();

						// Waits up to 90 seconds for a connection before geocoding. Geocoding
						// follows whether or not a connection appeared.
						SensorListeners.isNetworkAvailable(instance);
						loc = StateData.reverseGeocode(instance, pp.get(n).point);

						if (wifiLock.isHeld()) wifiLock.release();
						if (wl.isHeld()) wl.release();

						if (loc == null)
						{
							if ((enableTraceLog & 0) > 0 && stateData.launchSygicOnBt)
							{
								loc = "No address available";
							}
							else
							{
								loc = "";
							}
						}
					}

					if ((enableTraceLog & 0) > 0 && stateData.launchSygicOnBt)
					{
						navigationAddresses[n] = String.format("%d: %d, %s", Integer.valueOf(pp.get(n).type), Integer.valueOf(pp.get(n).grade), loc);
					}
					else
					{
						navigationAddresses[n] = String.format("%s", loc);
					}

					// Each launch flag gets its own URI format, and the last two flags share the
					// google.navigation form with walking mode. One of the forms puts longitude
					// before latitude.
					if (stateData.launchTelmapOnBt)
					{
						destLocation = "telmap://clientapi/" +
								Uri.parse(
										"VERSION=5.0" +
										"|APP_ID=AppName" +
										"|ACTION=NAVIGATE" +
										"|NAVIGATION_MODE=RT_DRIVE" +
										"|LAT=" + latStr[n] +
										"|LON=" + lngStr[n] +
										"|");
						category = "remote.ACTION_REMOTE_COMMAND";
					}
					else if (stateData.launchWazeOnBt)
					{
						destLocation = "waze://?ll=" + latStr[n] + "," + lngStr[n] + "&navigate=yes";
						category = Intent.ACTION_VIEW;
					}
					else if (stateData.launchSygicOnBt)
					{
						destLocation = "http://com.sygic.aura/coordinate|" + lngStr[n] + "|" + latStr[n] + "|drive";
						category = Intent.ACTION_VIEW;
					}
					else if (stateData.launchNdriveOnBt || stateData.launchGoogleOnBt)
					{
						destLocation = "google.navigation:q=" + latStr[n] + "," + lngStr[n] + "&mode=w";
						category = Intent.ACTION_VIEW;
					}

					navigationTo[n] = destLocation;
					navigationCategories[n] = category;

					if ((enableTraceLog & 0) > 0)
					{
						debugStrings[n] = pp.get(n).toString();
					}
					else
					{
						// Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so index 0 of
						// dayOfWeek is padding and index 1 is Sundays. The hour range spans one
						// hour before to three hours after now: at hour 14 the text reads 13:00 -
						// 17:00.
						Calendar calendar = Calendar.getInstance();
						int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
						int currentDay = calendar.get(Calendar.DAY_OF_WEEK);
						String[] dayOfWeek = {"Sundays", "Sundays", "Mondays", "Tuesdays", "Wednesdays", "Thursdays", "Fridays", "Saturdays"};

						if (pp.get(n).type == 1)
						{
							debugStrings[n] = "Popular destination for " + dayOfWeek[currentDay] + " at " + (currentHour - 1) + ":00 - " + (currentHour + 3) + ":00";
						}
						else if (pp.get(n).type == 2)
						{
							debugStrings[n] = "Popular destination for all working days at " + (currentHour - 1) + ":00 - " + (currentHour + 3) + ":00";
						}
						else if (pp.get(n).type == 3)
						{
							debugStrings[n] = "Popular destination for all working days between 06:00 to 12:00 ";
						}
						else if (pp.get(n).type == 4)
						{
							debugStrings[n] = "Popular destination for all working days between 12:00 to 24:00 ";
						}
						else if (pp.get(n).type == 5)
						{
							debugStrings[n] = "Most Popular destination for all working days at any hour";
						}
						else if (pp.get(n).type == 6)
						{
							debugStrings[n] = "Most Popular destination for all working and weekend days at any hour";
						}
					}
				}
			}

			// Two passes: the first counts predictions with a non-empty address, and the second
			// copies only those into compact arrays. Index n in the intent arrays therefore no
			// longer matches index n in pp.
			int nAddressCounter = 0;
			for (int n = 0; n < pp.size(); n++)
			{
				if (navigationAddresses[n].length() > 0)
				{
					nAddressCounter++;
				}
			}

			if (nAddressCounter > 0)
			{
				String[] nt = new String[nAddressCounter];
				String[] ac = new String[nAddressCounter];
				String[] na = new String[nAddressCounter];
				String[] de = new String[nAddressCounter];

				nAddressCounter = 0;

				for (int n = 0; n < pp.size(); n++)
				{
					if (navigationAddresses[n].length() > 0)
					{
						notificationSuffix += navigationAddresses[n] + "; ";
						nt[nAddressCounter] = navigationTo[n];
						ac[nAddressCounter] = navigationCategories[n];
						na[nAddressCounter] = navigationAddresses[n];
						de[nAddressCounter] = debugStrings[n];
						nAddressCounter++;
					}
				}

				// The event log receives the debug label followed by every address shown, each
				// ending in "; ".
				sendEventLog(notificationSuffix);

				Intent ni = new Intent(instance.getApplicationContext(), NavigationChooser.class);
				ni.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				ni.putExtra("commands", nt);
				ni.putExtra("address", na);
				ni.putExtra("actions", ac);
				ni.putExtra("debug", de);
				ni.putExtra("time", System.currentTimeMillis());

				// FLAG_UPDATE_CURRENT replaces the extras of any earlier pending intent for this
				// chooser, so the notification always carries the newest lists.
				PendingIntent pi = PendingIntent.getActivity(instance, 0, ni, PendingIntent.FLAG_UPDATE_CURRENT);
				theNotification.setLatestEventInfo(instance, theTitle, notificationText, pi);

				// Id 3 belongs to this notification, so posting again replaces the previous one.
				notificationManager.notify(3, theNotification);
			}
		}
	}

	// Takes a GPS fix obtained by other apps when the own GPS is not fresh
	private static void updateGpsLocation()
	{
		Location location = null;
		try
		{
			if (hasProvider(LocationManager.GPS_PROVIDER))
			{
				location = sensors.locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			}
		}
		catch (Exception e)
		{
		}
		if (location != null)
		{
			// Fixes with exactly 0 latitude or longitude, or with NaN, are skipped.
			if (location.getLatitude() != 0.0 && location.getLongitude() != 0.0 && !Double.isNaN(location.getLatitude())
					&& !Double.isNaN(location.getLongitude()))
			{
				// First case: a fix newer than the last one seen is adopted, and its arrival time
				// recorded, unless no fix was seen before (lastGpsTime 0). Second case: any valid
				// fix is adopted within 3 seconds of the last adoption, which keeps gpsFresh set
				// while readings keep coming.
				if (sensors.lastGpsTime > 0L && location.getTime() - sensors.lastGpsTime > 0L)
				{
					if ((debugLog & 0) > 0) Log.w("MobilityPD", "got GPS fropm others... " + location.getTime() + "  " + sensors.lastGpsTime);
					sensors.gpsFresh = 1;
					sensors.gpsReceivedAt = SystemClock.elapsedRealtime();
					sensors.gpsLat = location.getLatitude();
					sensors.gpsLng = location.getLongitude();
					sensors.gpsSpeed = location.getSpeed();
					sensors.gpsBearing = 0.0f;
					sensors.gpsAltitude = 0.0;
					sensors.gpsAccuracy = 0.0f;
					if (location.hasBearing())
					{
						sensors.gpsBearing = location.getBearing();
					}
					if (location.hasAltitude())
					{
						sensors.gpsAltitude = location.getAltitude();
					}
					if (location.hasAccuracy())
					{
						sensors.gpsAccuracy = location.getAccuracy();
					}
				}
				else if (sensors.gpsReceivedAt + 3000L > SystemClock.elapsedRealtime())
				{
					sensors.gpsFresh = 1;
					sensors.gpsLat = location.getLatitude();
					sensors.gpsLng = location.getLongitude();
					sensors.gpsSpeed = location.getSpeed();
					sensors.gpsBearing = 0.0f;
					sensors.gpsAltitude = 0.0;
					sensors.gpsAccuracy = 0.0f;
					if (location.hasBearing())
					{
						sensors.gpsBearing = location.getBearing();
					}
					if (location.hasAltitude())
					{
						sensors.gpsAltitude = location.getAltitude();
					}
					if (location.hasAccuracy())
					{
						sensors.gpsAccuracy = location.getAccuracy();
					}
				}
				// Always recorded, so the first call only sets the baseline, and a later, newer
				// fix then takes the first case.
				sensors.lastGpsTime = location.getTime();
			}
			// The status report receives whatever position sensors now hold, even when this fix
			// was not adopted.
			statusReport.setGpsSensor(sensors.gpsLat, sensors.gpsLng, sensors.gpsSpeed);
		}
	}

	private static void updateForegroundParkApp()
	{
		if (stateData.appParkNotification)
		{
			// getRunningTasks lists tasks most recent first, so index 0 is the foreground task.
			// Its base activity is matched against the chosen package name by substring.
			ActivityManager am = (ActivityManager) instance.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
			boolean isSelectedAppResumed = taskInfo.get(0).baseActivity.toString().contains(stateData.parkAppName);

			// A session is counted only after a gap of more than 10 seconds since the app was last
			// seen. Example: on 1 second ticks, five minutes of continuous use counts once, while
			// two uses 30 seconds apart count twice.
			if (isSelectedAppResumed)
			{
				if (lastAppParkTime + 10000L < System.currentTimeMillis())
					parkAppUsedCount++;
				lastAppParkTime = System.currentTimeMillis();
			}
		}
	}

	public static void runMainLoop()
	{
		// One pass of the detection pipeline per ALGORITHM or start intent. The order matters:
		// readings are refreshed, detector counters are read and then decremented, the server
		// reply is applied, and ParkingDetector.update runs. Providers are then switched from its
		// result, events are flagged, state is saved and published, and at most one queued report
		// is sent before driving clears the stored car position.
		if ((debugLog & 0) > 0)
		{
			Log.d("MobilityPD", instance.getClass().getName() + " mainLoop enter");
		}

		resetIfAppMissing();

		// GPS counts as fresh for three seconds after the last sample
		if (SystemClock.elapsedRealtime() - sensors.gpsSampleTime < 3000L)
		{
			sensors.gpsFresh = 1;
		}
		else
		{
			sensors.gpsFresh = 0;
		}

		// Without a fresh fix of its own, a newer fix obtained by other apps may be adopted.
		if (sensors.gpsFresh == 0) updateGpsLocation();

		// gpsEnabled and networkEnabled are recomputed on every pass. They also steer
		// getBestLastLocation and the keep-alive report.
		gpsEnabled = false;
		if (hasProvider(LocationManager.GPS_PROVIDER) && sensors.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			gpsEnabled = true;
		}

		networkEnabled = false;
		if (hasProvider(LocationManager.NETWORK_PROVIDER) && sensors.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
		{
			networkEnabled = true;
		}

		// Publishes the time to first fix once per GPS session, since startGps clears gpsFixed.
		// The division is done in whole seconds before conversion to double, so 4500 ms shows as
		// 4.0.
		if (sensors.gpsFresh == 1 && sensors.gpsFixed == 0)
		{
			double fixTime = (SystemClock.elapsedRealtime() - sensors.gpsRequestTime) / 1000L;
			statusReport.properties.setProperty("FixTime", "Fix time: " + String.valueOf(fixTime));
			sensors.gpsFixed = 1;
		}

		// Detector outputs are counters: a value above 0 reads as the flag being on for this pass.
		// Each counter is then decremented below, so a detection stays visible for as many passes
		// as the detector set.
		int nearFlag = drivingDetector.spikeState > 0 ? 1 : 0;
		int parkFlag = drivingDetector.spikeCountdown > 0 ? 1 : 0;
		int driving = drivingDetector.moving > 0 ? 1 : 0;
		int walking = drivingDetector.walking > 0 ? 1 : 0;
		int walkingCount = drivingDetector.stepCount;
		// The jerky flag is latched into flagChanged and cleared, so each time it is set, one pass
		// consumes it.
		stateData.flagChanged = DrivingDetector.jerky;
		DrivingDetector.jerky = false;

		if (drivingDetector.spikeState > 0) drivingDetector.spikeState--;
		if (drivingDetector.spikeCountdown > 0) drivingDetector.spikeCountdown--;
		if (drivingDetector.walking > 0) drivingDetector.walking--;
		if (drivingDetector.moving > 0) drivingDetector.moving--;

		// check charger state
		boolean charging = false;
		// Battery status 0 (charging) and 3 (full) both count as on charger.
		if (stateData.batteryStatus == 0 || stateData.batteryStatus == 3)
		{
			charging = true;
		}

		updateForegroundParkApp();

		// The reply is taken and cleared in one step, so each server response is applied on a
		// single pass.
		String serverResponse = parkingReporter.serverResponse;
		parkingReporter.serverResponse = null;
		if (serverResponse != null && serverResponse.length() > 0)
		{
			// Expected form Parked_<flag>_<interval>_<distance>. For Parked_1_15_200 the first
			// underscore is at index 6, the flag is substring(7, 8) = 1, the interval is
			// substring(9, 11) = 15 and the distance is the tail after index 11, 200.
			if (serverResponse.startsWith("Parked"))
			{
				int startAt;
				int endAt = serverResponse.indexOf("_");
				if (endAt < serverResponse.length() && endAt > 0)
				{
					startAt = endAt + 1;

					endAt = serverResponse.indexOf("_", startAt);
					if (endAt > startAt - 1 && endAt < serverResponse.length())
					{
						try
						{
							int isParkedByServer = Integer.parseInt(serverResponse.substring(startAt, endAt));

							startAt = endAt + 1;
							endAt = serverResponse.indexOf("_", startAt);

							int nextTimerIntervalSeconds = Integer.parseInt(serverResponse.substring(startAt, endAt));

							int distance = Integer.parseInt(serverResponse.substring(endAt + 1));

							// The reply is accepted only with a flag of 0 or 1, an interval from 1
							// to 59 and a distance from 0 to 999. A flag of 1 turns approach
							// watching on even when no launch flag is set.
							if ((isParkedByServer == 1 || isParkedByServer == 0) && nextTimerIntervalSeconds < 60 && nextTimerIntervalSeconds > 0 && distance < 1000 && distance >= 0)
							{
								parkingAlgorithm.setApproach(isParkedByServer == 1 || stateData.launchWazeOnBt || stateData.launchTelmapOnBt || stateData.launchSygicOnBt
										|| stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
								parkingAlgorithm.setApproachDistance(distance);
							}
						}
						catch (NumberFormatException ne)
						{
							if ((debugLog & 0) > 0) Log.w("MobilityPD", instance.getClass().getName() + "failed while parsing server response - " + ne.toString());
						}
					}
				}
			}
			else if (serverResponse.startsWith("KeepAlive"))
			{
				// Expected form KeepAlive_<a>_<b>_<c>_<d>_<e>. For KeepAlive_60_30_600_10_5, the
				// loop parses 60, 30, 600 and 10 between underscores, stops when no underscore
				// remains, and the tail 5 is parsed after it.
				int startAt;
				int endAt = serverResponse.indexOf("_");
				int n[] = new int[5];

				if (endAt < serverResponse.length() && endAt > 0)
				{
					boolean error = false;
					startAt = endAt + 1;

					endAt = serverResponse.indexOf("_", startAt);
					int nCount = 0;
					while (endAt < serverResponse.length() && endAt > 0)
					{
						try
						{
							n[nCount] = Integer.parseInt(serverResponse.substring(startAt, endAt));
							startAt = endAt + 1;
							endAt = serverResponse.indexOf("_", startAt);
							++nCount;
						}
						catch (NumberFormatException ne)
						{
							error = true;
							if ((debugLog & 0) > 0) Log.w("MobilityPD", instance.getClass().getName() + "failed while parsing server response - " + ne.toString());
							break;
						}

						// At most five fields are kept; any further trailing fields are ignored.
						if (nCount >= n.length) break;
					}

					if (!error && nCount < n.length)
					{
						try
						{
							n[nCount] = Integer.parseInt(serverResponse.substring(startAt));
							nCount++;
						}
						catch (NumberFormatException ne)
						{
							error = true;
							if ((debugLog & 0) > 0) Log.w("MobilityPD", instance.getClass().getName() + "failed while parsing server response - " + ne.toString());
						}
					}

					// Any parse error discards the whole reply. Otherwise fields are assigned in
					// order, so a short reply updates only the leading ones: KeepAlive_60 sets
					// only reportInterval. The values are seconds, as the sampling code below
					// multiplies them by 1000.
					if (!error)
					{
						if (nCount > 0) stateData.reportInterval = n[0];
						if (nCount > 1) stateData.chargerReportInterval = n[1];
						if (nCount > 2) stateData.reportPeriod = n[2];
						if (nCount > 3) stateData.reportSampleTime = n[3];
						if (nCount > 4) stateData.reportMinInterval = n[4];
					}
				}
			}
		}

		parkingAlgorithm.update(charging,
				sensors.carBluetoothConnected, driving, walking, walkingCount,
				sensors.gpsLat, sensors.gpsLng, sensors.gpsSpeed, sensors.gpsFresh, sensors.gpsAccuracy,
				DrivingDetector.drivePosition,
				stateData.flagChanged,
				sensors.netLat, sensors.netLng, sensors.netAccuracy, sensors.netFixTime,
				stateData.cellId, stateData.cellNeighbors, timerIntervalSeconds);

		// States as used below: 1 and 2 count as travel, 1 is also driving, entering 3 fires the
		// baby reminder and PARK command, 4 and 5 count as parked, and 0 clears
		// navigatorWasLaunched.
		boolean travelMode = (parkingAlgorithm.state == 1 || parkingAlgorithm.state == 2);

		boolean speedCamActive = false;
		// Camera checks run only while travelling, with the alert on, on charger and with a
		// controller. The GPS position is used when fresh, otherwise the network position.
		if (travelMode && stateData.speedCamAlertSet && charging && speedCamController != null)
		{
			speedCamActive = true;
		}

		boolean cameraNear = false;
		if (speedCamActive)
		{
			if (sensors.gpsFresh == 1)
			{
				cameraNear = speedCamController.checkLocation(sensors.gpsLng, sensors.gpsLat, sensors.gpsAccuracy);
			}
			else
			{
				cameraNear = speedCamController.checkLocation(sensors.netLng, sensors.netLat, sensors.netAccuracy);
			}

			if ((debugLog & 0) > 0)
			{
				Log.i("SpeedCameraDebug", "Speed camera detection loop");
				if (cameraNear) Log.i("SpeedCameraDebug", "Speed camera near!");
			}

			if (sensors.gpsFresh == 1)
			{
				speedCamController.processSpeedUpdate(instance,
						sensors.gpsLng,
						sensors.gpsLat,
						(int) sensors.gpsSpeed,
						(int) sensors.gpsBearing,
						stateData.speedCamAlertOver);
			}
		}

		// GPS is wanted while the detector's countdown runs, or near a camera while on charger.
		// The two blocks below start or stop it only when the wish and the current state differ.
		boolean probablyEnableGPS = false;
		if (parkingAlgorithm.gpsCountdown > 0) probablyEnableGPS = true;
		if (cameraNear && charging) probablyEnableGPS = true;

		if (probablyEnableGPS && !sensors.gpsActive)
		{
			if ((debugLog & 0) > 0) Log.d("MobilityPD", instance.getClass().getName() + " mainLoop posting to main thread to activate gps");
			startGps();
		}

		if (!probablyEnableGPS && sensors.gpsActive)
		{
			if ((debugLog & 0) > 0) Log.d("MobilityPD", instance.getClass().getName() + " mainLoop posting to main thread to stop gps");
			stopGps();
		}

		// Network updates stop once stateData.parkingTime reaches 1500 s (25 minutes), provided
		// neither the detector nor the camera needs them. Otherwise, while GPS is not wanted, the
		// request is stopped and re-made every 30 seconds.
		if (!parkingAlgorithm.networkActive && !speedCamActive && stateData.parkingTime >= 1500L)
		{
			stopNetworkLocation();
		}
		else if (lastNetLocationTime + 30000L < SystemClock.elapsedRealtime() && !probablyEnableGPS)
		{
			stopNetworkLocation();
			startNetworkLocation();
			lastNetLocationTime = SystemClock.elapsedRealtime();
		}

		stateData.algorithmState = parkingAlgorithm.state;
		stateData.approachFlag = parkingAlgorithm.approachFlag;
		int distanceToCar = (int) parkingAlgorithm.currentDistance;
		int approachCounter = (int) parkingAlgorithm.approachCounter;
		stateData.timerSinceApproach = parkingAlgorithm.approachCooldown;

		statusReport.properties.setProperty("Driving", String.valueOf((long) driving));
		statusReport.properties.setProperty("DrivingCnt", " " + drivingDetector.drivingCount + "  " + (long) parkingAlgorithm.driveScore + " CT=" + parkingAlgorithm.cycleTime + " wf=" + parkingAlgorithm.wifiConnected);
		statusReport.properties.setProperty("Walking", String.valueOf((long) walking));
		statusReport.properties.setProperty("WalkingCnt", String.valueOf((long) drivingDetector.stepCount));
		statusReport.properties.setProperty("Stall", "stall: 0 log: " + logStallCount + " _" + logTimestamp);

		// approach is reported at most three times, and not within three minutes of the previous one
		boolean shouldReportApproach = stateData.approachReportedCtr <= 3
				&& (stateData.lastApproachTime == 0L || System.currentTimeMillis() - stateData.lastApproachTime > 180000L);
		// appr names the approach reason (Approach, Near or Bt). It is appended to the event name
		// when the report is sent at the end of this pass.
		String appr = "";

		// Counter values 0 to 3 let a report through, so up to four approaches can be reported
		// before driving resets the counter to 0. A Bluetooth reason (2) sets it to 4 and blocks
		// the rest at once. A report also needs 180000 ms, three minutes, since the last one.
		if (stateData.approachFlag == 1 && shouldReportApproach && !approachReported)
		{
			approachReported = true;
			stateData.lastApproachTime = System.currentTimeMillis();
			stateData.approachReportedCtr++;
			stateData.departArmed = true;
			playSound(12);
			int approachReason = parkingAlgorithm.approachReason;
			if (approachReason == 0) appr = "Approach";
			if (approachReason == 1) appr = "Near";
			if (approachReason == 2)
			{
				appr = "Bt";
				stateData.approachReportedCtr = 4;
			}
			logger.lastEventText = "Approach" + appr + " Reported, ";
		}

		// Parked states re-arm the depart event, so the next drive reports one departure.
		if (stateData.algorithmState == 4 || stateData.algorithmState == 5)
		{
			stateData.departArmed = true;
			stateData.departSent = false;
		}

		// Driving: the departure is queued once per arming, the approach counter resets, and
		// traffic samples are collected while GPS is fresh.
		if (stateData.algorithmState == 1)
		{
			if (stateData.lastAlgorithmState != 1) playSound(3);
			if (stateData.departArmed && !stateData.departSent && !departPending)
			{
				departPending = true;
				stateData.departSent = true;
				stateData.departArmed = false;
				if (workerThread != null) worker.queueCommand("DEPART");
			}
			drivingNow = true;

			stateData.approachReportedCtr = 0;
			if (sensors.gpsFresh == 1)
			{
				Timestamp ts = new Timestamp(System.currentTimeMillis());
				ParkingReporter.Sample trafficSample = parkingReporter.new Sample();
				// A sample is added when reportSampleTime seconds have passed, with 500 ms of
				// slack: with 10 second sampling on 1 second ticks, the check passes once more
				// than 9500 ms have elapsed. Speed times 3.6 turns m/s into km/h (10 m/s is 36
				// km/h), and coordinates become integer micro-degrees (32.0853 becomes 32085300).
				if (stateData.reportSampleTime > 0L && stateData.lastSampleMs + stateData.reportSampleTime * 1000L < SystemClock.elapsedRealtime() + 500L)
				{
					stateData.lastSampleMs = SystemClock.elapsedRealtime();
					trafficSample.timeMs = SystemClock.elapsedRealtime();
					trafficSample.accuracy = sensors.gpsAccuracy;
					trafficSample.bearing = sensors.gpsBearing;
					trafficSample.speedKmh = sensors.gpsSpeed * 3.6;
					trafficSample.timestamp = ts.toString();
					trafficSample.latE6 = (int) (sensors.gpsLat * 1e6);
					trafficSample.lngE6 = (int) (sensors.gpsLng * 1e6);
					trafficReports.add(trafficSample);
					ParkingReporter.Sample firstSample = (ParkingReporter.Sample) trafficReports.get(0);
					// The oldest sample goes once it is older than reportPeriod seconds minus 1
					// second. Only one sample is removed per added sample, so the list shrinks
					// gradually if the period is lowered.
					if (stateData.reportPeriod > 0L && firstSample.timeMs + stateData.reportPeriod * 1000L < trafficSample.timeMs + 1000L)
					{
						trafficReports.remove(0);
					}
				}
				// On charger the charger interval is used; off charger the regular one. An
				// interval of 0 disables that trigger. A trigger only raises trafficPending, and
				// the send happens in the report chain.
				if (charging && stateData.chargerReportInterval > 0L && stateData.lastReportMs + stateData.chargerReportInterval * 1000L < SystemClock.elapsedRealtime())
				{
					trafficPending = true;
					stateData.lastReportMs = SystemClock.elapsedRealtime();
				}
				else if (stateData.reportInterval > 0L && stateData.lastReportMs + stateData.reportInterval * 1000L < SystemClock.elapsedRealtime())
				{
					trafficPending = true;
					stateData.lastReportMs = SystemClock.elapsedRealtime();
				}
			}
		}

		// Runs every 30 seconds. Saving happens only when the minute differs from the last save,
		// so at most once per clock minute.
		if (stateData.lastSaveTime + 30000L < SystemClock.elapsedRealtime())
		{
			stateData.lastSaveTime = SystemClock.elapsedRealtime();

			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(System.currentTimeMillis());
			int hours = now.get(Calendar.HOUR_OF_DAY);
			int minutes = now.get(Calendar.MINUTE);

			if (lastSavedMinute != minutes)
			{
				if ((debugLog & 0) > 0) Log.i("service:", " saving state vars");
				saveState();
				appSettings.save(instance);
				lastSavedMinute = minutes;
			}
			String hourstr = hours < 10 ? "0" : "";
			String minutestr = minutes < 10 ? "0" : "";

			statusReport.properties.setProperty("TimeText", "Time = " + hourstr + String.valueOf(hours) + ":" + minutestr + String.valueOf(minutes) + " BeforeDrv = ");

			// the keep alive goes out once a day at a random minute of the noon hour
			if (hours != 12)
			{
				// Outside the noon hour the sent flag is cleared and a new minute from 1 to 45 is
				// drawn on every check. The minute used at noon is the last one drawn before it,
				// and the keep-alive goes out on the first check after that minute.
				stateData.keepAliveSent = false;
				Random rnd = new Random();
				stateData.randomMinute = rnd.nextInt(45) + 1;
				if (stateData.randomMinute <= 0) stateData.randomMinute = 1;
				if (stateData.randomMinute > 45) stateData.randomMinute = 45;
			}
			else if (!stateData.keepAliveSent && minutes > stateData.randomMinute)
			{
				sendKeepAlive();
				stateData.keepAliveSent = true;
			}
		}
		stateData.lastKnownDistance = parkingAlgorithm.roundedDistance;

		// elapsedTime 0 is raised to 1 so the division below is defined. Example: 300 GPS ticks
		// out of 1200 gives 25 percent.
		if (parkingAlgorithm.elapsedTime == 0L)
		{
			parkingAlgorithm.elapsedTime = 1L;
		}
		sensors.gpsOnPercent = (int) (parkingAlgorithm.gpsTicks * 100L / parkingAlgorithm.elapsedTime);
		int gpsCountdown = parkingAlgorithm.gpsCountdown;

		// minimalDistance tracks the closest distance seen in states above 3. Driving resets it to
		// 1000 at the end of the pass.
		if (stateData.lastKnownDistance < stateData.minimalDistance && stateData.algorithmState > 3)
		{
			stateData.minimalDistance = stateData.lastKnownDistance;
		}

		stateData.totalOnTime = parkingAlgorithm.elapsedTime;
		stateData.totalGpsTime = parkingAlgorithm.gpsTicks;
		stateData.parkingLat = parkingAlgorithm.carLocation.lat;
		stateData.parkingLng = parkingAlgorithm.carLocation.lng;
		// The depart position copies the car position on every pass, before clearCarLocation at
		// the end of the pass, so a depart report sent in this pass carries the parked position.
		stateData.departLat = parkingAlgorithm.carLocation.lat;
		stateData.departLng = parkingAlgorithm.carLocation.lng;
		stateData.parkedAccuracy = (long) parkingAlgorithm.parkedAccuracy;

		statusReport.setParkingSpotLat(stateData.parkingLat);
		statusReport.setParkingSpotLong(stateData.parkingLng);
		statusReport.setRestartCounter(stateData.restartCounter);

		// An elapsed time of 0 leaves the previous parking time in place.
		if (parkingAlgorithm.getStateElapsed() > 0L)
		{
			stateData.parkingTime = parkingAlgorithm.getStateElapsed();
		}
		statusReport.setParkingTime(stateData.parkingTime);
		statusReport.setParkDist(parkingAlgorithm.getParkedAccuracyValue());
		statusReport.setParkingAccuracy(parkingAlgorithm.getParkedAccuracy());
		statusReport.setState(parkingAlgorithm.getState());
		stateData.parkingStored = parkingAlgorithm.getParkingStored();
		stateData.walkingDetected = parkingAlgorithm.isMaybeParked();

		statusReport.setApproaching("Appr ctr: " + String.valueOf(approachCounter) + " /Bar: A=" + (float) AccuracyBars.accuracyBar
				+ " E=" + (float) AccuracyBars.eventBar
				+ " P=" + (float) AccuracyBars.powerBar);

		statusReport.setGpsTime("GPS On: " + sensors.gpsOnPercent + "% on: "
				+ String.valueOf(gpsCountdown) + " off: "
				+ (int) parkingAlgorithm.getWalkingRemainingMs() / 1000);

		sensors.reportedGpsOnPercent = sensors.gpsOnPercent;

		if (stateData.algorithmState == 4 || stateData.algorithmState == 5)
		{
			// The park is counted and reported once, on the step from state 3 to a parked state.
			// The flags and park samples reset here so the new park starts fresh.
			if (stateData.lastAlgorithmState == 3)
			{
				stateData.navigatorWasLaunched = false;
				stateData.lastApproachTime = 0L;
				stateData.parkLocationA = null;
				stateData.parkLocationB = null;
				if (!parkedReported)
				{
					parkedReported = true;
					playSound(11);
					logger.lastEventText = "Parked Reported, ";
					parkCount++;
				}
			}
			// two location samples taken 10 and 20 minutes after parking
			if (stateData.parkingTime > 600L && stateData.parkingTime < 900L && stateData.parkLocationA == null)
			{
				// Both windows are in seconds: sample A between 600 and 900 (10 to 15 minutes),
				// and sample B between 1200 and 1500. A null sample is retried on later passes
				// inside its window, and B raises the distance report only once found.
				stateData.parkLocationA = getBestLastLocation();
			}
			if (stateData.parkingTime > 1200L && stateData.parkingTime < 1500L && stateData.parkLocationB == null)
			{
				stateData.parkLocationB = getBestLastLocation();
				if (stateData.parkLocationB != null)
				{
					parkDistancePending = true;
				}
			}
		}

		if (stateData.lastAlgorithmState != stateData.algorithmState)
		{
			if (stateData.algorithmState == 2)
			{
				lastMaybeParkedTime = System.currentTimeMillis();
				// Entering state 2: if the park app was last seen more than 5 minutes earlier, its
				// usage count is forgotten, so only recent use counts for this park.
				if (lastAppParkTime + 300000L < lastMaybeParkedTime)
				{
					parkAppUsedCount = 0;
					lastAppParkTime = 0L;
				}
			}
			if (stateData.algorithmState == 0)
			{
				stateData.navigatorWasLaunched = false;
			}
			if (stateData.algorithmState == 3)
			{
				Calendar now = Calendar.getInstance();
				now.setTimeInMillis(System.currentTimeMillis());
				int hours = now.get(Calendar.HOUR_OF_DAY);

				// Two hour windows. When start is at most end, the range is inclusive: 6 to 10
				// covers 06:00 to 10:59. When start is after end, it wraps past midnight: 22 to 5
				// covers 22:00 to 05:59. snoozeOn copies the snooze preference and makes the
				// reminder repeat.
				if (stateData.showBabyNotification && stateData.babyAlertStart <= stateData.babyAlertEnd && stateData.babyAlertStart <= hours && stateData.babyAlertEnd >= hours)
				{
					stateData.snoozeOn = stateData.snoozeBabyNotification;
					stateData.lastBabyAlert = System.currentTimeMillis();
					showBabyNotification();
				}
				if (stateData.showBabyNotification && stateData.babyAlertStart > stateData.babyAlertEnd && (stateData.babyAlertStart <= hours || stateData.babyAlertEnd >= hours))
				{
					stateData.snoozeOn = stateData.snoozeBabyNotification;
					stateData.lastBabyAlert = System.currentTimeMillis();
					showBabyNotification();
				}
				if (workerThread != null) worker.queueCommand("PARK");
			}
		}

		// While snoozed, the reminder is reposted every 30 seconds until BABY_NOTIFICATION_PRESSED
		// clears snoozeOn.
		if (stateData.snoozeOn && stateData.lastBabyAlert + 30000L < System.currentTimeMillis())
		{
			stateData.lastBabyAlert = System.currentTimeMillis();
			showBabyNotification();
		}

		statusReport.setAlgoState(stateData.algorithmState);
		if (stateData.algorithmState != stateData.lastAlgorithmState)
		{
			// On a state change all six bars turn white and the bar of the new state turns red.
			// Entering state 3 also turns an unknown Bluetooth presence (-1) into 0.
			statusReport.setBarColor(0, Color.WHITE);
			statusReport.setBarColor(1, Color.WHITE);
			statusReport.setBarColor(2, Color.WHITE);
			statusReport.setBarColor(3, Color.WHITE);
			statusReport.setBarColor(4, Color.WHITE);
			statusReport.setBarColor(5, Color.WHITE);
			if (stateData.algorithmState == 0) statusReport.setBarColor(0, Color.RED);
			if (stateData.algorithmState == 1) statusReport.setBarColor(1, Color.RED);
			if (stateData.algorithmState == 2) statusReport.setBarColor(2, Color.RED);
			if (stateData.algorithmState == 3)
			{
				statusReport.setBarColor(3, Color.RED);
				if (stateData.carBtPresent == -1) stateData.carBtPresent = 0;
			}
			if (stateData.algorithmState == 4) statusReport.setBarColor(4, Color.RED);
			if (stateData.algorithmState == 5) statusReport.setBarColor(5, Color.RED);
		}

		stateData.prevNearFlag = nearFlag;
		stateData.prevParkFlag = parkFlag;
		stateData.prevDriving = driving;
		stateData.prevWalking = walking;
		stateData.prevFlagChanged = stateData.flagChanged;
		// lastAlgorithmState is updated only after every transition check above has compared
		// against it.
		stateData.lastAlgorithmState = stateData.algorithmState;
		stateData.pendingLogMs = 0L;

		statusReport.setCarDistance("Car distance: " + String.valueOf(distanceToCar) + " " +
				String.valueOf(stateData.lastKnownDistance) + " network: " + parkingAlgorithm.getCellDistance() + " / " + sensors.netAccuracy);
		statusReport.setAccuracyView("GPS accuracy: " + String.valueOf(sensors.gpsAccuracy) + " Park score " + parkingAlgorithm.getParkedAccuracyValue() + " time:" + parkingAlgorithm.getIdleCount());
		statusReport.setCellInfo("Cell neighbors: " + stateData.cellNeighbors + " thress: " + parkingAlgorithm.getMaxCells() + " on Time: " + parkingAlgorithm.getLocationBlockRemaining() / 1000);
		statusReport.setAlgoStatus(logger.lastEventText + "MinDist: " + String.valueOf(stateData.minimalDistance));

		// Full status reaches bound clients and the display at most every 5 seconds; the cheaper
		// entries above are refreshed on every pass.
		if (stateData.lastStatusTime + 5000L < SystemClock.elapsedRealtime())
		{
			stateData.lastStatusTime = SystemClock.elapsedRealtime();

			statusReport.setCellId(String.valueOf(parkingAlgorithm.getSampleCount()));
			statusReport.setListenerStatus("GPS = " + sensors.gpsActive + " Network = " + sensors.networkActive + " OriDrv = " + DrivingDetector.drivePosition);
			statusReport.setCharge("Charger = " + charging + " BT = " + bluetoothStatus);
			statusReport.setDebugText(parkingAlgorithm.getDebugLog() + "   Exceptions: " + exceptionCount + " " + lastExceptionMessage + " Total trials: " + totalTrials + " " + dataStatusSuffix + " - AccBkgrnd " + stateData.accBackgroundMs);
			ClientBinder.sendStatus(clientBinder, statusReport.dump());
			handler.post(displayUpdater);
		}

		sensors.lastFixCount = sensors.currentFixCount;
		stateData.loopCount = stateData.loopCount + 1L;
		stateData.eventSeq = stateData.eventSeq + 1;

		// One CSV row per pass with 27 columns, the seventh being a constant 0. Rows are written
		// at most once a minute. With no writer open, initLogFiles is tried and the buffered rows
		// are discarded; after an IOException the rows stay buffered and the write is retried on
		// the next pass.
		if ((enableAlgorithmLog & 0) > 0)
		{
			String csvEntry;
			csvEntry = String.valueOf(stateData.loopCount) + ",";
			csvEntry = csvEntry + sensors.wifiTime + ",";
			csvEntry = csvEntry + sensors.gpsLat + ",";
			csvEntry = csvEntry + sensors.gpsLng + ",";
			csvEntry = csvEntry + sensors.gpsSpeed + ",";
			csvEntry = csvEntry + sensors.gpsFresh + ",";
			csvEntry = csvEntry + "0" + ",";
			csvEntry = csvEntry + sensors.gpsBearing + ",";
			csvEntry = csvEntry + sensors.gpsAccuracy + ",";
			csvEntry = csvEntry + sensors.gpsAltitude + ",";
			csvEntry = csvEntry + stateData.batteryLevel + ",";
			csvEntry = csvEntry + stateData.algorithmState + ",";
			csvEntry = csvEntry + walking + ",";
			csvEntry = csvEntry + driving + ",";
			csvEntry = csvEntry + sensors.netLat + ",";
			csvEntry = csvEntry + sensors.netLng + ",";
			csvEntry = csvEntry + sensors.netAccuracy + ",";
			csvEntry = csvEntry + sensors.netFixTime + ",";
			csvEntry = csvEntry + stateData.cellId + ",";
			csvEntry = csvEntry + stateData.batteryStatus + ",";
			csvEntry = csvEntry + sensors.accelX + ",";
			csvEntry = csvEntry + sensors.accelY + ",";
			csvEntry = csvEntry + sensors.accelZ + ",";
			csvEntry = csvEntry + AccuracyBars.accuracyBar + ",";
			csvEntry = csvEntry + AccuracyBars.eventBar + ",";
			csvEntry = csvEntry + AccuracyBars.powerBar + ",";
			csvEntry = csvEntry + stateData.stateCode;
			csvEntry = csvEntry + "\n";
			logBuffer = logBuffer + csvEntry;

			if (System.currentTimeMillis() - lastLogWriteTime > 60000L)
			{
				try
				{
					if (logger.logWriter != null)
					{
						logger.logWriter.write(logBuffer);
						logStallCount += timerIntervalSeconds;
					}
					else
					{
						initLogFiles();
						logStallCount = 0;
					}
					lastLogWriteTime = System.currentTimeMillis();
					logBuffer = "";
				}
				catch (IOException e)
				{
					e.printStackTrace();
					exceptionCount++;
					lastExceptionMessage = "mLoggerFile.write";
				}
			}
		}

		// Report chain: one event per pass, in the priority approach, parked, depart, parking
		// distance, traffic. Flags left set are sent on later passes.
		if (approachReported)
		{
			approachReported = false;
			// The approach report carries the distance to the car and the stored car position in
			// micro-degrees, followed by the park app, call and park-time details.
			parkingReporter.sendEvent("parking", "report", "Appr" + appr, distanceToCar, (int) (stateData.parkingLat * 1e6), (int) (stateData.parkingLng * 1e6), parkingAlgorithm.getParkedAccuracy(), stateData.clientVersion);
			parkingReporter.setParkAppUsed(parkAppUsedCount);
			parkingReporter.setRecentCalls(recentCallsToParkPhone);
			parkingReporter.setParkTime(stateData.parkingTime);
			parkingReporter.flush();
		}
		else if (parkedReported)
		{
			parkedReported = false;
			if (stateData.showParkingNotification)
			{
				showParkNotification();
			}
			parkingReporter.sendEvent("parking", "report", "Parked", 0, (int) (stateData.parkingLat * 1e6), (int) (stateData.parkingLng * 1e6), parkingAlgorithm.getParkedAccuracy(), stateData.clientVersion);
			parkingReporter.setParkAppUsed(parkAppUsedCount);
			parkingReporter.setRecentCalls(recentCallsToParkPhone);
			parkingReporter.setParkTime(stateData.parkingTime);
			// A parked position of 0 or NaN also sends the event log, with the state code and the
			// buffered CSV rows.
			if (stateData.parkingLat == 0.0 || stateData.parkingLng == 0.0 || Double.isNaN(stateData.parkingLat) || Double.isNaN(stateData.parkingLng))
			{
				sendEventLog("State: " + stateData.stateCode + " Lat: " + stateData.parkingLat + " Long: " + stateData.parkingLng + "\n\n" + logBuffer);
			}
			parkingReporter.flush();
		}
		else if (departPending)
		{
			if (stateData.showDepartNotification)
			{
				showDepartNotification();
			}
			departPending = false;
			parkingReporter.sendEvent("parking", "report", "Depart", stateData.minimalDistance, (int) (stateData.departLat * 1e6), (int) (stateData.departLng * 1e6), parkingAlgorithm.getParkedAccuracy(), stateData.clientVersion);
			parkingReporter.setParkAppUsed(parkAppUsedCount);
			parkingReporter.setRecentCalls(recentCallsToParkPhone);
			parkingReporter.setParkTime(stateData.parkingTime);
			parkingReporter.flush();
			stateData.departLat = -1000.0;
			stateData.departLng = -1000.0;
		}
		else if (parkDistancePending)
		{
			parkDistancePending = false;
			parkingReporter.sendEvent("ParkDist", "report", "ParkingDistance", stateData.minimalDistance, (int) (stateData.departLat * 1e6), (int) (stateData.departLng * 1e6), parkingAlgorithm.getParkedAccuracy(), stateData.clientVersion);
			parkingReporter.setParkTime(stateData.parkingTime);
			parkingReporter.setLocations(stateData.parkLocationA, stateData.parkLocationB);
			parkingReporter.flush();
		}
		else if (trafficPending)
		{
			trafficPending = false;
			// Traffic is sent only when samples exist. The list is handed to the reporter and is
			// not cleared here.
			if (trafficReports.size() > 0)
			{
				parkingReporter.sendEvent("traffic", "report_multi", "TrafficReport", 0, (int) (sensors.gpsLat * 1e6), (int) (sensors.gpsLng * 1e6), parkingAlgorithm.getParkedAccuracy(), stateData.clientVersion);
				parkingReporter.sendTraffic(trafficReports);
				parkingReporter.flush();
			}
		}

		if (parkingAlgorithm.getState() == 1)
		{
			// Driving clears the stored car position after the report chain has used it, and
			// minimalDistance restarts at 1000 for the next park.
			parkingAlgorithm.clearCarLocation();
			logger.lastEventText = "";
			stateData.minimalDistance = 1000;
		}

		if ((debugLog & 0) > 0)
		{
			Log.d("MobilityPD", instance.getClass().getName() + " mainLoop exit");
		}
	}

	private static void sendKeepAlive()
	{
		if ((debugLog & 0) > 0)
		{
			Log.i("MobilityPD", instance.getClass().getName() + " sendKeepAlive entry");
		}

		// Builds the daily health report: distance to the car, position, accelerometer values,
		// sensor and Bluetooth state, GPS duty percentage, uptime in seconds, provider states and
		// park count.
		int distToCar0 = (int) parkingAlgorithm.currentDistance;

		// A missing own position, 0 on either axis, is filled from the best last known fix and
		// kept in sensors.
		if (sensors.gpsLat == 0.0 || sensors.gpsLng == 0.0)
		{
			Location locA = getBestLastLocation();

			if (locA != null)
			{
				sensors.gpsLat = locA.getLatitude();
				sensors.gpsLng = locA.getLongitude();
			}
		}

		parkingReporter.sendEvent("parking", "keepAlive", "KeepAlive", distToCar0,
				(int) (sensors.gpsLat * 1e6), (int) (sensors.gpsLng * 1e6), parkingAlgorithm.parkedAccuracy, stateData.clientVersion);

		parkingReporter.accX = stateData.accX;
		parkingReporter.accY = stateData.accY;
		parkingReporter.accZ = stateData.accZ;
		// The sensor is reported as 0 when accBackgroundMs exceeds 180000 (three minutes),
		// otherwise as 1.
		parkingReporter.sensorStatus = stateData.accBackgroundMs > 180000L ? 0 : 1;
		parkingReporter.bluetoothStatus = stateData.carBtPresent;
		sensors.reportedGpsOnPercent = sensors.gpsOnPercent;
		parkingReporter.gpsOnPercent = sensors.reportedGpsOnPercent;
		parkingReporter.uptime = (System.currentTimeMillis() - serviceStartTime) / 1000L;
		parkingReporter.gpsStatus = gpsEnabled ? 1 : 0;
		parkingReporter.networkStatus = networkEnabled ? 1 : 0;
		parkingReporter.parkCount = parkCount;
		parkingReporter.flush();

		if ((debugLog & 0) > 0)
		{
			Log.i("MobilityPD", instance.getClass().getName() + " sendKeepAlive exit");
		}
	}

	public static void setIntProperty(String propertyName, int value)
	{
		// Integer settings go through the shared properties. They reach storage only on the next
		// appSettings.save.
		appSettings.properties.setProperty(propertyName, Integer.toString(value));
	}

	public static int getIntProperty(String propertyName)
	{
		// A missing key reads as 0. A stored value that is not a number throws
		// NumberFormatException.
		return Integer.valueOf(appSettings.properties.getProperty(propertyName, Integer.toString(0)));
	}

	private static void saveState()
	{
		// Copies state into the properties only; runMainLoop calls appSettings.save right after.
		// Each key here must match the key that onCreate reads back.
		appSettings.properties.setProperty("dataStateVarsAlgorithmState", Integer.toString(stateData.algorithmState));
		appSettings.properties.setProperty("dataStateVarsLastAlgorithmState", Integer.toString(stateData.lastAlgorithmState));
		// Coordinates are stored as float. Near latitude 32 a float keeps steps of about 3.8e-6
		// degrees, under half a metre.
		appSettings.properties.setProperty("dataStateVarsParkingSpotLat", Float.toString((float) stateData.parkingLat));
		appSettings.properties.setProperty("dataStateVarsParkingSpotLong", Float.toString((float) stateData.parkingLng));
		appSettings.properties.setProperty("dataStateVarsTotalOnTime", Long.toString(stateData.totalOnTime));
		appSettings.properties.setProperty("dataStateVarsTotalGpsTime", Long.toString(stateData.totalGpsTime));
		appSettings.properties.setProperty("dataStateVarsParkingTime", Long.toString(stateData.parkingTime));
		appSettings.properties.setProperty("dataStateVarsParkingStored", Integer.toString(stateData.parkingStored));
		appSettings.properties.setProperty("dataStateVarsMaxDistanceFromCar", Integer.toString(stateData.maxDistanceFromCar));
		appSettings.properties.setProperty("dataStateVarsWalkingWasDetected", Boolean.toString(stateData.walkingDetected));
		appSettings.properties.setProperty("dataStateVarsApproachingReportedCtr", Integer.toString(stateData.approachReportedCtr));
		appSettings.properties.setProperty("dataStateVarsLastKnownDistanceFromCar", Integer.toString(stateData.lastKnownDistance));
		appSettings.properties.setProperty("dataStateVarsMinimalDistanceFromCar", Integer.toString(stateData.minimalDistance));
		appSettings.properties.setProperty("dataStateVarsTimerSinceApproach", Integer.toString(stateData.timerSinceApproach));
		appSettings.properties.setProperty("mReportInterval", Long.toString(stateData.reportInterval));
		appSettings.properties.setProperty("mChargerReportInterval", Long.toString(stateData.chargerReportInterval));
		appSettings.properties.setProperty("mReportPeriod", Long.toString(stateData.reportPeriod));
		appSettings.properties.setProperty("mReportSampleTime", Long.toString(stateData.reportSampleTime));
		appSettings.properties.setProperty("mReportMinInterval", Long.toString(stateData.reportMinInterval));
		appSettings.properties.setProperty("mRestartCounter", Integer.toString(stateData.restartCounter));
		appSettings.properties.setProperty("mCarBlueToothPresents", Integer.toString(stateData.carBtPresent));
		appSettings.properties.setProperty("mBatteryLevel", Float.toString(stateData.batteryLevel));
		appSettings.properties.setProperty("mIsSleepMode", Boolean.toString(stateData.sleepMode));
		appSettings.properties.setProperty("mAccMeasureDone", Boolean.toString(stateData.accMeasureDone));
		appSettings.properties.setProperty("mAccEventCounter", Integer.toString(stateData.accEventCounter));
		appSettings.properties.setProperty("mInitAccCountTime", Long.toString(stateData.initAccCountTime));
		appSettings.properties.setProperty("speedCamAlertSet", Boolean.toString(stateData.speedCamAlertSet));
		appSettings.properties.setProperty("isSpeedCamNotificationOn", Boolean.toString(stateData.speedCamNotificationOn));
		appSettings.properties.setProperty("speedCamAlertSetOnBoot", Boolean.toString(stateData.speedCamAlertSetOnBoot));
		appSettings.properties.setProperty("isSpeedCamAlertOver", Boolean.toString(stateData.speedCamAlertOver));
		appSettings.properties.setProperty("speedcamFileName", stateData.speedCamFileName);
		if ((debugLog & 0) > 0) Log.i("SpeedCameraDebug", "writeState speedcamFileName is " + stateData.speedCamFileName);
		appSettings.properties.setProperty("firstRun", Boolean.toString(stateData.firstRun));
		if ((debugLog & 0) > 0) Log.i("SpeedCameraDebug", "writeState firstRun is " + stateData.firstRun);
		appSettings.properties.setProperty("mParks", Integer.toString(parkCount));
		appSettings.properties.setProperty("mLastMaybeParked", Long.toString(lastMaybeParkedTime));
		appSettings.properties.setProperty("mLastParkAppBytes", Long.toString(lastParkAppBytes));
		appSettings.properties.setProperty("mParkAppUsed", Integer.toString(parkAppUsedCount));
		appSettings.properties.setProperty("mLastAppPark", Long.toString(lastAppParkTime));
		appSettings.properties.setProperty("SpeedCameraSound", stateData.speedCamSound);
		appSettings.properties.setProperty("ParkPhoneNumber", stateData.parkPhoneNumber);
		appSettings.properties.setProperty("ParkAppName", stateData.parkAppName);
		appSettings.properties.setProperty("AppParkNotification", Boolean.toString(stateData.appParkNotification));
		appSettings.properties.setProperty("PhoneParkNotification", Boolean.toString(stateData.phoneParkNotification));
		appSettings.properties.setProperty("ShowDepartNotification", Boolean.toString(stateData.showDepartNotification));
		appSettings.properties.setProperty("ShowParkingNotification", Boolean.toString(stateData.showParkingNotification));
		appSettings.properties.setProperty("ShowBabyNotification", Boolean.toString(stateData.showBabyNotification));
		appSettings.properties.setProperty("isSnoozeOn", Boolean.toString(stateData.snoozeOn));
		appSettings.properties.setProperty("SnoozeBabyNotification", Boolean.toString(stateData.snoozeBabyNotification));
		appSettings.properties.setProperty("BabyAlertStart", Integer.toString(stateData.babyAlertStart));
		appSettings.properties.setProperty("BabyAlertEnd", Integer.toString(stateData.babyAlertEnd));
		appSettings.properties.setProperty("LastBabyAlert", Long.toString(stateData.lastBabyAlert));
		appSettings.properties.setProperty("ParkServiceActive", Boolean.toString(stateData.parkServiceActive));
		appSettings.properties.setProperty("ParkSrviceByIntent", Boolean.toString(stateData.parkServiceByIntent));
		appSettings.properties.setProperty("launchTelmapOnBt", Boolean.toString(stateData.launchTelmapOnBt));
		appSettings.properties.setProperty("launchNdriveOnBt", Boolean.toString(stateData.launchNdriveOnBt));
		appSettings.properties.setProperty("launchGoogleOnBt", Boolean.toString(stateData.launchGoogleOnBt));
		appSettings.properties.setProperty("navigatorWasLaunched", Boolean.toString(stateData.navigatorWasLaunched));
		appSettings.properties.setProperty("launchWazeOnBt", Boolean.toString(stateData.launchWazeOnBt));
		appSettings.properties.setProperty("launchSygicOnBt", Boolean.toString(stateData.launchSygicOnBt));
		appSettings.properties.setProperty("mLastCarBt", stateData.lastCarBluetooth);
		appSettings.properties.setProperty("mClientVersion", stateData.clientVersion);
	}

	private static void showParkNotification()
	{
		// Suppressed while parking is controlled by intent and already active.
		if (stateData.parkServiceActive && stateData.parkServiceByIntent)
		{
			return;
		}
		// In phone mode, a recent outgoing call to the park number means the reminder is not
		// shown.
		if (stateData.phoneParkNotification)
		{
			countRecentCallsToPark();
			if (recentCallsToParkPhone > 0)
			{ // a recent call to the parking number already covers the park
				return;
			}
		}
		// App use during this park also suppresses the reminder. The count is set to 1 so
		// showDepartNotification's exactly-one check passes later.
		if (stateData.appParkNotification && parkAppUsedCount > 0)
		{ // the selected park app was already used
			parkAppUsedCount = 1;
			return;
		}

		if ((debugLog & 0) > 0) Log.i("ParkEventNotification", "show notification");
		NotificationManager notificationManager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);

		int iconID = getResourceId(instance.getApplicationContext().getPackageName(), "drawable", "parking");

		String tickerStr = "Park detected";
		long tickerTime = System.currentTimeMillis();
		Notification theNotification = new Notification(iconID, tickerStr, tickerTime);
		theNotification.sound = Uri.parse("android.resource://" + instance.getApplicationContext().getPackageName() + "/" + getResourceId(instance.getApplicationContext().getPackageName(), "raw", "snooze"));
		theNotification.flags = Notification.FLAG_AUTO_CANCEL;

		String theTitle = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "parking"));
		Calendar now = Calendar.getInstance();
		String hourstr = "" + now.get(Calendar.HOUR_OF_DAY);
		String minutestr = "" + now.get(Calendar.MINUTE);
		if (hourstr.length() == 1) hourstr = "0" + hourstr;
		if (minutestr.length() == 1) minutestr = "0" + minutestr;
		String theText = hourstr + ":" + minutestr;
		theText = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "parkingstart")) + " " + theText;

		Intent notificationIntent;

		// A tap dials the park number, opens the chosen park app, or opens an empty dialer. If the
		// park app has no launch intent, the notification is posted without a tap action.
		if (stateData.phoneParkNotification)
		{
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("tel:" + stateData.parkPhoneNumber));
		}
		else if (stateData.appParkNotification)
		{
			PackageManager pm = instance.getPackageManager();
			notificationIntent = pm.getLaunchIntentForPackage(stateData.parkAppName);
		}
		else
		{ // default
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("tel:"));
		}

		if (notificationIntent != null)
		{
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent appIntent = PendingIntent.getActivity(instance, 0, notificationIntent, 0);
			theNotification.setLatestEventInfo(instance, theTitle, theText, appIntent);
		}

		// Id 2 is shared with the depart notification, so each replaces the other.
		notificationManager.notify(2, theNotification);
	}

	// Counts outgoing calls to the parking number made after the car possibly parked
	private static void countRecentCallsToPark()
	{
		recentCallsToParkPhone = 0;
		Uri callUri = Uri.parse("content://call_log/calls");
		Cursor cursor = instance.getContentResolver().query(callUri, null, null, null, null);
		try
		{
		// Walks the call log from its last row back to the first. A call counts when it is
		// outgoing, to exactly the stored park number string, and no more than 5 minutes before
		// lastMaybeParkedTime or later. Example: maybe-parked at t, a call at t - 4 minutes
		// counts, while one at t - 6 minutes does not.
		if (cursor.moveToLast())
		{
			do
			{
				String phNumber = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
				int dircode = Integer.parseInt(cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE)));
				long timeEpochms = Long.parseLong(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)));
				if (dircode == CallLog.Calls.OUTGOING_TYPE && 300000L + timeEpochms > lastMaybeParkedTime && phNumber.equals(stateData.parkPhoneNumber))
				{
					recentCallsToParkPhone++;
				}
			}
			while (cursor.moveToPrevious());
		}
		}
		finally
		{
			// Closed in finally, so the cursor is released even if parsing a row throws.
			cursor.close();
		}
	}

	private static void showDepartNotification()
	{
		// Suppressed when parking is controlled by intent and not active, the reverse of the park
		// reminder's check.
		if (!stateData.parkServiceActive && stateData.parkServiceByIntent)
		{
			return;
		}
		// In phone mode the depart reminder shows only after exactly one call to the park number;
		// zero or several calls suppress it.
		if (stateData.phoneParkNotification)
		{
			countRecentCallsToPark();
			if (recentCallsToParkPhone != 1)
			{ // only a single call to the parking number counts
				return;
			}
		}
		// In app mode it shows only when parkAppUsedCount is exactly 1. Any other count is reset
		// to 0 and nothing is shown.
		if (parkAppUsedCount != 1 && stateData.appParkNotification)
		{ // the selected park app was not used
			parkAppUsedCount = 0;
			return;
		}

		if ((debugLog & 0) > 0)
		{
			Log.i("DepartEventNotification", "show notification");
		}

		NotificationManager notificationManager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);

		int iconID = getResourceId(instance.getApplicationContext().getPackageName(), "drawable", "parking");

		String tickerStr = "Parking ended";
		long tickerTime = System.currentTimeMillis();
		Notification theNotification = new Notification(iconID, tickerStr, tickerTime);
		// -1 equals Notification.STREAM_DEFAULT.
		theNotification.audioStreamType = -1;
		theNotification.sound = Uri.parse("android.resource://" + instance.getApplicationContext().getPackageName() + "/" + getResourceId(instance.getPackageName(), "raw", "snooze"));
		theNotification.flags = Notification.FLAG_AUTO_CANCEL;

		String theTitle = instance.getResources().getString(getResourceId(instance.getPackageName(), "string", "parking"));
		Calendar now = Calendar.getInstance();
		String hourstr = "" + now.get(Calendar.HOUR_OF_DAY);
		String minutestr = "" + now.get(Calendar.MINUTE);
		if (hourstr.length() == 1) hourstr = "0" + hourstr;
		if (minutestr.length() == 1) minutestr = "0" + minutestr;
		String theText = hourstr + ":" + minutestr;
		theText = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "parkingend")) + " " + theText;

		Intent notificationIntent;

		if (stateData.phoneParkNotification)
		{
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("tel:" + stateData.parkPhoneNumber));
		}
		else if (stateData.appParkNotification)
		{
			PackageManager pm = instance.getPackageManager();
			notificationIntent = pm.getLaunchIntentForPackage(stateData.parkAppName);
		}
		else
		{ // default
			notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse("tel:"));
		}

		if (notificationIntent != null)
		{
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			PendingIntent appIntent = PendingIntent.getActivity(instance, 0, notificationIntent, 0);
			theNotification.setLatestEventInfo(instance, theTitle, theText, appIntent);
		}

		sendEventLog("StopPark notified");
		notificationManager.notify(2, theNotification);
	}

	private static void showBabyNotification()
	{
		// Caps a positive park app count at 1, the value showDepartNotification accepts.
		if (stateData.appParkNotification && parkAppUsedCount > 0)
		{
			parkAppUsedCount = 1;
		}

		if ((debugLog & 0) > 0)
		{
			Log.i("showBabyEventNotification", "show notification");
		}

		NotificationManager notificationManager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);

		int iconID = getResourceId(instance.getApplicationContext().getPackageName(), "drawable", "baby");

		String tickerStr = "";
		long tickerTime = System.currentTimeMillis();
		Notification theNotification = new Notification(iconID, tickerStr, tickerTime);
		theNotification.sound = Uri.parse("android.resource://" + instance.getApplicationContext().getPackageName() + "/" + getResourceId(instance.getApplicationContext().getPackageName(), "raw", "babysound"));
		theNotification.flags = Notification.FLAG_AUTO_CANCEL;

		String theTitle = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "babyparking"));
		String theText = instance.getResources().getString(getResourceId(instance.getApplicationContext().getPackageName(), "string", "babyparkingstart"));
		// Posted with id 5, apart from the park and depart reminders, with the babysound clip. A
		// tap starts an activity for the BABY_NOTIFICATION_PRESSED action.
		Intent notificationIntent = new Intent("BABY_NOTIFICATION_PRESSED");
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		sendEventLog("BabyMinder notification shown");

		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent appIntent = PendingIntent.getActivity(instance, 0, notificationIntent, 0);
		theNotification.setLatestEventInfo(instance, theTitle, theText, appIntent);
		notificationManager.notify(5, theNotification);
	}

	public static String getConfigSummary()
	{
		return statusReport.dump();
	}

	public static void refreshSpeedCamNotification(MobilityService ms, boolean onCharger)
	{
		if ((debugLog & 0) > 0)
		{
			Log.i("SpeedCamNotification", "replace notification, battery is " + onCharger);
		}

		// Swaps in the variant for the given charger state, but only while both the alert and its
		// notification are on.
		if (stateData.speedCamNotificationOn && stateData.speedCamAlertSet)
		{
			removeSpeedCamNotification();
			ms.showSpeedCamNotification(onCharger);
		}
	}

	private static void removeSpeedCamNotification()
	{
		if ((debugLog & 0) > 0)
		{
			Log.i("SpeedCamNotification", "remove notification");
		}

		NotificationManager notificationManager = (NotificationManager) instance.getSystemService(NOTIFICATION_SERVICE);
		// Id 1 is the speed camera notification.
		notificationManager.cancel(1);
	}

	private void showSpeedCamNotification(boolean onCharger)
	{
		if ((debugLog & 0) > 0)
		{
			Log.i("SpeedCamNotification", "show notification");
		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		int iconID;

		// On charger it uses the normal icon and the on texts; off charger, the red icon and the
		// off texts.
		if (onCharger)
		{
			iconID = getResourceId(getApplicationContext().getPackageName(), "drawable", "speedcam48x48");
		}
		else
		{
			iconID = getResourceId(getApplicationContext().getPackageName(), "drawable", "speedcam48x48_redicon");
		}

		String tickerStr;

		if (onCharger)
		{
			tickerStr = getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_ticker_on"));
		}
		else
		{
			tickerStr = getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_ticker_off"));
		}

		long tickerTime = System.currentTimeMillis();
		Notification theNotification = new Notification(iconID, tickerStr, tickerTime);

		// FLAG_ONGOING_EVENT keeps the notification from being swiped away while the feature runs.
		theNotification.flags |= Notification.FLAG_ONGOING_EVENT;

		String theTitle = getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_title"));

		String theText;

		if (onCharger)
		{
			theText = getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_text_on"));
		}
		else
		{
			theText = getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_text_off"));
		}

		// A tap opens the companion package's map viewer with a Settings extra.
		Intent theIntent = new Intent(Intent.ACTION_ATTACH_DATA);
		theIntent.setComponent(new ComponentName(fenronorPackage, "com.fenronor.MapViewer"));
		theIntent.putExtra("Settings", true);

		PendingIntent pending = PendingIntent.getActivity(this, 0, theIntent, 0);
		theNotification.setLatestEventInfo(getBaseContext(), theTitle, theText, pending);

		manager.notify(1, theNotification);
	}

	private void startSpeedCam(MobilityService svc, boolean firstRun, String fileName)
	{
		if ((debugLog & 0) > 0)
		{
			Log.i("SpeedCameraDebug", "start speed cam activity first run is " + firstRun);
		}

		// Does nothing when a controller already exists, so a repeated activation keeps the
		// running one and its file. Otherwise it shows the notification if enabled, creates the
		// controller for the camera file, and stores the alert flag and file name in the
		// properties.
		if (speedCamController == null)
		{
			if (stateData.speedCamNotificationOn)
			{
				if (stateData.batteryStatus != 0 && stateData.batteryStatus != 3)
				{
					showSpeedCamNotification(false);
				}
				else if (firstRun)
				{
					showSpeedCamNotification(true);
				}
				else
				{
					showSpeedCamNotification(true);
				}
			}

			speedCamController = new SoundPlayer(svc, fileName);

			if ((debugLog & 0) > 0)
			{
				Log.i("MobilityPDCameras", "SpeedControl started, file is " + fileName);
			}

			speedCamController.alertCount = 9;
			stateData.speedCamAlertSet = true;
			stateData.speedCamFileName = fileName;
			appSettings.properties.setProperty("speedCamAlertSet", Boolean.toString(stateData.speedCamAlertSet));
			appSettings.properties.setProperty("speedcamFileName", stateData.speedCamFileName);
			speedCamController.language = stateData.speedCamSound;

			if ((debugLog & 0) > 0)
			{
				Log.i("SpeedCameraDebug", "startSpeedCamActivity");
			}
		}
	}

	private static void stopSpeedCam()
	{
		// Removes the notification, clears and stores the alert flag, and drops the controller. It
		// does nothing when the feature is already stopped.
		if (speedCamController != null)
		{
			removeSpeedCamNotification();
			stateData.speedCamAlertSet = false;
			speedCamController = null;
			appSettings.properties.setProperty("speedCamAlertSet", Boolean.toString(stateData.speedCamAlertSet));

			if ((debugLog & 0) > 0)
			{
				Log.i("SpeedCameraDebug", "stopSpeedCamActivity");
			}
		}
	}

	public static int getResourceId(String packageName, String type, String name)
	{
		// Looks up a resource by name in the form package:type/name, for example raw/snooze in
		// this package. getIdentifier returns 0 when no such resource exists.
		String resourceName = packageName + ":" + type + "/" + name;
		return instance.getApplicationContext().getResources().getIdentifier(resourceName, null, null);
	}

	/**
	 * Holds the log directory, the three file names and their writers. initLogFiles and
	 * createLogFileNames fill it, and runMainLoop writes the main log through logWriter.
	 */
	public final class DataLogger
	{
		private String 		logFileTag;
		private MobilityService owner;
		private String 		logSubPath;
		String 				logDirectory;
		String 				logFileName;
		String 				accLogFileName;
		String 				origLogFileName;
		FileWriter 			logWriter;
		public FileWriter 	accLogWriter;
		public FileWriter 	origLogWriter;
		public String 		lastEventText;

		public DataLogger()
		{
		}

		DataLogger(MobilityService ms)
		{
			owner = ms;
			logSubPath = "/mobility/service/logger";
			logDirectory = null;
			logFileName = null;
			accLogFileName = null;
			origLogFileName = null;
			logWriter = null;
			accLogWriter = null;
			origLogWriter = null;
			lastEventText = null;
			logDirectory = null;
		}

		final void resolveLogDirectory()
		{
			// External storage is used only when mounted. Otherwise logDirectory keeps its
			// previous value, null at first.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			{
				File baseDirectoryPath = new File(Environment.getExternalStorageDirectory() + logSubPath);
				logDirectory = baseDirectoryPath.toString() + "/";
				return;
			}
			if ((debugLog & 0) > 0) Log.e("MobilityPD", getClass().getName() + " sd card not mounted yet!!!");
		}

		public final String getLogFileTag()
		{
			// The tag is MobilityPD-v, then versionName, then s. onCreate sets versionName before
			// it creates the logger, so the tag includes the version.
			String tag = "MobilityPD-v" + versionName;
			logFileTag = tag + "s";
			return logFileTag;
		}
	}

	/**
	 * Shared sensor state: GPS, network and accelerometer readings, provider flags and the
	 * receivers registered in onCreate. runMainLoop reads these readings on every pass.
	 */
	public final class SensorListeners
	{
		int 						gpsFixed;
		public int 					gpsEventCount;
		boolean                  	sensorRegistered;
		public boolean 				gpsActive;
		boolean 					networkActive;
		float 						reportedGpsOnPercent;
		long						gpsRequestTime;
		public int 					satellitesInFix;
		int 						gpsOnPercent;
		int 						lastFixCount;
		int 						currentFixCount;
		SensorManager           	sensorManager;
		public 	LocationManager 	locationManager;
		private MobilityService	 	ownerService;
		AccelerometerListener 		accelListener;
		public float accelX, accelY, accelZ;
		public long 				accelLastTime;
		public int 					accelSampleCount;
		public long 				accelStartTime;
		public int 					accelCount;
		public int 					decimation;
		CellLocationListener 	 	cellListener;
		GpsLocationListener  	 	gpsListener;
		GpsSatelliteListener 	 	gpsSatListener;
		public double gpsLat, 		gpsLng;
		public double netLat, 		netLng, netAccuracy, netFixTime;
		public double 				gpsSpeed;
		public float  				gpsBearing;
		public double 				gpsAltitude;
		public float  				gpsAccuracy;
		public long					gpsSampleTime;
		public long 				lastGpsTime;
		public long 				gpsReceivedAt;
		public int 					gpsCounter;
		public int 					gpsFresh;
		BatteryReceiver 	 		batteryReceiver;
		BluetoothDeviceReceiver 	btConnectReceiver;
		BluetoothReceiver 			btReceiver;
		ScreenStateReceiver 		screenReceiver;
		WifiStateReceiver       	wifiReceiver;
		public boolean 				carBluetoothConnected, wifiOnFlag;
		public long 				wifiTime, wifiSeenTime;
		public long 				sampleTime, intervalSum, avgSampleInterval;

		public SensorListeners()
		{
		}

		// Polls for an active connection for up to 90 seconds
		public static Boolean isNetworkAvailable(MobilityService ms)
		{
			boolean available = false;
			long start = SystemClock.elapsedRealtime();

			// Checks at most once a second and blocks the calling thread for up to 90 seconds,
			// returning true as soon as a connected network is seen. Callers keep it off the main
			// thread, as DebugPredictionTask does.
			do
			{
				if (available)
				{
					return true;
				}
				try
				{
					ConnectivityManager connect = (ConnectivityManager) ms.getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo activeNetwork = connect.getActiveNetworkInfo();
					available = (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected());
				}
				catch (Exception e)
				{
					System.out.println("CheckConnectivity Exception: " + e.getMessage());
					available = false;
					exceptionCount++;
					lastExceptionMessage = "CheckConnectivity";
				}

				if (!available)
				{
					SystemClock.sleep(1000L);
					if ((debugLog & 0) > 0) Log.i("connect THREAD:", " retrying poll connection");
				}
			}
			while (SystemClock.elapsedRealtime() <= start + 90000L);

			return false;
		}

		public SensorListeners(MobilityService ms)
		{
			ownerService = ms;
			accelListener = null;
			accelX = 0.0f;
			accelY = 0.0f;
			accelZ = 0.0f;
			accelLastTime = 0L;
			accelSampleCount = 0;
			accelStartTime = 0L;
			accelCount = 0;
			decimation = 1;
			cellListener = null;
			gpsListener = null;
			gpsSatListener = null;
			gpsLat = 0.0;
			gpsLng = 0.0;
			netLat = 0.0;
			netLng = 0.0;
			netAccuracy = 0.0;
			netFixTime = 0.0;
			gpsSpeed = 0.0;
			gpsBearing = 0.0f;
			gpsAltitude = 0.0;
			gpsAccuracy = 0.0f;
			gpsSampleTime = 0L;
			lastGpsTime = 0L;
			gpsReceivedAt = 0L;
			gpsCounter = 0;
			gpsFresh = 0;
			batteryReceiver = null;
			btConnectReceiver = null;
			btReceiver = null;
			screenReceiver = null;
			wifiReceiver = null;
			carBluetoothConnected = false;
			wifiOnFlag = false;
			// -1 marks no Wi-Fi time recorded yet.
			wifiTime = -1L;
			wifiSeenTime = -1L;
		}
	}

	/**
	 * Mutable state shared by the service's methods: detector state, timing baselines and the
	 * settings for speed cameras, reminders and navigation launch. Most fields are restored in
	 * onCreate and written back by saveState.
	 */
	public final class StateData
	{
		public int stateCode;
		public int algorithmState;
		boolean departArmed;
		boolean departSent;
		double parkingLat;
		long totalGpsTime;
		long gpsOffTime;
		long lastStatusTime;
		boolean walkingDetected;
		int lastKnownDistance;
		int minimalDistance;
		int restartCounter;
		int prevParkFlag;
		int prevDriving;
		int prevWalking;
		boolean prevFlagChanged;
		long pendingLogMs;
		public float batteryLevel;
		public float accY;
		public float accX;
		private double parkedAccuracy;
		private Location parkLocationA;
		int lastAlgorithmState;
		long totalOnTime;
		public float accZ;
		long lastSaveTime;
		double departLng;
		int maxDistanceFromCar;
		int parkingStored;
		public float batteryTemperature;
		int timerSinceApproach;
		long loopCount;
		double departLat;
		public int batteryStatus;
		int eventSeq;
		double parkingLng;
		long parkingTime;
		int prevNearFlag;
		int prevGpsState;
		boolean keepAliveSent;
		int approachFlag;
		private Location parkLocationB;
		private MobilityService owner;
		boolean sleepMode;
		boolean accMeasureDone;
		int accEventCounter;
		long initAccCountTime;
		public long accBackgroundMs;
		public int carBtPresent;
		boolean flagChanged;
		public boolean initialized;
		int approachReportedCtr;
		public long lastApproachTime;
		long lastReportMs;
		long lastSampleMs;
		long reportInterval;
		long chargerReportInterval;
		long reportPeriod;
		long reportSampleTime;
		long reportMinInterval;
		private long lastBtCheckTime;
		public float batteryVoltage;
		public long lastDriveStart;
		public long lastBtSeen;
		public long lastCarSeenTime;
		int randomMinute;
		public boolean batteryLowFlag;
		public boolean chargingFlag;
		public long levelChangeTime, dischargeSampleTime, chargeStartTime;
		public float dischargeStartLevel, peakLevel, sampleLevel, dischargeRate;
		public float minRatePerHour = -1.0f, maxRatePerHour = -1.0f;	/* negative: no rate yet */
		public int cellId;
		public int cellNeighbors;
		boolean speedCamAlertSet;
		boolean speedCamAlertSetOnBoot;
		boolean speedCamNotificationOn;
		boolean speedCamAlertOver;
		boolean firstRun;
		String speedCamSound;
		String speedCamFileName;
		boolean appParkNotification;
		boolean phoneParkNotification;
		boolean showDepartNotification;
		boolean showParkingNotification;
		boolean showBabyNotification;
		boolean snoozeBabyNotification;
		int babyAlertStart;
		int babyAlertEnd;
		boolean snoozeOn;
		long lastBabyAlert;
		boolean parkServiceByIntent;
		boolean parkServiceActive;
		String parkPhoneNumber;
		String parkAppName;
		String lastCarBluetooth;
		String clientVersion;
		boolean launchTelmapOnBt;
		boolean launchWazeOnBt;
		boolean launchSygicOnBt;
		boolean launchNdriveOnBt;
		boolean navigatorWasLaunched;
		boolean launchGoogleOnBt;

		public StateData()
		{
		}

		// Tries the geocoder up to ten times while it fails with I/O errors
		public static String reverseGeocode(MobilityService context, GeoPoint point)
		{
			List<Address> addresses = null;
			String addressText = null;
			Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

			// Loops while addresses stays null: an IOException resets it and tries again, up to 10
			// tries, while a successful lookup ends the loop even with no result. An
			// IllegalArgumentException returns at once. The text joins the first address line and
			// the locality with a comma, with either part empty when missing.
			for (int counter = 0; addresses == null && counter < 10; counter++)
			{
				try
				{
					addresses = geoCoder.getFromLocation(point.lat, point.lng, 1);
					if (addresses != null && addresses.size() > 0)
					{
						addressText = String.format("%s, %s",
								addresses.get(0).getMaxAddressLineIndex() >= 0 ? addresses.get(0).getAddressLine(0) : "",
								addresses.get(0).getLocality() != null ? addresses.get(0).getLocality() : "");
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					addresses = null;
				}
				catch (IllegalArgumentException e2)
				{
					e2.printStackTrace();
					return addressText;
				}
			}

			return addressText;
		}

		public StateData(MobilityService ms)
		{
			owner					= ms;
			sleepMode				= false;
			accMeasureDone			= false;
			accEventCounter 		= 0;
			initAccCountTime 		= 0L;
			accBackgroundMs 		= 1L;
			carBtPresent    		= 0;
			flagChanged     		= false;
			initialized         	= true;
			approachReportedCtr		= 0;
			lastApproachTime 		= 0L;
			lastReportMs 			= 0L;
			lastSampleMs    		= 0L;
			reportInterval      	= 0L;
			chargerReportInterval 	= 0L;
			reportPeriod       		= 0L;
			reportSampleTime    	= 0L;
			reportMinInterval   	= 0L;
			lastBtCheckTime     	= 0L;
			batteryVoltage      	= 0.0f;
			lastDriveStart  		= 0L;
			lastBtSeen      		= 0L;
			lastCarSeenTime     	= 0L;
			randomMinute        	= 0;
			batteryLowFlag 			= true;
			cellId          	= 0;
			cellNeighbors       	= 0;
			speedCamAlertSet    	= false;
			speedCamAlertSetOnBoot 	= false;
			speedCamNotificationOn 	= false;
			speedCamAlertOver   	= false;
			firstRun            	= true;
			speedCamSound = "hebrew";	/* must be lower case */
			speedCamFileName = "speed_cameras.cmp";
			appParkNotification = false;
			phoneParkNotification = false;
			showDepartNotification = false;
			showParkingNotification = false;
			showBabyNotification = false;
			snoozeBabyNotification = false;
			babyAlertStart = 0;
			babyAlertEnd = 0;
			snoozeOn = false;
			lastBabyAlert = 0L;
			parkServiceByIntent = false;
			parkServiceActive = false;
			parkPhoneNumber = "";
			parkAppName = "";
			lastCarBluetooth = "";
			clientVersion = "";
			launchTelmapOnBt = false;
			launchWazeOnBt = false;
			launchSygicOnBt = false;
			launchNdriveOnBt = false;
			navigatorWasLaunched = false;
			launchGoogleOnBt = false;
		}
	}

	public static final class DeviceState
	{
		public boolean screenOn;
		public long lastScreenTime;
	}

	/**
	 * Runs showNavigateNotification on an AsyncTask worker thread, where its network wait and
	 * geocoding can block without stalling the main thread. Nothing happens after it finishes.
	 */
	public static final class DebugPredictionTask extends AsyncTask
	{
		@Override
		protected final Object doInBackground(Object... args)
		{
			MobilityService.showNavigateNotification();
			return true;
		}

		@Override
		protected final void onPostExecute(Object result)
		{
		}
	}
}
