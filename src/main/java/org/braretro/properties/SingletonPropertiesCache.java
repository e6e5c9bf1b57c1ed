package org.braretro.properties;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.braretro.kernel.SPropertiesCacheAccessor;
import org.braretro.pojos.BoxBean;
import org.braretro.threading.SPropertiesCacheAccessor2;
import org.braretro.utils.StackTraceInfo;
import org.braretro.utils.TextUtils;

/**
 * Singleton that caches the general properties and the publish and consume boxes data
 * read from the configuration files.
 */
public final class SingletonPropertiesCache {

	/**
	 * A logger for this class.
	 */
	private static Logger logger = Logger.getLogger(SingletonPropertiesCache.class);
	
	/**
	 * The name of this particular class.
	 */
	private static String className = SingletonPropertiesCache.class.getSimpleName();
	
	/**
	 * The string that we want to be automatically placed before each log message
	 */
	private static String logHeader = " MESSAGE BUS DRIVER: " + className + "#";
	
	/**
	 * Registers the accessors that let kernel and threading reach the unique instance and the
	 * boxes, which are not public.
	 */
	static {
		SPropertiesCacheAccessor.setDefault(new SPropertiesCacheAccessor() {
			@Override
			public SingletonPropertiesCache getUniqueInstanceFacade() {
				return getUniqueInstance();
			}
			
			@Override
			public Set<Map.Entry<String, BoxBean>> getPublishBoxesSet() {
				return getUniqueInstance().getPublishBoxesSet();
			}
			
			@Override
			public Set<Map.Entry<String, BoxBean>> getConsumeBoxesSet() {
				return getUniqueInstance().getConsumeBoxesSet();
			}
		});
		SPropertiesCacheAccessor2.setDefault(new SPropertiesCacheAccessor2() {
			@Override
			public SingletonPropertiesCache getUniqueInstanceFacade() {
				return getUniqueInstance();
			}
			
			@Override
			public Set<Map.Entry<String, BoxBean>> getPublishBoxesSet() {
				return getUniqueInstance().getPublishBoxesSet();
			}
			
			@Override
			public Set<Map.Entry<String, BoxBean>> getConsumeBoxesSet() {
				return getUniqueInstance().getConsumeBoxesSet();
			}
		});
	}
	
	/**
	 * 'connectionThreadsInitialDelay'. This property 'connectionThreadsInitialDelay' holds the delay time used until the first scheduled 
	 * execution of all the active reception threads we have running. After that first time, the delay time between executions is 
	 * specified by the property 'connectionThreadsExecutionLapse' (see below).<br>
	 * <br>
	 */
	private long connectionThreadsInitialDelay;
	/**
	 * 'connectionThreadsExecutionLapse'. This property 'connectionThreadsExecutionLapse' holds the time-lapse between consecutive
	 * scheduled executions of all the active reception threads we have running. The first scheduled execution happens after the delay   
	 * specified through the property 'connectionThreadsInitialDelay' (see above). 
	 */
	private long connectionThreadsExecutionLapse;
	/**
	 * 'connectionThreadsPoolSize'. This property 'connectionThreadsPoolSize' holds the size of the pool of threads used to schedule 
	 * all the tasks of all the reception threads we have open/active. 
	 */
	private int connectionThreadsPoolSize;
	
	//The publish boxes read from the 'mbdPublishBoxes.json' file.
	private HashMap<String, BoxBean> publishBoxesData = null;
	//The consume boxes read from the 'mbdConsumeBoxes.json' file.
	private HashMap<String, BoxBean> consumeBoxesData = null;
	
