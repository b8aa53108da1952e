/*
 * Holds one lazily created logger whose debugLog has an empty body, so calls produce no output.
 */
package com.solberix.tracker.utils;

public class DisplayLogger
{
    private static DisplayLogger instance = null;

    public static DisplayLogger instance() {
    	if (instance == null) {
    		instance = new DisplayLogger();
    	}
    	return (DisplayLogger)instance;
    }
    
    public void debugLog(boolean turn, String classTag, String debugStr) {
    } 
    
}
