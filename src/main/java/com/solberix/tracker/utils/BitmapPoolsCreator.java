/*
 * Holds one process-wide map of BitmapPool objects keyed by an identifier string, and creates the
 * map on first use. createBitmapPool returns the existing pool when the identifier is already
 * known and ignores the size and limit it is given. getBitmapPool returns null until a pool is
 * created, and cleanUpPools clears each pool and empties the map.
 */
package com.solberix.tracker.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class BitmapPoolsCreator {

    private static Map<String, BitmapPool> bitmapPools;


    public static BitmapPool createBitmapPool(int width, int height, int bPoolLimit, String bPoolIdentifier) {

        if (bitmapPools == null) {
            bitmapPools = new HashMap<String, BitmapPool>();
        }
        BitmapPool bitmapPool = bitmapPools.get(bPoolIdentifier);
        if (bitmapPool == null) {
            bitmapPool = new BitmapPool(width, height, bPoolLimit);
            bitmapPools.put(bPoolIdentifier, bitmapPool);
        }
        return bitmapPool;
    }

    public static BitmapPool getBitmapPool(String bPoolIdentifier) {
        BitmapPool bitmapPool=null;
        if (bitmapPools != null) {

            bitmapPool = bitmapPools.get(bPoolIdentifier);

        }
        return bitmapPool;
    }



    public static void cleanUpPools(){
        if(bitmapPools!=null){
            Collection<BitmapPool> bitmapPoolsList= bitmapPools.values();
            if(bitmapPoolsList!=null){
                   for(BitmapPool bitmapPool:bitmapPoolsList){
                       bitmapPool.clear();
                   }
            }
            bitmapPools.clear();
        }
    }
}
