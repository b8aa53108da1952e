/*
 * Builds a three-segment bar of image buttons whose segments, at indices 0, 1 and 2, serve as the
 * month, year and list choices. createSegments wraps each ImageButton in a padded, centered
 * RelativeLayout and registers that container as the segment, so the lookup helpers at the bottom
 * first fetch the container and then its first child to reach the button. Each highlight and
 * unhighlight pair swaps the icon and the container background for one segment through those
 * helpers, and callers decide which segment is shown as selected.
 */
package com.solberix.tracker.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;
import com.solberix.tracker.widgets.CustomSegmentControl;

public class CalendarSegmentControl extends CustomSegmentControl
{
    public CalendarSegmentControl(Context context) {
        super(context, 3, LayoutParams.WRAP_CONTENT, CommonUtils.convertToPixels(30), CustomSegmentControl.SEGMENT_TYPE.IMAGE_BUTTON);
    }

    /**
     * Both constructors pass the same fixed values upward, so attributes from a layout file do not
     * change the segment count or height.
     */
    public CalendarSegmentControl(Context context, AttributeSet attrs) {
        super(context, 3, LayoutParams.WRAP_CONTENT, CommonUtils.convertToPixels(30), CustomSegmentControl.SEGMENT_TYPE.IMAGE_BUTTON);
    }

    @Override
    protected void createSegments()
    {
        int segmentIndex = 0;
        // This one layout-params object is shared by every button, and all of them take the
        // segmentWidth and segmentHeight set up by the superclass.
        LinearLayout.LayoutParams imageButtonLayoutParam = new LinearLayout.LayoutParams(
                (int)segmentWidth,
                (int)segmentHeight);

        // Calculate the icon padding
        int iconPadding = CommonUtils.convertToPixels(15);
        // Both paddings, converted through CommonUtils.convertToPixels, are applied to the
        // container rather than the button. This makes the container larger than the button, so
        // its background shows around the button's edges.
        int iconTopBottomPadding = CommonUtils.convertToPixels(8);

        for(segmentIndex = 0; segmentIndex < numberOfSegments; segmentIndex++)
        {
            // Create the image button
            ImageButton imageButton = new ImageButton(context);
            imageButton.setLayoutParams(imageButtonLayoutParam);
            // The button and its container carry the same tag and listener. A tap on the button or
            // on the padding around it therefore reaches clickListener with the same segment
            // index.
            imageButton.setTag( segmentIndex );
            imageButton.setClickable( true );
            imageButton.setOnClickListener( clickListener );

            // Create the layout param and add the image button into the container
            RelativeLayout.LayoutParams layoutContainerParams = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layoutContainerParams.addRule( RelativeLayout.CENTER_IN_PARENT );

            // Create the layout container
            RelativeLayout layoutContainer = new RelativeLayout(context);
            // The button must stay the container's first child, because getImageButtonAtIndex
            // reads it back with getChildAt(0).
            layoutContainer.addView( imageButton );
            layoutContainer.setLayoutParams( layoutContainerParams );
            layoutContainer.setTag( segmentIndex );
            layoutContainer.setPadding(iconPadding, iconTopBottomPadding, iconPadding, iconTopBottomPadding);
            layoutContainer.setClickable( true );
            layoutContainer.setOnClickListener( clickListener );

            this.addSegment( segmentIndex, layoutContainer );
        }
    }

    /**
     * Custom methods
     **/
    public void highlightMonthSegment()
    {
        // Highlight the "month" icon
        this.setImageResourceIDForImageButton(0, R.drawable.icon_calendar_transparent_pressed);
        // The button background is the same drawable in both states, so only the icon and the
        // container background mark the selection. The left, center and right drawables match
        // segment positions 0, 1 and 2.
        this.setBackgroundResourceIDForImageButton( 0, SkinHelper.getDrawableResource(context, "btn_past_and_future") );
        this.setBackgroundResourceIDForLayoutContainer( 0, SkinHelper.getDrawableResource(context, "btn_past_and_future_pressed_left") );
    }

