/*
 * Holds app-wide constants and a static handle to the running Application, so code without a
 * Context can still reach one.
 */
package com.norranor.ringtones.sb.naturesb;

import android.app.Application;
import android.content.Context;

import java.util.TimeZone;

public final class App extends Application {
	public static final boolean DEBUG = false;
	
	public static final int APP_ID = 30028;
	public static final String RATING_SERVICE_URI = "http://ratings.example/resources/rating/";
	
	public static final int CACHE_HEADER_SIZE = 12;
	public static final int PORT_NUMBER = 80;
	public static final int INVALID = -1;
	
	public final static float MAX_RATING = 5f;
	public final static String AVERAGE_RATING = "average_rating";
	public final static String MY_RATING = "my_rating";
	public final static String RESOURCE_ID = "resource_id";

		
	/**
	 * Read once when the class loads, so later changes to the device's default time zone are not
	 * seen here.
	 */
	public static final TimeZone CURRENT_TIME_ZONE = TimeZone.getDefault();
	
	/**
	 * These start at zero, and nothing in this class assigns them.
	 */
	public static float PIXEL_DENSITY = 0.0f;
	public static int WALLPAPER_DESIRED_MIN_HEIGHT = 0;
	public static int WALLPAPER_DESIRED_MIN_WIDTH = 0;	

	public static final int DB_VERSION = 2;
	public static final String DB_NAME = "appRingtones.db";
	
	public static String PACKAGE_NAME;
	
	private static App _instance;
	   
    /**
     * Android builds the Application before any activity, which sets the handle that getContext
     * returns; calling it earlier yields null.
     */
    public App() {
    	_instance = this;
    	PACKAGE_NAME = App.class.getPackage().getName();	
    }
    
    public static Context getContext() {
        return _instance;
    }

    public static final R.drawable drawable = new R.drawable();	
}
