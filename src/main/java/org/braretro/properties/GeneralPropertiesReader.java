package org.braretro.properties;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.braretro.utils.StackTraceInfo;

/**
 * This class reads the general configuration properties file.
 * 
 * The singleton implementation is not needed here.
 */
final class GeneralPropertiesReader {

	/**
	 * A logger for this class.
	 */
	private static Logger logger = Logger.getLogger(GeneralPropertiesReader.class);
	
	/**
	 * The name of this particular class.
	 */
	private static String className = GeneralPropertiesReader.class.getSimpleName();
	
	/**
	 * The string that we want to be automatically placed before each log message.
	 */
	private static String logHeader = " MESSAGE BUS DRIVER: " + className + "#";
	

	//PROPERTIES: The string versions
	//
	//This property 'connectionThreadsInitialDelay' should hold the delay time that we want to let pass until the first scheduled execution   
	//of all the active reception threads we have running. After that first time, the delay time between executions should be specified by  
	//the following property 'connectionThreadsExecutionLapse' (see bellow). <code>connectionThreadsInitialDelay</code> should be specified  
	//in milliseconds.<br>
	//<br>
	//If the 'connectionThreadsInitialDelay' string obtained from the properties file is neither null nor empty, we will first try to
	//cast it to a 'long' value. If the cast is not possible, a WARN message will be raised via logging, and in this case we will provide to the 
	//caller a sensible default value ('defaultConnectionThreadsInitialDelay').<br>
	private String connectionThreadsInitialDelay = null;
	//NOTE: the value obtained from the corresponding property in the file should be in milliseconds.  
	//
	//This property 'connectionThreadsExecutionLapse' should hold the time-lapse between consecutive scheduled executions of all the active  
	//reception threads we have running. The first scheduled execution should happen after the delay specified through the previous property   
	//'connectionThreadsInitialDelay' (see above). <code>connectionThreadsExecutionLapse</code> should be specified in milliseconds.<br>
	//<br>
	//If the 'connectionThreadsExecutionLapse' string obtained from the properties file is neither null nor empty, we will first try to
	//cast it to a 'long' value. If the cast is not possible, a WARN message will be raised via logging, and in this case we will provide to the 
	//caller a sensible default value ('defaultConnectionThreadsExecutionLapse').<br>
	private String connectionThreadsExecutionLapse = null;
	//NOTE: the value obtained from the corresponding property in the file should be in milliseconds.
	//
	//This property 'connectionThreadsPoolSize' should hold the size of the pool of threads used to schedule all the tasks of all the  
	//reception threads we have open/active.<br> 
	//<br>
	//If the 'connectionThreadsPoolSize' string obtained from the properties file is neither null nor empty, we will first try to
	//cast it to an 'int' value. If the cast is not possible, a WARN message will be raised via logging, and in this case we will provide to the 
	//caller a sensible default value ('defaultConnectionThreadsPoolSize').<br>
	private String connectionThreadsPoolSize = null;
	//The favorite of the favorite boxes for publishing/consuming
	//
	//The 'favoritePublishBox' is "IP address of the MQ box-port" (for example, "10.10.210.71-5672") that we would like to use as our *preferred* 
	//option for publishing messages. 
	private String favoritePublishBox = null;
	//The 'favoriteConsumeBox' is "IP address of the MQ box-port" (for example, "10.10.210.71-5672") that we would like to use as our *preferred* 
	//option for consuming messages. 
	private String favoriteConsumeBox = null;
	
