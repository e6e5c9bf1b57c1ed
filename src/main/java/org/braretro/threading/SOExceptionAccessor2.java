package org.braretro.threading;

import org.braretro.exceptions.SingletonObjectException;

/**
 * Lets org.braretro.threading make a SingletonObjectException, whose constructor is not public.
 */
public abstract class SOExceptionAccessor2 {

	private static volatile SOExceptionAccessor2 DEFAULT;

	public static SOExceptionAccessor2 getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(SingletonObjectException.class.getName(), true, SOExceptionAccessor2.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(SOExceptionAccessor2 accessor) {
		DEFAULT = accessor;
	}

	public abstract SingletonObjectException SingletonObjectExceptionFacade(String message, String className, String methodName);
}
