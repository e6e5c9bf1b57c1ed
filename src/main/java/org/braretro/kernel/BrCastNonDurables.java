/*
 * Validates arguments and hands sends, one-shot reads and continuous subscriptions on non-durable
 * queues to a new PubSubBroadcastAuxiliary made for each call, while stopPush cancels a
 * subscription through the SingletonResourcesManager. The class keeps no state of its own beyond
 * static logging fields, so its methods can be called in any order. basicSend, singlePush and
 * stopPush pass failures on to the caller. startPush and reStartPush instead log
 * MessageBusDriverException and IllegalStateException failures and fall back to a fake
 * subscription, so that a subscription is still recorded and can be made real later.
 */
package org.braretro.kernel;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.errors.Errors;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.utils.StackTraceInfo;
import org.braretro.utils.ValidationUtils;

public final class BrCastNonDurables {
	private static String className = BrCastNonDurables.class.getSimpleName();
	
	private static Logger logger = Logger.getLogger(BrCastNonDurables.class);
	/**
	 * Prefixed to every log line written here, followed by the method name taken from
	 * StackTraceInfo.
	 */
	private static String logHeader = "MESSAGE BUS DRIVER: " + className + "#: ";

	/**
	 * Package-private, so instances are only created inside org.braretro.kernel.
	 */
	BrCastNonDurables() {}
	
	/**
	 * Used for exchange names and also for consumer tags in stopPush, so a bad tag is reported
	 * with the ILLEGAL_DESTINATION error too.
	 */
	private void checkDestination(String destination) throws MessageBusDriverException {
		ValidationUtils valUtil = new ValidationUtils();
		
		// Whatever ValidationUtils.usableString rejects is appended to the message as it stands,
		// so a null name shows up as the text "null".
		if (!valUtil.usableString(destination)) {
			MessageBusDriverException exception= MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade("The destination provided is not valid: " + destination, className, StackTraceInfo.getCurrentMethodName());
			
			// The catch blocks in this class log these three fields, so they must be filled before
			// the exception is thrown.
			exception.CODE = Errors.ILLEGAL_DESTINATION.getCode();
			exception.SHORT_DESCRIPTION = Errors.ILLEGAL_DESTINATION.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.ILLEGAL_DESTINATION.getLongDescription();
			
			throw exception;
		}
	}
	
	/**
	 * Only null is rejected, so an empty array passes and is sent.
	 */
	private void checkMessage(byte[] message) throws MessageBusDriverException {
		if (message == null) {
			MessageBusDriverException exception= MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade("The message about to send is null. We won't send it. ", className, StackTraceInfo.getCurrentMethodName());
			
			exception.CODE = Errors.NULL_MESSAGE.getCode();
			exception.SHORT_DESCRIPTION = Errors.NULL_MESSAGE.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.NULL_MESSAGE.getLongDescription();
			
			throw exception;
		}
	}
	
