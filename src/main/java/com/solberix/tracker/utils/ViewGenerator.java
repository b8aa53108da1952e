/*
 * Inflates layout resources into detached views, either through an Activity's inflater with a tag
 * attached or through a Context's inflater service.
 */
package com.solberix.tracker.utils;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

public class ViewGenerator {

    public static View generateRowViewWithTag(final Activity activity, int res, Object tag) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // With a null parent the attachToRoot flag has no effect: the layout's root view comes
        // back unattached, and its XML layout parameters are not generated.
        View row = inflater.inflate(res, null, true);
        row.setTag(tag);
        return row;
    }

    public static View inflateView(Context context, int layoutResourceId) {
        LayoutInflater layoutInflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return layoutInflater.inflate(layoutResourceId, null, true);
    }
}
