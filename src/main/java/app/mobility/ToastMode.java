package app.mobility;

/**
 * How a crash is shown to the user.
 */
public enum ToastMode
{
	/**
	 * CrashReporter compares against this to decide whether to show the toast and wait for it.
	 */
	TOAST
}
