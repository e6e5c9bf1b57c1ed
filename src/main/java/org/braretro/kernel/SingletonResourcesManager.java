package org.braretro.kernel;

import com.five9.scc.security.DecryptionSupport;
import com.rabbitmq.client.AlreadyClosedException;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.exceptions.SingletonObjectException;
import org.braretro.pojos.BoxBean;
import org.braretro.threading.SResourcesManagerAccessor;
import org.braretro.utils.StackTraceInfo;

/**
 * Singleton that keeps, for every configured box, the connection factories, the open publish and
 * consume connections, and the consumers. Reach it only through getUniqueInstance().
 */
public final class SingletonResourcesManager {

	//- - - - - - - - - - - - - -  I N S T A N C E   V A R I A B L E S  - - - - - - - - - - - - - - - - -

	//Log4J Logger
	private static Logger logger = Logger.getLogger(SingletonResourcesManager.class);
	/**
	 * Used both in the log header and as the class name passed into every
	 * SingletonObjectException.
	 */
	private static String className = SingletonResourcesManager.class.getSimpleName();

	//log head "constant" for logging
	private static String logHeader = " MESSAGE BUS DRIVER: "+className+"#";

	/**
	 * Connections Factories stuff: map to hold the connection factories for each box. It's initiated in the 
	 * constructor of this same singleton.
	 */
	private HashMap<String, ConnectionFactory> publishConnsFactoriesMap = null;
	/**
	 * Plain HashMaps: the shown code writes them only in initConnsFactories during construction
	 * and only reads them afterwards.
	 */
	private HashMap<String, ConnectionFactory> consumeConnsFactoriesMap = null;

	/**
	 * Real time Connections containers: containers that hold all the RealTime connections for each box. They're
	 * filled in the constructor of this singleton.
	 */
	private ConcurrentHashMap<String, Connection> realTimePublishContainer = null;
	/**
	 * Keyed by connection id (host address, "-", port), not by box code.
	 */
	private ConcurrentHashMap<String, Connection> realTimeConsumeContainer = null;

	
	/**
	 * Real time Consumers repository: container which holds all the RealTime consumers, keyed by their client-owned
	 * consumer tag. Consumers are removed when a subscription is cancelled or re-subscribed.
	 */
	private ConcurrentHashMap<String, DefaultConsumer> realTimeConsumersRepository = null;
	
	/**
	 * One lock for removal, single re-subscription and full re-subscription, so a consumer cannot
	 * be cancelled while it is being re-created. It is static, but with a single instance that
	 * amounts to one lock per class loader.
	 */
	private static final Object generalReSubscriptionLock = new Object();
	
	/**
	 * Registers the accessor that lets the periodic connection managers reach the unique instance.
	 */
	static {
		SResourcesManagerAccessor.setDefault(new SResourcesManagerAccessor() {
			@Override
			public SingletonResourcesManager getUniqueInstanceFacade() {
				return getUniqueInstance();
			}
		});
	}



	//\ \ \ \ \ \ \ \ \ \ \ \ \ ____B U S I N E S S ____/ / / / / / / / / / / / / / /

	
	private static final String firstNonEmpty(String s1, String s2) {
		// An empty string counts as missing. firstNonEmpty("", "x") gives "x", and when both are
		// null or empty the second is returned unchanged, e.g. firstNonEmpty(null, "") gives "".
		return (s1 != null && !s1.isEmpty()) ? s1 : s2;
	}

	
	//- - - - - - - - - - - -  Consume connections Support methods - - - - - - - - - - - - - - -

	
	/*
	 * Puts a consumer in the repository under its client-owned consumer tag, unless one is already there. Returns the
	 * consumer that was already present, or null.
	 */
	 DefaultConsumer putConsumerAndChannelInRepository(DefaultConsumer consumer) {
		// If a consumer is already stored under this tag, the new one is not stored and the
		// existing one is returned, so a non-null result means the caller's consumer was not
		// registered. A consumer that is not a CustomConsumer fails with ClassCastException.
		return realTimeConsumersRepository.putIfAbsent(((CustomConsumer) consumer).getClientOwnedConsumerTag(), consumer);
	}
	
	
	/*
	 * This removes and cancels a consumer and its channel.
	 */
	void removeAndCancelConsumerAndChannel(String clientOwnedConsumerTag) {

		//Same lock as the re-subscription methods.
		synchronized(generalReSubscriptionLock) {
			
			//Do the actual removing and canceling and return to where we called this method from.
			doRemoveAndCancel(clientOwnedConsumerTag);
		}
	}

	
	/**
	 * Removes the consumer without cancelling it and re-creates its subscription. It throws when
	 * the stored parameters are missing or the creation method is unsupported.
	 */
	void reSubscribe(String clientOwnedConsumerTag) throws MessageBusDriverException, SingletonObjectException {
		
		synchronized(generalReSubscriptionLock) {
			//Do the actual re-subscription, with the "cancel too" param set to "false"
			doReSubscribe(clientOwnedConsumerTag, false);
		}
	}
	

