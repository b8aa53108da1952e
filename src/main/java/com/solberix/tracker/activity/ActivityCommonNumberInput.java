/*
 * Offers a general number-entry screen that another activity launches and reads back. The caller
 * passes a title, a label, a starting value and flags. One flag picks decimal or whole-number
 * mode, which also picks one of two EditTexts; another hides Done. The chosen field is seeded if
 * the value is positive, and the keyboard opens after a short delay. Saving parses the text back
 * into the launching intent's "input_value" extra and returns RESULT_OK. When Done is hidden, the
 * back button saves instead.
 */
package com.solberix.tracker.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.utils.SkinHelper;

import java.util.Locale;

public class ActivityCommonNumberInput extends SuperActivity {

    // Lifestyle Input type constants
    public static final int LIFESTYLE_INPUT_INT = 1000;
    public static final int LIFESTYLE_INPUT_FLOAT = 2000;

    // UI variables
    private EditText valueEditText;
    /**
     * Both are set once in onCreate from extras and decide which field is used and whether back
     * saves.
     */
    private boolean isUsingFloatValue, isDoneButtonHidden;


    // --------------------------
    // Activity event handlers
    // --------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_number_input);

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_common_number_input_titlebar), (v, insets) -> {
            Insets topSystemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, topSystemBar.top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });

        // Without extras the screen stays in whole-number mode with an empty field.
        int value = 0;
        float decimalValue = 0;
        isUsingFloatValue = false;
        isDoneButtonHidden = false;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String title = extras.getString("title");
            ((TextView) findViewById(R.id.textview_common_number_input_title)).setText(title);

            String inputLabel = extras.getString("input_label");
            ((TextView) findViewById(R.id.textview_common_number_input_label)).setText(inputLabel);

            // The flag decides whether input_value is read as a float or as an int. If the caller
            // stored the other type, Bundle returns the default of 0.
            isUsingFloatValue = extras.getBoolean("input_value_number_decimal");
            if (isUsingFloatValue) {
                decimalValue = extras.getFloat("input_value");
            } else {
                value = extras.getInt("input_value");
            }
            isDoneButtonHidden = extras.getBoolean("input_hide_done_button");
        }

        // Hide the Done button if required
        if (isDoneButtonHidden) {
            findViewById(R.id.button_common_number_input_done).setVisibility(View.GONE);
        }

        // Show an edittext based on the decimal or regular value
        if (isUsingFloatValue) {
            valueEditText = findViewById(R.id.edittext_common_number_input_decimal_value);
            // Seed the data if required
            if (decimalValue > 0) {
                valueEditText.setText(String.format(Locale.ENGLISH, "%.1f", decimalValue));
            }
        } else {
            valueEditText = findViewById(R.id.edittext_common_number_input_value);
            // Seed the data if required
            if (value > 0) {
                valueEditText.setText(String.format(Locale.ENGLISH, "%d", value));
            }
        }
        valueEditText.setVisibility(View.VISIBLE);
        // Places the cursor after any seeded text, so typing appends to it.
        valueEditText.setSelection(valueEditText.getText().toString().length());

        // We require the keyboard to be shown to the user
        Runnable showKeyboard = new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(valueEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        // The keyboard request is posted 50 ms later on the main thread instead of being made
        // directly inside onCreate.
        Handler uiHandler=new Handler();
        uiHandler.postDelayed(showKeyboard, 50);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

	// --------------------------
	// UI event handlers
	// --------------------------

    public void backClick(View view) {
        // With Done hidden, back is the only way to commit the value, so it saves first.
        if (isDoneButtonHidden) {
            saveChanges();
        }
        super.onBackPressed();
    }

    public void saveClick(View view) {
        saveChanges();
        super.onBackPressed();
    }

    private void saveChanges() {

        if (isUsingFloatValue) {
            float value = 0;
            try {
                // Commas become dots, so "36,6" parses as 36.6. An empty field or unparseable text
                // both give 0.
                value = valueEditText.getText().length() > 0 ? Float.valueOf(valueEditText.getText().toString().replace(',', '.')) : 0;
            } catch (NumberFormatException e) {
                value = 0;
            }
            // The value goes into this activity's own launching intent, which setResult then
            // returns. The caller reads "input_value" as a float in decimal mode and as an int
            // otherwise.
            getIntent().putExtra("input_value", value);
        } else {
            // An empty field gives 0.
            int value = valueEditText.getText().length() > 0 ? Integer.valueOf(valueEditText.getText().toString()) : 0;
            getIntent().putExtra("input_value", value);
        }
        setResult(Activity.RESULT_OK, getIntent());
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_common_number_input_titlebar);
        setBackgroundById(R.id.button_common_number_input_back);
    }

}
