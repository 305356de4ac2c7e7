/*
 * Writes debug and error lines under one tag, prefixed with the caller's class name, but only when
 * DEBUG_MODE is true.
 */
package ru.symedor.radiocent.impl.utils;

import android.util.Log;

/**
 * Класс предназначен для опечатки отладочных логов
 *
 */
public class LogUtil {
	
	private static final String DEBUG_TAG = "RadioLog";
	/**
	 * While false, neither method evaluates owner or log, so nothing is logged.
	 */
	private static final Boolean DEBUG_MODE = false;

	public static final void logDebug(Object log, Object owner) {
		if (DEBUG_MODE) {
			Log.d(DEBUG_TAG, owner.getClass().getSimpleName() + ". " + (log == null ? "null" : log.toString()));
		}
	}

	public static final void logError(Object log, Object owner) {
		if (DEBUG_MODE) {
		    Log.e(DEBUG_TAG, owner.getClass().getSimpleName() + ". " + (log == null ? "null" : log.toString()));
		}
	}
}
