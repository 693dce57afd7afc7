/*
 * Thin wrappers over android.util.Log; the Class overloads use the simple class name as the tag,
 * so Tool logs under Tool and an anonymous class logs under an empty tag.
 */
package com.belbevo.androidtool;

import android.util.Log;

/**
 * Log output of the lobby, tagged with the calling class or a given tag.
 */
public class LogManager
{
	public static void Debug(Class<?> cls, String sMsg)
	{
		Log.d(cls.getSimpleName(), sMsg);
	}

	public static void Debug(String sTag, String sMsg)
	{
		Log.d(sTag, sMsg);
	}

	public static void ErrorLog(Class<?> cls, String sMsg)
	{
		Log.e(cls.getSimpleName(), sMsg);
	}

	public static void FrameworkLog(Class<?> cls, String sMsg)
	{
		Log.i(cls.getSimpleName(), sMsg);
	}
}
