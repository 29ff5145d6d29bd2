package app.mobility;

import fenronor.pd.service.MobilityService;

// The bar values shown on the status line ("A= E= P=") and logged
public final class AccuracyBars {
	/**
	 * Static: creating another AccuracyBars resets the values every other holder shows.
	 */
	public static double accuracyBar;
	public static double eventBar;
	public static double powerBar;

	// Starts all bars at zero; nothing else sets them.
	public AccuracyBars(MobilityService service) {
		accuracyBar = 0;
		eventBar = 0;
		powerBar = 0;
	}
}
