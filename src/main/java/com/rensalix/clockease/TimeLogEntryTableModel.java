/*
 * Shows a TimeLog's entry list as a Swing table, one row per entry with start, end, elapsed and
 * task-title columns. setTimeLog moves this model's registration from the old log to the new one
 * and fires a whole-table change, and each later log callback fires another whole-table change to
 * every registered TableModelListener. From construction, a one-thread scheduled executor ticks
 * once a second and posts a repaint of the last row to the Swing event thread while the log
 * reports an active task. Edits to the start and end cells are parsed by parseTime, checked
 * against the other end of the same entry, written to the entry and reported back to the log with
 * timeLogEntryNewOrChanged.
 */
package com.rensalix.clockease;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * This table model is to be used for displaying items in the TimeLogEntryPanel.
 */
public class TimeLogEntryTableModel implements TableModel, TimeLog.Listener
{
    /**
     * Null until setTimeLog is called; while null, every read returns zero rows or a null cell and
     * edits are ignored.
     */
    private TimeLog _timeLog;

    /**
     * Header order must match the COLUMN_* index constants below.
     */
    private static final String [] COLUMNS =
        new String [] { "Start Time", "End Time", "Elapsed", "Task name" };

    private static final int COLUMN_START = 0;
    private static final int COLUMN_END = 1;
    private static final int COLUMN_ELAPSED = 2;
    private static final int COLUMN_TASK_NAME = 3;

    private EventListenerList _listeners = new EventListenerList();
    /**
     * One thread, started in the constructor and ended only by stopUpdateTimer; after shutdown no
     * more refresh ticks run.
     */
    private ScheduledExecutorService _updateTimer =
        Executors.newScheduledThreadPool(1);

