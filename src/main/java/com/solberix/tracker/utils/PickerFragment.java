/*
 * Shows a modal number-picker dialog over a caller-supplied list of labels and keeps the chosen
 * index for the caller to read. Call setParameters and setDisplayValues before the dialog is
 * shown, because onCreateDialog uses both. As the wheel turns, the change listener writes the new
 * position into selectedValueIndex. The save button passes the click to the caller's listener,
 * which reads getSelectedValueIndex. Cancel only closes the dialog, and the index keeps the
 * wheel's last position.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.solberix.tracker.R;

import java.lang.ref.WeakReference;

public class PickerFragment extends  DialogFragment{

    /**
     * Held weakly so that a dialog kept by the fragment manager does not keep the activity alive.
     * onCreate also treats a null reference as a sign that setParameters was never called.
     */
    private WeakReference<Activity> parentWeakReference;
    private DialogInterface.OnClickListener onClickListener;
    private String[] displayValues = null;
    /**
     * Sets the wheel's starting position and then follows every scroll. It must lie between 0 and
     * displayValues.length - 1.
     */
    private int selectedValueIndex = 0;


    public void setParameters(Activity parent, DialogInterface.OnClickListener onClickListener){
        parentWeakReference = new WeakReference<Activity>(parent);
        this.onClickListener = onClickListener;
    }

    public void setDisplayValues(String[] displayValues){
        this.displayValues = displayValues;
    }

    public void setSelectedValueIndex(int selectedValueIndex){
        this.selectedValueIndex = selectedValueIndex;
    }

    public int getSelectedValueIndex(){
        return this.selectedValueIndex;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (for example on rotation) without setParameters, the picker has
        // no values to show and no listener to save through, so the restored dialog is closed.
        if (parentWeakReference == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        Activity activity = this.parentWeakReference.get();
        // build view for dialog
        LayoutInflater inflater = (LayoutInflater)activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.custom_picker, null);

        // build dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setView(dialogView);

        // get screen's height and width
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        CustomNumberPicker picker = (CustomNumberPicker)dialogView.findViewById(R.id.numberPicker);
        // The maximum is set before the labels because NumberPicker rejects a label array shorter
        // than its range. Three labels give the range 0..2, an exact match. An empty array would
        // give a maximum of -1, which NumberPicker refuses.
        picker.setMaxValue(this.displayValues.length - 1);
        picker.setMinValue(0);
        picker.setValue(this.selectedValueIndex);
        picker.setDisplayedValues(this.displayValues);
        // Keeps the inner text field from taking focus, so values are chosen by scrolling only and
        // no keyboard opens.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                selectedValueIndex = newVal;
            }
        });

        AlertDialog dialog = alert.create();
        // Save goes to the caller's listener, which should read getSelectedValueIndex to get the
        // choice.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_save), this.onClickListener);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel only dismisses the dialog
            }
        });

        return dialog;
    }
}
