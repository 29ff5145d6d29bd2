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
		    BluetoothDevice d = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    if (d != null) {
	    	    	BluetoothClass bcls = d.getBluetoothClass();
		    	String name = d.getName();
		    	// Falls back to the hardware address, then to a fixed label, so name is never null
		    	// for the equals and map calls below.
		    	if (name == null){
		    		name = d.getAddress();
		    		if (name == null)
		    			name = "ERROR get BT name";
		    	}
                        // Devices that report no class are ignored: no time is booked and the
                        // pending name is not cleared.
                        if (bcls != null) {
                            
                            // Time is booked only when this device matches the pending name and
                            // the event counter is positive; the counter is used as the
                            // elapsedRealtime start of the connection.
                            if (name.equals(MobilityService.getPendingCommand(service)) 
                                    &&  MobilityService.getEventCounter(service) > 0){
                                long now = SystemClock.elapsedRealtime();
                                // Example: counter 10000 and now 70000 give 60000 ms added to this
                                // device's total.
                                long timeSoFar = now - MobilityService.getEventCounter(service);
				// Zeroed at once so a second event for the same device cannot book the same
				// interval twice.
				MobilityService.setEventCounter(service, 0);
				// Each map value is a one-element long[] holding the running total in ms, keyed by
				// the pending name.
				if ( MobilityService.getKnownCarBluetooth(service).containsKey(MobilityService.getPendingCommand(service))){
					long[] bttime = (long[]) MobilityService.getKnownCarBluetooth(service).get(MobilityService.getPendingCommand(service));
					bttime[0] += timeSoFar;
					MobilityService.getKnownCarBluetooth(service).remove(MobilityService.getPendingCommand(service));
					MobilityService.getKnownCarBluetooth(service).put(MobilityService.getPendingCommand(service), bttime);
				}
				else{
					long[] bttime = new long[1];
					bttime[0] = timeSoFar;
					MobilityService.getKnownCarBluetooth(service).put(MobilityService.getPendingCommand(service), bttime);
				}
                                // The same interval is also booked to the car map, but only while
                                // the driving flag is set.
                                if (MobilityService.isDriving()){
                                    if ( MobilityService.getCarBluetoothSeen(service).containsKey(MobilityService.getPendingCommand(service))){
                                            long[] bttime = (long[]) MobilityService.getCarBluetoothSeen(service).get(MobilityService.getPendingCommand(service));
                                            bttime[0] += timeSoFar;
                                            MobilityService.getCarBluetoothSeen(service).remove(MobilityService.getPendingCommand(service));
                                            MobilityService.getCarBluetoothSeen(service).put(MobilityService.getPendingCommand(service), bttime);
                                    }
                                    else{
                                            long[] bttime = new long[1];
                                            bttime[0] = timeSoFar;
                                            MobilityService.getCarBluetoothSeen(service).put(MobilityService.getPendingCommand(service), bttime);
                                    }
                                }
                                // Cleared whether or not driving was set, so each booked interval
                                // is checked against the flag only once.
                                MobilityService.clearDrivingFlag();
                            }
                                               
                            int deviceClass = bcls.getDeviceClass();
                            
                            // Any of these audio, headset or misc classes clears the car-Bluetooth
                            // flag; other classes leave it unchanged.
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) // car audio
                                    MobilityService.getSensors().screenOnFlag = false;
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) // hands free
                                    MobilityService.getSensors().screenOnFlag = false;
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) // wearable headset
                                    MobilityService.getSensors().screenOnFlag = false;
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) // headphones
                                    MobilityService.getSensors().screenOnFlag = false;
                            if (deviceClass == android.bluetooth.BluetoothClass.Device.Major.MISC) // misc
                                    MobilityService.getSensors().screenOnFlag = false;

                            // Runs for every event with a class, matched or not, so any event of
                            // this kind ends the pending match.
                            MobilityService.setPendingCommand(service, null);
                            MobilityService.setBluetoothStatus("none");
                          }
                    }
		}
        }
    
}
