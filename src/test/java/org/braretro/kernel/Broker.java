/*
 * Drives the local broker from the tests by running rabbitmqctl as a child process and parsing its
 * header-less tabular output. closeConnection and queuesBoundTo read list_connections and
 * list_bindings; waitUntil and sendUntilReceived poll with a 20-second limit, so a condition that
 * never comes fails the test instead of hanging it.
 */
package org.braretro.kernel;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.impl.NetworkConnection;

/**
 * Test helper: works the local broker through rabbitmqctl, and waits in bounded polls.
 */
final class Broker {

	/**
	 * Box ids in host-port form, as the tests pass them to the connections tracker and the
	 * resources manager and compare them with the effective boxes.
	 */
	static final String FAVORITE = "127.0.0.1-5672";
	static final String OTHER = "127.0.0.2-5672";

	private Broker() {}

	/**
	 * Runs rabbitmqctl with --quiet placed before the given arguments and returns its output;
	 * stderr is merged into stdout so a failure message shows it, and a non-zero exit fails the
	 * test.
	 */
	static String rabbitmqctl(String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 2];
		command[0] = "rabbitmqctl";
		command[1] = "--quiet";
		System.arraycopy(args, 0, command, 2, args.length);
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// The output is read to end of stream before waitFor, so the child cannot stall on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue("rabbitmqctl " + String.join(" ", args) + ": " + output, process.waitFor() == 0);
		return output;
	}

	/**
	 * Closes one of the driver's connections from the broker's side. The broker knows it by the
	 * client's port.
	 */
	static void closeConnection(Connection connection) throws IOException, InterruptedException {
		// The client's local port is what the broker lists as the connection's peer_port; the cast
		// needs the connection to implement NetworkConnection.
		String clientPort = String.valueOf(((NetworkConnection) connection).getLocalPort());
		for (String line : rabbitmqctl("list_connections", "pid", "peer_port", "--no-table-headers").split("\n")) {
			String[] columns = line.trim().split("\\s+");
			// Blank or unexpected lines split into a column count other than two and are skipped;
			// the first line whose port matches has its pid closed, and the method returns.
			if (columns.length == 2 && columns[1].equals(clientPort)) {
				rabbitmqctl("close_connection", columns[0], "closed by a test");
				return;
			}
		}
		throw new AssertionError("the broker lists no connection from port " + clientPort);
	}

	/**
	 * The queues that the broker lists as bound to the exchange.
	 */
	static List<String> queuesBoundTo(String exchange) {
		List<String> queues = new ArrayList<String>();
		try {
			for (String line : rabbitmqctl("list_bindings", "source_name", "destination_name", "--no-table-headers").split("\n")) {
				String[] columns = line.trim().split("\\s+");
				// Only the source column is compared, exactly; each matching line adds its
				// destination, so a queue bound twice to the exchange appears twice.
				if (columns[0].equals(exchange)) {
					queues.add(columns[1]);
				}
			}
		} catch (IOException | InterruptedException e) {
			// Wrapped as unchecked so the helper can sit inside a BooleanSupplier lambda for
			// waitUntil.
			throw new IllegalStateException(e);
		}
		return queues;
	}

	static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, so one already true returns without sleeping; otherwise
		// it is rechecked every 50 ms until the 20-second assertion fails with the description.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	/**
	 * Sends until the message lands in the queue, since a subscription being re-created may miss
	 * the first sends.
	 */
	static void sendUntilReceived(BrCastNonDurables driver, String exchange, LinkedBlockingQueue<byte[]> queue) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		byte[] message = ("to " + exchange).getBytes(StandardCharsets.UTF_8);
		// Sends once, then waits 200 ms for a delivery; within the 20-second limit that is roughly
		// a hundred sends at most.
		do {
			assertTrue("nothing reached the queue of " + exchange, System.currentTimeMillis() < end);
			driver.basicSend(exchange, message);
		} while (queue.poll(200, TimeUnit.MILLISECONDS) == null);
		// Extra copies from earlier sends may already be queued; clearing drops them, and copies
		// arriving later still start with "to ", which RecoveryTest.nextSent skips.
		queue.clear();
	}
}
