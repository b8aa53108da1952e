/*
 * Shows a date picker dialog whose chosen date the caller reads back through getDate. Before the
 * dialog is shown, the caller sets the listeners and, if wanted, a start date, a title and a
 * yyyymmdd range. onCreateDialog seeds the picker from yyyymmdd. The picker's change listener
 * keeps the pickerYear, pickerMonth and pickerDay fields current, so the save listener can call
 * getDate.
 */
package com.solberix.tracker.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.solberix.tracker.R;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment {

    /**
     * Initial date as a yyyymmdd string; it must parse with Integer.parseInt in onCreateDialog,
     * and a null value falls back to today.
     */
    private String yyyymmdd = String.valueOf(CommonUtils.getTodayYyyyMmDd());

    private DialogInterface.OnClickListener saveListener;

    private DialogInterface.OnClickListener cancelListener;
    
    private int startYYYYMMDD;
    private int endYYYYMMDD;
    private String title;
    private Context context;

    /**
     * Must be called before the dialog is created: the context is used to inflate and build the
     * dialog, and the listeners go directly onto the save and cancel buttons.
     */
    public void setListeners(Context context, DialogInterface.OnClickListener saveListener, DialogInterface.OnClickListener cancelListener){
    	this.context = context;
        this.saveListener = saveListener;
        this.cancelListener = cancelListener;
    }
    
  public void setRange(int startYYYYMMDD, int endYYYYMMDD) {
    	this.startYYYYMMDD = startYYYYMMDD;
    	this.endYYYYMMDD = endYYYYMMDD;
    }
  
  public void setYYYYMMDD(String dateStr) {
	  yyyymmdd = dateStr;
  }
  
  public void changeTitle(String titleStr) {
	  title = titleStr;
  }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (for example on rotation) without setListeners, the picker has
        // no listener to save through, so the restored dialog is closed.
        if (saveListener == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override

    public Dialog onCreateDialog(Bundle savedInstanceState) {

        if(context == null)
            context = getActivity();
        if(yyyymmdd == null)
            yyyymmdd = String.valueOf(CommonUtils.getTodayYyyyMmDd());

          // Calendar.MONTH is zero-based, which matches what DatePicker.init expects.
          Calendar calendar = CalendarViewUtils.getCalendarFromYyyymmdd(Integer.parseInt(yyyymmdd));

        pickerDay = calendar.get(Calendar.DAY_OF_MONTH);
        pickerMonth = calendar.get(Calendar.MONTH);
        pickerYear = calendar.get(Calendar.YEAR);
        
        LayoutInflater inflater = LayoutInflater.from(context);
        final View container = inflater.inflate(R.layout.dialog_date, null);

        AlertDialog dialog = new AlertDialog.Builder(context)
        .setView(container)
        .setTitle(title)
        .setPositiveButton(R.string.button_save, saveListener)
        .setNegativeButton(R.string.button_cancel, cancelListener)
        .create();

        DatePicker picker = container.findViewById(R.id.id_dialog_date_picker);
        
        picker.init(pickerYear, pickerMonth, pickerDay, dateChangedListener);
        // A range set through setRange bounds the dates that can be picked; 0 leaves that end open.
        if (startYYYYMMDD > 0)
            picker.setMinDate(CalendarViewUtils.getCalendarFromYyyymmdd(startYYYYMMDD).getTimeInMillis());
        if (endYYYYMMDD > 0)
            picker.setMaxDate(CalendarViewUtils.getCalendarFromYyyymmdd(endYYYYMMDD).getTimeInMillis());

        return dialog;

    }


    private final DatePicker.OnDateChangedListener dateChangedListener = new DatePicker.OnDateChangedListener() {
        @Override
        public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth) {

            pickerYear = year;
            pickerMonth = month;
            pickerDay = dayOfMonth;

        }

    };

    /**
     * Package-private so FragmentDatePickerDialog can write them as well; they are set in
     * onCreateDialog and again on every picker change.
     */
    int pickerYear, pickerMonth, pickerDay;

    /**
     * Formats the last picked date as yyyymmdd, adding 1 to the zero-based month, so month index 0
     * becomes 01. %4d pads a short year with spaces, not zeros.
     */
    public String getDate(){

        return String.format(Locale.getDefault(), "%4d%02d%02d", pickerYear, pickerMonth + 1, pickerDay);

    }

}
