/*
 * Draws a rounded speech bubble behind a single inflated TextView, with a triangular arrow rising
 * from the top edge near the right corner. setParameters drives the work: it styles the text,
 * stores the colour and corner radius, measures the text to size the view, computes every outline
 * coordinate into fields, then invalidates. onMeasure reports the stored size, onLayout places the
 * TextView inside the body below the arrow, and onDraw traces the outline from the fields. The
 * size and coordinates are computed only in setParameters, so until it runs the view measures zero
 * wide.
 */
package com.dravatec;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

public class CHABubbleView extends RelativeLayout {

    //Bubble Variables
    private final float BUBBLE_XORIGIN = 0;
    /**
     * Arrow height in pixels. It is also the y where the bubble body starts, so the text and the
     * top arcs are pushed down by it.
     */
    private final float ARROW_HEIGHT = 15 * CommonUtils.getDensity();
    private final float ARROW_WIDTH = 15 * CommonUtils.getDensity();
    /**
     * Length of top edge kept between the arrow's right base and the start of the top-right arc,
     * which fixes the arrow's distance from the right side.
     */
    private final float LINE_AFTER_ARROW_WIDTH = 10 * CommonUtils.getDensity();
    private final int TEXTVIEW_MARGIN = (int) (5 * CommonUtils.getDensity());
    /**
     * Not final because setBackgroundParameters replaces it with a caller-given radius.
     */
    private float arcRADIUS = 10 * CommonUtils.getDensity();
    LayoutInflater inflater;
    private int backgroundColor;
    private TextView messageTextView;
    private Paint paint;
    private Path fillPath;
    private RectF arcTopLeft, arcBottomLeft, arcTopRight, arcBottomRight;
    private float bubbleFirstTopLineStartX;
    private float bubbleFirstTopLineStopX;
    private float bubbleSecondTopLineStartX;
    private float bubbleSecondTopLineStopX;
    private float bubbleTopLineY;
    private float bubbleYOrigin;
    private float arcLeftStartX;
    private float arcLeftStopX;
    private float arcLeftStartY;
    private float arcLeftStopY;
    private float arcRightStartX;
    private float arcRightStopX;
    private float arcRightStartY;
    private float arcRightStopY;
    private float bubbleBottomLineStartX;
    private float bubbleBottomLineStopX;
    private float bubbleBottomLineY;
    private float viewWidth;
    private float viewHeight;

    public CHABubbleView(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        init();
    }

