package org.braretro.keys;

import org.braretro.properties.BoxesDataAccessor;

/**
 * The built-in boxes, used when a boxes file is there but cannot be parsed: the local broker
 * with its default user.
 */
public final class BoxesData {

	private static final String builtInBoxesData = "{\"localBox\": {\"host\": \"127.0.0.1\", \"port\": 5672, \"username\": \"guest\", "
			+ "\"password\": \"guest\", \"encryptedPassword\": \"\", \"virtualHost\": \"/\"}}";

	static {
		BoxesDataAccessor.setDefault(new BoxesDataAccessor() {
			@Override
			public String getPublishBoxesDataFacade() {
				return builtInBoxesData;
			}

			@Override
			public String getConsumeBoxesDataFacade() {
				return builtInBoxesData;
			}
		});
	}

	private BoxesData() {}
}
