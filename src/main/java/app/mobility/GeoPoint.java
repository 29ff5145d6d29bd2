package app.mobility;

import fenronor.pd.service.MobilityService;
import fenronor.pd.service.R;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

// A position in degrees, and the request to the report server
public final class GeoPoint {
	public double lat;
	public double lng;

	public GeoPoint(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	/**
	 * Sends the query (a path with its parameters) to the report server that the report_server
	 * resource names and returns the server's answer, or null when it cannot be reached. With log
	 * set, the answer is logged under the tag.
	 */
	public static String fetch(String query, String tag, boolean log) {
		StringBuilder answer = new StringBuilder();
		try {
			// The query is appended as given, so it must already be encoded and must start where
			// the resource ends.
			URL url = new URL(MobilityService.instance.getString(R.string.report_server) + query);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Without these timeouts an unresponsive server could block the calling thread
			// indefinitely.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// An HTTP error status makes getInputStream throw an IOException, which also ends in
			// null.
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				// readLine drops line ends, so a multi-line answer comes back joined without
				// separators.
				for (String line; (line = reader.readLine()) != null; )
					answer.append(line);
			} finally {
				reader.close();
				connection.disconnect();
			}
		} catch (IOException e) {
			Log.w(tag, "server not reached: " + e);
			return null;
		}
		if (log)
			Log.i(tag, "server answer: " + answer);
		return answer.toString();
	}
}
