/*
 * Reacts to broadcasts that carry a Bluetooth device and updates the shared car-Bluetooth flags in
 * MobilityService from the device class.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Handles Bluetooth connections carrying a device and updates the shared car-Bluetooth state
 * from its device class.
 */
public final class BluetoothDeviceReceiver extends BroadcastReceiver {

	private MobilityService service;
	public BluetoothDeviceReceiver(MobilityService svc) {
		service = svc;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		// The intent action is not checked; any intent carrying a device extra is processed.
		if (intent != null) {
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (btDevice != null) {
				BluetoothClass btClass =  btDevice.getBluetoothClass();
				String deviceName = btDevice.getName();
				// Falls back to the hardware address, then to a fixed text, so later code always
				// has a non-null name.
				if (deviceName == null) deviceName = btDevice.getAddress();
				if (deviceName == null) deviceName = "ERROR get BT name";
				// Without a device class nothing is recorded, not even the name or connect time.
				if (btClass != null) {
					int deviceCls = btClass.getDeviceClass();
					MobilityService.setConnectedBtName(service, deviceName);
					// The connect time uses elapsed realtime, which keeps counting through deep
					// sleep.
					MobilityService.setBtConnectTime(service, SystemClock.elapsedRealtime());
					MobilityService.clearDrivingFlag();
					// Car audio and hands-free always mark Bluetooth as connected, the other handled
					// classes only if isCarBluetooth accepts the name.
					if (deviceCls == BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO) {
						MobilityService.getSensors().carBluetoothConnected = true;
						MobilityService.stateData.carBtPresent = 1;
						if (deviceName != null) MobilityService.setBluetoothStatus("CAR_AUDIO " +deviceName);
					}
					if (deviceCls == BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE) {
						MobilityService.getSensors().carBluetoothConnected = true;
						MobilityService.stateData.carBtPresent = 1;
						if (deviceName != null) MobilityService.setBluetoothStatus("HANDSFREE "+deviceName);
					}
					if ((deviceCls == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) && (deviceName != null)) { // wearable headset
						// For this class the flag is overwritten with the name check's result, so
						// it can become false, and carBtPresent and the status text are left
						// unchanged.
						MobilityService.getSensors().carBluetoothConnected = MobilityService.isCarBluetooth(service, deviceName);
					}
					if ((deviceCls == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES) && (deviceName != null)) { // headphones
						MobilityService.getSensors().carBluetoothConnected = MobilityService.isCarBluetooth(service, deviceName);
					}
					// The full device class is compared here against the major MISC value, and the
					// name check decides the flag as with headsets.
					if ((deviceCls == BluetoothClass.Device.Major.MISC) && (deviceName != null)) { // uncategorized
						MobilityService.getSensors().carBluetoothConnected = MobilityService.isCarBluetooth(service, deviceName);
					}
				}
			}
		}
	}// onReceive

}
