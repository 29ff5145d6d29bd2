/*
 * Holds the IS_SILENT key string as one shared constant.
 */
package app.mobility;

public final class SilentFlags
{
	public static final String IS_SILENT = "IS_SILENT";
}
