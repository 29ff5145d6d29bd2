package fenronor.pd.service;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Robolectric refuses GpsStatus listeners above API 30; a device gives this target-22 app them. */
@Implements(LocationManager.class)
public class GpsStatusShadow extends ShadowLocationManager
{
	/**
	 * Reports success without keeping the listener, so no GPS status callbacks ever reach it, and
	 * removal has nothing to undo.
	 */
	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener)
	{
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener)
	{
	}
}
