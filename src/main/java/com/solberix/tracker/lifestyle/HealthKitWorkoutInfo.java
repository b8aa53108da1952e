/*
 * Turns an integer workout code into a fixed English activity name through one switch with no
 * shared state. Codes 1 to 71 and 3000 have names, and every other value, including zero and
 * negatives, yields an empty string.
 */
package com.solberix.tracker.lifestyle;

public class HealthKitWorkoutInfo {

    /**
     * Reads and writes no fields, so the result depends only on hkType; the names are string
     * literals rather than Android string resources, so they do not change with the device
     * language.
     */
    public static String getNameWithHkType(int hkType) {
        // The switch has no default branch, so this starting value becomes the result for any code
        // without a case; since no case sets an empty name, an empty result always means an
        // unlisted code.
        String nameOfActivity = "";

        // Each case assigns its name and breaks; without a break, control would fall into the next
        // case and overwrite the name with that entry's.
        switch (hkType) {
            // Codes 1 through 57 follow the alphabetical order of their names, from "American
            // Football" to "Yoga", which helps when checking for gaps or adding an entry in this
            // range.
            case 1:
                nameOfActivity = "American Football";
                break;

            case 2:
                nameOfActivity = "Archery";
                break;

            case 3:
                nameOfActivity = "Australian Football";
                break;

            case 4:
                nameOfActivity = "Badminton";
                break;

            case 5:
                nameOfActivity = "Baseball";
                break;

            case 6:
                nameOfActivity = "Basketball";
                break;

            case 7:
                nameOfActivity = "Bowling";
                break;

            case 8:
                nameOfActivity = "Boxing";
                break;

            case 9:
                nameOfActivity = "Climbing";
                break;

            case 10:
                nameOfActivity = "Cricket";
                break;

            case 11:
                nameOfActivity = "Cross Training";
                break;

            case 12:
                nameOfActivity = "Curling";
                break;

            case 13:
                nameOfActivity = "Cycling";
                break;

            case 14:
                nameOfActivity = "Dance";
                break;

            case 15:
                nameOfActivity = "Dance Inspired Training";
                break;

            case 16:
                nameOfActivity = "Elliptical";
                break;

            case 17:
                nameOfActivity = "Equestrian Sports";
                break;

            case 18:
                nameOfActivity = "Fencing";
                break;

            case 19:
                nameOfActivity = "Fishing";
                break;

            case 20:
                nameOfActivity = "Functional Strength Training";
                break;

            case 21:
                nameOfActivity = "Golf";
                break;

            case 22:
                nameOfActivity = "Gymnastics";
                break;

            case 23:
                nameOfActivity = "Handball";
                break;

            case 24:
                nameOfActivity = "Hiking";
                break;

            case 25:
                nameOfActivity = "Hockey";
                break;

            case 26:
                nameOfActivity = "Hunting";
                break;

            case 27:
                nameOfActivity = "Lacrosse";
                break;

            case 28:
                nameOfActivity = "Martial Arts";
                break;

            case 29:
                nameOfActivity = "Mind And Body";
                break;

            case 30:
                nameOfActivity = "Mixed Metabolic Cardio Training";
                break;

            case 31:
                nameOfActivity = "Paddle Sports";
                break;

            case 32:
                nameOfActivity = "Play";
                break;

            case 33:
                nameOfActivity = "Preparation And Recovery";
                break;

            case 34:
                nameOfActivity = "Racquetball";
                break;

            case 35:
                nameOfActivity = "Rowing";
                break;

            case 36:
                nameOfActivity = "Rugby";
                break;

            case 37:
                nameOfActivity = "Running";
                break;

            case 38:
                nameOfActivity = "Sailing";
                break;

            case 39:
                nameOfActivity = "Skating Sports";
                break;

            // "Snow Sports" at 40 is a separate code from the skiing entries at 60 and 61 and
            // "Snowboarding" at 67, so grouping results by name keeps them apart.
            case 40:
                nameOfActivity = "Snow Sports";
                break;

            case 41:
                nameOfActivity = "Soccer";
                break;

            case 42:
                nameOfActivity = "Softball";
                break;

            case 43:
                nameOfActivity = "Squash";
                break;

            // "Stair Climbing" at 44 and "Stairs" at 68 are distinct codes with distinct names,
            // and both can appear in results.
            case 44:
                nameOfActivity = "Stair Climbing";
                break;

            case 45:
                nameOfActivity = "Surfing Sports";
                break;

            case 46:
                nameOfActivity = "Swimming";
                break;

            case 47:
                nameOfActivity = "Table Tennis";
                break;

            case 48:
                nameOfActivity = "Tennis";
                break;

            case 49:
                nameOfActivity = "Track And Field";
                break;

            case 50:
                nameOfActivity = "Traditional Strength Training";
                break;

            case 51:
                nameOfActivity = "Volleyball";
                break;

            case 52:
                nameOfActivity = "Walking";
                break;

            case 53:
                nameOfActivity = "Water Fitness";
                break;

            case 54:
                nameOfActivity = "Water Polo";
                break;

            case 55:
                nameOfActivity = "Water Sports";
                break;

            case 56:
                nameOfActivity = "Wrestling";
                break;

            case 57:
                nameOfActivity = "Yoga";
                break;

            // The alphabet starts again here with "Barre", so codes 58 to 69 are alphabetical
            // among themselves but do not continue the order of 1 to 57.
            case 58:
                nameOfActivity = "Barre";
                break;

            case 59:
                nameOfActivity = "Core Training";
                break;

            case 60:
                nameOfActivity = "Cross Country Skiing";
                break;

            case 61:
                nameOfActivity = "Downhill Skiing";
                break;

            case 62:
                nameOfActivity = "Flexibility";
                break;

            case 63:
                nameOfActivity = "High Intensity Interval Training";
                break;

            case 64:
                nameOfActivity = "Jump Rope";
                break;

            case 65:
                nameOfActivity = "Kickboxing";
                break;

            case 66:
                nameOfActivity = "Pilates";
                break;

            case 67:
                nameOfActivity = "Snowboarding";
                break;

            case 68:
                nameOfActivity = "Stairs";
                break;

            case 69:
                nameOfActivity = "Step Training";
                break;

            // The last two numbered entries break that order: 70 is "Wheelchair Walk Pace" and 71
            // is "Wheelchair Run Pace".
            case 70:
                nameOfActivity = "Wheelchair Walk Pace";
                break;

            case 71:
                nameOfActivity = "Wheelchair Run Pace";
                break;

            // This is the only code outside the 1 to 71 run; any value from 72 to 2999 falls
            // through to the empty string rather than "Other".
            case 3000:
                nameOfActivity = "Other";
                break;
        }

        // Never null: the result is either a case's literal or the initial empty string.
        return nameOfActivity;
    }
}
