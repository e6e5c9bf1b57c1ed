package org.braretro.kernel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.braretro.exceptions.MessageBusDriverException;
import org.braretro.exceptions.SingletonObjectException;
import org.braretro.properties.SingletonPropertiesCache;
import org.braretro.threading.SConnectionsTrackerAccessor;
import org.braretro.utils.StackTraceInfo;

/**
 * Singleton that keeps track of the available publish and consume connections, and of the
 * effective box currently used for each of both purposes.
 */
public final class SingletonConnectionsTracker {
	
	/**
	 * The name of this particular class.
	 */
	private static String className = SingletonConnectionsTracker.class.getSimpleName();
	
	/**
	 * A logger for this class.
	 */
	private static Logger logger = Logger.getLogger(SingletonConnectionsTracker.class);
	
	/**
	 * The string that we want to be automatically placed before each log message
	 */
	private static String logHeader = "MESSAGE BUS DRIVER: " + className + "#: ";
	
	/**
	 * Registers the accessor that lets the periodic connection managers reach the unique instance.
	 */
	static {
		SConnectionsTrackerAccessor.setDefault(new SConnectionsTrackerAccessor() {
			@Override
			public SingletonConnectionsTracker getUniqueInstanceFacade() {
				return getUniqueInstance();
			}
		});
	}
	
	
	//The 'favoritePublishBox' holds the IP address of the MQ box and port that we want to use to publish the messages.
	//Its value is obtained from the SingletonPropertiesCache.
	private String favoritePublishBox = null;
	//The 'favoriteConsumeBox' holds the IP address of the MQ box and port that we want to use to subscribe to the queues.
	//Its value is obtained from the SingletonPropertiesCache.
	private String favoriteConsumeBox = null;
	
	//The variable 'effectivePublishBox' refers to the Box that is really present in this moment in time. If the 'favoritePublishBox' is not available, then
	//the application will automatically move to another available box and point the 'effectivePublishBox' to it. 
	//But in case the 'favoritePublishBox' happens to be available, it will be assigned to the 'effectivePublishBox'. 
	private volatile String effectivePublishBox = null;
	//The variable 'effectiveConsumeBox' refers to the Box that is really present in this moment in time. If the 'favoriteConsumeBox' is not available, then
	//the application will automatically move to another available box and point the 'effectiveConsumeBox' to it. 
	//But in case the 'favoriteConsumeBox' happens to be available, it will be assigned to the 'effectiveConsumeBox'.
	private volatile String effectiveConsumeBox = null;

	//The type of this list is 'CopyOnWriteArraySet' because several different threads may try to add and remove elements 
	//from this var at the same time. This type keeps the collection always synchronized without
	//the burden of boilerplate code related with this issue.
	private CopyOnWriteArraySet<String> availablePublishConnections = null;
	//The type of this list is 'CopyOnWriteArraySet' because several different threads may try to add and remove elements 
	//from this var at the same time. This type keeps the collection always synchronized without
	//the burden of boilerplate code related with this issue.
	private CopyOnWriteArraySet<String> availableConsumeConnections = null;
	
	//The objet that we use to lock any potential modification to the publish connections
	private static Object publishConnsModificationLock = null;
	//The object that we use to lock any potential modification to the consume connections
	private static Object consumeConnsModificationLock = null;
	
	/**
	 * Null before any publish connection has reported in and after the last one has died. The
	 * volatile field gives the latest value without taking the lock.
	 */
	public String getEffectivePublishBox() {
		return effectivePublishBox;
	}


	public String getEffectiveConsumeBox() {
		return effectiveConsumeBox;
	}


	/**
	 * Picks one of the available publish connections at random.
	 * @return the id of a random available publish connection, or null if there are none.
	 */		
	private String getRandomAvailablePublishConn () {
		// This check keeps get(0) below from throwing on an empty list. Callers hold the publish
		// lock, and the set is only changed under that lock, so it cannot empty between the check
		// and the copy.
		if (availablePublishConnections.isEmpty()) {
			return null;
		}
		// The set has no positional access, so it is copied into a list. Shuffling the list and
		// taking its first element gives each connection an equal chance. A new Random seeded from
		// the nanosecond clock is built on every call.
		ArrayList<String> connsList = new ArrayList<String>(); 
		Iterator<String> strIterator = availablePublishConnections.iterator();
		while (strIterator.hasNext()) {
			connsList.add(strIterator.next());
		}
		long seed = System.nanoTime();
		Collections.shuffle (connsList, new Random(seed));
		return connsList.get(0);
	}
    
    
	/**
	 * Picks one of the available consume connections at random.
	 * @return the id of a random available consume connection, or null if there are none.
	 */		
	private String getRandomAvailableConsumeConn () {
		// Same rules as the publish variant: the check guards get(0), and callers hold the consume
		// lock.
		if (availableConsumeConnections.isEmpty()) {
			return null;
		}
		ArrayList<String> connsList = new ArrayList<String>(); 
		Iterator<String> strIterator = availableConsumeConnections.iterator();
		while (strIterator.hasNext()) {
			connsList.add(strIterator.next());
		}
		long seed = System.nanoTime();
		Collections.shuffle (connsList, new Random(seed));
		return connsList.get(0);
	}


