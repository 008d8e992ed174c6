/*
 * Drives the Task List tab end to end. Each test builds a TimeLog of titled tasks with logWith,
 * then acts through a TimeTrackerPanel and its actions, or through a bare TimeTableModel. It then
 * checks both what the view reports and the task list and log entries underneath. Panel tests wrap
 * their whole body in onEventThread, while model-only tests run on the test thread. Every task
 * starts with its title plus " notes" as its notes, so a test can tell whose notes ended up in
 * which task.
 */
package com.rensalix.clockease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The Task List tab's jobs, driven through TimeTrackerPanel, its actions and TimeTableModel. The
 * panel's work runs on the event thread, as in the program, so the models' timers cannot change the
 * selection in the middle of a test.
 */
public class TaskListTest {

    /**
     * Column indexes in TimeTableModel as these tests use them: column 0 holds the clocked-in flag
     * as a Boolean, and column 3 holds the task title.
     */
    private static final int COLUMN_ACTIVE = 0;
    private static final int COLUMN_TASK = 3;

    /**
     * Runs the body on the event thread and blocks until it finishes.
     */
    private static void onEventThread(Runnable body) throws Throwable {
        try {
            SwingUtilities.invokeAndWait(body);
        } catch (InvocationTargetException e) {
            // invokeAndWait wraps anything the body throws, including a failed assertion, in
            // InvocationTargetException, so the cause is rethrown to let JUnit report the real
            // failure rather than the wrapper.
            throw e.getCause();
        }
    }

    private static TimeLog logWith(String... titles) {
        TimeLog timeLog = new TimeLog();
        for (String title : titles) {
            Task task = new Task();
            task.setTitle(title);
            // The notes are derived from the title so that the move and notes tests can check,
            // task by task, that each task kept its own text.
            task.setLogText(title + " notes");
            timeLog.getTaskList().addElement(task);
        }
        return timeLog;
    }

    private static TimeTrackerPanel panelFor(TimeLog timeLog) {
        TimeTrackerPanel panel = new TimeTrackerPanel();
        panel.setTimeLog(timeLog);
        return panel;
    }

    private static String titleAt(TimeLog timeLog, int index) {
        // Reads from the log's list rather than from the panel, so the test checks the order
        // actually stored.
        return ((Task)timeLog.getTaskList().get(index)).getTitle();
    }

