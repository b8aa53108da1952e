/*
 * Keeps a health-challenges count in a shared instance and mirrors it to shared preferences under
 * "health_challenges_count". initialize must run before reading, or getHealthChallengesCount
 * returns the constructor's 0. The setter updates both memory and storage.
 */
package com.solberix.tracker.container;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

public class HealthChallengesDataHandler {

    private static HealthChallengesDataHandler instance = null;
    private int healthChallengesCount;

    private HealthChallengesDataHandler() {
        healthChallengesCount = 0;
    }

    public static HealthChallengesDataHandler getInstance() {
        if (instance == null) {
            instance = new HealthChallengesDataHandler();
        }
        return instance;
    }

    public void initialize() {
        healthChallengesCount = ApplicationPeriodTrackerLite.getIntValueFromSharedPreferencesWithEmptyDefault("health_challenges_count");
    }

    public int getHealthChallengesCount() {
        return healthChallengesCount;
    }

    public void setHealthChallengesCount(int count) {
        healthChallengesCount = count;
        ApplicationPeriodTrackerLite.setIntValueToSharedPreferences("health_challenges_count", count);
    }
}