	/**
	 * Re-subscribes every consumer in the repository.
	 * 
	 * When a consume connection goes down the consumers are not cancelled (cancelThemToo is false), as their
	 * connection is already lost. When a new consume connection becomes available the tracker may ask for the
	 * consumers to be cancelled before being re-created (cancelThemToo is true).
	 */
	void reSubscribeAll(boolean cancelThemToo) throws MessageBusDriverException, SingletonObjectException {

		// The numbered trace markers, 0 to 7, show how far the method got when it stopped.
		logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+": -> 0 ");

		//We will use this var to point to any consumer we are going through
		CustomConsumer tmpConsumer = null;

		logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": -> 1 ");
		
		// Java monitors are reentrant, so a nested call that takes this lock again on the same
		// thread does not deadlock.
		synchronized(generalReSubscriptionLock) {
	
			// doReSubscribe removes the current entry and puts it back under the same tag, so the
			// loop walks a copy of the entries. On the live map the entry put back could be visited
			// again, and re-subscribed over and over.
			logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": -> 2 ");
			
			/*
			 * We lock on a separate object, not on the consumers map, because doReSubscribe() changes that map
			 * inside this loop.
			 */

			//For each consumer (clientOwnedConsumerTag/object) in the consumers repo...
			for(Map.Entry<String, DefaultConsumer> entry : new ArrayList<Map.Entry<String, DefaultConsumer>>(this.realTimeConsumersRepository.entrySet())) {

				logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": -> 3 ");
				
				//We get the consumer object as a CustomConsumer object not a DefaultConsumer object so we'll
				//have access to its custom methods.
				tmpConsumer = (CustomConsumer) entry.getValue();

			
				logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": -> 4 ");

				
				//We re-subscribe each of these consumers through the logic that corresponds to its creation method.
				//The "cancelThemToo" value defines if we must cancel the consumers involved in the Message Broker or not.
				doReSubscribe(tmpConsumer.getClientOwnedConsumerTag(), cancelThemToo);
				
				logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": -> 5 ");
				
			}
			
			logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": -> 6 ");
	
			tmpConsumer = null;
			
		}
		
		logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": -> 7 ");
		
	}

	
	/*
	 * Aborts the channel of a consumer whose cancellation failed, so that it doesn't keep holding resources.
	 */
	private void abortChannel(DefaultConsumer consumer, String clientOwnedConsumerTag) {
		
		try {
			// A consumer that was never given a channel makes getChannel() return null, which ends
			// in the NullPointerException handled below.
			consumer.getChannel().abort();
		} catch (IOException e) {
			
			logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
					": there was a IOException when we tried to abort() the channel. The exception message was: " + e.getMessage() );
			
		} catch (NullPointerException e) {
			
			//The consumer has no channel, most likely because it was faked while no consume connection was available.

			logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
					": ATTENTION: we're probably subscribing for the first time a subscription that was FAKED because "
					+ "there weren't consume connections available when the user app tried to subcribe. Its client-owned "
					+ "consumer tag, marked with the word 'TEMPORARY' is: "+clientOwnedConsumerTag );
			
			logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
					": if the tag doesn't include the 'TEMPORARY' word we have something different going on. The"
					+ "exception message was: "+e.getMessage());
			
		}
		
	}
	
	/*
	 * This removes a consumer from the repository and cancels it in its channel. Returns the removed consumer, or null.
	 */
	private DefaultConsumer doRemoveAndCancel(String clientOwnedConsumerTag) {

		//Local logger reference for this method.
		Logger logBuddy = Logger.getLogger(SingletonResourcesManager.class);
		DefaultConsumer tmpConsumer = null;


		logBuddy.trace("doRemoveAndCancel 1");
		//We take the consumer associated with this client-owned consumer tag out of the repository and keep a 
		//reference to it.
		tmpConsumer = this.realTimeConsumersRepository.remove(clientOwnedConsumerTag);
		logBuddy.trace("doRemoveAndCancel 2");
		
		//If we could find a consumer associated with the parameter we've received, cancel it.
		if( tmpConsumer != null ) {

			logBuddy.trace("doRemoveAndCancel 3");
			
			// The repository is keyed by the client-owned tag, while basicCancel needs the
			// server-side tag kept in the consumer. The consumer is already out of the repository,
			// so it stays removed even when cancelling fails.
			try {
			
				//We cancel the consumer in its channel, using the server-side consumer tag kept in the consumer object.
				tmpConsumer.getChannel().basicCancel(tmpConsumer.getConsumerTag());
				logBuddy.trace("doRemoveAndCancel 4");
				
			} catch (IOException | AlreadyClosedException e) {
				
				// A channel whose connection has died throws the client's unchecked
				// AlreadyClosedException; the consumer must still be handed back for re-subscription.
				logBuddy.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
						": there was a "+e.getClass().getSimpleName()+" when we tried to cancel the channel associated with the consumer "
						+ "with this client-owned consumer tag: '"+clientOwnedConsumerTag+"' ,and this server side consumer tag: '"
						+tmpConsumer.getConsumerTag()+"' . It could be either a unexpected error or that the server side "
						+ "consumer tag is unknown. ");
				
				logBuddy.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
						": the exception message was: "+e.getMessage());
				
				//we'll try to abort() the channel
				abortChannel(tmpConsumer, clientOwnedConsumerTag);
				
			} catch (NullPointerException e) {
				
				//The consumer has no channel, most likely because it was faked while no consume connection was available.
				
				logBuddy.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
						": ATTENTION: we're probably subscribing for the first time a subscription that was FAKED because "
						+ "there weren't consume connections available when the user app tried to subcribe. Its client-owned "
						+ "consumer tag, marked with the word 'TEMPORARY' is: "+clientOwnedConsumerTag );
				
				logBuddy.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
						": if the tag doesn't include the 'TEMPORARY' word we have something different going on. The"
						+ "exception message was: "+e.getMessage());
				
				
			} 

		}
		logBuddy.trace("doRemoveAndCancel 7");
		// The removed consumer is returned even when cancelling it failed, so doReSubscribe can
		// still read its stored parameters.
		return tmpConsumer;

	}
	
	
	/*
	 * This only removes a consumer from the repository, without cancelling it. Returns the removed consumer, or null.
	 */
	private DefaultConsumer doRemove(String clientOwnedConsumerTag) {

		//Local logger reference for this method.
		Logger logBuddy = Logger.getLogger(SingletonResourcesManager.class);

		logBuddy.trace("doRemove 1");
		
		//We take the consumer associated with this client-owned consumer tag out of the repository.
		return this.realTimeConsumersRepository.remove(clientOwnedConsumerTag);

	}
	
	
	/*
	 * This is the common code to re-subscribe to a subscription. It's used by reSubscribe and by reSubscribeAll.
	 */
	private void doReSubscribe(String clientOwnedConsumerTag, boolean cancelToo) throws MessageBusDriverException, SingletonObjectException {

		//Local logger reference for this method.
		Logger logBuddy = Logger.getLogger(SingletonResourcesManager.class);

		logBuddy.trace("doReSubscribe 1");
		
		//Here we will store the consumer corresponding with the consumer tag we receive as a parameter.
		CustomConsumer tmpConsumer = null;

		//exchange name of the subscription we're about to re-create
		String exchangeName = null;
		//creation method of the subscription we're about to re-create
		String creationMethod = null;
		//queue of results of the subscription we're about to re-create
		LinkedBlockingQueue<byte[]> resultsQueue = null;

		logBuddy.trace("doReSubscribe 2");
		//If we are cancelling too, we call the doRemoveAndCancel() method. If not, we call the doRemove().
		if(cancelToo) {
			// Cancelling removes the consumer and also ends it on the broker; both paths return
			// the removed consumer, or null when the tag is unknown.
			tmpConsumer = (CustomConsumer) doRemoveAndCancel(clientOwnedConsumerTag);
		} else {
			tmpConsumer = (CustomConsumer) doRemove(clientOwnedConsumerTag);
		}

		logBuddy.trace("doReSubscribe 3");
		//If we could find the consumer corresponding to the consumer tag we've received as a parameter...
		if( tmpConsumer != null ) {
			
			//The CustomConsumer object keeps the parameters it was created with, which we need to recreate the subscription.
			//We grab the exchange name the subscription we're about to re-create belongs to.
			exchangeName = tmpConsumer.getExchangeName();

			logBuddy.trace("doReSubscribe 4");
			//We grab the creation mode of the subscription we're about to re-create.
			creationMethod = tmpConsumer.getCreationMethod();

			logBuddy.trace("doReSubscribe 5");
			//We grab the results queue used by the subscription we're about to re-create.
			resultsQueue = tmpConsumer.getResultsQueue();

			logBuddy.trace("doReSubscribe 6");
			//We make the consumer object null as it won't be used anymore.
			tmpConsumer = null;

			//Check for not-null values on the exchange name.
			logBuddy.trace("doReSubscribe 7");
			// These checks run after the consumer was already taken out of the repository. When
			// one of them throws, the subscription stays out of the repository and nothing is
			// re-created for it.
			if ( exchangeName == null || exchangeName.trim().isEmpty() ) {

				throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
						"The 'exchangeName' obtained from the old Consumer is null or empty." +
						" We cannot re-subscribe. Please, check this error out.", className, StackTraceInfo.getCurrentMethodName() );
			}


			logBuddy.trace("doReSubscribe 8");
			//Check for not-null values on the creation mode.
			if ( creationMethod == null || creationMethod.trim().isEmpty() ) {

				throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
						"The 'creationMethod' obtained from the old Consumer is null or empty." +
						" We cannot re-subscribe. Please, check this error out.", className, StackTraceInfo.getCurrentMethodName() );
			}


			logBuddy.trace("doReSubscribe 9");
			//Check for not-null values on the results queue.
			if ( resultsQueue == null) {
				
				throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade
				("The results queue grabbed from the old Consumer is null. That should not happen." +
						" We cannot resubscribe. Please, check this error out.", className, StackTraceInfo.getCurrentMethodName() );
			}

			//Now we can re-construct the exact subscription we created before, including the creation method and 
			//the queue where the new results will go.

			//Each supported creation method has its own case in the following switch.
			switch (creationMethod) {

			// The stored creation method must match this label exactly, because a String switch
			// compares case-sensitively.
			case "PubSubBroadcast_NonDurableQueue_ContinuousPush":

				BrCastNonDurables localDriver = new BrCastNonDurables();

				logBuddy.trace("doReSubscribe 10");
				//The "old" client-owned consumer tag is reused for the new consumer.
				localDriver.reStartPush(exchangeName,  resultsQueue, clientOwnedConsumerTag);

				logBuddy.trace("doReSubscribe 11");
				break;

			default:
				//If we reach this point, the creation method set for this Consumer object is not supported, therefore,
				//we can't re-subscribe to the subscription created by this consumer object.

				logBuddy.trace("doReSubscribe 12");
				//Raise an exception to warn about this behaviour.
				throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
						"We don't recognize this subscription method: '"+creationMethod+"' ," +
						"therefore, we cannot re-subscribe. Please, check this error out.", className, StackTraceInfo.getCurrentMethodName());

			}//end of the switch statement
		}//end if() we could take away the consumer corresponding to the consumer tag we received as a parameter
		else {
			
			// An unknown tag is only logged; no exception reaches the caller, so reSubscribeAll
			// carries on with the next consumer.
			logBuddy.error(logHeader +StackTraceInfo.getCurrentMethodName()+ 
					": we tried to re-subscribe the subscription with this client-owned consumer tag: '"+clientOwnedConsumerTag+"'"
							+ " ,but could not find it in the consumers repository. This should not happen ever. Please, "
							+ "check it out. ");
		}

	}

	
	//- - - - - - - - - - - -  Connections Initialisers - - - - - - - - - - - - - - - - - - - -
	
	

	/**
	 * This method initializes the connection factories: one per publish box and one per consume box, stored under
	 * the box's key and configured with the box's credentials (the decrypted password when there is one, otherwise
	 * the plain password).
	 */
	private void initConnsFactories() {

		ConnectionFactory tmpConnFactory = null;

		//First, for the PUBLISHING boxes.
		Set<Map.Entry<String, BoxBean>> boxesSet = SPropertiesCacheAccessor.getDefault().getPublishBoxesSet();

		//For each publish box, create its connection factory.
		for( Map.Entry<String, BoxBean> boxEntry : boxesSet) {

			//Create a new ConnFactory for this box
			tmpConnFactory = new ConnectionFactory();

			//Define all of its "connection-relevant" parameters
			tmpConnFactory.setUsername(boxEntry.getValue().getUsername());
			// A non-empty decrypted password takes precedence; the plain password is used only
			// when decryption gives null or an empty string.
			String password = firstNonEmpty(DecryptionSupport.decrypt(boxEntry.getValue().getEncryptedPassword()), boxEntry.getValue().getPassword());
			tmpConnFactory.setPassword(password);
			tmpConnFactory.setVirtualHost(boxEntry.getValue().getVirtualHost());
			tmpConnFactory.setHost(boxEntry.getValue().getHost());
			tmpConnFactory.setPort(boxEntry.getValue().getPort());

			//Populate the Publish Connections Factories map with this just created Connection Factory
			this.publishConnsFactoriesMap.put(boxEntry.getKey(), tmpConnFactory);
		}

		//Do the same for the "Consume" boxes.
		boxesSet = SPropertiesCacheAccessor.getDefault().getConsumeBoxesSet();

		for( Map.Entry<String, BoxBean> boxEntry : boxesSet) {

			//Create a new ConnFactory for this box
			tmpConnFactory = new ConnectionFactory();

			//Define all of its "connection-relevant" parameters
			tmpConnFactory.setUsername(boxEntry.getValue().getUsername());
			// Same precedence as for publish boxes: the decrypted password first, then the plain
			// one.
			String password = firstNonEmpty(DecryptionSupport.decrypt(boxEntry.getValue().getEncryptedPassword()), boxEntry.getValue().getPassword());
			tmpConnFactory.setPassword(password);
			tmpConnFactory.setVirtualHost(boxEntry.getValue().getVirtualHost());
			tmpConnFactory.setHost(boxEntry.getValue().getHost());
			tmpConnFactory.setPort(boxEntry.getValue().getPort());

			//Populate the Consume Connections Factories map with this just created Connection Factory
			this.consumeConnsFactoriesMap.put(boxEntry.getKey(), tmpConnFactory);
		}
	}



	/**
	 * This method initializes all of the real time connections for each box
	 */
	private void initAllConnections() throws SingletonObjectException {

		StringBuilder exceptionsMessages = new StringBuilder();

		//First, for the PUBLISHING boxes, get the Set with the boxes
		Set<Map.Entry<String, BoxBean>> boxesSet = SPropertiesCacheAccessor.getDefault().getPublishBoxesSet();

		// One counter runs across both loops, so after two publish failures a consume failure is
		// reported as "Exception #3".
		int errors = 0;
		
		//For each publish box, open its connection, collecting any exception.
		for( Map.Entry<String, BoxBean> boxEntry : boxesSet) {

			// One failing box does not stop the others. Every box is tried, and the failures are
			// reported together at the end.
			try {
				this.openPublishConnection(boxEntry.getKey());
			} catch ( Exception e ) {
				errors++;
				// Each failure appends a piece such as " | Exception #1: ( IOException )
				// <message>".
				exceptionsMessages.append(" | Exception #"+errors+": ( "+e.getClass().getSimpleName()+" ) "+e.getMessage());
			}
		}


		//Do the same for the Consume boxes
		boxesSet = SPropertiesCacheAccessor.getDefault().getConsumeBoxesSet();

		for( Map.Entry<String, BoxBean> boxEntry : boxesSet) {
			try {
				this.openConsumeConnection(boxEntry.getKey());
			} catch ( Exception e ) {
				errors++;
				exceptionsMessages.append(" | Exception #"+errors+": ( "+e.getClass().getSimpleName()+" ) "+e.getMessage());
			}
		}

		// This is raised only after every box was tried; connections that did open stay registered
		// and tracked.
		if( exceptionsMessages.length() != 0 ) {

			//If we reach this point, we had some exception(s) trying to create the connections.
			//Therefore, raise an exception telling about it.
			throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
					"There were exceptions when we tried to init all the connections. This is the info we gathered: "+exceptionsMessages.toString(), className, StackTraceInfo.getCurrentMethodName());

		}

	}






	//- - - - - - - - - - - -  Shutdown Listener callback methods - - - - - - - - - - - - - - - - - - - -


	private void logShutdownCause(ShutdownSignalException cause) {

		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": "  );
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": The application DID NOT order the shutdown. The available info is: "  );

		// getReason() may be null; String.valueOf then logs the text "null" instead of throwing.
		Object reason = cause.getReason();

		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => Stated reason: " + String.valueOf(reason)  );

		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": ..............................."  );

		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => Exception message: " + cause.getMessage()  );

		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": --------------------------------------------------------------- "  );


	}

	
	private void managePublishConnectionShutdown(String origin, ShutdownSignalException cause) {
		
		Connection conn = null;
		
		//If the signal originated in this connection, cause.getReference() will return the connection.
		if(origin.equals("connection")) {
			
			// The cast relies on the caller: "connection" is passed only for hard errors, whose
			// reference is a Connection.
			conn = (Connection) cause.getReference();
			
		} else {
			//Otherwise the signal came from a channel, so we take its connection.
			conn = ((Channel) cause.getReference()).getConnection();
		}
		
		//Here, if the connection was already shut down, this will do just nothing. If not, it will close it.
		conn.abort();
		
		//Get the box IP ("host address" here) and port, which make up the connection ID it was registered with.
		String connId = conn.getAddress().getHostAddress() + "-" + conn.getPort();
		
		// The tracker is told the connection is dead before the connection is removed from
		// realTimePublishContainer.
		SingletonConnectionsTracker.getUniqueInstance().publishConnectionIsDead(connId);
		
		
		//We remove that connection from the real time publish container.
		// The key must be built exactly as in openPublishConnection, or this remove finds nothing
		// and the dead connection stays registered.
		this.realTimePublishContainer.remove(connId);

		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": "  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": A PUBLISH Connection shut down. Its data are as follows: "
				+" ------------- "  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => Canonical Host Name: "
				+ conn.getAddress().getCanonicalHostName()  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => Host Address: "
				+ conn.getAddress().getHostAddress()  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => Host Name: "
				+ conn.getAddress().getHostName()  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => String representation: "
				+ conn.getAddress().toString()  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => The custom id we defined: "+ connId );
		
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": --------------------------------------------------------------- "  );
		
		//Only shutdowns not ordered by the application get their cause logged.
		if( !cause.isInitiatedByApplication() ) {
		
			// Only shutdowns the application did not order get their cause logged.
			logShutdownCause(cause);
			
		} else {
			
			logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
					": the application ordered the shutdown. It should not happen. Please, check it. "  );
			
		}
				
	}


	/*
	 * Here we manage the consume shutdowns, either the ones deriving from some connection shut down, or the ones deriving
	 * from some channel shut down whose connection is closed. The connection is identified by its host address and port.
	 */
	private void manageConsumeConnectionShutdown(String origin, ShutdownSignalException cause) throws SingletonObjectException, MessageBusDriverException {
		
		Connection conn = null;
		
		//If the signal originated in this connection, cause.getReference() will return the connection.
		if(origin.equals("connection")) {
			
			// Same rule as for publish connections: "connection" comes only with hard errors.
			conn = (Connection) cause.getReference();
			
		} else {
			//Otherwise the signal came from a channel, so we take its connection.
			conn = ((Channel) cause.getReference()).getConnection();
		}
		
		//Here, if the connection was already shut down, this will do just nothing. If not, it will close it.
		conn.abort();
		
		//Get the box IP ("host address" here) and port, which make up the connection ID it was registered with.
		String connId = conn.getAddress().getHostAddress() + "-" + conn.getPort();
		
		//The connections tracker tells us whether all the subscriptions must be re-subscribed after losing this
		//consume connection.
		boolean resubscribeAll = false;
		// The tracker decides whether losing this connection requires re-subscribing everything.
		// The re-subscription below runs while the dead connection is still in
		// realTimeConsumeContainer; it is removed only afterwards.
		resubscribeAll = SingletonConnectionsTracker.getUniqueInstance().consumeConnectionIsDead(connId);
		
		// false because the consumers' channels went down with the connection, so a basicCancel on
		// them could not reach the broker.
		if (resubscribeAll) {
			//The consumers are not cancelled, as their connection is already gone.
			this.reSubscribeAll(false);
		}
		
		
		//We remove that connection from the real time consume container.
		// Removed only after any re-subscription above has finished.
		this.realTimeConsumeContainer.remove(connId);

		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": "  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": A CONSUME Connection shut down. Its data are as follows: "
				+" ------------- "  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => Canonical Host Name: "
				+ conn.getAddress().getCanonicalHostName()  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => Host Address: "
				+ conn.getAddress().getHostAddress()  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => Host Name: "
				+ conn.getAddress().getHostName()  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => String representation: "
				+ conn.getAddress().toString()  );
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": => The custom id we defined: "+ connId );
		
		
		logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ ": --------------------------------------------------------------- "  );
		
		//Only shutdowns not ordered by the application get their cause logged.
		if( !cause.isInitiatedByApplication() ) {
		
			logShutdownCause(cause);
			
		} else {
			
			logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
					": the application ordered the shutdown. It should not happen. Please, check it. "  );
			
		}
						
	}



	
	/**
	 * This is the shutdown listener bound to each publish connection we create.
	 * 
	 * @param conn
	 * @return
	 */
	private Connection addShutdownListenerToPublishConn( Connection conn  ) {

		ShutdownListener listener = new ShutdownListener() {

			/**
			 * Called when the connection or one of its channels shuts down.
			 */
			@Override
			public void shutdownCompleted(ShutdownSignalException cause) {

				//A hard error means the connection itself shut down.
				if( cause.isHardError() ) {

					// A hard error is a connection-level shutdown, so the signal's reference is
					// the Connection itself.
					SingletonResourcesManager.getUniqueInstance().managePublishConnectionShutdown("connection", cause);
					
				} else {

					//Otherwise the signal came from a channel.
					Channel channel = (Channel) cause.getReference();

					// A channel shutdown whose connection is no longer open is handled as a loss
					// of the whole connection.
					if ( !channel.getConnection().isOpen() ) {
						
						SingletonResourcesManager.getUniqueInstance().managePublishConnectionShutdown("channel", cause);
						
					} else {
						
						// The channel number alone can be reused within a connection, so the
						// identity hash is appended; this id is used only in the trace message.
						String channelId = channel.getChannelNumber()+"-"+System.identityHashCode(channel);
						
						if ( !cause.isInitiatedByApplication() ) {
							
							try {
								// Aborting an already-closed channel only releases what it still
								// holds; an IOException here is logged and otherwise ignored.
								channel.abort();
							} catch (IOException e) {
								
								logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
										": there was a IOException when we tried to abort() the channel. The exception message was: " + e.getMessage() );

							}
							SingletonResourcesManager.getUniqueInstance().logShutdownCause(cause);
							
						} else {
							
							logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": the channel '"+channelId+"' has been closed, as ordered.");
						}
					}
				}
			}
		};

		conn.addShutdownListener(listener);
		return conn;
	}


	
	/**
	 * This is the shutdown listener bound to each consume connection we create.
	 * 
	 * @param conn
	 * @return
	 */
	private Connection addShutdownListenerToConsumeConn( Connection conn  ) {

		ShutdownListener listener = new ShutdownListener() {

			/**
			 * Called when the connection or one of its channels shuts down.
			 */
			@Override
			public void shutdownCompleted(ShutdownSignalException cause) {

				//A hard error means the connection itself shut down.
				if( cause.isHardError() ) {

					try {

						// shutdownCompleted cannot throw checked exceptions, so a failure in the
						// shutdown handling, including the re-subscription, ends here. It is only
						// logged and nothing retries it.
						SingletonResourcesManager.getUniqueInstance().manageConsumeConnectionShutdown("connection", cause);
						
					} catch (SingletonObjectException | MessageBusDriverException e) {
						
						logger.fatal(logHeader +StackTraceInfo.getCurrentMethodName()+ 
								": ERROR: there was a "+e.getClass().getSimpleName()+" when we tried to manage the shutdown of some consume connection"
										+ " (it could be the current effective one). To not be able to manage these shutdowns is GRAVE. Please,"
										+ "check it out. NOTE: the CONNECTION was the element that failed.");
						
					}

				} else {

					//Otherwise the signal came from a channel.
					Channel channel = (Channel) cause.getReference();

					// As with publish connections, a closed channel on a closed connection counts
					// as losing the connection.
					if ( !channel.getConnection().isOpen() ) {

						try {
							
							SingletonResourcesManager.getUniqueInstance().manageConsumeConnectionShutdown("channel", cause);
							
						} catch (SingletonObjectException | MessageBusDriverException e) {
							
							logger.fatal(logHeader +StackTraceInfo.getCurrentMethodName()+ 
									": ERROR: there was a "+e.getClass().getSimpleName()+" when we tried to manage the shutdown of some consume connection"
											+ " (it could be the current effective one). To not be able to manage these shutdowns is GRAVE. Please,"
											+ "check it out. NOTE: the CHANNEL was the element that failed.");
						}
						
					} else {
						
						String channelId = channel.getChannelNumber()+"-"+System.identityHashCode(channel);
						
						if ( !cause.isInitiatedByApplication() ) {
							
							try {
								channel.abort();
							} catch (IOException e) {
								
								logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
										": there was a IOException when we tried to abort() the channel. The exception message was: " + e.getMessage() );

							}
							SingletonResourcesManager.getUniqueInstance().logShutdownCause(cause);
							
						} else {
							
							logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": the channel '"+channelId+"' has been closed, as ordered.");
						}
					}
				}
			}
		};

		conn.addShutdownListener(listener);
		return conn;
	}

	
	//- - - - - - - - - - - -  DAO Methods - - - - - - - - - - - - - - - - - - - - -

	/*
	 * This method opens a new publish connection to a box and registers it under its connection id.
	 */
	public void openPublishConnection(String boxCode) throws SingletonObjectException {

		Connection newConn = null;

		//Open the connection with the factory created for this box.
		try {
			
			// A boxCode with no factory makes get return null. The NullPointerException that
			// follows is not wrapped and reaches the caller; initAllConnections catches it as a
			// plain Exception.
			newConn = this.publishConnsFactoriesMap.get(boxCode).newConnection();
			
		} catch (IOException e) {
			throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
					"There was a IOException when we tried to open a new publish connection to the box '"+boxCode+"'. The exception"
							+ " message was: "+e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
		}
		
		// The connection id is the remote host address plus "-" plus the port. Every container
		// lookup and the tracker use this same format, so two connections to the same address and
		// port share one id.
		String connId = newConn.getAddress().getHostAddress() + "-" + newConn.getPort();


		
		//Try to add the newly created connection to the real time conns container. If there's already a connection
		//with an identical ID, close the new one.
		if( this.realTimePublishContainer.putIfAbsent(connId, newConn) != null ) {
			
			try {
				
				newConn.close();
				
			} catch (IOException e) {
				throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
						"There was a IOException when we tried to close the new publish connection opened to the box '"+boxCode+"'. The exception"
								+ " message was: "+e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
			} catch ( NullPointerException e ) {
				
				//Closing failed on a null reference; we only warn about it.
				logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
						": the connection we were trying to close didn't exist yet.");
			}
			// A closed duplicate of a live connection gets no shutdown listener, which would take its
			// closing for the death of the registered one and remove it. A registered connection that
			// is dead, or already gone, is still cleared that way, so a later run can open the box.
			if (this.realTimePublishContainer.getOrDefault(connId, newConn).isOpen()) {
				return;
			}
		} else {
			//The connection is new, so we tell the connections tracker it's available.
			SingletonConnectionsTracker.getUniqueInstance().publishConnectionIsAvailable(connId);
		}

		addShutdownListenerToPublishConn(newConn);
	}
	

	
	/*
	 * This method opens a new consume connection to a box, registers it under its connection id and, if the
	 * connections tracker asks for it, re-subscribes all the subscriptions.
	 */
	public void openConsumeConnection(String boxCode) throws SingletonObjectException, MessageBusDriverException {

		Connection newConn = null;

		//Open the connection with the factory created for this box.
		try {
			
			newConn = this.consumeConnsFactoriesMap.get(boxCode).newConnection();
			
		} catch (IOException e) {
			throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
					"There was a IOException when we tried to open a new consume connection to the box '"+boxCode+"'. The exception"
							+ " message was: "+e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
		}
		
		// Same id format as for publish connections; the shutdown handler rebuilds it the same way
		// to remove the entry.
		String connId = newConn.getAddress().getHostAddress() + "-" + newConn.getPort();


		
		//Try to add the newly created connection to the real time conns container. If there's already a connection
		//with an identical ID, close the new one.
		if( this.realTimeConsumeContainer.putIfAbsent(connId, newConn) != null ) {
			
			try {
				
				newConn.close();
				
			} catch (IOException e) {
				throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
						"There was a IOException when we tried to close the new consume connection opened to the box '"+boxCode+"'. The exception"
								+ " message was: "+e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
			} catch ( NullPointerException e ) {
				
				//Closing failed on a null reference; we only warn about it.
				logger.warn(logHeader +StackTraceInfo.getCurrentMethodName()+ 
						": the connection we were trying to close didn't exist yet.");
			}
			// As for publish connections, only the closed duplicate of a live connection gets no
			// shutdown listener.
			if (this.realTimeConsumeContainer.getOrDefault(connId, newConn).isOpen()) {
				return;
			}
			
		} else {
			//The connection is new, so we tell the connections tracker it's available. The tracker answers whether
			//and how all the subscriptions must be re-subscribed.
			String subscriptionAndMode = null;

			subscriptionAndMode = SingletonConnectionsTracker.getUniqueInstance().consumeConnectionIsAvailable(connId);
			
			// Any answer other than the three listed falls through without re-subscribing. A null
			// answer makes the String switch throw NullPointerException.
			switch(subscriptionAndMode) {
			
			//Re-subscribe everything, cancelling the current consumers first.
			case "reSubscribeAll-cancelThem":
				// The tracker asked for the current consumers to be cancelled on the broker before
				// they are re-created.
				reSubscribeAll(true);
			    break;
			   
			//Re-subscribe everything without cancelling the current consumers.
			case "reSubscribeAll-dontCancelThem" :
				reSubscribeAll(false);
				break;
				
			case "dontReSubscribe":	
				break;
				
			} //end if the mode include re-subscription of all
		}

		// The listener is attached only after any re-subscription triggered by this connection has
		// finished.
		addShutdownListenerToConsumeConn(newConn);

	}
	

	/**
	 * Get a publish connection from its connections container using the connection Id. 
	 * 
	 * @param connId
	 * @return
	 * @throws SingletonObjectException
	 */
	public Connection getPublishConnection(String connId) throws SingletonObjectException{
		try {
			// An unknown id returns null rather than throwing. A null id makes
			// ConcurrentHashMap.get throw NullPointerException, which is wrapped into a
			// SingletonObjectException.
			return realTimePublishContainer.get(connId);
		}
		catch ( Exception e ){
			throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
					"There was a "+e.getClass().getSimpleName()+" when we tried to get . a publish connection. The exception"
							+ " message was: "+e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
		}
	}

	
	/**
	 * Get a consume connection from its connections container using the connection Id. 
	 * 
	 * @param connId
	 * @return
	 * @throws SingletonObjectException
	 */
	public Connection getConsumeConnection(String connId) throws SingletonObjectException {
		try {
			// Same rule as getPublishConnection: an unknown id gives null, a null id gives a
			// wrapped NullPointerException.
			return realTimeConsumeContainer.get(connId);
		}
		catch ( Exception e ){
			throw SOExceptionAccessor.getDefault().SingletonObjectExceptionFacade(
					"There was a "+e.getClass().getSimpleName()+" when we tried to get . a consume connection. The exception"
							+ " message was: "+e.getMessage(), className, StackTraceInfo.getCurrentMethodName());
		}
	}

	
	
	//- - - - - - - - - - - - - -  C O N S T R U C T O R  - - - - - - - - - - - - - - - - - - -

	/**
	 * Private constructor for a singleton
	 */
	private SingletonResourcesManager() {

		//Initialize all the collections we'll need
		this.publishConnsFactoriesMap = new HashMap<String, ConnectionFactory>();
		this.consumeConnsFactoriesMap = new HashMap<String, ConnectionFactory>();

		this.realTimePublishContainer = new ConcurrentHashMap<String, Connection>();
		this.realTimeConsumeContainer = new ConcurrentHashMap<String, Connection>();

		this.realTimeConsumersRepository = new ConcurrentHashMap<String, DefaultConsumer>();

		//Create the ConnectionsFactories for the boxes, taking the connections parameters from the properties cache.
		this.initConnsFactories();

		logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": the connection factories have been created.");

		//Create the connections for each factory.
		try {

			// A failure here does not abort construction. The instance is built with whatever
			// connections did open, and the failures are only logged.
			this.initAllConnections();

		} catch (SingletonObjectException e) {

			//We only log it; the construction carries on.
			logger.error(logHeader +StackTraceInfo.getCurrentMethodName()+ ": there has been a exception while initializing the connections: "+e.getMessage());
		}

		//Warn loudly if no connection at all could be opened.
		if( this.realTimePublishContainer.size() == 0 ) {

			logger.fatal(logHeader +StackTraceInfo.getCurrentMethodName()+ 
					": we could not open any publish connection to the boxes. This is really grave. We'll keep periodically trying to open the connections"
							+ " but, please, take a look at it.");
		}

		if( this.realTimeConsumeContainer.size() == 0 ) {

			logger.fatal(logHeader +StackTraceInfo.getCurrentMethodName()+ 
					": we could not open any consume connection to the boxes. This is really grave. We'll keep periodically trying to open the connections "
							+ "but, please, take a look at it.");
		}

		logger.trace(logHeader +StackTraceInfo.getCurrentMethodName()+ ": we finished initializing the connections.");

	} 



	/// / / / / / / / / / / / / / / / / /   S I N G L E T O N   / / / / / / / / / / / / / / / / / / / / / / / / / /

	/*
	 * Holder for the Java-way Singleton. The instance is created lazily, on the first call to getUniqueInstance().
	 */
	private static class SingletonResourcesManagerHolder {

		/**
		 * Holder idiom: the JVM builds this instance once, when the holder class is first touched.
		 * Another thread that calls getUniqueInstance meanwhile, such as a shutdown listener,
		 * waits until the constructor ends. If the constructor throws an unchecked exception,
		 * holder initialisation fails and later calls get NoClassDefFoundError instead of a new
		 * attempt.
		 */
		public static final SingletonResourcesManager UNIQUE_INSTANCE = new SingletonResourcesManager();

	}

	/*
	 * Package-private accessor for the unique instance.
	 */
	static SingletonResourcesManager getUniqueInstance() {
		
		// Package-private, so only classes in org.braretro.kernel reach the instance.
		return SingletonResourcesManagerHolder.UNIQUE_INSTANCE;
	}

	

}
