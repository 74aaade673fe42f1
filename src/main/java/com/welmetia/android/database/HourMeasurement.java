/*
 * Holds one row of hour_measurements: per-activity confidence totals and step counts for the clock
 * hour stored in timestamp. The three-argument constructor opens a new hour from one detection,
 * and update adds later detections for the same hour. Both go through addValue, which adds
 * confidence to the column for the detected activity type and moves endTS, and through addSteps,
 * which adds steps to the matching step counter. The getters then combine these columns into
 * active, NEAT and total step figures.
 */
package com.welmetia.android.database;

import com.google.android.gms.location.DetectedActivity;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;

@DatabaseTable(tableName = "hour_measurements")
public class HourMeasurement {
	@DatabaseField(generatedId = true)
	private int id;
	
	@DatabaseField
	private int reallyActive = 0;
	
	@DatabaseField
	private int active = 0;
	
	@DatabaseField
	private int lazy = 0;

	@DatabaseField
	private int in_vehicle = 0;
	
	@DatabaseField
	private int on_bicycle = 0;
	
	@DatabaseField
	private int walking = 0;
	
	@DatabaseField
	private int running = 0;
	
	@DatabaseField
	private int still = 0;
	
	@DatabaseField
	private int tilting = 0;
	
	@DatabaseField
	private int unknown = 0;
	
	@DatabaseField
	private int on_foot = 0;
	
	@DatabaseField
	private int other = 0;
	
	@DatabaseField
	private int steps = 0;
	
	@DatabaseField
	private int walkingSteps = 0;
	
	@DatabaseField
	private int runningSteps = 0;
	
	@DatabaseField
	private int unknownSteps = 0;
	
	@DatabaseField
	private int tiltingSteps = 0;
	
	/**
	 * Start of the hour this row covers, as made by getCurrentHourStart; repository lookups match
	 * this value exactly.
	 */
	@DatabaseField(columnName = "timestamp")
	private Date timestamp;
	
	/**
	 * startTS is the time of the first detection; addValue moves endTS to the time of each later
	 * one.
	 */
	@DatabaseField
	private Date startTS;
	
	@DatabaseField
	private Date endTS;
	
	public HourMeasurement() {
		// required for ormlite :(
	}
	
	public HourMeasurement(final int detectedType, final int confidence, final int steps)
	{
		this.startTS = new Date();
		this.timestamp = getCurrentHourStart();
		
		addValue(detectedType, confidence);
		addSteps(detectedType, steps);
	}
	
	/**
	 * Truncates the current local time to the hour in the default time zone; for example,
	 * 14:37:12.345 becomes 14:00:00.000 on the same day.
	 */
	public static Date getCurrentHourStart()
	{
		final Calendar now = Calendar.getInstance();
		now.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MINUTE, 0);

		return now.getTime();
	}

	private void addSteps(final int detectedType, final int steps) {
		// STILL steps, and steps for any type without its own case, go to the general steps
		// counter; WALKING, RUNNING and UNKNOWN steps go only to their own counters.
		switch(detectedType)
		{
			case DetectedActivity.STILL:{
				this.steps += steps;
				break;
			}
			case DetectedActivity.WALKING:{
				this.walkingSteps += steps;
				break;
			}
			case DetectedActivity.RUNNING:{
				this.runningSteps += steps;
				break;
			}
			case DetectedActivity.UNKNOWN:{
				this.unknownSteps += steps;
				break;
			}
			case DetectedActivity.TILTING:{
				// also counted in the general steps below
				this.tiltingSteps += steps;
			}
			default:{
				this.steps += steps;
				break;
			}
		}
	}

	private void addValue(final int detectedType, final int confidence) {
		// Any type without its own case, including activity constants not listed here, adds to
		// other.
		switch(detectedType)
		{
			case DetectedActivity.ON_BICYCLE:{
				this.on_bicycle += confidence;
				break;
			}
			case DetectedActivity.IN_VEHICLE:{
				this.in_vehicle += confidence;
				break;
			}
			case DetectedActivity.STILL:{
				this.still += confidence;
				break;
			}
			case DetectedActivity.UNKNOWN:{
				this.unknown += confidence;
				break;
			}
			case DetectedActivity.TILTING:{
				this.tilting += confidence;
				break;
			}
			case DetectedActivity.WALKING:{
				this.walking += confidence;
				break;
			}
			case DetectedActivity.RUNNING:{
				this.running += confidence;
				break;
			}
			case DetectedActivity.ON_FOOT:{
				this.on_foot += confidence;
				break;
			}
			default:{
				this.other += confidence;
				break;
			}
		}
		
		this.endTS = new Date();
	}

	public int getActive() {
		return active;
	}
	
	public int getActiveSeconds()
	{
		// Sums the two stored activity levels with the confidence totals for bicycle, walking,
		// running, tilting and unknown; in_vehicle, still, on_foot and other are left out.
		return active + reallyActive +(on_bicycle + walking + running + tilting + unknown);
	}
	
	public int getId() {
		return id;
	}
	
	public int getInVehicle() {
		return in_vehicle;
	}
	
	public int getNEAT()
	{
		return tilting + unknown;
	}
	
	public int getNeatSteps()
	{
		return unknownSteps + tiltingSteps;
	}

	public int getOnBicycle() {
		return on_bicycle;
	}
	
	public int getOnFoot() {
		return on_foot;
	}

	public int getOther() {
		return other;
	}

	public int getReallyActive() {
		return reallyActive;
	}

	public int getRunning() {
		return running;
	}
	
	public int getRunningSteps() {
		return runningSteps;
	}
	
	public int getStill() {
		return still;
	}

	public int getTilting() {
		return tilting;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	
	public int getTotalSteps() {
		// Counts walking, running, unknown and tilting steps; the general steps counter is not
		// part of this sum, so a tilting step, which addSteps puts in both tiltingSteps and steps,
		// is counted once here.
		return getWalkingSteps() + getRunningSteps() + getNeatSteps();
	}
	
	public int getUnknown() {
		return unknown;
	}
	
	public int getUnknownSteps() {
		return unknownSteps;
	}

	public int getWalking() {
		return walking;
	}
	
	public int getWalkingSteps() {
		return walkingSteps;
	}

	/**
	 * Add a new value to the Measurement
	 * @param detectedType Type from google api
	 * @param confidence value added for the detected type
	 * @param steps number of steps
	 */
	public void update(final int detectedType, final int confidence, final int steps) {
		addValue(detectedType, confidence);
		addSteps(detectedType, steps);
	}
}
