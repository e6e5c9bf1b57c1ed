package org.braretro.kernel;

import java.util.Map;
import java.util.Set;

import org.braretro.pojos.BoxBean;
import org.braretro.properties.SingletonPropertiesCache;

/**
 * Lets org.braretro.kernel reach the properties cache and its boxes, which are not public.
 */
public abstract class SPropertiesCacheAccessor {

	private static volatile SPropertiesCacheAccessor DEFAULT;

	public static SPropertiesCacheAccessor getDefault() {
		if (DEFAULT == null) {
			try {
				// Initialising the fronted class runs its static block, which calls setDefault.
				Class.forName(SingletonPropertiesCache.class.getName(), true, SPropertiesCacheAccessor.class.getClassLoader());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return DEFAULT;
	}

	public static void setDefault(SPropertiesCacheAccessor accessor) {
		DEFAULT = accessor;
	}

	public abstract SingletonPropertiesCache getUniqueInstanceFacade();

	public abstract Set<Map.Entry<String, BoxBean>> getPublishBoxesSet();

	public abstract Set<Map.Entry<String, BoxBean>> getConsumeBoxesSet();
}
