package org.braretro.threading;

import org.braretro.kernel.SingletonResourcesManager;

/**
 * Lets org.braretro.threading reach the resources manager, whose getUniqueInstance() is not public.
 */
public abstract class SResourcesManagerAccessor {

	private static volatile SResourcesManagerAccessor DEFAULT;

	public static SResourcesManagerAccessor getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(SingletonResourcesManager.class.getName(), true, SResourcesManagerAccessor.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(SResourcesManagerAccessor accessor) {
		DEFAULT = accessor;
	}

	public abstract SingletonResourcesManager getUniqueInstanceFacade();
}
