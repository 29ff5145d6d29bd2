/*
 * Turns an Android Configuration into text by reflection, one name=value line per public instance
 * field, for the crash report's configuration section.
 */
package app.mobility;

import android.content.res.Configuration;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public final class ConfigFormatter
{
	/**
	 * Returns one name=value line for each public instance field of the configuration.
	 */
	public static String format(Configuration config)
	{
		StringBuilder out = new StringBuilder();
		for (Field field : Configuration.class.getFields())
		{
			// Static fields are Configuration's constants, not values of this configuration.
			if (Modifier.isStatic(field.getModifiers()))
				continue;
			try
			{
				Object value = field.get(config);
				out.append(field.getName()).append('=').append(value).append('\n');
			}
			catch (IllegalAccessException e)
			{
				Log.w(ConfigLoader.TAG, "Error : ", e);
			}
		}
		return out.toString();
	}
}
