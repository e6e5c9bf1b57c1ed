/*
 * Exercises the driver's publish and subscribe calls end to end against a running local broker:
 * basicSend publishes to a named exchange, startPush and stopPush add and remove a subscription
 * that fills a caller's queue, and singlePush waits for a single message. Each test uses exchange
 * names of its own, so a message sent by one test does not land in another test's queue. Waits are
 * bounded by poll timeouts or by the Broker helpers, which read the broker's bindings through
 * rabbitmqctl, so a broken driver fails a test instead of hanging it.
 */
package org.braretro.kernel;

import static org.braretro.kernel.Broker.queuesBoundTo;
import static org.braretro.kernel.Broker.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.junit.Test;

/**
 * The publish and subscribe calls, through MessageBusDriver against the local broker.
 */
public class BrCastNonDurablesTest {

	/**
	 * Fetched once per test instance; JUnit 4 creates a new instance for each test method.
	 */
	private final BrCastNonDurables driver = MessageBusDriver.getBrCastNonDurables();

	/**
	 * UTF-8 on both sides makes the byte arrays compared by assertArrayEquals independent of the
	 * platform charset.
	 */
	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void startPushReceivesWhatBasicSendSendsInOrder() throws Exception {
		LinkedBlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
		// The subscription is made before the sends so that it is already in place when they are
		// published; the tag is kept only to end it at the close.
		String tag = driver.startPush("test.order", queue);

		driver.basicSend("test.order", bytes("first"));
		driver.basicSend("test.order", bytes("second"));

		// Each poll waits up to five seconds, so the two polls check both arrival and order:
		// first, then second.
		assertArrayEquals(bytes("first"), queue.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(bytes("second"), queue.poll(5, TimeUnit.SECONDS));
		driver.stopPush(tag);
	}

	@Test
	public void singlePushReturnsWhatIsSentWhileItWaitsAndNullAfterItsTimeout() throws Exception {
		// singlePush blocks, so it runs on the common pool; the checked exception is wrapped
		// because a Supplier cannot throw one, and it would surface from waiting.get as an
		// ExecutionException.
		CompletableFuture<byte[]> waiting = CompletableFuture.supplyAsync(() -> {
			try {
				return driver.singlePush("test.single", 10000L);
			} catch (MessageBusDriverException e) {
				throw new IllegalStateException(e);
			}
		});
		// Its queue is bound a little after the call starts, so the message is sent until it lands.
		long end = System.currentTimeMillis() + 10000;
		// Each pass resends and sleeps 100 ms, for at most 10 seconds, and the loop stops as soon
		// as the future completes, so no further copies are sent after the first delivery.
		while (!waiting.isDone() && System.currentTimeMillis() < end) {
			driver.basicSend("test.single", bytes("single"));
			Thread.sleep(100);
		}
		// The one-second bound matters only when the loop ran out of time without the future
		// completing.
		assertArrayEquals(bytes("single"), waiting.get(1, TimeUnit.SECONDS));

		long start = System.currentTimeMillis();
		// Nothing is ever sent to test.silent, so the 300 ms timeout runs out and null comes back;
		// the elapsed-time check shows the call waited the whole timeout instead of returning
		// early.
		assertNull(driver.singlePush("test.silent", 300L));
		assertTrue(System.currentTimeMillis() - start >= 300);
	}

	@Test
	public void anInterruptedSinglePushLeavesNoSubscriptionBehind() throws Exception {
		Thread waiting = new Thread(() -> {
			try {
				// With a null timeout the call returns only once something ends the wait; here
				// that is the interrupt below.
				driver.singlePush("test.interrupted", null);
			} catch (MessageBusDriverException e) {
				// The interruption ends the wait with this exception.
			}
		});
		waiting.start();
		// An interrupt before the queue is bound would prove nothing, so the test first waits
		// until rabbitmqctl lists a binding for the exchange.
		waitUntil("its queue is bound", () -> !queuesBoundTo("test.interrupted").isEmpty());

		waiting.interrupt();
		waiting.join(5000);
		// join waits at most five seconds; a thread still alive means the interrupt did not end
		// singlePush.
		assertFalse(waiting.isAlive());
		// The auto-delete queue goes once its consumer is cancelled.
		waitUntil("its queue is gone", () -> queuesBoundTo("test.interrupted").isEmpty());
	}

	@Test
	public void stopPushEndsTheSubscription() throws Exception {
		LinkedBlockingQueue<byte[]> stopped = new LinkedBlockingQueue<byte[]>();
		LinkedBlockingQueue<byte[]> control = new LinkedBlockingQueue<byte[]>();
		// Starting and at once stopping leaves the first queue with no subscription; the second
		// subscription on the same exchange is the control.
		driver.stopPush(driver.startPush("test.stop", stopped));
		String controlTag = driver.startPush("test.stop", control);

		driver.basicSend("test.stop", bytes("after stop"));

		// Once the other subscription has the message, the stopped one would have it too.
		assertArrayEquals(bytes("after stop"), control.poll(5, TimeUnit.SECONDS));
		// poll without a timeout returns null at once when the queue is empty.
		assertNull(stopped.poll());
		driver.stopPush(controlTag);
	}

	/**
	 * Runs the call and checks that it fails with the code and short description of the given
	 * Errors constant; a call that returns normally fails the test, and an unchecked exception
	 * propagates.
	 */
	private static void assertCode(Errors expected, ThrowingCall call) {
		try {
			call.run();
			fail("no exception for " + expected);
		} catch (MessageBusDriverException e) {
			assertEquals(expected.getCode(), e.CODE);
			assertEquals(expected.getShortDescription(), e.SHORT_DESCRIPTION);
		}
	}

	/**
	 * Needed because the driver methods throw a checked exception, which Runnable cannot declare.
	 */
	private interface ThrowingCall {
		void run() throws MessageBusDriverException;
	}

	@Test
	public void inputErrorsGiveTheirCodes() {
		assertCode(Errors.ILLEGAL_DESTINATION, () -> driver.basicSend(" ", bytes("x")));
		assertCode(Errors.NULL_MESSAGE, () -> driver.basicSend("test.input", null));
		// An exchange that exists with another type.
		assertCode(Errors.DECLARING_EXCHANGE_CULPRIT_SERVER_OR_NET, () -> driver.basicSend("amq.direct", bytes("x")));
		assertCode(Errors.ILLEGAL_DESTINATION, () -> driver.singlePush("", 100L));
		assertCode(Errors.ILLEGAL_DESTINATION, () -> driver.stopPush(null));

		// A null queue is not an input error: startPush still returns a tag, and that tag carries
		// the TEMPORARY_ prefix.
		assertTrue(driver.startPush("test.input", null).startsWith("TEMPORARY_"));
	}
}
