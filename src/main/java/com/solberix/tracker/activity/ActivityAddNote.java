/*
 * Edits one day's note and steps between days. loadNote reads the stored row into a working copy
 * and splits its symptom, mood and pill strings into the fields below. The fill methods then
 * rebuild the four tab sections from that copy. Toggles and choice dialogs write straight into the
 * copy, while lifestyle, temperature, remark, fertility and pill rows open other screens whose
 * results come back through onActivityResult and redraw the sections. Nothing reaches the database
 * until saveNote, which runs on the save button and before every day change.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.common.ActivityCommonTextInput;
import com.solberix.tracker.container.Exercise;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Lifestyle;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Nutrition;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Sleep;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.container.Water;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.engines.TTCManager;
import com.solberix.tracker.lifestyle.ActivityExercisesSettings;
import com.solberix.tracker.lifestyle.ActivityNutritionSettings;
import com.solberix.tracker.lifestyle.ActivitySleepSettings;
import com.solberix.tracker.lifestyle.ActivityStepsSettings;
import com.solberix.tracker.lifestyle.ActivityWaterIntakeSettings;
import com.solberix.tracker.ttc.activity.ActivityTTCTemperature;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;
import com.solberix.tracker.utils.ViewGenerator;
import com.solberix.tracker.widgets.ArrowImageButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Edits the ptnotes2 row of one day ("yyyymmdd", today when absent). The row is copied into a
 * working note that the four tabs edit; saving writes it back through insertNote/updateNote, or
 * deletes the row once it is empty. Returns RESULT_OK with "current_yyyymmdd", the day shown last.
 */
public class ActivityAddNote extends SuperActivity {

    /**
     * The ordinals follow the order of the section and button arrays in selectTab and the numeric
     * tags read by onClickTab, so a reordering must change all three together.
     */
    public enum TAB_INDEX {SYMPTOMS_INDEX, MOODS_INDEX, LIFESTYLE_INDEX, NOTES_TTC_INDEX}

    /**
     * Each code tells onActivityResult which screen answered. STEPS_CODE has no branch there, so a
     * steps result only redraws the sections.
     */
    private final int FERTILITY_CODE = 100, PILLS_CODE = 200, REMARK_CODE = 300, TEMPERATURE_CODE = 400,
            SLEEP_CODE = 500, NUTRITION_CODE = 600, STEPS_CODE = 700, WATER_CODE = 800, EXERCISES_CODE = 900;

    /**
     * Changed by moveToDay and returned to the caller as "current_yyyymmdd".
     */
    private int yyyymmdd;
    /**
     * Used only to label the flow symptom as flow or spotting; the intent extra counts for the
     * first day only.
     */
    private boolean inPeriod;
    /**
     * Partner mode (2) shows the data read-only.
     */
    private boolean readOnly;
    /**
     * savedNote is the day's row (null when the day has none); editNote is the working copy.
     */
    private Ptnotes2 savedNote, editNote;
    /**
     * Kept apart from the note and written in saveNote as a period of type 4, not as a note field.
     */
    private boolean ovulatedToday;
    /**
     * Maps symptom id to its stored value "0" to "2". A LinkedHashMap keeps first-insertion order,
     * so changing a symptom's value keeps its place in the joined string.
     */
    private final LinkedHashMap<String, String> symptomValues = new LinkedHashMap<>();
    /**
     * Both lists hold ids as text and are joined with commas into the note on every toggle.
     */
    private final ArrayList<String> moodIds = new ArrayList<>();
    private final ArrayList<String> pillIds = new ArrayList<>();
    private EditText weightEditText;
    /**
     * The weight text put in the field when the day was loaded; saveNote compares the field
     * against it.
     */
    private String weightTextShown;

