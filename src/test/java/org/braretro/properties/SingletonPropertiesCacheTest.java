/*
 * Checks the settings and box lists that the properties cache loads from conf/: once in this JVM
 * against the project's own conf/, and in child JVMs against a conf/ written into a temporary
 * folder. runChild writes the files, starts this class's main with that folder as working
 * directory, checks the exit code and returns what the child printed. describe flattens a cache
 * into one line, so each case compares a single string.
 */
package org.braretro.properties;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.braretro.pojos.BoxBean;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration as the properties cache reads it from conf/. A configuration that ends the
 * JVM is tried in a child JVM, whose working directory holds a conf/ of its own.
 */
public class SingletonPropertiesCacheTest {

	private static final String BOX = "{\"box\": {\"host\": \"127.0.0.1\", \"port\": 5672, \"username\": \"guest\", "
			+ "\"password\": \"guest\", \"encryptedPassword\": \"\", \"virtualHost\": \"/\"}}";
	/**
	 * Both favorites name the box in BOX by its host-port id.
	 */
	private static final String FAVORITES = "favoritePublishBox=127.0.0.1-5672\nfavoriteConsumeBox=127.0.0.1-5672\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Order: initial delay, execution lapse, pool size, favorite publish box, favorite consume
	 * box, then the publish and consume box sets; the expected strings follow it.
	 */
	private static String describe(SingletonPropertiesCache cache) {
		return cache.getConnectionThreadsInitialDelay() + " " + cache.getConnectionThreadsExecutionLapse() + " "
				+ cache.getConnectionThreadsPoolSize() + " " + cache.getFavoritePublishBox() + " " + cache.getFavoriteConsumeBox() + " "
				+ boxes(cache.getPublishBoxesSet()) + " " + boxes(cache.getConsumeBoxesSet());
	}

	/**
	 * A TreeSet sorts the name=host-port entries, so the printed set does not depend on the
	 * cache's iteration order.
	 */
	private static Set<String> boxes(Set<Map.Entry<String, BoxBean>> set) {
		Set<String> ids = new TreeSet<String>();
		for (Map.Entry<String, BoxBean> box : set) {
			ids.add(box.getKey() + "=" + box.getValue().getHost() + "-" + box.getValue().getPort());
		}
		return ids;
	}

	/**
	 * The child JVM: prints what the cache read from the conf/ of its working directory.
	 */
	public static void main(String[] args) {
		// Printed without a line break, so the child's whole output equals the expected string; a
		// normal return exits with code 0.
		System.out.print(describe(SingletonPropertiesCache.getUniqueInstance()));
	}

	private String runChild(int expectedExitCode, String general, String publishBoxes, String consumeBoxes) throws Exception {
		// newFolder fails when conf already exists, so a test that calls this twice deletes and
		// recreates the temporary folder in between.
		Path conf = folder.newFolder("conf").toPath();
		Files.writeString(conf.resolve("mbdGeneral.properties"), general);
		Files.writeString(conf.resolve("mbdPublishBoxes.json"), publishBoxes);
		// A null consumeBoxes leaves the file out, to try a missing boxes file.
		if (consumeBoxes != null) {
			Files.writeString(conf.resolve("mbdConsumeBoxes.json"), consumeBoxes);
		}
		// The child runs on the same Java and classpath as the tests, so it loads the same cache
		// class.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// Error output is discarded so only what main prints is compared; stdout is read to end
		// before waitFor, so the child cannot stall on a full pipe.
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), getClass().getName())
				.directory(folder.getRoot()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String output = new String(child.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output serves as the failure message, so an unexpected exit code shows what the
		// child printed.
		assertEquals(output, expectedExitCode, child.waitFor());
		return output;
	}

	@Test
	public void readsTheConfFolder() {
		// These values are what the project's conf/ holds, read from the working directory of the
		// test JVM: two boxes in each list.
		assertEquals("1000 1000 2 127.0.0.1-5672 127.0.0.1-5672 [favoriteBox=127.0.0.1-5672, otherBox=127.0.0.2-5672]"
				+ " [favoriteBox=127.0.0.1-5672, otherBox=127.0.0.2-5672]", describe(SingletonPropertiesCache.getUniqueInstance()));
	}

	@Test
	public void aSettingThatIsNotANumberAndBoxesThatAreNotJsonFallBack() throws Exception {
		String notJson = "this is not JSON, though it is long enough to be parsed";
		assertEquals("60000 500 10 127.0.0.1-5672 127.0.0.1-5672 [box=127.0.0.1-5672] [localBox=127.0.0.1-5672]",
				runChild(0, "connectionThreadsInitialDelay=soon\nconnectionThreadsExecutionLapse=500\nconnectionThreadsPoolSize=ten\n" + FAVORITES,
						BOX, notJson));
	}

	@Test
	public void aFavoriteThatNamesNoBoxAndAMissingBoxesFileEndTheJvm() throws Exception {
		runChild(1, FAVORITES.replace("favoriteConsumeBox=127.0.0.1", "favoriteConsumeBox=127.0.0.9"), BOX, BOX);
		// Emptying and recreating the temporary folder lets runChild create conf/ again.
		folder.delete();
		folder.create();
		// Valid favorites and publish file but no mbdConsumeBoxes.json: this too exits with 1,
		// unlike the unparseable file above, which falls back.
		runChild(1, FAVORITES, BOX, null);
	}
}
