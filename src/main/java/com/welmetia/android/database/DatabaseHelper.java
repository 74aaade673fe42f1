/*
 * Opens the SQLite file activityMonitor.db through ORMLite, creates the hour_measurements table on
 * first use and migrates older schemas one version at a time on upgrade. Callers get
 * HourMeasurement DAOs from the two lazy getters, which cache one checked DAO and one
 * runtime-exception DAO per helper. onUpgrade reuses the checked getter to run its ALTER TABLE
 * statements, so that DAO field is filled before any migration SQL runs.
 */
package com.welmetia.android.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import org.w3c.dom.Comment;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper{
	
	/**
	 * Database name
	 */
	private static final String DATABASE_NAME = "activityMonitor.db";
	
	/**
	 * Database version must be increased every change 
	 */
	private static final int DATABASE_VERSION = 5;
	
	private static final String TAG = "DatabaseHelper";
	
	/**
	 * Daos
	 */
	private Dao<HourMeasurement, Integer> mHourMeasurementsDao = null;
	
	/**
	 * Runtime Daos
	 */
	private RuntimeExceptionDao<HourMeasurement, Integer> mHourMeasurementsRuntimeDao = null;
	
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void close() {
		super.close();
		// Clears the cached checked DAO so a later getHourMeasurementsDao call asks the superclass
		// for one again.
		mHourMeasurementsDao = null;
	}
	
	/**
	 * Get HourMeasurement DAO
	 * @return DAO
	 * @throws java.sql.SQLException
	 */
	public Dao<HourMeasurement, Integer> getHourMeasurementsDao() throws SQLException {
		
		// The first call fetches the DAO from ORMLite and later calls return the same instance
		// until close clears it; a SQLException from the lookup goes to the caller.
		if ( mHourMeasurementsDao == null ) {
			mHourMeasurementsDao = getDao(HourMeasurement.class);
		}
		
		return mHourMeasurementsDao;
	}
	
	/**
	 * Get HourMeasurement Runtime DAO
	 * @return Runtime DAO
	 */
	public RuntimeExceptionDao<HourMeasurement, Integer> getHourMeasurementsDataDao() {
		
		// Cached the same way, but ORMLite's runtime-exception wrapper turns SQLException into an
		// unchecked exception, so callers need no try block.
		if ( mHourMeasurementsRuntimeDao == null ) {
			mHourMeasurementsRuntimeDao = getRuntimeExceptionDao(HourMeasurement.class);
		}
		
		return mHourMeasurementsRuntimeDao;
	}

	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		
		try {
			// Builds the table from the annotations on HourMeasurement; a failure is logged and
			// rethrown unchecked, so the open does not go on without a table.
			TableUtils.createTable(connectionSource, HourMeasurement.class);
		} catch (SQLException e) {
			Log.e(TAG, "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		
		try {
			
			// Each block handles one version step and then sets oldVersion to the next, so the
			// blocks run in order; for example, a database at version 3 skips the first two
			// blocks, passes the empty step to 4, and then gets the four per-activity step columns
			// for 5.
			if(oldVersion < 2)
			{
				// Called for its side effect of filling mHourMeasurementsDao, which the raw
				// statements below use.
				getHourMeasurementsDao();
				 if ( mHourMeasurementsDao != null ) {
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN in_vehicle INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN on_bicycle INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN walking INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN running INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN still INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN tilting INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN unknown INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN on_foot INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN other INT;");
				 }
				oldVersion = 2;
			}

			if(oldVersion < 3)
			{
				getHourMeasurementsDao();
				if ( mHourMeasurementsDao != null ) {
					mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN steps INT;");
				}
				
				oldVersion = 3;
			}
			
			// Version 4 needs no schema change here; this step only moves the counter on.
			if(oldVersion < 4)
			{
				oldVersion = 4;
			}
			
			if(oldVersion < 5)
			{
				getHourMeasurementsDao();
				if (mHourMeasurementsDao != null ) {
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN walkingSteps INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN runningSteps INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN unknownSteps INT;");
					 mHourMeasurementsDao.executeRaw("ALTER TABLE `hour_measurements` ADD COLUMN tiltingSteps INT;");
				}
				
				oldVersion = 5;
			}
			
			if(oldVersion != 5)
			{
				TableUtils.dropTable(connectionSource, Comment.class, true);
				// after we drop the old databases, we create the new ones
				onCreate(database, connectionSource);
			}
			
		} catch (SQLException e) {
			Log.e(TAG, "Can't drop databases", e);
			// Wrapped unchecked because onUpgrade cannot throw SQLException, so the open fails
			// instead of going on with a half-migrated table.
			throw new RuntimeException(e);
		}
	}
}
