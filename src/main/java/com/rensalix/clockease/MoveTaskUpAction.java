/*
 * Swing action that swaps the selected task with the one above it in the time log and keeps the
 * selection on the moved task.
 */
package com.rensalix.clockease;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * An action to move the current task up the list of tasks.
 */
public class MoveTaskUpAction extends AbstractAction {
    
    private TimeTrackerPanel _panel;
    
    
    public MoveTaskUpAction (TimeTrackerPanel panel) {
        super("Move up", new ImageIcon(NewTaskAction.class
            .getResource("/com/rensalix/clockease/images/moveup.png")));
        _panel = panel;
    }


    public void actionPerformed (ActionEvent e) {
        int selectedIndex = _panel.getSelectedRowIndex();
        if (selectedIndex != -1) {
            // The selection is dropped first, so the notes pane is written back to the selected
            // task before the swap moves another task into its row.
            _panel.clearSelection();
            _panel.getTimeLog().moveTaskAtIndexUp(selectedIndex);
            // The selection follows the task; the isEnabled check keeps this from going below 0.
            _panel.setSelectedRowIndex(selectedIndex - 1);
        }
    }
    
    
    @Override
    public boolean isEnabled () {
        // A value greater than 0 rules out both no selection (-1) and the top row, which has
        // nothing above it.
        return _panel.getSelectedRowIndex() > 0;
    }
}
