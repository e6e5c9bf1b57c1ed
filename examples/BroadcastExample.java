import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.braretro.kernel.BrCastNonDurables;
import org.braretro.kernel.MessageBusDriver;

/**
 * Sends each command-line argument through the exchange "example" and prints what comes back.
 */
public class BroadcastExample {

	public static void main(String[] args) throws Exception {
		BrCastNonDurables driver = MessageBusDriver.getBrCastNonDurables();

		LinkedBlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
		String tag = driver.startPush("example", received);

		for (String text : args) {
			driver.basicSend("example", text.getBytes("UTF-8"));
		}
		for (int i = 0; i < args.length; i++) {
			byte[] message = received.poll(5, TimeUnit.SECONDS);
			System.out.println("received: " + (message == null ? null : new String(message, "UTF-8")));
		}

		// Nothing else is sent, so this waits for the whole timeout and prints null.
		byte[] single = driver.singlePush("example", 2000L);
		System.out.println("singlePush: " + (single == null ? null : new String(single, "UTF-8")));

		driver.stopPush(tag);
		// The driver's connections and periodic threads keep the JVM alive, so the example ends it.
		System.exit(0);
	}
}
