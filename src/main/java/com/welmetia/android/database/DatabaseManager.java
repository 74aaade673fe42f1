package com.welmetia.android.database;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Hands out the app's DatabaseHelper through OrmLite's OpenHelperManager, so every caller shares
 * one helper and one database connection.
 */
public class DatabaseManager {

	public DatabaseHelper getHelper(Context context) {
		return OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}
}
