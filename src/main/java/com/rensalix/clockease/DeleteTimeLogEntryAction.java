/*
 * Swing action that deletes the time log entry selected in a TimeLogEntryPanel after the user
 * confirms a dialog naming the entry's task. The panel's selected index is used directly as a
 * position in the time log's entry vector.
 */
package com.rensalix.clockease;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

/**
 * Action to delete the selected time log entry.
 */
public class DeleteTimeLogEntryAction extends AbstractAction {
    
    private TimeLogEntryPanel _panel;
    
    
    /**
     * Create a new DeleteTimeLogEntryAction for the specified panel.
     */
    public DeleteTimeLogEntryAction(TimeLogEntryPanel panel) {
        // The icon path is absolute, so looking it up through DeleteTaskAction.class finds it the
        // same way this class would.
        super("Delete Entry", new ImageIcon(DeleteTaskAction.class
            .getResource("/com/rensalix/clockease/images/deletetimelogentry.png")));
        _panel = panel;
    }
    
    
    public void actionPerformed(ActionEvent e) {
        int selectedIndex = _panel.getSelectedIndex();
        if (selectedIndex != -1) {
            TimeLog timeLog = _panel.getTimeLog();
            // This relies on list row n showing entry n of the vector; the cast is needed because
            // elementAt returns a plain Object here.
            TimeLogEntry entry = (TimeLogEntry)timeLog.getTimeLogEntries().elementAt(selectedIndex);
            // The entry stores only a task id, so the title is found by looking that id up in the
            // same time log.
            String title = timeLog.taskForId(entry.getTaskId()).getTitle();
            if (title == null)
                title = "";
            if (JOptionPane.showConfirmDialog(_panel, String.format(
                    "Are you sure you wish to delete this time log entry for task '%s'?",
                    title), "Confirm Delete Log Entry",
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                _panel.clearSelection();
                // The entry is removed by the index read before the dialog opened, not by
                // identity.
                timeLog.getTimeLogEntries().removeElementAt(selectedIndex);
            }
        }
    }
    
    
    @Override
    public boolean isEnabled() {
        return (_panel.getSelectedIndex() != -1);
    }

}
