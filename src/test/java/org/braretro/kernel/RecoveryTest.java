/*
 * Checks how the driver's publish and consume connections fail over to the other box and come
 * back, against a local broker with two boxes. Connections are killed from the broker's side while
 * its listeners are suspended, so no box can reconnect until a test resumes them. Each test first
 * waits in bothBoxesAreUp for all four connections and for the favorite to be in effect, and the
 * After method resumes the listeners whenever a test suspended them, so a failed test does not
 * leave the broker refusing connections. Deliveries are confirmed with sendUntilReceived, whose
 * probes start with "to " and are skipped by nextSent.
 */
package org.braretro.kernel;

import static org.braretro.kernel.Broker.FAVORITE;
import static org.braretro.kernel.Broker.OTHER;
import static org.braretro.kernel.Broker.closeConnection;
import static org.braretro.kernel.Broker.queuesBoundTo;
import static org.braretro.kernel.Broker.rabbitmqctl;
import static org.braretro.kernel.Broker.sendUntilReceived;
import static org.braretro.kernel.Broker.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.rabbitmq.client.Connection;
import com.rabbitmq.client.DefaultConsumer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The recovery of connections and subscriptions, through MessageBusDriver against the local
 * broker, whose two boxes are 127.0.0.1:5672 (the favorite) and 127.0.0.2:5672. Connections are
 * killed from the broker's side.
 */
public class RecoveryTest {

	private final BrCastNonDurables driver = MessageBusDriver.getBrCastNonDurables();
	/**
	 * The tracker reports which boxes are connected and which one is in effect; the manager holds
	 * the connections and, as read by reflection below, the consumers by tag.
	 */
	private final SingletonConnectionsTracker tracker = SingletonConnectionsTracker.getUniqueInstance();
	private final SingletonResourcesManager manager = SingletonResourcesManager.getUniqueInstance();

	/**
	 * Each test starts with both boxes connected and the favorite in use.
	 */
	@Before
	public void bothBoxesAreUp() throws Exception {
		// All six conditions must hold at once;
		// theManagersReopenTheFavoriteAndTheSubscriptionsMoveBack calls this again to wait for the
		// favorite to return.
		waitUntil("both boxes are connected and the favorite is in use", () ->
				tracker.isPublishConnectionAvailable(FAVORITE) && tracker.isPublishConnectionAvailable(OTHER)
				&& tracker.isConsumeConnectionAvailable(FAVORITE) && tracker.isConsumeConnectionAvailable(OTHER)
				&& FAVORITE.equals(tracker.getEffectivePublishBox()) && FAVORITE.equals(tracker.getEffectiveConsumeBox()));
	}

	/**
	 * Starts false in every test, since JUnit creates a new instance per test method.
	 */
	private boolean suspended = false;

	/**
	 * While the listeners are suspended no box can be reconnected.
	 */
	private void suspendListeners() throws Exception {
		// Set before the rabbitmqctl call, so the After method still tries to resume even when
		// this call fails.
		suspended = true;
		rabbitmqctl("suspend_listeners");
	}

	@After
	public void listenersAreResumed() throws Exception {
		if (suspended) {
			rabbitmqctl("resume_listeners");
		}
	}

	/**
	 * Returns the next message that is not a sendUntilReceived probe, failing when any single poll
	 * finds nothing in five seconds; a late probe copy would otherwise be taken for the test's own
	 * message.
	 */
	private static String nextSent(LinkedBlockingQueue<byte[]> queue) throws InterruptedException {
		String message;
		do {
			byte[] body = queue.poll(5, TimeUnit.SECONDS);
			assertNotNull(body);
			message = new String(body, StandardCharsets.UTF_8);
		} while (message.startsWith("to "));
		return message;
	}