    /**
     * Receives the chosen dialog index. Int setters such as editNote::setIntimacyProtection fit it
     * directly, so the index is stored unchanged.
     */
    private interface OnChoiceSelected {
        void onSelected(int index);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        // The title bar takes the top system bar inset as padding and the content takes the bottom
        // one. CONSUMED stops the insets from reaching their children a second time.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_add_note_titlebar), (v, windowInsets) -> {
            Insets systemBars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_add_note_content), (v, windowInsets) -> {
            v.setPadding(0, 0, 0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        ArrowImageButton previousButton = findViewById(R.id.imagebutton_add_note_previous);
        previousButton.setSkinColor(SkinHelper.getSelectedThemeSkinColor());
        previousButton.setDirection(ArrowImageButton.LEFT_DIRECTION);
        ArrowImageButton nextButton = findViewById(R.id.imagebutton_add_note_next);
        nextButton.setSkinColor(SkinHelper.getSelectedThemeSkinColor());
        nextButton.setDirection(ArrowImageButton.RIGHT_DIRECTION);

        // Fixed once per screen, so a change of app mode while the screen is open has no effect
        // here.
        readOnly = ApplicationPeriodTrackerLite.getAppMode() == 2;
        findViewById(R.id.button_add_note_save).setVisibility(readOnly ? View.GONE : View.VISIBLE);
        weightEditText = findViewById(R.id.edittext_add_note_weight);
        weightEditText.setEnabled(!readOnly);

        // Without extras the screen opens on today, and the period state is then looked up from
        // the calendar.
        yyyymmdd = getIntent().getIntExtra("yyyymmdd", CommonUtils.getTodayYyyyMmDd());
        inPeriod = getIntent().getBooleanExtra("inperiod", CalendarViewUtils.isDayPeriodDay(yyyymmdd));
        // The extra may be missing, which falls back to the symptoms tab.
        TAB_INDEX selectedTab = (TAB_INDEX) getIntent().getSerializableExtra("selected_tab");
        // loadNote must run before any row is built, since every row reads editNote.
        loadNote();
        selectTab(selectedTab != null ? selectedTab : TAB_INDEX.SYMPTOMS_INDEX);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Run on every resume, so a skin changed on another screen shows when the user comes back.
        applySkin();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_add_note_titlebar);
        setBackgroundById(R.id.button_add_note_back);
        setBackgroundById(R.id.button_add_note_save);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handled whatever the result code, since the pills screen edits the pill list itself
        // rather than returning data.
        if (requestCode == PILLS_CODE) {
            // Pills may have been added, renamed or hidden there.
            fillNotes();
        } else if (resultCode == RESULT_OK && data != null) {
            // Fetched once for the lifestyle branches; it is the working note's own Lifestyle
            // object, so the setters below change editNote.
            Lifestyle lifestyle = editNote.getLifestyleNote();
            if (requestCode == FERTILITY_CODE) {
                // The four cervical values go into the note; the ovulation flag stays in
                // ovulatedToday until saveNote.
                FertilityData fertilityData = (FertilityData) data.getSerializableExtra("fertility_data");
                editNote.setCm(fertilityData.getCervicalMucus());
                editNote.setCoPosition(fertilityData.getCervicalPosition());
                editNote.setCoTexture(fertilityData.getCervicalTexture());
                editNote.setCoOpening(fertilityData.getCervicalOpening());
                ovulatedToday = fertilityData.isOvulatedToday();
            } else if (requestCode == REMARK_CODE) {
                editNote.setRemark(data.getStringExtra("inputted_text"));
            } else if (requestCode == TEMPERATURE_CODE) {
                String value = data.getStringExtra("temp_value");
                // The returned text is compared with the text that was sent, so an unchanged
                // reading is not converted again. Empty or non-numeric text parses to 0 and clears
                // the temperature.
                if (!value.equals(getTemperatureText())) {
                    float temperature = parseNumber(value);
                    editNote.setTemp(temperature > 0 ? TemperatureWeightUtils.getTemperatureForDb(temperature) : 0);
                }
                // Time and disregarded belong to a reading, so they are kept only with one.
                boolean hasTemperature = editNote.getTemp() > 0;
                // The time arrives as digit text and is parsed to an int; with no reading both
                // time and disregarded are reset to 0.
                editNote.setTempHHMMSS(hasTemperature ? Integer.parseInt(data.getStringExtra("temp_hhmmss")) : 0);
                editNote.setTempDisregarded(hasTemperature && data.getBooleanExtra("temp_disregarded", false) ? 1 : 0);
            } else if (requestCode == SLEEP_CODE) {
                // Each lifestyle result replaces the whole list of that kind rather than merging
                // it.
                lifestyle.setSleepNoteList((ArrayList<Sleep>) data.getSerializableExtra("sleep_list"));
            } else if (requestCode == NUTRITION_CODE) {
                lifestyle.setNutritionNoteList((ArrayList<Nutrition>) data.getSerializableExtra("nutrition_list"));
            } else if (requestCode == WATER_CODE) {
                lifestyle.setWaterNoteList((ArrayList<Water>) data.getSerializableExtra("water_list"));
                // The water screen always returns one entry; an intake of 0 is no entry.
                if (lifestyle.getTotalWaterAmount() == 0) {
                    lifestyle.setWaterNoteList(new ArrayList<Water>());
                }
            } else if (requestCode == EXERCISES_CODE) {
                lifestyle.setExerciseNoteList((ArrayList<Exercise>) data.getSerializableExtra("exercises"));
                // The weight typed for the calorie calculator is the day's weight when it differs.
                float weight = data.getFloatExtra("saved_weight_input", 0);
                // For example, a field showing "60,5" parses to 60.5; a returned 62 differs and
                // replaces the text. The new text no longer matches weightTextShown, so saveNote
                // takes it.
                if (weight > 0 && weight != parseNumber(weightEditText.getText().toString())) {
                    weightEditText.setText(TemperatureWeightUtils.getWeightStringForUI(weight));
                }
            }
            // All four sections are rebuilt because a result can change summary rows in more than
            // one tab.
            fillSections();
        }
    }

