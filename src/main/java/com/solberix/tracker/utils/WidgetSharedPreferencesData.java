/*
 * Stores the inputs the widget needs in SharedPreferences and reads them back as a
 * PeriodCountdownData. Only one mode is kept at a time. Saving pregnancy data resets every period
 * key to -1, and saving period data clears the pregnancy flag and due date. Dates are stored as
 * yyyymmdd ints with -1 for unknown. Each value is written through its own edit().apply(), which
 * updates the in-memory preferences at once and writes to disk asynchronously.
 */
package com.solberix.tracker.utils;

import android.content.SharedPreferences;
import android.util.Log;

public class WidgetSharedPreferencesData {
  private static final String LOG_TAG = "--WidgetSharedPrefData";

  /**
   * These strings are the stored key names. Renaming one leaves values saved under the old name
   * unread.
   */
  private static final String WIDGET_PREGNANCYMODE_KEY = "WIDGET_PREGNANCYMODE_KEY";
  private static final String WIDGET_ESTIMATEDBABYYYYMMDD_KEY = "WIDGET_ESTIMATEDBABYYYYMMDD_KEY";
  private static final String WIDGET_LASTPERIODSTARTYYYYMMDD_KEY = "WIDGET_LASTPERIODSTARTYYYYMMDD_KEY";
  private static final String WIDGET_DEFAULTPERIODLENGTH_KEY = "WIDGET_DEFAULTPERIODLENGTH_KEY";
  private static final String WIDGET_PERIODLENGTHLIMIT_KEY = "WIDGET_PERIODLENGTHLIMIT_KEY";
  private static final String WIDGET_LASTPERIODENDYYYYMMDD_KEY = "WIDGET_LASTPERIODENDYYYYMMDD_KEY";
  private static final String WIDGET_LASTPERIODOVULATIONYYYYMMDD_KEY = "WIDGET_LASTPERIODOVULATIONYYYYMMDD_KEY";
  private static final String WIDGET_NEXTPERIODSTARTYYYYMMDD_KEY = "WIDGET_NEXTPERIODSTARTYYYYMMDD_KEY";
  

  /**
   * Sets the flag and the due date that the generator's pregnancy branch relies on.
   */
  private static void savePregnancyModeInfo(SharedPreferences sp, int estimatedDateYYYYMMDD) {
    sp.edit().putBoolean(WIDGET_PREGNANCYMODE_KEY, true).apply();
    sp.edit().putInt(WIDGET_ESTIMATEDBABYYYYMMDD_KEY, estimatedDateYYYYMMDD).apply();
  }

  /**
   * Also resets the due date to -1, so a later pregnancy read without a new save finds no date.
   */
  private static void resetPregnancyModeInfo(SharedPreferences sp) {
    sp.edit().putBoolean(WIDGET_PREGNANCYMODE_KEY, false).apply();
    sp.edit().putInt(WIDGET_ESTIMATEDBABYYYYMMDD_KEY, -1).apply();
  }

  /**
   * Parameter order is positional and every date and length is an int, so swapped arguments are
   * stored without error.
   */
  private static void savePeriodModeInfo(SharedPreferences sp, int lastPeriodStartYYYYMMDD, int defaultLength,
                                         int currentPeriodLimit, int lastPeriodEndYYYYMMDD, int lastPeriodOvulationYYYYMMDD,
                                         int nextPeriodStartYYYYMMDD) {
    sp.edit().putInt(WIDGET_LASTPERIODSTARTYYYYMMDD_KEY, lastPeriodStartYYYYMMDD).apply();
    sp.edit().putInt(WIDGET_DEFAULTPERIODLENGTH_KEY, defaultLength).apply();
    sp.edit().putInt(WIDGET_PERIODLENGTHLIMIT_KEY, currentPeriodLimit).apply();
    sp.edit().putInt(WIDGET_LASTPERIODENDYYYYMMDD_KEY, lastPeriodEndYYYYMMDD).apply();
    sp.edit().putInt(WIDGET_LASTPERIODOVULATIONYYYYMMDD_KEY, lastPeriodOvulationYYYYMMDD).apply();
    sp.edit().putInt(WIDGET_NEXTPERIODSTARTYYYYMMDD_KEY, nextPeriodStartYYYYMMDD).apply();
  }

