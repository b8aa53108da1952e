/*
 * Maps fixed English labels for symptoms, flow intensity and moods to the matching string
 * resources of the given Context, so stored label values can be shown in the current language. A
 * single static method compares the input against each known label without regard to case and
 * returns the localized text for the first match, or the input itself when nothing matches.
 */
package com.solberix.tracker.utils;

import android.content.Context;

import com.solberix.tracker.R;

public class TranslationHelper {

    /**
     * Call with a non-null string: a null argument throws NullPointerException at the first
     * comparison, because equalsIgnoreCase is invoked on it. The labels are all distinct, so the
     * order of the branches only changes how many comparisons run, never which resource is chosen.
     */
    public static String getTranslation(String string, Context context) {
        // Matching ignores case but not spacing or punctuation, so "BACKACHES" resolves to
        // activity_symptoms_backaches while "Back aches" or " Backaches" falls through to the
        // unchanged return at the end.
        if (string.equalsIgnoreCase("Backaches")) {
            // Context.getString resolves the resource for the current configuration, so the same
            // label yields different text after the device language changes.
            return context.getString(R.string.activity_symptoms_backaches);
        } else if (string.equalsIgnoreCase("Bloating")) {
            return context.getString(R.string.activity_symptoms_bloating);
        } else if (string.equalsIgnoreCase("Bodyaches")) {
            return context.getString(R.string.activity_symptoms_bodyaches);
        } else if (string.equalsIgnoreCase("Cramps")) {
            return context.getString(R.string.activity_symptoms_cramps);
        } else if (string.equalsIgnoreCase("Headaches")) {
            return context.getString(R.string.activity_symptoms_headaches);
        } else if (string.equalsIgnoreCase("Flow Notes")) {
            return context.getString(R.string.activity_symptoms_flow);
        } else if (string.equalsIgnoreCase("Tender Breasts")) {
            return context.getString(R.string.activity_symptoms_tender_breasts);
        } else if (string.equalsIgnoreCase("Neckaches")) {
            return context.getString(R.string.activity_symptoms_neckaches);
        } else if (string.equalsIgnoreCase("Nausea")) {
            return context.getString(R.string.activity_symptoms_nausea);
        } else if (string.equalsIgnoreCase("Acne")) {
            return context.getString(R.string.activity_symptoms_acne);
        } else if (string.equalsIgnoreCase("Insomnia")) {
            return context.getString(R.string.activity_symptoms_insomnia);
        } else if (string.equalsIgnoreCase("Cravings (Sweets)")) {
            return context.getString(R.string.activity_symptoms_sweet);
        } else if (string.equalsIgnoreCase("Cravings (Salty)")) {
            return context.getString(R.string.activity_symptoms_salty);
        } else if (string.equalsIgnoreCase("Dizziness")) {
            return context.getString(R.string.activity_symptoms_dizziness);
        } else if (string.equalsIgnoreCase("Constipation")) {
            return context.getString(R.string.activity_symptoms_constipation);
        } else if (string.equalsIgnoreCase("Indigestion")) {
            return context.getString(R.string.activity_symptoms_indigestion);
        } else if (string.equalsIgnoreCase("Joint Pains")) {
            return context.getString(R.string.activity_symptoms_joint);
        } else if (string.equalsIgnoreCase("Swollen Legs")) {
            return context.getString(R.string.menopause_swollen_leg_symptom);
        } else if (string.equalsIgnoreCase("Incontinence")) {
            return context.getString(R.string.menopause_incontinence_symptom);
        } else if (string.equalsIgnoreCase("Night Sweats")) {
            return context.getString(R.string.menopause_night_sweats_symptom);
        } else if (string.equalsIgnoreCase("Hot Flashes")) {
            return context.getString(R.string.menopause_hot_flashes_symptom);
        } else if (string.equalsIgnoreCase("Vaginal Dryness")) {
            return context.getString(R.string.menopause_vaginal_dryness_symptom);
        } else if (string.equalsIgnoreCase("Early Rising")) {
            return context.getString(R.string.menopause_early_rising_symptom);
        } else if (string.equalsIgnoreCase("light")) {
            return context.getString(R.string.light);
        } else if (string.equalsIgnoreCase("medium")) {
            return context.getString(R.string.medium);
        } else if (string.equalsIgnoreCase("heavy")) {
            return context.getString(R.string.heavy);
        } else if (string.equalsIgnoreCase("angry")) {
            return context.getString(R.string.activity_moods_angry);
        } else if (string.equalsIgnoreCase("calm")) {
            return context.getString(R.string.activity_moods_calm);
        } else if (string.equalsIgnoreCase("confident")) {
            return context.getString(R.string.activity_moods_confident);
        } else if (string.equalsIgnoreCase("confused")) {
            return context.getString(R.string.activity_moods_confused);
        } else if (string.equalsIgnoreCase("depressed")) {
            return context.getString(R.string.activity_moods_depressed);
        } else if (string.equalsIgnoreCase("energized")) {
            return context.getString(R.string.activity_moods_energized);
        } else if (string.equalsIgnoreCase("flirty")) {
            return context.getString(R.string.activity_moods_flirty);
        } else if (string.equalsIgnoreCase("forgetful")) {
            return context.getString(R.string.activity_moods_forgetful);
        } else if (string.equalsIgnoreCase("frustrated")) {
            return context.getString(R.string.activity_moods_frustrated);
        } else if (string.equalsIgnoreCase("gloomy")) {
            return context.getString(R.string.activity_moods_gloomy);
        } else if (string.equalsIgnoreCase("happy")) {
            return context.getString(R.string.activity_moods_happy);
        } else if (string.equalsIgnoreCase("hungry")) {
            return context.getString(R.string.activity_moods_hungry);
        } else if (string.equalsIgnoreCase("impatient")) {
            return context.getString(R.string.activity_moods_impatient);
        } else if (string.equalsIgnoreCase("in love")) {
            return context.getString(R.string.activity_moods_in_love);
        } else if (string.equalsIgnoreCase("insecure")) {
            return context.getString(R.string.activity_moods_insecure);
        } else if (string.equalsIgnoreCase("irritable")) {
            return context.getString(R.string.activity_moods_irritable);
        } else if (string.equalsIgnoreCase("jealous")) {
            return context.getString(R.string.activity_moods_jealous);
        } else if (string.equalsIgnoreCase("nervous")) {
            return context.getString(R.string.activity_moods_nervous);
        } else if (string.equalsIgnoreCase("refreshed")) {
            return context.getString(R.string.activity_moods_refreshed);
        } else if (string.equalsIgnoreCase("sad")) {
            return context.getString(R.string.activity_moods_sad);
        } else if (string.equalsIgnoreCase("scared")) {
            return context.getString(R.string.activity_moods_scared);
        } else if (string.equalsIgnoreCase("sensitive")) {
            return context.getString(R.string.activity_moods_sensitive);
        } else if (string.equalsIgnoreCase("shy")) {
            return context.getString(R.string.activity_moods_shy);
        } else if (string.equalsIgnoreCase("sick")) {
            return context.getString(R.string.activity_moods_sick);
        } else if (string.equalsIgnoreCase("sleepy")) {
            return context.getString(R.string.activity_moods_sleepy);
        } else if (string.equalsIgnoreCase("spacey")) {
            return context.getString(R.string.activity_moods_spacey);
        } else if (string.equalsIgnoreCase("stressed")) {
            return context.getString(R.string.activity_moods_stressed);
        } else if (string.equalsIgnoreCase("tired")) {
            return context.getString(R.string.activity_moods_tired);
        } else if (string.equalsIgnoreCase("unbalanced")) {
            return context.getString(R.string.activity_moods_unbalanced);
        } else if (string.equalsIgnoreCase("weepy")) {
            return context.getString(R.string.activity_moods_weepy);
        } else if (string.equalsIgnoreCase("hyper")) {
            return context.getString(R.string.activity_moods_hyper);
        } else if (string.equalsIgnoreCase("mean")) {
            return context.getString(R.string.activity_moods_mean);
        } else if (string.equalsIgnoreCase("moody")) {
            return context.getString(R.string.activity_moods_moody);
        } else if (string.equalsIgnoreCase("anxious")) {
            return context.getString(R.string.activity_moods_anxious);
        } else if (string.equalsIgnoreCase("fatigued")) {
            return context.getString(R.string.activity_moods_fatigued);
        } else if (string.equalsIgnoreCase("lethargic")) {
            return context.getString(R.string.activity_moods_lethargic);
        }
        // Any label without a branch, for example "Spotting", comes back exactly as passed in,
        // case included, so unknown or already localized text is shown untouched rather than
        // dropped or replaced.
        return string;
    }

}