	/**
	 * Tells whether the given publish connection is currently available.
	 * @param connId the id of the connection.
	 * @return true if the connection is available.
	 */
	public boolean isPublishConnectionAvailable (String connId) {
		return availablePublishConnections.contains(connId);
	}
	
	/**
	 * Tells whether the given consume connection is currently available.
	 * @param connId the id of the connection.
	 * @return true if the connection is available.
	 */
	public boolean isConsumeConnectionAvailable (String connId) {
		return availableConsumeConnections.contains(connId);
	}
	
	
	/**
	 * Registers a publish connection as available, updating the effective publish box if it is the first
	 * available connection or the favorite one.
	 * @param connId the id of the connection.
	 */
	public void publishConnectionIsAvailable (String connId) {
		
		// Every write to the publish set and to effectivePublishBox happens under this lock. The
		// empty test, the add and the favorite test therefore act as one step against other
		// publish updates. Consume updates use their own lock and are not blocked by this one.
		synchronized(publishConnsModificationLock) {
			// Emptiness is tested before the add, so the first connection to arrive becomes
			// effective, whichever it is. A later connection that is not the favorite leaves the
			// effective box as it is.
			if (availablePublishConnections.isEmpty()) {
				effectivePublishBox = connId;
			}
			availablePublishConnections.add(connId);
			// This runs after the add, so the favorite always wins, even over a first connection
			// picked just above. connId must not be null, or equals throws NullPointerException.
			// Adding an id already in the set changes nothing.
			if (connId.equals(favoritePublishBox)) {
				effectivePublishBox = favoritePublishBox;
			}
		}
		// These logs run outside the lock. The volatile read may already show a change that
		// another thread made after the lock was released.
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": ***************************************************************************** ");
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": => CURRENTLY EFFECTIVE PUBLISH BOX: " + effectivePublishBox);
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": ***************************************************************************** ");
	}
	
	
	/**
	 * Registers a consume connection as available, updating the effective consume box if it is the first
	 * available connection or the favorite one.
	 * @param connId the id of the connection.
	 * @return a string telling whether and how the existent subscriptions should be re-subscribed.
	 * @throws MessageBusDriverException 
	 * @throws SingletonObjectException 
	 */
	public String consumeConnectionIsAvailable (String connId) throws MessageBusDriverException, SingletonObjectException {
		
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": The conexi\u00f3n we're going to evaluate: " + connId);
		// The two flags pick the returned string. A change while other connections existed gives
		// "reSubscribeAll-cancelThem". The first connection gives "reSubscribeAll-dontCancelThem".
		// No change gives "dontReSubscribe".
		boolean changedEffective = false;
		boolean thereWereConns = true;
		synchronized(consumeConnsModificationLock) {
			if (availableConsumeConnections.isEmpty()) {
				effectiveConsumeBox = connId;
				changedEffective = true;
				thereWereConns = false;
			}
			availableConsumeConnections.add(connId);
			// changedEffective is set whenever the favorite reports in, even if it was already the
			// effective box. So a repeated notification for the favorite also returns
			// "reSubscribeAll-cancelThem".
			if (connId.equals(favoriteConsumeBox)) {
				effectiveConsumeBox = favoriteConsumeBox;
				changedEffective = true;
			}
		}
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": ***************************************************************************** ");	
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": => CURRENTLY EFFECTIVE CONSUME BOX: " + effectiveConsumeBox);
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": ***************************************************************************** ");	
		
		if (changedEffective && thereWereConns) {
			return "reSubscribeAll-cancelThem";
		}
		else if (changedEffective && !thereWereConns) {
			return "reSubscribeAll-dontCancelThem";
		}
		else if (!changedEffective && thereWereConns) {
			return "dontReSubscribe";
		}
		return null;
		
	}
	
	/**
	 * Removes a publish connection from the available ones, choosing a new random effective publish box
	 * if the removed one was the effective.
	 * @param connId the id of the connection.
	 */
	public void publishConnectionIsDead (String connId) {
		
		boolean effectiveChanged = false;
		
		synchronized(publishConnsModificationLock) {
			// The removal comes before the new pick, so the dead connection can never be chosen
			// again. Removing an id that is not in the set changes nothing.
			availablePublishConnections.remove(connId);
			// Only the death of the effective box triggers a new pick; other deaths keep the
			// current box. With no connections left, the pick returns null, effectivePublishBox
			// becomes null and effectiveChanged stays false.
			if (connId.equals(effectivePublishBox)) {
			//If we eliminated the only available connection, then we cannot update the effective box, for example.  
				effectivePublishBox = getRandomAvailablePublishConn();
				if (effectivePublishBox != null)
					effectiveChanged = true;
			}
		}
		
		// This is read after the lock is released. Null here means no publish box is in use, which
		// includes the case where none had been set before this call.
		if (effectivePublishBox == null) {
			//If at this point we have no more available connections, then we need to inform this situation to the user
			logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": Attention: we run out of available publish connections.");
		}
		
		if (effectiveChanged) {
			logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": Attention: The effective publish connection HAS CHANGED. The new effective publish box is: " + effectivePublishBox);
		}
		
	}
	
	
	/**
	 * Removes a consume connection from the available ones, choosing a new random effective consume box
	 * if the removed one was the effective.
	 * @param connId the id of the connection.
	 * @return true if the effective consume box has changed to another connection.
	 * @throws MessageBusDriverException 
	 */
	public boolean consumeConnectionIsDead (String connId) throws MessageBusDriverException {
		
		boolean effectiveChanged = false;
		
		synchronized(consumeConnsModificationLock) {
			availableConsumeConnections.remove(connId);
			// Same rules as for publish connections. When the last connection dies,
			// effectiveConsumeBox becomes null and no resubscription is asked for.
			if (connId.equals(effectiveConsumeBox)) {
			//If we eliminated the only available connection, then we cannot update the effective box, for example.
				effectiveConsumeBox = getRandomAvailableConsumeConn();
				if (effectiveConsumeBox != null)
					effectiveChanged = true;
			}
		}
		
		if (effectiveConsumeBox == null) {
			//If at this point we have no more available connections, then we need to inform this situation to the user
			logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": Attention: we run out of available consume connections. " + 
						"For the moment we cannot try to resubscribe the existent subscriptions, if there were any. ");
		}
		
		if (effectiveChanged) {
			logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": Attention: The effective consume connection HAS CHANGED. " +
					"We will try to RE-SUBSCRIBE all the existent listening actions (if any) using the new selected connection. " +
					"The new effective consume box is: " + effectiveConsumeBox);
		}
		
		// True tells the caller to resubscribe on the new box. False is returned both when the
		// effective box was kept and when no connection is left.
		return effectiveChanged;
		
	}
	
	
	/**
	 * Private constructor. <br>
	 * Reads the favorite boxes from the SingletonPropertiesCache and initializes the connection sets and locks.
	 */
	private SingletonConnectionsTracker() {
		
		// Building this tracker first builds the properties cache. That build can end the process
		// with System.exit when the configuration is invalid.
		SingletonPropertiesCache propsCache = SPropertiesCacheAccessor.getDefault().getUniqueInstanceFacade();
		
		favoritePublishBox = propsCache.getFavoritePublishBox();
		favoriteConsumeBox = propsCache.getFavoriteConsumeBox();
		availablePublishConnections = new CopyOnWriteArraySet<String>();
		availableConsumeConnections = new CopyOnWriteArraySet<String>();
		
		// The locks are static fields but are assigned here. They stay null until the single
		// instance exists, and no instance method can run before that.
		publishConnsModificationLock = new Object ();
		consumeConnsModificationLock = new Object ();
	
	}
	

	/**
	 * Private static class. <br>
	 * <b>Private SingletonConnectionsTrackerHolder Class Description:</b><br>
	 *   This class holds a lazy instantiation of the singleton which is handled by the outer 'SingletonConnectionsTracker' class. 
	 *   This approach doesn't need synchronization when executing the 'getter' method 'getUniqueInstance()' of the outer class  
	 *   to get access to the singleton instance. <br>
	 * 
	 */
	private static class SingletonConnectionsTrackerHolder{
		
		/**
		 * This is the lazy singleton instance.
		 */
		public static final SingletonConnectionsTracker UNIQUE_INSTANCE = new SingletonConnectionsTracker();
		
	}// End of 'SingletonConnectionsTrackerHolder' internal class.
	
	
	/**
	 * getUniqueInstance. <br>
     * <b>getUniqueInstance description:</b><br>
     *  Method that gives access to this singleton pattern implementation, by accessing the lazy 
     *  instantiation of the singleton stored in the 'UNIQUE_INSTANCE' attribute of the private 
     *  inner class 'SingletonConnectionsTrackerHolder' class. <br>
     * @return an instance of SingletonConnectionsTracker.
     */
	static SingletonConnectionsTracker getUniqueInstance() {
		return SingletonConnectionsTrackerHolder.UNIQUE_INSTANCE;
	}
	
	
}
