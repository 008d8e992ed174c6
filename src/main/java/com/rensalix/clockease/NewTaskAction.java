/*
 * Swing action that appends a new, untitled task to the panel's time log and selects its row so it
 * can be edited at once.
 */
package com.rensalix.clockease;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * Action to create a new task.
 */
public class NewTaskAction extends AbstractAction {
    
    private TimeTrackerPanel _panel;
    
    
    /**
     * Create a new NewTaskAction for the specified panel.
     */
	public NewTaskAction(TimeTrackerPanel panel) {
		super("New Task", new ImageIcon(NewTaskAction.class
				.getResource("/com/rensalix/clockease/images/newtask.png")));
        _panel = panel;
	}


	public void actionPerformed(ActionEvent e) {
        TimeLog timeLog = _panel.getTimeLog();
        if (timeLog != null) {
            // The new task gets a random id and a null title.
            Task task = new Task();
            timeLog.getTaskList().addElement(task);
            // This relies on the table already showing the new task as its last row after the
            // append.
            _panel.setSelectedRowIndex(_panel.getRowCount() - 1);
        }
	}
    
    
    @Override
    public boolean isEnabled() {
        // The action is always enabled; when the panel has no time log, actionPerformed just does
        // nothing.
        return true;
    }

}
