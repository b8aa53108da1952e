package com.solberix.tracker.container;

import com.solberix.tracker.utils.CalendarViewUtils;
import com.solberix.tracker.utils.SocialUtility;

import java.util.Calendar;
import java.util.Date;

/**
 * One entry of the online backup list, from items[].backup of backups.json.
 */
public class BackupInfo {
    private final String id;
    private final String date;
    private final String device;
    private final long fileSize;

    /**
     * fileSize is in bytes; createdAt is the server's UTC time, shown converted by convertDateTime.
     */
    public BackupInfo(String id, String createdAt, String device, long fileSize) {
        this.id = id;
        this.date = convertDateTime(createdAt);
        this.device = device;
        this.fileSize = fileSize;
    }

    public String getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getDevice() {
        return device;
    }

    /**
     * The size in KB.
     */
    public long getSize() {
        return fileSize / 1024;
    }

    /**
     * Turns a server time such as "2015-03-01T10:00:00Z" into local time text, for example
     * "Mar 1, 2015 11:00 AM". Text that is not in that form is returned unchanged.
     */
    public static String convertDateTime(String serverDateTime) {
        Date date = serverDateTime != null ? SocialUtility.convertStringTimeToDate(serverDateTime) : null;
        if (date == null) {
            return serverDateTime;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return CalendarViewUtils.getDateTimeString(calendar, true);
    }
}