    public CHABubbleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Positions only the TextView, directly rather than through RelativeLayout rules: inset by the
     * margin on the left and by the margin plus the arrow height on top, so the text sits in the
     * body under the arrow.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (changed)
            messageTextView.layout(TEXTVIEW_MARGIN, (int) (TEXTVIEW_MARGIN + ARROW_HEIGHT), r - l, b - t);
    }

    public void setMessageTextViewParameters(String text, String textColor, float textSize) {
        messageTextView.setText(text);
        // Color.parseColor throws IllegalArgumentException for a colour string it does not
        // recognise.
        messageTextView.setTextColor(Color.parseColor(textColor));
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        messageTextView.setBackgroundColor(Color.TRANSPARENT);
        messageTextView.invalidate();
    }

    public void setBackgroundParameters(float radius, String color) {
        backgroundColor = Color.parseColor(color);
        // The radius is given in dp and stored in pixels, so it scales the same way as the other
        // dimensions.
        arcRADIUS = radius * CommonUtils.getDensity();
    }

    /**
     * Order matters: the text must be set before computeViewDimensions measures it, and the radius
     * before generateCoordinates builds the corner arcs from it.
     */
    public void setParameters(float radius, String bgColor, String text, String textColor, float textSize) {
        setMessageTextViewParameters(text, textColor, textSize);
        setBackgroundParameters(radius, bgColor);
        computeViewDimensions();
        generateCoordinates();
        invalidate();
    }

    private void init() {
        backgroundColor = Color.LTGRAY;
        paint = new Paint();
        fillPath = new Path();
        arcTopLeft = new RectF();
        arcBottomLeft = new RectF();
        arcTopRight = new RectF();
        arcBottomRight = new RectF();
        setWillNotDraw(false);// required so that onDraw is called

        // Attaching to this adds the inflated children to this layout, and findViewById searches
        // that returned root for the message view.
        View barView = inflater.inflate(R.layout.layout_cha_bubble_view, this, true);
        messageTextView = barView.findViewById(R.id.textview_cha_message);
    }

    private void computeViewDimensions() {
        // Unbounded measurement gives the text its natural width; if that exceeds the device width
        // it is cut to the device width minus eight margins, e.g. 1080 − 8·15 = 960 at density 3.
        messageTextView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int messHeight = messageTextView.getMeasuredHeight();
        int messWidth = messageTextView.getMeasuredWidth();

        if (messWidth > CommonUtils.getDeviceWidth())
            messWidth = CommonUtils.getDeviceWidth() - 8 * TEXTVIEW_MARGIN;

        // Worked at density 2 with a 200×40 text: margin 10, arrow 30, so height 40+30+20 = 90 and
        // width 200+20 = 220.
        viewHeight = messHeight + ARROW_HEIGHT + 2 * TEXTVIEW_MARGIN;
        viewWidth = messWidth + 2 * TEXTVIEW_MARGIN;
    }

    private void generateCoordinates() {
        bubbleYOrigin = ARROW_HEIGHT;

        // Each corner arc lives in a 2r square touching that corner of the body; the top squares
        // start at the arrow height, the bottom squares end at viewHeight.
        arcTopLeft.set(BUBBLE_XORIGIN, bubbleYOrigin, BUBBLE_XORIGIN + 2 * arcRADIUS, bubbleYOrigin + 2 * arcRADIUS);

        arcBottomLeft.set(BUBBLE_XORIGIN, viewHeight - 2 * arcRADIUS, BUBBLE_XORIGIN + 2 * arcRADIUS, viewHeight);

        arcTopRight.set(viewWidth - 2 * arcRADIUS, bubbleYOrigin, viewWidth, bubbleYOrigin + 2 * arcRADIUS);

        arcBottomRight.set(viewWidth - 2 * arcRADIUS, viewHeight - 2 * arcRADIUS, viewWidth, viewHeight);

        bubbleFirstTopLineStartX = arcRADIUS;
        bubbleFirstTopLineStopX = viewWidth - LINE_AFTER_ARROW_WIDTH - ARROW_WIDTH - arcRADIUS;

        bubbleTopLineY = bubbleYOrigin;

        bubbleSecondTopLineStartX = bubbleFirstTopLineStopX + ARROW_WIDTH;
        bubbleSecondTopLineStopX = bubbleSecondTopLineStartX + LINE_AFTER_ARROW_WIDTH;

        bubbleBottomLineStartX = BUBBLE_XORIGIN + arcRADIUS;
        bubbleBottomLineStopX = viewWidth - arcRADIUS;
        bubbleBottomLineY = viewHeight;

        //Arrow
        arcLeftStartX = bubbleFirstTopLineStopX;
        // The arrow's two sides go from the left base up to the tip at y 0 and back down to the
        // right base on the body's top edge.
        arcLeftStartY = bubbleYOrigin;
        arcLeftStopX = bubbleFirstTopLineStopX + ARROW_WIDTH / 2;
        arcLeftStopY = 0;

        arcRightStartX = bubbleFirstTopLineStopX + ARROW_WIDTH / 2;
        arcRightStartY = 0;
        arcRightStopX = bubbleFirstTopLineStopX + ARROW_WIDTH;
        arcRightStopY = bubbleYOrigin;
    }

    /**
     * The size comes only from the computed fields, with another ARROW_HEIGHT added to viewHeight,
     * not from the parent's constraints.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) viewWidth;
        int height = (int) (viewHeight + ARROW_HEIGHT);

        int MaxWidthMode = MeasureSpec.getSize(widthMeasureSpec);
        int MaxHeightMode = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(backgroundColor);
        paint.setStrokeWidth(1);

        //Pentagonal Message-ADS
        fillPath.reset();
        // The outline runs clockwise: top edge, up to the arrow tip and down, on to the top-right
        // arc, then each side and corner in turn. arcTo adds a straight line to each arc's start
        // point, and the angles begin at 270 (top) and advance by 90.
        fillPath.moveTo(bubbleFirstTopLineStartX, bubbleTopLineY);//Top
        fillPath.lineTo(bubbleFirstTopLineStopX, bubbleTopLineY);//Top
        fillPath.lineTo(arcLeftStopX, arcLeftStopY);//Arrow-Left
        fillPath.lineTo(arcRightStopX, arcRightStopY);//Arrow-Right
        fillPath.lineTo(bubbleSecondTopLineStopX, bubbleTopLineY);//Top
        fillPath.arcTo(arcTopRight, 270, 90);//Right-Top
        fillPath.lineTo(viewWidth, viewHeight - arcRADIUS);//Right-Line
        fillPath.arcTo(arcBottomRight, 0, 90);//Right-Bottom
        fillPath.lineTo(bubbleBottomLineStopX, bubbleBottomLineY);//Bottom
        fillPath.arcTo(arcBottomLeft, 90, 90);//Left-Bottom
        fillPath.lineTo(BUBBLE_XORIGIN, bubbleTopLineY + arcRADIUS);//Left-Line
        fillPath.arcTo(arcTopLeft, 180, 90);//Top-Left
        fillPath.close();

        fillPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(fillPath, paint);
    }
}
