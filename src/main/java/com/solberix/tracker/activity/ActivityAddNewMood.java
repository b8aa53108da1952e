/*
 * Adds a custom mood or edits an existing one. The user types a name, picks one mood image from a
 * group of toggle buttons and sets whether the mood is shown, and the result is saved through the
 * database helper from ApplicationPeriodTrackerLite. Edit mode starts when the mood_id extra
 * matches a stored mood; its name and hidden flag then come from the extras, and a delete button
 * appears. The switch and the image picker change the mood object only in memory, and only
 * saveClick writes it or deleteClick removes it.
 */
package com.solberix.tracker.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ToggleButton;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Moods;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityAddNewMood extends SuperActivity {

    private Moods mood;
    /**
     * lastID holds the view id of the checked image toggle, or -1 while none is checked. moodID
     * stays -1 when the screen opens without extras.
     */
    private int lastID = -1, moodID;
    private boolean editMode;
    private NewDatabaseUtilities db;
    /**
     * The mood's image name, which is also the id name of its toggle in the layout.
     */
    private String imageNameForEdit;
    
    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_new_mood);

        View titleBar = findViewById(R.id.layout_units_titlebar);
        ViewCompat.setOnApplyWindowInsetsListener(titleBar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, systemBars.top, 0, 0);  // Apply padding at the top for status bar
            return WindowInsetsCompat.CONSUMED;
        });

        db = ApplicationPeriodTrackerLite.getDatabaseUtilities();

        moodID = -1;
        String newMoodText = "";
        imageNameForEdit = "";
        View buttonDelete = findViewById(R.id.layout_delete);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt returns 0 when mood_id is missing, and a lookup that finds nothing leaves
            // mood null, which selects add mode below.
            moodID = bundle.getInt("mood_id");
            mood = db.getMoodByID(moodID);
        }

        if (mood != null) {
            editMode = true;

            // bundle is non-null here, because mood is only set inside the bundle check. The
            // extras override the stored hidden flag and name.
            int show = bundle.getInt("mood_hidden");
            newMoodText = bundle.getString("mood_name");

            mood.setHidden(show);
            mood.setName(newMoodText);

            // strip a trailing underscore from the image name
            imageNameForEdit = mood.getImageName();
            // Example: mood07_ becomes mood07, which matches a toggle's id name.
            if (imageNameForEdit.charAt(imageNameForEdit.length() - 1) == '_') {
                imageNameForEdit = imageNameForEdit.substring(0,
                        imageNameForEdit.length() - 1);
            }

            buttonDelete.setVisibility(View.VISIBLE);
        } else {
            mood = new Moods();
            editMode = false;

            imageNameForEdit = "mood01";

            buttonDelete.setVisibility(View.INVISIBLE);
        }

        // Looks up a view id by the image name, so mood01 finds the toggle whose id is mood01.
        // When no id has that name the result is 0, no toggle is checked, and lastID stays -1.
        int actionId = getResources().getIdentifier(
                imageNameForEdit, "id", getPackageName());

        if (actionId != 0) {
            ((ToggleButton) findViewById(actionId)).setChecked(true);
            lastID = actionId;
        }

        Switch toggleShowHidMood = findViewById(R.id.toggle_show_hid_mood);
        // A hidden value of 0 means shown, so the switch is on for a visible mood and turning it
        // off stores 1.
        toggleShowHidMood.setChecked(mood.getHidden() == 0);
        toggleShowHidMood.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int hidden = isChecked ? 0 : 1;
                mood.setHidden(hidden);
            }
        });

        EditText editTextEnterMood = findViewById(R.id.edittext_enter_mood);
        editTextEnterMood.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // This local String shadows the mood field. It only reads the text box, enabling
                // save with white text when the box is not empty and disabling it with gray text
                // when it is.
                String mood = ((EditText) findViewById(R.id.edittext_enter_mood))
                        .getText().toString();
                if (mood.length() > 0) {
                    findViewById(R.id.button_add_new_mood_save).setEnabled(true);
                    ((Button) findViewById(R.id.button_add_new_mood_save))
                            .setTextColor(Color.WHITE);
                } else {
                    findViewById(R.id.button_add_new_mood_save).setEnabled(false);
                    ((Button) findViewById(R.id.button_add_new_mood_save))
                            .setTextColor(Color.GRAY);
                }
            }
        });
        // This runs after the watcher is attached, so it also sets the save button's first state;
        // in add mode the name is empty, so save starts disabled.
        editTextEnterMood.setText(newMoodText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void backClick(View v) {
        onBackPressed();
    }

    public void saveClick(View v) {
        String newMoodName = ((EditText) findViewById(R.id.edittext_enter_mood))
                .getText().toString();
        Log.d("ActivityAddNewMood", "newMoodName->" + newMoodName);
        // Apostrophes are removed before the duplicate check and the save, so Don't is looked up
        // and stored as Dont. A name made only of apostrophes becomes empty, so nothing is saved
        // and the screen stays open.
        newMoodName = newMoodName.replaceAll("'", "");

        // check for name moods
        int idMoodByName = db.getMoodIdByName(newMoodName);
        // The same-name check blocks only adding. In edit mode a matching name, including the
        // mood's own name, passes through.
        if (idMoodByName != -1 && !editMode) {
            getDialogNeutral(getString(R.string.error),
                    getString(R.string.activity_add_new_mood_custom_dialog_mood_with_the_same),
                    getString(R.string.button_ok), null).show();
            return;
        }

        // Any non-empty name, including a one-character one, is saved and the screen closes.
        if (imageNameForEdit.length() > 0 && newMoodName.length() > 0) {
            mood.setName(newMoodName);
            mood.setImageName(imageNameForEdit);
            // A new mood is marked custom before it is inserted. An edit goes through updateMood
            // without setting the custom flag here.
            if (!editMode) {
                mood.setCustom(1);
                db.insertMood(mood);
            } else {
                db.updateMood(mood);
            }
            onBackPressed();
        }
    }

    public void chooseMoodClick(View v) {
        ((ToggleButton) findViewById(lastID)).setChecked(false);
        // Each image toggle's tag holds its image name. The previous toggle is unchecked and the
        // tapped one checked, so only one stays selected.
        imageNameForEdit = (String) v.getTag();
        lastID = v.getId();
        ((ToggleButton) findViewById(lastID)).setChecked(true);
    }

    public void deleteClick(View v) {
        // The delete button is visible only in edit mode, where mood and moodID refer to a stored
        // mood. The confirmation cannot be dismissed without choosing a button.
        final AlertDialog.Builder builderAlert = new AlertDialog.Builder(this);
        builderAlert.setTitle(getString(R.string.warning));
        builderAlert
                .setMessage(getString(R.string.activity_hide_show_moods_this_cennot) + mood.getName()
                        + getString(R.string.activity_hide_show_moods_will_be))
                .setCancelable(false).setNegativeButton(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Note references are removed by moodID before the mood itself is deleted,
                        // and the screen then finishes without saving.
                        db.deleteCustomMoodsFromNotes(moodID);
                        db.deleteMood(mood);
                        ActivityAddNewMood.this.finish();
                    }
                });
        AlertDialog alert = builderAlert.create();
        alert.show();
    }

    /**
     * Applies the current skin to the page background, title bar and buttons.
     */
    @Override
    protected void applySkin() {
        // Applies the same skin refresh as the abstinence screen, with the save button included.
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_units_titlebar);
        setBackgroundById(R.id.button_add_new_mood_back);
        setBackgroundById(R.id.button_add_new_mood_save);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplied on each resume so that a skin changed on another screen shows here.
        applySkin();
    }
}
