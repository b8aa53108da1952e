/*
 * Shows a 12-hour TimePickerDialog preset from an hour, a minute and an AM/PM flag, and reports
 * the chosen time to a Handler. Callers call setParameters and setTime before showing it. When the
 * "save_time" message arrives, they read getHour and getMinute, which hold 24-hour values.
 */
package com.solberix.tracker.utils;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

public class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
    private int hour;
    private int minute;
    private int ampm;
    private Context context;
    private Handler handler;
    private TimePickerDialog.OnTimeSetListener listener;

    public void setParameters(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    public void setTime(int hour, int minute, int ampm) {
        this.hour = hour;
        this.minute = minute;
        this.ampm = ampm;

        Log.d("onCreateDialog", "ampm->" + ampm);
        // An ampm of 1 means PM: 3 becomes 15 and 12 stays 12. Otherwise 12 AM becomes 0, giving
        // the 24-hour hour that the dialog expects.
        if (ampm == 1) {
            if (hour < 12)
                this.hour = hour + 12;
        }
        else
        {
            if (hour == 12)
                this.hour = 0;
        }
        Log.d("onCreateDialog", "hour->" + this.hour);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the system (for example on rotation) without setParameters, the picker has
        // no handler to report the chosen time to, so the restored dialog is closed.
        if (handler == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Falls back to the host activity when setParameters was not called; when listener is
        // non-null, a dialog reporting to it is returned instead of one reporting to this
        // fragment.
        if (context == null)
            context = getActivity();
        // Create a new instance of TimePickerDialog and return it
        final TimePickerDialog dialog = new TimePickerDialog(context, this, hour, minute, false);
        if (listener != null) {
            return new TimePickerDialog(context, listener, hour, minute, false);
        }
        return dialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int did_hour, int did_minute) {
        Log.d("onTimeSet", "picker event");

        hour = did_hour;
        minute = did_minute;
        // The picker reports 24-hour values, so the AM/PM flag is reset to 0 and the hour alone
        // says which half of the day it is.
        ampm = 0;

        Log.d("onClick", "save");
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.obj = "save_time";
            handler.sendMessage(msg);
        }
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public int getAMPM() {
        return ampm;
    }
}
