/*
 * Checks TimeLog's own rules without any view. The at, addTask and addEntry helpers build tasks
 * and entries straight into the log's lists, so each test sets exact times. The tests then query
 * totals, daily time, deletion, the HTML report, saving and loading, and ElapsedTime formatting.
 * All times fall on a few consecutive days of one month.
 */
package com.rensalix.clockease;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The time log's own rules: totals, deleting a task, the report, and saving and loading. Dates are
 * mid-June in the local time zone, away from any daylight-saving change.
 */
public class TimeLogTest {

    /**
     * clear() zeroes seconds and milliseconds, so two calls with the same arguments give equal
     * Dates, which the round-trip test compares with assertEquals.
     */
    private static Date at(int day, int hour, int minute) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(2026, Calendar.JUNE, day, hour, minute);
        return cal.getTime();
    }

    private static Task addTask(TimeLog timeLog, String title, String notes) {
        Task task = new Task();
        task.setTitle(title);
        task.setLogText(notes);
        timeLog.getTaskList().addElement(task);
        return task;
    }

    /**
     * Adds the entry directly to the list, bypassing activateTask, so a null end makes a running
     * entry without closing any other.
     */
    private static TimeLogEntry addEntry(TimeLog timeLog, Task task, Date start, Date end) {
        TimeLogEntry entry = new TimeLogEntry();
        entry.setTaskId(task.getId());
        entry.setStartTime(start);
        entry.setEndTime(end);
        timeLog.getTimeLogEntries().addElement(entry);
        return entry;
    }

    @Test
    public void totalCountsARunningEntryUpToNow() {
        TimeLog timeLog = new TimeLog();
        Task task = addTask(timeLog, "Alpha", null);
        addEntry(timeLog, task, at(15, 9, 0), at(15, 10, 0));
        // A running entry started 1800000 ms ago adds about 30 minutes to the closed hour.
        addEntry(timeLog, task, new Date(System.currentTimeMillis() - 1800000), null);
        int millis = timeLog.totalTimeForTask(task.getId()).getMillis();
        // One hour plus 30 minutes is 5400000 ms, and the upper bound leaves 60 seconds for time
        // passing before the total is taken.
        assertTrue(millis >= 5400000 && millis < 5460000, "total " + millis);
    }

    @Test
    public void todayClipsEntriesToTheDay() {
        TimeLog timeLog = new TimeLog();
        Task task = addTask(timeLog, "Alpha", null);
        Task other = addTask(timeLog, "Beta", null);
        addEntry(timeLog, task, at(14, 23, 0), at(15, 1, 30));
        addEntry(timeLog, task, at(15, 23, 30), at(16, 0, 45));
        addEntry(timeLog, task, at(16, 9, 0), at(16, 10, 0));
        addEntry(timeLog, other, at(15, 9, 0), at(15, 10, 0));
        // For day 15, the entry from 23:00 the day before to 01:30 counts 00:00 to 01:30, or
        // 5400000 ms, and the entry from 23:30 to 00:45 the next day counts 23:30 to midnight, or
        // 1800000 ms, for 7200000 in all; Beta's hour is excluded.
        assertEquals(7200000, timeLog.todayTimeForTask(task.getId(), at(15, 12, 0)).getMillis());
        // For day 14 only 23:00 to midnight of the first entry counts, giving 3600000.
        assertEquals(3600000, timeLog.todayTimeForTask(task.getId(), at(14, 8, 0)).getMillis());
    }

    @Test
    public void deletingATaskTakesItsEntriesWithIt() {
        TimeLog timeLog = new TimeLog();
        Task alpha = addTask(timeLog, "Alpha", null);
        Task beta = addTask(timeLog, "Beta", null);
        addEntry(timeLog, alpha, at(15, 9, 0), at(15, 10, 0));
        TimeLogEntry kept = addEntry(timeLog, beta, at(15, 10, 0), at(15, 11, 0));
        // This running entry makes Alpha the active task, so deleting Alpha must also leave no
        // task active.
        addEntry(timeLog, alpha, at(15, 11, 0), null);

        timeLog.deleteTask(alpha);
        assertEquals(1, timeLog.getTaskList().size());
        assertEquals(-1, timeLog.taskListIndexForId(alpha.getId()));
        assertEquals(1, timeLog.getTimeLogEntries().size());
        assertEquals(kept, timeLog.getTimeLogEntries().get(0));
        assertNull(timeLog.getActiveTaskId());
    }

    @Test
    public void reportShowsEachDayWithTimeInTaskOrder() {
        TimeLog timeLog = new TimeLog();
        Task write = addTask(timeLog, "Write", "first draft");
        Task read = addTask(timeLog, "Read", "  ");
        addEntry(timeLog, read, at(15, 9, 0), at(15, 10, 0));
        addEntry(timeLog, write, at(15, 10, 0), at(15, 13, 0));

        // The range from day 14 to day 17 is headed as day 14 to day 16, so the end day itself is
        // excluded from the heading; only day 15 has time and gets its own heading.
        String html = timeLog.generateHTMLReport(at(14, 0, 0), at(17, 0, 0));
        SimpleDateFormat sdf = new SimpleDateFormat("E, yyyy-MM-dd");
        assertTrue(html.startsWith(String.format("<h1>Daily tasks from %s to %s</h1>",
                sdf.format(at(14, 0, 0)), sdf.format(at(16, 0, 0)))));
        // Read's notes are only spaces, so Read gets no notes heading, while Write's notes appear
        // in a pre block.
        assertTrue(html.contains("<h3>Write</h3>\n<blockquote><pre>first draft</pre></blockquote>"));
        assertFalse(html.contains("<h3>Read</h3>"));
        assertTrue(html.contains(String.format("<h3>%s</h3>", sdf.format(at(15, 0, 0)))));
        assertFalse(html.contains(String.format("<h3>%s</h3>", sdf.format(at(14, 0, 0)))));
        assertFalse(html.contains(String.format("<h3>%s</h3>", sdf.format(at(16, 0, 0)))));
        // Rows follow task-list order, Write before Read, not the order of the entries, and 3 of 4
        // hours gives 75% while 1 of 4 gives 25%.
        String writeRow = "<tr><td>Write</td><td>03:00:00</td><td>75%</td></tr>";
        String readRow = "<tr><td>Read</td><td>01:00:00</td><td>25%</td></tr>";
        assertTrue(html.indexOf(writeRow) != -1 && html.indexOf(writeRow) < html.indexOf(readRow), html);
        assertTrue(html.contains("</table>Total time: 04:00:00</blockquote>"));
    }

    @Test
    public void reportKeepsTasksWithTheSameTitleApart() {
        TimeLog timeLog = new TimeLog();
        Task first = addTask(timeLog, "Review", null);
        Task second = addTask(timeLog, "Review", null);
        addEntry(timeLog, first, at(15, 9, 0), at(15, 10, 0));
        addEntry(timeLog, second, at(15, 10, 0), at(15, 13, 0));

        String html = timeLog.generateHTMLReport(at(15, 0, 0), at(16, 0, 0));
        // Two tasks titled "Review" stay on separate rows, each with its own time and share,
        // rather than being merged by title.
        assertTrue(html.contains("<tr><td>Review</td><td>01:00:00</td><td>25%</td></tr>"
                + "<tr><td>Review</td><td>03:00:00</td><td>75%</td></tr>"), html);
    }

    @Test
    public void savedLogLoadsBackTheSame(@TempDir Path dir) throws Exception {
        TimeLog timeLog = new TimeLog();
        Task alpha = addTask(timeLog, "Alpha", "line one\nline two");
        // A task with null title and notes must come back from the file with both still null.
        Task untitled = addTask(timeLog, null, null);
        addEntry(timeLog, untitled, at(15, 9, 0), at(15, 10, 0));
        addEntry(timeLog, alpha, at(15, 10, 0), null);
        File file = dir.resolve("clockease.xml").toFile();
        timeLog.save(file);

        TimeLog loaded = new TimeLog();
        loaded.load(file);
        assertEquals(2, loaded.getTaskList().size());
        for (int i = 0; i < 2; ++i) {
            Task saved = (Task)timeLog.getTaskList().get(i);
            Task read = (Task)loaded.getTaskList().get(i);
            assertEquals(saved.getId(), read.getId());
            assertEquals(saved.getTitle(), read.getTitle());
            assertEquals(saved.getLogText(), read.getLogText());
        }
        assertEquals(2, loaded.getTimeLogEntries().size());
        TimeLogEntry first = (TimeLogEntry)loaded.getTimeLogEntries().get(0);
        assertEquals(untitled.getId(), first.getTaskId());
        assertEquals(at(15, 9, 0), first.getStartTime());
        assertEquals(at(15, 10, 0), first.getEndTime());
        // The loaded log treats the task of the entry without an end as active, and that entry as
        // the active entry.
        assertEquals(alpha.getId(), loaded.getActiveTaskId());
        assertEquals(at(15, 10, 0), loaded.getActiveTimeLogEntry().getStartTime());
    }

    @Test
    public void loadRefusesADoctypeAndKeepsTheLog(@TempDir Path dir) throws Exception {
        TimeLog timeLog = new TimeLog();
        addTask(timeLog, "Alpha", null);
        File file = dir.resolve("clockease.xml").toFile();
        // A file whose only fault is an inline DOCTYPE with an entity declaration.
        Files.writeString(file.toPath(), "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE clockease [<!ENTITY x \"y\">]>\n"
                + "<clockease><tasks/><log-entries/></clockease>\n");
        assertThrows(RuntimeException.class, () -> timeLog.load(file));
        // The failed load leaves the log's existing tasks in place.
        assertEquals(1, timeLog.getTaskList().size());
    }

    @Test
    public void elapsedTimeShowsHoursMinutesSeconds() {
        // 3725999 ms is 1 hour, 2 minutes and 5.999 seconds, shown as 01:02:05, so the fraction of
        // a second is dropped rather than rounded.
        assertEquals("01:02:05", new ElapsedTime(3725999).getAsHHMMSS());
        // 360001000 ms is 100 hours and 1 second; hours do not wrap at 24 and may take more than
        // two digits.
        assertEquals("100:00:01", new ElapsedTime(360001000).getAsHHMMSS());
    }
}
