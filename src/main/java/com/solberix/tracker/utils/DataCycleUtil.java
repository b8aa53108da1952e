/*
 * Numbers each day of one month by its position in the cycle that covers it. getDayCycle loads
 * period starts from a window reaching twice the average cycle length on each side of the month's
 * 15th. It walks each cycle forward from its start and records the day number in one list slot per
 * month day. Later starts overwrite earlier matches for the same day. DataCycleContainer carries
 * each result, and DayCycle is scratch storage for one cycle's dates.
 */
package com.solberix.tracker.utils;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.container.Periods;

import java.util.ArrayList;
import java.util.Calendar;

public class DataCycleUtil {
    /**
     * One month day's result: the cycle day number, plus a flag that getDayCycle always sets to
     * false.
     */
    public static class DataCycleContainer {
        private int number;
        private boolean color;
        public DataCycleContainer(int number, boolean color){
            this.number = number;
            this.color = color;
        }
        public int getNumber(){
            return this.number;
        }

        public boolean getColor(){
            return this.color;
        }
    }

    /**
     * Pairs a cycle day number with its date as yyyymmdd; slots in the scratch array are reused
     * from one cycle to the next.
     */
    public static class DayCycle {
        private int number;
        private int date;
    }

    /**
     * month is a zero-based Calendar month and days is the number of slots to fill. Slot j-1 of
     * the result describes day j and stays null when no cycle covers it. maxlen sizes the scratch
     * array, e.g. an average of 28 gives 628 slots, and any cycle of maxlen days or more is
     * skipped.
     */
    public static ArrayList<DataCycleContainer> getDayCycle(int days, int month, int year) {
        ArrayList<DataCycleContainer> containerArrayList = new ArrayList<>();
        int maxlen = 600 + ApplicationPeriodTrackerLite.getAverageCycleLength();
        DayCycle[] dayCycle = new DayCycle[maxlen];

        for(int i = 0; i < days; i++) {
            containerArrayList.add(null);

        }
        int yyyymmdd;
        Calendar calendar1 = Calendar.getInstance();
        calendar1.set(Calendar.MONTH,month);
        calendar1.set(Calendar.YEAR, year);
        calendar1.set(Calendar.DATE, 15);
        // With an average of 28, the window runs from 56 days before the 15th to 56 days after it,
        // so a cycle that began in an earlier month still numbers this month's days.
        calendar1.add(Calendar.DAY_OF_YEAR, ApplicationPeriodTrackerLite.getAverageCycleLength() * 2);

        Calendar calendar2 = Calendar.getInstance();
        calendar2.set(Calendar.MONTH,month);
        calendar2.set(Calendar.YEAR, year);
        calendar2.set(Calendar.DATE, 15);
        calendar2.add(Calendar.DAY_OF_YEAR, ApplicationPeriodTrackerLite.getAverageCycleLength() * -2);
        ArrayList<Periods> periodStartDays = Periods.getStartPeriodsBetween(CalendarViewUtils.getYyyymmddFromCalendar(calendar2), CalendarViewUtils.getYyyymmddFromCalendar(calendar1));
        int i = 0, cyclelength;

        while (i < periodStartDays.size()) {
            Calendar tem1 = CalendarViewUtils.getCalendarFromYyyymmdd(periodStartDays.get(i).getYyyymmdd());
            if(i+1 < periodStartDays.size()) {
                Calendar temp = CalendarViewUtils.getCalendarFromYyyymmdd(periodStartDays.get(i + 1).getYyyymmdd());

                // A cycle between two starts runs up to the day before the next start. If
                // getDifferenceInDays reports 28, cyclelength is 29 and days 1 to 28 are numbered,
                // with the start itself as day 1.
                cyclelength = CalendarViewUtils.getDifferenceInDays(temp, tem1)+1;
                if(cyclelength < maxlen) {
                for (int k1 = 1; k1 < cyclelength; k1++) {
                    dayCycle[k1] = new DayCycle();
                    dayCycle[k1].date = CalendarViewUtils.getYyyymmddFromCalendar(tem1);
                    dayCycle[k1].number = k1;
                    tem1.add(Calendar.DAY_OF_MONTH, 1);
                    Calendar tempPtr = Calendar.getInstance();
                    tempPtr.set(Calendar.DATE, 1);
                    tempPtr.set(Calendar.MONTH, month);
                    tempPtr.set(Calendar.YEAR, year);
                    // Each month day j is compared with every filled scratch slot, and a match
                    // stores that slot's number in result slot j-1.
                    for (int j = 1; j < days + 1; j++) {
                        yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(tempPtr);
                        for (int k = 1; k < maxlen; ++k) {
                            if (dayCycle[k] != null && yyyymmdd == dayCycle[k].date) {
                                containerArrayList.set(j - 1, new DataCycleContainer(k, false));
                            }
                        }
                        tempPtr.add(Calendar.DAY_OF_MONTH, 1);
                    }

                    }
                }
            }
            else{
                // The last start in the window has no following start, so its cycle is taken as
                // the average length: with 28, days 1 to 28 from that start are numbered.
                cyclelength = ApplicationPeriodTrackerLite.getAverageCycleLength()+1;
                if(cyclelength < maxlen){
                    for(int k2 = 1; k2 < cyclelength; k2++){

                        dayCycle[k2] = new DayCycle();
                        dayCycle[k2].date = CalendarViewUtils.getYyyymmddFromCalendar(tem1);
                        dayCycle[k2].number = k2;
                        tem1.add(Calendar.DAY_OF_MONTH, 1);

                        Calendar tempPtr = Calendar.getInstance();
                        tempPtr.set(Calendar.DATE, 1);
                        tempPtr.set(Calendar.MONTH, month);
                        tempPtr.set(Calendar.YEAR, year);

                        for(int j = 1; j < days + 1; j++){
                            yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(tempPtr);
                            for(int k = 1; k < maxlen; ++k){
                                if(dayCycle[k] != null && yyyymmdd == dayCycle[k].date){
                                    containerArrayList.set(j-1, new DataCycleContainer(k, false));
                                }
                            }
                            tempPtr.add(Calendar.DAY_OF_MONTH, 1);
                        }

                    }
                }
            }
            i++;
        }

        return containerArrayList;

    }

}
