/*
 * Listens for battery-changed broadcasts and keeps charging state and discharge-rate statistics in
 * the shared MobilityService.stateData. Each broadcast first maps the charging status to a code
 * and refreshes the speed-camera notification when the device enters or leaves charging. It then
 * compares the new level with the stored peak to either restart the discharge baselines or update
 * minimum, maximum and average rates in percent per hour. Finally it publishes a summary string to
 * the status report. The order matters because later steps read fields that earlier steps just
 * wrote.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

public final class BatteryReceiver extends BroadcastReceiver {
	
	private MobilityService service;
	public BatteryReceiver(MobilityService svc) {
		service = svc;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
			// Captured before the status is overwritten so the charge/no-charge transition can be
			// detected below.
			int lastStatus = MobilityService.stateData.batteryStatus;
			// detect charging event
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
             // Codes: 0 charging, 1 discharging, 2 not charging, 3 full, 4 anything else; charging
             // and full also raise chargingFlag, which the level logic below reads.
             if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            	 MobilityService.stateData.batteryStatus = 0;
            	 MobilityService.stateData.chargingFlag = true;
             } else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            	 MobilityService.stateData.batteryStatus = 1;
             } else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            	 MobilityService.stateData.batteryStatus = 2;
             } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            	 MobilityService.stateData.batteryStatus = 3;
            	 MobilityService.stateData.chargingFlag = true;
             } else {
            	 MobilityService.stateData.batteryStatus = 4;
             }
             // Notification is refreshed only on a transition: true when moving from a
             // non-charging code into 0 or 3, false when leaving 0 or 3.
             if (((lastStatus != 0) && (lastStatus != 3)) && ((MobilityService.stateData.batteryStatus==0) || (MobilityService.stateData.batteryStatus==3))) {
            	MobilityService.refreshSpeedCamNotification(service, true); 
             } else if ((((lastStatus == 0) || (lastStatus == 3)) && 
            		 ((MobilityService.stateData.batteryStatus!=0) && (MobilityService.stateData.batteryStatus!=3)))){ 
            	MobilityService.refreshSpeedCamNotification(service, false); 
             }
             // save battery level
             float levelPercent = level * 100f / scale; 
             // A lower level than the stored peak means the battery has drained since the last
             // change.
             if (levelPercent < MobilityService.stateData.peakLevel) {
            	 // First drop after charging resets all baselines to the current level and time,
            	 // so no rate is computed on this broadcast.
            	 if (MobilityService.stateData.chargingFlag) { // started discharging, restart max discharge rate calc
    				MobilityService.stateData.dischargeStartLevel = levelPercent;
    				MobilityService.stateData.peakLevel = levelPercent;
    				MobilityService.stateData.sampleLevel = levelPercent;
    				MobilityService.stateData.levelChangeTime = SystemClock.elapsedRealtime();
    				MobilityService.stateData.dischargeSampleTime = SystemClock.elapsedRealtime();
    				MobilityService.stateData.chargeStartTime = SystemClock.elapsedRealtime();
    			} else if (levelPercent < MobilityService.stateData.dischargeStartLevel) {
    				// Average rate in percent per hour since discharge began; 3600000 is
    				// milliseconds per hour and the +1 avoids division by zero. For example, a
    				// drop from 80 to 78 over 1800000 ms gives about 4.0.
    				MobilityService.stateData.dischargeRate = 3600000f * (MobilityService.stateData.dischargeStartLevel - levelPercent)
    						/ (1+SystemClock.elapsedRealtime()-MobilityService.stateData.chargeStartTime);
    			}
    			if (!MobilityService.stateData.chargingFlag) {
    				// Rate from the last peak to now; minRatePerHour below zero marks it as not
    				// yet set, so the first rate is always taken.
    				float rate = 3600000f * (MobilityService.stateData.peakLevel - levelPercent)
    						/ (1+SystemClock.elapsedRealtime()-MobilityService.stateData.levelChangeTime);
    				if ((MobilityService.stateData.minRatePerHour > rate) || (MobilityService.stateData.minRatePerHour < 0f))  
    					MobilityService.stateData.minRatePerHour = rate;
    				// Only samples spanning more than 12 minutes (720000 ms) count toward the
    				// maximum rate, and each accepted sample restarts the sampling window.
    				long deltaT = 1 + SystemClock.elapsedRealtime() - MobilityService.stateData.dischargeSampleTime;
    				if (deltaT > 720000f) { // partial discharge > 12 minutes, sample max discharge
    					float maxRate = 3600000f * (MobilityService.stateData.sampleLevel - levelPercent) /deltaT;
    					if ((MobilityService.stateData.maxRatePerHour < maxRate) || (MobilityService.stateData.maxRatePerHour < 0f)) 
    						MobilityService.stateData.maxRatePerHour = maxRate;
    					MobilityService.stateData.dischargeSampleTime = SystemClock.elapsedRealtime();
    					MobilityService.stateData.sampleLevel = levelPercent; 
    				}
    			} 
    			// After any drop the current level becomes the new peak, so the next drop is
    			// measured from here.
    			MobilityService.stateData.chargingFlag = false;
    			MobilityService.stateData.peakLevel = levelPercent;
    			MobilityService.stateData.levelChangeTime = SystemClock.elapsedRealtime();
             } 
             // A rise in level restarts every baseline and marks charging, even if the status
             // extra did not report charging.
             if (levelPercent > MobilityService.stateData.peakLevel) { // just started charging, save params
            	MobilityService.stateData.peakLevel = levelPercent; 
 				MobilityService.stateData.sampleLevel = levelPercent;
 				MobilityService.stateData.dischargeStartLevel = levelPercent;
 				MobilityService.stateData.levelChangeTime = SystemClock.elapsedRealtime();
 				MobilityService.stateData.dischargeSampleTime = SystemClock.elapsedRealtime();
 				MobilityService.stateData.chargeStartTime = SystemClock.elapsedRealtime();
 				MobilityService.stateData.chargingFlag = true;
             }
			String minRate = Float.toString(MobilityService.stateData.minRatePerHour);
			// Rates are cut to their first four characters for display, so "12.345678" becomes
			// "12.3" and "-1.0" stays whole.
			minRate = minRate.substring(0, Math.min(4, minRate.length()));
			String maxRate = Float.toString(MobilityService.stateData.maxRatePerHour);
			maxRate = maxRate.substring(0, Math.min(4, maxRate.length()));
			String avgRate = Float.toString(MobilityService.stateData.dischargeRate);
			avgRate = avgRate.substring(0, Math.min(4, avgRate.length()));
			// Publishes, for example, "78.0 mn:3.99 mx:6.12 av:4.00" under the key BatteryLevel.
			MobilityService.getStatusReport().properties.setProperty("BatteryLevel", new StringBuilder().append(MobilityService.stateData.peakLevel)
			.append(" mn:").append(minRate).append(" mx:").append(maxRate).append(" av:").append(avgRate).toString());
         }
	}// BroadcastReceiver.onReceive
	
}