    @Override
    public void onBackPressed() {
        // The launching intent is reused as the result, so its extras go back along with the day
        // shown last.
        Intent data = getIntent();
        data.putExtra("current_yyyymmdd", yyyymmdd);
        setResult(RESULT_OK, data);
        super.onBackPressed();
    }

    /*
     * ON CLICK METHODS
     */

    // Leaves without saving the day shown.
    public void backClick(View view) {
        onBackPressed();
    }

    public void saveClick(View view) {
        // The note is written first; onBackPressed only sets the result and finishes.
        saveNote();
        onBackPressed();
    }

    public void previousDayClick(View view) {
        // Each step saves the current day before moving, unlike the back button.
        moveToDay(-1);
    }

    public void nextDayClick(View view) {
        moveToDay(1);
    }

    // The tab buttons carry the TAB_INDEX ordinal as their tag.
    public void onClickTab(View view) {
        // For example, a tag of "2" selects LIFESTYLE_INDEX.
        selectTab(TAB_INDEX.values()[Integer.parseInt(view.getTag().toString())]);
    }

    /*
     * PRIVATE METHODS
     */

    private void selectTab(TAB_INDEX tab) {
        // Index i of both arrays is the section and button of the tab whose ordinal is i.
        int[] sections = {R.id.layout_add_note_symptoms, R.id.layout_add_note_moods, R.id.layout_add_note_lifestyle, R.id.layout_add_note_notes};
        int[] buttons = {R.id.button_add_note_symptoms, R.id.button_add_note_moods, R.id.button_add_note_lifestyle, R.id.button_add_note_notes};
        for (int i = 0; i < sections.length; i++) {
            findViewById(sections[i]).setVisibility(i == tab.ordinal() ? View.VISIBLE : View.GONE);
            findViewById(buttons[i]).setSelected(i == tab.ordinal());
        }
    }

    private void moveToDay(int days) {
        // The shown day is saved before yyyymmdd changes; moving first would write the edits to
        // the new day.
        saveNote();
        Calendar day = CalendarViewUtils.getCalendarFromYyyymmdd(yyyymmdd);
        day.add(Calendar.DATE, days);
        yyyymmdd = CalendarViewUtils.getYyyymmddFromCalendar(day);
        // Recomputed because the "inperiod" extra describes only the day the screen opened on.
        inPeriod = CalendarViewUtils.isDayPeriodDay(yyyymmdd);
        loadNote();
    }