	@Test
	public void consumeFailoverMovesEverySubscriptionOnceToTheOtherBox() throws Exception {
		// Enough subscriptions for their tags to share buckets of the consumers repository.
		List<LinkedBlockingQueue<byte[]>> queues = new ArrayList<LinkedBlockingQueue<byte[]>>();
		for (int i = 0; i < 20; i++) {
			queues.add(new LinkedBlockingQueue<byte[]>());
			// The tags are not kept, since none of these subscriptions is stopped.
			driver.startPush("recovery.consume", queues.get(i));
		}

		// The favorite cannot come back meanwhile.
		suspendListeners();
		// Only the favorite's consume connection is closed, and the wait below confirms that
		// consuming has moved to the other box.
		closeConnection(manager.getConsumeConnection(FAVORITE));
		waitUntil("the other box is the consume box", () -> OTHER.equals(tracker.getEffectiveConsumeBox()));
		// Every queue must receive a probe before the order check, showing each subscription was
		// re-created on the other box.
		for (LinkedBlockingQueue<byte[]> queue : queues) {
			sendUntilReceived(driver, "recovery.consume", queue);
		}

		// A subscription re-created twice would deliver each message twice.
		driver.basicSend("recovery.consume", "one".getBytes(StandardCharsets.UTF_8));
		driver.basicSend("recovery.consume", "two".getBytes(StandardCharsets.UTF_8));
		// With the probes cleared, each queue must yield one and then two; a subscription
		// re-created twice would yield one, one, two, and the second assertion would fail.
		for (LinkedBlockingQueue<byte[]> queue : queues) {
			assertEquals("one", nextSent(queue));
			assertEquals("two", nextSent(queue));
		}
	}

