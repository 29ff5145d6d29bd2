/*
 * Builds a query from user, version, the public type field and the current time, encodes it with
 * ClientBinder.encode, appends it to a fixed server page path and requests it through
 * GeoPoint.fetch, keeping the second fetch's result in response.
 */
package app.mobility;

import fenronor.pd.service.MobilityService;

import android.util.Log;

import java.sql.Timestamp;

// Runnable that sends a query to the server
public final class ServerQueryTask implements Runnable {
	private String user;
        private String version;
	/**
	 * Set by the caller before run; if left null the query carries type=null.
	 */
	public String type; // request type
        private String response;
        
        public ServerQueryTask(String requestingUser, String currentVersion) {
            user = requestingUser;
            version = currentVersion;
        }
        
        public final void run() {
        	if ( (MobilityService.debugLog & 0) > 0)
        		Log.i("ParkSense", this.getClass().getName() + " run enter");
        	Timestamp ts = new Timestamp(System.currentTimeMillis());
        	String query = "user=" + user + "&version=" + version 
        		+"&type=" + type + "&clientVer=" + version + "&clientTime=" + ts.toString();
        	String preProcQuery = query.trim();
        	String encodedQuery = ClientBinder.encode(preProcQuery);
        	String phpPage = "php/services/l_h_ed.php?"; 
        	String queryString = phpPage + "params=" + encodedQuery;
        	if ((MobilityService.debugLog & 0) > 0)
                    Log.i("ParkSense", this.getClass().getName() + " run - query string is " + queryString);
        	// Runs after encoding, so it turns every space left in the full string, page path
        	// included, into an underscore.
        	queryString = queryString.replace(' ', '_');
        	GeoPoint.fetch(queryString, "ParkSense", true);
        	response = GeoPoint.fetch(queryString, "ParkSense", false);
        	if ( (MobilityService.debugLog & 0) > 0)
        		Log.i("ParkSense", this.getClass().getName() + " run exit");
        }
}
