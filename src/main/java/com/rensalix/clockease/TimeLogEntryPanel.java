/*
 * Swing panel that shows a time log's entries in a table, with a toolbar holding one delete
 * button. The table allows single selection only. Each selection change updates the button's
 * enabled state from its action. setTimeLog passes the log to the table model, which supplies the
 * rows.
 */
package com.rensalix.clockease;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class TimeLogEntryPanel extends JPanel implements ListSelectionListener {
    
    private TimeLog _timeLog;
    private TimeLogEntryTableModel _timeLogEntryTableModel = new TimeLogEntryTableModel();
    private DefaultListSelectionModel _selectionModel = new DefaultListSelectionModel();
    
    /** Creates new form TimeLogEntryPanel */
    public TimeLogEntryPanel() {
        // Set before initComponents installs this model on the table.
        _selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        initComponents();
        
        // Must follow initComponents, because the table exists only after it. The table's
        // selection model is _selectionModel at this point.
        _timeLogEntryTable.getSelectionModel().addListSelectionListener(this);
        
        addActionsToButtons();
        
        // Must follow addActionsToButtons, because updateButtons reads the button's action.
        updateButtons();
    }
    
    public void setTimeLog(TimeLog timeLog) {
        _timeLog = timeLog;
        _timeLogEntryTableModel.setTimeLog(timeLog);
    }
    
    public int getSelectedIndex() {
        // -1 when no row is selected.
        return _timeLogEntryTable.getSelectedRow();
    }
    
    public TimeLog getTimeLog() {
        return _timeLog;
    }
    
    public void clearSelection() {
        _timeLogEntryTable.clearSelection();
    }
    
    /** Disposing the window stops the table model's refresh timer. */
    public void removeNotify() {
        super.removeNotify();
        _timeLogEntryTableModel.stopUpdateTimer();
    }
    
    public void valueChanged(ListSelectionEvent e) {
        updateButtons();        
    }
    
    private void initComponents() {
  _toolbar = new JToolBar();
  _deleteButton = new JButton();
  _scrollPane = new JScrollPane();
  _timeLogEntryTable = new JTable();
  
  setLayout(new BorderLayout());
  
  _toolbar.setFloatable(false);
  _deleteButton.setFont(new Font("SansSerif", Font.PLAIN, 10));
  _deleteButton.setMnemonic('d');
  _deleteButton.setHorizontalTextPosition(SwingConstants.CENTER);
  _deleteButton.setVerticalTextPosition(SwingConstants.BOTTOM);

  _toolbar.add(_deleteButton);

  add(_toolbar, BorderLayout.NORTH);
  
  _timeLogEntryTable.setModel(_timeLogEntryTableModel);
  _timeLogEntryTable.setSelectionModel(_selectionModel);
  _scrollPane.setViewportView(_timeLogEntryTable);

  add(_scrollPane, BorderLayout.CENTER);


}
    private void updateButtons() {
        // Copies the action's enabled state onto the button.
        _deleteButton.setEnabled(_deleteButton.getAction().isEnabled());
    }

    private void addActionsToButtons() {
        _deleteButton.setAction(new DeleteTimeLogEntryAction(this));
    }

    private JButton _deleteButton;
    private JScrollPane _scrollPane;
    private JTable _timeLogEntryTable;
    private JToolBar _toolbar;
}
