/*
 * Collects a newborn's delivery date, name, weight, height, note and gender, and saves them as the
 * pregnancy info for a day. onCreate wires the views and picks one of two weight inputs: with
 * TemperatureWeightUtils.isLbs() a lbs/oz picker panel fills a read-only text field, otherwise the
 * weight is typed. It then takes the delivery date and a flag from the intent extras, falls back
 * to the estimated date, and fills the fields from any note stored for that day. Date picks pass
 * through validateChosenDeliveryDate and gender taps through updateGender into fields that
 * saveClick later writes through PregnancyModeManager. Save stays disabled while the date label is
 * empty.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.PregnancyInfo;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;
import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.CustomNumberPicker;
import com.solberix.tracker.utils.DatePickerFragment;
import com.solberix.tracker.utils.HeightUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.utils.TemperatureWeightUtils;

public class ActivityPregnancyDelivered extends SuperActivity {

    /**
     * Its text controls the save button: a watcher enables saving only while this label holds
     * text.
     */
    private TextView deliveredDateTextView;
    private EditText nameTextView;
    private EditText weightEditText;
    private EditText heightEditText;
    private EditText loveNoteEditText;
    private Button girlButton;
    private Button boyButton;
    private Button bothButton;

    private DatePickerFragment datePickerFragment;
    /**
     * Date the screen opened for, taken from the extras or the estimated date. It keys the note
     * loaded in onCreate, is the old date passed on save, and is the date picker's start value.
     */
    private int babyDeliveryDate;
    /**
     * When true, the date label starts empty, so the user must pick a date before saving. Saving
     * may then also end pregnancy mode.
     */
    private boolean currentPregnancyData;
    /**
     * Date written on save. It starts equal to babyDeliveryDate and changes only in
     * validateChosenDeliveryDate.
     */
    private int newlySelectedDeliveryDate;

    /**
     * 0 = none, 1 = girl, 2 = boy, 3 = both, as set by updateGender.
     */
    private int newlySelectedGender;

    /**
     * Assigned only in lbs mode and null otherwise, which is why the touch listeners check it
     * before hiding it.
     */
    private View weightSelectorView;
    private CustomNumberPicker lbNumberPicker;
    private CustomNumberPicker ozNumberPicker;
    /**
     * Picker indexes, which equal the pound count (0 to 25) and ounce count (0 to 15) because each
     * label array is built so its index matches its value.
     */
    private int selectedLbsValue;
    private int selectedOzValue;

    /**
     * Field that last got a touch, so hideSoftKeys can close the keyboard from it. It is reset to
     * null once used.
     */
    private EditText lastClickedEditText;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_pregnancy_delivered);
        // Pads the title bar by the system bar's top inset so it sits below the status bar.
        // Returning CONSUMED stops the inset from reaching other views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_pregnancy_delivered_titlebar), (v, insets) -> {
            v.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        this.lastClickedEditText = null;

        showLogs = true;
        babyDeliveryDate = 0;

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        TextView weightUnitTextView = findViewById(R.id.textview_baby_weight_label);
        String weightUnitLabel = TemperatureWeightUtils.getSavedWeightUnitLabel(this);
        weightUnitTextView.setText(weightUnitLabel);

        TextView heightUnitTextView = findViewById(R.id.textview_baby_height_label);
        String heightUnitLabel = HeightUtils.getHeightUnitLabel(this);
        heightUnitTextView.setText(heightUnitLabel);

        deliveredDateTextView = findViewById(R.id.textview_pregnancy_delivered_date);
        nameTextView = findViewById(R.id.edittext_baby_name);
        // Returning false lets the touch still reach the EditText, so it gets focus and the
        // keyboard. The listener only records the field and closes the weight picker panel.
        nameTextView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastClickedEditText = nameTextView;
                if(weightSelectorView != null) {
                    weightSelectorView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        weightEditText = findViewById(R.id.edittext_baby_weight);
        heightEditText = findViewById(R.id.edittext_baby_height);
        heightEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastClickedEditText = heightEditText;
                if (weightSelectorView != null) {
                    weightSelectorView.setVisibility(View.GONE);
                }
                return false;
            }
        });
        loveNoteEditText = findViewById(R.id.edittext_baby_note);
        loveNoteEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                lastClickedEditText = loveNoteEditText;
                if (weightSelectorView != null) {
                    weightSelectorView.setVisibility(View.GONE);
                }
                return false;
            }
        });

        girlButton = findViewById(R.id.radioButton_girl);
        boyButton = findViewById(R.id.radioButton_boy);
        bothButton = findViewById(R.id.radioButton_both);

        // The save button starts disabled. The watcher below re-enables it once the date label
        // gets text, including the setText calls later in onCreate and in
        // validateChosenDeliveryDate.
        findViewById(R.id.button_pregnancy_delivered_save).setEnabled(false);
        ((Button)findViewById(R.id.button_pregnancy_delivered_save)).setTextColor(Color.GRAY);
        deliveredDateTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (deliveredDateTextView.getText().length() > 0) {
                    findViewById(R.id.button_pregnancy_delivered_save).setEnabled(true);
                    ((Button)findViewById(R.id.button_pregnancy_delivered_save)).setTextColor(Color.WHITE);

                } else {
                    findViewById(R.id.button_pregnancy_delivered_save).setEnabled(false);
                    ((Button)findViewById(R.id.button_pregnancy_delivered_save)).setTextColor(Color.GRAY);
                }
            }
        });

        if(TemperatureWeightUtils.isLbs()) {

            // Set Label
            String labelText = getString(R.string.activity_data_weight) + " (" + getString(R.string.activity_data_weight_lbs) + getString(R.string.baby_weight_oz, "") + ")";
            TextView label = findViewById(R.id.textview_baby_weight_label);
            label.setText(labelText);

            // Returning true consumes every touch, so the weight field never takes focus or opens
            // the keyboard. Each touch event instead shows the picker panel.
            weightEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    onClickWeightLbsOzSelector();
                    return true;
                }
            });
            findViewById(R.id.layout_weight_row).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClickWeightLbsOzSelector();    
                }
            });

            this.selectedLbsValue = 0;
            this.selectedOzValue = 0;
            final String[] lbsValueArray = generateLbsSelectionArray();
            final String[] ozValueArray = generateOzSelectionArray();

            // Create lbs / oz weight pickers
            weightSelectorView = findViewById(R.id.include_weight_pickers);
            weightSelectorView.setBackgroundColor(Color.WHITE);
            View pickerRoot = weightSelectorView.findViewById(R.id.number_picker_one);
            lbNumberPicker = pickerRoot.findViewById(R.id.numberPicker);
            // Wrap around when scrolling past either end
            lbNumberPicker.setWrapSelectorWheel(true);
            // A range of 0 to length-1 maps each index to one displayed label, e.g. 26 pound
            // labels give indexes 0 to 25.
            lbNumberPicker.setMaxValue(lbsValueArray.length -1);
            lbNumberPicker.setMinValue(0);
            lbNumberPicker.setDisplayedValues(lbsValueArray);
            // Keep the picker's child views from taking focus
            lbNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // The new index is the pound count itself, and the field text is rebuilt on each
            // change.
            lbNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectedLbsValue = newVal;
                    updateLbsOzWeightValue();
                }
            });
            View pickerRoot2 = weightSelectorView.findViewById(R.id.number_picker_two);
            ozNumberPicker = pickerRoot2.findViewById(R.id.numberPicker);
            ozNumberPicker.setWrapSelectorWheel(true);
            ozNumberPicker.setMaxValue(ozValueArray.length - 1);
            ozNumberPicker.setMinValue(0);
            ozNumberPicker.setDisplayedValues(ozValueArray);
            ozNumberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            ozNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectedOzValue = newVal;
                    updateLbsOzWeightValue();
                }
            });
        } else {
            TextView label = findViewById(R.id.textview_baby_weight_label);
            label.setText(getString(R.string.activity_others_weight_kg));
            weightEditText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    lastClickedEditText = weightEditText;
                    return false;
                }
            });
            findViewById(R.id.layout_weight_row).setClickable(false);
        }

        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // getInt returns 0 when the key is missing, and 0 is handled below as "no date given".
            babyDeliveryDate = extras.getInt("delivery_date");
            currentPregnancyData = extras.getBoolean("current_pregnancy_data");
        }

        if(babyDeliveryDate == 0) {
            // With no date passed in, the estimated date is used both for loading the note and as
            // the old date on save.
            babyDeliveryDate = PregnancyModeManager.getEstimatedBabyDate();
        }
        newlySelectedDeliveryDate = babyDeliveryDate;

        displayLogs("babyDeliveryDate = " + babyDeliveryDate);
        // In current-pregnancy mode the label is left empty, so save stays disabled until a date
        // is chosen.
        if(!currentPregnancyData) {
            deliveredDateTextView.setText(CalendarViewUtils.getDateString(babyDeliveryDate, true));
        }

        Ptnotes2 dayNote = Ptnotes2.getNotesForDay(babyDeliveryDate);
        PregnancyInfo pregnancyInfo = null;
        if(dayNote != null) {
            pregnancyInfo = dayNote.getPregnancyInfo();
        }
        if (pregnancyInfo != null) {
            nameTextView.setText(pregnancyInfo.getBabyName());

            float savedWeight = pregnancyInfo.getBabyWeight();
            if(TemperatureWeightUtils.isLbs()) {
                if(savedWeight > 0) {
                    // Splits a decimal pound value into pounds and ounces by truncation. For
                    // example, 7.5 gives 7 lb and (0.5 × 16) = 8 oz, while 7.3 gives 7 lb and 4.8,
                    // truncated to 4 oz.
                    selectedLbsValue = (int) (savedWeight * 1.0f);
                    int oz = (int) ((savedWeight - selectedLbsValue) * 16);
                    selectedOzValue = oz;
                    lbNumberPicker.setValue(selectedLbsValue);
                    ozNumberPicker.setValue(selectedOzValue);
                }
                // Runs even when the saved weight is 0, so the field shows a zero lbs/oz text
                // rather than staying blank.
                updateLbsOzWeightValue();

            } else {
                weightEditText.setText(TemperatureWeightUtils.getWeightStringForUI(savedWeight, true));
            }

            // A height of 0 or less is shown as an empty field rather than "0".
            String heightText = pregnancyInfo.getBabyHeight() > 0 ? HeightUtils.getHeightForString(pregnancyInfo.getBabyHeight()) : "";
            heightEditText.setText(heightText);

            loveNoteEditText.setText(pregnancyInfo.getBabyNote());
            // Re-applies the stored gender code. Because every button starts unselected, codes 1
            // to 3 select their button, and 0 leaves all three unselected.
            updateGender(pregnancyInfo.getBabyGender());
        } else {
            if(TemperatureWeightUtils.isLbs()) {
                // With no saved info, the weight field shows a zero-weight hint in the current
                // unit instead of text.
                weightEditText.setHint(TemperatureWeightUtils.getBabyWeightStringForUI(0.0f));
            } else {
                weightEditText.setHint("0");
            }
            heightEditText.setText("");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void applySkin() {
        this.skinName = ApplicationPeriodTrackerLite.getSkin();

        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

        setBackgroundById(R.id.layout_pregnancy_delivered_titlebar);
        setBackgroundById(R.id.button_pregnancy_delivered_cancel);
        setBackgroundById(R.id.button_pregnancy_delivered_save);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The skin is applied and edit rights checked on every resume, not just at creation, so a
        // skin or app-mode change made elsewhere applies when the user returns.
        applySkin();

        // Disable editing in app mode 2
        if(ApplicationPeriodTrackerLite.getAppMode() == 2) {
            // In app mode 2 the screen is read-only: inputs and the date row are disabled and save
            // is hidden. Otherwise all are switched back on.
            nameTextView.setEnabled(false);
            weightEditText.setEnabled(false);
            heightEditText.setEnabled(false);
            loveNoteEditText.setEnabled(false);
            girlButton.setEnabled(false);
            boyButton.setEnabled(false);
            bothButton.setEnabled(false);
            findViewById(R.id.layout_delivered_date).setEnabled(false);
            findViewById(R.id.button_pregnancy_delivered_save).setVisibility(View.GONE);
        } else {
            nameTextView.setEnabled(true);
            weightEditText.setEnabled(true);
            heightEditText.setEnabled(true);
            loveNoteEditText.setEnabled(true);
            girlButton.setEnabled(true);
            boyButton.setEnabled(true);
            bothButton.setEnabled(true);
            findViewById(R.id.layout_delivered_date).setEnabled(true);
            findViewById(R.id.button_pregnancy_delivered_save).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancel and Save
     */
    public void cancelClick(View v) {
        onBackPressed();
    }
    public void saveClick(View v) {
        // Despite its name, bodyTemp holds the baby weight handed to setDetails.
        float bodyTemp = 0.0f;
        if(TemperatureWeightUtils.isLbs()) {
            // Pounds plus ounces as a fraction of a pound, e.g. 7 lb 8 oz gives 7 + 8/16 = 7.5. In
            // this mode it is read from the picker values, not from the field text.
            bodyTemp = this.selectedLbsValue + (this.selectedOzValue / 16.0f);
        } else {
            String weight = weightEditText.getText().toString();
            if (weight.length() > 0) {
                // A comma decimal separator is turned into a dot so Float.valueOf can parse it,
                // e.g. "3,2" becomes 3.2 before getWeightForDb converts it.
                if (weight.contains(",")) {
                    weight = weight.replace(",",".");
                }
                try {
                    bodyTemp = TemperatureWeightUtils.getWeightForDb(Float.valueOf(weight));
                } catch (NumberFormatException e) {
                    // Text that is not a number is stored as 0, the same as an empty field.
                    bodyTemp = 0.0f;
                }
            }
        }

        String heightText = heightEditText.getText().toString();
        float height = 0f;
        if(heightText.length() > 0) {
            // Same comma-to-dot handling as the weight field, before HeightUtils.getHeightForDb
            // converts the value.
            if(heightText.contains(",")) {
                heightText = heightText.replace(",", ".");
            }
            try {
                height = HeightUtils.getHeightForDb(Float.valueOf(heightText));
            } catch (NumberFormatException e) {
                // Text that is not a number is stored as 0, the same as an empty field.
                height = 0f;
            }
        }

        PregnancyInfo newInfo = new PregnancyInfo();
        // Gender comes from newlySelectedGender, which is 0 when no button is selected.
        newInfo.setDetails(nameTextView.getText().toString(), bodyTemp, height, newlySelectedGender, loveNoteEditText.getText().toString(), 0);

        // Update new info to db
        PregnancyModeManager.updatePregnancyInfoToDb(newInfo, newlySelectedDeliveryDate, babyDeliveryDate);

        // Pregnancy mode ends only when the screen was opened for the current pregnancy and the
        // mode is still active.
        if(currentPregnancyData && PregnancyModeManager.isPregnancyMode()) {
            PregnancyModeManager.endPregnancyMode();
        }

        // The result is set before leaving so the caller receives RESULT_OK.
        this.setResult(RESULT_OK);
        onBackPressed();
    }

    /**
     * Actions
     */
    public void clickGender(View v) {
        // The view's tag picks the code, compared ignoring case. Any tag other than "girl" or
        // "boy" counts as both (3).
        String genderTag = v.getTag().toString();
        if(genderTag.equalsIgnoreCase("girl")) {
            updateGender(1);
        } else if(genderTag.equalsIgnoreCase("boy")) {
            updateGender(2);
        } else {
            updateGender(3);
        }
    }
    public void clickBirthday(View v) {
        // Closes the weight panel and keyboard first so neither stays over the date dialog.
        if(weightSelectorView != null) {
            weightSelectorView.setVisibility(View.GONE);
        }
        hideSoftKeys();

        // The fragment and its listener are created once and reused on later taps, so the title
        // and callback are set only the first time.
        if (datePickerFragment == null) {
            datePickerFragment = new DatePickerFragment();
            datePickerFragment.setListeners(this, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The picker's date string is parsed to the same integer form as the stored
                    // dates and then checked before it is accepted.
                    int newlySelectedDate = Integer.valueOf(datePickerFragment.getDate());
                    validateChosenDeliveryDate(newlySelectedDate);
                }
            }, null);
            datePickerFragment.changeTitle(getString(R.string.choose_note_to_move));
        }

        // The dialog opens on the original delivery date, or on today when that date is 0.
        if (babyDeliveryDate == 0) {
            datePickerFragment.setYYYYMMDD(CommonUtils.getTodayYyyyMmDd() + "");
        } else {
            datePickerFragment.setYYYYMMDD(babyDeliveryDate + "");
        }
        datePickerFragment.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Go thru validations for selected date
     * @param newlySelectedDeliveryDate
     */
    private void validateChosenDeliveryDate(int newlySelectedDeliveryDate) {
        // Re-choosing the original date is accepted without checks, since that day already holds
        // this record.
        if (babyDeliveryDate == newlySelectedDeliveryDate) {
            this.newlySelectedDeliveryDate = newlySelectedDeliveryDate;
            deliveredDateTextView.setText(CalendarViewUtils.getDateString(this.newlySelectedDeliveryDate, true));

        } else if (ApplicationPeriodTrackerLite.getDatabaseUtilities().periodOnDateExists(newlySelectedDeliveryDate, 3)) {
            getDialogNeutral(getString(R.string.info), getString(R.string.activity_home_text_date_already_logged), getString(R.string.button_ok), null).show();
        } else if(ApplicationPeriodTrackerLite.isDateFarFromFuture(newlySelectedDeliveryDate)) {
            /**
             * Check if the selected date is too far from the current Date.
             * If so, show a Dialog
             */
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.too_far_from_future_period_alert));
            builder.setPositiveButton("OK", null);
            builder.create().show();
        } else {
            // Accepting a date updates the label, which in turn enables the save button through
            // the date watcher.
            this.newlySelectedDeliveryDate = newlySelectedDeliveryDate;
            deliveredDateTextView.setText(CalendarViewUtils.getDateString(newlySelectedDeliveryDate, true));
        }
    }

    /**
     * Toggle gender button
     * @param genderCode
     */
    private void updateGender(int genderCode) {
        // Each branch toggles: tapping the selected button clears it and sets the gender to 0,
        // while tapping another selects it and clears the other two. Codes other than 1 to 3
        // change nothing.
        if(genderCode == 1) {
            if(girlButton.isSelected()) {
                girlButton.setSelected(false);
                newlySelectedGender = 0;
            } else {
                girlButton.setSelected(true);
                newlySelectedGender = 1;
            }
            boyButton.setSelected(false);
            bothButton.setSelected(false);

        } else if(genderCode == 2) {
            if(boyButton.isSelected()) {
                boyButton.setSelected(false);
                newlySelectedGender = 0;
            } else {
                boyButton.setSelected(true);
                newlySelectedGender = 2;
            }
            bothButton.setSelected(false);
            girlButton.setSelected(false);

        } else if(genderCode == 3) {

            if(bothButton.isSelected()) {
                bothButton.setSelected(false);
                newlySelectedGender = 0;
            } else {
                bothButton.setSelected(true);
                newlySelectedGender = 3;
            }
            boyButton.setSelected(false);
            girlButton.setSelected(false);
        }
    }

    public void onClickWeightLbsOzSelector() {
        // Only wired up in lbs mode, where weightSelectorView has been assigned.
        weightSelectorView.setVisibility(View.VISIBLE);
        hideSoftKeys();
    }

    /**
     * Hides the lbs/oz panel. The chosen values are already in the fields, because each picker
     * change updates them.
     */
    public void onClickDone(View v) {
        weightSelectorView.setVisibility(View.GONE);
    }

    private void updateLbsOzWeightValue() {
        String result = "";
        // Exactly 1 pound uses the singular label. For example, 1 and 4 give the singular pound
        // text followed by the 4-ounce text, while 3 and 4 use the plural pound string formatted
        // with "3".
        if(selectedLbsValue == 1) {
            String lbText = getString(R.string.baby_weight_lb);
            String ozText = getString(R.string.baby_weight_oz, selectedOzValue + "");
            result = lbText + " " + ozText;
        } else {
            String lbText = getString(R.string.baby_weight_lbs, selectedLbsValue + "");
            String ozText = getString(R.string.baby_weight_oz, selectedOzValue + "");
            result = lbText + " " + ozText;
        }

        // This text is only for display, since saveClick reads selectedLbsValue and
        // selectedOzValue in lbs mode.
        weightEditText.setText(result);
    }

    private String[] generateLbsSelectionArray() {
        int lbsMinValue = 0;
        int lbsMaxValue = 25;
        // 26 entries, so index n is the label for n pounds, with the singular string at index 1.
        String[] lbsValueArray = new String[lbsMaxValue+1];
        for(int index = lbsMinValue; index <= lbsMaxValue; index++) {

            String valueString = "";
            if(index == 1) {
                valueString = getString(R.string.baby_weight_lb);
            } else {
                valueString = getString(R.string.baby_weight_lbs, "" + ((int)index));
            }
            lbsValueArray[index] = valueString;
        }
        return lbsValueArray;
    }

    private String[] generateOzSelectionArray() {
        int minValue = 0;
        int maxValue = 15;
        // 16 entries for 0 to 15 ounces, one pound's worth, with index n labelling n ounces.
        String[] valueArray = new String[maxValue+1];
        for(int index = minValue; index <= maxValue; index++) {
            String valueString = getString(R.string.baby_weight_oz, "" + ((int)index));
            valueArray[index] = valueString;
        }
        return valueArray;
    }

    private void hideSoftKeys() {
        // Does nothing unless a field was touched since the last call. Clearing the field makes
        // repeat calls do nothing.
        if(lastClickedEditText != null) {
            CommonUtils.hideSoftKeys(lastClickedEditText);
            lastClickedEditText = null;
        }
    }
}
