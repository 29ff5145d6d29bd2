package app.mobility;

import java.util.Comparator;

// Orders the cameras of a database by their distance from the zero point (0, 0), in degrees
final class CameraDistanceComparator implements Comparator<CameraInfo> {

	private CameraDatabase owner;

	CameraDistanceComparator(CameraDatabase database) {
		owner = database;
	}

	@Override
	public final int compare(CameraInfo a, CameraInfo b) {
		// Latitude and longitude are treated as plane coordinates, e.g. (3, 4) is 5 from the zero
		// point.
		return Double.compare(Math.hypot(a.latitude, a.longitude), Math.hypot(b.latitude, b.longitude));
	}
}
