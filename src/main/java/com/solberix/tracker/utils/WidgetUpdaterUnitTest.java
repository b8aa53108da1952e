/*
 * Checks the widget data path both end to end and in pieces, and reports each check as a true or
 * false flag in the debug log instead of failing. The integrated checks save a fixture into the
 * caller's SharedPreferences through WidgetSharedPreferencesData and read it back as a
 * PeriodCountdownData. They hand that to WidgetPeriodInfoGenerator and inspect the
 * WidgetPeriodInfo it produces for one fixed calendar day. The storage checks stop after the
 * read-back and compare fields with isEqualValues, while the generation checks skip storage and
 * construct PeriodCountdownData directly. The integrated and storage checks write into the
 * preferences they are given, so callers should only pass preferences whose widget data may be
 * overwritten.
 */
package com.solberix.tracker.utils;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.Calendar;

/** Self-checks for the widget data pipeline; each result is written to the debug log. */
public class WidgetUpdaterUnitTest {
    /**
     * Runs the eleven round-trip checks in a fixed order, and each one saves its own fixture
     * before it reads. Each result is logged under the shared tag as the check name, an arrow, and
     * true or false, because string concatenation renders the boolean as text.
     */
    public static void runIntegratedTests(SharedPreferences sharedPreferences) {
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPregnancyTest1->" + testIntegratedPregnancyTest1(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPregnancyTest2->" + testIntegratedPregnancyTest2(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPregnancyTest3->" + testIntegratedPregnancyTest3(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPregnancyTest4->" + testIntegratedPregnancyTest4(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPeriodTest1->" + testIntegratedPeriodTest1(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPeriodTest2->" + testIntegratedPeriodTest2(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPeriodTest3->" + testIntegratedPeriodTest3(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPeriodTest4->" + testIntegratedPeriodTest4(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPeriodTest5->" + testIntegratedPeriodTest5(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPeriodTest6->" + testIntegratedPeriodTest6(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testIntegratedPeriodTest7->" + testIntegratedPeriodTest7(sharedPreferences));
    }

    /**
     * Runs the three period checks before the three pregnancy checks. The first pregnancy
     * read-back therefore follows a period save, and its expectation of -1 in every period slot
     * tests that a pregnancy save replaces the period values written just before it.
     */
    public static void runSharedPreferencesTests(SharedPreferences sharedPreferences) {
        Log.d("--WidgetUpdaterUnitTest", "testPeriod1SharedReferencesData->" + testPeriod1SharedReferencesData(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testPeriod2SharedReferencesData->" + testPeriod2SharedReferencesData(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testPeriod3SharedReferencesData->" + testPeriod3SharedReferencesData(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testPregnancy1SharedReferencesData->" + testPregnancy1SharedReferencesData(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testPregnancy2SharedReferencesData->" + testPregnancy2SharedReferencesData(sharedPreferences));
        Log.d("--WidgetUpdaterUnitTest", "testPregnancy3SharedReferencesData->" + testPregnancy3SharedReferencesData(sharedPreferences));
    }

    /**
     * Needs no preferences, because every fixture here is built in memory. The expectations match
     * the integrated checks except where the queried day differs. A failure that shows up only in
     * the integrated log therefore points at the save and read-back step rather than at
     * generation.
     */
    public static void runPeriodInfoGenerationTests() {
        Log.d("--WidgetUpdaterUnitTest", "generatedPregnancyPeriodInfoTest1->" + generatedPregnancyPeriodInfoTest1());
        Log.d("--WidgetUpdaterUnitTest", "generatedPregnancyPeriodInfoTest2->" + generatedPregnancyPeriodInfoTest2());
        Log.d("--WidgetUpdaterUnitTest", "generatedPregnancyPeriodInfoTest3->" + generatedPregnancyPeriodInfoTest3());
        Log.d("--WidgetUpdaterUnitTest", "generatedPregnancyPeriodInfoTest4->" + generatedPregnancyPeriodInfoTest4());
        Log.d("--WidgetUpdaterUnitTest", "generatedPeriodInfoTest1->" + generatedPeriodInfoTest1());
        Log.d("--WidgetUpdaterUnitTest", "generatedPeriodInfoTest2->" + generatedPeriodInfoTest2());
        Log.d("--WidgetUpdaterUnitTest", "generatedPeriodInfoTest3->" + generatedPeriodInfoTest3());
        Log.d("--WidgetUpdaterUnitTest", "generatedPeriodInfoTest4->" + generatedPeriodInfoTest4());
        Log.d("--WidgetUpdaterUnitTest", "generatedPeriodInfoTest5->" + generatedPeriodInfoTest5());
        Log.d("--WidgetUpdaterUnitTest", "generatedPeriodInfoTest6->" + generatedPeriodInfoTest6());
        Log.d("--WidgetUpdaterUnitTest", "generatedPeriodInfoTest7->" + generatedPeriodInfoTest7());
    }

    /**
     * Every pregnancy expectation in this class fits one rule: take 280 minus the days from the
     * queried day to the saved day, then split the result into 7-day weeks and leftover days. Here
     * 20250606 to 20251104 is 151 days, so 280 - 151 = 129, which is 18 weeks and 3 days.
     */
    private static boolean testIntegratedPregnancyTest1(SharedPreferences sharedPreferences) {
        // Writes only the saved day. The read-back on the next line must therefore produce the
        // PeriodCountdownData that drives the pregnancy branch.
        WidgetSharedPreferencesData.saveWithPregnancyInfo(sharedPreferences, 20251104);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250606);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        // Because && short-circuits, getPregnancyDays and getPregnancyWeeks run only after the
        // mode is confirmed as PREGNANCY. In every expectation here the days value stays between 0
        // and 6.
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PREGNANCY && WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfoGenerateDataForDay) == 3 && WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfoGenerateDataForDay) == 18;
    }

    /**
     * The saved day lies 279 days after the queried day, so 280 - 279 = 1, which is 0 weeks and 1
     * day. This checks the edge one step above a zero count.
     */
    private static boolean testIntegratedPregnancyTest2(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPregnancyInfo(sharedPreferences, 20260312);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250606);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        // Both parts must match exactly, so a result of 1 week and 0 days would fail even though
        // the day total is close.
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PREGNANCY && WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfoGenerateDataForDay) == 1 && WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfoGenerateDataForDay) == 0;
    }

    /**
     * The saved day lies 251 days before the queried day, so the gap adds instead of subtracts:
     * 280 + 251 = 531, which is 75 weeks and 6 days. The expected 75 shows that the count is not
     * expected to stop at 40 weeks.
     */
    private static boolean testIntegratedPregnancyTest3(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPregnancyInfo(sharedPreferences, 20240927);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PREGNANCY && WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfoGenerateDataForDay) == 6 && WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfoGenerateDataForDay) == 75;
    }

    /**
     * The saved and queried days are equal, so the gap is zero and 280 splits into exactly 40
     * weeks and 0 days.
     */
    private static boolean testIntegratedPregnancyTest4(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPregnancyInfo(sharedPreferences, 20250605);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PREGNANCY && WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfoGenerateDataForDay) == 0 && WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfoGenerateDataForDay) == 40;
    }

    /**
     * Every daysLeft expectation in this class equals the number of days from the queried day to
     * the last saveWithPeriodInfo argument. Here 20250605 to 20250622 is 17 days, and the expected
     * mode is FERTILE.
     */
    private static boolean testIntegratedPeriodTest1(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20250526, 5, 11, 20250530, 20250608, 20250622);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        // getDaysLeft is reached only when the mode already matches, so a wrong mode fails the
        // check without reading the count.
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.FERTILE && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == 17;
    }

    /**
     * The last argument, 20250503, is 33 days before the queried day. The expected count is
     * therefore -33, which shows that a target already in the past is reported as negative rather
     * than moved forward.
     */
    private static boolean testIntegratedPeriodTest2(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20250405, 4, 11, -1, 20250419, 20250503);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        // REGULAR_DAY is expected together with the negative count, so a past target alone is not
        // expected to switch the mode.
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.REGULAR_DAY && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == -33;
    }

    /**
     * The fourth value after the first day is set here, unlike in the negative-count checks, yet
     * REGULAR_DAY is still expected. The count is 21, the days from 20250605 to 20250626.
     */
    private static boolean testIntegratedPeriodTest3(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20250528, 4, 11, 20250604, 20250614, 20250626);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.REGULAR_DAY && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == 21;
    }

    /**
     * The gap crosses a year boundary and a 28-day February: from 20241026 to 20250605 is 5 + 30 +
     * 31 + 31 + 28 + 31 + 30 + 31 + 5 = 222 days, so the expected count is -222.
     */
    private static boolean testIntegratedPeriodTest4(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20240925, 4, 11, -1, 20241012, 20241026);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.REGULAR_DAY && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == -222;
    }

    /**
     * The first argument, 20250529, is 7 days before the queried day, and the expected period day
     * is 8. This fits a count where the first day itself is day 1, so the result is the gap plus
     * one.
     */
    private static boolean testIntegratedPeriodTest5(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20250529, 4, 11, -1, 20250613, 20250622);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        // getPeriodDay runs only once PERIOD_DAY is confirmed, because && stops on a false mode
        // test.
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PERIOD_DAY && WidgetPeriodInfo.getPeriodDay(widgetPeriodInfoGenerateDataForDay) == 8;
    }

    /**
     * This uses the same gap-plus-one rule as the previous check: 20250526 is 10 days before the
     * query, so day 11 is expected.
     */
    private static boolean testIntegratedPeriodTest6(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20250526, 4, 11, -1, 20250609, 20250623);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PERIOD_DAY && WidgetPeriodInfo.getPeriodDay(widgetPeriodInfoGenerateDataForDay) == 11;
    }

    /**
     * The arguments differ from the previous check only in the fourth value after the first day,
     * 20250531 instead of -1. That single change moves the expected mode from PERIOD_DAY to
     * FERTILE, with 18 days to 20250623.
     */
    private static boolean testIntegratedPeriodTest7(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20250526, 4, 11, 20250531, 20250609, 20250623);
        PeriodCountdownData countdownData = WidgetSharedPreferencesData.getCountdownData(sharedPreferences);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(countdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.FERTILE && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == 18;
    }

    /**
     * isEqualValues is called with eight values laid out as in the constructor calls below. After
     * a pregnancy save, the first slot and the last five slots must come back as -1, the flag as
     * true, and the saved day in the second slot.
     */
    private static boolean testPregnancy1SharedReferencesData(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPregnancyInfo(sharedPreferences, 20240927);
        // The comparison covers all eight values at once, so a single stale period value left from
        // an earlier save makes this return false.
        return WidgetSharedPreferencesData.getCountdownData(sharedPreferences).isEqualValues(-1, 20240927, true, -1, -1, -1, -1, -1);
    }

    /**
     * This repeats the pregnancy read-back with a saved day later than any queried day used in
     * this class. It shows that storage keeps the value as given and does not check it against the
     * current day.
     */
    private static boolean testPregnancy2SharedReferencesData(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPregnancyInfo(sharedPreferences, 20251104);
        return WidgetSharedPreferencesData.getCountdownData(sharedPreferences).isEqualValues(-1, 20251104, true, -1, -1, -1, -1, -1);
    }

    /**
     * This is a third pregnancy read-back. The expected tuple differs from the others only in the
     * saved day.
     */
    private static boolean testPregnancy3SharedReferencesData(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPregnancyInfo(sharedPreferences, 20260312);
        return WidgetSharedPreferencesData.getCountdownData(sharedPreferences).isEqualValues(-1, 20260312, true, -1, -1, -1, -1, -1);
    }

    /**
     * The six saved values are expected back in the first slot and in slots four through eight.
     * The second slot must read -1 and the flag false, and a -1 passed in the sixth slot must come
     * back unchanged as -1.
     */
    private static boolean testPeriod1SharedReferencesData(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20250526, 4, 11, -1, 20250609, 20250623);
        // The expected tuple repeats the save arguments in order, apart from the two pregnancy
        // slots inserted after the first value.
        return WidgetSharedPreferencesData.getCountdownData(sharedPreferences).isEqualValues(20250526, -1, false, 4, 11, -1, 20250609, 20250623);
    }

    /**
     * All six period values are set here, including the sixth slot that the other period fixtures
     * leave at -1, so storage of that slot is checked with a real value.
     */
    private static boolean testPeriod2SharedReferencesData(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20250528, 4, 11, 20250604, 20250614, 20250626);
        return WidgetSharedPreferencesData.getCountdownData(sharedPreferences).isEqualValues(20250528, -1, false, 4, 11, 20250604, 20250614, 20250626);
    }

    /**
     * This checks a fixture whose days all fall in the year before the other fixtures, with the
     * sixth slot left at -1.
     */
    private static boolean testPeriod3SharedReferencesData(SharedPreferences sharedPreferences) {
        WidgetSharedPreferencesData.saveWithPeriodInfo(sharedPreferences, 20240925, 4, 11, -1, 20241012, 20241026);
        return WidgetSharedPreferencesData.getCountdownData(sharedPreferences).isEqualValues(20240925, -1, false, 4, 11, -1, 20241012, 20241026);
    }

    /**
     * The period slots are filled here, yet PREGNANCY is expected, so a true flag is expected to
     * win over those values. The query is one day earlier than in the first integrated pregnancy
     * check: 152 days remain, 280 - 152 = 128, which is 18 weeks and 2 days.
     */
    private static boolean generatedPregnancyPeriodInfoTest1() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(-1, 20251104, true, 4, 11, -1, 20241012, 20241026);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        // Only the days part differs from the integrated version, which confirms that one day of
        // difference in the query moves the days value by one.
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PREGNANCY && WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfoGenerateDataForDay) == 2 && WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfoGenerateDataForDay) == 18;
    }

    /**
     * The saved day is exactly 280 days after the query, so 280 - 280 leaves 0 weeks and 0 days,
     * the lowest count reached here.
     */
    private static boolean generatedPregnancyPeriodInfoTest2() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(-1, 20260312, true, 4, 11, -1, 20241012, 20241026);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PREGNANCY && WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfoGenerateDataForDay) == 0 && WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfoGenerateDataForDay) == 0;
    }

    /**
     * The query matches the third integrated pregnancy check, so the same 75 weeks and 6 days is
     * expected from a directly built fixture.
     */
    private static boolean generatedPregnancyPeriodInfoTest3() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(-1, 20240927, true, 4, 11, -1, 20241012, 20241026);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PREGNANCY && WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfoGenerateDataForDay) == 6 && WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfoGenerateDataForDay) == 75;
    }

    /**
     * The saved and queried days are equal, so the zero gap gives 40 weeks and 0 days, matching
     * the fourth integrated check.
     */
    private static boolean generatedPregnancyPeriodInfoTest4() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(-1, 20250605, true, 4, 11, -1, 20241012, 20241026);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PREGNANCY && WidgetPeriodInfo.getPregnancyDays(widgetPeriodInfoGenerateDataForDay) == 0 && WidgetPeriodInfo.getPregnancyWeeks(widgetPeriodInfoGenerateDataForDay) == 40;
    }

    /**
     * The generated period fixtures put a value in the second slot but set the flag to false, and
     * they still expect period modes, so that slot is expected to be ignored while the flag is
     * false. The query is two days after the first integrated period check, so the count drops
     * from 17 to 15.
     */
    private static boolean generatedPeriodInfoTest1() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(20250526, 20250605, false, 5, 11, 20250530, 20250608, 20250622);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250607);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.FERTILE && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == 15;
    }

    /**
     * This mirrors the second integrated period check, -33 days with REGULAR_DAY, built without
     * the storage step.
     */
    private static boolean generatedPeriodInfoTest2() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(20250405, 20250605, false, 4, 11, -1, 20250419, 20250503);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.REGULAR_DAY && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == -33;
    }

    /**
     * This mirrors the third integrated period check: the sixth slot is set, REGULAR_DAY is
     * expected, and 21 days remain to the last value.
     */
    private static boolean generatedPeriodInfoTest3() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(20250528, 20250605, false, 4, 11, 20250604, 20250614, 20250626);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.REGULAR_DAY && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == 21;
    }

    /**
     * This mirrors the year-spanning integrated check, with the expected count at -222.
     */
    private static boolean generatedPeriodInfoTest4() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(20240925, 20250605, false, 4, 11, -1, 20241012, 20241026);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.REGULAR_DAY && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == -222;
    }

    /**
     * This mirrors the integrated period-day check: a 7-day gap from the first value gives day 8.
     */
    private static boolean generatedPeriodInfoTest5() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(20250529, 20250605, false, 4, 11, -1, 20250613, 20250622);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PERIOD_DAY && WidgetPeriodInfo.getPeriodDay(widgetPeriodInfoGenerateDataForDay) == 8;
    }

    /**
     * This mirrors the integrated check with a 10-day gap, so day 11 is expected.
     */
    private static boolean generatedPeriodInfoTest6() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(20250526, 20250605, false, 4, 11, -1, 20250609, 20250623);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.PERIOD_DAY && WidgetPeriodInfo.getPeriodDay(widgetPeriodInfoGenerateDataForDay) == 11;
    }

    /**
     * This mirrors the last integrated check. Setting only the sixth slot is expected to change
     * the mode to FERTILE, with 18 days left.
     */
    private static boolean generatedPeriodInfoTest7() {
        PeriodCountdownData periodCountdownData = new PeriodCountdownData(20250526, 20250605, false, 4, 11, 20250531, 20250609, 20250623);
        Calendar calendarFromYyyymmdd = CalendarViewUtils.getCalendarFromYyyymmdd(20250605);
        WidgetPeriodInfoGenerator widgetPeriodInfoGenerator = WidgetPeriodInfoGenerator.getInstance(periodCountdownData);
        WidgetPeriodInfo widgetPeriodInfoGenerateDataForDay = widgetPeriodInfoGenerator.generateDataForDay(calendarFromYyyymmdd);
        return widgetPeriodInfoGenerateDataForDay.getPeriodMode() == WidgetPeriodInfo.Mode.FERTILE && WidgetPeriodInfo.getDaysLeft(widgetPeriodInfoGenerateDataForDay) == 18;
    }
}
