package app.mobility;

import fenronor.pd.service.MobilityService;

import android.location.Location;
import android.util.Log;

// Sends the reporter's pending report to the server and keeps the answer
final class ReportRunnable implements Runnable {
	private ParkingReporter reporter;
	private String queryString;

	// The report is built here, on the loop's thread, so the loop's next report cannot
	// change it before this one is sent.
	ReportRunnable(ParkingReporter reporter) {
		this.reporter = reporter;
		ParkingReporter r = reporter;
		// Traffic reports and all other reports are numbered apart. The last index is taken from
		// the saved properties: onCreate builds the reporter before it loads them.
		int index;
		if ("report_multi".equals(r.mode)) {
			// The index is read, increased and saved at once, so the next report gets a new number
			// even if this send fails.
			index = r.trafficIndex = MobilityService.getIntProperty("mTrafficMessageIndex") + 1;
			MobilityService.setIntProperty("mTrafficMessageIndex", index);
		} else {
			index = r.reporterIndex = MobilityService.getIntProperty("ReporterMessageIndex") + 1;
			MobilityService.setIntProperty("ReporterMessageIndex", index);
		}
		// "&"-separated key=value pairs; lat/lng are degrees * 1e6.
		StringBuilder query = new StringBuilder();
		query.append("user=").append(r.reporterName)
			.append("&version=").append(r.reporterTag)
			.append("&index=").append(index)
			.append("&provider=").append(r.provider)
			.append("&mode=").append(r.mode)
			.append("&event=").append(r.event)
			.append("&distance=").append(r.distance)
			.append("&lat=").append(r.latE6)
			.append("&lng=").append(r.lngE6)
			.append("&accuracy=").append(r.accuracy)
			.append("&clientVer=").append(r.clientVersion)
			.append("&parkTime=").append(r.parkTime)
			.append("&parkAppUsed=").append(r.parkAppUsed)
			.append("&recentCalls=").append(r.recentCalls)
			.append("&os=").append(r.osVersion)
			.append("&device=").append(r.deviceModel);
		// Only keepAlive reports carry the device health fields.
		if ("keepAlive".equals(r.mode)) {
			query.append("&accX=").append(r.accX)
				.append("&accY=").append(r.accY)
				.append("&accZ=").append(r.accZ)
				.append("&sensor=").append(r.sensorStatus)
				.append("&bluetooth=").append(r.bluetoothStatus)
				.append("&gps=").append(r.gpsStatus)
				.append("&network=").append(r.networkStatus)
				.append("&gpsOnPercent=").append(r.gpsOnPercent)
				.append("&uptime=").append(r.uptime)
				.append("&parkCount=").append(r.parkCount);
		}
		// loc1 is the current location and loc2 the previous one; each is left out when null.
		if ("ParkingDistance".equals(r.event)) {
			appendLocation(query, "loc1", r.location);
			appendLocation(query, "loc2", r.previousLocation);
		}
		if ("report_multi".equals(r.mode)) {
			// One entry per sample: timeMs,latE6,lngE6,speedKmh,accuracy,bearing,timestamp
			synchronized (r.samples) {
				query.append("&samples=").append(r.samples.size());
				for (int i = 0; i < r.samples.size(); i++) {
					ParkingReporter.Sample s = r.samples.get(i);
					query.append("&s").append(i).append('=').append(s.timeMs)
						.append(',').append(s.latE6).append(',').append(s.lngE6)
						.append(',').append(s.speedKmh).append(',').append(s.accuracy)
						.append(',').append(s.bearing).append(',').append(s.timestamp);
				}
				// Cleared here, so each sample goes into one report only, even if that request
				// then fails.
				r.samples.clear();
			}
		}
		// trim() removes only leading and trailing whitespace, such as a trailing space from the
		// last field value.
		queryString = "php/services/report.php?params=" + ClientBinder.encode(query.toString().trim());
	}

	@Override
	public final void run() {
		try {
			if ((MobilityService.debugLog & 0) > 0)
				Log.i("ParkSense", this.getClass().getName() + " run - query string is " + queryString);
			String response = GeoPoint.fetch(queryString, "ParkSense", false);
			// runMainLoop reads the answer on its next pass.
			if (response != null)
				reporter.serverResponse = response;
		} finally {
			// Released in finally so the locks are freed even when the fetch fails; isHeld
			// prevents releasing a lock that is not held, which throws.
			if (reporter.wakeLock.isHeld())
				reporter.wakeLock.release();
			if (reporter.wifiLock.isHeld())
				reporter.wifiLock.release();
		}
	}

	// Adds "&key=lat,lng,accuracy,time" when the location is known.
	private static void appendLocation(StringBuilder query, String key, Location location) {
		if (location == null)
			return;
		// Raw degrees here, unlike the E6 integers sent for lat and lng.
		query.append('&').append(key).append('=').append(location.getLatitude())
			.append(',').append(location.getLongitude())
			.append(',').append(location.getAccuracy())
			.append(',').append(location.getTime());
	}
}
