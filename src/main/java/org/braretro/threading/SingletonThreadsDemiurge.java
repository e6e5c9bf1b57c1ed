package org.braretro.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.braretro.exceptions.SingletonObjectException;
import org.braretro.kernel.SThreadsDemiurgeAccessor;
import org.braretro.properties.SingletonPropertiesCache;
import org.braretro.utils.StackTraceInfo;

/**
 * Singleton class to contain all the periodic threads the driver needs for operation.
 */
public final class SingletonThreadsDemiurge
{
	//NON AccessWrapper COLLABORATORS
	private static Logger logger = Logger.getLogger(SingletonThreadsDemiurge.class);
	//END OF NON AccessWrapper COLLABORATORS
	
	//OTHER FIELDS
	private static String className = SingletonThreadsDemiurge.class.getSimpleName();
	/**
	 * Example of a log line prefix: " MESSAGE BUS DRIVER: SingletonThreadsDemiurge#" followed by
	 * the method name.
	 */
	private static String logHeader = " MESSAGE BUS DRIVER: "+ className +"#";
	//END OF OTHER FIELDS
	
	/**
	 * Registers the accessor that lets the driver's start reach the unique instance.
	 */
	static
	{
		SThreadsDemiurgeAccessor.setDefault(new SThreadsDemiurgeAccessor()
		{
			@Override
			public SingletonThreadsDemiurge getUniqueInstanceFacade()
			{
				return getUniqueInstance();
			}
		});
	}
	
	//THREAD FIELDS
	/**
	 * Its job is about managing (creating, destroying and maintaining) the AMQP publish connections.
	 */
	private static ScheduledThreadPoolExecutor publishConnectionsThreadExecutor = null;
	
	/**
	 * Its job is about managing (creating, destroying and maintaining) the AMQP consume connections.
	 */
	private static ScheduledThreadPoolExecutor consumeConnectionsThreadExecutor = null;
	//END OF THREAD FIELDS
	
