/*
 * Lets the user act on one stored pregnancy, keyed by an int date in yyyymmdd form that arrives as
 * an intent extra. onCreate looks up that day's notes and hides the delivery-info rows once the
 * delivery status is 1. It also hides the delete row when the app mode is 2. A tapped row either
 * opens the delivery screen for a result or asks for confirmation and removes the pregnancy. An OK
 * result from the delivery screen closes this screen as well.
 */
package com.solberix.tracker.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Ptnotes2;
import com.solberix.tracker.engines.PregnancyModeManager;

public class ActivityEditPregnancy extends SuperActivity{
    /**
     * Request code that ties the delivery screen's result back to onActivityResult.
     */
    private final int PREGNANCY_DELIVERED_CODE = 4701;
    /**
     * Set only from the launching intent and shared by the lookup, the delivery screen extra and
     * the delete call.
     */
    private int pregnancyYyyymmdd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_pregnancy);
        // pad the title bar below the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_edit_pregnancy_titlebar),
                (view, insets) -> {
                    view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
                    return WindowInsetsCompat.CONSUMED;
                });

		showLogs = true;

        Bundle extras = getIntent().getExtras();
        // Without extras the date stays at its default of 0, and the notes lookup below runs with
        // that value.
        if (extras != null) {
            pregnancyYyyymmdd = extras.getInt("pregnancy_yyyymmdd");
            displayLogs(pregnancyYyyymmdd + "");
        }

        Ptnotes2 notes = Ptnotes2.getNotesForDay(pregnancyYyyymmdd);
        // Each link in the chain is null-checked, so a day with no notes or no pregnancy info
        // keeps the info rows visible.
        if (notes != null &&
                notes.getPregnancyInfo() != null &&
                notes.getPregnancyInfo().getDeliveryStatus() == 1){
            findViewById(R.id.layout_pregnancy_info_row).setVisibility(View.GONE);
            findViewById(R.id.include_pregnancy_info).setVisibility(View.GONE);
        }else{
            findViewById(R.id.layout_pregnancy_info_row).setVisibility(View.VISIBLE);
            findViewById(R.id.include_pregnancy_info).setVisibility(View.VISIBLE);
        }

        // Runs after the delivery check, so in mode 2 the info include is hidden whatever the
        // delivery status, while the info row keeps the visibility chosen above.
        if (ApplicationPeriodTrackerLite.getAppMode() == 2){
            findViewById(R.id.layout_delete_row).setVisibility(View.GONE);
            findViewById(R.id.include_pregnancy_info).setVisibility(View.GONE);
        }else{
            findViewById(R.id.layout_delete_row).setVisibility(View.VISIBLE);
        }
	}

    
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected void applySkin() {
		skinName = ApplicationPeriodTrackerLite.getSkin();
        setBackgroundById(R.id.button_edit_pregnancy_back);
        setBackgroundById(R.id.layout_edit_pregnancy_titlebar);
	}

	@Override
	protected void onResume() {
		super.onResume();
	    applySkin();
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK closes this screen; a cancelled delivery screen returns the user here.
        if (requestCode == PREGNANCY_DELIVERED_CODE && resultCode == RESULT_OK){
            finish();
        }
    }

    //buttons
	public void backClick(View view) {
        this.finish();
	}

    public void onClickLayout(View view) {
        // The view's tag must be numeric text or parsing throws; tag 1 opens the delivery screen
        // and every other number leads to the delete dialog.
        int row = Integer.valueOf(view.getTag().toString());

        if (row != 1) {
            deletePregnancy();
        }else{
            loadPregnancyInfo();
        }
    }

    private void loadPregnancyInfo(){
        Intent intent = new Intent(ActivityEditPregnancy.this, ActivityPregnancyDelivered.class);
        intent.putExtra("delivery_date", pregnancyYyyymmdd);
        startActivityForResult( intent, PREGNANCY_DELIVERED_CODE);
    }

    private void deletePregnancy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.pregnancy_delete_message));
        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Removal happens only on the positive button; the cancel button has no listener
                // and just dismisses the dialog.
                PregnancyModeManager.removePregnancyDate(pregnancyYyyymmdd);
                finish();
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);

        builder.create().show();
    }

}
