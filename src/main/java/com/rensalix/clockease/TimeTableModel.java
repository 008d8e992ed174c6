/*
 * Shows a TimeLog's task list as a Swing table, one row per task with an active checkbox, total
 * time, today's time and title. setTimeLog re-registers this model with the new log and fires a
 * whole-table refresh, while an entry change from the log refreshes only the affected task's row.
 * A one-thread scheduled executor ticks every second and posts work to the Swing event thread,
 * which repaints the active task's row and repaints all rows on the first tick that finds a log
 * and whenever the calendar day differs from the previous tick. Editing the checkbox switches the
 * active task through the log, and editing the title updates the task and calls taskListUpdated.
 */
package com.rensalix.clockease;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This table model is to be used for displaying rows in the TimeTrackerPanel.
 */
public class TimeTableModel implements TableModel, TimeLog.Listener
{
    /**
     * Null until setTimeLog is called; while null, reads return zero rows or null cells and edits
     * are ignored.
     */
    private TimeLog _timeLog;

    /**
     * Header order must match the COLUMN_* index constants below.
     */
    private static final String [] COLUMNS = 
        new String [] { "Active", "Total", "Today", "Task name" };

    private static final int COLUMN_ACTIVE = 0;
    private static final int COLUMN_TOTAL = 1;
    private static final int COLUMN_TODAY = 2;
    private static final int COLUMN_TASK = 3;

    private EventListenerList _listeners = new EventListenerList();
    /**
     * Created in the constructor and stopped only by stopUpdateTimer.
     */
    private ScheduledExecutorService _updateTimer;
    /**
     * Time of the previous tick that found a log, read and written only on the Swing event thread;
     * null forces a full refresh on the next such tick.
     */
    private Date _previousUpdateTime = null;

