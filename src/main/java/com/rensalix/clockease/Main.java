/*
 * Starts the application: it sets the native look and feel, loads the time log from a file in the
 * user's home directory, and opens the main frame on that log. The whole log is written back to
 * the same file whenever the log reports a change, and once more when the frame is closed. Any
 * error thrown during startup is shown in a dialog and ends the process with status 1.
 */
package com.rensalix.clockease;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * The main entry point of the ClockEase application.
 */
public class Main {
    
    /**
     * This time log is shared by the frame and by the save listener; it is created at the start of
     * go.
     */
    private TimeLog _timeLog;
    /**
     * This is set at the start of go, before any save can run.
     */
    private File _saveFile;
    private TimeTrackerFrame _frame;
    
    
    /**
     * Starting point for the application.
     *
     * @param args  Any command-line arguments.
     */
    public static void main(String[] args) throws Exception {
        // Use the platform's native look and feel
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        Main main = new Main();
        try {
            main.go();
        } catch (Throwable t) {
            t.printStackTrace();
            JOptionPane.showMessageDialog(null,
                    "A fatal error occurred: " + t + "\nSee console for details.",
                    "Fatal error", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }


    public void go() {
        
        _timeLog = new TimeLog();
        
        // Load previously saved state, if any
        try {
            _saveFile = getSaveFile();
            // On a first run the file is absent, so the application starts with an empty time log.
            if (_saveFile.exists())
                _timeLog.load(_saveFile);
        } catch (IOException e) {
            // _frame has not been built yet, so this dialog has no parent window. The run stops
            // here, so a corrupt file is never overwritten.
            JOptionPane.showMessageDialog(_frame,
                    "Could not load from " + _saveFile.getAbsolutePath() +
                    ": " + e.getMessage() + "\n" +
                    "Please delete the file and reload the application.",
                    "Could not load",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        
        // The output file will be updated whenever the time log is changed
        _timeLog.addListener(new TimeLog.Listener() {
            

            public void timeLogStructureChanged (
                final TimeLog.TimeLogEvent evt) {
                // The listener is attached only after loading, so events raised during the load
                // never write the file back. Every change rewrites the whole file.
                saveFile();
            }
            

            public void timeLogEntryNewOrChanged (
                final TimeLog.TimeLogEvent evt) {
                saveFile();
            }
        });
        
        // The frame is created only after the log has been loaded and wired for saving, so it
        // never shows an unsaved or half-loaded log.
        _frame = new TimeTrackerFrame();
        _frame.setTimeLog(_timeLog);
        _frame.setSize(640, 480);
        _frame.setLocationByPlatform(true);
        _frame.setVisible(true);
        
        _frame.addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed (WindowEvent e) {
                // Dropping the selection writes the notes pane back to its task before the save.
                _frame.getTimeTrackerPanel().clearSelection();
                saveFile();
                System.exit(0);
            }
        });
    }
    
    
    /**
     * Get the file to save state in.
     *
     * @return  The file to load saved state from.
     */
    private File getSaveFile() throws IOException {
        // The state lives in the file .clockease/clockease.xml under the user's home directory,
        // and the folder is created on demand.
        File homeDir = new File(System.getProperty("user.home"));
        File clockeaseDir = new File(homeDir, ".clockease");
        if (!clockeaseDir.exists())
            clockeaseDir.mkdirs();
        File saveFile = new File(clockeaseDir, "clockease.xml");
        return saveFile;
    }
    
    
    /**
     * A failed save only shows a warning and does not stop the application. The same file is
     * retried on the next change or on close.
     */
    private void saveFile () {
        try {
            _timeLog.save(_saveFile);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(_frame,
                    "Warning: Could not save to " + _saveFile.getAbsolutePath() +
                    ": " + e.getMessage(),
                    "Could not save",
                    JOptionPane.WARNING_MESSAGE);
        }
    }

}
