/*
 * Builds a horizontal row of equal-width buttons, either text or image, that acts as a segmented
 * selector. Each constructor stores its settings through initializeProperties and then calls
 * createSegments, which subclasses may override. Every segment carries its index as a tag, and one
 * shared click listener turns a tap into selectSegmentIndex plus a callback to the registered
 * listener. Selection is only recorded as an index, and callers style segments through
 * setTextLabel and setSegmentBackground.
 */
package com.solberix.tracker.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.solberix.tracker.utils.CommonUtils;

public class CustomSegmentControl extends LinearLayout{

    protected int numberOfSegments ;
    protected Context context;

    protected int segmentWidth;
    protected int segmentHeight;

    private SEGMENT_TYPE type ;
    public enum SEGMENT_TYPE{
        IMAGE_BUTTON,
        TEXT_BUTTON
    }

    private int selectedSegmentIndex ;
    private CustomSegmentControlListener listener ;

    /**
     * The tag set in createSegments is an Integer, so toString and then parseInt recover the
     * index. The index is stored before the callback runs, so the listener can read it through
     * getSelectedSegmentIndex.
     */
    protected final OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int index = Integer.parseInt(view.getTag().toString());
            selectSegmentIndex(index);
            if(listener != null){
                listener.onSegmentSelected(index);
            }
        }
    };

    public CustomSegmentControl(Context context) {
        super(context);
        // A control built from a context alone, or from XML attributes, falls back to two text
        // segments with zero width and height.
        initializeDefaultLayout(context);
        createSegments();
    }

    public CustomSegmentControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initializeDefaultLayout(context);
        createSegments();
    }

    public CustomSegmentControl(Context context, int numberOfSegments, int segmentWidth, int segmentHeight, SEGMENT_TYPE type) {
        super(context);
        initializeProperties(context, type, numberOfSegments, segmentWidth, segmentHeight);
        createSegments();
    }

    private void initializeDefaultLayout(Context context){
        initializeProperties(context, SEGMENT_TYPE.TEXT_BUTTON, 2, 0, 0);
    }

    private void initializeProperties(Context context, SEGMENT_TYPE type,
                                      int numberOfSegments, int segmentWidth, int segmentHeight){
        setClickable(false);
        setOrientation(HORIZONTAL);

        this.context = context;
        this.type = type ;
        this.numberOfSegments = numberOfSegments ;
        this.segmentWidth = segmentWidth ;
        this.segmentHeight = segmentHeight ;
    }

    //can be overridden by child classes to design the segment as per their will
    protected void createSegments(){

        final int padding = CommonUtils.convertToPixels(1);

        // One LayoutParams with zero width and weight 1 is shared by every segment, so the row
        // width is split evenly; with three segments, each gets a third.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;

        // Segments are added in index order, so each child's position matches its tag.
        for(int i = 0; i < numberOfSegments; i++){
            if(type == SEGMENT_TYPE.IMAGE_BUTTON) {
                ImageButton button = new ImageButton(context);
                button.setLayoutParams(params);
                button.setTag(i);
                button.setClickable(true);
                button.setOnClickListener(clickListener);
                addSegment(i, button);
            } else {
                Button button = new Button(context);
                button.setLayoutParams(params);
                button.setAllCaps(false);
                button.setPadding(padding, padding, padding, padding);
                button.setTag(i);
                button.setClickable(true);
                button.setOnClickListener(clickListener);
                button.setText("sample");
                button.setTextColor(Color.BLACK);
                button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                addSegment(i, button);
            }
        }

    }

    protected void addSegment(int position, View segment){
        addView(segment, position);
    }

    public void selectSegmentIndex(int segmentIndex){
        // This only records the index, which is 0 before any tap. It does not check the range or
        // notify the listener.
        selectedSegmentIndex = segmentIndex ;
    }

    public int getSelectedSegmentIndex(){
        return selectedSegmentIndex ;
    }

    public View getSegment(int position){
        // Returns null for a position outside the child range, and the setters below then change
        // nothing.
        return getChildAt(position);
    }

    public int getNumberOfSegments(){
        return numberOfSegments;
    }

    public void setListener(CustomSegmentControlListener listener){
        this.listener = listener;
    }

    public void setTextLabel(int position, String text){
        View view = getSegment(position);
        if(view != null){
            // This is only valid for TEXT_BUTTON segments: an ImageButton is not a Button, so the
            // cast would throw.
            Button button = (Button) view;
            button.setText(text);
        }
    }

    public void setSegmentBackground(int position, Drawable drawable){
        View view = getSegment(position);
        if(view != null){
            view.setBackground(drawable);
        }
    }

    public interface CustomSegmentControlListener{
        void onSegmentSelected(int index);
    }
}
