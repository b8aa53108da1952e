/*
 * Draws a horizontal dashed line along the top edge of the view, using the color, division count
 * and stroke height from setAttributes or the defaults.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DottedLineView extends View {

    private Paint paint;
    private int divisions;
    private int dottedHeight;
    private int color;
    
	public DottedLineView(Context context) {
		super(context);
		paint = new Paint();
		divisions = 8;
		dottedHeight = 20;
		color = 0xFFF98197;
	}
	
    public DottedLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint = new Paint();
        divisions = 8;
        dottedHeight = 20;
		color = 0xFFF98197;
    }

    public void setAttributes(int color, int divisions, int dottedHeight) {
    	this.color = color;
    	this.divisions = divisions;
    	this.dottedHeight = dottedHeight;
    }
    
    
	@Override
	protected void onDraw(Canvas canvas) {

		paint.setColor(color);
		paint.setStrokeWidth(dottedHeight);
		paint.setStyle(Paint.Style.FILL);
		
		// Width 800 with 8 divisions gives segments 100 wide. Starting at 50, the even steps draw
		// 50-150, 250-350, 450-550 and 650-750, leaving gaps between them. A divisions value of 0
		// throws ArithmeticException.
		int divisionWidth = getMeasuredWidth()/divisions;
		int from = divisionWidth/2;
		int to = from + divisionWidth;
        
		for(int i = 0; i < (divisions-1); i++)
		{
			if(i%2==0)
			{
				// The line sits at y 0, so only the lower half of the centered stroke lies inside
				// the view.
				canvas.drawLine(from, 0, to, 0, paint);

			}
			
			from = from + divisionWidth;
			to = to + divisionWidth;
		}
		
	}
	
	
}