    private void loadNote() {
        // The working copy takes the id, day and every field but the pregnancy ones from the
        // stored row, or from a blank note when the day has none. nonNull keeps the three strings
        // non-null so the splits below work.
        savedNote = Ptnotes2.getNotesForDay(yyyymmdd);
        Ptnotes2 source = savedNote != null ? savedNote : new Ptnotes2();
        editNote = new Ptnotes2();
        editNote.setNoteDataExceptPregnancy(source.getId(), yyyymmdd, source.getIntimate(), source.getRemark(), source.getWeight(),
                source.getTemp(), nonNull(source.getSymptoms()), nonNull(source.getMoods()), nonNull(source.getPills()), source.getCm(),
                source.getCoPosition(), source.getCoTexture(), source.getCoOpening(), source.getPill(), source.getTtcOPK(),
                source.getTtcFM(), source.getTtcFerning(), source.getTtcOVW(), source.getTtcArtiInsem(), source.getTtcIntraInsem(),
                source.getTtcVitro(), source.getPregTest(), source.getTempHHMMSS(), source.getTempDisregarded(),
                source.getIntimacyProtection(), source.getIntimacyOrgasm(), source.getIntimacyPosition(),
                source.getLifestyleNote() != null ? source.getLifestyleNote() : new Lifestyle());
        // The ovulation flag comes from the periods data (type 4) for this day, not from the note
        // row.
        ovulatedToday = ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(yyyymmdd, 4);

        // symptoms hold "id:value" entries, moods and pills plain ids, all comma separated.
        symptomValues.clear();
        // For example, "3:1,7:0" gives {3=1, 7=0}. An empty string splits into one empty entry,
        // which has no ':' and is skipped.
        for (String entry : editNote.getSymptoms().split(",")) {
            String[] idAndValue = entry.split(":");
            if (idAndValue.length == 2) {
                symptomValues.put(idAndValue[0], idAndValue[1]);
            }
        }
        moodIds.clear();
        pillIds.clear();
        // Guarded because splitting an empty string would add one empty id.
        if (editNote.getMoods().length() > 0) {
            moodIds.addAll(Arrays.asList(editNote.getMoods().split(",")));
        }
        if (editNote.getPills().length() > 0) {
            pillIds.addAll(Arrays.asList(editNote.getPills().split(",")));
        }

        ((TextView) findViewById(R.id.textview_add_note_date)).setText(CalendarViewUtils.getDateStringWithDay(yyyymmdd, true));
        ((TextView) findViewById(R.id.textview_add_note_weight_unit)).setText(TemperatureWeightUtils.getSavedWeightUnitLabel(this));
        // An empty field for no weight; this exact text is kept for the comparison in saveNote.
        weightTextShown = editNote.getWeight() > 0 ? TemperatureWeightUtils.getWeightStringForUI(editNote.getWeight(), true) : "";
        weightEditText.setText(weightTextShown);
        fillSections();
    }

    private void saveNote() {
        // A read-only screen writes nothing, including the ovulation period.
        if (readOnly) {
            return;
        }
        // The weight is taken from the field only once its text was changed, so a saved weight is
        // not rounded through the unit conversion again.
        String weightText = weightEditText.getText().toString().trim();
        if (!weightText.equals(weightTextShown)) {
            // Clearing the field parses to 0, which stores no weight.
            float weight = parseNumber(weightText);
            editNote.setWeight(weight > 0 ? TemperatureWeightUtils.getWeightForDb(weight) : 0);
        }

        NewDatabaseUtilities db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
        // An existing row is updated in place, or deleted once every field is empty. A new day's
        // note is inserted only if it holds something, so browsing empty days creates no rows.
        if (savedNote != null) {
            // The row keeps its id, day and pregnancy info.
            savedNote.updateNoteDataExceptPregnancy(editNote.getIntimate(), editNote.getRemark(), editNote.getWeight(),
                    editNote.getTemp(), editNote.getSymptoms(), editNote.getMoods(), editNote.getPills(), editNote.getCm(),
                    editNote.getCoPosition(), editNote.getCoTexture(), editNote.getCoOpening(), editNote.getPill(),
                    editNote.getTtcOPK(), editNote.getTtcFM(), editNote.getTtcFerning(), editNote.getTtcOVW(),
                    editNote.getTtcArtiInsem(), editNote.getTtcIntraInsem(), editNote.getTtcVitro(), editNote.getPregTest(),
                    editNote.getTempHHMMSS(), editNote.getTempDisregarded(), editNote.getIntimacyProtection(),
                    editNote.getIntimacyOrgasm(), editNote.getIntimacyPosition(), editNote.getLifestyleNote());
            if (savedNote.isNoteEmpty()) {
                db.deleteNote(savedNote);
            } else {
                db.updateNote(savedNote);
            }
        } else if (!editNote.isNoteEmpty()) {
            db.insertNote(editNote);
        }

        // "Ovulated today" is kept as a manual ovulation (period type 4) on the day.
        Periods ovulation = db.getPeriodForDayAndType(yyyymmdd, 4);
        if (ovulatedToday && ovulation == null) {
            db.insertPeriod(new Periods(0, 4, yyyymmdd, yyyymmdd));
        } else if (!ovulatedToday && ovulation != null) {
            db.deletePeriod(ovulation);
        }
    }

