package org.braretro.threading;

import org.braretro.kernel.SingletonConnectionsTracker;

/**
 * Lets org.braretro.threading reach the connections tracker, whose getUniqueInstance() is not public.
 */
public abstract class SConnectionsTrackerAccessor {

	private static volatile SConnectionsTrackerAccessor DEFAULT;

	public static SConnectionsTrackerAccessor getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(SingletonConnectionsTracker.class.getName(), true, SConnectionsTrackerAccessor.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(SConnectionsTrackerAccessor accessor) {
		DEFAULT = accessor;
	}

	public abstract SingletonConnectionsTracker getUniqueInstanceFacade();
}