    /**
     * Searches depth first through nested containers and returns the first JTextPane in component
     * order, or null if none exists; the notes tests take that first pane to be the notes editor.
     */
    private static JTextPane notesPane(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JTextPane)
                return (JTextPane)child;
            if (child instanceof Container) {
                JTextPane found = notesPane((Container)child);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    @Test
    public void newTaskAddsARowAndSelectsIt() throws Throwable {
        onEventThread(() -> {
            TimeLog timeLog = logWith("Alpha");
            TimeTrackerPanel panel = panelFor(timeLog);
            new NewTaskAction(panel).actionPerformed(null);
            // The log held only Alpha, so the new task is appended at index 1, making two rows,
            // and becomes the selection.
            assertEquals(2, panel.getRowCount());
            assertEquals(1, panel.getSelectedRowIndex());
            assertSame(timeLog.getTaskList().get(1), panel.getSelectedTask());
        });
    }

    @Test
    public void renamingATaskCellSetsItsTitleAndTellsTheListeners() {
        TimeLog timeLog = logWith("Alpha");
        // Runs without a panel or the event thread, so only the model and the log take part.
        TimeTableModel model = new TimeTableModel();
        model.setTimeLog(timeLog);
        AtomicInteger changes = new AtomicInteger();
        // Counts only structure-changed events; entry events are ignored, so the count measures
        // the rename alone and must be exactly one.
        timeLog.addListener(new TimeLog.Listener() {
            public void timeLogStructureChanged(TimeLog.TimeLogEvent evt) {
                changes.incrementAndGet();
            }
            public void timeLogEntryNewOrChanged(TimeLog.TimeLogEvent evt) {
            }
        });
        model.setValueAt("Write report", 0, COLUMN_TASK);
        assertEquals("Write report", titleAt(timeLog, 0));
        assertEquals("Write report", model.getValueAt(0, COLUMN_TASK));
        assertEquals(1, changes.get());
    }

    @Test
    public void tickingActiveClocksInSwitchesAndClocksOut() {
        TimeLog timeLog = logWith("Alpha", "Beta");
        TimeTableModel model = new TimeTableModel();
        model.setTimeLog(timeLog);

        // Ticking row 0 starts a single entry with no end time, and only that row reads as active.
        model.setValueAt(Boolean.TRUE, 0, COLUMN_ACTIVE);
        assertEquals(1, timeLog.getTimeLogEntries().size());
        TimeLogEntry first = (TimeLogEntry)timeLog.getTimeLogEntries().get(0);
        assertNull(first.getEndTime());
        assertEquals(Boolean.TRUE, model.getValueAt(0, COLUMN_ACTIVE));
        assertEquals(Boolean.FALSE, model.getValueAt(1, COLUMN_ACTIVE));

        model.setValueAt(Boolean.TRUE, 1, COLUMN_ACTIVE);
        TimeLogEntry second = (TimeLogEntry)timeLog.getTimeLogEntries().get(1);
        // Switching to row 1 closes the first entry at exactly the instant the second starts, so
        // no time falls between them.
        assertEquals(second.getStartTime(), first.getEndTime());
        assertEquals(((Task)timeLog.getTaskList().get(1)).getId(), timeLog.getActiveTaskId());

        // Unticking the active row clocks out without adding an entry: the count stays at 2 and no
        // task is active.
        model.setValueAt(Boolean.FALSE, 1, COLUMN_ACTIVE);
        assertEquals(2, timeLog.getTimeLogEntries().size());
        assertNull(timeLog.getActiveTaskId());
        assertEquals(Boolean.FALSE, model.getValueAt(1, COLUMN_ACTIVE));
    }

    @Test
    public void movingATaskSwapsItAndTheSelectionFollows() throws Throwable {
        onEventThread(() -> {
            TimeLog timeLog = logWith("Alpha", "Beta", "Gamma");
            TimeTrackerPanel panel = panelFor(timeLog);
            MoveTaskUpAction up = new MoveTaskUpAction(panel);
            MoveTaskDownAction down = new MoveTaskDownAction(panel);

            panel.setSelectedRowIndex(1);
            // Beta at row 1 swaps with Alpha above it, and the selection moves with Beta to row 0,
            // the top row, where moving up is disabled.
            up.actionPerformed(null);
            assertEquals("Beta", titleAt(timeLog, 0));
            assertEquals("Alpha", titleAt(timeLog, 1));
            assertEquals(0, panel.getSelectedRowIndex());
            assertFalse(up.isEnabled());

            // From Beta, Alpha, Gamma with Beta selected, the first move down gives Alpha, Beta,
            // Gamma, and the second gives Alpha, Gamma, Beta, leaving the selection on the last
            // row where moving down is disabled.
            down.actionPerformed(null);
            down.actionPerformed(null);
            assertEquals("Alpha", titleAt(timeLog, 0));
            assertEquals("Gamma", titleAt(timeLog, 1));
            assertEquals("Beta", titleAt(timeLog, 2));
            assertEquals(2, panel.getSelectedRowIndex());
            assertFalse(down.isEnabled());
        });
    }

    @Test
    public void notesPaneEditsTheSelectedTask() throws Throwable {
        onEventThread(() -> {
            TimeLog timeLog = logWith("Alpha", "Beta");
            TimeTrackerPanel panel = panelFor(timeLog);
            JTextPane pane = notesPane(panel);

            panel.setSelectedRowIndex(0);
            assertEquals("Alpha notes", pane.getText());
            // Text typed for Alpha must be written back to Alpha when the selection changes to
            // Beta.
            pane.setText("typed for alpha");
            panel.setSelectedRowIndex(1);
            assertEquals("Beta notes", pane.getText());
            // Dropping the selection, as closing the window does, writes the pane back.
            pane.setText("typed for beta");
            panel.clearSelection();
            assertEquals("typed for alpha", ((Task)timeLog.getTaskList().get(0)).getLogText());
            assertEquals("typed for beta", ((Task)timeLog.getTaskList().get(1)).getLogText());
            // With nothing selected the pane is disabled, so nothing can be typed that has no task
            // to go to.
            assertFalse(pane.isEnabled());
        });
    }

    @Test
    public void movingATaskKeepsEachTasksNotes() throws Throwable {
        onEventThread(() -> {
            TimeLog timeLog = logWith("Alpha", "Beta");
            TimeTrackerPanel panel = panelFor(timeLog);
            JTextPane pane = notesPane(panel);

            // Moves a task while its notes are showing; each task must keep its own notes and not
            // receive the text of the task that took its old row.
            panel.setSelectedRowIndex(1);
            new MoveTaskUpAction(panel).actionPerformed(null);
            assertEquals("Beta", panel.getSelectedTask().getTitle());
            assertEquals("Beta notes", pane.getText());
            new MoveTaskDownAction(panel).actionPerformed(null);
            assertEquals("Beta", panel.getSelectedTask().getTitle());
            panel.clearSelection();
            for (int i = 0; i < 2; ++i) {
                Task task = (Task)timeLog.getTaskList().get(i);
                assertEquals(task.getTitle() + " notes", task.getLogText());
            }
        });
    }
}