	/**
	 * These defaults apply when a value is missing, empty or unparsable, or when the file cannot
	 * be read. 60000 ms is one minute, for both the initial delay and the lapse; the pool gets 10
	 * threads.
	 */
	private long defaultConnectionThreadsInitialDelay = 60000;
	private long defaultConnectionThreadsExecutionLapse = 60000;
	private int defaultConnectionThreadsPoolSize = 10;
	
	
	/**
	 * The 'connectionThreadsInitialDelay' getter method. <br>
	 * <b>'getConnectionThreadsInitialDelay' method Description:</b><br>
	 * The 'connectionThreadsInitialDelay' getter. <br>
	 * @return a long holding the 'connectionThreadsInitialDelay'.
	 */
	long getConnectionThreadsInitialDelay () {
		// A missing key gives null and an empty value gives "". Both fall back to the default with
		// no warning; only a non-empty value that fails to parse is logged.
		if (connectionThreadsInitialDelay != null &&  !connectionThreadsInitialDelay.isEmpty()) {
			try {
			// The value is parsed as a decimal long with an optional sign, so a negative value
			// such as "-5" is returned unchanged; no range check is made. Surrounding spaces, a
			// trailing "L" or a number beyond the long range throw NumberFormatException.
			// Properties.load drops leading whitespace from a value but keeps trailing whitespace,
			// so "5000 " falls back to the default.
			return Long.parseLong(connectionThreadsInitialDelay);
			} 
			catch (NumberFormatException e) {
				logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a NumberFormatException when we tried to transform " + 
							"the String obtained from the properties file into a long. The property 'connectionThreadsInitialDelay' is neither " + 
							"null nor empty in the file (" + connectionThreadsInitialDelay + ")," + 
							" but it is not convertible to a long type. " +
							"*We'll return the default internal value* (" + defaultConnectionThreadsInitialDelay + "). " +
							"The exception message is: " + e.getMessage());
				return defaultConnectionThreadsInitialDelay;
			}
		}
		return defaultConnectionThreadsInitialDelay;
	}
	
	
	/**
	 * The 'connectionThreadsExecutionLapse' getter method. <br>
	 * <b>'getConnectionThreadsExecutionLapse' method Description:</b><br>
	 * The 'connectionThreadsExecutionLapse' getter. <br>
	 * @return a long holding the 'connectionThreadsExecutionLapse'.
	 */
	long getConnectionThreadsExecutionLapse () {
		if (connectionThreadsExecutionLapse != null &&  !connectionThreadsExecutionLapse.isEmpty()) {
			try {
				// Same parsing rules as the initial delay.
				return Long.parseLong(connectionThreadsExecutionLapse);
			} catch (NumberFormatException e) {
				logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a NumberFormatException when we tried to transform " + 
							"the String obtained from the properties file into a long. The property 'connectionThreadsExecutionLapse' is neither " + 
							"null nor empty in the file (" + connectionThreadsExecutionLapse + ")," + 
							" but it is not convertible to a long type. " +
							"*We'll return the default internal value* (" + defaultConnectionThreadsExecutionLapse + "). " +
							"The exception message is: " + e.getMessage());
				return defaultConnectionThreadsExecutionLapse;
			}
		}
		return defaultConnectionThreadsExecutionLapse;
	}
	
	/**
	 * The 'connectionThreadsPoolSize' getter method. <br>
	 * <b>'getConnectionThreadsPoolSize' method Description:</b><br>
	 * The 'connectionThreadsPoolSize' getter. <br>
	 * @return an int holding the 'connectionThreadsPoolSize'.
	 */
	int getConnectionThreadsPoolSize () {
	    if (connectionThreadsPoolSize != null &&  !connectionThreadsPoolSize.isEmpty()) {
			try {
				// The value is parsed as a decimal int. Values above 2147483647 throw
				// NumberFormatException and fall back to 10. Zero and negative sizes are passed on
				// unchanged.
				return Integer.parseInt(connectionThreadsPoolSize);
			} catch (NumberFormatException e) {
					logger.warn(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a NumberFormatException when we tried to transform " + 
								"the String obtained from the properties file into a long. The property 'connectionThreadsPoolSize' is neither " + 
								"null nor empty in the file (" + connectionThreadsPoolSize + ")," + 
								" but it is not convertible to a int type. " +
								"*We'll return the default internal value* (" + defaultConnectionThreadsPoolSize + "). " +
								"The exception message is: " + e.getMessage());
				return defaultConnectionThreadsPoolSize;
			}
		}
		return defaultConnectionThreadsPoolSize;
	}
	/**
	 * The 'favoritePublishBox' getter method. <br>
	 * <b>'getFavoritePublishBox' method Description:</b><br>
	 * The 'favoritePublishBox' getter. <br>
	 * @return a string holding the 'favoritePublishBox' -or 'null' if the property has not been provided at the appropriate place.
	 */
	String getFavoritePublishBox () {
		// Null when the key is absent or the file could not be read. The value is returned
		// untrimmed, exactly as it appears in the file.
		return favoritePublishBox;
	}
	
	/**
	 * The 'favoriteConsumeBox' getter method. <br>
	 * <b>'getFavoriteConsumeBox' method Description:</b><br>
	 * The 'favoriteConsumeBox' getter. <br>
	 * @return a string holding the 'favoriteConsumeBox' -or 'null' if the property has not been provided at the appropriate place.
	 */
	String getFavoriteConsumeBox () {
		return favoriteConsumeBox;
	}
	
	
	/**
     * Constructor. <br>
     * <b>Constructor Description:</b><br>
     *   Reads the general properties file and assigns the required property values. 
     *   We will assign the thread scheduling properties to default internal values if we cannot read the properties file 
     *   located in the provided path. <br>
	 * @param pathName a string holding both the path and the file name where we can find the general properties file. 
	 */
	GeneralPropertiesReader(String pathName) {
		
		Properties properties = new Properties();
		
		try (FileInputStream stream = new FileInputStream(pathName)) {
			// A missing file throws FileNotFoundException, which is a subclass of IOException, so
			// it reaches the same catch as a read error. The stream is closed on both paths.
			properties.load(stream);
			
			//The 'connectionThreadsInitialDelay' property 		
			connectionThreadsInitialDelay = properties.getProperty("connectionThreadsInitialDelay");
			//The 'connectionThreadsExecutionLapse' property
			connectionThreadsExecutionLapse = properties.getProperty("connectionThreadsExecutionLapse");
			//The 'connectionThreadsPoolSize' property
			connectionThreadsPoolSize = properties.getProperty("connectionThreadsPoolSize");
			//The 'favoritePublishBox' property
			favoritePublishBox = properties.getProperty("favoritePublishBox");
			//The 'favoriteConsumeBox' property
			favoriteConsumeBox = properties.getProperty("favoriteConsumeBox");
			
		} catch (IOException e) {
			//We log the error description...
			logger.error(logHeader + " :there's been a IOException when we were trying to load the general properties file and to " + 
					"read its properties: " + e.getMessage() + " .We'll resort to all the default values.");
			//...and we assign the default values to all the properties
			connectionThreadsInitialDelay = String.valueOf(defaultConnectionThreadsInitialDelay);
			// The defaults are stored as strings, so the getters parse them back, e.g. "60000" to
			// 60000. The favorite boxes get no default here and stay null, and the properties
			// cache then rejects them by exiting.
			connectionThreadsExecutionLapse = String.valueOf(defaultConnectionThreadsExecutionLapse);
			connectionThreadsPoolSize = String.valueOf(defaultConnectionThreadsPoolSize);	
		}
		
	}
}
