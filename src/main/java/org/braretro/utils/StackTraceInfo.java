package org.braretro.utils;

/**
 * Tells the log lines which method wrote them.
 */
public final class StackTraceInfo {

	private StackTraceInfo() {}

	/**
	 * @return the name of the method that calls this one.
	 */
	public static String getCurrentMethodName() {
		// Element 0 is this method, element 1 the one that called it.
		return new Throwable().getStackTrace()[1].getMethodName();
	}
}
