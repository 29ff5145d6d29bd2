/*
 * Handles network location updates: under a partial wake lock it records the serving cell id and
 * neighbor count from TelephonyManager into MobilityService.stateData, then copies the fix's
 * position, accuracy and time into the sensors' net fields. Provider enable, disable and status
 * callbacks are ignored.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

// Cell location listener
public final class CellLocationListener implements LocationListener {
    
    /**
     * Used for the telephony lookup; the wake lock is taken through MobilityService.instance
     * instead.
     */
    private MobilityService service;

    public CellLocationListener(MobilityService svc) {
        super();
        service = svc;
    }

    public final void onLocationChanged(Location location) {
        PowerManager pm = (PowerManager) MobilityService.instance.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen may be off, until the release
        // in finally.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "angg_cell");
        wl.acquire();

        try {
        CellLocation cellLoc = null;
        TelephonyManager tm = (TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            cellLoc = tm.getCellLocation();
            List<NeighboringCellInfo> neighboringCellList = tm.getNeighboringCellInfo();
            if (neighboringCellList != null && neighboringCellList.size() > 0){
            	// A null or empty neighbor list leaves the previous count in place.
            	MobilityService.stateData.cellNeighbors = neighboringCellList.size();
            }
        }
        // cellLoc is non-null only when tm was found, so tm is usable inside.
        if (cellLoc != null) {
            // record the id of the serving cell
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                // Phone types other than GSM and CDMA leave cellId unchanged.
                GsmCellLocation gsmCellLoc = (GsmCellLocation)cellLoc;
                MobilityService.stateData.cellId = gsmCellLoc.getCid();
            }
            else if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation cdmaCellLoc = (CdmaCellLocation)cellLoc;
                MobilityService.stateData.cellId = cdmaCellLoc.getBaseStationId();
            }
        }
        
            // A null location keeps the previous network fix fields.
            if ( location != null) {
                MobilityService.getSensors().netLat = location.getLatitude();
                MobilityService.getSensors().netLng = location.getLongitude();
                MobilityService.getSensors().netAccuracy = location.getAccuracy();
                // getTime is wall-clock UTC milliseconds, not the elapsedRealtime clock used for
                // sample times.
                MobilityService.getSensors().netFixTime = location.getTime();
            }
            
        } finally {
            // Released even when the cell query or cast above throws.
            wl.release();
        }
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