	//The 'favoritePublishBox' is a string formatted like "IP address of the MQ box-port" (for example, "10.10.210.71-5672") that refers to 
	//the IP address of the MQ box and port that we want to use to publish messages. 
	//If this property cannot be read from the properties file, or it is not one of the known publish boxes, we will 
	//exit the application
	private String favoritePublishBox = null;
	private String defaultFavoritePublishBox = "10.10.210.71-5672";
	//The 'favoriteConsumeBox' is a string formatted like "IP address of the MQ box-port" (for example "10.10.210.71-5672"), which refers to
	//the IP address of the MQ box and port that we want to use to consume messages.
	//If this property cannot be read from the properties file, or it is not one of the known consume boxes, we will 
	//exit the application
	private String favoriteConsumeBox = null;
	private String defaultFavoriteConsumeBox = "10.10.210.71-5672";
	
	
	public long getConnectionThreadsInitialDelay() {
		return connectionThreadsInitialDelay;
	}
	
	
	public long getConnectionThreadsExecutionLapse() {
		return connectionThreadsExecutionLapse;
	}



	public int getConnectionThreadsPoolSize() {
		return connectionThreadsPoolSize;
	}
	
	
	/**
	 * Returned as read from the file. Validation compared a trimmed, lowercased copy, so the
	 * stored value may still carry spaces or capitals.
	 */
	public String getFavoritePublishBox() {
		return favoritePublishBox;
	}

	
	public String getFavoriteConsumeBox() {
		return favoriteConsumeBox;
	}
	
	
	/**
	 * Gets the publish box stored under the given key.
	 * @param key the key of the box.
	 * @return the box, or null if there is none under that key.
	 */
	public BoxBean getPublishBoxBean (String key) {
		// The lookup uses the key of the JSON object, whereas isPublishBoxPresent matches on
		// "host-port". An unknown key gives null.
		return publishBoxesData.get(key);
	}
	