    private void fillSections() {
        // Each fill method clears its section first, so calling this again replaces rows instead
        // of adding to them.
        fillSymptoms();
        fillMoods();
        fillLifestyle();
        fillNotes();
    }

    private void fillSymptoms() {
        LinearLayout section = findViewById(R.id.layout_add_note_symptoms);
        section.removeAllViews();
        // Choice 0 is no entry; choices 1 to 3 store the values 0 to 2 (light, medium, heavy).
        String[] choices = {getString(R.string.none), getString(R.string.light), getString(R.string.medium), getString(R.string.heavy)};
        for (Symptoms symptom : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisibleSymptoms()) {
            final String id = String.valueOf(symptom.getId());
            String name;
            // The flow symptom's stored name is not translated; its label depends on whether the
            // day falls in a period.
            if (Symptoms.isSymptomIdFlow(symptom.getName())) {
                name = getString(inPeriod ? R.string.activity_symptoms_flow : R.string.activity_symptoms_spotting);
            } else {
                name = TranslationHelper.getTranslation(symptom.getName(), this);
            }
            // For example, a stored "2" selects index 3, heavy. A tap stores index minus one,
            // index 0 removes the entry, and the whole map is then joined again, such as
            // "3:1,7:0".
            String value = symptomValues.get(id);
            addChoiceRow(section, "symptom:" + id, name, choices, value == null ? 0 : Integer.parseInt(value) + 1, index -> {
                if (index == 0) {
                    symptomValues.remove(id);
                } else {
                    symptomValues.put(id, String.valueOf(index - 1));
                }
                ArrayList<String> entries = new ArrayList<>();
                for (Map.Entry<String, String> entry : symptomValues.entrySet()) {
                    entries.add(entry.getKey() + ":" + entry.getValue());
                }
                editNote.setSymptoms(TextUtils.join(",", entries));
            });
        }
    }

    private void fillMoods() {
        LinearLayout section = findViewById(R.id.layout_add_note_moods);
        section.removeAllViews();
        for (Moods mood : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisibleMoods()) {
            final String id = String.valueOf(mood.getId());
            // Removing before adding keeps each id once, and a re-checked mood moves to the end of
            // the list.
            addToggleRow(section, "mood:" + id, TranslationHelper.getTranslation(mood.getName(), this), moodIds.contains(id), (button, isChecked) -> {
                moodIds.remove(id);
                if (isChecked) {
                    moodIds.add(id);
                }
                editNote.setMoods(TextUtils.join(",", moodIds));
            });
        }
    }

