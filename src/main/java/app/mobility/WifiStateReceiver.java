package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

// Wi-Fi network state receiver: a connected Wi-Fi turns the approach detection off
public final class WifiStateReceiver extends BroadcastReceiver {

	private MobilityService service;

	public WifiStateReceiver(MobilityService svc) {
		service = svc;
	}

	/**
	 * wifiTime is the time of the last connect or disconnect, wifiSeenTime the last time a
	 * connection was seen.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
		// Broadcasts without network info are ignored and change no state.
		if (info == null)
			return;
		boolean connected = info.isConnected();
		MobilityService.SensorListeners sensors = MobilityService.getSensors();
		long now = SystemClock.elapsedRealtime();
		// Compared before wifiOnFlag is updated below, so only a change of state moves wifiTime
		// and repeated connected broadcasts keep it.
		if (connected != sensors.wifiOnFlag)
			sensors.wifiTime = now;
		// Every connected broadcast refreshes wifiSeenTime, even when the state has not changed.
		if (connected)
			sensors.wifiSeenTime = now;
		sensors.wifiOnFlag = connected;
		MobilityService.getParkingAlgorithm().setWifiState(connected);
	}
}
