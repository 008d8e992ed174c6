/*
 * Plain data object for one time log entry: the id of the task it belongs to, and its start and
 * end times. An entry with no end time is still running.
 */
package com.rensalix.clockease;

import java.util.Date;
import java.util.UUID;

/**
 * This represents one span of time spent on a task.
 */
public class TimeLogEntry {
    
    private UUID _taskId;
    private Date _startTime;
    private Date _endTime;
    
    
    public UUID getTaskId () {
        return _taskId;
    }
    
    
    public void setTaskId (UUID taskId) {
        _taskId = taskId;
    }
    
    
    public Date getStartTime () {
        return _startTime;
    }
    
    
    public void setStartTime (Date startTime) {
        _startTime = startTime;
    }
    
    
    /**
     * Get the end time of this entry.
     *
     * @return  The end time, or null while the entry is running.
     */
    public Date getEndTime () {
        return _endTime;
    }
    
    
    public void setEndTime (Date endTime) {
        _endTime = endTime;
    }

}
