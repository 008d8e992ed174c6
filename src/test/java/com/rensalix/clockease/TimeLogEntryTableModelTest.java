/*
 * Edits log entry times through TimeLogEntryTableModel and checks the entries underneath. Each
 * test gets a fresh log with one task and two entries: row 0 is closed and row 1 is still running.
 * Accepted edits are checked through both the entry and the formatted cells, and rejected edits
 * through the HeadlessException. The last test checks that the entry panel's refresh thread ends
 * once the panel is removed.
 */
package com.rensalix.clockease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.HeadlessException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Editing log entry times through the Log Entries table. The tests run headless, where a dialog
 * cannot open and JOptionPane throws HeadlessException instead: a rejected edit shows up as that
 * exception.
 */
public class TimeLogEntryTableModelTest {

    /**
     * Column indexes in TimeLogEntryTableModel: start, end, elapsed time, and the task's title.
     */
    private static final int COLUMN_START = 0;
    private static final int COLUMN_END = 1;
    private static final int COLUMN_ELAPSED = 2;
    private static final int COLUMN_TASK_NAME = 3;

    /**
     * Parses expected values in the local time zone, as the model's cells are shown.
     */
    private final SimpleDateFormat _format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final TimeLog _timeLog = new TimeLog();
    private final TimeLogEntryTableModel _model = new TimeLogEntryTableModel();
    private TimeLogEntry _closed;
    private TimeLogEntry _running;

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so this setup runs
     * fresh before every test.
     */
    public TimeLogEntryTableModelTest() {
        Task task = new Task();
        task.setTitle("Alpha");
        _timeLog.getTaskList().addElement(task);
        _timeLog.activateTask(task.getId());
        // Activating the same task a second time yields entry 0, closed, and entry 1, running,
        // which the fields hold.
        _timeLog.activateTask(task.getId());
        _closed = (TimeLogEntry)_timeLog.getTimeLogEntries().get(0);
        _running = (TimeLogEntry)_timeLog.getTimeLogEntries().get(1);
        _model.setTimeLog(_timeLog);
    }

    @Test
    public void editingTimesChangesTheEntry() throws Exception {
        _model.setValueAt("2026-06-15 09:00:00", 0, COLUMN_START);
        // An end time without seconds is accepted and shown back with ":00" seconds, and 09:00 to
        // 10:30 gives an elapsed time of 01:30:00.
        _model.setValueAt("2026-06-15 10:30", 0, COLUMN_END);
        assertEquals(_format.parse("2026-06-15 09:00:00"), _closed.getStartTime());
        assertEquals("2026-06-15 10:30:00", _model.getValueAt(0, COLUMN_END));
        assertEquals("01:30:00", _model.getValueAt(0, COLUMN_ELAPSED));
        assertEquals("Alpha", _model.getValueAt(0, COLUMN_TASK_NAME));

        // A time alone takes today's date.
        String before = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        _model.setValueAt("00:00", 1, COLUMN_START);
        // The date is sampled before and after the edit, so the check still passes if the clock
        // crosses midnight in between.
        String after = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String start = (String)_model.getValueAt(1, COLUMN_START);
        assertTrue(start.equals(before + " 00:00:00") || start.equals(after + " 00:00:00"), start);

        // Emptying the last entry's end sets it running again.
        _model.setValueAt("2999-12-31 10:00:00", 1, COLUMN_END);
        // An end in the far future is set first so there is an end to clear; a whitespace-only
        // value then counts as empty.
        _model.setValueAt(" ", 1, COLUMN_END);
        assertNull(_running.getEndTime());
        assertEquals("", _model.getValueAt(1, COLUMN_END));
    }

    @Test
    public void rejectedEditsLeaveTheEntryAsItWas() throws Exception {
        // Kept so that each rejected edit can be checked against the untouched times.
        Date start = _closed.getStartTime();
        Date end = _closed.getEndTime();
        Object[][] rejected = {
            { "", COLUMN_START },                       // empty start
            { "2999-01-01 00:00:00", COLUMN_START },    // start after end
            { "2000-01-01 00:00:00", COLUMN_END },      // end before start
            { "", COLUMN_END },                         // only the last entry may run
            { "yesterday", COLUMN_END },                // no known format
        };
        for (Object[] edit : rejected) {
            assertThrows(HeadlessException.class,
                () -> _model.setValueAt(edit[0], 0, (Integer)edit[1]), (String)edit[0]);
            assertEquals(start, _closed.getStartTime());
            assertEquals(end, _closed.getEndTime());
        }
        // A running entry is measured against now.
        assertThrows(HeadlessException.class,
            () -> _model.setValueAt("2999-01-01 00:00:00", 1, COLUMN_START));
    }

    @Test
    public void disposingThePanelStopsItsRefreshTimer() throws Exception {
        // Threads that appear while the panel is built, and whose names carry the "pool-" prefix
        // used by the Executors default thread factory, are taken to be its refresh timer, of
        // which there must be exactly one.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        TimeLogEntryPanel panel = new TimeLogEntryPanel();
        Set<Thread> timers = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        timers.removeAll(before);
        timers.removeIf(thread -> !thread.getName().startsWith("pool-"));
        assertEquals(1, timers.size());
        // Disposing a window calls removeNotify on each component in it.
        panel.removeNotify();
        Thread timer = timers.iterator().next();
        // Waits up to five seconds for the thread to end after removeNotify.
        timer.join(5000);
        assertFalse(timer.isAlive());
    }
}
