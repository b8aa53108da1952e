/*
 * Holds eight period-tracking values as public fields and checks whether a new set of the same
 * eight values matches them. The constructor logs each argument at debug level, then stores it
 * unchanged. isEqualValues compares all eight fields with ==, returning true only when every one
 * matches.
 */
package com.solberix.tracker.utils;

import android.util.Log;

public class PeriodCountdownData {
    /**
     * These fields are public and mutable, so isEqualValues compares against whatever they hold
     * when it is called, which may differ from the constructor arguments.
     */
    public int lastPeriodStartYMD;
    public int estimatedBabyYMD;
    public boolean isPregnancyMode;
    public int defaultPeriodLength;
    public int periodLengthLimit;
    public int lastPeriodEndYMD;
    public int ovulationYMD;
    public int nextPeriodStartYMD;

    private final static  String LOG_TAG = "PeriodCountdownData";

    public PeriodCountdownData(int lastPeriodStartYMD, int estimatedBabyYMD, boolean isPregnancyMode, int defaultPeriodLength, int periodLengthLimit, int lastPeriodEndYMD, int ovulationYMD, int nextPeriodStartYMD) {
        // Logging reads the parameters, so it reports the incoming values before they are
        // assigned.
        Log.d(LOG_TAG, "start->"+lastPeriodStartYMD);
        Log.d(LOG_TAG, "estimatedBabyYMD->"+estimatedBabyYMD);
        Log.d(LOG_TAG, "isPregnancyMode->"+isPregnancyMode);
        Log.d(LOG_TAG, "defaultPeriodLength->"+defaultPeriodLength);
        Log.d(LOG_TAG, "periodLengthLimit->"+periodLengthLimit);
        Log.d(LOG_TAG, "lastPeriodEndYMD->"+lastPeriodEndYMD);
        Log.d(LOG_TAG, "lastPeriodOvulationYMD->"+ovulationYMD);
        Log.d(LOG_TAG, "nextPeriodStartYMD->"+nextPeriodStartYMD);
        this.lastPeriodStartYMD = lastPeriodStartYMD;
        this.estimatedBabyYMD = estimatedBabyYMD;
        this.isPregnancyMode = isPregnancyMode;
        this.defaultPeriodLength = defaultPeriodLength;
        this.periodLengthLimit = periodLengthLimit;
        this.lastPeriodEndYMD = lastPeriodEndYMD;
        this.ovulationYMD = ovulationYMD;
        this.nextPeriodStartYMD = nextPeriodStartYMD;
    }

    /**
     * Parameters follow the constructor's order. Because && short-circuits, checking stops at the
     * first mismatch; for example, differing only in nextPeriodStartYMD still returns false.
     */
    public boolean isEqualValues(int lastPeriodStartYMD, int estimatedBabyYMD, boolean isPregnancyMode, int defaultPeriodLength, int periodLengthLimit, int lastPeriodEndYMD, int ovulationYMD, int nextPeriodStartYMD)
    {
        return (this.lastPeriodStartYMD == lastPeriodStartYMD) &&
                (this.estimatedBabyYMD == estimatedBabyYMD) &&
                (this.isPregnancyMode == isPregnancyMode) &&
                (this.defaultPeriodLength == defaultPeriodLength) &&
                (this.periodLengthLimit == periodLengthLimit) &&
                (this.lastPeriodEndYMD == lastPeriodEndYMD) &&
                (this.ovulationYMD == ovulationYMD) &&
                (this.nextPeriodStartYMD == nextPeriodStartYMD);
    }
}
