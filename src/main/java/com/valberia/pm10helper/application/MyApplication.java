/*
 * Holds names shared across the app: the preferences file and its keys, which the case adapters
 * read for the current device name, plus a data directory name. onCreate adds nothing to the base
 * Application.
 */
package com.valberia.pm10helper.application;

import android.app.Application;

public class MyApplication extends Application {
	
	public final static String SHARED_PREF_NAME = "PM10Sync.pref";
	public final static String SHARED_PREF_KEY_CURRENT_ADDRESS = "SHARED_PREF_KEY_CURRENT_ADDRESS";
	public final static String SHARED_PREF_KEY_CURRENT_DEVICE = "SHARED_PREF_KEY_CURRENT_DEVICE";
	public final static String SHARED_DEVICE_SETTINGS = "SHARED_DEVICE_SETTINGS";
	public final static String SHARED_PREF_KEY_CURRENT_SETTINGS = "SHARED_PREF_KEY_CURRENT_SETTINGS";
	public final static String SHARED_PREF_KEY_LAST_SETTINGS= "SHARED_PREF_KEY_LAST_SETTINGS";

	public final static String APP_SAVE_DATA_DIR_NAME = "/PM10SyncSoft";

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
}
