/*
 * Screen for adding a custom symptom or editing an existing one. onCreate picks the mode: if the
 * "symp_id" extra matches a stored symptom, it edits that symptom and shows the delete button;
 * otherwise it starts a fresh Symptoms with a default image. The image toggle buttons share lastID
 * and imageNameForEdit, so only one stays checked and its name is the one saved. saveClick inserts
 * or updates the symptom, and deleteClick clears it from notes before deleting it. The skin is
 * reapplied on every resume.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.ToggleButton;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Symptoms;
import com.solberix.tracker.utils.NewDatabaseUtilities;
import com.solberix.tracker.utils.SkinHelper;

public class ActivityAddNewSymptom extends SuperActivity
{
	/**
	 * True only when an existing symptom was loaded; it picks update over insert and turns off the
	 * duplicate-name check.
	 */
	private boolean editMode;
	private Symptoms symptom;
	private NewDatabaseUtilities db;
	/**
	 * Base image name without the trailing underscore that stored names carry, e.g. "symptom01" is
	 * saved as "symptom01_".
	 */
	private String imageNameForEdit;
	// used when user switches between different images
	private int lastID = -1;
	// Used when editing a symptom so it can be removed from notes on delete
	private int symptomId;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_symptom);

		View titleBar = findViewById(R.id.layout_add_new_symptom_titlebar);
		// Pads the title bar by the top of the system bars inset; returning CONSUMED keeps the
		// inset from reaching child views.
		ViewCompat.setOnApplyWindowInsetsListener(titleBar, (v, insets) -> {
			Insets statusBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, statusBarInset.top, 0, 0);
			return WindowInsetsCompat.CONSUMED;
		});

		View layoutScroll = findViewById(R.id.layout_scroll);
		// Pads the scroll area by the bottom system bar inset so the last controls are not drawn
		// under it.
		ViewCompat.setOnApplyWindowInsetsListener(layoutScroll, (v, insets) -> {
			Insets navBarInset = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(0, 0, 0, navBarInset.bottom);
			return WindowInsetsCompat.CONSUMED;
		});

		View deleteButton = findViewById(R.id.layout_delete);

		db = ApplicationPeriodTrackerLite.getDatabaseUtilities();
		symptomId = -1;
		String symName = "";
		// base image name
		imageNameForEdit = "";

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// getInt yields 0 when the key is absent, so the lookup then runs with id 0.
			symptomId = extras.getInt("symp_id");
			symptom =
				ApplicationPeriodTrackerLite.getDatabaseUtilities().getSymptomForID(symptomId);
		}
		String imageName;

		if (symptom != null)
		{
			// extras cannot be null here, since symptom is only set inside the extras branch. The
			// name and hidden flag from the intent override the database values.
			int symHidden = extras.getInt("symp_hidden");
			symName = extras.getString("symp_name");
			symptom.setHidden(symHidden);
			symptom.setName(symName);
			editMode = true;
			imageName = symptom.getImageName();
			// Drops the last character to get the base name, e.g. "symptom03_" becomes
			// "symptom03", which is also a toggle button's id name.
			imageNameForEdit = imageName.substring(0, imageName.length() - 1);
			deleteButton.setVisibility(View.VISIBLE);
		}
		else
		{
			editMode = false;
			symptom = new Symptoms();
			// This is the default image if no image is selected.
			imageNameForEdit = "symptom01";
			deleteButton.setVisibility(View.INVISIBLE);
		}

		// Finds the view id whose resource name equals the base image name; the result is 0 when
		// no such id exists, and lastID then stays -1.
		int resId = getResources().getIdentifier(imageNameForEdit, "id", getPackageName());
		// Make sure it exists before setting accordingly.
		if (resId != 0)
		{
			ToggleButton b = findViewById(resId);
			b.setChecked(true);
			lastID = resId;
		}

		// Enable the save button and change its color depending on whether a name is entered
		EditText editTitle = findViewById(R.id.edittext_enter_symptom);

		editTitle.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				EditText titleText = findViewById(R.id.edittext_enter_symptom);
				boolean isNotEmpty = titleText.getText().length() > 0;

				if (isNotEmpty) {
					findViewById(R.id.button_add_new_symptom_save).setEnabled(true);
					Button saveBtn = findViewById(R.id.button_add_new_symptom_save);
					saveBtn.setTextColor(Color.WHITE);
				} else {
					findViewById(R.id.button_add_new_symptom_save).setEnabled(false);
					Button saveBtn = findViewById(R.id.button_add_new_symptom_save);
					saveBtn.setTextColor(Color.GRAY);
				}
		}

			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start,
										  int before, int count) {
		}
		});

		EditText editTitleText = findViewById(R.id.edittext_enter_symptom);

		// sets the EditText with the name from the edit intent
		editTitleText.setText(symName);

		Switch toggleMood = findViewById(R.id.toggle_show_hid_symptom);
		// default is not hidden
		boolean checked = true;
		// The switch shows visibility: checked means hidden equals 0.
		if (symptom.getHidden() != 0)
		{
			checked = false;
		}
		toggleMood.setChecked(checked);
		toggleMood.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Unchecked maps to hidden 1. The flag is set on the in-memory symptom at once but
				// reaches the database only on save.
				int hid = 0;
				if (!isChecked)
				{
					hid = 1;
				}
				symptom.setHidden(hid);
			}
		});
	}

	@Override
	public void onDestroy()
	{

		super.onDestroy();
	}

	public void backClick(View v)
	{
		// go back to the previous activity and remove current one.
		onBackPressed();
	}

	public void saveClick(View v)
	{
		EditText symptomTitleText = findViewById(R.id.edittext_enter_symptom);
		String name = symptomTitleText.getText().toString();
		// Apostrophes are removed before both the duplicate check and saving, e.g. "Joe's pain"
		// becomes "Joes pain".
		name = name.replaceAll("'", "");

		// A matching name blocks only adding; in edit mode, renaming to an existing name is not
		// checked.
		if(Symptoms.getSymptomIdByName(name) != -1 && !editMode)
		{
			AlertDialog dialog = getDialogNeutral(getString(R.string.error), getString(R.string.activity_add_new_symptom_custom_dialog_symptom_with_the_same), getString(R.string.button_ok), null);
			dialog.show();
		}
		else
		{
			// Empty names are ignored; the save button is enabled from one character, matching
			// this check.
			if(imageNameForEdit.length() > 0 && name.length() > 0)
			{
				symptom.setName(name);
				symptom.setImageName(imageNameForEdit + "_");

				if (!editMode)
				{
					// New symptoms get this default value map; edits keep the one they have.
					symptom.setValueMap("light,medium,heavy");
					db.insertSymptom(symptom);
				}
				else
				{
					db.updateSymptom(symptom);
				}

				// Returns to the previous screen after the database write.
				onBackPressed();
			}
		}
	}

	public void chooseSymptomClick(View v)
	{
		// press off the last one
		ToggleButton b = findViewById(lastID);
		b.setChecked(false);

		// tag holds the base image name, without the trailing underscore
		imageNameForEdit = (String) v.getTag();
		// The tapped button becomes lastID, so the next choice unchecks it.
		int id = v.getId();
		b = findViewById(id);
		b.setChecked(true);
		lastID = id;
	}

	public void deleteClick(View v)
	{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.warning));
			builder.setMessage(
							getString(R.string.activity_hide_show_moods_this_cennot)
									+ this.symptom.getName()
									+ getString(R.string.activity_hide_show_moods_will_be))
					.setCancelable(false)
					.setNegativeButton(
							getString(R.string.button_cancel),
							new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							})
					.setPositiveButton(
							getString(R.string.button_delete),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
									// remove this symptom from all notes that use it, then delete it
									db.deleteCustomSymptomFromNotes(symptomId);
									db.deleteSymptom(symptom);
									// Closes this screen so the deleted symptom cannot be saved
									// again.
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
	}

	@Override
	protected void applySkin()
	{
		skinName = ApplicationPeriodTrackerLite.getSkin();
		// Page background color comes from the current skin through SkinHelper.
		findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));

		setBackgroundById(R.id.layout_add_new_symptom_titlebar);
		setBackgroundById(R.id.button_add_new_symptom_back);
		setBackgroundById(R.id.button_add_new_symptom_save);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Runs on every resume, so a skin changed on another screen shows here on return.
		applySkin();
	}
}
