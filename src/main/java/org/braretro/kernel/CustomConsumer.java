package org.braretro.kernel;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.exceptions.SingletonObjectException;
import org.braretro.utils.StackTraceInfo;

/*
 * This class is our custom consumer. It does not care about the connection, since we have set a listener for that (as well as for the channels). 
 * It only cares about managing the messages that are comming, and deliver them to proper recipients. 
 */
final class CustomConsumer extends DefaultConsumer {
	private static Logger logger = Logger.getLogger(CustomConsumer.class);
	private static String className = CustomConsumer.class.getSimpleName();
	/**
	 * Must stay below className, because static fields initialise in textual order.
	 */
	private static String logHeader = " MESSAGE BUS DRIVER: " + className + "#";
	
	//This FIELD is initialized within THIS PACKAGE, by the LIBRARY as well.
	private LinkedBlockingQueue<byte[]> resultsQueue = null;
	
	/*
	 * The "exchangeName" is required by the recovery process, when the client callback has to be re-subscribed.
	 * 
	 * The "creationMethod" is also required because of the recovery process, since when we try to re-SUBSCRIBE, we have to do it for a durable queue,
	 * or for a non durable one.
	 */
	private String exchangeName = null, creationMethod = null;
	
	/*
	 * The client-owned consumerTag identifies this consumer in the resources manager, so that it can be
	 * re-subscribed when the server cancels it unexpectedly.
	 */
	private String clientOwnedConsumerTag = null;
	//END OF FIELDS
	
	CustomConsumer(String exchangeName, String creationMethod, 
			Channel channel, LinkedBlockingQueue<byte[]> resultsQueue) { 
		super(channel);
		this.exchangeName = exchangeName;
		this.creationMethod = creationMethod;
		this.resultsQueue = resultsQueue;
	}
	
	/**
	 * Must be called before the server can cancel this consumer. reSubscribe and cleanAll look the
	 * consumer up by this tag, which stays null until it is set here.
	 */
	public void setClientOwnedConsumerTag(String COConsumerTag) {
		this.clientOwnedConsumerTag = COConsumerTag;
	}
	
	public LinkedBlockingQueue<byte[]> getResultsQueue() {
		return resultsQueue;
	}
	
	public String getExchangeName() {
		return exchangeName;
	}
	
	public String getCreationMethod() {
		return creationMethod;
	}
	
	public String getClientOwnedConsumerTag() {
		return clientOwnedConsumerTag;
	}
	
	private void cleanAll() {
		this.resultsQueue = null;
		
		/*
		 * We have to remove the consumer and its channel from the internal representation of the resource manager.
		 */
		SingletonResourcesManager.getUniqueInstance().removeAndCancelConsumerAndChannel(clientOwnedConsumerTag);
	}
	
	/**
	 * Deliveries that still reach this instance after the queue is released hit the
	 * NullPointerException branch of handleDelivery and are only logged.
	 */
	private void reSubscribe() throws MessageBusDriverException, SingletonObjectException {
		/*
		 * After the re-subscription, this consumer releases its pointer to the queue of results.
		 */
		SingletonResourcesManager.getUniqueInstance().reSubscribe(clientOwnedConsumerTag);
		
		this.resultsQueue = null;
	}
	
	@Override
	public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) throws IOException {
		// LinkedBlockingQueue.add throws NullPointerException for a null body. A null
		// resultsQueue, after reSubscribe or cleanAll, also lands there; in that case a non-null
		// body is logged under the second branch.
		try {
			resultsQueue.add(body);
		}
		catch (NullPointerException | IllegalArgumentException e) {
			if (body == null) {
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": the message received was NULL.");
			}
			else {
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
						": there was something within the message just received that made the queue fail. The exception message was: " + e.getMessage());
				
				// Decoded with the platform default charset, for the log only.
				String message = new String(body);
				
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": ");
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": the content of the message is: ");
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": " + message);
			}
		}
		catch (ClassCastException e) {
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
					": the message just received hadn't the appropriate format (byte[]). Please, check this problem with the administrator of the broker(s)/server(s).");
		}
	}
	
	@Override
	public void handleCancelOk(String consumerTag) {
		super.handleCancelOk(consumerTag);
		
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": the " + className + " with this consumer tag: '" + consumerTag + "'" + 
				" was voluntarily cancelled.");
	}
	
	/*
	 * Called when the server cancels this consumer without our intervention; we try to re-subscribe the user app.
	 */
	@Override
	public void handleCancel(String consumerTag) throws IOException {
		// super runs first, so DefaultConsumer finishes its own cancel handling before the
		// re-subscription starts.
		super.handleCancel(consumerTag);
		
		logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": the " + className + " with this server side consumer tag: '" + consumerTag + "'" + 
				" was UNEXPECTEDLY cancelled without our intervention. We will nullify all the driver's pointers, will remove the consumer and its parent channel " +
				"from the repository and then, we" +
				"will resubscribe the user app. The client-owned consumer tag is: " + clientOwnedConsumerTag);
		
		logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": if the user app kept a pointer to the queue of results, it should still be available.");
		
		// Failures are logged and not rethrown, so handleCancel returns normally even when the
		// re-subscription fails.
		try {
			reSubscribe();
		}
		catch (MessageBusDriverException | SingletonObjectException e) {
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a " +  e.getClass().getSimpleName() + 
					" when we tried to re-subscribe. The exception message was: " + e.getMessage());
		}
	}
	
	@Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {
		// Only logs. This consumer does not re-subscribe on shutdown.
		super.handleShutdownSignal(consumerTag, sig);
		
		logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + 
				": this consumer's channel, or the underlying connection, has been shut down.");
		
		logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + 
				": the connection's listener should manage the original shut down. Anyway, the ShutdownSignalException was: " + sig.getMessage() );
	}
	
	/*
	 * Logs the 'consumerTag' received from the server before and after super sets it in the instance. 
	 */
	@Override
	public void handleConsumeOk(String consumerTag) {
		// Logged before super because getConsumerTag keeps its previous value until
		// super.handleConsumeOk stores the new tag. ConsumersReadyChecker polls for that stored
		// value.
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": [" + System.currentTimeMillis() +
				"] the consumer tag asynchronouslly received from the server is: " + consumerTag);
		
		super.handleConsumeOk(consumerTag);
		
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": [" + System.currentTimeMillis() + 
				"] the consumer tag set in this consumer after the super.handleConsumeOk invocation: " + this.getConsumerTag());
	}

}
