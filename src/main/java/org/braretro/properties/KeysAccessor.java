package org.braretro.properties;

import org.braretro.keys.Keys;

/**
 * Lets org.braretro.properties read the paths of the configuration files, which are not public.
 */
public abstract class KeysAccessor {

	private static volatile KeysAccessor DEFAULT;

	public static KeysAccessor getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(Keys.class.getName(), true, KeysAccessor.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(KeysAccessor accessor) {
		DEFAULT = accessor;
	}

	public abstract String getPath2GeneralPropsFacade();

	public abstract String getPath2PublishBoxesFacade();

	public abstract String getPath2ConsumeBoxesFacade();
}
