/*
 * Builds an HTML report of periods, pregnancies and daily notes and passes it to a share chooser.
 * exportNotesToEmail shows a progress layout and schedules exportNotes on the activity's handler.
 * exportNotes reads period starts in ascending order and renders each cycle with its end dates,
 * cycle length and the notes that fall inside it (via addNotes). It then reverses the entries so
 * the newest comes first. sendEmail puts the text inline or, when it is large, attaches it as a
 * cache file; onCreate must fill the static label fragments before any export runs.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.FertilityData;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.container.Periods;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.AppStorageHelper;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.DisplayLogger;
import com.solberix.tracker.utils.PeriodUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;
import com.solberix.tracker.utils.TranslationHelper;

import java.util.ArrayList;
import java.util.List;

public class ActivityReports extends SuperActivity {

    /**
     * Label fragments with HTML markup, built from string resources in onCreate so they follow the
     * current locale; they are static, so every instance shares the values set by the most recent
     * onCreate.
     */
    private static String PERIOD_START;
    private static String PERIOD_END;
    private static String PREGNANCY;
    private static String NOTES;
    private static String CYCLE;
    private static String NA;
    private static String NEW_LINE;
    /**
     * Created when the activity is constructed, so posted work runs on that thread's looper,
     * normally the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the result of the latest export query; exportNotes reassigns it on every run.
     */
    private ArrayList<Periods> periodsStart;
    /**
     * Reassigned for each period start inside the export loop and only read within that same
     * iteration.
     */
    private ArrayList<Periods> periodsEnd;
    private View progressLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        // Pads the title bar by the system bar height so it sits below the status bar, and
        // consumes the insets so later listeners do not apply the same padding again.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_reports_titlebar), (view, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            view.setPadding(0, top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // A period start begins with two breaks to separate it from the previous entry;
        // exportNotes strips these eight characters from the very first entry.
        PERIOD_START = "<br><br><b>"
                + getString(R.string.activity_data_period_start)
                + ": </b>";
        PERIOD_END = "<b>" + getString(R.string.activity_data_period_end)
                + ": </b>";
        PREGNANCY = "<br><br><b>" + getString(R.string.pregnant)
                + "</b>";
        NOTES = "<b>" + getString(R.string.activity_data_notes)
                + ": </b>";
        CYCLE = "<b>" + getString(R.string.activity_data_cycle)
                + ": </b>";
        NA = getString(R.string.activity_data_n_a);

        NEW_LINE = "<br>";

        progressLayout = findViewById(R.id.layout_progress);
        // Hidden until an export starts; sendEmail hides it again before any chooser or dialog
        // appears.
        progressLayout.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void applySkin() {
        this.skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        this.setBackgroundById(R.id.layout_reports_titlebar);
        this.setBackgroundById(R.id.button_reports_back);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so a skin changed elsewhere shows when the user returns to this
        // screen.
        applySkin();
    }

    public void backClick(View v) {
        this.onBackPressed();
    }

    public void exportNotesToEmail(View v) {
        progressLayout.setVisibility(View.VISIBLE);

        // The thread only posts exportNotes back to the handler, so the export itself runs on the
        // handler's looper rather than on this thread. That lets exportNotes and sendEmail touch
        // views and start activities, and it defers the work until after the progress layout has
        // been made visible.
        Thread action = new Thread() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        ActivityReports.this.exportNotes();
                    }
                });
            }
        };
        action.start();
    }

    private void exportNotes() {
        StringBuilder everything = new StringBuilder();

        // Period entries come back in ascending date order, and pregnancies are mixed in; the loop
        // below relies on that order, using the next entry's date as the end of the current cycle.
        periodsStart = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                .getStartPeriodsWithPregnancyAsc();
        ApplicationPeriodTrackerLite.getDatabaseUtilities().getStartPeriodsWithPregnancyAsc();

        List<String> periodsAndNotes = new ArrayList<String>();

        if (!periodsStart.isEmpty()) {
            for (int i = 0; i < periodsStart.size(); i++) {
                StringBuilder periodAndNotes = new StringBuilder();
                Periods p = periodsStart.get(i);
                // Type 0 entries are rendered as full cycles, type 3 entries as a pregnancy with
                // its date shown as due date, and any other type adds an empty string to the list.
                if (p.getType() == 0) {
                    periodAndNotes.append(PERIOD_START
                            + this.getDateS(p.getYyyymmdd(), true)
                            + NEW_LINE);

                    if ((i + 1) < periodsStart.size()) {
                        // End dates are searched between this start and the next entry, so a cycle
                        // can list several ends, or none, which prints the not-available label.
                        periodsEnd = ApplicationPeriodTrackerLite
                                .getDatabaseUtilities().getEndPeriodsBetween(
                                        p.getYyyymmdd(),
                                        periodsStart.get(i + 1).getYyyymmdd());
                    }
                    // If no more periods (this is the last period), search up
                    // to a far future date
                    else {
                        periodsEnd = ApplicationPeriodTrackerLite
                                .getDatabaseUtilities().getEndPeriodsBetween(
                                        p.getYyyymmdd(), 20601111);
                    }

                    if (!periodsEnd.isEmpty()) {
                        for (Periods p2 : periodsEnd) {
                            periodAndNotes.append(PERIOD_END
                                    + this.getDateS(p2.getYyyymmdd(), true)
                                    + NEW_LINE);
                        }
                    } else {
                        periodAndNotes.append(PERIOD_END + NA + NEW_LINE);
                    }

                    if ((i + 1) < periodsStart.size()) {
                        // Cycle length comes from this start and the next entry's start; the last
                        // entry has no following start, so it shows not available.
                        int current = p.getYyyymmdd();
                        int next = periodsStart.get(i + 1).getYyyymmdd();

                        periodAndNotes.append(CYCLE
                                + PeriodUtils.getCycleLength(next, current)
                                + NEW_LINE);
                    } else {
                        periodAndNotes.append(CYCLE + NA + NEW_LINE);
                    }

                    ArrayList<Ptnotes2> notes;

                    // If the period is not the last one, search from its
                    // start to the next period (i+1)
                    if ((i + 1) < periodsStart.size()) {
                        notes = Ptnotes2.getPtnotes2Between(p.getYyyymmdd(),
                                periodsStart.get(i + 1).getYyyymmdd());
                    }
                    // If no more periods (this is the last period), search up
                    // to a far future date
                    else {
                        notes = Ptnotes2.getPtnotes2Between(p.getYyyymmdd(),
                                20501111);
                    }

                    // The notes heading is written only when at least one note falls inside the
                    // cycle's range.
                    if (!notes.isEmpty()) {
                        periodAndNotes.append(NOTES + NEW_LINE);
                        periodAndNotes.append(addNotes(notes));
                    }

                } else if (p.getType() == 3) {
                    periodAndNotes.append(PREGNANCY);
                    periodAndNotes.append("(Due: " + CalendarViewUtils.getDateString(p.getYyyymmdd(), true) + ")");
                    periodAndNotes.append(NEW_LINE);
                }
                periodsAndNotes.add(periodAndNotes.toString());
            }

            // Entries were built oldest first; copying them backwards puts the most recent cycle
            // at the top of the report.
            ArrayList<String> reverse = new ArrayList<String>();
            if (!periodsAndNotes.isEmpty()) {
                for (int j = periodsAndNotes.size() - 1; j > -1; j--) {
                    reverse.add(periodsAndNotes.get(j));
                }
            }

            if (!reverse.isEmpty()) {
                for (String s : reverse) {
                    everything.append(s);
                }
            }

            // Notes before the first period have no period or cycle data
            ArrayList<Ptnotes2> notes;
            // Notes dated before the earliest period entry are appended after all cycles, under a
            // block whose period and cycle fields all read not available.
            notes = Ptnotes2.getPtnotes2Between(20001111, periodsStart.get(0)
                    .getYyyymmdd());

            if (!notes.isEmpty()) {
                everything.append(PERIOD_START + NA + NEW_LINE);
                everything.append(PERIOD_END + NA + NEW_LINE);
                everything.append(CYCLE + NA + NEW_LINE);
                everything.append(NOTES + NEW_LINE);
                everything.append(addNotes(notes));
            }
        } else {
            // no period start at all!
            ArrayList<Ptnotes2> notes;
            // With no period entries at all, every note is listed under a single not-available
            // block, with no notes heading.
            notes = ApplicationPeriodTrackerLite.getDatabaseUtilities()
                    .getAllPtnotes2();

            everything.append(PERIOD_START + NA + NEW_LINE);
            everything.append(PERIOD_END + NA + NEW_LINE);
            everything.append(CYCLE + NA + NEW_LINE);
            everything.append(addNotes(notes));
        }

        String s = everything.toString();

        // Drop the leading "<br><br>" of the first entry
        if (s.length()> 8) {
            sendEmail(everything.replace(0, 8, "").toString());
        }
        else {
            sendEmail("");
        }
    }

    /**
     * Sizes the report in bytes of the platform default charset, not in characters, and sends it
     * inline at 50000 bytes or fewer, otherwise as an attached file.
     */
    private void sendEmail(String emailText) {

        Log.d("sendEmail", "emailText->" + emailText);
        Log.d("sendEmail", "notes size->" + emailText.getBytes().length);

        progressLayout.setVisibility(View.INVISIBLE);
        byte[] emailTextBytes = emailText.getBytes();

        if (emailTextBytes.length <= 50000) {
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");

            // An array holding one empty address leaves the recipient for the user to fill in.
            i.putExtra(
                    Intent.EXTRA_EMAIL,
                    new String[] { "" });

            i.putExtra(Intent.EXTRA_SUBJECT,
                    getString(R.string.mail_subject));
            // The HTML is converted to styled text so mail apps show bold labels and line breaks
            // rather than raw tags.
            i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));

            startActivity(Intent.createChooser(i, ""));
        } else {
            String exportFileName = "notes.html";
            // Larger reports are written to notes.html in the cache directory; the result carries
            // the file Uri on success or an error message on failure.
            AppStorageHelper.Result storeResult = AppStorageHelper.attemptStoreToCacheFile(
                    exportFileName,
                    emailTextBytes
            );

            if (storeResult.isSuccessful()) {
                Uri attachmentUri = storeResult.getOutputFileUri();

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
                i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_subject));
                i.putExtra(Intent.EXTRA_STREAM, attachmentUri);
                // Without this flag the app chosen in the chooser could not open the attached Uri.
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(Intent.createChooser(i, "Export Notes"));
            } else {
                // On a failed store the error message becomes the dialog title and a fixed
                // resource string its body; nothing is shared.
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setTitle(storeResult.getErrorMessage());
                b.setMessage(R.string.export_notes_error);
                b.setNeutralButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog ad = b.create();
                ad.show();
            }
        }
    }

    /**
     * Forwards to CalendarViewUtils; period dates pass true and note dates pass false.
     */
    private String getDateS(int newDate, boolean notes) {
        return CalendarViewUtils.getDateString(newDate, notes);
    }

    /**
     * Renders each note as its date, " - ", and a detail block joined by breaks, ending with a
     * break. An empty list gives an empty string.
     */
    private String addNotes(ArrayList<Ptnotes2> notes) {
        StringBuilder cyclenotes = new StringBuilder();

        if (!notes.isEmpty()) {
            for (Ptnotes2 note : notes) {
                cyclenotes.append(this.getDateS(note.getYyyymmdd(), false) + " - ");
                StringBuilder thisRemarkNote = new StringBuilder();
                // Remarks of a single character are skipped; only longer remarks are included.
                if (note.getRemark() != null && note.getRemark().length() > 1) {
                    DisplayLogger.instance().debugLog(true, "ActivityReports", "note.getRemark()" + note.getRemark());
                    thisRemarkNote.append(note.getRemark() + " ");
                }

                if (note.getIntimate() == 1) {
                    // insertNewLine adds a break only when the block already has text, so the
                    // first detail starts directly after the dash.
                    thisRemarkNote.append(insertNewLine(thisRemarkNote)
                            + getString(R.string.activity_legend_intimate));

                    String intimateNoteSummary = note.getIntimacyNoteSummary();
                    if (intimateNoteSummary.length() > 0) {
                        thisRemarkNote.append(" (");
                        thisRemarkNote.append(intimateNoteSummary);
                        thisRemarkNote.append(") ");
                    }
                }

                if (note.getSymptoms() != null
                        && note.getSymptoms().length() > 1) {

                    // Symptoms are stored as comma-separated "id:intensity" pairs. For example,
                    // "5:1,7:0" becomes "name5 (medium), name7 (light)", with the trailing ", "
                    // cut off. Intensities other than 0, 1 or 2 are shown as stored.
                    String s = note.getSymptoms().toString();
                    String symptoms[] = s.split(",");
                    String symptomsText = "";

                    for (int symCount = 0; symCount < symptoms.length; symCount++) {

                        String symtptomId = symptoms[symCount].split(":")[0];

                        String intensity = symptoms[symCount].split(":")[1];
                        if (intensity.equals("0")) {
                            intensity = getString(R.string.light);
                        }
                        if (intensity.equals("1")) {
                            intensity = getString(R.string.medium);
                        }
                        if (intensity.equals("2")) {
                            intensity = getString(R.string.heavy);
                        }

                        String symptomName = Symptoms
                                .getSymptomNameById(symtptomId);
                        // A flow symptom on a day that is not a period day is relabelled as
                        // spotting before translation.
                        if (((symptomName.equalsIgnoreCase("flow notes")) || (symptomName
                                .equalsIgnoreCase("flow")))
                                && !PeriodUtils.isDayPeriodDay(note.getYyyymmdd())) {
                            symptomName = getString(R.string.activity_symptoms_spotting);
                        }

                        symptomName = TranslationHelper.getTranslation(symptomName, this);

                        symptomsText += symptomName + " ("  + intensity + "), ";
                    }
                    thisRemarkNote.append(insertNewLine(thisRemarkNote)
                            + getString(R.string.activity_data_symptoms) + symptomsText.substring(0,
                            symptomsText.length() - 2));
                }

                if (note.getMoods() != null && note.getMoods().length() > 0) {

                    String s = note.getMoods().toString();
                    String moods[] = s.split(",");
                    String moodsText = "";

                    for (int l = 0; l < moods.length; l++) {

                        // Moods are comma-separated ids, each looked up and translated, then
                        // joined with ", ".
                        String moodName = Moods.getMoodNameById(moods[l]);
                        moodName = TranslationHelper.getTranslation(moodName, this);
                        moodsText += moodName + ", ";
                    }

                    thisRemarkNote.append(insertNewLine(thisRemarkNote)
                            + getString(R.string.activity_data_moods)
                            + moodsText.substring(0, moodsText.length() - 2));

                }

                if (note.getPills() != null && note.getPills().length() > 0) {

                    String s = note.getPills().toString();
                    // A value made only of commas splits into no elements, leaving pillsText
                    // empty, which the check below guards.
                    String pills[] = s.split(",");
                    String pillsText = "";

                    for (int m = 0; m < pills.length; m++) {
                        pillsText += ApplicationPeriodTrackerLite
                                .getDatabaseUtilities()
                                .getPillNameById(pills[m]) + ", ";
                    }
                    if (pillsText.length() > 0) {
                        thisRemarkNote.append(insertNewLine(thisRemarkNote)
                                + getString(R.string.activity_others_pills)
                                + ": "
                                + pillsText.substring(0, pillsText.length() - 2));

                    }
                }
                // A stored value of 0 is treated as not recorded, for both temperature and weight.
                if (note.getTemp() != 0) {
                    String unit = TemperatureWeightUtils.getTemperatureDegreesLabel();

                    String temp = TemperatureWeightUtils.getTemp(note.getTemp()) + " " + unit;

                    thisRemarkNote.append(insertNewLine(thisRemarkNote)
                            + getString(R.string.activity_data_temp) + ": "
                            + temp);
                }

                if (note.getWeight() != 0) {
                    String unit = TemperatureWeightUtils.getWeightMeasurementLabel(this);

                    String weight = TemperatureWeightUtils.getWeight(note.getWeight()) + " " + unit;

                    thisRemarkNote.append(insertNewLine(thisRemarkNote)
                            + getString(R.string.activity_data_weight) + ": "
                            + weight);
                }

                // A note with its own fertility summary uses it; otherwise a line is built from
                // the mucus and cervix fields, where -1 marks a cervix field as unset and a mucus
                // value of 0 as absent.
                if (note.hasTTCNote()) {
                    thisRemarkNote.append(insertNewLine(thisRemarkNote));
                    thisRemarkNote.append(note.getTTCNoteSummary());
                } else {
                    StringBuilder ttcNote = new StringBuilder();
                    if (note.getCm() != 0 || note.getCoOpening() != -1 || note.getCoPosition() !=-1 || note.getCoTexture() != -1) {

                        if (note.getCm() != 0) {
                            ttcNote.append(getString(R.string.activity_others_fertility_cervix)
                                    + ": ");
                            ttcNote.append(FertilityData
                                    .getCervicalMucusOriginal(note.getCm()) + ", ");
                        }

                        if (note.getCoPosition() != -1
                                || note.getCoTexture() != -1
                                || note.getCoOpening() != -1 ) {

                            if (note.getCoPosition() != 0)
                                ttcNote.append(FertilityData.getCoPosition(note
                                        .getCoPosition()) + ", ");

                            if (note.getCoTexture() != 0)
                                ttcNote.append(FertilityData.getCoTexture(note
                                        .getCoTexture()) + ", ");

                            if (note.getCoOpening() != 0)
                                ttcNote.append(FertilityData.getCoOpening(note
                                        .getCoOpening()));


                        }

                        // For example, with mucus set and all cervix fields at -1, the text is the
                        // cervix label, ": ", the mucus name and ", ". The trailing ", " is then
                        // removed here.
                        String ttcString = ttcNote.toString();

                        if (ttcString.endsWith(", ")) {
                            ttcString = ttcString.substring(0, ttcString.length() - 2);
                        }

                        thisRemarkNote.append(insertNewLine(thisRemarkNote) + ttcString);
                    }
                }


                if (note.getPregnancyInfo() != null) {
                    thisRemarkNote.append(insertNewLine(thisRemarkNote));
                    thisRemarkNote.append(note.getPregnancyInfo().getPregnancyInfoSummary(this));
                }

                if (note.hasLifestyleData()) {
                    thisRemarkNote.append(insertNewLine(thisRemarkNote));
                    thisRemarkNote.append(note.getLifestyleNote().getLifeStyleCalendarSummaryNote());
                }

                // Period type 4 marks an ovulation day
                if (ApplicationPeriodTrackerLite.getDatabaseUtilities()
                        .periodOnDateExists(note.getYyyymmdd(), 4)) {
                    thisRemarkNote.append(insertNewLine(thisRemarkNote)
                            + getString(R.string.activity_calendar_ovulation)
                            + ": ");
                    thisRemarkNote
                            .append(getString(R.string.activity_others_fertility_ovul));
                }

                cyclenotes.append(thisRemarkNote);
                cyclenotes.append(NEW_LINE);
            }
        }

        return cyclenotes.toString();
    }

    /**
     * Returns a break only when the builder already has content, so separators go between items
     * and never before the first one.
     */
    private String insertNewLine(StringBuilder sb) {
        DisplayLogger.instance().debugLog(true, "Reports", "insertnewline" + sb.length());
        if (sb.length() > 0) {
            return NEW_LINE;
        } else {
            return "";
        }

    }


}
