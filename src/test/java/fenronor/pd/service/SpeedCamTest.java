/*
 * Robolectric tests of the speed camera alerts. A companion package is installed with a camera
 * file among its private files, and the service is activated by command. Tests check that cameras
 * load, that the ongoing notification (id 1) changes its icon and text with the battery broadcast,
 * that a fast fix near a camera brings a toast, a sound and a SpeedCam event at the ReportServer
 * class rule, when alerts repeat, and how sound, file update and boot commands act. State is read
 * from static fields of MobilityService and SoundPlayer, some of them through reflection.
 */
package fenronor.pd.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import app.mobility.SoundPlayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeedCamTest
{
	@ClassRule
	public static final ReportServerProcess server = new ReportServerProcess();
	public static final String CAMS = "cams.txt";
	/** A camera for 90 km/h facing north, 10 km north of where the drive starts. */
	static final String CAM = "34.78;32.09;1;90;0;0;Main St;North\n";

	/** Installs the companion package and writes the camera file among its private files. */
	public static void companion(Context context, String lines) throws Exception
	{
		PackageInfo info = new PackageInfo();
		info.packageName = MobilityService.fenronorPackage;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		// an installed package has a data folder; Robolectric leaves it unset, so give it one beside the app's
		info.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), info.packageName).getPath();
		shadowOf(context.getPackageManager()).installPackage(info);
		// Mode 0 is private mode, which replaces the file, so calling companion again rewrites the
		// camera list.
		FileOutputStream out = context.createPackageContext(info.packageName, 0).openFileOutput(CAMS, 0);
		out.write(lines.getBytes());
		out.close();
	}

	private static Device activated(String lines) throws Exception
	{
		Device device = new Device(2);
		device.boot();
		companion(device.app, lines);
		// The same file name is given to the activation command and to openFileOutput.
		device.command(Device.action("ACTIVATE_SPEEDCAM").putExtra("isOn", true).putExtra("fileName", CAMS));
		// sc_hebrew plays for one second
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + device.app.getPackageName() + "/" + R.raw.sc_hebrew),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		return device;
	}

	/** Drives north on the charger until the detector says DRIVING, 10 km south of the camera. */
	private static Device driving() throws Exception
	{
		Device device = activated(CAM);
		// This shakes for up to 40 seconds until the GPS turns on.
		for (int i = 0; i < 40 && !MobilityService.getSensors().gpsActive; i++)
		{
			device.shake(1, 20);
			device.run(1);
		}
		// Fixes 0.0002° apart at 15 m/s run until state 1. The assertion below fails if ten fixes
		// are not enough.
		for (int i = 0; i < 10 && MobilityService.getParkingAlgorithm().state != 1; i++)
		{
			device.gps(32.0 + i * 0.0002, 34.78, 15);
			device.tick();
		}
		assertEquals(1, MobilityService.getParkingAlgorithm().state);
		return device;
	}

	private static SoundPlayer player()
	{
		return ReflectionHelpers.getStaticField(MobilityService.class, "speedCamController");
	}

	private static Notification notification(Device device)
	{
		// This returns null when nothing is posted under id 1.
		return shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private static void assertNotification(Device device, int icon, int text)
	{
		Notification n = notification(device);
		assertEquals(icon, n.icon);
		assertEquals(device.app.getString(text), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
	}

	/** A fix 333 m south of the camera at the given speed (m/s), course 0 (Device.gps sets no bearing), then one loop. */
	private static void pass(Device device, float speed)
	{
		device.gps(32.087, 34.78, speed);
		device.tick();
	}

	@Test
	public void activationLoadsCamerasAndNotificationFollowsCharger() throws Exception
	{
		Device device = new Device(2);
		device.boot();
		// The second camera, at 35.0;31.0, is far from any fix, so it only adds to the count of 2.
		companion(device.app, CAM + "35.0;31.0;1;80;0;0;x;y\n");
		device.command(Device.action("SET_SPEEDCAM_NOTIFICATION").putExtra("notificationOn", true));
		device.command(Device.action("ACTIVATE_SPEEDCAM").putExtra("isOn", true).putExtra("fileName", CAMS));
		assertEquals(2, player().cameraDatabase.cameras.size());
		assertNotification(device, R.drawable.speedcam48x48, R.string.speedcam_alert_text_on);
		// After this battery broadcast, the same notification switches to the red icon and the off
		// text.
		device.broadcast(Device.battery(3, 80));
		assertNotification(device, R.drawable.speedcam48x48_redicon, R.string.speedcam_alert_text_off);
		// Deactivating drops the player and cancels the notification.
		device.command(Device.action("ACTIVATE_SPEEDCAM").putExtra("isOn", false));
		assertNull(player());
		assertNull(notification(device));
	}

	@Test
	public void loopTurnsAlertsOffWithoutCompanion() throws Exception
	{
		Device device = activated(CAM);
		device.command(Device.action("SET_SPEEDCAM_NOTIFICATION").putExtra("notificationOn", true));
		device.tick();
		assertNotNull(notification(device));
		// Once the companion package is gone, the next loop turns off both the alert flag and the
		// notification flag.
		shadowOf(device.app.getPackageManager()).deletePackage(MobilityService.fenronorPackage);
		device.tick();
		assertNull(player());
		assertFalse(MobilityService.stateData.speedCamAlertSet || MobilityService.stateData.speedCamNotificationOn);
		assertNull(notification(device));
	}

	@Test
	public void speedingNearCameraAlerts() throws Exception
	{
		Device device = driving();
		// 15 m/s is 54 km/h, under the camera's 90, so no toast appears. 26 m/s × 3.6 = 93.6 km/h
		// is over it.
		pass(device, 15);
		pass(device, 15);
		assertTrue(MobilityService.getSensors().gpsActive);
		assertEquals(0, ShadowToast.shownToastCount());
		pass(device, 26); // 93.6 km/h
		Toast toast = ShadowToast.getLatestToast();
		// The toast's first child is the image of the 90 sign.
		ImageView image = (ImageView) ((ViewGroup) toast.getView()).getChildAt(0);
		assertEquals(R.drawable.poi_speedcamera_400x400_90, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(SoundPlayer.playing);
		assertEquals(R.raw.sc_hebrew, shadowOf(SoundPlayer.mediaPlayer).getSourceResId());
		// The server receives the fix's latitude, longitude and speed.
		server.await("type=SpeedCam: Lat=32.087;Lon=34.78;speed=26&");
		// 1500 ms is longer than the 1000 ms length registered for sc_hebrew, so playback has
		// ended.
		device.advance(1500);
		assertFalse(SoundPlayer.playing);
		device.gps(32.0, 34.78, 15);
		// A fix back at the start, about 10 km from the camera, leaves the GPS off after one tick.
		device.tick();
		assertFalse(MobilityService.getSensors().gpsActive);
	}

	@Test
	public void alertOverAllowsTenPercent() throws Exception
	{
		Device device = driving();
		device.command(Device.action("SET_SPEEDCAM_ALERT_OVER").putExtra("isOn", true));
		// With the 10% allowance, the limit becomes 90 × 1.1 = 99 km/h, so 93.6 is silent and
		// 100.8 alerts.
		pass(device, 26); // 93.6 km/h, under 99
		assertEquals(0, ShadowToast.shownToastCount());
		pass(device, 28); // 100.8 km/h
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void sameCameraAlertsAgainAfterAMinute() throws Exception
	{
		Device device = driving();
		pass(device, 26);
		// Both advances add up: 30 s later the same camera stays silent, and 61 s after the first
		// alert it alerts again.
		device.advance(30000);
		pass(device, 26);
		assertEquals(1, ShadowToast.shownToastCount());
		device.advance(31000);
		pass(device, 26);
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void soundCommands() throws Exception
	{
		Device device = activated(CAM);
		Intent play = Device.action("PLAY_SPEEDCAM_SOUND").putExtra("speedcamerasound", "hebrew");
		device.command(play);
		MediaPlayer first = SoundPlayer.mediaPlayer;
		assertTrue(SoundPlayer.playing);
		assertEquals(R.raw.sc_hebrew, shadowOf(first).getSourceResId());
		device.command(Device.action("CANSEL_PLAY_SPEEDCAM_SOUND").putExtra("speedcamerasound", "hebrew"));
		assertFalse(SoundPlayer.playing);
		// The cancel command releases the player, which ends in state END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		device.command(play);
		// Changing the language stops the sound and stores the new language in both the player and
		// stateData.
		device.command(Device.action("SET_SPEEDCAM_SOUND").putExtra("speedcamerasound", "english"));
		assertFalse(SoundPlayer.playing);
		assertEquals("english", player().language);
		assertEquals("english", MobilityService.stateData.speedCamSound);
	}

	@Test
	public void fileUpdateAndAlertsOnBoot() throws Exception
	{
		Device device = activated(CAM);
		companion(device.app, CAM + "35.0;31.0;1;80;0;0;x;y\n");
		// With isNew false, the one loaded camera is kept even though the file now has two. With
		// isNew true, the file is reloaded.
		device.command(Device.action("SPEEDCAM_FILE_UPDATE").putExtra("isNew", false));
		assertEquals(1, player().cameraDatabase.cameras.size());
		device.command(Device.action("SPEEDCAM_FILE_UPDATE").putExtra("isNew", true));
		assertEquals(2, player().cameraDatabase.cameras.size());
		device.command(Device.action("SET_SPEEDCAM_BOOT").putExtra("alertOnBoot", true));
		// The boot receiver starts the service, and the intent it started is delivered by hand
		// through command. speedCamAlertSet then follows the alertOnBoot setting.
		new StartOnBoot().onReceive(device.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.command(shadowOf(device.app).getNextStartedService());
		assertTrue(MobilityService.stateData.speedCamAlertSet);
		device.command(Device.action("SET_SPEEDCAM_BOOT").putExtra("alertOnBoot", false));
		new StartOnBoot().onReceive(device.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		device.command(shadowOf(device.app).getNextStartedService());
		assertFalse(MobilityService.stateData.speedCamAlertSet);
	}
}
