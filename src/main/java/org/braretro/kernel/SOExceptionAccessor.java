package org.braretro.kernel;

import org.braretro.exceptions.SingletonObjectException;

/**
 * Lets org.braretro.kernel make a SingletonObjectException, whose constructor is not public.
 */
public abstract class SOExceptionAccessor {

	private static volatile SOExceptionAccessor DEFAULT;

	public static SOExceptionAccessor getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(SingletonObjectException.class.getName(), true, SOExceptionAccessor.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(SOExceptionAccessor accessor) {
		DEFAULT = accessor;
	}

	public abstract SingletonObjectException SingletonObjectExceptionFacade(String message, String className, String methodName);
}