    /**
     * The first tick runs at once (delay 0) and then every second; ticks before setTimeLog do
     * nothing because updateActiveRow checks for a null log.
     */
    public TimeLogEntryTableModel()
    {
        // schedule refresh of active entry (end time, elapsed time)
        _updateTimer.scheduleAtFixedRate(new Runnable()
        {
            public void run()
            {
                // Runs on the timer thread; updateActiveRow only posts work to the Swing event
                // thread, so no table events are fired from here.
                TimeLogEntryTableModel.this.updateActiveRow();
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
     * Precondition: timeLog must not be null, since addListener is called on it directly; the
     * previous log is unregistered first so it stops driving this model.
     */
    public void setTimeLog(TimeLog timeLog)
    {
        if (_timeLog != null)
        {
            _timeLog.removeListener(this);
        }
        _timeLog = timeLog;
        _timeLog.addListener(this);
        // Reuses the structure callback so attached tables re-read the row count and every cell.
        timeLogStructureChanged(new TimeLog.TimeLogEvent(_timeLog));
    }

    public int getRowCount()
    {
        return (_timeLog == null) ? 0 :
            _timeLog.getTimeLogEntries().size();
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
        return String.class;
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return (columnIndex == COLUMN_START) || (columnIndex == COLUMN_END);
    }

    public Object getValueAt(int rowIndex, int columnIndex)
    {
        // The display pattern is the first one parseTime accepts, so a shown time can be edited
        // and parsed back unchanged.
        SimpleDateFormat sdf =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Object result = null;
        if (_timeLog != null)
        {
            TimeLogEntry entry =
                (TimeLogEntry)_timeLog.getTimeLogEntries().get(rowIndex);
            switch (columnIndex)
            {
                case COLUMN_START:
                    result = sdf.format(entry.getStartTime());
                    break;
                case COLUMN_END:
                    // An entry with no end time shows an empty cell; an empty end is also how the
                    // last entry is reopened in setValueAt.
                    Date endTime = entry.getEndTime();
                    if (endTime != null)
                    {
                        result = sdf.format(endTime);
                    }
                    else
                    {
                        result = "";
                    }
                    break;
                case COLUMN_ELAPSED:
                    // Computed afresh on every read, so the once-a-second repaint of the last row
                    // re-evaluates it.
                    ElapsedTime elapsed =
                        new ElapsedTime(entry.getStartTime(), entry.getEndTime());
                    result = elapsed.getAsHHMMSS();
                    break;
                case COLUMN_TASK_NAME:
                    UUID taskId = entry.getTaskId();
                    Task task = _timeLog.taskForId(taskId);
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
        // Values arrive as strings, matching the String class that getColumnClass reports for
        // every column.
        String value = (String)aValue;
        if (_timeLog != null)
        {
            TimeLogEntry entry = (TimeLogEntry)_timeLog.getTimeLogEntries().get(rowIndex);
            switch (columnIndex)
            {
                case COLUMN_START:
                case COLUMN_END:
                    // The log is notified after every start or end edit that parses, including one
                    // rejected by a dialog, in which case listeners refresh with unchanged data.
                    try
                    {
                        Date parsed = null;
                        // Blank or whitespace-only input means no time and skips parsing, which
                        // would otherwise report it as an unparseable value.
                        if (!value.trim().equals(""))
                        {
                            parsed = parseTime(value);
                        }
                        if (columnIndex == COLUMN_START)
                        {
                            if (parsed == null)
                            {
                                JOptionPane.showMessageDialog(null,
                                    "Start time cannot be empty.",
                                    "Invalid time",
                                    JOptionPane.ERROR_MESSAGE);
                            }
                            else
                            {
                                // An entry without an end is compared with the current time, so
                                // its start cannot lie in the future; for example, at 10:00 a
                                // start of 10:30 is rejected.
                                Date endTime = entry.getEndTime();
                                if (endTime == null)
                                {
                                    endTime = new Date();
                                }
                                long endTimeMillis = endTime.getTime();
                                // Only a start strictly later than the end is refused; a start
                                // equal to the end is accepted and gives zero elapsed time.
                                if (parsed.getTime() > endTimeMillis)
                                {
                                    JOptionPane.showMessageDialog(null,
                                        "Start time cannot be after end time.",
                                        "Invalid time",
                                        JOptionPane.ERROR_MESSAGE);
                                }
                                else
                                {
                                    entry.setStartTime(parsed);
                                }
                            }
                        }
                        else
                        {
                            if (parsed != null)
                            {
                                Date startTime = entry.getStartTime();
                                long startTimeMillis = startTime.getTime();
                                // Only an end strictly earlier than the start is refused; equal
                                // times are accepted.
                                if (parsed.getTime() < startTimeMillis)
                                {
                                    JOptionPane.showMessageDialog(null,
                                        "End time cannot be before start time.",
                                        "Invalid time",
                                        JOptionPane.ERROR_MESSAGE);
                                }
                                else
                                {
                                    entry.setEndTime(parsed);
                                }
                            }
                            else
                            {
                                // can only set to null (empty) if it's last row
                                if (rowIndex != (_timeLog.getTimeLogEntries().size() - 1))
                                {
                                    JOptionPane.showMessageDialog(null,
                                        "Only the last task in the log can be active.",
                                        "Invalid time",
                                        JOptionPane.ERROR_MESSAGE);
                                }
                                else
                                {
                                    // Clearing the end is allowed only on the last row, the row
                                    // that updateActiveRow keeps repainting.
                                    entry.setEndTime(null);
                                }
                            }
                        }
                        // notify others something changed
                        _timeLog.timeLogEntryNewOrChanged(entry, rowIndex);
                    }
                    catch (ParseException e)
                    {
                        // handled and user alerted in parseTime
                    }
                    // A ParseException means parseTime has already shown its dialog; the entry is
                    // left as it was and the log is not notified.
                    break;
                default:
                    // Reached only for columns that isCellEditable reports as read-only.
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

    /**
     * Repaints the whole table, since a structural change can alter the row count.
     */
    public void timeLogStructureChanged(TimeLog.TimeLogEvent evt)
    {
        fireTableChanged(new TableModelEvent(this));
    }

    /**
     * Also repaints the whole table rather than one row, because a new entry adds a row.
     */
    public void timeLogEntryNewOrChanged(TimeLog.TimeLogEvent evt)
    {
        fireTableChanged(new TableModelEvent(this));
    }

    private void fireTableChanged(TableModelEvent evt)
    {
        // getListeners returns an array copy, so listeners added or removed during dispatch do not
        // disturb this loop.
        TableModelListener[] listeners =
            _listeners.getListeners(TableModelListener.class);
        for (TableModelListener listener : listeners)
        {
            listener.tableChanged(evt);
        }
    }

    /**
     * Called on the timer thread; the log is read and events are fired inside the posted Runnable,
     * so both happen on the Swing event thread.
     */
    private void updateActiveRow()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                if (_timeLog != null)
                {
                    UUID activeId =
                        _timeLog.getActiveTaskId();
                    if (activeId != null)
                    {
                        // row is same index as end of log entries list.
                        int row =
                            _timeLog.getTimeLogEntries().size() - 1;
                        // The size is 0 and the row is -1 when the entry list is empty, even if a
                        // task id is active; then nothing is fired.
                        if (row != -1)
                        {
                            fireTableChanged(
                                new TableModelEvent(TimeLogEntryTableModel.this, row));
                        }
                    }
                }
            }
        });
    }

    /**
     * Tries the three patterns in order and keeps the first that parses; if none parses, it
     * prefixes today's date and tries once more. For example, "14:30" fails every pattern, becomes
     * today's date plus " 14:30", and then matches "yyyy-MM-dd HH:mm".
     */
    private Date parseTime(String value)
        throws ParseException
    {
        Date result = null;
        String [] acceptableFormats =
            new String [] {"yyyy-MM-dd HH:mm:ss",
                           "yyyy-MM-dd hh:mm a",
                           "yyyy-MM-dd HH:mm"};
        // Ensures the date prefix is added at most once, which bounds the loop at two passes.
        boolean triedWithPrependedDate = false;
        do
        {
            for (String format : acceptableFormats)
            {
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                try
                {
                    result = sdf.parse(value);
                    // Leaves only the pattern loop; the do-while then ends because result is set.
                    break;
                }
                catch (ParseException ex)
                {
                    // try the next format
                }
            }

            // if failed, try to prepend date
            if (result == null)
            {
                if (!triedWithPrependedDate)
                {
                    SimpleDateFormat justDate = new SimpleDateFormat("yyyy-MM-dd");
                    String dateNow = justDate.format(new Date());
                    value = dateNow + " " + value;
                    triedWithPrependedDate = true;
                }
                else
                {
                    // A second complete failure exits the loop with result still null.
                    break;
                }
            }
        }
        while (result == null);

        if (result == null)
        {
            StringBuffer formats = new StringBuffer();
            for (String format : acceptableFormats)
            {
                formats.append(format).append('\n');
            }
            // The message shows the input with today's date already prefixed, since value was
            // reassigned during the second pass.
            JOptionPane.showMessageDialog(null,
                "Could not parse " + value + " as a time.\n" +
                "Please use one of the following formats:\n" +
                formats,
                "Cannot parse time", JOptionPane.ERROR_MESSAGE);
            // The error offset is always 0; callers rely only on the exception to know a dialog
            // was already shown.
            throw new ParseException("Could not parse in any known format", 0);
        }
        return result;
    }
}
