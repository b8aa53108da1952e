/*
 * Draws a two-stroke chevron in the skin color, pointing left or right. onSizeChanged computes the
 * stroke endpoints from the current size and direction and stores them for onDraw to read.
 * setDirection must therefore be called before layout. setSkinColor does not invalidate, so a new
 * color shows only on the next redraw.
 */
package com.solberix.tracker.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.solberix.tracker.utils.CommonUtils;

/**
 * Custom view to display a chevron control for moving forward and backward in time.
 */
public class ArrowImageButton extends AppCompatImageButton {

	private static final int STROKE_WIDTH = CommonUtils.convertToPixels(3);
	private final Paint paint = new Paint();
	/**
	 * Each array holds x1, y1, x2, y2 of one stroke, and the two strokes meet at the chevron tip.
	 */
	private final float[] line1Pts = new float[4];
	private final float[] line2Pts = new float[4];
	public static final int LEFT_DIRECTION = 0;
	public static final int RIGHT_DIRECTION = 1;

	private int direction;

	private int color;

	public ArrowImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSkinColor(int color) {
		this.color = color;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		final float height = getHeight();
		// Each arm rises a quarter of the height in total and reaches sideways half of that times
		// tan(0.9). For a 100 px tall view, the arms span y 37.5 to 62.5 and reach about 15.75 px
		// from the tip.
		final float width = (float) Math.tan(0.9) * (float) (height * 0.25) / 2f;

		final float top = height / 2f - (float) (height * 0.25) / 2f;
		final float bottom = height / 2f + (float) (height * 0.25) / 2f;
		final float center = height / 2f;

		float startCenter;

		// A left chevron puts its tip at a quarter of the width, with the arms opening right. Any
		// other direction value puts the tip at three quarters, with the arms opening left.
		if (this.direction == LEFT_DIRECTION) {

			startCenter = getWidth() / 4f;

			line1Pts[0] = startCenter + width;
			line1Pts[1] = top;
			line1Pts[2] = startCenter;
			line1Pts[3] = center;

			line2Pts[0] = startCenter;
			line2Pts[1] = center;
			line2Pts[2] = startCenter + width;
			line2Pts[3] = bottom;
		} else {
			startCenter = (float) (getWidth() * 0.75);

			line1Pts[0] = startCenter - width;
			line1Pts[1] = top;
			line1Pts[2] = startCenter;
			line1Pts[3] = center;

			line2Pts[0] = startCenter;
			line2Pts[1] = center;
			line2Pts[2] = startCenter - width;
			line2Pts[3] = bottom;
		}

		invalidate();
	}

	/**
	 * Called when the view should render its content.
	 *
	 * @param canvas The canvas on which the arrow will be drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		// The paint is set up again on every draw so the latest skin color is used, and the round
		// cap rounds the stroke ends.
		paint.setColor(color);
		paint.setStrokeWidth(STROKE_WIDTH);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeCap(Paint.Cap.ROUND);

		canvas.drawLine(line1Pts[0], line1Pts[1], line1Pts[2], line1Pts[3], paint);
		canvas.drawLine(line2Pts[0], line2Pts[1], line2Pts[2], line2Pts[3], paint);
	}

}