    private void fillLifestyle() {
        // The rows go into an inner layout of the lifestyle tab, apart from the tab's outer
        // section.
        LinearLayout section = findViewById(R.id.layout_add_note_lifestyle_rows);
        section.removeAllViews();
        // With TTC on, the temperature is entered among the TTC entries.
        if (!TTCManager.isTTCModeEnabled()) {
            addTemperatureRow(section);
        }
        // The click handlers read the lists at tap time, so each screen gets the lists as they are
        // then.
        final Lifestyle lifestyle = editNote.getLifestyleNote();
        addRow(section, "sleep", getString(R.string.sleep_text), lifestyle.getSleepCalendarSummaryNote(),
                v -> startActivityForResult(getLifestyleIntent(ActivitySleepSettings.class, "sleep_list", lifestyle.getSleepNoteList()), SLEEP_CODE));
        addRow(section, "nutrition", getString(R.string.add_note_nutrition), lifestyle.getCaloriesConsumedCalendarSummaryNote(),
                v -> startActivityForResult(getLifestyleIntent(ActivityNutritionSettings.class, "nutrition_list", lifestyle.getNutritionNoteList()), NUTRITION_CODE));
        addRow(section, "steps", getString(R.string.steps_text), lifestyle.getStepsCalendarSummaryNote(),
                v -> startActivityForResult(getLifestyleIntent(ActivityStepsSettings.class, "step_list", lifestyle.getStepNoteList()), STEPS_CODE));
        addRow(section, "water", getString(R.string.water_text), lifestyle.getWaterCalendarSummaryNote(),
                v -> startActivityForResult(getLifestyleIntent(ActivityWaterIntakeSettings.class, "water_list", lifestyle.getWaterNoteList()), WATER_CODE));
        addRow(section, "exercise", getString(R.string.exercise_text), lifestyle.getExerciseCalendarSummaryNote(), v -> {
            Intent intent = getLifestyleIntent(ActivityExercisesSettings.class, "exercises", lifestyle.getExerciseNoteList());
            // The weight in the unit shown, as the exercise screens compute with it.
            intent.putExtra("saved_weight", parseNumber(weightEditText.getText().toString()));
            startActivityForResult(intent, EXERCISES_CODE);
        });
    }

