/*
 * Holds an image's file name, its pack name and a last-update time in milliseconds since the
 * epoch; only the time can change after construction.
 */
package com.valsaro.tmojis.model;

import java.util.Date;

public class FreeImage {

    private final String fileName;
    private long lastUpdatedDate;
    private final String packName;

    public FreeImage(String fileName, String packName, Date date) {
        this.fileName = fileName;
        this.packName = packName;
        // A null date leaves the time at its default value of 0.
        if (date != null)
            lastUpdatedDate = date.getTime();
    }

    public String getFileName() {
        return fileName;
    }

    public long getLastUpdatedDate() {
        return lastUpdatedDate;
    }

    public String getPackName() {
        return packName;
    }

    public void setLastUpdatedDate(long lastUpdatedDate) {
        this.lastUpdatedDate = lastUpdatedDate;
    }
}
