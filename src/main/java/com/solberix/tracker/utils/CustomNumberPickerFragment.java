/*
 * Shows a dialog with a wheel picker over a list of strings and tracks which index is chosen. The
 * caller sets the listener, values, starting index and wrapping before the dialog is shown.
 * onCreateDialog builds an AlertDialog around the custom_picker layout, the wheel writes each
 * change into selectedValueIndex, and the Save button calls the caller's listener, which reads the
 * choice through getSelectedValueIndex. Values, index and wrapping go into the instance state
 * bundle and are read back in onCreateDialog when no values were set.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import androidx.fragment.app.DialogFragment;

import com.solberix.tracker.R;

import java.lang.ref.WeakReference;

public class CustomNumberPickerFragment extends DialogFragment{

    private DialogInterface.OnClickListener onClickListener;
    private String[] displayValues = null;
    private int selectedValueIndex = 0;
    private boolean shouldWrap = true;
    /**
     * Held weakly so the fragment does not keep a finished activity alive; onCreateDialog falls
     * back to getActivity when the reference has been cleared.
     */
    private WeakReference<Activity> parentWeakReference;

    private static final String KEY_DISPLAY_VALUES = "displayValues";
    private static final String KEY_SELECTED_VALUE_INDEX = "selectedValueIndex";
    private static final String KEY_SHOULD_WRAP = "shouldWrap";

    /**
     * Must be called before the dialog is shown, because onCreate dismisses a fragment that has no
     * listener.
     */
    public void setParameters(Activity parent, DialogInterface.OnClickListener onClickListener) {
        this.parentWeakReference = new WeakReference<Activity>(parent);
        this.onClickListener = onClickListener;
    }

    public void setDisplayValues(String[] displayValues) {
        this.displayValues = displayValues;
    }

    /**
     * The index should lie within 0 to displayValues.length - 1; the picker pulls an out-of-range
     * value back into that range.
     */
    public void setSelectedValueIndex(int selectedIndex) {
        this.selectedValueIndex = selectedIndex;
    }

    public int getSelectedValueIndex() {
        return this.selectedValueIndex;
    }

    public void setWrapSelectorWheel(boolean shouldWrap) {
        this.shouldWrap = shouldWrap;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArray(KEY_DISPLAY_VALUES, this.displayValues);
        outState.putInt(KEY_SELECTED_VALUE_INDEX, this.selectedValueIndex);
        outState.putBoolean(KEY_SHOULD_WRAP, this.shouldWrap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (for example on rotation) without setParameters, the picker has
        // no listener to save through, so the restored dialog is closed.
        if (onClickListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Activity parent = parentWeakReference != null ? parentWeakReference.get() : null;
        if (parent == null) {
            parent = getActivity();
        }
        // Values set on this instance take precedence, and the bundle is read only when none were
        // set.
        if (savedInstanceState != null && this.displayValues == null) {
            this.displayValues = savedInstanceState.getStringArray(KEY_DISPLAY_VALUES);
            this.selectedValueIndex = savedInstanceState.getInt(KEY_SELECTED_VALUE_INDEX, 0);
            this.shouldWrap = savedInstanceState.getBoolean(KEY_SHOULD_WRAP, true);
        }

        LayoutInflater inflater = (LayoutInflater)
                parent.getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.custom_picker, null);

        AlertDialog.Builder mDialogBuilder = new AlertDialog.Builder(parent);

        mDialogBuilder.setView(view);
        final AlertDialog dialog = mDialogBuilder.create();

        final String positiveButtonText = this.getString(R.string.button_save);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveButtonText, onClickListener);
        final String negativeButtonText = this.getString(R.string.button_cancel);
        // Cancel needs no action because the button closes the dialog by itself, but
        // selectedValueIndex keeps any wheel changes, so callers should read it only from the Save
        // listener.
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeButtonText,
                new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        CustomNumberPicker pickerView = (CustomNumberPicker) view.findViewById(R.id.numberPicker);

        // displayValues needs at least one entry, and with five values the range is 0 to 4. The
        // range is set before setValue so that the index is not forced into the picker's default
        // range.
        pickerView.setMaxValue(this.displayValues.length - 1);
        pickerView.setMinValue(0);
        pickerView.setValue(this.selectedValueIndex);

        pickerView.setWrapSelectorWheel(this.shouldWrap);

        pickerView.setDisplayedValues(this.displayValues);
        // Blocking descendant focus stops the picker's text field from taking focus and opening
        // the keyboard, so the user chooses by scrolling.
        pickerView.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        pickerView.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                // Updating the field on each change is what lets the Save listener read the final
                // index.
                selectedValueIndex = newValue;
            }
        });

        pickerView.setBackgroundColor(Color.parseColor("#dadada"));
        return dialog;
    }
}
