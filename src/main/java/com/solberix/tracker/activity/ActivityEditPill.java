/*
 * Creates a new pill or edits an existing one passed in the intent as the "selected_pill"
 * parcelable, and deletes it on confirmation. onCreate fills the name field and the show switch
 * from that pill, and the switch keeps isHidden up to date. saveClick checks the typed name
 * against the stored pills before it inserts or updates. deleteClick removes the pill from notes
 * and then deletes its own row.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityEditPill extends SuperActivity {

    /**
     * Null when creating; set from the intent when editing, and changed in place by saveClick.
     */
    private Pill pill;
    /**
     * 0 means shown and 1 means hidden; the switch is checked when the value is 0.
     */
    private int isHidden;
    private boolean isEditing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_pill);
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_edit_pill_titlebar),(v, insets) -> {
            int statusBarHeight=insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
            v.setPadding(0,statusBarHeight,0,0);
            return WindowInsetsCompat.CONSUMED;
        });

        Bundle extras = getIntent().getExtras();
        if (extras!=null) {
            pill = extras.getParcelable("selected_pill");
        }

        String hideText = this.getString(R.string.show_pill_text) + ":";
        ((TextView) findViewById(R.id.hide_pill_text_view)).setText(hideText);

        // With a pill given, the delete button is made visible and the stored hidden flag sets the
        // switch; a new pill starts as shown.
        if (this.pill != null) {
            ((TextView) findViewById(R.id.edit_pill_edittext)).setText(this.pill.name);
            this.isHidden = this.pill.getHidden();
            ((Button) findViewById(R.id.button_edit_pill_delete)).setVisibility(View.VISIBLE);
            this.isEditing = true;
        }
        else {
            this.isHidden = 0;
        }


        Switch hidePillSwitch = this.findViewById(R.id.switch_hide_pill);
        hidePillSwitch.setChecked(this.isHidden == 0);
        hidePillSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch is inverted: checked (shown) stores 0 and unchecked stores 1, and
                // nothing is saved until saveClick.
                isHidden =  (isChecked) ? 0 : 1;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.applySkin();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();

        View rootView = this.findViewById(R.id.root);
        rootView.setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

        this.setBackgroundById(R.id.layout_edit_pill_titlebar);
        this.setBackgroundById(R.id.button_edit_pill_back);
        this.setBackgroundById(R.id.button_edit_pill_save);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    public void backClick(View view) {
        onBackPressed();
    }

    public void saveClick(View view) {
        TextView editText = (TextView)findViewById(R.id.edit_pill_edittext);
        if (editText.getText().length() <= 0) {
            // don't save pill if name is empty
            return;
        }

        // The name lookup leads to three outcomes: no match saves, a match on the edited pill's
        // own id saves only the hidden flag, and any other match shows an error.
        Pill pillExists = Pill.getPillWithName(editText.getText().toString());
        if (pillExists == null) {
            if (this.pill == null) {
                // new Pill
                this.pill = new Pill(0, editText.getText().toString(), this.isHidden, editText.getText().toString());
                ApplicationPeriodTrackerLite.getDatabaseUtilities().insertPill(this.pill);
            } else {
                // Renaming to an unused name updates the existing row in place.
                this.pill.setHidden(this.isHidden);
                String newName = editText.getText().toString();
                this.pill.setName(newName);
                ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePill(this.pill);
            }

            onBackPressed();
        } else {
            // editing a pill, make sure name matches this pill's name
            if (this.pill != null) {
                // The same id means the edited pill keeps its own name, so only the hidden flag is
                // written.
                if (pillExists.getId() == this.pill.getId()) {
                    this.pill.setHidden(this.isHidden);
                    ApplicationPeriodTrackerLite.getDatabaseUtilities().updatePill(this.pill);
                    onBackPressed();
                } else {
                    // Another pill already has this name, so the dialog only dismisses and the
                    // screen stays open for a new name.
                    getDialogNeutral(getString(R.string.error), getString(R.string.pill_exist_text), getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).show();
                }
            } else {
                // new pill with a name that already exists
                getDialogNeutral(getString(R.string.error), getString(R.string.pill_exist_text), getString(R.string.button_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
            }

        }
    }

    public void deleteClick(View view) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        // Needs pill to be non-null because its name fills the message; onCreate shows the delete
        // button only when a pill was given.
        b.setMessage(String.format(this.getString(R.string.delete_pill_message), this.pill.name));
        b.setPositiveButton(R.string.dialog_delete_OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // References to the pill are removed from notes before the pill row itself is
                // deleted, and finish closes the screen after both.
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePillFromNotes(pill.getId());
                ApplicationPeriodTrackerLite.getDatabaseUtilities().deletePill(pill);
                finish();
            }
        });
        b.setNegativeButton(R.string.dialog_btn_cancel, null);
        b.setCancelable(true);
        final AlertDialog d = b.create();
        d.show();

    }
}
