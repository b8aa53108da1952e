/*
 * Draws rounded corners on a WebView by painting the area outside a rounded rectangle with a solid
 * mask colour after the page has drawn. onSizeChanged records the view size. onDraw builds the
 * rectangle from that size and the current scroll offset, so the corners stay in place on screen.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.webkit.WebView;

public class RoundedWebView extends WebView {


    private int radius;
    private int width, height;
    private String maskColorString;

    public RoundedWebView(Context context) {
        super(context);
        this.initialize();
    }

    public RoundedWebView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.initialize();
    }

    public RoundedWebView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        this.initialize();
    }

    public void setMaskColor(String color){
        this.maskColorString = color;
    }

    /**
     * The corner radius is 10 passed through CommonUtils.convertToPixels. setWillNotDraw(false)
     * keeps onDraw being called.
     */
    private void initialize(){
        this.radius = CommonUtils.convertToPixels(10);
        super.setWillNotDraw(false);
        this.maskColorString = "#406161";
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldW, int oldH){
        super.onSizeChanged(width, height, oldW, oldH);
        this.width = width;
        this.height = height;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        Path outerPath = new Path();
        // The inverse fill covers everything outside the rounded rectangle, so only the four
        // corners are painted.
        outerPath.setFillType(Path.FillType.INVERSE_WINDING);
        // The canvas is in content coordinates, so the rect is shifted by scrollX and scrollY to
        // stay over the visible area while the page scrolls.
        outerPath.addRoundRect(new RectF(this.getScrollX(), this.getScrollY(), this.getScrollX() + this.width, this.getScrollY() + this.height), this.radius, this.radius, Path.Direction.CW);
        canvas.drawPath(outerPath, createPorterDuffClearPaint());
    }

    /**
     * SRC_OVER paints the mask colour over the page instead of clearing pixels, so the corners
     * show that colour and not whatever lies behind the view. The colour string is parsed on every
     * draw, and Color.parseColor throws on a value it cannot parse.
     */
    private Paint createPorterDuffClearPaint(){
        Paint paint = new Paint();
        DisplayLogger.instance().debugLog(true, "RoundedwebView", "createPorterDuffClearPaint->" + this.maskColorString);
        paint.setColor(Color.parseColor(this.maskColorString));
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        return paint;
    }
}
