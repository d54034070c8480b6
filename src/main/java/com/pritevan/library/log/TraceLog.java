package com.pritevan.library.log;

import java.util.Date;

/**
 * One trace log entry: queued by LibraryLog.db and written to the trace log table by
 * TraceLogRunnable through TraceLogDataSource.
 */
public class TraceLog {
    private long id;
    private String tag;
    private String className;
    private String message;
    private Date logDate;

    public long getId() {
        return id;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getLogDate() {
        return logDate;
    }

    public void setLogDate(Date logDate) {
        this.logDate = logDate;
    }
}
