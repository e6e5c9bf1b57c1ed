package org.braretro.kernel;

import org.braretro.threading.SingletonThreadsDemiurge;

/**
 * Lets org.braretro.kernel start the threads demiurge, whose getUniqueInstance() is not public.
 */
public abstract class SThreadsDemiurgeAccessor {

	private static volatile SThreadsDemiurgeAccessor DEFAULT;

	public static SThreadsDemiurgeAccessor getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(SingletonThreadsDemiurge.class.getName(), true, SThreadsDemiurgeAccessor.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(SThreadsDemiurgeAccessor accessor) {
		DEFAULT = accessor;
	}

	public abstract SingletonThreadsDemiurge getUniqueInstanceFacade();
}
