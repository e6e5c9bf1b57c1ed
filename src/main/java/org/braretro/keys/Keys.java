package org.braretro.keys;

import org.braretro.properties.KeysAccessor;

/**
 * Where the configuration files live: the folder 'conf/', relative to the working directory. Each
 * path ends with "/", since the readers append the file name to it.
 */
public final class Keys {

	private static final String path2GeneralProps = "conf/";
	private static final String path2PublishBoxes = "conf/";
	private static final String path2ConsumeBoxes = "conf/";

	static {
		KeysAccessor.setDefault(new KeysAccessor() {
			@Override
			public String getPath2GeneralPropsFacade() {
				return path2GeneralProps;
			}

			@Override
			public String getPath2PublishBoxesFacade() {
				return path2PublishBoxes;
			}

			@Override
			public String getPath2ConsumeBoxesFacade() {
				return path2ConsumeBoxes;
			}
		});
	}

	private Keys() {}
}
