package fenronor.pd.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * StartOnBoot is a broadcast receiver that starts {@link MobilityService}, marking the start as a boot start.
 *
 */
public class StartOnBoot extends BroadcastReceiver {
	/**
	 *  Starts the mobility service with the "Boot" extra set.
	 *
	 *  @param context the receiver's context
	 *  @param intent the received broadcast
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Create an intent
		Intent serviceON = new Intent();

		// The action is the service class name, and the explicit class name below sends the intent
		// only to this package's service.
		serviceON.setAction(MobilityService.class.getName());
		serviceON.setClassName(context.getPackageName(), MobilityService.class.getName());

		// The extra is the string "true", not a boolean, so it must be read as a string extra.
		serviceON.putExtra("Boot", "true");
		Log.i("PDTest", getClass().getName() + " onBoot");
		context.startService(serviceON);
	}
}
