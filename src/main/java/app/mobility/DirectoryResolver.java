package app.mobility;

import android.content.Context;

// Gives the user id sent with each server query
public final class DirectoryResolver {

	public DirectoryResolver() {
	}

	// The installation id, kept in the app's files.
	public String resolve(Context context) {
		// The same value as the INSTALLATION_ID section of crash reports.
		return CameraInfo.getInstallationId(context);
	}
}
