/*
 * Keeps a list of tasks and a time-ordered list of time entries in two Swing list models. From
 * them it works out each task's total time and its time on one day, builds an HTML daily report,
 * and saves or loads both lists as XML. Any change to either model reaches registered listeners as
 * a structure-changed event, through one shared list listener. Starting or stopping timing also
 * fires events for single entries. The last entry having no end time counts as the running one,
 * and activateTask, getActiveTaskId and getActiveTimeLogEntry all depend on that rule.
 */
package com.rensalix.clockease;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Stack;
import java.util.UUID;

import javax.swing.DefaultListModel;
import javax.swing.event.EventListenerList;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class TimeLog {
    
    private DefaultListModel _taskList;
    private DefaultListModel _timeLogEntries;
    private EventListenerList _listeners = new EventListenerList();
    /**
     * Shared by both models, so any add, remove or change in either list becomes a
     * structure-changed event with no entry and index -1.
     */
    private ListDataListener _listListener = new ListDataListener() {
        public void intervalAdded(ListDataEvent e) {
            fireTimeLogStructureChanged();
        }

        public void intervalRemoved(ListDataEvent e) {
            fireTimeLogStructureChanged();
        }
        
        public void contentsChanged(ListDataEvent e) {
            fireTimeLogStructureChanged();
        }
    };
    
    public TimeLog() {
        // Going through the setters, rather than assigning the fields, attaches the shared
        // listener to the new models.
        setTaskList(new DefaultListModel());
        setTimeLogEntries(new DefaultListModel());
    }
    
    public DefaultListModel getTaskList() {
        return _taskList;
    }
    
    public DefaultListModel getTimeLogEntries() {
        return _timeLogEntries;
    }
    
    /**
     * Linear scan comparing ids with equals; returns the first matching position, or -1 when the
     * id is absent or the list is empty.
     */
    public int taskListIndexForId(UUID id) {
        int result = -1;
        
        Enumeration iter = _taskList.elements();
        int i = 0;
        while (iter.hasMoreElements()) {
            Task task = (Task)iter.nextElement();
            if (task.getId().equals(id)) {
                result = i;
                break;
            }
            ++i;
        }
        
        return result;
    }
    
    public Task taskForId(UUID taskId) {
        Task result = null;
        
        int index = taskListIndexForId(taskId);
        if (index != -1) {
            result = (Task)_taskList.get(index);
        }
        
        return result;
    }
    
    /**
     * Adds end minus start over every entry of the task. An open entry is measured up to now, so
     * the total keeps growing while the task runs. Example: 09:00–10:00 plus 11:00–open, read at
     * 11:30, gives 3,600,000 + 1,800,000 = 5,400,000 ms.
     */
    public ElapsedTime totalTimeForTask(UUID taskId) {
        int millis = 0;
        
        Enumeration iter = _timeLogEntries.elements();
        while (iter.hasMoreElements()) {
            TimeLogEntry entry = (TimeLogEntry)iter.nextElement();
            if (entry.getTaskId().equals(taskId)) {
                Date startTime = entry.getStartTime();
                Date endTime = entry.getEndTime();
                
                if (endTime == null) {
                    endTime = new Date();
                }
                
                millis += (int)(endTime.getTime() - startTime.getTime());
            }
        }
        
        return new ElapsedTime(millis);
    }
    
    /**
     * Counts only the part of each entry inside the local day [midnight of todayDate, next
     * midnight), clipping entries that cross either edge.
     */
    public ElapsedTime todayTimeForTask(UUID taskId, java.util.Date todayDate) {
        
        Calendar today = Calendar.getInstance();
        today.setTime(todayDate);
        // Resetting the time fields gives midnight of the given date in the default time zone.
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long todayStart = today.getTimeInMillis();
        
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.setTime(today.getTime());
        // Adding one calendar day, not 86,400,000 ms, keeps 23- and 25-hour days around a
        // daylight-saving change correct.
        tomorrow.add(Calendar.DATE, 1);
        long todayEnd = tomorrow.getTimeInMillis();
        
        int millis = 0;
        
        Enumeration iter = _timeLogEntries.elements();
        while (iter.hasMoreElements()) {
            TimeLogEntry entry = (TimeLogEntry)iter.nextElement();
            if (entry.getTaskId().equals(taskId)) {
                Date startDate = entry.getStartTime();
                Date endDate = entry.getEndTime();
                
                // An entry still running is treated as ending now.
                if (endDate == null) {
                    endDate = new Date();
                }
                
                long startTime = startDate.getTime();
                long endTime = endDate.getTime();
                
                // Skips entries that end before the day starts or begin at or after the next
                // midnight. Example: 23:00 the previous day to 01:30 is clipped to 00:00–01:30 and
                // adds 5,400,000 ms. An entry ending exactly at midnight passes the test but adds
                // 0 after clipping.
                if (!(endTime < todayStart || startTime >= todayEnd)) {
                    if (startTime < todayStart) {
                        startTime = todayStart;
                    }
                    if (endTime > todayEnd) {
                        endTime = todayEnd;
                    }
                    
                    millis += (int)(endTime - startTime);
                }
            }
        }

        return new ElapsedTime(millis);
    }
    
    /**
     * The running entry is closed at the same instant the new one starts, so consecutive entries
     * leave no gap and no overlap. A null taskId only stops timing.
     */
    public void activateTask(UUID taskId) {
        Date now = new Date();
        if (!_timeLogEntries.isEmpty()) {
            TimeLogEntry entry = (TimeLogEntry)_timeLogEntries.lastElement();
            if (entry.getEndTime() == null) {
                // setEndTime changes the entry in place, which the list model cannot see, so this
                // explicit event is the only notification for the closed entry.
                entry.setEndTime(now);
                fireTimeLogEntryNewOrChanged(entry, _timeLogEntries.size()-1);
            }
        }
        if (taskId != null) {
            TimeLogEntry newEntry = new TimeLogEntry();
            newEntry.setTaskId(taskId);
            newEntry.setStartTime(now);
            newEntry.setEndTime(null);
            // addElement also fires a structure-changed event through the shared listener, before
            // the entry event below.
            _timeLogEntries.addElement(newEntry);
            fireTimeLogEntryNewOrChanged(newEntry, _timeLogEntries.size()-1);
        }
    }
    
    /**
     * Matches by id rather than by object identity. When the id is not found, nothing is removed
     * and no event fires.
     */
    public void deleteTask(Task task) {
        UUID taskId = task.getId();
        
        // Remove the task from the list
        Enumeration iter = _taskList.elements();
        int foundIndex = -1;
        int i = 0;
        while (iter.hasMoreElements()) {
            Task t = (Task)iter.nextElement();
            if (t.getId().equals(taskId)) {
                foundIndex = i;
                break;
            }
            ++i;
        }
        if (foundIndex != -1) {
            _taskList.removeElementAt(foundIndex);
            
            // Delete associated time log entries
            Stack<Integer> toDelete = new Stack<Integer>();
            iter = _timeLogEntries.elements();
            i = 0;
            while (iter.hasMoreElements()) {
                TimeLogEntry entry = (TimeLogEntry)iter.nextElement();
                if (entry.getTaskId().equals(taskId)) {
                    toDelete.push(i);                    
                }
                ++i;
            }
            while (!toDelete.isEmpty()) {
                _timeLogEntries.removeElementAt(toDelete.pop());
            }
            
            // One more structure event after the ones each removal already fired through the
            // shared listener.
            fireTimeLogStructureChanged();
        }
    }
    
    /**
     * Looks only at the last entry, so an open entry earlier in the list is never reported.
     */
    public UUID getActiveTaskId() {
        UUID result = null;
        if (!_timeLogEntries.isEmpty()) {
            TimeLogEntry entry = (TimeLogEntry)_timeLogEntries.lastElement();
            if (entry.getEndTime() == null) {
                result = entry.getTaskId();
            }
        }
        
        return result;
    }
    
    public void moveTaskAtIndexDown(int selectedIndex) {
        int count = _taskList.size();
        // Does nothing for -1 or the last row. Otherwise it swaps the row with the one below it.
        if (selectedIndex != -1 && selectedIndex < count - 1) {
            Task firstTask = (Task)_taskList.elementAt(selectedIndex);
            Task secondTask = (Task)_taskList.elementAt(selectedIndex+1);
            _taskList.setElementAt(firstTask, selectedIndex+1);
            _taskList.setElementAt(secondTask, selectedIndex);
            
            fireTimeLogStructureChanged();
        }
    }
    
    public void moveTaskAtIndexUp(int selectedIndex) {
        // Does nothing for the first row or any negative index. Otherwise it swaps the row with
        // the one above it.
        if (selectedIndex > 0) {
            Task firstTask = (Task)_taskList.elementAt(selectedIndex-1);
            Task secondTask = (Task)_taskList.elementAt(selectedIndex);
            _taskList.setElementAt(firstTask, selectedIndex);
            _taskList.setElementAt(secondTask, selectedIndex-1);
            
            fireTimeLogStructureChanged();
            
        }
    }
    
    /**
     * The day range is [from, to): the heading shows to minus one day, and days are emitted while
     * the day's start is before `to`. The do-while always emits the `from` day, even when `to` is
     * not after it.
     */
    public String generateHTMLReport(Date from, Date to) {
        
        Calendar cal = Calendar.getInstance();
        
        cal.setTime(to);
        cal.add(Calendar.DATE, -1);
        Date toMinusOneDay = cal.getTime();
        
        StringBuffer result = new StringBuffer();
        SimpleDateFormat sdf = new SimpleDateFormat("E, yyyy-MM-dd");
        result.append(String.format("<h1>Daily tasks from %s to %s</h1>",
                                    sdf.format(from), sdf.format(toMinusOneDay))).append('\n');
        cal.setTime(from);

        
        // Task notes
        result.append("<hr><h2>Task Notes</h2>\n");
        Enumeration iter = _taskList.elements();
        while (iter.hasMoreElements()) {
            Task task = (Task)iter.nextElement();
            String logNotes = task.getLogText();
            
            // Only tasks with non-blank notes appear. Titles and notes are inserted into the HTML
            // as they are.
            if (logNotes != null && !logNotes.trim().equals("")) {
                result.append(String.format("<h3>%s</h3>\n", task.getTitle()));
                result.append(String.format("<blockquote><pre>%s</pre></blockquote>", logNotes));
            }
        }
        
        result.append("<hr><h2>Time Breakdown</h2>\n");
        do {
            // Calculate durations for each task on this day
            iter = _taskList.elements();
            // Maps task id to that day's time. Tasks with zero time are left out, so a day with no
            // logged time produces no section.
            HashMap<UUID, ElapsedTime> breakdown = new HashMap<UUID, ElapsedTime>();
            int totalTime = 0;
            while (iter.hasMoreElements()) {
                Task task = (Task)iter.nextElement();
                // todayTimeForTask resets the time to midnight itself, so any time of day left in
                // cal does not change which day is counted.
                ElapsedTime time = todayTimeForTask(task.getId(), cal.getTime());
                if (time.getMillis() != 0) {
                    breakdown.put(task.getId(), time);
                    totalTime += time.getMillis();
                }
            }
            
            if (!breakdown.isEmpty()) {
                result.append(String.format("<h3>%s</h3><blockquote>", sdf.format(cal.getTime()))).append('\n');
                
                result.append("<table border=\"1\">");
                result.append("<tr><td><b>Task</b></td><td><b>Elapsed Time</b></td><td><b>Percent</b></td></tr>");
                // Rows follow task-list order: each task's id is looked up in the day's map.
                iter = _taskList.elements();
                while (iter.hasMoreElements()) {
                    Task task = (Task)iter.nextElement();
                    ElapsedTime time = breakdown.get(task.getId());
                    if (time != null) {
                        result.append("<tr>");
                          result.append("<td>");
                            result.append(task.getTitle());
                          result.append("</td>");
                          result.append("<td>");
                            result.append(time.getAsHHMMSS());
                          result.append("</td>");
                          result.append("<td>");
                            int percent = 0;
                            if (totalTime > 0) {
                                // Each percentage is rounded on its own. Example: 1 h of 4 h gives
                                // round(25.0) = 25%. Because of this rounding, a column need not
                                // add up to exactly 100.
                                percent = (int)Math.round(100.0 * time.getMillis() / totalTime);
                            }
                            result.append(percent).append('%');
                          result.append("</td>");
                        result.append("</tr>");
                    }
                }
                result.append("</table>");
                
                result.append("Total time: " + new ElapsedTime(totalTime).getAsHHMMSS());
                
                result.append("</blockquote>");
            }
            // Advances one calendar day. Example: from Mon 00:00 to Wed 00:00 emits Mon and Tue,
            // then stops when Wed reaches `to`.
            cal.add(Calendar.DATE, 1);
        } while (cal.getTime().getTime() < to.getTime());
        
        return result.toString();
    }
    
    /**
     * Lets callers that edited a Task object in place, which the list model cannot see, prompt
     * listeners to refresh.
     */
    public void taskListUpdated() {
        fireTimeLogStructureChanged();
    }
    
    /**
     * Same rule as getActiveTaskId: only an open last entry counts.
     */
    public TimeLogEntry getActiveTimeLogEntry() {
        TimeLogEntry result = null;
        
        if (!_timeLogEntries.isEmpty()) {
            TimeLogEntry entry = (TimeLogEntry)_timeLogEntries.lastElement();
            if (entry.getEndTime() == null) {
                result = entry;
            }
        }
        
        return result;
    }
    
    /**
     * Public route for code that changed an entry in place to notify listeners with its index.
     */
    public void timeLogEntryNewOrChanged(TimeLogEntry entry, int index) {
        fireTimeLogEntryNewOrChanged(entry, index);
    }
    
    // Persistence
    
    public void save(File f) throws IOException {
        // Builds a DOM with a clockease root holding tasks and then log-entries, and writes it
        // indented. Parser and transformer failures are rethrown unchecked.
        try {
            DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            Document doc = docBuilder.newDocument();
            
            // Root element
            Element root = doc.createElement("clockease");
            doc.appendChild(root);
            
            // Task list
            persistTaskList(doc, root);
            
            // Time log entries
            persistTimeLogEntries(doc, root);
            
            // Render the document to file
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(new DOMSource(doc), new StreamResult(f));
        } catch (ParserConfigurationException ex) {
            throw new RuntimeException(ex);
        } catch (TransformerConfigurationException ex) {
            throw new RuntimeException(ex);
        } catch (TransformerException ex) {
            throw new RuntimeException(ex);
        }

    }

    /**
     * One task element per task, with id, title and log-text children, in list order, which load
     * restores as is.
     */
    private void persistTaskList(Document doc, Element root) {
        Element tasksElement = doc.createElement("tasks");
        root.appendChild(tasksElement);
        Enumeration iter = _taskList.elements();
        while (iter.hasMoreElements()) {
            Task task = (Task)iter.nextElement();
            Element taskElement = doc.createElement("task");
            tasksElement.appendChild(taskElement);
            
            xmlAddElement(doc, taskElement, "id", task.getId().toString());
            xmlAddElement(doc, taskElement, "title", task.getTitle());
            xmlAddElement(doc, taskElement, "log-text", task.getLogText());
        }
    }
    
    private void persistTimeLogEntries(Document doc, Element root) {
        // The same pattern must be used in parseTimeLogEntries. It records local time to the
        // millisecond.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
        
        Element logEntriesElement = doc.createElement("log-entries");
        root.appendChild(logEntriesElement);
        Enumeration iter = _timeLogEntries.elements();
        while (iter.hasMoreElements()) {
            TimeLogEntry entry = (TimeLogEntry)iter.nextElement();
            Element entryElement = doc.createElement("entry");
            logEntriesElement.appendChild(entryElement);
            
            xmlAddElement(doc, entryElement, "task-id", entry.getTaskId().toString());
            Date startTime = entry.getStartTime();
            if (startTime != null) {
                xmlAddElement(doc, entryElement, "start", sdf.format(startTime));
            }
            Date endTime = entry.getEndTime();
            // A running entry is saved without end, so it is running again after a reload.
            if (endTime != null) {
                xmlAddElement(doc, entryElement, "end", sdf.format(endTime));
            }
        }
    }

    /**
     * Null values write no element, and load reads an absent tag back as null.
     */
    private void xmlAddElement(Document doc, Element root, String key, String value) {
        if (value != null) {
            Element keyElement = doc.createElement(key);
            keyElement.appendChild(doc.createTextNode(value));
            root.appendChild(keyElement);
        }
    }

    /**
     * Both lists are parsed fully before either field is replaced, so a parse failure leaves the
     * current lists in place. Swapping models fires no listener event.
     */
    public void load(File f) throws IOException {
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Saved logs never contain a DOCTYPE; refusing one keeps external entities out
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(f);
            Element root = doc.getDocumentElement();
            
            DefaultListModel taskList = parseTaskList(root);
            DefaultListModel timeLogEntries = parseTimeLogEntries(root);
            
            setTaskList(taskList);
            setTimeLogEntries(timeLogEntries);
            
        } catch (ParserConfigurationException e) {
            throw new RuntimeException(e);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * getElementsByTagName searches all descendants of the tasks element. Each id must be a valid
     * UUID string or UUID.fromString throws.
     */
    private DefaultListModel parseTaskList(Element root) {
        DefaultListModel result = new DefaultListModel();
        
        Element tasksElement = xmlFindFirstElementByName(root, "tasks");
        NodeList nodeList = tasksElement.getElementsByTagName("task");
        for (int i = 0; i < nodeList.getLength(); ++i) {
            Task task = new Task();
            Element taskElement = (Element)nodeList.item(i);
            task.setId(UUID.fromString(xmlFindValueForTag(taskElement, "id")));
            task.setTitle(xmlFindValueForTag(taskElement, "title"));
            task.setLogText(xmlFindValueForTag(taskElement, "log-text"));
            
            result.addElement(task);
        }
        
        return result;
    }

    /**
     * Entries are restored in file order, which keeps the last open entry as the running one. A
     * timestamp that fails to parse aborts the whole load.
     */
    private DefaultListModel parseTimeLogEntries(Element root) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss.SSS");
        DefaultListModel result = new DefaultListModel();
        
        Element logEntriesElement = xmlFindFirstElementByName(root, "log-entries");
        NodeList nodeList = logEntriesElement.getElementsByTagName("entry");
        for (int i = 0; i < nodeList.getLength(); ++i) {
            TimeLogEntry entry = new TimeLogEntry();
            Element entryElement = (Element)nodeList.item(i);
            
            entry.setTaskId(UUID.fromString(xmlFindValueForTag(entryElement, "task-id")));
            String startTime = xmlFindValueForTag(entryElement, "start");
            if (startTime != null) {
                try {
                    entry.setStartTime(sdf.parse(startTime));
                } catch (ParseException e) {
                    throw new RuntimeException("Error parsing time "+startTime);
                }
            }
            
            String endTime = xmlFindValueForTag(entryElement, "end");
            if (endTime != null) {
                try {
                    entry.setEndTime(sdf.parse(endTime));
                } catch (ParseException e) {
                    throw new RuntimeException("Error parsing time "+endTime);
                }
            }
            
            result.addElement(entry);
        }
        
        return result;
    }

    /**
     * Returns the first matching descendant at any depth, or null when there is none.
     */
    private Element xmlFindFirstElementByName(Element root, String name) {
        return (Element)root.getElementsByTagName(name).item(0);
    }

    /**
     * Returns the data of the first child, read as a text node, or null when the tag is missing or
     * empty. An empty string written by save therefore loads back as null.
     */
    private String xmlFindValueForTag(Element root, String tagName) {
        String result = null;
        
        Element element = xmlFindFirstElementByName(root, tagName);
        if (element != null) {
            Text text = (Text)element.getFirstChild();
            if (text != null) {
                result = text.getData();
            }
        }
        
        return result;
    }
    
    //
    // Listeners:
    //

    public static class TimeLogEvent extends EventObject {
        /**
         * Null with index -1 for structure-changed events. Set only for single-entry events.
         */
        private TimeLogEntry _entry;
        private int _entryIndex;

        public TimeLogEvent(TimeLog source) {
            this(source, null, -1);
        }
        
        public TimeLogEvent(TimeLog source, TimeLogEntry entry, int entryIndex) {
            super(source);
            setEntry(entry);
            setEntryIndex(entryIndex);
        }

        public TimeLogEntry getEntry() {
            return _entry;
        }

        public void setEntry(TimeLogEntry entry) {
            _entry = entry;
        }

        public int getEntryIndex() {
            return _entryIndex;
        }

        public void setEntryIndex(int entryIndex) {
            _entryIndex = entryIndex;
        }
    }
    
    /**
     * Structure events mean the lists may have changed in any way. Entry events name one entry and
     * its index.
     */
    public static interface Listener extends EventListener {
        public void timeLogStructureChanged(TimeLogEvent evt);
        public void timeLogEntryNewOrChanged(TimeLogEvent evt);
    }
    
    public void addListener(Listener listener) {
        _listeners.add(Listener.class, listener);
    }
    
    public void removeListener(Listener listener) {
        _listeners.remove(Listener.class, listener);
    }
    
    private void fireTimeLogStructureChanged() {
        TimeLogEvent evt = new TimeLogEvent(this);
        // getListeners returns a new array, so adding or removing listeners during dispatch does
        // not affect this loop.
        Listener[] listeners = _listeners.getListeners(Listener.class);
        for (Listener listener : listeners) {
            listener.timeLogStructureChanged(evt);
        }
    }
    
    private void fireTimeLogEntryNewOrChanged(TimeLogEntry entry, int entryIndex) {
        TimeLogEvent evt = new TimeLogEvent(this, entry, entryIndex);
        Listener[] listeners = _listeners.getListeners(Listener.class);
        for (Listener listener : listeners) {
            listener.timeLogEntryNewOrChanged(evt);
        }
    }
    
    private void setTaskList(DefaultListModel taskList) {
        // Detaching from the old model stops its later changes from firing events. Null only on
        // the first call from the constructor.
        if (_taskList != null) {
            _taskList.removeListDataListener(_listListener);
        }
        
        _taskList = taskList;
        _taskList.addListDataListener(_listListener);    
    }
    
    private void setTimeLogEntries(DefaultListModel entryList) {
        if (_timeLogEntries != null) {
            _timeLogEntries.removeListDataListener(_listListener);
        }
        
        _timeLogEntries = entryList;
        _timeLogEntries.addListDataListener(_listListener);
    }
}
