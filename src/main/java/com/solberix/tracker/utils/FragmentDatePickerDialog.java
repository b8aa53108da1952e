/*
 * A platform date picker dialog that copies each date change into the owning DatePickerFragment's
 * picker fields, so that the fragment's getDate reports the latest choice.
 */
package com.solberix.tracker.utils;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

class FragmentDatePickerDialog extends DatePickerDialog {

    final DatePickerFragment fragment;

    FragmentDatePickerDialog(final DatePickerFragment fragment, Context context, OnDateSetListener listener,
                            int year, int month, int day) {

        super(context, listener, year, month, day);

        this.fragment = fragment;

    }



    /**
     * Only the fragment's fields are updated here; the superclass method is not called.
     */
    @Override

    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {

        fragment.pickerYear = year;
        fragment.pickerMonth = month;
        fragment.pickerDay = dayOfMonth;

    }

}
