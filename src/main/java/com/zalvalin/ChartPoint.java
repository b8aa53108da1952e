/*
 * Holds one chart point as an x/y pair in a two-element array, with an optional ARGB colour and
 * radius; without a colour it is Color.TRANSPARENT, and the radius stays 0 unless the
 * four-argument constructor sets it.
 */
package com.zalvalin;

import android.graphics.Color;

public class ChartPoint {
    private float[] point;
    private int color;
    private float radius;

    public ChartPoint(float x, float y){
        point = new float[]{x, y};
        color = Color.TRANSPARENT;
    }

    public ChartPoint(float x, float y, int color){
        point = new float[]{x, y};
        this.color = color;
    }

    public ChartPoint(float x, float y, int color, float radius){
        point = new float[]{x, y};
        this.color = color;
        this.radius = radius;
    }

    public float getX(){
        return point[0];
    }

    public float getY(){
        return point[1];
    }

    public int getColor(){
        return color;
    }

    public float getRadius() {
        return radius;
    }
}
