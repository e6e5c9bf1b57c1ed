package org.braretro.kernel;

import org.braretro.exceptions.MessageBusDriverException;

/**
 * Lets org.braretro.kernel make a MessageBusDriverException, whose constructor is not public.
 */
public abstract class MBDExceptionAccessor {

	private static volatile MBDExceptionAccessor DEFAULT;

	public static MBDExceptionAccessor getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(MessageBusDriverException.class.getName(), true, MBDExceptionAccessor.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(MBDExceptionAccessor accessor) {
		DEFAULT = accessor;
	}

	public abstract MessageBusDriverException MessageBusDriverExceptionFacade(String message, String className, String methodName);
}