	@Test
	public void publishFailoverSendsThroughTheOtherBox() throws Exception {
		LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		driver.startPush("recovery.publish", queue);
		sendUntilReceived(driver, "recovery.publish", queue);

		suspendListeners();
		// The subscription was confirmed before the outage, so a delivery afterwards shows the
		// send went out over the other box's publish connection.
		closeConnection(manager.getPublishConnection(FAVORITE));
		waitUntil("the other box is the publish box", () -> OTHER.equals(tracker.getEffectivePublishBox()));

		driver.basicSend("recovery.publish", "through the other box".getBytes(StandardCharsets.UTF_8));
		assertNotNull(queue.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void theManagersReopenTheFavoriteAndTheSubscriptionsMoveBack() throws Exception {
		LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		LinkedBlockingQueue<byte[]> deadChannelQueue = new LinkedBlockingQueue<byte[]>();
		driver.startPush("recovery.back", queue);
		// A second subscription, whose channel is closed by hand below once it has moved to the
		// other box.
		String deadChannelTag = driver.startPush("recovery.deadChannel", deadChannelQueue);
		suspendListeners();
		closeConnection(manager.getConsumeConnection(FAVORITE));
		closeConnection(manager.getPublishConnection(FAVORITE));
		waitUntil("the other box is in use", () -> OTHER.equals(tracker.getEffectiveConsumeBox()) && OTHER.equals(tracker.getEffectivePublishBox()));
		// Confirms this subscription is live on the other box before its channel is closed.
		sendUntilReceived(driver, "recovery.deadChannel", deadChannelQueue);

		// As when the other box dies just as the favorite comes back: cancelling this consumer
		// meets a closed channel.
		Field repository = SingletonResourcesManager.class.getDeclaredField("realTimeConsumersRepository");
		// The consumers map is a private field of the manager, read by reflection; the value under
		// the tag is taken to be a DefaultConsumer.
		repository.setAccessible(true);
		((DefaultConsumer) ((Map<?, ?>) repository.get(manager)).get(deadChannelTag)).getChannel().close();

		// Resuming lets the favorite reconnect, and bothBoxesAreUp then waits until it is in
		// effect again for both publishing and consuming.
		rabbitmqctl("resume_listeners");
		bothBoxesAreUp();
		sendUntilReceived(driver, "recovery.back", queue);
		// The subscription whose channel was closed must still be moved back and receive.
		sendUntilReceived(driver, "recovery.deadChannel", deadChannelQueue);

		// Were the subscription still on the other box, losing that box would lose it too.
		suspendListeners();
		// A subscription still on the other box would stop receiving once that box's consume
		// connection dies, so the probe below shows it moved to the favorite.
		closeConnection(manager.getConsumeConnection(OTHER));
		waitUntil("the other box is gone", () -> !tracker.isConsumeConnectionAvailable(OTHER));
		sendUntilReceived(driver, "recovery.back", queue);
	}

	@Test
	public void aFakedSubscriptionBecomesRealOnceAConsumeConnectionOpens() throws Exception {
		LinkedBlockingQueue<byte[]> before = new LinkedBlockingQueue<byte[]>();
		LinkedBlockingQueue<byte[]> during = new LinkedBlockingQueue<byte[]>();
		driver.startPush("recovery.before", before);

		suspendListeners();
		// Closes every connection to both boxes; with the listeners suspended none comes back, so
		// the tracker is left with no consume box at all.
		rabbitmqctl("close_all_connections", "--global", "an outage made by a test");
		waitUntil("no consume box is left", () -> tracker.getEffectiveConsumeBox() == null);
		// With no consume connection, startPush still returns instead of failing, and its tag
		// carries the TEMPORARY_ prefix.
		String tag = driver.startPush("recovery.during", during);
		assertTrue(tag, tag.startsWith("TEMPORARY_"));

		rabbitmqctl("resume_listeners");
		waitUntil("a consume box is back", () -> tracker.getEffectiveConsumeBox() != null);
		// After reconnection, both the subscription made during the outage and the one made before
		// it must receive.
		sendUntilReceived(driver, "recovery.during", during);
		sendUntilReceived(driver, "recovery.before", before);
	}

	@Test
	public void aConsumerThatTheBrokerCancelsIsSubscribedAgainUnderItsTag() throws Exception {
		LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		String tag = driver.startPush("recovery.cancel", queue);
		// Deleting the bound queue makes the broker cancel the consumer; the probe below arrives
		// only if the driver subscribes again.
		for (String boundQueue : queuesBoundTo("recovery.cancel")) {
			rabbitmqctl("delete_queue", boundQueue);
		}
		sendUntilReceived(driver, "recovery.cancel", queue);

		LinkedBlockingQueue<byte[]> control = new LinkedBlockingQueue<byte[]>();
		// A control on the same exchange: once it has the post-stop message, the stopped
		// subscription would have it too had stopPush not ended it.
		driver.startPush("recovery.cancel", control);
		// stopPush with the first tag must end the re-created subscription, which shows it was
		// re-created under that same tag.
		driver.stopPush(tag);
		driver.basicSend("recovery.cancel", "after stop".getBytes(StandardCharsets.UTF_8));
		assertNotNull(control.poll(5, TimeUnit.SECONDS));
		// Only a late copy of the messages sent before the stop may still be there.
		for (byte[] body : queue) {
			assertNotEquals("after stop", new String(body, StandardCharsets.UTF_8));
		}
	}

	@Test
	public void openingAConnectionThatIsAlreadyOpenKeepsTheRegisteredOne() throws Exception {
		Connection publish = manager.getPublishConnection(FAVORITE);
		Connection consume = manager.getConsumeConnection(FAVORITE);
		manager.openPublishConnection("favoriteBox");
		manager.openConsumeConnection("favoriteBox");

		// The duplicate was closed; closing it must not count as the favorite's death.
		assertSame(publish, manager.getPublishConnection(FAVORITE));
		assertSame(consume, manager.getConsumeConnection(FAVORITE));
		assertTrue(tracker.isPublishConnectionAvailable(FAVORITE) && tracker.isConsumeConnectionAvailable(FAVORITE));
	}

	@Test
	public void aBoxWhosePasswordCannotBeDecryptedConnectsWithItsPlainOne() {
		// The other box's encryptedPassword is set, and the stand-in decrypts nothing.
		assertTrue(tracker.isPublishConnectionAvailable(OTHER) && tracker.isConsumeConnectionAvailable(OTHER));
	}
}
