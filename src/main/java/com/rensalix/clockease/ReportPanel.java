/*
 * Panel with "from" and "to" date fields and a Generate button, over a read-only HTML pane. When
 * it is built, the fields are filled with the current Sunday-to-Saturday week. Generate parses
 * both dates, widens them to whole days, and shows the HTML report the time log builds for that
 * range.
 */
package com.rensalix.clockease;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

/**
 * Panel to display a report of time tracking information.
 */
public class ReportPanel extends JPanel {

	/**
	 * This stays null until setTimeLog is called; until then Generate does nothing.
	 */
	private TimeLog _timeLog;
	/**
	 * The same pattern is used to fill the defaults and to parse the fields, so the default text
	 * always parses.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	private JTextField _fromDate;
	private JLabel _fromLabel;
	private JButton _generateButton;
	private JEditorPane _reportPane;
	private JTextField _toDate;
	private JLabel _toLabel;
	private JPanel _topPanel;
	private JScrollPane _reportScrollPane;

	/**
	 * Create a new ReportPanel.
	 */
	public ReportPanel() {
		super();
		// initComponents must run first, because populateDefaults writes into the text fields it
		// creates.
		initComponents();
		populateDefaults();
	}

	
	/**
	 * Set the TimeLog to show the report for.
	 */
	public void setTimeLog(TimeLog timeLog) {
		_timeLog = timeLog;
	}

	
	/** This method is called from within the constructor to
	  * initialize the form.
	 */
	private void initComponents() {

		_topPanel = new JPanel();
		_fromLabel = new JLabel();
		_fromDate = new JTextField();
		_toLabel = new JLabel();
		_toDate = new JTextField();
		_generateButton = new JButton();
		_reportScrollPane = new JScrollPane();
		_reportPane = new JEditorPane();

		setLayout(new BorderLayout());

		_topPanel.setLayout(new GridBagLayout());

		_topPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		_fromLabel.setText("From:");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new Insets(0, 5, 0, 5);
		_topPanel.add(_fromLabel, gridBagConstraints1);

		_fromDate.setColumns(8);
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new Insets(0, 5, 0, 5);
		_topPanel.add(_fromDate, gridBagConstraints1);

		_toLabel.setText("To:");
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new Insets(0, 10, 0, 5);
		_topPanel.add(_toLabel, gridBagConstraints1);

		_toDate.setColumns(8);
		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.insets = new Insets(0, 5, 0, 5);
		_topPanel.add(_toDate, gridBagConstraints1);

		_generateButton.setFont(new Font("Dialog", Font.PLAIN, 12));
		_generateButton.setMnemonic('g');
		_generateButton.setText("Generate");
		_generateButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				_generateButtonActionPerformed(evt);
			}
		});

		gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.anchor = GridBagConstraints.WEST;
		// The button is the only item with weight, so it takes up the extra width and the WEST
		// anchor keeps it next to the date fields.
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.insets = new Insets(0, 10, 0, 5);
		_topPanel.add(_generateButton, gridBagConstraints1);

		add(_topPanel, BorderLayout.NORTH);

		_reportPane.setEditable(false);
		// The HTML content type makes the pane render the report's markup instead of showing it as
		// text.
		_reportPane.setContentType("text/html");
		_reportScrollPane.setViewportView(_reportPane);

		add(_reportScrollPane, BorderLayout.CENTER);

	}


	private void _generateButtonActionPerformed(ActionEvent evt) {
		generateReport();
	}
	
	
	/**
	 * This fills in the date fields with the week that contains today, counted from Sunday.
	 */
	private void populateDefaults() {

		// Set the 'from' field to last Sunday
		Calendar cal = Calendar.getInstance();
		
		// Decrement to last Sunday
		cal.set(Calendar.HOUR_OF_DAY, 0);
		// Clearing the time of day makes the formatted dates depend only on the day.
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// The loop steps back at most six days; a Wednesday goes back three days, and a Sunday
		// stays where it is.
		while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY)
			cal.add(Calendar.DAY_OF_MONTH, -1);
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		_fromDate.setText(sdf.format(cal.getTime()));
		
		// Set the 'to' field to the Saturday following that Sunday
		cal.add(Calendar.DAY_OF_MONTH, 6);
		// Adding six days to that Sunday gives the Saturday that ends the same week.
		_toDate.setText(sdf.format(cal.getTime()));
	}
	
	
	/**
	 * Each parse failure moves focus to the bad field and shows an error, and the report is built
	 * only when both dates parse. SimpleDateFormat is lenient by default, so out-of-range fields
	 * roll over instead of being rejected.
	 */
	private void generateReport() {
		if (_timeLog != null) {
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
			Date from = null;
			try {
				from = sdf.parse(_fromDate.getText());
			} catch (ParseException e) {
				_fromDate.grabFocus();
				JOptionPane.showMessageDialog(this,
						"The 'from' date is not in the syntax " + DATE_FORMAT + ".",
						"Invalid date",
						JOptionPane.ERROR_MESSAGE);
			}
			// A bad "from" date stops here, so only one error dialog is shown.
			if (from != null) {
				Date to = null;
				try {
					to = sdf.parse(_toDate.getText());
				} catch (ParseException e) {
					_toDate.grabFocus();
					JOptionPane.showMessageDialog(this,
							"The 'to' date is not in the syntax " + DATE_FORMAT + ".",
							"Invalid date",
							JOptionPane.ERROR_MESSAGE);
				}
				if (to != null) {
					
					// Set 'from' to beginning of day, and 'to' to beginning of
					// next day so that we get the 'to' day included in the range
					Calendar cal = Calendar.getInstance();
					// The range becomes half-open: "from" at 00:00 and "to" moved to 00:00 of the
					// next day. With Sunday to Saturday, "to" becomes the following Sunday at
					// 00:00, so all of Saturday is counted.
					cal.setTime(from);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					from = cal.getTime();
					cal.setTime(to);
					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					cal.set(Calendar.SECOND, 0);
					cal.set(Calendar.MILLISECOND, 0);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					to = cal.getTime();
					
					String html = _timeLog.generateHTMLReport(from, to);
					// Each report replaces the pane's whole content.
					_reportPane.setText(html);
				}
			}
		}
	}
}
