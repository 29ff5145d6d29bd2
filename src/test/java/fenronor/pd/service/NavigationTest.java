/*
 * Checks the navigation side of the service and its activities under Robolectric. One test boots a
 * Device and sends NAVIGATE_TO_CAR with no parking recorded, then builds the resulting activity
 * and reads its text. Another builds NavigationChooser directly from an intent of parallel arrays
 * and works its list. The last two send launch and prediction commands and read the resulting
 * flags by reflection.
 */
package fenronor.pd.service;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import app.mobility.NavigationChooser;
import app.mobility.ParkingDetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest
{
	@Test
	public void navigateToCarWithoutParkingOpensNoParkingMessage()
	{
		Device device = new Device(3);
		device.boot();
		// No drive has happened, so there is no car location to navigate to.
		device.command(Device.action("NAVIGATE_TO_CAR"));
		Intent started = shadowOf(device.app).getNextStartedActivity();
		assertEquals(NoParkingMessage.class.getName(), started.getComponent().getClassName());
		// setup runs the lifecycle through to resumed, so the layout exists; the text is the first
		// child of the content view.
		NoParkingMessage message = Robolectric.buildActivity(NoParkingMessage.class, started).setup().get();
		TextView text = (TextView) ((ViewGroup) message.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(device.app.getString(R.string.no_parking), text.getText().toString());
	}

	@Test
	public void chooserListsDestinationsLaunchesOneAndExplainsOnLongClick()
	{
		Calendar time = Calendar.getInstance();
		// Only the fields down to minutes are set; the seconds of the current time remain.
		time.set(2024, Calendar.MARCH, 5, 9, 7);	// a Tuesday
		// commands, address, actions and debug are read at the same index, so row 1 pairs Work
		// with the second command and debug text.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavigationChooser.class)
				.putExtra("commands", new String[] {"waze://?ll=32.1,34.8&navigate=yes", "google.navigation:q=32.2,34.9&mode=w"})
				.putExtra("address", new String[] {"Home", "Work"})
				.putExtra("actions", new String[] {Intent.ACTION_VIEW, Intent.ACTION_VIEW})
				.putExtra("debug", new String[] {"Popular destination for Tuesdays", "Most Popular destination"})
				.putExtra("time", time.getTimeInMillis());
		NavigationChooser chooser = Robolectric.buildActivity(NavigationChooser.class, intent).setup().get();
		// The title is the weekday name and hour:minute without zero padding, so 9:07 shows as
		// 9:7.
		assertEquals("TUESDAY 9:7", chooser.getTitle().toString());
		ListView list = chooser.getListView();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Work", list.getAdapter().getItem(1));

		// A long click on position 1 shows that row's debug text in a dialog with an OK button.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Most Popular destination", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the looper after the click, before checking that the dialog is gone.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		// A plain click launches the row's action and URI, then finishes the chooser.
		list.performItemClick(null, 1, 1);
		Intent launched = shadowOf(chooser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, launched.getAction());
		assertEquals(Uri.parse("google.navigation:q=32.2,34.9&mode=w"), launched.getData());
		assertTrue(chooser.isFinishing());
	}

	@Test
	public void launchNavIntentsSetFlagsAndApproachDetection()
	{
		Device device = new Device(3);
		device.boot();
		ParkingDetector detector = MobilityService.getParkingAlgorithm();
		String[] names = {"TELMAP", "NDRIVE", "GOOGLE", "WAZE", "SYGIC"};
		// Each name gives an action LAUNCH_<NAME>_NAV and a field named launch plus the name with
		// only its first letter upper case, so WAZE checks launchWazeOnBt.
		for (String name : names)
		{
			device.command(Device.action("LAUNCH_" + name + "_NAV").putExtra("isOn", true));
			assertTrue(name, ReflectionHelpers.<Boolean>getField(MobilityService.stateData, "launch" + name.charAt(0) + name.substring(1).toLowerCase() + "OnBt"));
			// Turning any one navigator on also enables approach detection, and turning it off
			// disables it again.
			assertTrue(name, ReflectionHelpers.<Boolean>getField(detector, "approachEnabled"));
			device.command(Device.action("LAUNCH_" + name + "_NAV").putExtra("isOn", false));
			assertFalse(name, ReflectionHelpers.<Boolean>getField(detector, "approachEnabled"));
		}
	}

	@Test
	public void debugPredictionRunsTheNavigateNotificationOnlyWithANavigatorSet()
	{
		Device device = new Device(3);
		device.boot();
		// AsyncTasks then run on the calling thread, so their work is done by the time command
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		device.command(Device.action("DEBUG_PREDICTION"));
		// DEBUG_PREDICTION alone sets the mode to 1.
		assertEquals(1, (int) ReflectionHelpers.<Integer>getStaticField(MobilityService.class, "debugPredictionMode"));
		device.command(Device.action("LAUNCH_WAZE_NAV").putExtra("isOn", true));
		device.command(Device.action("DEBUG_PREDICTION_FULL"));
		// With a navigator set, DEBUG_PREDICTION_FULL leaves the mode at 0.
		assertEquals(0, (int) ReflectionHelpers.<Integer>getStaticField(MobilityService.class, "debugPredictionMode"));
		// no prediction source: the chooser's notification is not posted
		assertNull(shadowOf((NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3));
	}
}
