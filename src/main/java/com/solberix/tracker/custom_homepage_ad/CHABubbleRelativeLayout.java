/*
 * Draws a rounded speech bubble with a small triangular arrow on its top edge, behind one inflated
 * message TextView. setParameters is the entry point: it sets the text and colours, measures the
 * TextView, derives the view size and every path coordinate, then invalidates. onMeasure and
 * onDraw only read those cached values, so the view measures 0x0 until setParameters has run.
 * onLayout places the TextView below the arrow band, inset by TEXTVIEW_MARGIN. The arrow sits near
 * the right edge, or near the left in right-to-left configurations, and setClickStateLook
 * recolours the bubble without recomputing its geometry.
 */
package com.solberix.tracker.custom_homepage_ad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solberix.tracker.R;
import com.solberix.tracker.utils.CommonUtils;

public class CHABubbleRelativeLayout extends RelativeLayout {
    /**
     * This is 0 and serves as the y of the arrow tip (arcLeftStopY), so the tip touches the top of
     * the view.
     */
    private final float BUBBLE_XORIGIN = 0.0F;
    /**
     * The top of the rounded body, set equal to ARROW_HEIGHT so the arrow fills the band above it.
     */
    private float bubbleYOrigin;

    private Path fillPath;

    private Paint paint;
    private RectF arcTopLeft;
    private RectF arcBottomLeft;
    private RectF arcTopRight;
    private RectF arcBottomRight;

    /**
     * Despite the arc names, these hold the arrow triangle: the left base x, the tip x and y, and
     * the right base x and y.
     */
    private float arcLeftStartX;
    private float arcLeftStopX;
    private float arcLeftStopY;
    private float arcRightStopX;
    private float arcRightStopY;

    private float bubbleFirstTopLineStartX;
    private float bubbleSecondTopLineStartX;
    private float bubbleFirstTopLineStopX;
    private float bubbleSecondTopLineStopX;
    private float bubbleTopLineY;
    private float bubbleBottomLineStopX;
    private float bubbleBottomLineY;

    private float viewHeight;
    private float viewWidth;
    /**
     * Sizes are in dp scaled by density; at density 2 the arrow is 18 px wide and tall, and the
     * default corner radius is 20 px.
     */
    private final float ARROW_HEIGHT = 9.0f * CommonUtils.getDensity();
    private final float ARROW_WIDTH = 9.0f * CommonUtils.getDensity();
    /**
     * Not final because setBackgroundParameters replaces it with a caller-supplied radius.
     */
    private float arcRADIUS = 10.0f * CommonUtils.getDensity();

    private final float LINE_AFTER_ARROW_WIDTH = 3.0f * CommonUtils.getDensity();
    private final int TEXTVIEW_MARGIN = (int) (5.0f * CommonUtils.getDensity());
    private TextView messageTextView;
    private int messageTextViewWidth;
    private int messageTextViewHeight;

    private int backgroundColor;
    /**
     * These margins are used only to compute how wide the message may grow before it has to wrap.
     */
    private final int leftLayoutMargin = (int) (7.0f * CommonUtils.getDensity());
    private final int rightLayoutMargin = (int) (7.0f * CommonUtils.getDensity());

    LayoutInflater inflater;

    public CHABubbleRelativeLayout(Context context) {
        super(context);
        inflater = LayoutInflater.from(context);
        init();
    }

