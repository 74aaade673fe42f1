/*
 * Wraps the HourMeasurement DAO with create, update, delete and date-range queries over the
 * timestamp column. The constructor gets the DAO once from a DatabaseHelper. Every method catches
 * SQLException, prints it and returns 0 for writes or null for reads, so callers must read null as
 * either a failure or no data. Day and age windows are built with Calendar in the default time
 * zone, and the hour-start values stored in timestamp let exact lookups and day ranges line up
 * with whole hours.
 */
package com.welmetia.android.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class HourMeasurementRepo {
	
	private static final String TAG = "HourMeasurementRepo";
	Dao<HourMeasurement, Integer> hourMeasurementsDao;
	
	/**
	 * If the DAO lookup throws, the error is only printed and hourMeasurementsDao stays null, so
	 * later calls on this instance throw NullPointerException.
	 */
	public HourMeasurementRepo(final Context ctx){
		
        try{
        	DatabaseManager db = new DatabaseManager();
        	DatabaseHelper helper = db.getHelper(ctx);
        	hourMeasurementsDao = helper.getHourMeasurementsDao();
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Returns ORMLite's count of inserted rows, 1 on success, or 0 when the insert throws.
	 */
	public int create(HourMeasurement hourMeasurement)
	{
		int res = 0;
		try{
			res = hourMeasurementsDao.create(hourMeasurement);
		} catch (SQLException e) {
            e.printStackTrace();
        }
		
		return res;
	}
	
	public int delete(HourMeasurement hourMeasurement)
	{
		int res = 0;
		try{
			res = hourMeasurementsDao.delete(hourMeasurement);
	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
	}
	
	/**
	 * The cut-off is midnight at the start of today minus days; for example, days = 7 on the 10th
	 * removes rows whose timestamp is before the 3rd at 00:00, and days = 0 removes everything
	 * before today.
	 */
	public void deleteOlderThanDays(int days)
	{
		try{
			Calendar olderThan = Calendar.getInstance();
			olderThan.set(Calendar.MILLISECOND, 0);
			olderThan.set(Calendar.SECOND, 0);
			olderThan.set(Calendar.MINUTE, 0);
			olderThan.set(Calendar.HOUR_OF_DAY, 0);
			olderThan.add(Calendar.DAY_OF_MONTH, -days);
			
			DeleteBuilder <HourMeasurement,Integer> delBuilder = hourMeasurementsDao.deleteBuilder();
			delBuilder.where().lt("timestamp", olderThan.getTime());

			delBuilder.delete();
	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
	}
	
	@SuppressWarnings("rawtypes")
	public List getAll()
	{
		List res = null;
		try{
			// Returns every row with no date filter or ordering.
			res =  hourMeasurementsDao.queryForAll(); // TODO filter out old ones
	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
	}
	
	@SuppressWarnings("rawtypes")
	public List getAllSince(Date date)
	{
		List res = null;
		try{
			QueryBuilder<HourMeasurement, Integer> queryBuilder = hourMeasurementsDao
					.queryBuilder();
			
			// Only rows strictly after date are returned, in ascending hour order, so a row whose
			// timestamp equals date is left out.
			queryBuilder.where().gt("timestamp", date);
			queryBuilder.orderBy("timestamp", true);
			
			PreparedQuery<HourMeasurement> preparedQuery = queryBuilder
					.prepare();

			res = hourMeasurementsDao.query(preparedQuery);
	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
	}
	
	public HourMeasurement getCurrent()
	{
		HourMeasurement res = null;
		try{
			QueryBuilder<HourMeasurement, Integer> queryBuilder = hourMeasurementsDao
					.queryBuilder();
			// Finds the row for the current hour by exact equality with getCurrentHourStart. Returns
			// null when this hour has no row yet.
			queryBuilder.where().eq("timestamp", HourMeasurement.getCurrentHourStart());
			
			PreparedQuery<HourMeasurement> preparedQuery = queryBuilder
					.prepare();

			res = hourMeasurementsDao.queryForFirst(preparedQuery);

	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
		
	}
	
	@SuppressWarnings({ "rawtypes", "deprecation" })
	public List getDateOfMonth(int day)
	{
		List res = null;
		try{
			// given day of the current month, from midnight to the next midnight
			Calendar selectedDay = Calendar.getInstance();
			selectedDay.setTime(new Date());
			// day must be valid for the current month; Calendar is lenient by default, so 0, for
			// example, moves to the last day of the previous month.
			selectedDay.set(Calendar.DAY_OF_MONTH, day);
			selectedDay.set(Calendar.HOUR_OF_DAY, 0);
			selectedDay.set(Calendar.MINUTE, 0);
			selectedDay.set(Calendar.SECOND, 0);
			selectedDay.set(Calendar.MILLISECOND, 0);

			Calendar nextDay = Calendar.getInstance();
			nextDay.setTime(new Date());
			// The upper bound is 1 ms before the following midnight (on the last day of the month,
			// the 1st of the next month), because between includes both bounds. This keeps the
			// next day's 00:00 row out.
			nextDay.set(Calendar.DAY_OF_MONTH, day + 1);
			nextDay.set(Calendar.HOUR_OF_DAY, 0);
			nextDay.set(Calendar.MINUTE, 0);
			nextDay.set(Calendar.SECOND, 0);
			nextDay.set(Calendar.MILLISECOND, 0);
			nextDay.add(Calendar.MILLISECOND, -1);

			QueryBuilder<HourMeasurement, Integer> queryBuilder = hourMeasurementsDao
					.queryBuilder();
			
			queryBuilder.where().between("timestamp", selectedDay.getTime(), nextDay.getTime());
			
			PreparedQuery<HourMeasurement> preparedQuery = queryBuilder
					.prepare();

			res = hourMeasurementsDao.query(preparedQuery);

	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
	}
	
	@SuppressWarnings({ "rawtypes", "deprecation"})
	public List getDay(int day)
	{
		List res = null;
		try{
			Calendar selectedDay = Calendar.getInstance();
			// day is an offset from today, not a day of the month: 0 is today and -1 is yesterday,
			// and add carries across month and year ends.
			selectedDay.add(Calendar.DAY_OF_MONTH, day);
			selectedDay.set(Calendar.HOUR_OF_DAY, 0);
			selectedDay.set(Calendar.MINUTE, 0);
			selectedDay.set(Calendar.SECOND, 0);
			selectedDay.set(Calendar.MILLISECOND, 0);

			Calendar selectedDayMAX = Calendar.getInstance();
			selectedDayMAX.setTime(selectedDay.getTime());
			selectedDayMAX.add(Calendar.DAY_OF_MONTH, 1);
			// The upper bound is 23:59:59.999 of the same day, so the range holds the 24 hour rows
			// from 00:00 to 23:00.
			selectedDayMAX.add(Calendar.MILLISECOND, -1);

			QueryBuilder<HourMeasurement, Integer> queryBuilder = hourMeasurementsDao
					.queryBuilder();
			
			queryBuilder.where().between("timestamp", selectedDay.getTime(), selectedDayMAX.getTime());
			
			PreparedQuery<HourMeasurement> preparedQuery = queryBuilder
					.prepare();

			res = hourMeasurementsDao.query(preparedQuery);

	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
	}
	
	public HourMeasurement getMeasurment(Date measurmentDate)
	{
		HourMeasurement res = null;
		try{
			QueryBuilder<HourMeasurement, Integer> queryBuilder = hourMeasurementsDao
					.queryBuilder();
			// Exact match, so the date must be truncated to the hour the way getCurrentHourStart does.
			// Otherwise no row matches and null is returned.
			queryBuilder.where().eq("timestamp", measurmentDate);
			
			PreparedQuery<HourMeasurement> preparedQuery = queryBuilder
					.prepare();

			res = hourMeasurementsDao.queryForFirst(preparedQuery);

	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
	}
	
	@SuppressWarnings("rawtypes")
	public List getOlderThan(int days)
	{
		List res = null;
		try{
			// Same cut-off as deleteOlderThanDays, so this returns the rows that a call to it with
			// the same days would remove at that moment.
			Calendar olderThan = Calendar.getInstance();
			olderThan.set(Calendar.MILLISECOND, 0);
			olderThan.set(Calendar.SECOND, 0);
			olderThan.set(Calendar.MINUTE, 0);
			olderThan.set(Calendar.HOUR_OF_DAY, 0);
			olderThan.add(Calendar.DAY_OF_MONTH, -days);
			
			QueryBuilder<HourMeasurement, Integer> queryBuilder = hourMeasurementsDao
					.queryBuilder();
			
			queryBuilder.where().lt("timestamp", olderThan.getTime());
			
			PreparedQuery<HourMeasurement> preparedQuery = queryBuilder
					.prepare();

			res = hourMeasurementsDao.query(preparedQuery);
			
	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
	}
	
	@SuppressWarnings("rawtypes")
	public List getToday()
	{
		return getDay(0);
	}
	
	@SuppressWarnings("rawtypes")
	public List getYesterday()
	{
		return getDay(-1);
	}
	
	public int update(HourMeasurement hourMeasurement)
	{
		int res = 0;
		try{
			// Writes all fields of the row that matches its generated id; returns the number of
			// rows changed, or 0 if none matched or the update threw.
			res = hourMeasurementsDao.update(hourMeasurement);
	     } catch (SQLException e) {
	         e.printStackTrace();
	     }
		
		return res;
	}
}
