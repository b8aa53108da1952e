package com.solberix.tracker.common;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.activity.SuperActivity;

/**
 * Screen for entering one piece of text. It starts with the text given under "inputted_text", if
 * any. Done stores it under "inputted_text" on this activity's intent and returns RESULT_OK, while
 * Back returns RESULT_CANCELED.
 */
public class ActivityCommonTextInput extends SuperActivity {

    private EditText inputEditText;

    /**
     * Activity Overridden Methods
     **/
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_common_text_input);

        inputEditText = (EditText) this.findViewById(R.id.edittext_common_text_input_value);
        inputEditText.setText(getIntent().getStringExtra("inputted_text"));
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Done is enabled only while the field holds at least one character. Until the
                // first edit, its state is whatever the layout gives it.
                enableOrDisableDoneButton(s.length() > 0);
            }
        });
    }

    public void onDestroy() {
        super.onDestroy();
    }

    protected void onResume() {
        super.onResume();

        applySkin();
    }

    protected void onPause() {
        super.onPause();
    }

    protected void onStop() {
        super.onStop();
    }

    /**
     * Skin Related Overridden Methods
     **/
    protected void applySkin() {
        // The skin is read again on every resume, before the backgrounds below are set, so a skin
        // changed while this screen was paused is picked up.
        skinName = ApplicationPeriodTrackerLite.getSkin();

        setBackgroundById(R.id.layout_common_text_input_titlebar);
        setBackgroundById(R.id.button_common_text_input_back);
        setBackgroundById(R.id.button_common_text_input_done);
    }

    /**
     * User Interaction Overridden Methods
     **/
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * User Interaction Methods
     **/
    public void backClick(View aView) {

        // Send back any information
        setResult(RESULT_CANCELED);

        // Send the back button behaviour
        onBackPressed();
    }

    /**
     * Whitespace-only text is accepted, because the Done button only checks the length.
     */
    public void saveClick(View aView) {
        String inputtedText = inputEditText.getText().toString();
        getIntent().putExtra("inputted_text", inputtedText);

        // Send back any information
        setResult(RESULT_OK, getIntent());

        // Send the back button behaviour
        onBackPressed();
    }

    private void enableOrDisableDoneButton(boolean enable) {
        // Black text marks Done as usable and grey text marks it as disabled, so the colour always
        // matches the enabled state.
        if (enable == true) {
            findViewById(R.id.button_common_text_input_done).setEnabled(true);
            ((TextView) findViewById(R.id.button_common_text_input_done)).setTextColor(Color.BLACK);
        } else {
            findViewById(R.id.button_common_text_input_done).setEnabled(false);
            ((TextView) findViewById(R.id.button_common_text_input_done)).setTextColor(Color.GRAY);
        }
    }
}
