package com.rensalix.clockease;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The component for displaying and manipulating tasks to be clocked in and 
 * out.  Contains toolbar and table of task objects.
 */
public class TimeTrackerPanel extends javax.swing.JPanel implements ListSelectionListener
{
    private TimeLog _timeLog;
    private TimeTableModel _timeTableModel;
    private DefaultListSelectionModel _selectionModel;
    private int _previousSelectedRow = -1;
    private EventListenerList _listeners = new EventListenerList();

    public TimeTrackerPanel()
    {
        _timeTableModel = new TimeTableModel();
        _selectionModel = new DefaultListSelectionModel();
        _selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        initComponents();
        _timeTrackerTable.getSelectionModel().addListSelectionListener(this);

        // column widths
        javax.swing.table.TableColumnModel columnModel;
        columnModel = _timeTrackerTable.getColumnModel();
        _timeTrackerTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        columnModel.getColumn(0).setMaxWidth(64);
        columnModel.getColumn(1).setMaxWidth(256);
        columnModel.getColumn(2).setMaxWidth(256);

        addActionsToButtons();
        updateControls();
    }

    /**
     * Sets the TimeLog that this component will use for storing and loading
     * items, and for clocking in and out (active flag).  Hands it to the
     * table model.
     * @param timeLog new timeLog
     */
    public void setTimeLog(TimeLog timeLog)
    {
        _timeLog = timeLog;
        // tell the table model
        _timeTableModel.setTimeLog(timeLog);
    }

    /**
     * @return the current TimeLog, or null
     */
    public TimeLog getTimeLog()
    {
        return _timeLog;
    }

