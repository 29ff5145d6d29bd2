package app.mobility;

import fenronor.pd.service.MobilityService;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

//BroadcastReceiver for Bluetooth device events - accumulates connection time per device
public final class BluetoothReceiver extends BroadcastReceiver {
    /**
     * Held only to reach the per-instance accessors on MobilityService; this receiver keeps no
     * per-device state of its own.
     */
    private MobilityService service;
        
        public BluetoothReceiver(MobilityService svc)
        {
            super();
            service = svc;
        }
        
        @Override
        public final void onReceive(Context context, Intent intent) {
		if (intent != null){
		    // Intents without a device extra are ignored entirely, so nothing below runs for them.
		    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    if (device != null) {
	    	    	BluetoothClass btClass = device.getBluetoothClass();
		    	String name = device.getName();
		    	// Falls back to the hardware address, then to a fixed label, so name is never null
		    	// for the equals and map calls below.
		    	if (name == null){
		    		name = device.getAddress();
		    		if (name == null)
		    			name = "ERROR get BT name";
		    	}
                        // Devices that report no class are ignored: no time is booked and the
                        // connected name is not cleared.
                        if (btClass != null) {
                            
                            // Time is booked only when this device matches the connected name and
                            // a connect time (elapsedRealtime) is set.
                            if (name.equals(MobilityService.getConnectedBtName(service)) 
                                    &&  MobilityService.getBtConnectTime(service) > 0){
                                long now = SystemClock.elapsedRealtime();
                                // Example: connected at 10000 and now 70000 give 60000 ms added to
                                // this device's total.
                                long timeSoFar = now - MobilityService.getBtConnectTime(service);
				// Zeroed at once so a second event for the same device cannot book the same
				// interval twice.
				MobilityService.setBtConnectTime(service, 0);
				// Each map value is a one-element long[] holding the running total in ms, keyed by
				// the connected name.
				if ( MobilityService.getBluetoothTimes(service).containsKey(MobilityService.getConnectedBtName(service))){
					long[] bttime = MobilityService.getBluetoothTimes(service).get(MobilityService.getConnectedBtName(service));
					bttime[0] += timeSoFar;
					MobilityService.getBluetoothTimes(service).remove(MobilityService.getConnectedBtName(service));
					MobilityService.getBluetoothTimes(service).put(MobilityService.getConnectedBtName(service), bttime);
				}
				else{
					long[] bttime = new long[1];
					bttime[0] = timeSoFar;
					MobilityService.getBluetoothTimes(service).put(MobilityService.getConnectedBtName(service), bttime);
				}
                                // The same interval is also booked to the car map, but only while
                                // the driving flag is set.
                                if (MobilityService.isDriving()){
                                    if ( MobilityService.getDrivingBluetoothTimes(service).containsKey(MobilityService.getConnectedBtName(service))){
                                            long[] bttime = MobilityService.getDrivingBluetoothTimes(service).get(MobilityService.getConnectedBtName(service));
                                            bttime[0] += timeSoFar;
                                            MobilityService.getDrivingBluetoothTimes(service).remove(MobilityService.getConnectedBtName(service));
                                            MobilityService.getDrivingBluetoothTimes(service).put(MobilityService.getConnectedBtName(service), bttime);
                                    }
                                    else{
                                            long[] bttime = new long[1];
                                            bttime[0] = timeSoFar;
                                            MobilityService.getDrivingBluetoothTimes(service).put(MobilityService.getConnectedBtName(service), bttime);
                                    }
                                }
                                // Cleared whether or not driving was set, so each booked interval
                                // is checked against the flag only once.
                                MobilityService.clearDrivingFlag();
                            }
                                               
                            int deviceClass = btClass.getDeviceClass();
                            
                            // Any of these audio, headset or misc classes clears the car-Bluetooth
                            // flag; other classes leave it unchanged.
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) // car audio
                                    MobilityService.getSensors().carBluetoothConnected = false;
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) // hands free
                                    MobilityService.getSensors().carBluetoothConnected = false;
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) // wearable headset
                                    MobilityService.getSensors().carBluetoothConnected = false;
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) // headphones
                                    MobilityService.getSensors().carBluetoothConnected = false;
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.Major.MISC) // misc
                                    MobilityService.getSensors().carBluetoothConnected = false;

                            // Runs for every event with a class, matched or not, so any event of
                            // this kind ends the connection's match.
                            MobilityService.setConnectedBtName(service, null);
                            MobilityService.setBluetoothStatus("none");
                          }
                    }
		}
        }
    
}
