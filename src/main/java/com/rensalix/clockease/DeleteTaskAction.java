/*
 * Swing action that asks the user to confirm and then removes the task selected in a
 * TimeTrackerPanel from that panel's time log. It is enabled only while a row is selected.
 */
package com.rensalix.clockease;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Action to delete the selected task.
 */
public class DeleteTaskAction extends AbstractAction {
    
    private TimeTrackerPanel _panel;
    
    
    /**
     * Create a new DeleteTaskAction for the specified panel.
     */
    public DeleteTaskAction(TimeTrackerPanel panel) {
        super("Delete Task", new ImageIcon(DeleteTaskAction.class
            .getResource("/com/rensalix/clockease/images/deletetask.png")));
        _panel = panel;
    }
    
    
    public void actionPerformed(ActionEvent e) {
        Task task = _panel.getSelectedTask();
        if (task != null) {
            String title = task.getTitle();
            // String.format would print a null title as the word null, so an untitled task is
            // shown as ''.
            if (title == null)
                title = "";
            if (JOptionPane.showConfirmDialog(_panel, String.format(
                    "Are you sure you wish to delete the task '%s'?",
                    title), "Confirm Delete Task",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                // The selection is dropped first, while the task is still in the log, and only
                // then is the task deleted.
                _panel.clearSelection();
                _panel.getTimeLog().deleteTask(task);
            }
        }
    }
    
    
    @Override
    public boolean isEnabled() {
        // The enabled state is worked out from the panel's selection each time it is asked for, so
        // setEnabled does not change what this returns; -1 means no row is selected.
        return (_panel.getSelectedRowIndex() != -1);
    }

}
