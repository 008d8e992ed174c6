/*
 * Swing action that swaps the selected task with the one below it in the time log and moves the
 * selection down so it stays on that task.
 */
package com.rensalix.clockease;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

/**
 * An action that moves the current task down the list of tasks.
 */
public class MoveTaskDownAction extends AbstractAction {
    
    private TimeTrackerPanel _panel;
    

    public MoveTaskDownAction (TimeTrackerPanel panel) {
        // The icon path is absolute, so looking it up through NewTaskAction.class works the same
        // way.
        super("Move down", new ImageIcon(NewTaskAction.class
            .getResource("/com/rensalix/clockease/images/movedown.png")));
        _panel = panel;
    }

    
    public void actionPerformed (ActionEvent e) {
        int selectedIndex = _panel.getSelectedRowIndex();
        if (selectedIndex != -1) {
            _panel.getTimeLog().moveTaskAtIndexDown(selectedIndex);
            // The selection follows the moved task to its new row.
            _panel.setSelectedRowIndex(selectedIndex + 1);
        }
    }
    
    
    @Override
    public boolean isEnabled () {
        // The action is enabled only when a row is selected and it is not the last one; with 3
        // rows, it is enabled for rows 0 and 1 but not row 2.
        return _panel.getSelectedRowIndex() != -1 &&
               _panel.getSelectedRowIndex() < _panel.getRowCount() - 1;
    }
}
