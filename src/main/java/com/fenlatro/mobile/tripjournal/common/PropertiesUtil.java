/*
 * Keeps the application configuration, read from a properties file bundled in the assets, in one
 * static Properties object and exposes typed flags over it. init must run before any getter, which
 * otherwise throws IllegalStateException; each flag defaults to false.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

public class PropertiesUtil {
	
	private static final String APPLICATION_CONFIGURATION_FILE = "applicationConfiguration.properties";
	private static Properties properties;
	
	public static void init(Context context){
		properties = new Properties();
		InputStream in = null;
        try {
        	in = context.getAssets().open(APPLICATION_CONFIGURATION_FILE);
        	// If loading fails, the error is logged and properties stays empty, so every getter
        	// returns its default.
        	properties.load(in);
        } catch (Exception e) {
        	LoggingUtil.logApplicationError(e);
        } finally {
        	IOUtils.closeQuietly(in);
        }
	}
	
	public static String getProperty(String key, String defaultValue){
		if (properties == null){
			throw new IllegalStateException("Properties not initialized!");
		}
		
		return properties.getProperty(key, defaultValue);
	}
	
	public static void setProperty(String key, String newValue){
		properties.setProperty(key, newValue);
	}
	
	public static boolean isDebugEnabled(){
		// Boolean.valueOf is true only for "true" in any letter case, so a missing or other value
		// gives false.
		return Boolean.valueOf(getProperty("debug", "false"));
	}
	
	public static boolean displayDevelopmentMenu(){
		return Boolean.valueOf(getProperty("show.developer.menu", "false"));
	}
	
	public static boolean savePhotoInFile(){
		return Boolean.valueOf(getProperty("save.photo.in.file", "false"));
	}
	
	public static boolean isLogStatisticsEnabled(){
		return Boolean.valueOf(getProperty("log.statistics", "false"));
	}
	
	public static MarketStoreProfile getMarket() {
		return MarketStoreProfile.ANDROID_MARKET_LITE;
	}
}
