/*
 * Carries a widget display mode together with named integer values such as pregnancy days or days
 * left. The constructor copies the supplied map, and the static getters each read one key,
 * returning 0 when the object is null or the key is absent.
 */
package com.solberix.tracker.utils;

import java.util.HashMap;
import java.util.Map;

public class WidgetPeriodInfo {
    public static final String PREGNANCY_DAYS_KEY = "PREGNANCY_DAYS_KEY";
    public static final String PREGNANCY_WEEKS_KEY = "PREGNANCY_WEEKS_KEY";
    public static final String PERIOD_DAY_KEY = "PERIOD_DAY_KEY";
    public static final String DAYS_LEFT_KEY = "DAYS_LEFT_KEY";

    private final Mode periodMode;
    /**
     * Filled only by the constructor; getInfoMap hands out this same map, so changes made through
     * it are seen by every reader.
     */
    private final Map<String, Integer> infoMap = new HashMap<String, Integer>();

    public enum Mode {
        PREGNANCY,
        PERIOD_DAY,
        FERTILE,
        REGULAR_DAY;
    }

    public WidgetPeriodInfo(Mode periodMode, Map<String, Integer> infoMap) {
        this.periodMode = periodMode;
        // Copies the entries, so later changes to the caller's map do not reach this object; a
        // null map throws NullPointerException here.
        this.infoMap.putAll(infoMap);
    }

    public Mode getPeriodMode() {
        return periodMode;
    }

    public Map<String, Integer> getInfoMap() {
        return infoMap;
    }

    /**
     * A null argument raises NullPointerException inside the try, which is swallowed, so a null
     * object, a missing key and a stored 0 all yield 0.
     */
    public static int getPregnancyDays(WidgetPeriodInfo widgetPeriodInfo) {
        Integer resultInt = null;
        try {
            resultInt = widgetPeriodInfo.getInfoMap().get(PREGNANCY_DAYS_KEY);
        } catch (NullPointerException ignore) {
        }
        return resultInt != null ? resultInt : 0;
    }

    /**
     * Same null and missing-key rule as getPregnancyDays, for the weeks key.
     */
    public static int getPregnancyWeeks(WidgetPeriodInfo widgetPeriodInfo) {
        Integer resultInt = null;
        try {
            resultInt = widgetPeriodInfo.getInfoMap().get(PREGNANCY_WEEKS_KEY);
        } catch (NullPointerException ignore) {
        }
        return resultInt != null ? resultInt : 0;
    }

    public static int getPeriodDay(WidgetPeriodInfo widgetPeriodInfo) {
        Integer resultInt = null;
        try {
            resultInt = widgetPeriodInfo.getInfoMap().get(PERIOD_DAY_KEY);
        } catch (NullPointerException ignore) {
        }
        return resultInt != null ? resultInt : 0;
    }

    public static int getDaysLeft(WidgetPeriodInfo widgetPeriodInfo) {
        Integer resultInt = null;
        try {
            resultInt = widgetPeriodInfo.getInfoMap().get(DAYS_LEFT_KEY);
        } catch (NullPointerException ignore) {
        }
        return resultInt != null ? resultInt : 0;
    }
}
