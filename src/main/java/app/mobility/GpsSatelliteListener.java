/*
 * Counts GPS status events and, on each satellite-status event, stores in the shared sensors how
 * many visible satellites the current fix uses.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.location.GpsSatellite;
import android.location.GpsStatus;

import java.util.Iterator;

public final class GpsSatelliteListener implements GpsStatus.Listener {

	private MobilityService service;
	public GpsSatelliteListener(MobilityService svc) {
		service = svc;
	}
	
	@Override
	public final void onGpsStatusChanged(int event) {
		// Every event is counted, including started, stopped and first-fix events, which are
		// otherwise ignored.
		MobilityService.getSensors().gpsEventCount++;
		switch (event) {
		case GpsStatus.GPS_EVENT_STARTED:
	        break;
	    case GpsStatus.GPS_EVENT_STOPPED:
	        break;
	    case GpsStatus.GPS_EVENT_FIRST_FIX:
	        break;
	    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
	    	int usedInFix = 0;
	        // Passing null asks the location manager for a fresh GpsStatus object instead of
	        // refilling an existing one.
	        GpsStatus gpsStatus = MobilityService.getSensors().locationManager.getGpsStatus(null);
	        Iterator<GpsSatellite> it = gpsStatus.getSatellites().iterator();
	        while (it.hasNext()){
	        	GpsSatellite satellite = it.next();
	        	if (satellite.usedInFix()) usedInFix++;
	        }
	        // The count is replaced on every status event rather than accumulated.
	        MobilityService.getSensors().satellitesInFix = usedInFix;
	        break;
		}
	}// onGpsStatusChanged
	
}
