/*
 * Runs on each alarm broadcast. If the service's static running flag is false, it starts the
 * service by explicit class name; otherwise it runs one pass of the service's main loop on the
 * receiver thread.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class AlarmReceiver extends BroadcastReceiver{
@Override
public void onReceive(Context context, Intent intent) {
		if(MobilityService.serviceRunning == false){
			Log.e("FenronorPD", "Service is down");
			Intent intentStart = new Intent();
		      intentStart.setAction("fenronor.pd.service.intent.action.ALGORITHM");
				intentStart.setClassName(context.getPackageName(), MobilityService.class.getName());
				context.startService(intentStart);
			}
		else
		{			
			try{
			MobilityService.runMainLoop();
			}
			catch(Exception e)
			{
				// Exceptions from the loop are logged and swallowed, so the receiver always
				// returns normally.
				e.printStackTrace();
        		Log.e("FenronorPD", "mainLoop exception : " + e.getMessage() + " --- " + e.toString());
			}		
		}
}
}
