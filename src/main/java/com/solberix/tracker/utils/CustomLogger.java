/*
 * Keeps a plain text log in one private app file: saveLog appends a message and a newline, getLog
 * returns the whole file and then deletes it, and doesLogExist and clearLog check for the file or
 * remove it. All methods are static and share the file name and an application context. That
 * context is taken from ApplicationPeriodTrackerLite.getInstance() when the class first
 * initialises, so that instance must already exist at that moment.
 */
package com.solberix.tracker.utils;

import android.content.Context;

import com.solberix.tracker.ApplicationPeriodTrackerLite;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class CustomLogger {
    
    static private Context appContext = ApplicationPeriodTrackerLite.getInstance();
    private static String logFilename = "temp_file_log.txt";
    
    public CustomLogger() {
        
    }
    
    public static void saveLog(String timestampMessage) {
        
        FileOutputStream fOut = null;
        try {
            
            // append log to file
            fOut = appContext.openFileOutput(logFilename, Context.MODE_APPEND);
            
            // Bytes use the platform default charset, and the newline written next keeps each
            // message on its own line for getLog.
            fOut.write(timestampMessage.getBytes());
            fOut.write("\n".getBytes());
            fOut.close();
        }
        catch (Exception e) {
            
            e.printStackTrace();
        }
        finally {
            // Closes the stream in case a write threw before the close above was reached.
            if (fOut != null) {
                try {
                    fOut.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static String getLog() {
        
        String newLine = System.getProperty("line.separator");
        
        BufferedReader inputReader = null;
        
        String logString = "";
        
        try {
            // A missing file makes openFileInput throw; the catch logs it and the method returns
            // an empty string.
            inputReader = new BufferedReader(new InputStreamReader(appContext.openFileInput(logFilename)));
            
            StringBuffer datax = new StringBuffer();
            String in;
            // Each line is given the platform line separator again, so the result ends with one
            // after the last line.
            while ((in = inputReader.readLine()) != null)
                datax.append(in + newLine);
            
            logString = datax.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // the log file is removed once it has been read
            if (inputReader != null ) {
                // Deletion runs whenever the reader was opened, even if a later read failed, so a
                // read that fails midway still removes the file.
                try {
                    inputReader.close();
                    appContext.deleteFile(logFilename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return logString;
    }
    
    public static boolean doesLogExist(){
        
        return new File(appContext.getFilesDir(), logFilename).exists();
    }
    
    public static void clearLog(){
        
        File dir = appContext.getFilesDir();
        File file = new File(dir, logFilename);
        if(file.exists()){
            appContext.deleteFile(logFilename);
        }
    }
}
