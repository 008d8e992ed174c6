/*
 * Plain data object for a task: a title, free log text, and a UUID that time log entries use to
 * refer to the task.
 */
package com.rensalix.clockease;

import java.util.UUID;

/**
 * This represents a task.
 */
public class Task {
    
    /**
     * A fresh random id is assigned to every new Task.
     */
    private UUID _id = UUID.randomUUID();
    private String _title;
    private String _logText;
    
    
    /**
     * Get the title of this task.
     * 
     * @return The title.
     */
    public String getTitle () {
        // The title is null until it is set; callers in this package show it as an empty string.
        return _title;
    }
    

    /**
     * Set the title of this task.
     * 
     * @param title The title of the task.
     */
    public void setTitle (String title) {
        _title = title;
    }

    
    /**
     * Get the unique identifier for this task.
     *
     * @return  The ID.
     */
    public UUID getId () {
        return _id;
    }
    
    
    /**
     * Set the unique identifier for this task.
     *
     * @param id    The ID.
     */
    public void setId (UUID id) {
        // Entries find their task by looking up this id, so changing it breaks the link to entries
        // that hold the old id.
        _id = id;
    }
    
    
    public String getLogText() {
        return _logText;
    }
    
    
    public void setLogText(String logText) {
        _logText = logText;
    }

}
