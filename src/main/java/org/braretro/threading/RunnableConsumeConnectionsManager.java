package org.braretro.threading;

import java.util.Map;

import org.apache.log4j.Logger;
import org.braretro.kernel.SingletonConnectionsTracker;
import org.braretro.pojos.BoxBean;
import org.braretro.utils.StackTraceInfo;

/**
 * The task that SingletonThreadsDemiurge runs periodically to reopen the dead consume connections.
 */
final class RunnableConsumeConnectionsManager implements Runnable {
	
	private static Logger logger = Logger.getLogger(RunnableConsumeConnectionsManager.class);
	private static String className = RunnableConsumeConnectionsManager.class.getSimpleName();
	/**
	 * Must stay below className, because static fields initialise in textual order.
	 */
	private static String logHeader = " MESSAGE BUS DRIVER: " + className + "#";
	
	/**
	 * Opens the connection of every consume box that the connections tracker does not list as available.
	 * A box already listed is left alone, since the resources manager closes a duplicate at once.
	 */
	@Override
	public void run() {
		// Everything is caught, because a scheduled task that throws is never run again.
		try {
			SingletonConnectionsTracker tracker = SConnectionsTrackerAccessor.getDefault().getUniqueInstanceFacade();
			
			for (Map.Entry<String, BoxBean> boxEntry : SPropertiesCacheAccessor2.getDefault().getConsumeBoxesSet()) {
				// The same "host-port" id the resources manager registers the connection with.
				String connId = boxEntry.getValue().getHost() + "-" + boxEntry.getValue().getPort();
				
				if (!tracker.isConsumeConnectionAvailable(connId)) {
					// One box that fails does not keep the others from being tried.
					try {
						SResourcesManagerAccessor.getDefault().getUniqueInstanceFacade().openConsumeConnection(boxEntry.getKey());
						logger.trace(logHeader + StackTraceInfo.getCurrentMethodName() + ": the consume connection to the box '" + connId + "' has been opened.");
					}
					catch (Exception e) {
						logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a " + e.getClass().getSimpleName() + 
								" when we tried to open the consume connection to the box '" + connId + "'. We will try again on the next run. " + 
								"The exception message was: " + e.getMessage());
					}
				}
			}
		}
		catch (Exception e) {
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a " + e.getClass().getSimpleName() + 
					" when we checked the consume connections. The exception message was: " + e.getMessage());
		}
	}
}
