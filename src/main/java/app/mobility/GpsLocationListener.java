package app.mobility;

import fenronor.pd.service.MobilityService;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.SystemClock;

// GPS location listener: keeps the latest fix for the main loop
public final class GpsLocationListener implements LocationListener {

	private MobilityService service;

	public GpsLocationListener(MobilityService svc) {
		service = svc;
	}

	/**
	 * The sample time is the elapsed realtime of arrival; the main loop counts the fix as fresh
	 * for three seconds after it.
	 */
	public final void onLocationChanged(Location location) {
		MobilityService.SensorListeners sensors = MobilityService.getSensors();
		// The elapsed-realtime clock keeps counting through sleep and is not moved by wall-clock
		// changes.
		sensors.gpsSampleTime = SystemClock.elapsedRealtime();
		sensors.gpsReceivedAt = sensors.gpsSampleTime;
		// The fix's own time, kept separate from the arrival time above.
		sensors.lastGpsTime = location.getTime();
		sensors.gpsFresh = 1;
		sensors.gpsCounter++;
		sensors.gpsLat = location.getLatitude();
		sensors.gpsLng = location.getLongitude();
		sensors.gpsSpeed = location.getSpeed();
		// A missing bearing, altitude or accuracy reads as zero, so zero can mean either unknown
		// or a true zero.
		sensors.gpsBearing = location.hasBearing() ? location.getBearing() : 0.0f;
		sensors.gpsAltitude = location.hasAltitude() ? location.getAltitude() : 0.0;
		sensors.gpsAccuracy = location.hasAccuracy() ? location.getAccuracy() : 0.0f;
	}

	@Override
	public final void onProviderDisabled(String provider) {
	}

	@Override
	public final void onProviderEnabled(String provider) {
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
