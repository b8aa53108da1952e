/*
 * Draws one day square, painting a left and a top grid line plus the day number centred in the
 * cell, while icons live as child views added by YearCalendarView. drawCellWithData sets label,
 * size and borders and resets the colour to black; updateTextColor later changes only the colour.
 * Both call draw on a private Canvas, and onDraw clears the text-only flag at the end of every
 * pass.
 */
package com.solberix.tracker.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.solberix.tracker.utils.CommonUtils;
import com.solberix.tracker.utils.SkinHelper;

public class YearCalendarViewCell extends RelativeLayout {


    private Paint paint;
    private Canvas canvas;
    private String currentDayString;
    private float fontRatioWithCellSize;

    private Rect textRect;
    private Rect borderRect;
    private boolean drawLeft;
    private boolean drawTop;
    /**
     * Read once when the class loads, so every cell keeps the grid colour the skin gave at that
     * moment.
     */
    private static final int COLOR_GRID =
            SkinHelper.getColor(CommonUtils.getCommonContext(), "unselectedtab_border");
    private int textColor;

    /**
     * Set by updateTextColor to skip the border lines for one pass; onDraw clears it.
     */
    private boolean drawTextOnly;
    private Path textPath;

    public YearCalendarViewCell(Context context) {
        super(context);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas = new Canvas();
        currentDayString = "0";
        textRect = new Rect(0, 0, 0, 0);
        borderRect = new Rect(0, 0, 0, 0);
        textPath = new Path();
    }

    /**
     * An empty label marks a padding slot and suppresses the text. The colour goes back to black
     * on every call, so updateTextColor has to come after it.
     */
    public void drawCellWithData(int cellSize, String currentDayString, boolean drawLeftBorder, boolean drawTopBorder) {
        this.currentDayString = "" + currentDayString;


        this.borderRect.bottom = cellSize;
        this.borderRect.right = cellSize;
        this.drawLeft = drawLeftBorder;
        this.drawTop = drawTopBorder;
        // 37% of the cell side: a 68-pixel cell gives text about 25.2 pixels tall.
        fontRatioWithCellSize = cellSize * 0.37f;


        this.textColor = Color.BLACK;
        drawTextOnly = false;

        this.draw(canvas);
    }

    @Override
    protected void onDraw(Canvas canvas) {


        if (!drawTextOnly) {

            // Colour and width are set again on each pass because the text step below leaves the
            // paint at the text colour and width 10.
            paint.setColor(COLOR_GRID);
            paint.setStrokeWidth(1);


            if (drawLeft) {
                // Lines sit one pixel inside the cell, at x = 1 and y = 1.
                canvas.drawLine(borderRect.left + 1, borderRect.top,
                        borderRect.left + 1, borderRect.bottom - 1, paint);
            }

            if (drawTop) {
                canvas.drawLine(borderRect.left, borderRect.top + 1,
                        borderRect.right, borderRect.top + 1, paint);
            }
        }


        if (currentDayString.length() > 0) {
            paint.setTextSize(fontRatioWithCellSize);
            paint.setColor(textColor);
            paint.setStrokeWidth(10);
            paint.setFakeBoldText(true);

            float textSize = fontRatioWithCellSize;
            paint.setTextSize(textSize);
            float textLength = paint.measureText(currentDayString);
            paint.getTextBounds(currentDayString, 0, currentDayString.length(), textRect);
            int textHeight = textRect.bottom - textRect.top;
            // Centred by measured width across and by half the bounds height down, so the baseline
            // sits half the glyph height below the middle.
            float cX = (borderRect.left + borderRect.right) / 2f;
            float cY = (borderRect.top + borderRect.bottom) / 2f;

            float xStart = cX - textLength / 2;
            float xEnd = cX + textLength / 2;
            float yStart = cY + textHeight / 2f;
            float yEnd = cY + textHeight / 2f;

            // The baseline is a horizontal path segment exactly as long as the text, and each draw
            // starts it anew.
            textPath.rewind();
            textPath.moveTo(xStart, yStart);
            textPath.lineTo(xEnd, yEnd);

            canvas.drawTextOnPath(currentDayString, textPath, 0, 0, paint);
        }

        // Cleared so the next pass, including one the framework starts, draws the borders again.
        drawTextOnly = false;


    }


    /**
     * textColor stays set, so later passes keep this colour until drawCellWithData resets it.
     */
    public void updateTextColor(int textColor) {
        textPath.rewind();
        this.textColor = textColor;
        drawTextOnly = true;
        this.draw(canvas);
    }


}