    /**
     * Creates and lays out the components (toolbar, table and notes pane)
     */
     private void initComponents()
    {
		_toolbar = new javax.swing.JToolBar();
		_newButton = new javax.swing.JButton();
		_deleteButton = new javax.swing.JButton();
		_spacer = new javax.swing.JLabel();
		_upButton = new javax.swing.JButton();
		_downButton = new javax.swing.JButton();
		_splitPane = new javax.swing.JSplitPane();
		_scrollPanel = new javax.swing.JScrollPane();
		_timeTrackerTable = new javax.swing.JTable();
		_notesPanel = new javax.swing.JPanel();
		_titleForTextBox = new javax.swing.JLabel();
		_scrollPanelForLogEntryNotes = new javax.swing.JScrollPane();
		_logEntryNotesTextPane = new javax.swing.JTextPane();

		setLayout(new java.awt.BorderLayout());

		_toolbar.setFloatable(false);
		_toolbar.setRollover(true);
		_toolbar.setMaximumSize(new java.awt.Dimension(57, 64));
		_toolbar.setMinimumSize(new java.awt.Dimension(57, 64));
		_newButton.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
		_newButton.setMnemonic('n');
		_newButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		_newButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		_toolbar.add(_newButton);

		_deleteButton.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
		_deleteButton.setMnemonic('d');
		_deleteButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		_deleteButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		_toolbar.add(_deleteButton);

		_spacer.setText(" ");
		_toolbar.add(_spacer);

		_upButton.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
		_upButton.setMnemonic('u');
		_upButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		_upButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		_toolbar.add(_upButton);

		_downButton.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 10));
		_downButton.setMnemonic('w');
		_downButton.setHorizontalTextPosition(javax.swing.SwingConstants.CENTER);
		_downButton.setVerticalTextPosition(javax.swing.SwingConstants.BOTTOM);
		_toolbar.add(_downButton);

		add(_toolbar, java.awt.BorderLayout.NORTH);

		_splitPane.setDividerLocation(250);
		_splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
		_timeTrackerTable.setModel(_timeTableModel);
		_timeTrackerTable.setSelectionModel(_selectionModel);
		_scrollPanel.setViewportView(_timeTrackerTable);

		_splitPane.setLeftComponent(_scrollPanel);

		_notesPanel.setLayout(new java.awt.BorderLayout());

		_titleForTextBox.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
		_titleForTextBox.setText("Log entry notes for selected task:");
		_notesPanel.add(_titleForTextBox, java.awt.BorderLayout.NORTH);

		_scrollPanelForLogEntryNotes.setViewportView(_logEntryNotesTextPane);
		_notesPanel.add(_scrollPanelForLogEntryNotes, java.awt.BorderLayout.CENTER);

		_splitPane.setRightComponent(_notesPanel);
		add(_splitPane, java.awt.BorderLayout.CENTER);
    }

    /**
     * Disposing the window stops the table model's refresh timer.
     */
    public void removeNotify()
    {
        super.removeNotify();
        _timeTableModel.stopUpdateTimer();
    }

    /**
     * listener wrapper.  called when selection in table changes
     * @param e list event
     */
    public void valueChanged(ListSelectionEvent e)
    {
        // forward to my listeners
        ListSelectionListener [] listeners =
            _listeners.getListeners(ListSelectionListener.class);
        for (ListSelectionListener listener : listeners)
        {
            listener.valueChanged(e);
        }
        // update our own stuff
        updateControls();
    }

    /**
     * Adds an event listener that will see when the table selection changes
     * @param listener listener to add
     */
    public void addListSelectionListener(ListSelectionListener listener)
    {
        _listeners.add(ListSelectionListener.class, listener);
    }

    /**
     * Removes an event listener
     * @param listener listener to remove
     */
    public void removeListSelectionListener(ListSelectionListener listener)
    {
        _listeners.remove(ListSelectionListener.class, listener);
    }

    /**
     * @return the selected row number, or -1
     */
    public int getSelectedRowIndex()
    {
        return _timeTrackerTable.getSelectedRow();
    }

    /**
     * @return the selected Task, or null
     */
    public Task getSelectedTask()
    {
        Task result = null;
        int selectedRowIndex = getSelectedRowIndex();
        if (selectedRowIndex != -1)
        {
            result = (Task)_timeLog.getTaskList().elementAt(selectedRowIndex);
        }
        return result;
    }

    /**
     * deselects any selection that might be made
     */
    public void clearSelection()
    {
        _timeTrackerTable.clearSelection();
    }

    /**
     *
     * @return the current number of rows on the table
     */
    public int getRowCount()
    {
        return _timeTrackerTable.getRowCount();
    }

    /**
     * sets the current selection
     * @param i row to select.
     */
    public void setSelectedRowIndex(int i)
    {
        _timeTrackerTable.getSelectionModel().setSelectionInterval(i, i);
    }

    /**
     * sets the enabled stuff on buttons and text boxes
     */
    private void updateControls()
    {
        _newButton.setEnabled(_newButton.getAction().isEnabled());
        _deleteButton.setEnabled(_deleteButton.getAction().isEnabled());
        _upButton.setEnabled(_upButton.getAction().isEnabled());
        _downButton.setEnabled(_downButton.getAction().isEnabled());
        updateLogEntryTextBox();
    }

    /**
     * copy log entry notes back to former selected task
     * and show the notes of the newly selected one
     */
    private void updateLogEntryTextBox()
    {
        // if the selection has changed, save the old notes first.
        int selectedRow = _timeTrackerTable.getSelectedRow();
        if ((selectedRow != _previousSelectedRow) &&
            (_previousSelectedRow != -1))
        {
            // this is a changed selection.
            // check to see if we need to save off previous stuff in the text box.
            String newText = _logEntryNotesTextPane.getText();
			Task task =
                (Task)_timeLog.getTaskList().elementAt(_previousSelectedRow);
            if ((task != null) && (!newText.equals(task.getLogText())))
            {
                task.setLogText(newText);
            }
        }
        if (selectedRow == -1)
        {
            // nothing selected: clear and disable the notes box.
            _logEntryNotesTextPane.setText("");
            _logEntryNotesTextPane.setEnabled(false);
            _titleForTextBox.setEnabled(false);
        }
        else
        {
            // log stuff into the text box
			Task task = (Task)_timeLog.getTaskList().elementAt(selectedRow);
            _logEntryNotesTextPane.setText(task.getLogText());
            _logEntryNotesTextPane.setEnabled(true);
            _titleForTextBox.setEnabled(true);
        }
        _previousSelectedRow = selectedRow;
    }

    /**
     * adds the action classes to the buttons
     */
    private void addActionsToButtons()
    {
        // create all the actions and add to toolbar
        _newButton.setAction(new NewTaskAction(this));
        _deleteButton.setAction(new DeleteTaskAction(this));
        _upButton.setAction(new MoveTaskUpAction(this));
        _downButton.setAction(new MoveTaskDownAction(this));
    }

    private javax.swing.JButton _deleteButton;
    private javax.swing.JButton _downButton;
    private javax.swing.JTextPane _logEntryNotesTextPane;
    private javax.swing.JButton _newButton;
    private javax.swing.JScrollPane _scrollPanel;
    private javax.swing.JScrollPane _scrollPanelForLogEntryNotes;
    private javax.swing.JLabel _spacer;
    private javax.swing.JSplitPane _splitPane;
    private javax.swing.JTable _timeTrackerTable;
    private javax.swing.JLabel _titleForTextBox;
    private javax.swing.JToolBar _toolbar;
    private javax.swing.JButton _upButton;
    private javax.swing.JPanel _notesPanel;
}
