/*
 * Draws a red circle with a white number near the view's top-left corner, or nothing when the
 * count is zero. updateBadgeNumber stores the text and requests a redraw. onDraw then sizes the
 * circle from the text's measured height and the display density.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class BadgeView extends View
{
	private final int CIRCLE_FONT = 14;

	private String badgeNumber;
	private Paint paint;
	private Path badgeDrawingPath;
	private float centerX;
	private float centerY;

	private Rect textBounds;

	public BadgeView(Context context)
	{
		super(context);
		initialize();

	}

	public BadgeView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initialize();

	}

	public void initialize()
	{
		paint = new Paint();
		badgeDrawingPath = new Path();
		badgeNumber = "";
		textBounds = new Rect(0, 0, 0, 0);
	}

	public void updateBadgeNumber(int number)
	{
		// A count of 0 clears the text, and onDraw then draws no badge.
		if (number == 0)
			badgeNumber = "";
		else
			badgeNumber = Integer.toString(number);
		invalidate();
	}


	@Override
	protected void onDraw(Canvas canvas)
	{
		if (badgeNumber.length() > 0)
		{
			// The font is 14 units scaled by density; at a density of 2 the text is 28 pixels.
			float textSize = CommonUtils.getDensity() * CIRCLE_FONT;
			paint.setTextSize(textSize);


			paint.getTextBounds(badgeNumber, 0, badgeNumber.length(), textBounds);
			int textHeight = textBounds.bottom - textBounds.top;
			float textWidth = paint.measureText(badgeNumber);

			// The radius is half the text height plus 6 density units of padding. For example, at
			// a density of 2 with a text height of 20, the radius is 10 + 12 = 22 and the center
			// is at (22, 22), so the circle touches the top and left edges.
			float radius = (textHeight / 2.0f) + (6 * CommonUtils.getDensity());
			centerX = radius;
			centerY = radius;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);
			paint.setStrokeWidth(5);
			canvas.drawCircle(centerX, centerY, radius, paint);

			//draw text
			paint.setColor(Color.WHITE);
			paint.setStrokeWidth(2);
			paint.setFakeBoldText(true);
			// The text runs along a horizontal path whose length equals its measured width,
			// centered on centerX. The baseline is set half the text height below the center,
			// which centers the digits vertically.
			float x1 = centerX - textWidth / 2;
			float y1 = centerY + (textHeight / 2.0f);
			float x2 = centerX + textWidth / 2;
			float y2 = centerY + (textHeight / 2.0f);
			badgeDrawingPath.reset();
			badgeDrawingPath.moveTo(x1, y1);
			badgeDrawingPath.lineTo(x2, y2);
			canvas.drawTextOnPath(badgeNumber, badgeDrawingPath, 0, 0, paint);
		}
		else  //no alerts - nothing to draw
		{
			canvas.drawColor(Color.TRANSPARENT);
		}
	}

}
