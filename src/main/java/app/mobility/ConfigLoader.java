package app.mobility;

/**
 * Settings of the crash report collectors.
 */
public final class ConfigLoader
{
	public static final String TAG = "MobilityCrash";

	/**
	 * Built eagerly, so getInstance never returns null and needs no locking.
	 */
	private static final ConfigLoader instance = new ConfigLoader();

	public static ConfigLoader getInstance()
	{
		return instance;
	}

	// logcat arguments: the last 100 lines, with time stamps
	public String[] getLogcatArguments()
	{
		return new String[] { "-t", "100", "-v", "time" };
	}

	// shared preference files dumped besides the default ones
	public String[] getPreferenceNames()
	{
		// A new empty array on each call, so a caller may change it without affecting others.
		return new String[0];
	}
}
