/*
 * Resolves theme colors and drawables for the skin the application currently reports.
 * getSelectedThemeSkinColor tests the skin string for fixed theme tokens in order, the first match
 * wins, and black is the fallback. The other helpers append a resource name to the skin prefix and
 * look the result up by name at runtime. A name that matches no resource gives identifier 0:
 * getColor then returns white, getDrawable returns null, and the ID-returning methods pass the 0
 * on to the caller.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.solberix.tracker.ApplicationPeriodTrackerLite;
import com.solberix.tracker.R;

public class SkinHelper
{
    public static int getSelectedThemeSkinColor()
    {
        // Matching uses contains rather than equality, so the order of the checks below decides
        // the result if a skin string held more than one token.
        String s = ApplicationPeriodTrackerLite.getSkin();

        if (s.contains("theme_natureg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_natureg_toggle_titlebar_textcolor);
        else if (s.contains("theme_girlyg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_girlyg_toggle_titlebar_textcolor);
        else if (s.contains("theme_beachyg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_beachyg_toggle_titlebar_textcolor);
        else if (s.contains("theme_retrog_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_retrog_toggle_titlebar_textcolor);
        else if (s.contains("theme_glamg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_glamg_toggle_titlebar_textcolor);
        else if (s.contains("theme_glowg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_glowg_toggle_titlebar_textcolor);
        else if (s.contains("theme_holidayg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_holidayg_toggle_titlebar_textcolor);
        else if (s.contains("theme_luxg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_luxg_toggle_titlebar_textcolor);
        else if (s.contains("theme_outdoorsyg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_outdoorsyg_toggle_titlebar_textcolor);
        else if (s.contains("theme_partyg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_partyg_toggle_titlebar_textcolor);
        else if (s.contains("theme_stageg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_stageg_toggle_titlebar_textcolor);
        else if (s.contains("theme_fantasyg_"))
            return CommonUtils.getCommonContext().getResources().getColor(R.color.theme_fantasyg_toggle_titlebar_textcolor);
        else
            return Color.BLACK;
    }

    // convenience helper to get common page colours.
    public static int getPageBackgroundColor(Context context)
    {
        // For a skin value of "theme_natureg_", this looks up the color resource named
        // "theme_natureg_page_bg".
        return getColor(context, "page_bg");
    }

    public static int getBorderColor(Context context)
    {
        return getColor(context, "calendar_border2");
    }

    public static int getNavBarColor(Context context)
    {
        // Despite the method name, this returns a drawable resource ID, not a color value, and
        // gives 0 when the skinned drawable does not exist.
        return getDrawableResource(context, "top_color_green");
    }

    public static int getColor(Context context, String name)
    {
        String skinnedName = ApplicationPeriodTrackerLite.getSkin();
        skinnedName = skinnedName + name;

        // getIdentifier returns 0 when no resource of that name and type exists in this package,
        // which is the case tested next.
        int resole = context.getResources().getIdentifier(skinnedName, "color", context.getPackageName());

        if (resole != 0)
            return context.getResources().getColor(resole);
        else
            return Color.WHITE;
    }

    public static int getColorResourceID(Context context, String name)
    {
        String skinnedName = ApplicationPeriodTrackerLite.getSkin();
        skinnedName = skinnedName + name;
        // The raw identifier is returned without a check, so callers must handle 0 for a missing
        // skinned color.
        return context.getResources().getIdentifier(skinnedName, "color", context.getPackageName());
    }

    public static Drawable getDrawable(Context context, String name)
    {
        String skinnedName = ApplicationPeriodTrackerLite.getSkin();
        skinnedName = skinnedName + name;
        int x = context.getResources().getIdentifier(skinnedName, "drawable", context.getPackageName());

        if (x != 0 )
        {
            Drawable d = null;
            // A null theme is passed, so the drawable is resolved without theme attributes.
            d = ResourcesCompat.getDrawable(context.getResources(), x, null);
            return d;
        }
        else
        {
            return null;
        }
    }

    public static int getDrawableResource(Context context, String name)
    {
        String skinnedName = ApplicationPeriodTrackerLite.getSkin();
        skinnedName = skinnedName + name;

        // A 0 result means no drawable exists for this skin and name.
        return context.getResources().getIdentifier(skinnedName, "drawable", context.getPackageName());

    }
}