    public void unhighlightMonthSegment()
    {
        // Unhighlight the "month" icon
        this.setImageResourceIDForImageButton(0, R.drawable.icon_calendar_transparent);
        this.setBackgroundResourceIDForImageButton( 0, SkinHelper.getDrawableResource(context, "btn_past_and_future") );
        this.setBackgroundResourceIDForLayoutContainer( 0, SkinHelper.getDrawableResource(context, "btn_past_and_future_left") );
    }

    public void highlightYearSegment()
    {
        // Highlight the "year" icon
        this.setImageResourceIDForImageButton(1, R.drawable.yearcalendar_pressed);
        this.setBackgroundResourceIDForImageButton( 1, SkinHelper.getDrawableResource(context, "btn_past_and_future") );
        this.setBackgroundResourceIDForLayoutContainer( 1, SkinHelper.getDrawableResource(context, "calendar_segment_pressed_center") );
    }

    public void unhighlightYearSegment()
    {
        // Unhighlight the "year" icon
        this.setImageResourceIDForImageButton(1, R.drawable.yearcalendar);
        this.setBackgroundResourceIDForImageButton( 1, SkinHelper.getDrawableResource(context, "btn_past_and_future") );
        this.setBackgroundResourceIDForLayoutContainer( 1, SkinHelper.getDrawableResource(context, "calendar_segment_center") );
    }

    public void highlightListSegment()
    {
        // Highlight the "list" icon
        this.setImageResourceIDForImageButton(2, R.drawable.icon_list_transparent_pressed);
        this.setBackgroundResourceIDForImageButton( 2, SkinHelper.getDrawableResource(context, "btn_past_and_future") );
        this.setBackgroundResourceIDForLayoutContainer( 2, SkinHelper.getDrawableResource(context, "btn_past_and_future_pressed_right") );
    }

    public void unhighlightListSegment()
    {
        // Unhighlight the "list" icon
        this.setImageResourceIDForImageButton(2, R.drawable.icon_list_transparent);
        this.setBackgroundResourceIDForImageButton( 2, SkinHelper.getDrawableResource(context, "btn_past_and_future") );
        this.setBackgroundResourceIDForLayoutContainer( 2, SkinHelper.getDrawableResource(context, "btn_past_and_future_right") );
    }

    /**
     * Set and get methods
     **/
    public void setImageResourceIDForImageButton(int segmentIndex, int resourceID)
    {
        ImageButton imageButton = getImageButtonAtIndex(segmentIndex);
        // Each setter does nothing when no container exists at the index, so a call with a bad
        // index is ignored instead of failing.
        if(imageButton != null)
            imageButton.setImageResource(resourceID);
    }

    public void setBackgroundResourceIDForImageButton(int segmentIndex, int resourceID)
    {
        ImageButton imageButton = getImageButtonAtIndex(segmentIndex);
        if(imageButton != null)
            imageButton.setBackgroundResource(resourceID);
    }

    public void setBackgroundResourceIDForLayoutContainer(int segmentIndex, int resourceID)
    {
        RelativeLayout layoutContainer = this.getLayoutContainerAtIndex(segmentIndex);
        if(layoutContainer != null)
            layoutContainer.setBackgroundResource(resourceID);
    }

    private ImageButton getImageButtonAtIndex(int segmentIndex)
    {
        ImageButton imageButton = null;
        // Returns null when there is no container. Otherwise it casts the first child, which
        // createSegments placed there as the ImageButton.
        RelativeLayout layoutContainer = this.getLayoutContainerAtIndex(segmentIndex);
        if(layoutContainer != null)
            imageButton = (ImageButton) layoutContainer.getChildAt(0);

        return imageButton;
    }

    private RelativeLayout getLayoutContainerAtIndex(int segmentIndex)
    {
        // The cast holds for segments built by createSegments, since each of them is a
        // RelativeLayout. A segment of any other view type would throw ClassCastException here.
        RelativeLayout layoutContainer = (RelativeLayout) this.getSegment(segmentIndex);

        return layoutContainer;
    }
}
