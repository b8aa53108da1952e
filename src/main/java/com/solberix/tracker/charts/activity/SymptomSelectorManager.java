/*
 * Builds a column of on/off switches, one per known symptom, and keeps the set of symptom ids
 * chosen for charting. The selection is loaded at construction and on refresh from a
 * semicolon-separated shared-preferences string. It changes as switches flip and is written back
 * only by finish. Each symptom gets a palette colour from its position in the full symptom list,
 * which is used for its switch track and in the id-to-colour JSON. The optional callback hears of
 * each toggle after the selection list is updated. It also builds a readable summary of the most
 * severe symptoms over the past 30 days.
 */
package com.solberix.tracker.charts.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.utils.ViewGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SymptomSelectorManager {
    /**
     * Palette of 39 RGB triples. A symptom's colour is the entry at its list position modulo 39,
     * so position 40 reuses the colour of position 1.
     */
    private final int[][] COLORS = {{241, 160, 172}, {215, 199, 145}, {85, 64, 98},
            {248, 223, 223}, {228, 80, 121}, {96, 73, 65},
            {46, 72, 90}, {249, 205, 211}, {144, 68, 104},
            {133, 113, 78}, {55, 97, 120}, {196, 78, 109},
            {17, 123, 171}, {85, 71, 60}, {117, 114, 89},
            {133, 105, 125}, {96, 191, 220}, {186, 164, 146},
            {92, 126, 89}, {109, 168, 192}, {151, 148, 72},
            {208, 197, 175}, {224, 158, 80}, {209, 225, 247},
            {253, 211, 99}, {253, 248, 234}, {167, 73, 54},
            {156, 192, 197}, {237, 136, 55}, {179, 63, 77},
            {137, 174, 119}, {233, 106, 72}, {111, 112, 113},
            {147, 50, 51}, {203, 204, 152}, {196, 34, 56},
            {36, 37, 38}, {125, 64, 69}, {253, 221, 153}};

    public interface SymptomSelectorManagerCallback {
        void onSymptomSelectionChanged(String symptomId, boolean isSelected);
    }

    private SymptomSelectorManagerCallback callback;

    private ArrayList<Symptoms> allSymptoms;
    /**
     * Ids are held as strings and compared case-insensitively. getSelectedSymptomIds hands out
     * this same list, so changes made by a caller change this state.
     */
    private ArrayList<String> selectedSymptomIds;

    private Context activityContext;
    private View symptomsView;
    private LinearLayout rowsContainer;

    public SymptomSelectorManager(Context context) {
        activityContext = context;

        symptomsView = ViewGenerator.inflateView(context, R.layout.activity_choose_symptoms_charts);
        rowsContainer = (LinearLayout) symptomsView.findViewById(R.id.layout_for_inflate_static);
        selectedSymptomIds = new ArrayList<>();
        allSymptoms = new ArrayList<>();
        // The selection must load before the rows are built, because each switch reads its
        // starting state from it.
        getData();
        fillInSymptoms();
    }

    public void setCallback(SymptomSelectorManagerCallback callback) {
        this.callback = callback;
    }

    /**
     * Reloads symptoms and the saved selection, then rebuilds every row. Toggles made since the
     * last finish are dropped because getData clears the list.
     */
    public void refresh() {
        getData();
        fillInSymptoms();
    }

    /**
     * Writes the current selection to preferences; no other public method here stores it.
     */
    public void finish() {
        saveSelectedSymptoms();
    }

    public View getSymptomsView() {
        return symptomsView;
    }

    public ArrayList<String> getSelectedSymptomIds() {
        return selectedSymptomIds;
    }

    /**
     * Keys are symptom ids and values are #rrggbb strings from the same palette entry as each
     * symptom's switch track, so the two colours match.
     */
    public JSONObject getAllSymptomsColorJSON() {
        JSONObject colors = new JSONObject();
        for (Symptoms s : allSymptoms) {
            String sid = "" + s.getId();

            try {
                colors.put(sid, getSymptomColorString(getSymptomIndexAmongAllSymptoms(sid)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return colors;
    }

    private void getData() {
        allSymptoms.clear();
        allSymptoms.addAll(Symptoms.getAllSymptoms());

        selectedSymptomIds.clear();
        // When a saved value exists it is used. Otherwise the fallback comes from
        // getMostUsedSymptoms, which returns an empty list, so nothing starts selected.
        if (ApplicationPeriodTrackerLite.doesItemExistInSharedPreferences(SELECTED_SYMPTOM_KEY)) {
            //get saved ids from shared preferences
            getSavedSelectedSymptoms();
        } else {
            selectedSymptomIds.addAll(getMostUsedSymptoms());
        }
    }

    /**
     * Returns names of top-ranked symptoms from the last 30 days of notes, in the order
     * extractAndSortSymptomValue gives and skipping any name isSymptomIdFlow flags. The first
     * three names are taken. After that, names join only while their value equals the third's, and
     * the first different value stops the scan.
     */
    public String getSevereSymptomsForPast30Days() {
        StringBuilder severeSymptoms = new StringBuilder();
        List<Map.Entry<String, Integer>> severeSymptomAndValueList = Symptoms.extractAndSortSymptomValue(Ptnotes2.getSymptomNotesForPast30Days());
        int pastValue = 0;
        boolean done = false;
        int itemsAdded = 0;
        for (Map.Entry<String, Integer> entry : severeSymptomAndValueList) {
            if (!done) {
                String k = entry.getKey();
                int currValue = entry.getValue();
                String symptomName = Symptoms.getSymptomNameById(k);
                if (!Symptoms.isSymptomIdFlow(symptomName)) {
                    symptomName = TranslationHelper.getTranslation(symptomName, CommonUtils.getCommonContext());
                    if (itemsAdded < 3) {
                        severeSymptoms.append(symptomName);
                        severeSymptoms.append(", ");
                        pastValue = currValue;
                        itemsAdded++;
                    } else {
                        //after the first three, only symptoms tied with the third one are added
                        if (itemsAdded == 3) {
                            if (currValue != pastValue) {
                                done = true;
                            } else {
                                severeSymptoms.append(symptomName);
                                severeSymptoms.append(", ");
                            }
                        }
                    }
                }
            }
        }

        // Drops the trailing ", " and swaps the last comma for a space plus the and_text string,
        // so "A, B, C" becomes "A, B" + " " + and_text + " C". A single name has no comma and is
        // left as it is.
        if (severeSymptoms.length() > 0) {
            severeSymptoms = severeSymptoms.delete(severeSymptoms.length() - 2, severeSymptoms.length());
            int i = severeSymptoms.lastIndexOf(",");
            if (i != -1) {
                String a = " " + CommonUtils.getStringOfId(R.string.and_text);
                severeSymptoms = severeSymptoms.replace(i, i + 1, "");
                severeSymptoms.insert(i, a);
            }
        }

        return severeSymptoms.toString();
    }

    private void fillInSymptoms() {
        // Old rows are removed first so repeated calls rebuild the list instead of stacking new
        // rows under old ones.
        rowsContainer.removeAllViews();

        for (int i = 0; i < allSymptoms.size(); i++) {
            Symptoms s = allSymptoms.get(i);
            String sid = "" + s.getId();
            String sname = s.getName();

            // Colour follows list position, so reordering symptoms changes their colours.
            int colorIndex = getSymptomIndexAmongAllSymptoms(sid);
            int color = getSymptomColor(colorIndex);

            View row = ViewGenerator.inflateView(activityContext, R.layout.list_add_new_symptom);
            row.setClickable(false);
            rowsContainer.addView(row);

            //set the symptom name text view
            TextView symptomName = (TextView) row.findViewById(R.id.textview_symptom_name);
            symptomName.setText(TranslationHelper.getTranslation(sname, activityContext));

            boolean isSelected = isSymptomSelected(sid);
            final SwitchCompat switchButton = (SwitchCompat) row.findViewById(R.id.switch_button);
            setSwitchButtonColorState(switchButton, color);

            // The checked state is set before the listener is attached, so building the rows
            // doesn't report the starting selection as a change.
            switchButton.setChecked(isSelected);
            // The id travels in the tag, and the listener reads it back from the switch that
            // fired.
            switchButton.setTag(sid);

            switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    String id = (String) compoundButton.getTag();
                    if (isChecked) {
                        selectSymptom(id);
                    } else {
                        deselectSymptom(id);
                    }

                    // The callback runs after the list is updated, so it can read the new
                    // selection.
                    updateSymptomsPlotted(id, isChecked);
                }
            });

            //add a separator if it is not the last item
            if (i < allSymptoms.size() - 1) {
                View separator = ViewGenerator.inflateView(activityContext, R.layout.separator_line_lightgray);
                rowsContainer.addView(separator);
            }
        }
    }

    private void updateSymptomsPlotted(String id, boolean isSelected) {
        if (callback != null) {
            callback.onSymptomSelectionChanged(id, isSelected);
        }
    }

    private ArrayList<String> getMostUsedSymptoms() {
        return new ArrayList<>();
    }

    /**
     * Splits the stored string on ';' and converts each token with evaluateAndReturnSymptomId,
     * dropping tokens mapped to -1. An empty string adds nothing.
     */
    private void getSavedSelectedSymptoms() {
        String savedSelectedSymptoms = getSelectedSymptoms();
        if (savedSelectedSymptoms.length() > 0) {
            DisplayLogger.instance().debugLog(true, "**** SymptomSelectorManager:getSymptomsDetailsForPlotting", "savedSelectedSymptoms: ->" + savedSelectedSymptoms);
            if (savedSelectedSymptoms.contains(";")) {
                String[] toks = savedSelectedSymptoms.split(";");
                List<String> symptomsStringList = Arrays.asList(toks);

                for (String symptom : symptomsStringList) {
                    int symptomId = Symptoms.evaluateAndReturnSymptomId(symptom);
                    if (symptomId != -1)
                        selectedSymptomIds.add(String.valueOf(symptomId));
                }
            } else {
                //only one saved symptom
                int symptomId = Symptoms.evaluateAndReturnSymptomId(savedSelectedSymptoms);
                if (symptomId != -1)
                    selectedSymptomIds.add(String.valueOf(symptomId));
            }

            DisplayLogger.instance().debugLog(true, "**** SymptomSelectorManager", " getSavedSelectedSymptoms: selectedSymptomIds->" + selectedSymptomIds);
        }
    }

    /**
     * Joins ids as "3;7;12" with no trailing separator. A single id "3;" has length 2 and is
     * trimmed to "3", and an empty selection stores an empty string.
     */
    private void saveSelectedSymptoms() {
        StringBuilder selectedSymptomsString = new StringBuilder();
        for (String sid : selectedSymptomIds) {
            selectedSymptomsString.append(sid);
            selectedSymptomsString.append(";");
        }

        if (selectedSymptomsString.length() > 1) {
            //removing the last ';' from the string
            selectedSymptomsString.deleteCharAt(selectedSymptomsString.length() - 1);
        }

        DisplayLogger.instance().debugLog(true, "**** SymptomSelectorManager", "saveSelectedSymptoms: selectedSymptomsString->" + selectedSymptomsString.toString());

        setSelectedSymptoms(selectedSymptomsString.toString());
    }

    private boolean isSymptomSelected(String id) {
        for (String savedId : selectedSymptomIds) {
            if (savedId.equalsIgnoreCase(id)) {
                return true;
            }
        }
        return false;
    }

    private void selectSymptom(String sid) {
        selectedSymptomIds.add(sid);
    }

    /**
     * Removes only the first case-insensitive match; an id that isn't in the list changes nothing.
     */
    private void deselectSymptom(String sid) {
        int savedSelectedIdx = searchForSelectedSymptomIndex(sid);
        if (savedSelectedIdx != -1) {
            selectedSymptomIds.remove(savedSelectedIdx);
        }
    }

    private int searchForSelectedSymptomIndex(String savedSymptomId) {
        for (int i = 0; i < selectedSymptomIds.size(); i++) {
            if (selectedSymptomIds.get(i).equalsIgnoreCase(savedSymptomId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Position of the symptom in allSymptoms, or -1 when no entry matches. This position picks the
     * palette colour.
     */
    private int getSymptomIndexAmongAllSymptoms(String sid) {
        int index = 0;
        for (Symptoms s : allSymptoms) {
            if (s.getId() == Integer.valueOf(sid)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Formats the palette entry as lowercase #rrggbb, so (241, 160, 172) becomes #f1a0ac.
     */
    private String getSymptomColorString(int symptomIndexToUse) {
        return String.format("#%02x%02x%02x", COLORS[symptomIndexToUse % COLORS.length][0],
                COLORS[symptomIndexToUse % COLORS.length][1],
                COLORS[symptomIndexToUse % COLORS.length][2]);
    }

    /**
     * The same palette entry as a packed opaque colour int, used for the switch track.
     */
    private int getSymptomColor(int symptomIndexToUse) {
        return Color.rgb(COLORS[symptomIndexToUse % COLORS.length][0],
                COLORS[symptomIndexToUse % COLORS.length][1],
                COLORS[symptomIndexToUse % COLORS.length][2]);
    }

    /*
     * Sets the colour of the switch button track and thumb based on whether it is checked or unchecked
     */
    private void setSwitchButtonColorState(final SwitchCompat switchButton, int color) {
        // The row order of states matches the colour arrays: unchecked shows a light grey track
        // and checked shows the symptom's colour, while the thumb stays white in both.
        int[][] states = new int[][]{
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{android.R.attr.state_checked},  // checked
        };

        int[] thumbColors = new int[]{
                Color.WHITE,
                Color.WHITE
        };

        ColorStateList thumbList = new ColorStateList(states, thumbColors);

        int[] trackColors = new int[]{
                Color.LTGRAY,
                color
        };

        ColorStateList trackList = new ColorStateList(states, trackColors);

        switchButton.setThumbTintList(thumbList);
        switchButton.setTrackTintList(trackList);
    }

    //PREFERENCES
    private static final String SELECTED_SYMPTOM_KEY = "SELECTED_SYMPTOMS_FOR_CHART";

    /**
     * Returns the saved string, or an empty one when nothing is stored.
     */
    public static String getSelectedSymptoms() {
        return ApplicationPeriodTrackerLite.getStringValueFromSharedPreferencesWithEmptyDefault(SELECTED_SYMPTOM_KEY);
    }

    public static void setSelectedSymptoms(String selectedSymptoms) {
        ApplicationPeriodTrackerLite.setStringValueToSharedPreferences(SELECTED_SYMPTOM_KEY, selectedSymptoms);
    }
}
