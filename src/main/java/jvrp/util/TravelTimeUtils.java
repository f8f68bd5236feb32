package jvrp.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Utils containing basic Calendar function of Java
 */

public class TravelTimeUtils {

	public static final Calendar cal = Calendar.getInstance();

	public static final long seconds2millSec = 1000;
        
        static {
		cal.setTimeZone(TimeZone.getTimeZone("GMT+8"));
	}
	
	public class Peakhour {
		private int hour_start, minute_start;
		private int hour_end, minute_end;
		private int position = 0;
		private double passTime = 0.0;

		public void initial(String[] peakhour) {
			// Disassemble the peakhour
			String[] start = peakhour[0].split(":");
			String[] end = peakhour[1].split(":");

			hour_start = Integer.parseInt(start[0]);
			minute_start = Integer.parseInt(start[1]);

			hour_end = Integer.parseInt(end[0]);
			minute_end = Integer.parseInt(end[1]);

			position = 0;
			passTime = 0;
		}

		public int getPosition() {
			return position;
		}

		public double getPassTime() {
			return passTime;
		}

		public void check(int hour, int minute, int second) {
			position = 1;
			passTime = 0;

			// Start position, 0 means before peakhour; 1 means within peakhour;
			// 2 means after peakhour
			if (hour < hour_start) {
				position = 0;
				passTime = 60 * 60 * (hour_start - hour) + 60 * (minute_start - minute) + (0 - second);
			} else {
				// After these if statements, now arrive time is later than
				// peakhour's start time
				if (hour == hour_start && minute < minute_start) {
					position = 0;
					passTime = 60 * (minute_start - minute) + (0 - second);
				}
			}

			// End of peakhour, 0 means before peakhour; 1 means within
			// peakhour; 2 means after peakhour
			if (hour > hour_end) {
				position = 2;
			} else {
				if (hour == hour_end && minute >= minute_end) {
					position = 2;
				}
			}

			// If it is within peakhour, we should check how much time left to
			// the end of peakhour
			if (position == 1) {
				passTime = 60 * 60 * (hour_end - hour) + 60 * (minute_end - minute) + (0 - second);
			}
		}
	}
	
	public int[] convertTimeWithTimeZone(long time) {
		int[] curTime = new int[3];
                              
		cal.setTimeInMillis(time * seconds2millSec);
		
		curTime[0] = cal.get(Calendar.HOUR_OF_DAY);
		curTime[1] = cal.get(Calendar.MINUTE);
		curTime[2] = cal.get(Calendar.SECOND);
		
		return curTime;
	}
	
	private double travelTime;
    public double getTravelTime() {
        return travelTime;
    }
}
