package com.rensalix.clockease;

import java.awt.EventQueue;

import javax.swing.ImageIcon;

/**
 * The empty frame that contains all the pieces.
 */
public class TimeTrackerFrame extends javax.swing.JFrame
{
    private TimeLog _timeLog;
    private ReportPanel _reportPanel;
    private javax.swing.JTabbedPane _tabPane;
    private TimeLogEntryPanel _timeLogEntryPanel;
    private TimeTrackerPanel _timeTrackerPanel;

    /**
     * Default constructor.  Sets the icon and builds the components.
     */
    public TimeTrackerFrame()
    {
        setIconImage(new ImageIcon(getClass().getResource("/com/rensalix/clockease/images/clockease.png")).getImage());
        initComponents();
    }

    /**
     * Sets the TimeLog for use, and hands it off to the subcomponents.
     * Subcomponents initialize the TimeLog into their state.
     * @param timeLog new timelog in use.
     */
    public void setTimeLog(TimeLog timeLog)
    {
        _timeLog = timeLog;
        _timeTrackerPanel.setTimeLog(timeLog);
        _timeLogEntryPanel.setTimeLog(timeLog);
        _reportPanel.setTimeLog(timeLog);
    }

    /**
     * creates and lays out the tabs of this frame
     */
    private void initComponents() 
    {
		_tabPane = new javax.swing.JTabbedPane();
        _timeTrackerPanel = new TimeTrackerPanel();
        _timeLogEntryPanel = new TimeLogEntryPanel();
        _reportPanel = new ReportPanel();

        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        setTitle("ClockEase");
        
        _tabPane.setFont(new java.awt.Font("SansSerif", java.awt.Font.PLAIN, 12));
		_tabPane.addTab("Task List", _timeTrackerPanel);
        _tabPane.addTab("Log Entries", _timeLogEntryPanel);
        _tabPane.addTab("Report", _reportPanel);

        getContentPane().add(_tabPane, java.awt.BorderLayout.CENTER);

        pack();
    }

    /**
     * dev launcher
     * @param args command line parms
     */
    public static void main(String args[]) 
    {
        EventQueue.invokeLater(new Runnable() 
        {
            public void run() {
                new TimeTrackerFrame().setVisible(true);
            }
        });
    }
    
    public TimeLog getTimeLog()
    {
    	return _timeLog;
    }

	public TimeTrackerPanel getTimeTrackerPanel()
	{
		return _timeTrackerPanel;
	}
}
