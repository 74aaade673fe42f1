/*
 * Accumulates hourly measurements into running totals. Each add call adds one measurement's
 * seconds for every activity and every step bucket onto these public counters, which start at
 * zero. Summing a list therefore means calling add once per row and then reading the fields.
 */
package com.welmetia.android.database;

/**
 * Sums of hourly measurements: seconds per activity and steps per bucket, as the HourMeasurement
 * getters give them.
 */
public class MeasurementTotals {

	public int inVehicle = 0;
	public int onBicycle = 0;
	public int walking = 0;
	public int running = 0;
	public int still = 0;
	public int tilting = 0;
	public int unknown = 0;
	public int onFoot = 0;
	public int other = 0;
	public int walkingSteps = 0;
	public int runningSteps = 0;
	public int neatSteps = 0;
	public int unknownSteps = 0;
	public int totalSteps = 0;

	/**
	 * There is no null check, so a null measurement throws NullPointerException at its first
	 * getter.
	 */
	public void add(HourMeasurement measurement) {
		inVehicle += measurement.getInVehicle();
		onBicycle += measurement.getOnBicycle();
		walking += measurement.getWalking();
		running += measurement.getRunning();
		still += measurement.getStill();
		tilting += measurement.getTilting();
		unknown += measurement.getUnknown();
		onFoot += measurement.getOnFoot();
		other += measurement.getOther();
		walkingSteps += measurement.getWalkingSteps();
		runningSteps += measurement.getRunningSteps();
		neatSteps += measurement.getNeatSteps();
		unknownSteps += measurement.getUnknownSteps();
		totalSteps += measurement.getTotalSteps();
	}
}
