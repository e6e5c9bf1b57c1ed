package org.braretro.threading;

import java.util.Map;
import java.util.Set;

import org.braretro.pojos.BoxBean;
import org.braretro.properties.SingletonPropertiesCache;

/**
 * Lets org.braretro.threading reach the properties cache and its boxes, which are not public.
 */
public abstract class SPropertiesCacheAccessor2 {

	private static volatile SPropertiesCacheAccessor2 DEFAULT;

	public static SPropertiesCacheAccessor2 getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(SingletonPropertiesCache.class.getName(), true, SPropertiesCacheAccessor2.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(SPropertiesCacheAccessor2 accessor) {
		DEFAULT = accessor;
	}

	public abstract SingletonPropertiesCache getUniqueInstanceFacade();

	public abstract Set<Map.Entry<String, BoxBean>> getPublishBoxesSet();

	public abstract Set<Map.Entry<String, BoxBean>> getConsumeBoxesSet();
}
