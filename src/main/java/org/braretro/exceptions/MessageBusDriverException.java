package org.braretro.exceptions;

import org.braretro.kernel.MBDExceptionAccessor;

/**
 * The checked exception that the driver hands to the user app. It is only made through
 * MBDExceptionAccessor, and whoever throws it sets CODE and both descriptions from Errors.
 */
public final class MessageBusDriverException extends Exception {

	private static final long serialVersionUID = 1L;

	public int CODE;
	public String SHORT_DESCRIPTION;
	public String LONG_DESCRIPTION;

	static {
		MBDExceptionAccessor.setDefault(new MBDExceptionAccessor() {
			@Override
			public MessageBusDriverException MessageBusDriverExceptionFacade(String message, String className, String methodName) {
				return new MessageBusDriverException(message, className, methodName);
			}
		});
	}

	/**
	 * The message starts with the class and method that made it, as the log headers do.
	 */
	MessageBusDriverException(String message, String className, String methodName) {
		super(className + "#" + methodName + ": " + message);
	}
}