	/**
	 * The queue is where the consumer puts each delivered message body, so a null one would fail
	 * on the first delivery.
	 */
	private void checkCallbackQueue(LinkedBlockingQueue<byte[]> queue) throws MessageBusDriverException {
		if (queue == null) {
			MessageBusDriverException exception= MBDExceptionAccessor.getDefault().
					MessageBusDriverExceptionFacade("The queue passed as a callback object is null. We won't use it. ", className, StackTraceInfo.getCurrentMethodName());
			
			exception.CODE = Errors.NULL_QUEUE.getCode();
			exception.SHORT_DESCRIPTION = Errors.NULL_QUEUE.getShortDescription();
			exception.LONG_DESCRIPTION = Errors.NULL_QUEUE.getLongDescription();
			
			throw exception;
		}
	}
	
//MAIN BLOCK OF PUBLIC METHODS
	public void basicSend(String exchangeName, byte[] message) throws MessageBusDriverException {
		// Validation failures reach the caller because they are thrown before the try block.
		// Failures from the send itself are logged and then thrown on, so a normal return means
		// that the message went out.
		checkDestination(exchangeName);
    	checkMessage(message);
    	
    	// A new auxiliary is made for each call, and nothing from it is kept after the call.
    	PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary();
    	
    	try {
    		aux.BasicSend(exchangeName, message);
    	}
    	catch (MessageBusDriverException e) {// we log it, and the caller gets it
    		logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
    				": There was a MessageBusDriver exception when we tried to perform a basicSend. Please, check it out. This is the info we gathered: ");
    		logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR CODE: " + e.CODE);
    		logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
    		logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
    		logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR exception message: " + e.getMessage());
    		// The same exception instance is thrown again, so the caller sees the original code
    		// and descriptions.
    		throw e;
    	}
	}
	
	/**
	 * Neither validation failures nor failures from the auxiliary are logged here; all of them go
	 * straight to the caller. The timeout is handed on without any check.
	 */
	public byte[] singlePush(String exchangeName, Long timeout) throws MessageBusDriverException {
		checkDestination(exchangeName);
		
		PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary();
    	
    	return aux.NonDurableQueue_SinglePush(exchangeName, timeout);
	}
	
	public String startPush(String exchangeName, LinkedBlockingQueue<byte[]> resultsQueue) {
		// Set by a failure either in the checks or in the real start. Once it is set, the call
		// returns the result of the fake push instead.
		boolean fakeThePush = false;
		
		try {
			checkDestination(exchangeName);
			checkCallbackQueue(resultsQueue);
		}
		catch (MessageBusDriverException e1) {// we just log it
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
					": There was a MessageBusDriver exception when we tried to start a push, during the initial checks. Please, check it out. This is the info we gathered: ");
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR CODE: " + e1.CODE);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR SHORT DESCRIPTION: " + e1.SHORT_DESCRIPTION);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR LONG DESCRIPTION: " + e1.LONG_DESCRIPTION);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR exception message: " + e1.getMessage());
			
			// After failed checks, no real push is attempted, but the fake still receives the same
			// arguments, even a null queue or an unusable name.
			fakeThePush = true;
		}

		PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary();
		
		if (!fakeThePush) {//everything seems to be legit
			try {
				// A successful start returns here, so the code below runs only once one of the
				// catch blocks has set the flag.
				return aux.NonDurableQueue_ContinuousPush(exchangeName, resultsQueue);
			}
			catch (IllegalStateException e) {// we just log it
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
						": There was a IllegalStateException exception when we tried to start a push. Please, check it out. The exception message was: " + e.getMessage());
				
				fakeThePush = true;
			}
			catch (MessageBusDriverException e) {// we just log it
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
						": There was a MessageBusDriver exception when we tried to start a push. Please, check it out. This is the info we gathered: ");
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR CODE: " + e.CODE);
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR exception message: " + e.getMessage());
				
				fakeThePush = true;
			}
		}
		
		if (fakeThePush) {
			return aux.fakeNonDurableQueue_ContinuousPush(exchangeName, resultsQueue);
		}
		
		return null;
	}
	
	/**
	 * Unlike startPush, failed checks are only logged and the re-push is still attempted with the
	 * same arguments.
	 */
	void reStartPush(String exchangeName, LinkedBlockingQueue<byte[]> resultsQueue, String clientOwnedConsumerTag) {
		try {
			checkDestination(exchangeName);
			checkCallbackQueue(resultsQueue);
		}
		catch (MessageBusDriverException e1) {// we just log it
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
					": There was a MessageBusDriver exception when we tried to RE-start a push, during the initial checks. Please, check it out. This is the info we gathered: ");
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR CODE: " + e1.CODE);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR SHORT DESCRIPTION: " + e1.SHORT_DESCRIPTION);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR LONG DESCRIPTION: " + e1.LONG_DESCRIPTION);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR exception message: " + e1.getMessage());
		}

		PubSubBroadcastAuxiliary aux = new PubSubBroadcastAuxiliary();
		// Here the flag is set only when the re-push itself fails. Failed checks leave it false.
		boolean fakeThePush = false;
		
		try {
			aux.NonDurableQueue_reContinuousPush(exchangeName, resultsQueue, clientOwnedConsumerTag);
		}
		catch (IllegalStateException e) {// we just log it
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
					": There was a IllegalStateException exception when we tried to RE-start a push. Please, check it out. The exception message was: " + e.getMessage());
			
			fakeThePush = true;
		}
		catch (MessageBusDriverException e) {// we just log it
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
					": There was a MessageBusDriver exception when we tried to RE-start a push. Please, check it out. This is the info we gathered: ");
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR CODE: " + e.CODE);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR SHORT DESCRIPTION: " + e.SHORT_DESCRIPTION);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR LONG DESCRIPTION: " + e.LONG_DESCRIPTION);
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ERROR exception message: " + e.getMessage());
			
			fakeThePush = true;
		}
		
		// The resources manager took the subscription out of its repository before calling this, so a
		// failed re-push, e.g. onto a box that is going down too, would lose it. Kept as a fake under the
		// same tag, it is made real by the next re-subscription of all, as the fakes of startPush are.
		if (fakeThePush) {
			// The channel is null because no live channel exists for this consumer. The
			// creation-method string tells the recovery to subscribe again to a non-durable queue.
			CustomConsumer consumer = new CustomConsumer(exchangeName, "PubSubBroadcast_NonDurableQueue_ContinuousPush", null, resultsQueue);
			// The caller's tag is reused so that later calls with that tag, such as stopPush or a
			// re-subscription, still find this entry.
			consumer.setClientOwnedConsumerTag(clientOwnedConsumerTag);
			SingletonResourcesManager.getUniqueInstance().putConsumerAndChannelInRepository(consumer);
		}
	}

	/**
	 * The consumer tag passes through the same usable-string check as a destination before the
	 * resources manager removes and cancels its consumer and channel.
	 */
	public void stopPush(String consumerTag) throws MessageBusDriverException {
		checkDestination(consumerTag);
		
		SingletonResourcesManager.getUniqueInstance().removeAndCancelConsumerAndChannel(consumerTag);
	}
}
