package org.braretro.utils;

public final class ValidationUtils {

	/**
	 * @return true when the string is neither null nor blank.
	 */
	public boolean usableString(String text) {
		return text != null && !text.trim().isEmpty();
	}
}
