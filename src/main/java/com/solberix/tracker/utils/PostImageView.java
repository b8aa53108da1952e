/*
 * Displays an image fitted to the view's width, which the user can pan with one finger and
 * pinch-zoom. All changes go through one Matrix that is applied as the image matrix. onMeasure
 * fits the drawable once for each view size and sets the starting scale and the minimum scale. The
 * touch listener passes every event to a ScaleGestureDetector first, then pans while in DRAG mode,
 * and ScaleListener switches to ZOOM and scales. Both paths share matrix, saveScale and
 * origWidth/origHeight, which getNewDeltaWithConstraint uses to keep the image within its pan
 * limits.
 */
package com.solberix.tracker.utils;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class PostImageView extends ImageView {

    Matrix matrix;
    int viewHeight;
    int viewWidth;
    // states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * CLICK is never assigned to mode. It serves as the 3-pixel tap threshold on ACTION_UP.
     */
    static final int CLICK = 3;
    int mode = NONE;

    // matrix values
    float[] m;

    public PointF last = new PointF();
    public PointF start = new PointF();
    float minScale = 1f;
    float maxScale = 3f;
    float saveScale = 1f;
    int saveBmWidth = 0;
    int saveBmHeight = 0;
    /**
     * The width and height of the image as currently drawn, in view pixels; the pan limits are
     * computed from them.
     */
    protected float origWidth, origHeight;
    int oldMeasuredWidth, oldMeasuredHeight;
    ScaleGestureDetector mScaleDetector;

    Context context;

    public PostImageView(Context context){
        super(context);
        sharedConstructing(context);
    }

    public PostImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        sharedConstructing(context);
    }

    public Matrix getAdjustedMatrix(){
        return this.matrix;
    }

    public float getScaleValue(){
        return this.saveScale;
    }

    public float getOrigWidth(){
        return this.origWidth;
    }

    public float getOrigHeight(){
        return this.origHeight;
    }

    private void sharedConstructing(Context context) {
        super.setClickable(true);
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        m = new float[9];
        setImageMatrix(matrix);
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The detector sees each event before the switch, so a pinch sets ZOOM and later
                // moves stop panning.
                mScaleDetector.onTouchEvent(event);


                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        start.set(last);
                        mode = DRAG;
                        break;
                        
                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            // Finger motion is trimmed to the pan limits. last still follows the
                            // finger even when the delta is trimmed to zero.
                            float[] fixTrans = getNewDeltaWithConstraint(deltaX, deltaY);
                            matrix.postTranslate(fixTrans[0], fixTrans[1]);
                            matrix.getValues(m);
                            last.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        int xDiff = (int) Math.abs(curr.x - start.x);
                        int yDiff = (int) Math.abs(curr.y - start.y);
                        // Example: a press at (100,100) and a release at (102,101) give
                        // differences of 2 and 1, both under 3, so the touch counts as a click.
                        if (xDiff < CLICK && yDiff < CLICK)
                            performClick();
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        mode = NONE;
                        // Lifting one finger of a pinch ends zooming. A zero delta passed through
                        // the constraint pulls the image back inside limits that the new scale may
                        // have broken.
                        float[] fixForPointerUp = getNewDeltaWithConstraint(0f, 0f);
                        matrix.postTranslate(fixForPointerUp[0], fixForPointerUp[1]);
                        break;
                }
                
                setImageMatrix(matrix);
                invalidate();
                return true; // indicate event was handled
            }

        });
    }

    public void setMaxZoom(float x) {
        maxScale = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = saveScale;
            saveScale *= mScaleFactor;
            // Clamping also rewrites the factor so the matrix gets only the remaining step. At
            // saveScale 2.8 with factor 1.2, the product 3.36 is cut to 3 and the applied factor
            // becomes 3/2.8, about 1.07.
            if (saveScale > maxScale) {
                saveScale = maxScale;
                mScaleFactor = maxScale / origScale;
            } else if (saveScale < minScale) {
                saveScale = minScale;
                mScaleFactor = minScale / origScale;
            }

            // While the zoomed image is no larger than the view in either dimension, it scales
            // around the view centre; otherwise it scales around the pinch focus.
            if (origWidth * saveScale <= viewWidth || origHeight * saveScale <= viewHeight){
                matrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
                recomputeImageDimension();
            }else{
                matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                recomputeImageDimension();
            }
            return true;
        }
    }

    /**
     * Halving and then doubling the margin cancel out, so origWidth and origHeight end up as the
     * bitmap size times saveScale.
     */
    private void recomputeImageDimension() {
        float viewHeight = this.viewHeight;
        float scaleHeight = saveBmHeight * saveScale;
        float viewWidth = this.viewWidth;
        float scaleWidth = saveBmWidth * saveScale;
        float deltaX = (viewWidth - scaleWidth) / (float)2 * 2;
        float deltaY = (viewHeight - scaleHeight) / (float)2 * 2;
        scaleWidth = viewWidth - deltaX;
        scaleHeight = viewHeight - deltaY;
        origWidth = scaleWidth;
        origHeight = scaleHeight;
    }

    /**
     * Horizontally, the left edge stays at or left of 0 and the right edge stays at or right of
     * viewWidth. Vertically, the limit is offset by (viewHeight-viewWidth)/2. In a 1080x1920 view
     * that offset is 420, so the image top cannot sit below y=420 and its bottom cannot sit above
     * y=1500.
     */
    private float[] getNewDeltaWithConstraint(float deltaX, float deltaY) {

        matrix.getValues(m);

        float x = m[Matrix.MTRANS_X];
        float y = m[Matrix.MTRANS_Y];

        float newX = x + deltaX;
        float newY = y + deltaY;

        if (newX > 0) {
            deltaX = -x;
        }else if (newX < viewWidth - origWidth) {
            deltaX = (viewWidth - origWidth) - x;
        }

        float sideSize = (viewHeight - viewWidth) / (float)2;
        if (newY > sideSize) {
            deltaY = -y + sideSize;
        }else if (newY < viewHeight - origHeight - sideSize) {
            deltaY = (viewHeight - origHeight - sideSize) - y;
        }

        return new float[]{deltaX, deltaY};
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Refits only when the size has changed and both dimensions are non-zero. An unchanged
        // size keeps the user's pan and zoom.
        if (oldMeasuredWidth == viewWidth && oldMeasuredHeight == viewHeight ||
                viewWidth == 0 || viewHeight == 0){
            return;
        }
        Drawable bmDrawable = getDrawable();
        if (bmDrawable == null || bmDrawable.getIntrinsicWidth() == 0 || bmDrawable.getIntrinsicHeight() == 0){
            return;
        }
        // The size is recorded only once an image is fitted, so an image set after the first
        // measure is still fitted at the same size.
        oldMeasuredHeight = viewHeight;
        oldMeasuredWidth = viewWidth;
        int bmWidth = bmDrawable.getIntrinsicWidth();
        int bmHeight = bmDrawable.getIntrinsicHeight();
        saveBmWidth = bmWidth;
        saveBmHeight = bmHeight;

        // Both ratios are taken against the view width and the larger one wins, so the bitmap's
        // shorter side spans the view width. A 2000x1000 bitmap in a 1000-wide view gets scale
        // max(0.5, 1.0) = 1.0.
        float scaleW = viewWidth / (float)bmWidth;
        float scaleH = viewWidth / (float)bmHeight;
        float scaleX = Math.max(scaleW, scaleH);
        float scaleY = scaleX;
        saveScale = scaleX;
        // The fitted scale is also the zoom floor.
        minScale = saveScale;
        matrix.setScale(scaleX, scaleY);

        scaleH = bmHeight * scaleY;
        scaleW = bmWidth * scaleX;
        scaleH = viewHeight - scaleH;
        scaleW = viewWidth - scaleW;
        scaleH = scaleH / (float)2;
        scaleW = scaleW / (float)2;
        // Centres the scaled image. For the 2000x1000 example, the x shift is (1000-2000)/2 = -500
        // and origWidth becomes 1000+1000 = 2000.
        matrix.postTranslate(scaleW, scaleH);
        origWidth = viewWidth - 2 * scaleW;
        origHeight = viewHeight - 2 * scaleH;
        setImageMatrix(matrix);

    }

}
