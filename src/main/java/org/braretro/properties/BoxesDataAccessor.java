package org.braretro.properties;

import org.braretro.keys.BoxesData;

/**
 * Lets org.braretro.properties read the built-in boxes data, which is not public.
 */
public abstract class BoxesDataAccessor {

	private static volatile BoxesDataAccessor DEFAULT;

	public static BoxesDataAccessor getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(BoxesData.class.getName(), true, BoxesDataAccessor.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(BoxesDataAccessor accessor) {
		DEFAULT = accessor;
	}

	public abstract String getPublishBoxesDataFacade();

	public abstract String getConsumeBoxesDataFacade();
}
