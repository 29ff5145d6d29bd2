/*
 * Holds a log suffix: a hyphen followed by SilentFlags.IS_SILENT.
 */
package app.mobility;

public final class LogConstants {

	final static String silentSuffix = "-"
			+ SilentFlags.IS_SILENT;
}
