package org.braretro.kernel;

import org.apache.log4j.Logger;
import org.braretro.utils.StackTraceInfo;

/**
 * The start of the driver. The application gets its BrCastNonDurables here.
 */
public final class MessageBusDriver {
	
	private static Logger logger = Logger.getLogger(MessageBusDriver.class);
	private static String className = MessageBusDriver.class.getSimpleName();
	/**
	 * Must stay below className, because static fields initialise in textual order.
	 */
	private static String logHeader = " MESSAGE BUS DRIVER: " + className + "#";
	
	private MessageBusDriver() {}
	
	/**
	 * The first call reads the configuration, opens a publish and a consume connection to every
	 * box, and schedules the periodic threads that reopen the dead ones. Later calls find all of
	 * that running already.
	 */
	public static BrCastNonDurables getBrCastNonDurables() {
		// The resources manager comes first, so the periodic managers only reopen what this
		// could not open.
		SingletonResourcesManager.getUniqueInstance();
		SThreadsDemiurgeAccessor.getDefault().getUniqueInstanceFacade();
		
		logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": the connections are open and the periodic threads are scheduled.");
		
		return new BrCastNonDurables();
	}
}
