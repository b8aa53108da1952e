/*
 * Static helpers that turn stored period and note records into chart data. getDaysInPeriod walks
 * the period starts in ascending order and pairs each start with a length in days, using the
 * matching end record when one exists and the app's default length otherwise. saveAllNotesInMap
 * keeps the notes that carry data for a requested chart type and indexes them by date string.
 * SimpleSymptom and Days are plain value holders for these results.
 */
package com.zalvalin;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.PeriodUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

public class DataUtil {
	public static class SimpleSymptom {
		private String name;
		private int amount;
		
		public SimpleSymptom(String name, int amount) {
			this.name = name;
			this.amount = amount;
		}
		
		public String getName() {
			return name;
		}

		public int getAmount() {
			return amount;
		}
	}
	
	/**
	 * Holds a period start as a yyyymmdd int and its length in days.
	 */
	public static class Days {
		private int startDate;
		private int duration;
		
		public Days(int startDate, int duration) {
			this.startDate = startDate;
			this.duration = duration;
		}
		
		public int getStartDate() {
			return startDate;
		}

		public int getDuration() {
			return duration;
		}
	}
	
    public static ArrayList<Days> getDaysInPeriod() {
		ArrayList<Periods> data = ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsAsc();
    	
    	ArrayList<Days> totalDays = new ArrayList<Days>();
    	
    	int defaultLength = ApplicationPeriodTrackerLite.getDefaultPeriodLength();
    	
    	for (int i = 0; i < data.size(); i++) {
    		Periods period = data.get(i);
    		Periods pEnd = PeriodUtils.getPeriodEndForPeriodStart(period.getYyyymmdd());

			// Despite its name, cStart holds the calendar of the period end; it is null when there
			// is no end record or when the end date cannot be turned into a calendar.
			Calendar cStart = pEnd == null ? null : CalendarViewUtils.getCalendarFromYyyymmdd(pEnd.getYyyymmdd());

			// without a usable period end, fall back to the default length
			if (cStart == null) {
				totalDays.add(new Days(period.getYyyymmdd(), defaultLength));
			}
			else {
				Calendar cEnd = CalendarViewUtils.getCalendarFromYyyymmdd(period.getYyyymmdd());
	    	
				// The +1 counts both the first and the last day, so a difference of 4 days stores
				// a duration of 5.
				Days p = new Days(period.getYyyymmdd(), 
						CalendarViewUtils.getDifferenceInDays(cStart, cEnd) + 1);

				totalDays.add(p);
			}    		
    	}
		return totalDays;
    }
    
    /**
     * type is matched by substring and must be non-null, so a type containing several keywords
     * accepts a record that matches any of them. A record with intimate equal to 1 passes for any
     * recognised keyword.
     */
    public static Map<String, Ptnotes2> saveAllNotesInMap(
    		ArrayList<Ptnotes2> data, String type) {
    	
    	// organize records into a sortedmap by date
    	Map<String, Ptnotes2> ret = new TreeMap<String, Ptnotes2>();
    	for (Ptnotes2 record: data) {
    		// Symptoms must be longer than one character. Weight and temperature are truncated to
    		// int first, so a value such as 0.6 counts as 0 and is rejected.
    		if ((type.contains("symptom") && 
    				((record.getSymptoms() != null && 
    				record.getSymptoms().length() > 1) 
    			|| 
    			record.getIntimate() == 1)) ||
    			
    			(type.contains("weight") && 
    				((int)record.getWeight() > 0 || 
    				 record.getIntimate() == 1)) ||
    					
    			(type.contains("temperature") && 
    					((int)record.getTemp() > 0 || 
    					record.getIntimate() == 1))
    		) {
	    			
	    		// Keys are 8-digit yyyymmdd strings, so the TreeMap's string order is also date
	    		// order. A later record with the same date replaces the earlier one.
	    		ret.put(record.getYyyymmdd() + "" , record);
    		}
    	}
		
    	return ret;
    }
}