	//PRIVATE METHODS
	/**
	 * Terminate the existent publishConnectionsThreadExecutor.
	 * 
	 * @throws SingletonObjectException 
	 */
	private void publishConnectionsThreadShutdown() throws SingletonObjectException
	{
		// Runs only for a live executor. A null, shut-down or terminated executor is left
		// untouched, so calling this repeatedly does nothing after the first call.
		if(publishConnectionsThreadExecutor != null && !publishConnectionsThreadExecutor.isShutdown() && !publishConnectionsThreadExecutor.isTerminated())
		{ // If the Thread is not null, we have created the object beforehand, thus we shutdown the thread and it is gone.
			publishConnectionsThreadExecutor.shutdownNow();
			/*
			 * shutdownNow()
			 * Attempts to stop all actively executing tasks, halts the processing of waiting tasks, 
			 * and returns a list of the tasks that were awaiting execution.
			 */
			while(!publishConnectionsThreadExecutor.isTerminated()) 
			{/*
			  * We wait until the publishConnectionsThreadExecutor is terminated, which means that it does not have any tasks for execution 
			  * (or timer is shutdown) and it removed all its worker threads.
			  */
				try
				{
					// Polls in 100 ms steps with no overall limit. The loop ends only once every
					// worker thread has exited, so a task that ignores interruption keeps this
					// call waiting.
					publishConnectionsThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS); 
					/* 
					 * When the above timeout elapses or the executor terminates, this method returns. 
					 */
				} 
				catch(InterruptedException e)
				{
					// An interruption ends the wait and propagates as a SingletonObjectException.
					// The field still references the stopping executor in that case.
					throw SOExceptionAccessor2.getDefault().SingletonObjectExceptionFacade(
							"There was an InterruptedException when we tried to make "
							+ "the publishConnectionsThreadExecutor to wait for the"
							+ "termination of all the active tasks after we "
							+ "ordered a shutdownNow(). The exception message was: " + e.getMessage(),
							className, StackTraceInfo.getCurrentMethodName());
				}
			}
			// Clearing the field only after termination means a cleared field always implies no
			// workers of this executor remain.
			publishConnectionsThreadExecutor = null; // Nullify the Executor, AFTER we waited until it is terminated. 
		}
	}
	
	/**
	 * Terminate the existent consumeConnectionsThreadExecutor.
	 * 
	 * @throws SingletonObjectException 
	 */
	private void consumeConnectionsThreadShutdown() throws SingletonObjectException
	{
		if(consumeConnectionsThreadExecutor != null && !consumeConnectionsThreadExecutor.isShutdown() && !consumeConnectionsThreadExecutor.isTerminated())
		{ // If the Thread is not null, we have created the object beforehand, thus we shutdown the thread and it is gone.
			consumeConnectionsThreadExecutor.shutdownNow();
			/*
			 * shutdownNow()
			 * Attempts to stop all actively executing tasks, halts the processing of waiting tasks, 
			 * and returns a list of the tasks that were awaiting execution.
			 */
			while(!consumeConnectionsThreadExecutor.isTerminated()) 
			{/*
			  * We wait until the consumeConnectionsThreadExecutor is terminated, which means that it does not have any tasks for execution 
			  * (or timer is shutdown) and it removed all its worker threads.
			  */
				try
				{
					consumeConnectionsThreadExecutor.awaitTermination(100, TimeUnit.MILLISECONDS); 
					/* 
					 * When the above timeout elapses or the executor terminates, this method returns. 
					 */
				} 
				catch(InterruptedException e)
				{
					throw SOExceptionAccessor2.getDefault().SingletonObjectExceptionFacade(
							"There was an InterruptedException when we tried to make "
							+ "the consumeConnectionsThreadExecutor to wait for the"
							+ "termination of all the active tasks after we "
							+ "ordered a shutdownNow(). The exception message was: " + e.getMessage(),
							className, StackTraceInfo.getCurrentMethodName());
				}
			}
			consumeConnectionsThreadExecutor = null; // Nullify the Executor, AFTER we waited until it is terminated. 
		}
	}
	
	/**
	 * - Retrieve {@link org.braretro.properties.SingletonPropertiesCache SPC} instance.
	 * - Call shutdown to terminate any existing {@link #publishConnectionsThreadExecutor ESES}.
	 * - Load connectionThreadsPoolSize = {@link org.braretro.properties.SingletonPropertiesCache#getConnectionThreadsPoolSize()}
	 * - Load connectionThreadsInitialDelay = {@link org.braretro.properties.SingletonPropertiesCache#getConnectionThreadsInitialDelay()}
	 * - Load connectionThreadsExecutionLapse = {@link org.braretro.properties.SingletonPropertiesCache#getConnectionThreadsExecutionLapse()}
	 * - Create the {@link #publishConnectionsThreadExecutor ESES} following 
	 *   the aforementioned properties and {@link org.braretro.threading.RunnablePublishConnectionsManager a runnable}.
	 * - Set {@link #publishConnectionsThreadExecutor ESES} operational variables.
	 * - Start all core threads 
	 * - Log the status of the new start.
	 * @throws SingletonObjectException 
	 */
	private void publishConnectionsThreadReStart() throws SingletonObjectException
	{
		// Both restarts read the same three properties, so the publish and consume executors
		// always share pool size, delay and lapse.
		SingletonPropertiesCache propsCache = SPropertiesCacheAccessor2.getDefault().getUniqueInstanceFacade();
		
		try
		{
			// Any previous executor is fully terminated before the field is replaced, so two
			// publish managers never run at once.
			this.publishConnectionsThreadShutdown();
		}
		catch(SingletonObjectException e)
		{
			throw SOExceptionAccessor2.getDefault().SingletonObjectExceptionFacade(e.getMessage(),
					className, StackTraceInfo.getCurrentMethodName());
		}
		// The cast holds because Executors.newScheduledThreadPool returns a
		// ScheduledThreadPoolExecutor. A negative pool size throws IllegalArgumentException.
		publishConnectionsThreadExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(
				propsCache.getConnectionThreadsPoolSize()
				);
		// Fixed-rate runs start at delay + n * lapse. For example, a delay of 1000 and a lapse of
		// 5000 give runs at 1 s, 6 s and 11 s. An overrunning run delays the next one but never
		// overlaps it. A lapse of zero or less throws IllegalArgumentException.
		publishConnectionsThreadExecutor.scheduleAtFixedRate(
				new RunnablePublishConnectionsManager(), 
				propsCache.getConnectionThreadsInitialDelay(), 
				propsCache.getConnectionThreadsExecutionLapse(),
				TimeUnit.MILLISECONDS);
		// Both shutdown policies are read when shutdown happens, so setting them after scheduling
		// still applies to the task already queued.
		publishConnectionsThreadExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false); 
		/* 
		 * false will discard non executed task. 
		 */
		publishConnectionsThreadExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false); 
		/*
		 * false will prevent the launch of any first time or not scheduled task. 
		 */
		publishConnectionsThreadExecutor.setRemoveOnCancelPolicy(true);
		/*
		 * CHANGED TO TRUE FROM FALSE BY DEFAULT
		 * Setting it to true will cause the removal of cancelled tasks from the queue, so their memory is released.
		 * 
		 * The value of this policy has no impact on existing tasks at the time it was changed, thus, we have to 
		 * set it as true at the creation of the object.
		 */
		publishConnectionsThreadExecutor.prestartAllCoreThreads();
		logger.trace(logHeader+StackTraceInfo.getCurrentMethodName()+": "
				+ "the thread to periodically check and manage the "
				+ "AMQP publish connections has been scheduled.");
	}
	
	/**
	 * - Retrieve {@link org.braretro.properties.SingletonPropertiesCache SPC} instance.
	 * - Call shutdown to terminate any existing {@link #consumeConnectionsThreadExecutor ECES}.
	 * - Load connectionThreadsPoolSize = {@link org.braretro.properties.SingletonPropertiesCache#getConnectionThreadsPoolSize()}
	 * - Load connectionThreadsInitialDelay = {@link org.braretro.properties.SingletonPropertiesCache#getConnectionThreadsInitialDelay()}
	 * - Load connectionThreadsExecutionLapse = {@link org.braretro.properties.SingletonPropertiesCache#getConnectionThreadsExecutionLapse()}
	 * - Create the {@link #consumeConnectionsThreadExecutor ECES} following 
	 *   the aforementioned properties and {@link org.braretro.threading.RunnableConsumeConnectionsManager a runnable}.
	 * - Set {@link #consumeConnectionsThreadExecutor ECES} operational variables.
	 * - Start all core threads 
	 * - Log the status of the new start.
	 * @throws SingletonObjectException 
	 */
	private void consumeConnectionsThreadReStart() throws SingletonObjectException
	{
		SingletonPropertiesCache propsCache = SPropertiesCacheAccessor2.getDefault().getUniqueInstanceFacade();
		
		try
		{
			// Any previous executor is fully terminated before the field is replaced, so two
			// consume managers never run at once.
			this.consumeConnectionsThreadShutdown();
		}
		catch(SingletonObjectException e)
		{
			throw SOExceptionAccessor2.getDefault().SingletonObjectExceptionFacade(e.getMessage(),
					className, StackTraceInfo.getCurrentMethodName());
		}
		consumeConnectionsThreadExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(
				propsCache.getConnectionThreadsPoolSize()
				);
		consumeConnectionsThreadExecutor.scheduleAtFixedRate(
				new RunnableConsumeConnectionsManager(), 
				propsCache.getConnectionThreadsInitialDelay(), 
				propsCache.getConnectionThreadsExecutionLapse(),
				TimeUnit.MILLISECONDS);
		consumeConnectionsThreadExecutor.setContinueExistingPeriodicTasksAfterShutdownPolicy(false); 
		/* 
		 * false will discard non executed task. 
		 */
		consumeConnectionsThreadExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false); 
		/*
		 * false will prevent the launch of any first time or not scheduled task. 
		 */
		consumeConnectionsThreadExecutor.setRemoveOnCancelPolicy(true);
		/*
		 * CHANGED TO TRUE FROM FALSE BY DEFAULT
		 * We don't want to build up an infinite behaviour of leaking memory. :)
		 * So, cancelled task are removed from the {@link #consumeConnectionsThreadExecutor ECES} queue.
		 */
		consumeConnectionsThreadExecutor.prestartAllCoreThreads();
		logger.trace(logHeader+StackTraceInfo.getCurrentMethodName()+": "
				+ "the thread to periodically check and manage the "
				+ "AMQP consume connections has been scheduled.");
		
	}
	//END OF PRIVATE METHODS
	
	
	//PUBLIC INSTANCE METHODS
	/**
	 * Terminate {@link #consumeConnectionsThreadExecutor ECES} and {@link #publishConnectionsThreadExecutor ESES}.
	 * @throws SingletonObjectException 
	 */
	public void generalShutdown() throws SingletonObjectException
	{
		try
		{
			// Publish is stopped before consume. The consume executor is shut down even when the
			// publish shutdown throws, or its threads would keep running.
			try
			{
				this.publishConnectionsThreadShutdown();
			}
			finally
			{
				this.consumeConnectionsThreadShutdown();
			}
		}
		catch(SingletonObjectException e)
		{
			throw SOExceptionAccessor2.getDefault().SingletonObjectExceptionFacade(e.getMessage(),
					className, StackTraceInfo.getCurrentMethodName());
		}
	}
	
	/**
	 * Initialize {@link #consumeConnectionsThreadExecutor ECES} and {@link #publishConnectionsThreadExecutor ESES}.
	 * @throws SingletonObjectException 
	 */
	public void generalReStart() throws SingletonObjectException
	{
		try
		{
			// Publish is restarted before consume. If the publish restart throws, the consume
			// executor is not restarted and keeps its previous state.
			this.publishConnectionsThreadReStart();
			this.consumeConnectionsThreadReStart();
		}
		catch(SingletonObjectException e)
		{
			throw SOExceptionAccessor2.getDefault().SingletonObjectExceptionFacade(e.getMessage(),
					className, StackTraceInfo.getCurrentMethodName());
		}
	}
	//END OF PUBLIC INSTANCE METHODS

	//CONSTRUCTORS
	/**
	 * Start the threads with the driver.
	 */
	private SingletonThreadsDemiurge()
	{
		try
		{
			// A failed start is only logged, so the instance is still created without running
			// threads. A later generalReStart call can start them.
			this.generalReStart();
		}
		catch(SingletonObjectException e)
		{
			logger.fatal(logHeader+StackTraceInfo.getCurrentMethodName()+": there was a SingletonObjectException during the initial start of the threads. "
					+ "The exception message was: "+e.getMessage());
			logger.fatal(logHeader+StackTraceInfo.getCurrentMethodName()+": IMPORTANT: it could prevent the driver from working as expected.");
		}
		logger.trace(logHeader+StackTraceInfo.getCurrentMethodName()+": the periodic threads have been scheduled.");
	}
	//END OF CONSTRUCTORS
	
	//SINGLETON HOLDER AND INITIALIZATION-ON-DEMAND
	private static class SingletonThreadsDemiurgeHolder
	{
		/**
		 * The holder class is initialised by the JVM on first access, once and thread-safely. The
		 * threads therefore start on the first getUniqueInstance call, not when this class loads.
		 */
		public static final SingletonThreadsDemiurge UNIQUE_INSTANCE = new SingletonThreadsDemiurge();
	}
	
	/**
	 * The outer class is final, so this accessor is reachable only from within the
	 * org.braretro.threading package.
	 */
	protected static SingletonThreadsDemiurge getUniqueInstance() 
	{
		return SingletonThreadsDemiurgeHolder.UNIQUE_INSTANCE;
	}
	//END OF SINGLETON HOLDER AND INITIALIZATION-ON-DEMAND
}