    public CHABubbleRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        init();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // RelativeLayout's own child layout is not used here; the message view is placed by hand.
        // At density 2 it starts at (10, 28), below the 18 px arrow band and inside the 10 px
        // margin.
        if (changed) {
            messageTextView.layout(TEXTVIEW_MARGIN,
                    TEXTVIEW_MARGIN + (int) ARROW_HEIGHT,
                    TEXTVIEW_MARGIN + messageTextViewWidth,
                    (int) (TEXTVIEW_MARGIN + ARROW_HEIGHT) + messageTextViewHeight);
        }
    }

    public void setMessageTextViewParameters(String message, String messageTextColor, float messageTextSize) {
        messageTextView.setText(message);
        messageTextView.setTextColor(Color.parseColor(messageTextColor));
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
        messageTextView.setBackgroundColor(Color.TRANSPARENT);
        messageTextView.invalidate();

        // For example, at density 3 on a 1080 px screen, the available width is 1080 - 21 - 21 =
        // 1038. A 1200 px text is then capped at 1038 - 30 = 1008 px, and the TextView wraps it
        // onto more lines.
        Rect textHeight = new Rect();
        // The drawing paint is reused to measure text at the TextView's pixel size; onDraw sets
        // its style and colour again on every draw.
        paint.setTextSize(messageTextView.getTextSize());
        paint.getTextBounds(message, 0, message.length(), textHeight);
        int textWidthFit = textHeight.width() + CommonUtils.convertToPixels(5);
        int availableWidth = CommonUtils.getDeviceWidth() - leftLayoutMargin - rightLayoutMargin;
        if (textWidthFit > availableWidth) {
            textWidthFit = availableWidth - (TEXTVIEW_MARGIN * 2);
        }
        messageTextView.setWidth(textWidthFit);
    }

    /**
     * The radius is given in dp. Called alone, this leaves the corner rectangles stale until
     * generateCoordinates runs again.
     */
    public void setBackgroundParameters(float arcRadius, String backgroundColor) {
        this.backgroundColor = Color.parseColor(backgroundColor);
        this.arcRADIUS = arcRadius * CommonUtils.getDensity();
    }

    /**
     * The order matters: the text and its width must be set before measuring, and arcRADIUS must
     * be set before generateCoordinates reads it.
     */
    public void setParameters(String message, String messageTextColor, float messageTextSize, float arcRadius, String backgroundColor) {
        setMessageTextViewParameters(message, messageTextColor, messageTextSize);
        setBackgroundParameters(arcRadius, backgroundColor);
        computeViewDimensions();
        generateCoordinates();
        invalidate();
    }

    /**
     * Only colours change here, so invalidate alone is enough and no re-measure is needed.
     */
    public void setClickStateLook(String messageTextColor, String backgroundColor) {
        messageTextView.setTextColor(Color.parseColor(messageTextColor));
        this.backgroundColor = Color.parseColor(backgroundColor);

        invalidate();
    }

    /**
     * The constructors assign inflater before calling this, as inflate needs it.
     */
    public void init() {
        backgroundColor = Color.LTGRAY;

        paint = new Paint();
        fillPath = new Path();
        arcTopLeft = new RectF();
        arcBottomLeft = new RectF();
        arcTopRight = new RectF();
        arcBottomRight = new RectF();

        // ViewGroups skip onDraw by default, and without this call the bubble would never be
        // painted.
        setWillNotDraw(false);

        View view = inflater.inflate(R.layout.layout_cha_bubble_view, this, true);
        messageTextView = (TextView) view.findViewById(R.id.textview_cha_message);
    }

    /**
     * This clears the geometry, the path and the paint, so the view measures 0x0 until
     * setParameters rebuilds them.
     */
    public void resetDrawingParams() {
        arcTopLeft.setEmpty();
        arcBottomLeft.setEmpty();
        arcTopRight.setEmpty();
        arcBottomRight.setEmpty();

        fillPath.reset();
        paint.reset();

        viewWidth = 0.0f;
        viewHeight = 0.0f;
        messageTextViewWidth = 0;
        messageTextViewHeight = 0;
    }

    private void computeViewDimensions() {
        // Because setWidth already fixed the width, an unspecified measure yields the wrapped
        // height. For a 100x40 px text at density 2, viewHeight is 18 + 40 + 20 = 78 and viewWidth
        // is 120.
        messageTextView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        messageTextViewHeight = messageTextView.getMeasuredHeight();
        messageTextViewWidth = messageTextView.getMeasuredWidth();
        viewHeight = (ARROW_HEIGHT + messageTextViewHeight) + (2 * TEXTVIEW_MARGIN);
        viewWidth = messageTextViewWidth + (2 * TEXTVIEW_MARGIN);
    }

    private void generateCoordinates() {
        bubbleYOrigin = ARROW_HEIGHT;

        // Each corner arc is inscribed in a 2r square at one corner of the body, which begins at y
        // = ARROW_HEIGHT rather than at 0.
        arcTopLeft.set(0.0f, bubbleYOrigin, arcRADIUS * 2.0f, bubbleYOrigin + arcRADIUS * 2.0f);

        arcBottomLeft.set(0.0f, viewHeight - arcRADIUS * 2.0f, arcRADIUS * 2.0f, viewHeight);

        arcTopRight.set(viewWidth - arcRADIUS * 2.0f, bubbleYOrigin, viewWidth, bubbleYOrigin + arcRADIUS * 2.0f);

        arcBottomRight.set(viewWidth - arcRADIUS * 2.0f, viewHeight - arcRADIUS * 2.0f, viewWidth, viewHeight);

        // In right-to-left layouts the arrow sits near the left edge instead of the right one.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            // In right-to-left layouts the arrow base starts just after the top-left corner. With
            // r = 20 and an 18 px arrow, the base spans 20 to 38 and the tip is at x = 29.
            bubbleFirstTopLineStartX = arcRADIUS;
            bubbleFirstTopLineStopX = bubbleFirstTopLineStartX + ARROW_WIDTH;
            bubbleSecondTopLineStartX = bubbleFirstTopLineStopX + ARROW_WIDTH;
            bubbleSecondTopLineStopX = viewWidth - arcRADIUS;
        } else {
            // With viewWidth 120 at density 2, the first line stops at 120 - 6 - 18 - 20 = 76. The
            // arrow spans 76 to 94, and the short line ends at 100, which is viewWidth - r, where
            // the top-right arc begins.
            bubbleFirstTopLineStartX = arcRADIUS;
            bubbleFirstTopLineStopX = (viewWidth - LINE_AFTER_ARROW_WIDTH) - ARROW_WIDTH - arcRADIUS;
            bubbleSecondTopLineStartX = bubbleFirstTopLineStopX + ARROW_WIDTH;
            bubbleSecondTopLineStopX = bubbleSecondTopLineStartX + LINE_AFTER_ARROW_WIDTH;

        }
        bubbleTopLineY = bubbleYOrigin;

        bubbleBottomLineStopX = viewWidth - arcRADIUS;
        bubbleBottomLineY = viewHeight;

        // The arrow is symmetric: its tip is half ARROW_WIDTH past the left base, and its right
        // base is back on the top line.
        arcLeftStartX = bubbleFirstTopLineStopX;
        arcLeftStopX = bubbleFirstTopLineStopX + ARROW_WIDTH / 2.0f;
        arcLeftStopY = BUBBLE_XORIGIN;
        arcRightStopX = bubbleFirstTopLineStopX + ARROW_WIDTH;
        arcRightStopY = bubbleTopLineY;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The reported height is viewHeight, which already includes ARROW_HEIGHT, and the parent's
        // measure specs are not consulted.
        setMeasuredDimension((int) viewWidth, (int) viewHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The style and colour are set again on each draw because resetDrawingParams can clear the
        // paint and text measuring shares it.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(backgroundColor);
        paint.setStrokeWidth(1);

        // The outline is traced clockwise: the top edge with the arrow, then the right, bottom and
        // left sides. Each arcTo starts at the angle where the preceding straight edge ends, such
        // as 270 for the top of the top-right corner.
        fillPath.reset();
        fillPath.moveTo(bubbleFirstTopLineStartX, bubbleTopLineY);
        fillPath.lineTo(bubbleFirstTopLineStopX, bubbleTopLineY);
        fillPath.lineTo(arcLeftStopX, arcLeftStopY);
        fillPath.lineTo(arcRightStopX, arcRightStopY);
        fillPath.lineTo(bubbleSecondTopLineStopX, bubbleTopLineY);
        fillPath.arcTo(arcTopRight, 270, 90);
        fillPath.lineTo(viewWidth, viewHeight - arcRADIUS);
        fillPath.arcTo(arcBottomRight, 0, 90);
        fillPath.lineTo(bubbleBottomLineStopX, bubbleBottomLineY);
        fillPath.arcTo(arcBottomLeft, 90, 90);
        fillPath.lineTo(0.0f, bubbleTopLineY + arcRADIUS);
        fillPath.arcTo(arcTopLeft, 180, 90);
        fillPath.close();

        fillPath.setFillType(Path.FillType.EVEN_ODD);
        canvas.drawPath(fillPath, paint);
    }
}
