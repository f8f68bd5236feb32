/*
 * Objectives for time-window problems, adding totals for waiting time, delay time and time to the
 * base vehicle count, distance and load. The add methods add to these totals and the setters
 * replace them. The copy constructor and deepCopy carry all three totals across, and toString
 * appends them to the base text.
 */
package jvrp.encodings.objectives;

import jvrp.core.Objectives;

public class TimeWindowObjectives extends Objectives {

	private double waitingTime;
	private double delayTime;
	private double time;

	public TimeWindowObjectives() {
		super();
	}

	public TimeWindowObjectives(int numOfVehicles, double distance, double[] load,
			double waitingTime, double delayTime, double time) {
		super(numOfVehicles, distance, load);
		this.waitingTime = waitingTime;
		this.delayTime = delayTime;
		this.time = time;
	}

	@SuppressWarnings("CopyConstructorMissesField")
    public TimeWindowObjectives(TimeWindowObjectives timeWindowObjectives) {
		super(timeWindowObjectives);
		waitingTime = timeWindowObjectives.waitingTime;
		delayTime = timeWindowObjectives.delayTime;
		time = timeWindowObjectives.time;
	}

	@Override
	public Objectives deepCopy() {
		return new TimeWindowObjectives(this);
	}

	/**
	 * Adds the given amount to the running total; a negative amount lowers it. The same holds for
	 * addDelayTime and addTime.
	 */
	public void addWaitingTime(double waitingTimeSaving) {
		waitingTime += waitingTimeSaving;
	}

	public void addDelayTime(double delayTimeSaving) {
		delayTime += delayTimeSaving;
	}
        
        public void addTime(double timeSaving) {
		time += timeSaving;
	}

	public double getWaitingTime() {
		return waitingTime;
	}

	public void setWaitingTime(double waitingTime) {
		this.waitingTime = waitingTime;
	}

	public double getDelayTime() {
		return delayTime;
	}

	public void setDelayTime(double delayTime) {
		this.delayTime = delayTime;
	}

	public double getTime() {
		return time;
	}

	public void setTime(double time) {
		this.time = time;
	}

	@Override
	public String toString() {
		// Each extra total is printed with one decimal after the base Objectives text, separated
		// by tabs.
		return String.format("%s\twait = %.1f\tdly = %.1f\ttime = %.1f",
				super.toString(), waitingTime, delayTime, time);
	}
}