    /**
     * The first tick runs immediately, and ticks before setTimeLog do nothing because the posted
     * work checks for a null log.
     */
    public TimeTableModel()
    {
        _updateTimer = Executors.newScheduledThreadPool(1);

        // refresh the active task's row every second, and all rows
        // when the date has rolled over.
        _updateTimer.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                // Runs on the timer thread and only posts work to the Swing event thread.
                TimeTableModel.this.updateActiveRow();
            }
        }, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * Stops the refresh timer for good. The panel calls this when its window is disposed, so the
     * timer thread ends and no more refresh events keep the program from exiting.
     */
    public void stopUpdateTimer()
    {
        _updateTimer.shutdown();
    }

    /**
     * Precondition: timeLog must not be null, since addListener is called on it directly; the old
     * log is unregistered first.
     */
    public void setTimeLog(TimeLog timeLog)
    {
        if (_timeLog != null)
        {
            _timeLog.removeListener(this);
        }
        _timeLog = timeLog;
        _timeLog.addListener(this);
        timeLogStructureChanged(new TimeLog.TimeLogEvent(_timeLog));
    }

    public int getRowCount()
    {
        return (_timeLog == null) ? 0 :
            _timeLog.getTaskList().size();
    }

    public int getColumnCount()
    {
        return COLUMNS.length;
    }

    public String getColumnName(int columnIndex)
    {
        return COLUMNS[columnIndex];
    }

    public Class<?> getColumnClass(int columnIndex)
    {
        // Reporting Boolean for the active column lets JTable draw and edit it as a checkbox.
        return (columnIndex == COLUMN_ACTIVE) ? Boolean.class : String.class;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        // The time columns are derived from the log, so only the active flag and the title can be
        // edited.
        return (columnIndex == COLUMN_ACTIVE) ||
            (columnIndex == COLUMN_TASK);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        Object result = null;
        if (_timeLog != null)
        {
            Task task =
                (Task)_timeLog.getTaskList().get(rowIndex);
            switch (columnIndex)
            {
                case COLUMN_ACTIVE:
                    // UUID.equals(null) is false, so no row is checked when no task is active.
                    result = task.getId().equals(_timeLog.getActiveTaskId());
                    break;
                case COLUMN_TOTAL:
                    result = _timeLog.totalTimeForTask(task.getId()).getAsHHMMSS();
                    break;
                case COLUMN_TODAY:
                    // Today's time is taken against the clock at each read, which is why the
                    // day-rollover refresh is needed.
                    result = _timeLog.todayTimeForTask(task.getId(), new Date()).getAsHHMMSS();
                    break;
                case COLUMN_TASK:
                    result = task.getTitle();
                    break;
                default:
                    throw new RuntimeException("Unknown column id" + columnIndex);
            }
        }
        return result;
    }

    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        if (_timeLog != null)
        {
            Task task =
                (Task)_timeLog.getTaskList().get(rowIndex);
            switch (columnIndex)
            {
                // The submitted checkbox value is ignored; the edit toggles based on the current
                // active id. If row 2 is active, clicking row 2 deactivates it with
                // activateTask(null), while clicking row 0 makes row 0's task active.
                case COLUMN_ACTIVE:
                    // if already active, set to inactive
                    if (task.getId().equals(_timeLog.getActiveTaskId()))
                    {
                        _timeLog.activateTask(null);
                    }
                    else
                    {
                        _timeLog.activateTask(task.getId());
                    }
                    break;
                case COLUMN_TASK:
                    // A null value would throw here, since toString is called on it.
                    task.setTitle(aValue.toString());
                    // Lets the log inform its listeners, including this model, that the task list
                    // changed.
                    _timeLog.taskListUpdated();
                    break;
                default:
                    throw new RuntimeException("Unknown or uneditable column id" + columnIndex);
            }
        }
    }

    public void addTableModelListener(TableModelListener l)
    {
        _listeners.add(TableModelListener.class, l);
    }

    public void removeTableModelListener(TableModelListener l)
    {
        _listeners.remove(TableModelListener.class, l);
    }

    public void timeLogStructureChanged(TimeLog.TimeLogEvent evt)
    {
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Refreshes only the row of the entry's task, looked up by the task id; evt.getEntry() must
     * not be null and _timeLog must be set.
     */
    public void timeLogEntryNewOrChanged(TimeLog.TimeLogEvent evt)
    {
        // lookup new or changed task and fire event for that row.
        int row = _timeLog.taskListIndexForId(evt.getEntry().getTaskId());
        fireTableChanged(new TableModelEvent(this, row));
    }

    private void fireTableChanged(TableModelEvent evt)
    {
        TableModelListener[] listeners =
            _listeners.getListeners(TableModelListener.class);
        for (TableModelListener listener : listeners)
        {
            listener.tableChanged(evt);
        }
    }

    /**
     * Called on the timer thread; all reads of the log and all firing happen in the posted
     * Runnable on the Swing event thread.
     */
    private void updateActiveRow()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (_timeLog != null)
                {
                    Date now = new Date();
                    UUID activeId =
                        _timeLog.getActiveTaskId();
                    // always update active time
                    if (activeId != null)
                    {
                        int row =
                            _timeLog.taskListIndexForId(activeId);
                        // -1 means the active id is not in the task list, and no row event is
                        // sent.
                        if (row != -1)
                        {
                            fireTableChanged(
                                new TableModelEvent(TimeTableModel.this, row));
                        }
                    }
                    // always update totals if the date has rolled over in the meantime.
                    if (_previousUpdateTime == null)
                    {
                        // The first tick that finds a log repaints everything and sets the
                        // baseline date for later comparisons.
                        fireTableChanged(
                            new TableModelEvent(TimeTableModel.this));
                    }
                    else
                    {
                        // Compares year, month and day in the default calendar. For example, a
                        // previous tick at 23:59:59 on the 4th and a tick at 00:00:00 on the 5th
                        // differ in day, so every row is repainted and Today restarts.
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(_previousUpdateTime);
                        int prevYear = cal.get(Calendar.YEAR);
                        int prevMonth = cal.get(Calendar.MONTH);
                        int prevDay = cal.get(Calendar.DAY_OF_MONTH);
                        cal.setTime(now);
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int day = cal.get(Calendar.DAY_OF_MONTH);
                        if (year != prevYear ||
                            month != prevMonth ||
                            day != prevDay)
                        {
                            fireTableChanged(
                                new TableModelEvent(TimeTableModel.this));
                        }
                    }
                    // Stored after both checks so the next tick compares against this one.
                    _previousUpdateTime = now;
                }
            }
        });
    }
}
