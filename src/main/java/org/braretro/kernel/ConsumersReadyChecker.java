package org.braretro.kernel;

import com.rabbitmq.client.DefaultConsumer;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.utils.StackTraceInfo;

/*
 * Checks whether the consumerTag has been received from the server, since it may still be null
 * right after the consumer has been registered.
 * 
 * We will try again and again, during a few seconds, until we get a consumerTag. 
 */
final class ConsumersReadyChecker {
	
	//logger stuff
	private static Logger logger = Logger.getLogger(ConsumersReadyChecker.class);
	private static String className = ConsumersReadyChecker.class.getSimpleName();
	/**
	 * Must stay below className, because static fields initialise in textual order.
	 */
	private static String logHeader = " MESSAGE BUS DRIVER: " + className + "#";
	//logger stuff

	/*
	 * The variable "tries" corresponds to the number of tries we will do to get a proper consumerTag (or, in other words, the number of times we will call
	 * the DefaultConsumer's getConsumerTag method. The time we will wait for the consumerTag will depend on "wait" and "tries", and it will be obtained by
	 * dividing "wait" by "tries". By default, we will try 200 times, and we will wait 4000ms. So, 4000/200 = 20 milliseconds. This means, we will call
	 * getConsumerTag every 20 milliseconds.
	 * 
	 * We will give up after at least "wait" milliseconds without getting a proper consumerTag.
	 */
	private int tries = 200;
	/**
	 * wait/tries is integer division: 4000/200 = 20 ms per round. If tries is greater than wait,
	 * the sleep becomes 0 and the loop spins without pausing.
	 */
	private long wait = 4000;
	
	ConsumersReadyChecker() {}
	
	private MessageBusDriverException unavailableConsumerTag(long givingUpTime, String header, long timeWaiting, InterruptedException ie) {
		String message = "We couldn't obtain a 'consumerTag' from the servers-brokers (via the basicConsume method) in " + timeWaiting +
								" milliseconds. There could be some issue with the network, or the brokers, which might be overloaded or suffering from some problem. " + 
								"We gave up at " + givingUpTime + " epoch, in milliseconds.";
		
		if (ie != null) {
			message = message + " Besides, there was a InterruptedException while we were waiting for the server to return the 'consumerTag'. " +
							"The exception message was: " + ie.getMessage();
		}
		
		MessageBusDriverException exception = MBDExceptionAccessor.getDefault().MessageBusDriverExceptionFacade(message, className, StackTraceInfo.getCurrentMethodName());
		
		exception.CODE = Errors.UNAVAILABLE_CONSUMER_TAG.getCode();
		exception.SHORT_DESCRIPTION = Errors.UNAVAILABLE_CONSUMER_TAG.getShortDescription();
		exception.LONG_DESCRIPTION = Errors.UNAVAILABLE_CONSUMER_TAG.getLongDescription();
		
		return exception;
	}
	
	/**
	 * Worst case is 200 rounds of 20 ms, about 4000 ms, followed by one last check. timeWaiting
	 * adds up the planned sleeps, not measured time.
	 */
	void checkConsumerTag(DefaultConsumer consumer) throws MessageBusDriverException {
		int rounds = 0;
		long timeWaiting = 0;
		
		while((consumer.getConsumerTag() == null) && (rounds < tries)) {
			timeWaiting = timeWaiting + (wait/tries);
			rounds++;
			
			try {
				Thread.sleep(wait/tries);
			}
			catch (InterruptedException e) {
				// An interrupt ends the wait at once. The round that had just started is already
				// counted in timeWaiting.
				throw unavailableConsumerTag(System.currentTimeMillis(), logHeader + StackTraceInfo.getCurrentMethodName(), timeWaiting, e);
			}
		}
		
		// Read again after the loop, so a tag that arrives during the last sleep is still
		// accepted.
		if (consumer.getConsumerTag() == null) {
			throw unavailableConsumerTag(System.currentTimeMillis(), logHeader + StackTraceInfo.getCurrentMethodName(), timeWaiting, null);
		}
	}
	
}