    private void fillNotes() {
        LinearLayout section = findViewById(R.id.layout_add_note_notes);
        section.removeAllViews();
        // The remark row shows the text itself and opens the text input screen with the current
        // text.
        addRow(section, "remark", getString(R.string.activity_data_notes), editNote.getRemark(),
                v -> startActivityForResult(new Intent(this, ActivityCommonTextInput.class).putExtra("inputted_text", editNote.getRemark()), REMARK_CODE));

        // Abstinence mode can hide intimacy.
        if (!ApplicationPeriodTrackerLite.isHideIntimacy()) {
            // Turning intimacy off resets its three details to 0. fillNotes then rebuilds the
            // notes tab so the detail rows appear or go.
            addToggleRow(section, "intimacy", getString(R.string.activity_legend_intimate), editNote.getIntimate() == 1, (button, isChecked) -> {
                editNote.setIntimate(isChecked ? 1 : 0);
                if (!isChecked) {
                    editNote.setIntimacyProtection(0);
                    editNote.setIntimacyOrgasm(0);
                    editNote.setIntimacyPosition(0);
                }
                fillNotes();
            });
            if (editNote.getIntimate() == 1) {
                String none = getString(R.string.none);
                addChoiceRow(section, "intimacy_protection", getString(R.string.add_note_intimacy_protection),
                        new String[]{none, getString(R.string.intimacy_protected), getString(R.string.intimacy_unprotected)},
                        editNote.getIntimacyProtection(), editNote::setIntimacyProtection);
                addChoiceRow(section, "intimacy_orgasm", getString(R.string.add_note_intimacy_orgasm),
                        new String[]{none, getString(R.string.intimacy_orgasm), getString(R.string.intimacy_no_orgasm)},
                        editNote.getIntimacyOrgasm(), editNote::setIntimacyOrgasm);
                addChoiceRow(section, "intimacy_position", getString(R.string.add_note_intimacy_position),
                        new String[]{none, getString(R.string.intimacy_bottom), getString(R.string.intimacy_top), getString(R.string.intimacy_front)},
                        editNote.getIntimacyPosition(), editNote::setIntimacyPosition);
            }
        }

        // Only visible pills get a row, but pillIds keeps any stored id. The pill flag is 1 while
        // at least one id is set.
        for (Pill pill : ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllVisiblePill()) {
            final String id = String.valueOf(pill.getId());
            addToggleRow(section, "pill:" + id, pill.getName(), pillIds.contains(id), (button, isChecked) -> {
                pillIds.remove(id);
                if (isChecked) {
                    pillIds.add(id);
                }
                editNote.setPills(TextUtils.join(",", pillIds));
                editNote.setPill(pillIds.isEmpty() ? 0 : 1);
            });
        }
        // Opens the pill list editor; its return reloads this section whatever the result.
        addRow(section, "pills", getString(R.string.add_note_edit_pills), "",
                v -> startActivityForResult(new Intent(this, ActivityOthersPills.class), PILLS_CODE));

        addRow(section, "fertility", getString(R.string.activity_others_fertility), getFertilitySummary(), v -> {
            // Built from the working note at tap time, so edits made since the last redraw are
            // included.
            FertilityData fertilityData = new FertilityData();
            fertilityData.setCervicalMucus(editNote.getCm());
            fertilityData.setCervicalPosition(editNote.getCoPosition());
            fertilityData.setCervicalTexture(editNote.getCoTexture());
            fertilityData.setCervicalOpening(editNote.getCoOpening());
            fertilityData.setOvulatedToday(ovulatedToday);
            Intent intent = new Intent(this, ActivityOthersFertility.class);
            intent.putExtra("fertility_data", fertilityData);
            startActivityForResult(intent, FERTILITY_CODE);
        });

        // With TTC on, the temperature row appears here; fillLifestyle leaves it out under the
        // same condition, so it shows in exactly one tab.
        if (TTCManager.isTTCModeEnabled()) {
            addTemperatureRow(section);
            addTTCRow(section, TTCManager.OK_KEY, editNote.getTtcOPK(), editNote::setTtcOPK);
            addTTCRow(section, TTCManager.FM_KEY, editNote.getTtcFM(), editNote::setTtcFM);
            addTTCRow(section, TTCManager.FE_KEY, editNote.getTtcFerning(), editNote::setTtcFerning);
            addTTCRow(section, TTCManager.OW_KEY, editNote.getTtcOVW(), editNote::setTtcOVW);
            addTTCRow(section, TTCManager.AI_KEY, editNote.getTtcArtiInsem(), editNote::setTtcArtiInsem);
            addTTCRow(section, TTCManager.II_KEY, editNote.getTtcIntraInsem(), editNote::setTtcIntraInsem);
            addTTCRow(section, TTCManager.VF_KEY, editNote.getTtcVitro(), editNote::setTtcVitro);
        }

        // The pregnancy test uses the same choices as the ovulation test.
        String[] testChoices = TTCManager.getTTCMethodChoices(TTCManager.OK_KEY);
        // No row is added when the choice list is null or pregnancy mode is on.
        if (!PregnancyModeManager.isPregnancyMode() && testChoices != null) {
            addChoiceRow(section, "pregnancy_test", getString(R.string.ttc_pregnancy_test), testChoices, editNote.getPregTest(), editNote::setPregTest);
        }
    }

    private void addTemperatureRow(LinearLayout section) {
        // Zero means no reading and shows an empty value.
        String value = editNote.getTemp() > 0 ? TemperatureWeightUtils.getTemperatureStringWithUnit(editNote.getTemp()) : "";
        addRow(section, "temperature", getString(R.string.text_temperature), value, v -> {
            Intent intent = new Intent(this, ActivityTTCTemperature.class);
            // Sent as display text, the same text onActivityResult compares against to detect a
            // change.
            intent.putExtra("temp_value", getTemperatureText());
            intent.putExtra("temp_hhmmss", editNote.getTempHHMMSS());
            intent.putExtra("temp_disregarded", editNote.getTempDisregarded() == 1);
            startActivityForResult(intent, TEMPERATURE_CODE);
        });
    }

    /**
     * Only the TTC methods switched on in the TTC settings get a row.
     */
    private void addTTCRow(LinearLayout section, String key, int value, OnChoiceSelected listener) {
        // The row needs both the method switched on and a non-null choice list.
        String[] choices = TTCManager.getTTCMethodChoices(key);
        if (ApplicationPeriodTrackerLite.getTTCMethodStatus(key) && choices != null) {
            addChoiceRow(section, key, TTCManager.getTTCMethodTitle(key), choices, value, listener);
        }
    }

