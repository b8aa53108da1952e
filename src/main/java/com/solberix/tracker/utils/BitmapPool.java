/*
 * Keeps a bounded list of bitmaps of one fixed size for reuse. returnBitmap stores bitmaps of the
 * pool's size, evicting the oldest when the list is full, and recycles a bitmap of any other size.
 * getBitmap reads entries without removing them, and clear recycles everything stored. Every
 * access to the list holds the pool's own lock.
 */
package com.solberix.tracker.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;

public class BitmapPool {

    private final ArrayList<Bitmap> bPool;
    private final int  bPoolLimit;
    private final int  bWidth;
    private final int  bHeight;

    public BitmapPool(int width, int height, int bPoolLimit) {
        this.bWidth = width;
        this.bHeight = height;
        this.bPoolLimit = bPoolLimit;
        this.bPool = new ArrayList<Bitmap>(this.bPoolLimit);
    }

    /**
     * A width and height of -1 never equal a real bitmap's size, so a pool built this way recycles
     * every bitmap passed to returnBitmap.
     */
    public BitmapPool(int bPoolLimit) {
        this.bWidth = -1;
        this.bHeight = -1;
        this.bPoolLimit = bPoolLimit;
        this.bPool = new ArrayList<Bitmap>(this.bPoolLimit);
    }

    /**
     * Returns the most recently stored bitmap, or null when the list is empty; the bitmap stays in
     * the list.
     */
    public synchronized Bitmap getBitmap() {
        int pSize = bPool.size();
        Bitmap result = null;
        if (pSize > 0) {
            result = bPool.get(pSize - 1);
        }
        return result;
    }

    /**
     * Scans from the oldest entry and returns the first exact size match, again leaving it in the
     * list; only bWidth by bHeight bitmaps are ever stored, so other sizes give null.
     */
    public synchronized Bitmap getBitmap(int width, int height) {
        Bitmap result = null;
        for (int i = 0; i < bPool.size(); i++) {
            if (bPool.get(i).getWidth() == width && bPool.get(i).getHeight() == height) {
                Log.d("getBitmap", "bWidth->" + width);
                Log.d("getBitmap", "bHeight->" + height);
                Log.d("getBitmap", "bitmap.width->" + bPool.get(i).getWidth());
                Log.d("getBitmap", "bitmap.bHeight->" + bPool.get(i).getHeight());
                result = bPool.get(i);
                break;
            }

        }
        return result;
    }

    public void returnBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // The size check can sit outside the lock because bWidth and bHeight are final. Example:
        // with a limit of 3 and three stored, a fourth bitmap removes index 0 before it is added.
        if (bitmap.getWidth() == bWidth && bitmap.getHeight() == bHeight) {
            synchronized (this) {
                if (bPool.size() >= bPoolLimit) {
                    bPool.remove(0);
                }
                bPool.add(bitmap);
            }
        } else {
            Log.d("returnBitmap", "bitmap is recycled");
            bitmap.recycle();

        }
    }

    /**
     * Recycles every stored bitmap, including any earlier handed out by getBitmap, since those
     * were never taken out of the list.
     */
    public synchronized void clear() {
        for (Bitmap bitmap : bPool) {
            Log.d("bitmap pool", "recycle");
            Log.d("bitmap pool", "size width->" + bitmap.getWidth());
            Log.d("bitmap pool", "size height->" + bitmap.getHeight());
            bitmap.recycle();

        }
        bPool.clear();
        Log.d("bitmap pool", "bPool size->" + bPool.size());
    }
}