	/**
	 * Gets the consume box stored under the given key.
	 * @param key the key of the box.
	 * @return the box, or null if there is none under that key.
	 */
	public BoxBean getConsumeBoxBean (String key) {
		return consumeBoxesData.get(key);
	}
	
	
	/**
	 * Tells whether there is a publish box whose "host-port" equals the given key.
	 * @param key a "host-port" string.
	 * @return true if such a publish box exists.
	 */
	public boolean isPublishBoxPresent (String key) {
		
		boolean present = false;
		Set<Map.Entry<String, BoxBean>> entries = publishBoxesData.entrySet();

		for (Map.Entry<String, BoxBean> box : entries) {
			if (key.equals(box.getValue().getHost() + "-" + box.getValue().getPort())) {
				present = true;
				break;
			}	
		} 

		return present;
	}
	
	
	/**
	 * Tells whether there is a consume box whose "host-port" equals the given key.
	 * @param key a "host-port" string.
	 * @return true if such a consume box exists.
	 */
	public boolean isConsumeBoxPresent (String key) {
		
		// Same matching rules as isPublishBoxPresent, applied to the consume boxes.
		boolean present = false;
		Set<Map.Entry<String, BoxBean>> entries = consumeBoxesData.entrySet();

		for (Map.Entry<String, BoxBean> box : entries) {
			if (key.equals(box.getValue().getHost() + "-" + box.getValue().getPort())) {
				present = true;
				break;
			}	
		}
		
		return present;
	}
	
	
	/**
	 * Returns the live entry-set view of the map, not a copy, so removing an entry through it
	 * removes the box from the cache.
	 */
	protected Set<Map.Entry<String,BoxBean>> getPublishBoxesSet (){
		return publishBoxesData.entrySet();
	}
	
	
	protected Set<Map.Entry<String,BoxBean>> getConsumeBoxesSet (){
		return consumeBoxesData.entrySet();
	}
	
	
	/**
	 * Finds the first publish box whose third host segment contains the given IP area.
	 * @param ipArea the IP area to look for.
	 * @return the "host-port" of the matching box, or null if there is none.
	 */
	private String closestPublishBoxToApp (String ipArea) {
		TextUtils tUtils = new TextUtils();	
		ipArea = ipArea.trim();
		
		for (Map.Entry<String, BoxBean> boxEntry : publishBoxesData.entrySet()) {
			// Index 2 needs at least three tokens from the host; fewer throw
			// ArrayIndexOutOfBoundsException. contains is a substring test, so an area of "21"
			// also matches a segment "210". HashMap order is unspecified, so when several boxes
			// match, which one is returned is not fixed. A null ipArea throws on trim.
			if (tUtils.tokenizeText(boxEntry.getValue().getHost(),".")[2].contains(ipArea)) {
				return boxEntry.getValue().getHost() + "-" + boxEntry.getValue().getPort();
			}	
		}
		return null;
	}
	
	
	/**
	 * Finds the first consume box whose third host segment contains the given IP area.
	 * @param ipArea the IP area to look for.
	 * @return the "host-port" of the matching box, or null if there is none.
	 */
	private String closestConsumeBoxToApp (String ipArea) {
		TextUtils tUtils = new TextUtils();
		ipArea = ipArea.trim();
		
		for (Map.Entry<String, BoxBean> boxEntry : consumeBoxesData.entrySet()) {
			// Same rules as the publish variant.
			if (tUtils.tokenizeText(boxEntry.getValue().getHost(), ".")[2].contains(ipArea)) {
				return boxEntry.getValue().getHost() + "-" + boxEntry.getValue().getPort();
			}	
		} 

		return null;
	}
	
	
	/**
	 * Validates the 'favoritePublishBox', exiting the application if it is not valid.
	 * @return the 'favoritePublishBox'.
	 */
	private String resolveFavoritePublishBox () {
		
		//If no 'favoritePublishBox' was provided through the Properties file, or if the provided 'favoritePublishBox' is 
		//not present in the 'mbdPublishBoxes.json' file (as 'host-port'), 
		//then we will exit the application.
		if ((favoritePublishBox == null || favoritePublishBox.trim().isEmpty() || favoritePublishBox.trim().length() < 9) ||
			!isPublishBoxPresent(favoritePublishBox.trim().toLowerCase())) {
				// Reached when the value is null, blank, or shorter than 9 characters after
				// trimming, or when its trimmed, lowercased form matches no box's "host-port". The
				// null test comes first, so trim is never called on null.
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there's been a FATAL ERROR during the initialization of the essential " +
						"properties used bythe MessageBusDriver. The property 'favoritePublishBox', " +
						"provided through the 'mbdGeneral.properties' configuration file, seems to be " +
						"incorrect or unreachable [" + favoritePublishBox + "]. Please, configure that file properly.");
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": we cannot go ahead. We will exit now.");
				// System.exit(1) ends the JVM from inside the constructor, so a partly built cache
				// is never handed out. The return below is reached only with a value that passed
				// every test.
				System.exit(1);
		}
	
		return favoritePublishBox;
	}

	
	/**
	 * Validates the 'favoriteConsumeBox', exiting the application if it is not valid.
	 * @return the 'favoriteConsumeBox'.
	 */
	private String resolveFavoriteConsumeBox () {
		
		// Same rules as the publish favorite, checked against the consume boxes.
		if ((favoriteConsumeBox == null || favoriteConsumeBox.trim().isEmpty() || favoriteConsumeBox.trim().length() < 9) ||
			!isConsumeBoxPresent(favoriteConsumeBox.trim().toLowerCase())) {
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() +
						": there's been a FATAL ERROR during the initialization of the essential " +
						"properties used bythe MessageBusDriver. The property 'favoriteConsumeBox', " +
						"provided through the 'mbdGeneral.properties' configuration file, seems to be " +
						"incorrect or unreachable [" + favoriteConsumeBox + "]. Please, configure that file properly.");
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": we cannot go ahead. We will exit now.");
				System.exit(1);
		}
	
		return favoriteConsumeBox;
	}
	
	
	/**
	 * Private constructor. <br>
	 * Reads the general properties and the publish and consume boxes data, exiting the application
	 * if the essential data cannot be obtained.
	 */
	private SingletonPropertiesCache () {
		
		//1. The general properties 
		GeneralPropertiesReader generalProperties = null;
		// The general properties come first. A missing or unreadable file does not stop the
		// reader; the thread settings then fall back to their defaults.
		generalProperties = new GeneralPropertiesReader(KeysAccessor.getDefault().getPath2GeneralPropsFacade() + 
								"mbdGeneral.properties");
		//connectionThreadsInitialDelay
		connectionThreadsInitialDelay = generalProperties.getConnectionThreadsInitialDelay();
		//connectionThreadsExecutionLapse
		connectionThreadsExecutionLapse = generalProperties.getConnectionThreadsExecutionLapse();
		//connectionThreadsPoolSize
		connectionThreadsPoolSize = generalProperties.getConnectionThreadsPoolSize();
		
		//2. The publish and consume boxes
		
		//Create gson and creating Type
		Gson gson = new GsonBuilder().serializeNulls().create();
		// The anonymous TypeToken subclass keeps the generic type at run time, so Gson builds
		// BoxBean values instead of plain maps.
		Type boxesMapType = new TypeToken<HashMap<String, BoxBean>>(){}.getType();
		
		//The publish boxes data
		String publishBoxesData = null;
		// Starts true and is cleared by a read failure or by the length check below. The JSON is
		// parsed only when the flag survives both.
		boolean publishBoxesDataOk = true;
		//The consume boxes data
		String consumeBoxesData = null;
		boolean consumeBoxesDataOk = true;
		TextUtils tUtils = new TextUtils();
		
		try {
			publishBoxesData = tUtils.inputStreamToString(new FileInputStream(KeysAccessor.getDefault().getPath2PublishBoxesFacade() +
					"mbdPublishBoxes.json"), "UTF-8");
		} catch (FileNotFoundException e) {
			publishBoxesDataOk = false;
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": we could not find the file 'mbdPublishBoxes.json" + 
						"' in the relative path: " + KeysAccessor.getDefault().getPath2PublishBoxesFacade());
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a FileNotFoundException. The exception message was: " + e.getMessage());			
		} catch (IOException e) {
			publishBoxesDataOk = false;
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a IOException when we tried to read the info of the publish boxes from the '" + 
						"mbdPublishBoxes.json' file. The exception message was: " + e.getMessage());
		}
		
		// Content shorter than 33 characters after trimming is rejected before parsing. After a
		// read failure the data is null, so this check logs a second error.
		if (publishBoxesData == null || publishBoxesData.trim().length() < 33) {
			publishBoxesDataOk = false;
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a error. The data obtained from the '" +
						"mbdPublishBoxes.json' file does not seem to be valid: " + publishBoxesData);
		}
		
		if (publishBoxesDataOk) {
			try {
				this.publishBoxesData = gson.fromJson(publishBoxesData, boxesMapType);
			} catch (JsonSyntaxException e) {
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a JsonSyntaxException when we tried to deserialize the publish boxes data into a pojo. We will default to the sensible built-in defaults. The exception message was: " + e.getMessage());
				// The built-in JSON from BoxesDataAccessor is parsed without a catch of its own,
				// so an exception here leaves the constructor.
				this.publishBoxesData = gson.fromJson(BoxesDataAccessor.getDefault().getPublishBoxesDataFacade(), boxesMapType);
			}
			
		}
		else {
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() +
					": there's been a FATAL ERROR during the initialization of the essential " +
					"properties used bythe MessageBusDriver. The information provided through the '" + 
					"mbdPublishBoxes.json' configuration file seems to be " +
					"incorrect or unreachable. Please, place and configure that file properly.");
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": we cannot go ahead. We will exit now.");
			// Exiting here means the consume file is never read.
			System.exit(1);
		}
		
		try {
			consumeBoxesData = tUtils.inputStreamToString(new FileInputStream(KeysAccessor.getDefault().getPath2ConsumeBoxesFacade() +
					"mbdConsumeBoxes.json"), "UTF-8");
		} catch (FileNotFoundException e) {
			consumeBoxesDataOk = false;
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": we could not find the file 'mbdConsumeBoxes.json" + 
						"' in the relative path: " + KeysAccessor.getDefault().getPath2ConsumeBoxesFacade());
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a FileNotFoundException. The exception message was: " + e.getMessage());			
		} catch (IOException e) {
			consumeBoxesDataOk = false;
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a IOException when we tried to read the info of the consume boxes from the '" + 
						"mbdConsumeBoxes.json' file. The exception message was: " + e.getMessage());
		}
		
		if (consumeBoxesData == null || consumeBoxesData.trim().length() < 33) {
			consumeBoxesDataOk = false;
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a error. The data obtained from the '" +
						"mbdConsumeBoxes.json' file does not seem to be valid: " + consumeBoxesData);
		}
		
		if (consumeBoxesDataOk) {
			try {
				this.consumeBoxesData = gson.fromJson(consumeBoxesData, boxesMapType);
			} catch (JsonSyntaxException e) {
				logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": there was a JsonSyntaxException when we tried to deserialize the consume boxes data into a pojo. We will default to the sensible built-in defaults. The exception message was: " + e.getMessage());
				this.consumeBoxesData = gson.fromJson(BoxesDataAccessor.getDefault().getConsumeBoxesDataFacade(), boxesMapType);
			}
		}
		else {
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() +
					": there's been a FATAL ERROR during the initialization of the essential " +
					"properties used bythe MessageBusDriver. The information provided through the '" + 
					"mbdConsumeBoxes.json' configuration file seems to be " +
					"incorrect or unreachable. Please, place and configure that file properly.");
			logger.error(logHeader + StackTraceInfo.getCurrentMethodName() + ": we cannot go ahead. We will exit now.");
			System.exit(1);
		}
		
		//3. The publish and consume favorite boxes
		//The 'favoritePublishBox' property
		favoritePublishBox = generalProperties.getFavoritePublishBox();
		// The favorites are resolved last because the presence checks scan the box maps, which are
		// null until the steps above fill them.
		favoritePublishBox = resolveFavoritePublishBox();
		//The 'favoriteConsumeBox' property
		favoriteConsumeBox = generalProperties.getFavoriteConsumeBox();
		favoriteConsumeBox = resolveFavoriteConsumeBox();

	}
	

	/**
	 * Private static class. <br>
	 * <b>Private SingletonPropertiesCacheHolder Class Description:</b><br>
	 *   This class holds a lazy instantiation of the singleton which is handled by the outer 'SingletonPropertiesCache' class. 
	 *   This approach doesn't need synchronization when executing the 'getter' method 'getUniqueInstance()' of the outer class  
	 *   to get access to the singleton instance. <br>
	 * 
	 */
	private static class SingletonPropertiesCacheHolder{
		
		/**
		 * This is the lazy singleton instance.
		 */
		public static final SingletonPropertiesCache UNIQUE_INSTANCE = new SingletonPropertiesCache();
		
	}// End of 'SingletonPropertiesCacheHolder' internal class.
	
	
	/**
	 * getUniqueInstance. <br>
     * <b>getUniqueInstance description:</b><br>
     *  Method that gives access to this singleton pattern implementation, by accessing the lazy 
     *  instantiation of the singleton stored in the 'UNIQUE_INSTANCE' attribute of the private 
     *  inner class 'SingletonPropertiesCacheHolder' class. <br>
     * @return an instance of SingletonPropertiesCache.
     */
	static SingletonPropertiesCache getUniqueInstance() {
		// The first call initializes the holder class, which runs the constructor once while the
		// JVM makes other threads wait. An exception from the constructor surfaces as
		// ExceptionInInitializerError, and later calls then fail with NoClassDefFoundError.
		return SingletonPropertiesCacheHolder.UNIQUE_INSTANCE;
	}
}