  /**
   * Writes -1 even to the two length keys. Their getters default to 0 only when a key is absent,
   * so after a pregnancy save they return -1.
   */
  private static void resetPeriodDaysModeInfo(SharedPreferences sp) {
    sp.edit().putInt(WIDGET_LASTPERIODSTARTYYYYMMDD_KEY, -1).apply();
    sp.edit().putInt(WIDGET_DEFAULTPERIODLENGTH_KEY, -1).apply();
    sp.edit().putInt(WIDGET_PERIODLENGTHLIMIT_KEY, -1).apply();
    sp.edit().putInt(WIDGET_LASTPERIODENDYYYYMMDD_KEY, -1).apply();
    sp.edit().putInt(WIDGET_LASTPERIODOVULATIONYYYYMMDD_KEY, -1).apply();
    sp.edit().putInt(WIDGET_NEXTPERIODSTARTYYYYMMDD_KEY, -1).apply();
  }

  private static int getNextProjectedPeriodStartYYYYMMDD(SharedPreferences sp) {
    return sp.getInt(WIDGET_NEXTPERIODSTARTYYYYMMDD_KEY, -1);
  }

  private static int getOvulationForLastPeriodYYYYMMDD(SharedPreferences sp) {
    return sp.getInt(WIDGET_LASTPERIODOVULATIONYYYYMMDD_KEY, -1);
  }

  private static int getLastPeriodEndYYYYMMDD(SharedPreferences sp) {
    return sp.getInt(WIDGET_LASTPERIODENDYYYYMMDD_KEY, -1);
  }

  private static int getCurrentPeriodLengthLimit(SharedPreferences sp) {
    // Defaults to 0 rather than -1 because this is a length, not a date.
    return sp.getInt(WIDGET_PERIODLENGTHLIMIT_KEY, 0);
  }

  private static int getDefaultPeriodLength(SharedPreferences sp) {
    return sp.getInt(WIDGET_DEFAULTPERIODLENGTH_KEY, 0);
  }

  private static boolean getPregnancyMode(SharedPreferences sp) {
    return sp.getBoolean(WIDGET_PREGNANCYMODE_KEY, false);
  }

  private static int getEstimatedBabyDate(SharedPreferences sp) {
    return sp.getInt(WIDGET_ESTIMATEDBABYYYYMMDD_KEY, -1);
  }

  private static int getLastPeriodStartYYYYMMDD(SharedPreferences sp) {
    return sp.getInt(WIDGET_LASTPERIODSTARTYYYYMMDD_KEY, -1);
  }

  /**
   * Saves the pregnancy data first and then clears the period data, leaving only pregnancy values
   * in the store.
   */
  public static void saveWithPregnancyInfo(SharedPreferences sp, int estimatedBabyYYYYMMDD) {
    savePregnancyModeInfo(sp, estimatedBabyYYYYMMDD);
    resetPeriodDaysModeInfo(sp);
  }


  public static void saveWithPeriodInfo(SharedPreferences sp, int lastPeriodStartYYYYMMDD, int defaultLength,
                                        int currentPeriodLimit, int lastPeriodEndYYYYMMDD, int lastPeriodOvulationYYYYMMDD,
                                        int nextPeriodStartYYYYMMDD) {
    Log.d(LOG_TAG, "saveWithPeriodInfo start->" + lastPeriodStartYYYYMMDD);
    Log.d(LOG_TAG, "saveWithPeriodInfo defaultPeriodLength->" + defaultLength);
    Log.d(LOG_TAG, "saveWithPeriodInfo periodLengthLimit->" + currentPeriodLimit);
    Log.d(LOG_TAG, "saveWithPeriodInfo lastPeriodEndYMD->" + lastPeriodEndYYYYMMDD);
    Log.d(LOG_TAG, "saveWithPeriodInfo lastPeriodOvulationYMD->" + lastPeriodOvulationYYYYMMDD);
    Log.d(LOG_TAG, "saveWithPeriodInfo nextPeriodStartYMD->" + nextPeriodStartYYYYMMDD);
    // Clears pregnancy first so the generator does not take its pregnancy branch over the period
    // data saved next.
    resetPregnancyModeInfo(sp);
    savePeriodModeInfo(sp, lastPeriodStartYYYYMMDD, defaultLength,
            currentPeriodLimit, lastPeriodEndYYYYMMDD, lastPeriodOvulationYYYYMMDD,
            nextPeriodStartYYYYMMDD);
  }

  public static PeriodCountdownData getCountdownData(SharedPreferences sp) {
    // Constructor arguments are positional, so this order must match PeriodCountdownData's
    // parameters. Most are ints, so a reorder would compile and silently swap values.
    PeriodCountdownData data = new PeriodCountdownData(
      getLastPeriodStartYYYYMMDD(sp),
      getEstimatedBabyDate(sp),
      getPregnancyMode(sp),
      getDefaultPeriodLength(sp),
      getCurrentPeriodLengthLimit(sp),
      getLastPeriodEndYYYYMMDD(sp),
      getOvulationForLastPeriodYYYYMMDD(sp),
      getNextProjectedPeriodStartYYYYMMDD(sp)
    );
    return data;
  }
}
