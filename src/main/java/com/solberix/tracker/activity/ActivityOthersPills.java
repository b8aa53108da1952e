/*
 * Lists the saved pills and opens the pill editor, either empty to add a pill or with a chosen
 * one. Each onResume reapplies the skin and rebuilds the whole list from getAllPills, so changes
 * made in the editor show on return. The rows are generic list items: an add row first, then one
 * row per pill. Each pill row's tag holds its Pill object, which the row's click listener passes
 * to loadEditPage.
 */
package com.solberix.tracker.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;
import com.solberix.tracker.container.Pill;
import com.solberix.tracker.utils.SkinHelper;

import java.util.ArrayList;

public class ActivityOthersPills extends SuperActivity {

    private ArrayList<Pill> pillsList;
    LinearLayout layoutForInflateStatic;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_pills);
        //  This logic will take care of screen notch
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_pills_titlebar), (view, windowInsets) -> {
            view.setPadding(0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top, 0, 0);
            return WindowInsetsCompat.CONSUMED;
        });
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.layout_pills_content), (view, windowInsets) -> {
            view.setPadding(0, 0, 0, windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
            return WindowInsetsCompat.CONSUMED;
        });
        // Starts empty and is cleared and refilled on every iteratePills call.
        pillsList = new ArrayList<Pill>();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    protected void onResume() {
        super.onResume();
        applySkin();
        iteratePills();
    }

    @Override
    protected void applySkin() {
        skinName = ApplicationPeriodTrackerLite.getSkin();
        findViewById(R.id.root).setBackgroundColor(SkinHelper.getPageBackgroundColor(this));
        setBackgroundById(R.id.layout_pills_titlebar);
        setBackgroundById(R.id.button_pills_back);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * Sets RESULT_OK before leaving. The system back action skips this method and so leaves the
     * default result.
     */
    public void backClick(View view) {
        int resultCode = RESULT_OK;
        setResult(resultCode);
        onBackPressed();
    }

    /**
     * A null pill leaves the bundle without "selected_pill", which opens the editor for a new
     * pill. Otherwise the Pill travels as a Parcelable.
     */
    public void loadEditPage(Pill pill) {

        Bundle bundle = new Bundle();
        if (null != pill) {
            bundle.putParcelable("selected_pill", pill);
        }
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(this, ActivityEditPill.class);
        startActivity(intent);
    }

    public void onBackPressed() {
        super.onBackPressed();

    }

    /**
     * Empties the container and builds a fresh vertical layout, so repeated calls do not stack
     * rows. A separator follows the add row and each pill row. With two pills the order is add,
     * line, pill one, line, pill two.
     */
    private void iteratePills() {
        layoutForInflateStatic = (LinearLayout) findViewById(R.id.layout_for_inflate_static);
        LayoutInflater inflater = getLayoutInflater();

        LinearLayout layout;

        layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.removeAllViews();
        layoutForInflateStatic.removeAllViews();
        layoutForInflateStatic.addView(layout);
        /**
         * The add pill option button, which opens the edit page with no pill selected.
         */
        View addPillButton = inflater.inflate(R.layout.list_item_generic, null, true);
        addPillButton.setTag("add_edit_pills");
        addPillButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadEditPage(null);
            }
        });
        ((TextView) addPillButton.findViewById(R.id.textview_generic_name)).setText(getString(R.string.title_activity_activity_add_pill));
        ((TextView) addPillButton.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
        layout.addView(addPillButton);
        /**
         * Populate the pill list with the available list from the database
         */
        pillsList.clear();
        pillsList.addAll(ApplicationPeriodTrackerLite.getDatabaseUtilities().getAllPills());
        // With no pills only the add row is shown, without any separator.
        if (pillsList.size() > 0) {
            View separatorLine = inflater.inflate(R.layout.separator_line_lightgray, null, true);
            layout.addView(separatorLine);
            for (Pill pill : pillsList) {
                View addLine = inflater.inflate(R.layout.list_item_generic, null, true);
                // The shared listener reads the clicked row's Pill back from this tag.
                addLine.setTag(pill);
                addLine.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Pill selectedPill = (Pill) v.getTag();
                        loadEditPage(selectedPill);
                    }
                });
                separatorLine = inflater.inflate(R.layout.separator_line_lightgray, null, true);
                ((TextView) addLine.findViewById(R.id.textview_generic_name)).setText(pill.name);
                ((TextView) addLine.findViewById(R.id.textview_generic_name)).setTypeface(null, Typeface.NORMAL);
                layout.addView(addLine);
                layout.addView(separatorLine);
            }
            // separatorLine holds the last line added, so this drops the line after the final
            // pill.
            layout.removeView(separatorLine);
        }
    }
}