    private View addRow(LinearLayout section, Object tag, String name, String value, View.OnClickListener listener) {
        // The click listener is attached only when editing is allowed. addChoiceRow passes null
        // here and attaches its own handler to the returned row.
        View row = ViewGenerator.generateRowViewWithTag(this, R.layout.list_item_generic, tag);
        ((TextView) row.findViewById(R.id.textview_generic_name)).setText(name);
        TextView valueTextView = row.findViewById(R.id.textview_generic_value);
        valueTextView.setText(value);
        valueTextView.setVisibility(View.VISIBLE);
        if (!readOnly) {
            row.setOnClickListener(listener);
        }
        section.addView(row);
        section.addView(ViewGenerator.inflateView(this, R.layout.separator_line_lightgray));
        return row;
    }

    /**
     * A row showing choices[value]; a tap offers the choices. Index 0 means no entry and shows empty.
     */
    private void addChoiceRow(LinearLayout section, Object tag, final String title, final String[] choices, int value, final OnChoiceSelected listener) {
        // A one-element array so the dialog's lambda can update it; the dialog then preselects the
        // last choice when reopened. A value outside the choices, such as 5 of 3, shows empty.
        final int[] current = {value};
        View row = addRow(section, tag, title, (value > 0 && value < choices.length) ? choices[value] : "", null);
        final TextView valueTextView = row.findViewById(R.id.textview_generic_value);
        if (!readOnly) {
            row.setOnClickListener(v -> new AlertDialog.Builder(this)
                    .setTitle(title)
                    .setSingleChoiceItems(choices, current[0], (dialog, which) -> {
                        // The stored value, the listener and the shown text all take the chosen
                        // index, and the dialog closes on the first tap.
                        current[0] = which;
                        listener.onSelected(which);
                        valueTextView.setText(which > 0 ? choices[which] : "");
                        dialog.dismiss();
                    })
                    .show());
        }
    }

    private void addToggleRow(LinearLayout section, Object tag, String name, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        View row = ViewGenerator.generateRowViewWithTag(this, R.layout.list_add_new_symptom, tag);
        ((TextView) row.findViewById(R.id.textview_symptom_name)).setText(name);
        // Disabled rather than hidden in read-only mode, so the saved state stays visible.
        SwitchCompat toggle = row.findViewById(R.id.switch_button);
        // Set before the listener, so showing the saved state changes nothing.
        toggle.setChecked(checked);
        toggle.setEnabled(!readOnly);
        toggle.setOnCheckedChangeListener(listener);
        section.addView(row);
        section.addView(ViewGenerator.inflateView(this, R.layout.separator_line_lightgray));
    }

    private Intent getLifestyleIntent(Class<?> screen, String listKey, ArrayList<?> list) {
        Intent intent = new Intent(this, screen);
        // A copy, so the screen never edits the note's own list.
        intent.putExtra(listKey, new ArrayList<>(list));
        // The day travels with the list so the screen knows which day it edits.
        intent.putExtra("note_yyyymmdd", yyyymmdd);
        return intent;
    }

    private String getFertilitySummary() {
        ArrayList<String> parts = new ArrayList<>();
        if (editNote.getCm() > 0) {
            // Parts are joined with ", ", and empty ones are left out; with nothing set the
            // summary is empty.
            parts.add(FertilityData.getCervicalMucus(editNote.getCm()).trim());
        }
        String cervix = editNote.getCervicalObservationString(true);
        if (cervix.length() > 0) {
            parts.add(cervix);
        }
        if (ovulatedToday) {
            parts.add(FertilityData.getOvulatedString(true));
        }
        return TextUtils.join(", ", parts);
    }

    private String getTemperatureText() {
        // This text is both shown to the temperature screen and compared with what it returns, so
        // both sides must use this method.
        return editNote.getTemp() > 0 ? TemperatureWeightUtils.getTemperatureStringForUI(editNote.getTemp(), true) : "";
    }

    /**
     * Accepts a decimal comma; text that is no number gives 0.
     */
    private float parseNumber(String text) {
        try {
            // For example, "36,6" gives 36.6; empty or non-numeric text throws
            // NumberFormatException and gives 0.
            return Float.parseFloat(text.trim().replace(",", "."));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String nonNull(String text) {
        // Used by loadNote so the stored strings can be split and measured.
        return text != null ? text : "";
    }
}
