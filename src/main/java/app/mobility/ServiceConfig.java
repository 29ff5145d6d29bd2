package app.mobility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Crash report settings of a service, read at run time by CrashReporter.init.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ServiceConfig
{
	// sent as given with every report
	String token();

	/**
	 * With TOAST, the crash handler shows the toast and waits for it before sending the report.
	 */
	ToastMode toast();

	// string resource shown in the crash toast
	int toastText();
}
