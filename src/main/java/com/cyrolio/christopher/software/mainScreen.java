/*
 * Turns performance-monitor logs (.blg or .csv) into one Excel workbook with a sheet of disk
 * statistics per server and a summary sheet with one row per disk. The user picks files and enters
 * a company name, and Start launches processThread, which runs process_csvs. For each file, a .blg
 * is first converted to CSV with relog, using a counter list filtered by RPACounters. read_csv
 * then parses the header into statTypes and the rows into Stat sample vectors, and
 * populateSpreadsheet writes the server sheet and stores derived figures on each Disk for
 * populateSummary. The stat checkboxes, the percentile slider and the skip-_Total box are read
 * while the report is computed, not copied beforehand.
 */
package com.cyrolio.christopher.software;

import au.com.bytecode.opencsv.CSVReader;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import jxl.Workbook;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Main window. Each getX method builds its widget on the first call and returns that same instance
 * afterwards, so the getters can be called in any order and any number of times.
 */
public class mainScreen extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel jContentPane = null;
	private JButton startButton = null;
	private JLabel fileNameLabel = null;
	private JFileChooser fileChooser = null;
	private JButton openSelectFile = null;
	private JDialog completeDialog = null;
	private JDialog badFilesDialog = null;
	private JScrollPane badFilesPane = null;
	private JPanel badPanel = null;
	private JPanel completePane = null;
	private JLabel completeLabel = null;
	private JButton okButton = null;
	private JButton badFilesOkButton = null;
	private JButton closeButton = null;
	private JPanel statsListPanel = null;
	private JTextField companyName = null;
	private JLabel companyLabel = null;
	private JScrollPane fileListPane = null;
	/**
	 * Shows the chosen paths in the chooser's order; process_csvs moves the selection to each file
	 * as it is processed.
	 */
	private JList fileList = null;
	/**
	 * Counter patterns, filled once by getStatsCheckBoxes. Each entry is both a checkbox name and
	 * a regex suffix used by createCounterFile, which is why the parentheses are
	 * backslash-escaped.
	 */
	private Vector<String> RPACounters = new Vector<String>();
	/**
	 * Names of the files rejected in the current run, shown in the bad files dialog after the
	 * workbook is written.
	 */
	private Vector<String> bad_files = new Vector<String>();
	private JLabel badFilesheaderLabel = null;
	/**
	 * Read live by Stat.getPercentile and by the column headers, so a value changed during a run
	 * can differ between sheets.
	 */
	private JSlider percentileSlider = null;
	private JLabel percentileLabel = null;
	/**
	 * When selected, disks named "_Total" are left out of both the server sheets and the summary.
	 */
	private JCheckBox cb_noTotals = null;
	private JLabel l_skipTotals = null;
	
	/**
	 * Samples of one counter for one object, appended row by row by process_data and reduced to an
	 * average, maximum or percentile on demand.
	 */
	class Stat {
		String name = null;
		Double value = null;
		Integer dataPoints = 0;
		Double maxValue = null;
		Vector<Double> data = new Vector<Double>();
		/**
		 * Set by sortData. All samples must be added before the first getPercentile call, because
		 * samples added later are not re-sorted.
		 */
		boolean isSorted = false;
		
		public Stat(String n, Double v) {
			this.name = n;
			this.value = v;
		}
		
		/**
		 * Picks one sorted sample by rank instead of interpolating between samples. The fraction
		 * comes from the slider, for example 95 gives 0.95. Sorting happens in place, so the order
		 * of data changes after the first call.
		 */
		public Double getPercentile() {
			Double percentileValue = (double)mainScreen.this.percentileSlider.getValue() / 100;
			if (isSorted == false) {
				sortData();
			}
			// Example with 41 samples at 81%: ceil(0.81*40) = ceil(32.4) = 33, plus 1 gives index
			// 34. With 3 samples at 95%: ceil(1.9) = 2, plus 1 gives 3, which the next line clamps
			// to 2, the largest sample. An empty list gives -1, and elementAt then throws.
			int val_index = (int)Math.ceil((percentileValue * (this.data.size() - 1))) + 1;
			// keep the index inside the sample range for short logs
			val_index = Math.min(val_index, this.data.size() - 1);
			return this.data.elementAt(val_index);
		}
		
		/**
		 * Throws NoSuchElementException when no samples were collected.
		 */
		public Double getMax() {
			return Collections.max(this.data);
		}
		
		/**
		 * Plain mean of all samples; with no samples the result is 0.0/0, which is NaN.
		 */
		public Double getAvg() {
			Double sum = 0.0;
			Integer count = 0;
			
			for (int i=0; i<this.data.size(); i++) {
				sum += this.data.elementAt(i);
				count += 1;
			}
			return sum / count;
		}
		
		/**
		 * Sorts the shared vector itself; getAvg and getMax do not depend on order, so they still
		 * give the same results.
		 */
		public void sortData() {
			Collections.sort(this.data);
			this.isSorted = true;
		}
	}
	
	/**
	 * Named group of Stat objects. Equality compares names only, so Vector.contains and indexOf in
	 * process_header find an object of the same name that already exists instead of adding a
	 * second one.
	 */
	class perfObject {
		String name = null;
		Vector<Stat> stats = new Vector<Stat>();
		
		@Override
		public boolean equals(Object o) {
			// The cast assumes the argument is a perfObject; comparing with any other type throws
			// ClassCastException.
			perfObject anotherPerfObject = (perfObject) o;
			
			if (this.name.equals(anotherPerfObject.name)) {
				return true;
			} else {
				return false;
			}
		}
		
		/**
		 * Linear search that returns the first Stat with the exact name, or null when none
		 * matches.
		 */
		public Stat getStat(String n) {
			for (int i=0; i<stats.size(); i++) {
				if (stats.elementAt(i).name.equals(n)) {
					return stats.elementAt(i);
				}
			}
			return null;
		}
	}
	
	/**
	 * The fields below are filled by populateSpreadsheet from this disk's stats and read by
	 * populateSummary. A field stays null when its counter was not in the file or its checkbox was
	 * not selected, and the summary then leaves that cell empty.
	 */
	class Disk extends perfObject {
		Double diskReadQueueAvg = null;
		Double diskWriteQueueAvg = null;
		Double diskQueueAvg = null;
		Double diskReadIOPS95th = null;
		Double diskWriteIOPS95th = null;
		Double diskBandwidth95th = null;
		Double diskBandwidthMax = null;
		Double diskReadLatency95th = null;
		Double diskReadLatencyAvg = null;
		Double diskWriteLatency95th = null;
		Double diskWriteLatencyAvg = null;
		Double diskAvgReadSizeAvg = null;
		Double diskAvgWriteSizeAvg = null;
		Double diskAvgReadSizeMax = null;
		Double diskAvgWriteSizeMax = null;
	}
	/**
	 * Has no fields of its own; the subclass only tells process_header and process_data which
	 * collection an object belongs to.
	 */
	class Processor extends perfObject {}
	class Db extends perfObject {}
	class BufferManager extends perfObject {}
	
	/**
	 * One per server. Its own stats list holds general SQLServer counters, bufferManagers holds
	 * Buffer Manager counters, and databases holds one Db per database instance.
	 */
	class SqlServer extends perfObject {
		BufferManager bufferManagers = new BufferManager();
		Vector<Db> databases = new Vector<Db>();
		
		/**
		 * Returns the first database with the exact name, or null.
		 */
		public Db getDb(String n) {
			for (int i=0; i<this.databases.size(); i++) {
				if (databases.elementAt(i).name.equals(n)) {
					return databases.elementAt(i);
				}
			}
			return null;
		}
	}
	
	/**
	 * Describes one CSV column: the object instance, the counter name, and the category string
	 * that process_data uses to route each value.
	 */
	class statType {
		String objectName = "";
		String statName = "";
		String statType = "";
		
		statType(String o, String n, String t) {
			this.objectName = o;
			this.statName = n;
			this.statType = t;
		}
	}
	
	/**
	 * Everything parsed from one file. status is "Ok" or "Failed"; serverName stays null unless
	 * the header has a PhysicalDisk column.
	 */
	class serverData {
		String serverName = null;
		Vector<Disk> disks = new Vector<Disk>();
		Vector<Processor> processors = new Vector<Processor>();
		SqlServer sqlServers = new SqlServer();
		Vector<statType> statTypes = new Vector<statType>();
		int diskStatsCount = 0;
		int processorStatsCount = 0;
		int bufferManagerStatsCount = 0;
		int databaseStatsCount = 0;
		int sqlStatsCount = 0;
		String status = "Ok";
		String fileName = "";
		
		/**
		 * The placeholder at index 0 makes statTypes index i match CSV column i. Column 0 holds
		 * each row's time and is skipped by loops that start at 1.
		 */
		serverData() {
			statType blank = new statType("blank", "blank", "blank");
			statTypes.add(blank);
		}
		
		/**
		 * Returns the first disk with the exact name, or null.
		 */
		public Disk getDisk(String n) {
			for (int i=0; i<this.disks.size(); i++) {
				if (disks.elementAt(i).name.equals(n)) {
					return disks.elementAt(i);
				}
			}
			return null;
		}
		
		public Processor getProcessor(String n) {
			for (int i=0; i<this.processors.size(); i++) {
				if (processors.elementAt(i).name.equals(n)) {
					return processors.elementAt(i);
				}
			}
			return null;
		}
	}

	
	/**
	 * This method initializes startButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getStartButton() {
		if (startButton == null) {
			startButton = new JButton();
			startButton.setBounds(new Rectangle(395, 204, 152, 17));
			startButton.setText("Start");
			startButton.addMouseListener(new java.awt.event.MouseAdapter() {   
				public void mouseClicked(java.awt.event.MouseEvent e) {    
					// a disabled button still hears the mouse
					if (!startButton.isEnabled()) {
						return;
					}
					// The company name is checked before the file selection. The files come from
					// the chooser's current selection, not from the JList.
					if (companyName.getText().length() < 1) {
						getCompleteDialog("Please enter a company name.").setVisible(true);
					}
					else if (getFileChooser().getSelectedFiles().length < 1) {
						getCompleteDialog("Please select blg/csv file(s) to process.").setVisible(true);
					} else {
						// The work runs on its own thread, so the event thread that delivered the
						// click returns at once.
						processThread p = new processThread(getFileChooser().getSelectedFiles());
						p.start();
					}
				}
			});
		}
		return startButton;
	}
	
	private JFileChooser getFileChooser() {
		if (fileChooser == null) {
			fileChooser = new JFileChooser();
			fileChooser.setBounds(new Rectangle(52, 1, 679, 302));
			fileChooser.setMultiSelectionEnabled(true);
			// Directories are accepted so the user can move through folders; files pass when the
			// name ends in .csv or .blg in any letter case.
			FileFilter filter = new FileFilter () {
				@Override
				public boolean accept(File f) {
					if (f.isDirectory() || (f.getName().toLowerCase().endsWith(".csv") || (f.getName().toLowerCase().endsWith(".blg")))) {
						return true;
					}
					return false;
				}

				@Override
				public String getDescription() {
					return "Perf Mon files (*.blg, *.csv)";
				}
			};
			fileChooser.setFileFilter(filter);
		}
		return fileChooser;
	}
	
	/**
	 * This method initializes openSelectFile	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOpenSelectFile() {
		if (openSelectFile == null) {
			openSelectFile = new JButton();
			openSelectFile.setBounds(new Rectangle(790, 175, 28, 19));
			openSelectFile.setText("...");
			openSelectFile.addMouseListener(new java.awt.event.MouseAdapter() {   
				public void mouseClicked(java.awt.event.MouseEvent e) {    
					if (!openSelectFile.isEnabled()) {
						return;
					}
					// The dialog is modal. Only on approval is the list replaced with the chosen
					// paths and its first entry selected.
					int returnVal = getFileChooser().showOpenDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION) {
						Vector<String> theFiles = new Vector<String>();
						for (int i=0; i<fileChooser.getSelectedFiles().length; i++) {
							theFiles.add(fileChooser.getSelectedFiles()[i].toString());
						}
						getFileList().setListData(theFiles);
						fileListPane.setViewportView(getFileList());
						getFileList().setSelectedIndex(0);
					}
				}
			});
		}
		return openSelectFile;
	}
	/**
	 * This method initializes completeDialog	
	 * 	
	 * @return javax.swing.JDialog	
	 */
	private JDialog getCompleteDialog(String message) {
		if (completeDialog == null) {
			completeDialog = new JDialog(this);
			completeDialog.setSize(new Dimension(268, 126));
			completeDialog.setLocationRelativeTo(null);
			completeDialog.setTitle("Done");
			completeDialog.setContentPane(getCompletePane());
		}
		completeLabel.setText(message);
		return completeDialog;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return JPanel	
	 */
	private JPanel getCompletePane() {
		// Creates completeLabel, which getCompleteDialog writes into on every call.
		if (completePane == null) {
			completeLabel = new JLabel();
			completeLabel.setBounds(new Rectangle(13, 14, 236, 30));
			completeLabel.setHorizontalAlignment(SwingConstants.CENTER);
			completeLabel.setHorizontalTextPosition(SwingConstants.CENTER);
			completePane = new JPanel();
			completePane.setLayout(null);
			completePane.add(completeLabel, null);
			completePane.add(getOkButton(), null);
		}
		return completePane;
	}
	
	/**
	 * This method initializes badFilesDialog	
	 * 	
	 * @return javax.swing.JDialog	
	 */
	private JDialog getBadFilesDialog() {
		// Built once; process_csvs places a fresh list of file names in the scroll pane before
		// each display.
		if (badFilesDialog == null) {
			badFilesDialog = new JDialog(this);
			badFilesDialog.setSize(new Dimension(642, 239));
			badPanel = new JPanel();
			badPanel.setLayout(null);
			badFilesheaderLabel = new JLabel();
			badFilesheaderLabel.setBounds(new Rectangle(6, 8, 226, 16));
			badFilesheaderLabel.setText("The following files could not be loaded:");
			badFilesDialog.setContentPane(badPanel);
			badPanel.add(badFilesheaderLabel, badFilesheaderLabel.getName());
			badPanel.add(getBadFilesOkButton(), null);
			badFilesDialog.setLocationRelativeTo(null);
			badFilesDialog.setTitle("Bad Files");
			badPanel.add(getBadFilesPane(), null);
		}
		return badFilesDialog;
	}

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getBadFilesPane() {
		if (badFilesPane == null) {
			badFilesPane = new JScrollPane();
			badFilesPane.setSize(new Dimension(623, 138));
			badFilesPane.setLocation(new Point(6, 28));
		}
		return badFilesPane;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setBounds(new Rectangle(103, 60, 58, 24));
			okButton.setText("OK");
			okButton.addMouseListener(new java.awt.event.MouseAdapter() {    
				public void mouseClicked(java.awt.event.MouseEvent e) {
					// Sets the shared label to "Close" just before hiding the dialog; the next
					// display sets its own message.
					getCompleteDialog("Close").dispose();
				}
			});
		}
		return okButton;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getBadFilesOkButton() {
		if (badFilesOkButton == null) {
			badFilesOkButton = new JButton();
			badFilesOkButton.setBounds(new Rectangle(284, 173, 58, 24));
			badFilesOkButton.setText("OK");
			badFilesOkButton.addMouseListener(new java.awt.event.MouseAdapter() {    
				public void mouseClicked(java.awt.event.MouseEvent e) {
					getBadFilesDialog().dispose();
				}
			});
		}
		return badFilesOkButton;
	}

	/**
	 * This method initializes jButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCloseButton() {
		if (closeButton == null) {
			closeButton = new JButton();
			closeButton.setBounds(new Rectangle(558, 203, 85, 18));
			closeButton.setText("Close");
			closeButton.addMouseListener(new java.awt.event.MouseAdapter() {    
				public void mouseClicked(java.awt.event.MouseEvent e) {    
					if (!closeButton.isEnabled()) {
						return;
					}
					// Disposes only this frame; it does not call System.exit.
					dispose();
				}
			});
		}
		return closeButton;
	}

	/**
	 * This method initializes all stats checkboxes, and adds them to a Vector<JCheckBox>	
	 * 	
	 * @return java.util.Vector<JCheckBox>	
	 */
	private Vector<JCheckBox> getStatsCheckBoxes() {
		RPACounters.add("Disk Reads/sec");
		RPACounters.add("Avg. Disk sec/Read");
		RPACounters.add("Disk Writes/sec");
		RPACounters.add("Avg. Disk sec/Write");
		RPACounters.add("Disk Bytes/sec");
		
		RPACounters.add("Avg. Disk Queue Length");
		RPACounters.add("Avg. Disk Write Queue Length");
		RPACounters.add("Avg. Disk Read Queue Length");
		
		RPACounters.add("Avg. Disk Bytes/Read");
		RPACounters.add("Avg. Disk Bytes/Write");
		
		RPACounters.add("Processor.*% Processor Time");
		RPACounters.add("Buffer cache hit ratio");
		RPACounters.add("Page life expectancy");
		RPACounters.add("Backup/Restore Throughput/sec");
		RPACounters.add("Transactions/sec");
		RPACounters.add("Target Server Memory\\(KB\\)");
		RPACounters.add("Total Server Memory \\(KB\\)");
		RPACounters.add("Active Connection Count");
		RPACounters.add("Active User Count");
		
		Vector<JCheckBox> statBoxes = new Vector<JCheckBox>();
		for (int i=0; i<RPACounters.size(); i++) {
			// Display text drops the regex parts, so "Target Server Memory\(KB\)" becomes "Target
			// Server Memory(KB)". The untouched pattern is stored as the component name for
			// isBoxEnabled.
			String boxText = this.RPACounters.elementAt(i).replace("\\", "");
			boxText = boxText.replace("Processor.*", "");
			statBoxes.add(i, new JCheckBox(boxText));
			// Stacks the boxes 20 pixels apart from y = 30; for example, box 3 sits at y = 90.
			statBoxes.elementAt(i).setBounds(new Rectangle(8, 30+(20*i), 215, 24));
			statBoxes.elementAt(i).setSelected(true);
			statBoxes.elementAt(i).setName(this.RPACounters.elementAt(i));
			// Boxes from index 10 onward, the Processor entry and the SQL counters, are unchecked
			// and disabled, so only the first ten disk counters can be chosen.
			if (i > 9) {
				statBoxes.elementAt(i).setSelected(false);
				statBoxes.elementAt(i).setEnabled(false);
			}
		}
		return statBoxes;
	}
	
	/**
	 * This method initializes statsListPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getStatsListPanel() {
		// Called repeatedly by isBoxEnabled; the null check keeps the same checkboxes and avoids
		// adding to RPACounters again.
		if (statsListPanel == null) {
			statsListPanel = new JPanel();
			statsListPanel.setLayout(null);
			statsListPanel.setBounds(new Rectangle(12, 14, 234, 440));
			
			Vector<JCheckBox> theCheckBoxes = getStatsCheckBoxes();
			for (int i=0; i<theCheckBoxes.size(); i++) {
				statsListPanel.add(theCheckBoxes.elementAt(i), null);
			}
		}
		return statsListPanel;
	}

	/**
	 * This method initializes jTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getCompanyName() {
		if (companyName == null) {
			companyName = new JTextField();
			companyName.setBounds(new Rectangle(365, 23, 454, 22));
		}
		return companyName;
	}

	/**
	 * This method initializes fileListPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getFileListPane() {
		if (fileListPane == null) {
			fileListPane = new JScrollPane();
			fileListPane.setSize(new Dimension(454, 121));
			fileListPane.setLocation(new Point(365, 52));
		}
		return fileListPane;
	}

	/**
	 * This method initializes jList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList getFileList() {
		if (fileList == null) {
			fileList = new JList();
		}
		return fileList;
	}

	/**
	 * This method initializes jSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getPercentileSlider() {
		// With a minimum of 81, a tick spacing of 2 and snapping on, the slider stops at odd
		// values from 81 to 99; the default of 95 is one of these ticks.
		if (percentileSlider == null) {
			percentileSlider = new JSlider();
			percentileSlider.setBounds(new Rectangle(395, 266, 276, 51));
			percentileSlider.setMaximum(99);
			percentileSlider.setMinimum(81);
			percentileSlider.setMajorTickSpacing(2);
			percentileSlider.setSnapToTicks(true);
			percentileSlider.setPaintTicks(true);
			percentileSlider.setPaintLabels(true);
			percentileSlider.setValue(95);
		}
		return percentileSlider;
	}

	/**
	 * This method initializes jCheckBox	
	 * 	
	 * @return javax.swing.JCheckBox	
	 */
	private JCheckBox getCb_noTotals() {
		// Selected by default, so "_Total" disks are skipped unless the user clears the box.
		if (cb_noTotals == null) {
			cb_noTotals = new JCheckBox();
			cb_noTotals.setBounds(new Rectangle(714, 267, 19, 18));
			cb_noTotals.setSelected(true);
		}
		return cb_noTotals;
	}

	public static void main(final String[] args) {
		// Creates and shows the window on the Swing event dispatch thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mainScreen thisClass = new mainScreen();
				thisClass.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				thisClass.setVisible(true);
			}
		});
		
	}
	
	/**
	 * This is the default constructor
	 */
	public mainScreen() {
		super();
		initialize();
	}
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        this.setSize(849, 497);
        // The icon is looked up as a resource next to this class's package.
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("rrpa.jpg")));
        this.setContentPane(getJContentPane());
        this.setTitle("PerfMon Survey");
        this.setLocationRelativeTo(null);
	}
	
	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Uses absolute positioning with no layout manager. Calling getStatsListPanel here also
		// fills RPACounters before any file is processed.
		if (jContentPane == null) {
			l_skipTotals = new JLabel();
			l_skipTotals.setBounds(new Rectangle(742, 269, 85, 15));
			l_skipTotals.setText("Skip \"_Total\"");
			percentileLabel = new JLabel();
			percentileLabel.setBounds(new Rectangle(394, 247, 276, 22));
			percentileLabel.setText("Percentile (for aggregate calculations)");
			companyLabel = new JLabel();
			companyLabel.setBounds(new Rectangle(264, 25, 96, 17));
			companyLabel.setText("Company Name:");
			fileNameLabel = new JLabel();
			fileNameLabel.setBounds(new Rectangle(263, 50, 96, 21));
			fileNameLabel.setText("BLG / CSV File(s):");
			jContentPane = new JPanel();
			jContentPane.setLayout(null);
			jContentPane.add(getStartButton(), null);
			jContentPane.add(fileNameLabel, null);
			jContentPane.add(getOpenSelectFile(), null);
			jContentPane.add(getCloseButton(), null);
			jContentPane.add(getStatsListPanel(), null);
			jContentPane.add(getCompanyName(), null);
			jContentPane.add(companyLabel, null);
			jContentPane.add(getFileListPane(), null);
			jContentPane.add(getPercentileSlider(), null);
			jContentPane.add(percentileLabel, null);
			jContentPane.add(getCb_noTotals(), null);
			jContentPane.add(l_skipTotals, null);
		}
		return jContentPane;
	}
	
	/**
	 * Main pipeline. It writes the workbook next to the first file, converts and parses each file,
	 * writes one sheet per accepted file, then builds the summary. It returns true only when the
	 * workbook was written, and it also shows result dialogs itself.
	 */
	public boolean process_csvs(File[] csvFiles) {
		if (getCompanyName().getText().length() > 0) {
			String dirName = csvFiles[0].getParent();
			// Example: files in C:\logs with the company name "Demo" produce C:\logs\Demo.xls; an
			// existing file of that name is overwritten.
			String fileName = dirName + File.separator + this.companyName.getText() + ".xls";
			Vector<serverData> allData = new Vector<serverData>();
			
			WritableWorkbook workbook = null;
			try {
				workbook = Workbook.createWorkbook(new File(fileName));
				// The summary sheet is created first, at position 0, so that server sheets can be
				// inserted after it.
				WritableSheet summary = workbook.createSheet("Summary", 0);
				
				WritableFont headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
				WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
				
				NumberFormat numPattern = new NumberFormat("0.###");
				WritableCellFormat numFormat = new WritableCellFormat (numPattern);
				WritableFont cellFont = new WritableFont(WritableFont.ARIAL, 10);
				WritableCellFormat textFormat = new WritableCellFormat(cellFont);
				
				headerFormat.setAlignment(Alignment.CENTRE);
				headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
				headerFormat.setBackground(Colour.VERY_LIGHT_YELLOW);
				numFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
				textFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
				textFormat.setAlignment(Alignment.CENTRE);
				
				Label serverHeader = new Label(0, 0, "Server");
				serverHeader.setCellFormat(headerFormat);
				summary.addCell(serverHeader);
				
				Label diskHeader = new Label(1, 0, "Disk");
				diskHeader.setCellFormat(headerFormat);
				summary.addCell(diskHeader);
				
				// The header shows the percentile in use, for example "RAID5 IOPS - 95%".
				Label raid5Header = new Label(2, 0, "RAID5 IOPS - " + this.percentileSlider.getValue() + "%");
				raid5Header.setCellFormat(headerFormat);
				summary.addCell(raid5Header);
				
				Label raid10Header = new Label(3, 0, "RAID10 IOPS - " + this.percentileSlider.getValue() + "%");
				raid10Header.setCellFormat(headerFormat);
				summary.addCell(raid10Header);
				
				Label bandwidth95thHeader = new Label(4, 0, "Bandwidth (MB/s) - " + this.percentileSlider.getValue() + "%");
				bandwidth95thHeader.setCellFormat(headerFormat);
				summary.addCell(bandwidth95thHeader);
				
				Label bandwidthMaxHeader = new Label(5, 0, "Bandwidth (MB/s) - Max");
				bandwidthMaxHeader.setCellFormat(headerFormat);
				summary.addCell(bandwidthMaxHeader);
				
				Label readLatency = new Label(6, 0, "Read Latency (s)");
				readLatency.setCellFormat(headerFormat);
				summary.addCell(readLatency);
				
				Label writeLatency = new Label(7, 0, "Write Latency (s)");
				writeLatency.setCellFormat(headerFormat);
				summary.addCell(writeLatency);
				
				Label avgQueue = new Label(8, 0, "Avg. Total Queue");
				avgQueue.setCellFormat(headerFormat);
				summary.addCell(avgQueue);

				Label avgReadQueue = new Label(9, 0, "Avg. Read Queue");
				avgReadQueue.setCellFormat(headerFormat);
				summary.addCell(avgReadQueue);
				
				Label avgWriteQueue = new Label(10, 0, "Avg. Write Queue");
				avgWriteQueue.setCellFormat(headerFormat);
				summary.addCell(avgWriteQueue);
				
				Label avgReadSizeAvg = new Label(11, 0, "Avg. Read Size (kB)");
				avgReadSizeAvg.setCellFormat(headerFormat);
				summary.addCell(avgReadSizeAvg);

				Label avgReadSizeMax = new Label(12, 0, "Max Read Size (kB)");
				avgReadSizeMax.setCellFormat(headerFormat);
				summary.addCell(avgReadSizeMax);
				
				Label avgWriteSizeAvg = new Label(13, 0, "Avg. Write Size (kB)");
				avgWriteSizeAvg.setCellFormat(headerFormat);
				summary.addCell(avgWriteSizeAvg);
				
				Label avgWriteSizeMax = new Label(14, 0, "Max Write Size (kB)");
				avgWriteSizeMax.setCellFormat(headerFormat);
				summary.addCell(avgWriteSizeMax);
				
				// bad files are tracked per run
				bad_files.clear();
				// Selecting entry i assumes the JList holds the files in the same order as the
				// array, since both come from the chooser's selection.
				for (int i=0; i<csvFiles.length; i++) {
					getFileList().setSelectedIndex(i);
					JScrollBar scrollbar = getFileListPane().getVerticalScrollBar();
					// Every fifth file scrolls the list by one visible height: i = 5 scrolls by
					// one height and i = 10 by two.
					if ((i % 5) == 0) {
						scrollbar.setValue((scrollbar.getVisibleAmount() * i) / 5);
					}
					
					// The match is case-sensitive, so a name ending ".BLG" is read directly as
					// CSV. A converted file replaces its array entry, so "srv.blg" becomes
					// "srv.blg.csv" for the rest of the loop.
					if (csvFiles[i].getName().matches(".*.blg")) {
						csvFiles[i] = convert2CSV(csvFiles[i]);
					}
					
					serverData thisData = read_csv(csvFiles[i]);
					thisData.fileName = csvFiles[i].getName();
					
					// A file is kept only if parsing did not fail and a server name was found,
					// which requires at least one PhysicalDisk column.
					if ((!thisData.status.equals("Failed")) && (thisData.serverName != null)) {
						String sheetName = "";
						// A second file from the same server gets the file position appended; for
						// example, file 1 from server SRV becomes sheet "SRV-1".
						if (workbook.getSheet(thisData.serverName) == null) {
							sheetName = thisData.serverName;
						} else {
							sheetName = thisData.serverName + "-" + i;
						}
						WritableSheet sheet = workbook.createSheet(sheetName, i+1);
						int startRow = 0;
						populateSpreadsheet(sheet, thisData, startRow);
						// Disk samples are dropped once the sheet is written. The summary only
						// needs the figures already stored on each Disk.
						clearStats(thisData);
						// Subtracting the bad-file count keeps allData free of gaps. For example,
						// if file 0 failed, file 1 is stored at position 0.
						allData.add(i-bad_files.size(), thisData);
					} else {
						bad_files.add(csvFiles[i].getName());
					}
				}
				populateSummary(summary, allData, 0);
				// Every summary column gets a width of 27 characters once all rows exist.
				for (int i=0; i<summary.getColumns(); i++) {
					summary.setColumnView(i, 27);
				}
				workbook.write();
				workbook.close();
				getCompleteDialog("Excel file creation complete.").setVisible(true);
				if (bad_files.size() > 0) {
					JList badFilesList = new JList();
					badFilesList.setListData(bad_files);
					getBadFilesPane().setViewportView(badFilesList);
					getBadFilesDialog().setVisible(true);
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				// release the half written report and say that it failed
				try {
					if (workbook != null) {
						workbook.close();
					}
				} catch (Exception closeError) {
					closeError.printStackTrace();
				}
				getCompleteDialog("Excel file creation failed.").setVisible(true);
			}
		} else {
			getCompleteDialog("Please enter a company name.").setVisible(true);
		}
		return false;
	}
	
	/**
	 * Clears only the disk stat lists. Processor, buffer manager, database and SQL samples stay in
	 * memory while the serverData is held in allData.
	 */
	public void clearStats(serverData aServerData) {
		Disk thisDisk = null;
		for (int i=0; i<aServerData.disks.size(); i++) {
			thisDisk = aServerData.disks.elementAt(i);
			thisDisk.stats.clear();
		}
	}
	
	/**
	 * Parses one CSV file into a fresh serverData. Any exception is printed and the partly filled
	 * object is returned. For a missing file serverName stays null, so process_csvs rejects it
	 * even though status may still read "Ok".
	 */
	public serverData read_csv(File csvFile) {
		CSVReader reader;
		serverData theData = new serverData();
		theData.disks.clear();
		
		String [] nextLine;
		int retVal = 0;
		int numberOfHeaders = 0;
		try {
			// Fields are separated by commas and quoted with double quotes.
			reader = new CSVReader(new FileReader(csvFile), ',', '"');
			Integer cnt = 0;
			// A nonzero result from process_header ends the loop before any data row is read.
			while ((retVal == 0) && (nextLine = reader.readNext()) != null) {
				if (cnt == 0) {
					numberOfHeaders = nextLine.length;
					retVal = process_header(nextLine, theData);
				}
				else {
					// A row whose field count differs from the header marks the file Failed, but
					// reading continues with the following rows.
					if (nextLine.length == numberOfHeaders) {
						process_data(nextLine, theData);
					} else {
						theData.status = "Failed";
					}
				}
				cnt += 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (retVal > 0) {
			theData.status = "Failed";
		}
		return theData;
	}
	
	/**
	 * Builds the object tree and statTypes from the header row. It returns 1 when there are fewer
	 * than three columns and 0 otherwise. Every column from 1 onward adds exactly one statType,
	 * including unrecognised ones, which keeps statTypes aligned with the data columns.
	 */
	public int process_header(String[] nextLine, serverData theData) {
		int fieldCount = nextLine.length;
		int retVal = 0;
		
		if (fieldCount >= 3) {
			for (int i = 1; i < fieldCount; i++) {
				// The Java string holds two backslashes, a regex that matches one literal
				// backslash.
				String delim = "\\\\";
				// A header such as "\\HOST\PhysicalDisk(0 C:)\Disk Reads/sec" splits into "", "",
				// "HOST", "PhysicalDisk(0 C:)" and "Disk Reads/sec". A header with fewer than five
				// parts throws, and read_csv catches the exception.
				String fields[] = nextLine[i].split(delim);
				
				String diskName = null;
				String processorName = null;
				String dbName = null;
				
				// Each disk column sets serverName, so the last disk column's host wins.
				if (fields[3].matches("^PhysicalDisk.*")) {
					theData.serverName = fields[2];
					
					Disk aDisk = new Disk();
					// The instance name is the text between the first "(" and the first ")", for
					// example "0 C:".
					diskName = fields[3].substring(fields[3].indexOf("(") + 1, fields[3].indexOf(")"));
					aDisk.name = diskName;
					// equals compares names, so the second counter for the same disk finds the
					// existing Disk and adds its Stat there.
					if (!theData.disks.contains(aDisk)) {
						theData.disks.add(aDisk);
					}
					theData.disks.elementAt(theData.disks.indexOf(aDisk)).stats.add(new Stat(fields[4], 0.0));
					theData.statTypes.add(new statType(diskName, fields[4], "Disk"));
				} else if (fields[3].matches("^Processor.*")) {
					Processor aProcessor = new Processor();
					processorName = fields[3].substring(fields[3].indexOf("(") + 1, fields[3].indexOf(")"));
					aProcessor.name = processorName;
					if (!theData.processors.contains(aProcessor)) {
						theData.processors.add(aProcessor);
					}
					theData.processors.elementAt(theData.processors.indexOf(aProcessor)).stats.add(new Stat(fields[4], 0.0));
					theData.statTypes.add(new statType(processorName, fields[4], "Processor"));
				} else if (fields[3].matches("^.*Buffer Manager.*")) {
					theData.sqlServers.bufferManagers.stats.add(new Stat(fields[4], 0.0));
					theData.statTypes.add(new statType("BufferManager", fields[4], "BufferManager"));
				} else if (fields[3].matches("^SQLServer:Databases.*")) {
					Db aDatabase = new Db();
					dbName = fields[3].substring(fields[3].indexOf("(") + 1, fields[3].indexOf(")"));
					aDatabase.name = dbName;
					if (!theData.sqlServers.databases.contains(aDatabase)) {
						theData.sqlServers.databases.add(aDatabase);
					}
					theData.sqlServers.databases.elementAt(theData.sqlServers.databases.indexOf(aDatabase)).stats.add(new Stat(fields[4], 0.0));
					theData.statTypes.add(new statType(dbName, fields[4], "Database"));
				} else if (fields[3].matches("^SQLServer.*")) {
					theData.sqlServers.stats.add(new Stat(fields[4], 0.0));
					theData.statTypes.add(new statType("SQLServer", fields[4], "SQLServer"));
				} else {
					// Other columns get an entry only to keep column positions aligned;
					// process_data ignores them.
					theData.statTypes.add(new statType("Other", fields[4], "Other"));
				}
			}
		} else {
			retVal = 1;
		}
		return retVal;
	}
	
	/**
	 * Adds one numeric value from each column to the Stat matching the column's statType. A
	 * non-numeric value makes Double.valueOf throw, which ends reading in read_csv.
	 */
	public void process_data(String[] nextLine, serverData theData) {
		int fieldCount = nextLine.length;
		String statType = "", objectName = "", statName = "";
		
		for (int i = 1; i < fieldCount; i++) {
			String val = nextLine[i];
			// blank samples count as zero
			if (val.equals(" ") || val.length() == 0) {
				val = "0";
			}
			// Depends on process_header having added exactly one statType per column after the
			// placeholder at index 0.
			statType = theData.statTypes.elementAt(i).statType;
			objectName = theData.statTypes.elementAt(i).objectName;
			statName = theData.statTypes.elementAt(i).statName;
			
			if (statType.equals("Disk")) {
				Disk thisDisk = theData.getDisk(objectName);
				// getStat returns the first Stat of that name, so if two columns have the same
				// object and counter, both feed that one Stat.
				Stat thisStat = thisDisk.getStat(statName);
				thisStat.data.add(Double.valueOf(val));
			}
			else if (statType.equals("Processor")) {
				Processor thisProcessor = theData.getProcessor(objectName);
				Stat thisStat = thisProcessor.getStat(statName);
				thisStat.data.add(Double.valueOf(val));
			} else if (statType.equals("BufferManager")) {
				Stat thisStat = theData.sqlServers.bufferManagers.getStat(statName);
				thisStat.data.add(Double.valueOf(val));
			} else if (statType.equals("Database")) {
				Db thisDb = theData.sqlServers.getDb(objectName);
				Stat thisStat = thisDb.getStat(statName);
				thisStat.data.add(Double.valueOf(val));
			} else if (statType.equals("SQLServer")) {
				Stat thisStat = theData.sqlServers.getStat(statName);
				thisStat.data.add(Double.valueOf(val));
			}
		}
	}
	
	/**
	 * Writes one disk table per server. Row startRow+2 holds "Disk", and disk i goes in row
	 * startRow+i+3. Each selected counter takes three columns (Avg, Max and the slider
	 * percentile), starting at index*3+1; for example, the third selected counter, index 2, fills
	 * columns 7 to 9. Any exception is printed and leaves the sheet partly filled.
	 */
	public void populateSpreadsheet(WritableSheet theSheet, serverData theData, int startRow) {
		try {
			WritableFont headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
			WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
			headerFormat.setAlignment(Alignment.CENTRE);
			headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			headerFormat.setBackground(Colour.VERY_LIGHT_YELLOW);
			
			NumberFormat numPattern = new NumberFormat("0.###");
			WritableCellFormat numFormat = new WritableCellFormat (numPattern);
			numFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			WritableFont cellFont = new WritableFont(WritableFont.ARIAL, 10);
			WritableCellFormat textFormat = new WritableCellFormat(cellFont);
			textFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			textFormat.setAlignment(Alignment.CENTRE);
			
			Label diskHeader = new Label(0, startRow + 2, "Disk");
			diskHeader.setCellFormat(headerFormat);
			theSheet.addCell(diskHeader);
			
			for (int i = 0; i < theData.disks.size(); i++) {
				Disk thisDisk = theData.disks.elementAt(i);
				// A skipped "_Total" disk still uses up its position i, so its row stays empty.
				if ((!this.cb_noTotals.isSelected()) || (!thisDisk.name.equals("_Total"))) {
					int diskRow = startRow + i + 3;

					Label disk = new Label(0, diskRow, theData.disks.elementAt(i).name);
					theSheet.addCell(disk);

					int index = 0;
					for (int j = 0; j < thisDisk.stats.size(); j++) {
						Stat thisStat = thisDisk.stats.elementAt(j);
						// Counters are taken in file column order, and only those whose checkbox
						// is selected get columns, so index counts selected counters only.
						if (isBoxEnabled(thisStat.name)) {
							// Headers are written only while handling the disk at position 0, two
							// rows and one row above its data row. They therefore appear only when
							// that disk is not skipped.
							if (i == 0) {
								if (thisStat.name.equals("Disk Bytes/sec")) {
									Label statName = new Label(index * 3 + 1, diskRow - 2, "Disk MB/sec");
									statName.setCellFormat(headerFormat);
									theSheet.addCell(statName);
									theSheet.mergeCells(index * 3 + 1, diskRow - 2, index * 3 + 3, diskRow - 2);
								} else {
									Label statName = new Label(index * 3 + 1, diskRow - 2, thisStat.name);
									statName.setCellFormat(headerFormat);
									theSheet.addCell(statName);
									theSheet.mergeCells(index * 3 + 1, diskRow - 2, index * 3 + 3, diskRow - 2);
								}
								Label avgName = new Label(index * 3 + 1, diskRow - 1, "Avg");
								avgName.setCellFormat(headerFormat);
								theSheet.addCell(avgName);
								Label maxName = new Label(index * 3 + 2, diskRow - 1, "Max");
								maxName.setCellFormat(headerFormat);
								theSheet.addCell(maxName);
								Label the95Name = new Label(index * 3 + 3, diskRow - 1, percentileSlider.getValue() + "%");
								the95Name.setCellFormat(headerFormat);
								theSheet.addCell(the95Name);
							}
							// These derived figures are stored for populateSummary; they are not
							// written to this sheet.
							if (thisStat.name.equals("Avg. Disk Read Queue Length")) {
								thisDisk.diskReadQueueAvg = thisStat.getAvg();
							} else if (thisStat.name.equals("Avg. Disk Write Queue Length")) {
								thisDisk.diskWriteQueueAvg = thisStat.getAvg();
							} else if (thisStat.name.equals("Avg. Disk Queue Length")) { 
								thisDisk.diskQueueAvg = thisStat.getAvg();
							} else if (thisStat.name.equals("Disk Reads/sec")) {
								// getPercentile sorts the samples the first time it is called; the
								// later getAvg and getMax calls give the same results on the
								// sorted data.
								thisDisk.diskReadIOPS95th = thisStat.getPercentile();
							} else if (thisStat.name.equals("Disk Writes/sec")) {
								thisDisk.diskWriteIOPS95th = thisStat.getPercentile();
							} else if (thisStat.name.equals("Avg. Disk sec/Read")) {
								thisDisk.diskReadLatency95th = thisStat.getPercentile();
								thisDisk.diskReadLatencyAvg = thisStat.getAvg();
							} else if (thisStat.name.equals("Avg. Disk sec/Write")) {
								thisDisk.diskWriteLatency95th = thisStat.getPercentile();
								thisDisk.diskWriteLatencyAvg = thisStat.getAvg();
							}
							
							if (thisStat.name.equals("Disk Bytes/sec")) {
								// Bytes per second divided by 1024 twice gives MB/s; for example,
								// 52428800 becomes 50.
								jxl.write.Number avg = new jxl.write.Number(index * 3 + 1, diskRow, thisStat.getAvg()/1024/1024, numFormat);
								jxl.write.Number maxNum = new jxl.write.Number(index * 3 + 2, diskRow, thisStat.getMax()/1024/1024, numFormat);
								jxl.write.Number the95 = new jxl.write.Number(index * 3 + 3, diskRow, thisStat.getPercentile()/1024/1024, numFormat);

								theSheet.addCell(avg);
								theSheet.addCell(maxNum);
								theSheet.addCell(the95);
								
								thisDisk.diskBandwidth95th = thisStat.getPercentile()/1024/1024;
								thisDisk.diskBandwidthMax = thisStat.getMax()/1024/1024;
							} else if (thisStat.name.equals("Avg. Disk Bytes/Read")) {
								// Bytes divided by 1024 gives kB; for example, 8192 becomes 8.
								jxl.write.Number avg = new jxl.write.Number(index * 3 + 1, diskRow, thisStat.getAvg()/1024, numFormat);
								jxl.write.Number maxNum = new jxl.write.Number(index * 3 + 2, diskRow, thisStat.getMax()/1024, numFormat);
								jxl.write.Number the95 = new jxl.write.Number(index * 3 + 3, diskRow, thisStat.getPercentile()/1024, numFormat);

								theSheet.addCell(avg);
								theSheet.addCell(maxNum);
								theSheet.addCell(the95);
								
								thisDisk.diskAvgReadSizeAvg = thisStat.getAvg()/1024;
								thisDisk.diskAvgReadSizeMax = thisStat.getMax()/1024;
							} else if (thisStat.name.equals("Avg. Disk Bytes/Write")) {
								jxl.write.Number avg = new jxl.write.Number(index * 3 + 1, diskRow, thisStat.getAvg()/1024, numFormat);
								jxl.write.Number maxNum = new jxl.write.Number(index * 3 + 2, diskRow, thisStat.getMax()/1024, numFormat);
								jxl.write.Number the95 = new jxl.write.Number(index * 3 + 3, diskRow, thisStat.getPercentile()/1024, numFormat);

								theSheet.addCell(avg);
								theSheet.addCell(maxNum);
								theSheet.addCell(the95);
								
								thisDisk.diskAvgWriteSizeAvg = thisStat.getAvg()/1024;
								thisDisk.diskAvgWriteSizeMax = thisStat.getMax()/1024;
							} else {
								jxl.write.Number avg = new jxl.write.Number(index * 3 + 1, diskRow, thisStat.getAvg(), numFormat);
								jxl.write.Number maxNum = new jxl.write.Number(index * 3 + 2, diskRow, thisStat.getMax(), numFormat);
								jxl.write.Number the95 = new jxl.write.Number(index * 3 + 3, diskRow, thisStat.getPercentile(), numFormat);

								theSheet.addCell(avg);
								theSheet.addCell(maxNum);
								theSheet.addCell(the95);
							}
							index += 1;
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Writes one summary row per kept disk, starting at row 1 below the headers. Each server runs
	 * in its own try block, so a failure while writing one server does not stop the rest.
	 */
	public void populateSummary(WritableSheet theSheet, Vector<serverData> theData, int startRow) {
		Double ReadIOPS = null;
		Double WriteIOPS = null;
		
		WritableFont headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
		WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
		
		NumberFormat numPattern = new NumberFormat("0.###");
		WritableCellFormat numFormat = new WritableCellFormat (numPattern);
		WritableCellFormat altNumFormat = new WritableCellFormat (numPattern);
		
		WritableFont cellFont = new WritableFont(WritableFont.ARIAL, 10);
		WritableCellFormat textFormat = new WritableCellFormat(cellFont);
		WritableCellFormat altTextFormat = new WritableCellFormat(cellFont);
		WritableCellFormat warnFormat = new WritableCellFormat (numPattern);
		
		WritableCellFormat emptyFormat = new WritableCellFormat (numPattern);
		WritableCellFormat altEmptyFormat = new WritableCellFormat (numPattern);
		
		WritableCellFormat currentTextFormat = new WritableCellFormat(cellFont);
		WritableCellFormat currentNumFormat = new WritableCellFormat (numPattern);
		WritableCellFormat currentEmptyFormat = new WritableCellFormat (numPattern);
		
		// Values above these limits are painted red: latency above 0.02 s, queue length above 3,
		// and bandwidth above 60 MB/s.
		Double latencyThreshold = 0.02;
		Double queueThreshold = 3.0;
		Double bandwidthThreshold = 60.0;
		
		try {
			headerFormat.setAlignment(Alignment.CENTRE);
			headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			headerFormat.setBackground(Colour.VERY_LIGHT_YELLOW);
			
			numFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			numFormat.setBackground(Colour.WHITE);
			altNumFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			altNumFormat.setBackground(Colour.GREY_25_PERCENT);
			
			textFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			textFormat.setAlignment(Alignment.CENTRE);
			textFormat.setBackground(Colour.WHITE);
			altTextFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			altTextFormat.setAlignment(Alignment.CENTRE);
			altTextFormat.setBackground(Colour.GREY_25_PERCENT);
			
			warnFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			warnFormat.setAlignment(Alignment.CENTRE);
			warnFormat.setBackground(Colour.RED);
			
			emptyFormat.setBorder(Border.NONE, BorderLineStyle.NONE);
			emptyFormat.setBackground(Colour.WHITE);
			altEmptyFormat.setBorder(Border.NONE, BorderLineStyle.NONE);
			altEmptyFormat.setBackground(Colour.GREY_25_PERCENT);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		int index = 1;
		for (int i = 0; i < theData.size(); i++) {
			try {
				// Rows alternate white and grey by server position, so all disk rows of one server
				// share a colour.
				if ((i % 2) == 0) {
					currentTextFormat = textFormat;
					currentNumFormat = numFormat;
					currentEmptyFormat = emptyFormat;
				} else {
					currentTextFormat = altTextFormat;
					currentNumFormat = altNumFormat;
					currentEmptyFormat = altEmptyFormat;
				}
				
				serverData thisData = theData.elementAt(i);
				
				Label theServerName = new Label(0, index, thisData.serverName);
				theServerName.setCellFormat(currentTextFormat);
								
				theSheet.addCell(theServerName);
				
				for (int j = 0; j < thisData.disks.size(); j++){
					if ((!this.cb_noTotals.isSelected()) || (!thisData.disks.elementAt(j).name.equals("_Total"))) {
						Disk thisDisk = thisData.disks.elementAt(j);
						
						// Later disk rows of the same server get an empty cell in column 0,
						// coloured to match the server's band.
						if (j > 0) {
							Label theEmptyCell = new Label(0, index, "");
							theEmptyCell.setCellFormat(currentEmptyFormat);
							theSheet.addCell(theEmptyCell);
						}
						
						Label theDiskName = new Label(1, index, thisDisk.name);
						theDiskName.setCellFormat(currentTextFormat);
						theSheet.addCell(theDiskName);
	
						// IOPS figures are written only when both read and write percentiles
						// exist. For example, 100 reads and 50 writes give 100+4*50 = 300 for
						// RAID5 and 100+2*50 = 200 for RAID10.
						if ((thisDisk.diskReadIOPS95th != null) && (thisDisk.diskWriteIOPS95th != null)) {
							ReadIOPS = thisDisk.diskReadIOPS95th;
							WriteIOPS = thisDisk.diskWriteIOPS95th;
							
							// The numFormat passed here is replaced by the banded format on the
							// next line.
							jxl.write.Number theRAID5 = new jxl.write.Number(2, index, (ReadIOPS + (WriteIOPS * 4)), numFormat);
							theRAID5.setCellFormat(currentNumFormat);
							theSheet.addCell(theRAID5);
							
							jxl.write.Number theRAID10 = new jxl.write.Number(3, index, (ReadIOPS + (WriteIOPS * 2)), numFormat);
							theRAID10.setCellFormat(currentNumFormat);
							theSheet.addCell(theRAID10);
						}
						if (thisDisk.diskBandwidth95th != null) {
							jxl.write.Number the95thBandwidth = new jxl.write.Number(4, index, thisDisk.diskBandwidth95th, numFormat);
							if (thisDisk.diskBandwidth95th > bandwidthThreshold) {
								the95thBandwidth.setCellFormat(warnFormat);
							} else {
								the95thBandwidth.setCellFormat(currentNumFormat);
							}
							theSheet.addCell(the95thBandwidth);
							jxl.write.Number theMaxBandwidth = new jxl.write.Number(5, index, thisDisk.diskBandwidthMax, numFormat);
							if (thisDisk.diskBandwidthMax > bandwidthThreshold) {
								theMaxBandwidth.setCellFormat(warnFormat);
							} else {
								theMaxBandwidth.setCellFormat(currentNumFormat);
							}
							theSheet.addCell(theMaxBandwidth);
						}
						if (thisDisk.diskReadLatency95th != null) {
							jxl.write.Number theReadLatency = new jxl.write.Number(6, index, thisDisk.diskReadLatency95th, numFormat);
							if (thisDisk.diskReadLatency95th > latencyThreshold) {
								theReadLatency.setCellFormat(warnFormat);
							} else {
								theReadLatency.setCellFormat(currentNumFormat);
							}
							theSheet.addCell(theReadLatency);
						}
						if (thisDisk.diskWriteLatency95th != null) {
							jxl.write.Number theWriteLatency = new jxl.write.Number(7, index, thisDisk.diskWriteLatency95th, numFormat);
							if (thisDisk.diskWriteLatency95th > latencyThreshold) {
								theWriteLatency.setCellFormat(warnFormat);
							} else {
								theWriteLatency.setCellFormat(currentNumFormat);
							}
							theSheet.addCell(theWriteLatency);
						}
						if (thisDisk.diskQueueAvg != null) {
							jxl.write.Number theAvgQueue = new jxl.write.Number(8, index, thisDisk.diskQueueAvg, numFormat);
							if (thisDisk.diskQueueAvg > queueThreshold) {
								theAvgQueue.setCellFormat(warnFormat);
							} else {
								theAvgQueue.setCellFormat(currentNumFormat);
							}
							theSheet.addCell(theAvgQueue);
						}
						if ((thisDisk.diskReadQueueAvg != null) && (thisDisk.diskWriteQueueAvg != null)){
							jxl.write.Number theAvgReadQueue = new jxl.write.Number(9, index, thisDisk.diskReadQueueAvg, numFormat);
							if (thisDisk.diskReadQueueAvg > queueThreshold) {
								theAvgReadQueue.setCellFormat(warnFormat);
							} else {
								theAvgReadQueue.setCellFormat(currentNumFormat);
							}
							theSheet.addCell(theAvgReadQueue);
							
							jxl.write.Number theAvgWriteQueue = new jxl.write.Number(10, index, thisDisk.diskWriteQueueAvg, numFormat);
							if (thisDisk.diskWriteQueueAvg > queueThreshold) {
								theAvgWriteQueue.setCellFormat(warnFormat);
							} else {
								theAvgWriteQueue.setCellFormat(currentNumFormat);
							}
							theSheet.addCell(theAvgWriteQueue);
						}
						if (thisDisk.diskAvgReadSizeAvg != null) {
							jxl.write.Number theAvgReadSize = new jxl.write.Number(11, index, thisDisk.diskAvgReadSizeAvg, numFormat);
							theAvgReadSize.setCellFormat(currentNumFormat);
							theSheet.addCell(theAvgReadSize);
						}
						if (thisDisk.diskAvgReadSizeMax != null) {
							jxl.write.Number theMaxReadSize = new jxl.write.Number(12, index, thisDisk.diskAvgReadSizeMax, numFormat);
							theMaxReadSize.setCellFormat(currentNumFormat);
							theSheet.addCell(theMaxReadSize);
						}
						if (thisDisk.diskAvgWriteSizeAvg != null) {
							jxl.write.Number theAvgWriteSize = new jxl.write.Number(13, index, thisDisk.diskAvgWriteSizeAvg, numFormat);
							theAvgWriteSize.setCellFormat(currentNumFormat);
							theSheet.addCell(theAvgWriteSize);
						}
						if (thisDisk.diskAvgWriteSizeMax != null) {
							jxl.write.Number theMaxWriteSize = new jxl.write.Number(14, index, thisDisk.diskAvgWriteSizeMax, numFormat);
							theMaxWriteSize.setCellFormat(currentNumFormat);
							theSheet.addCell(theMaxWriteSize);
						}
						
						index += 1;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Writes a single-server workbook named after the server, using a relative path, so the file
	 * lands in the working directory. It has the same three-column layout as populateSpreadsheet,
	 * with the stat names in row 1 and the labels in row 2.
	 */
	public void create_Spreadsheet(serverData theData) {
		
		try {
			WritableWorkbook workbook = Workbook.createWorkbook(new File(theData.serverName + ".xls"));
			WritableSheet sheet = workbook.createSheet("Server PerfMon Data", 0);
			
			WritableFont headerFont = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD);
			WritableCellFormat headerFormat = new WritableCellFormat(headerFont);
			headerFormat.setAlignment(Alignment.CENTRE);
			headerFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			headerFormat.setBackground(Colour.VERY_LIGHT_YELLOW);
			
			NumberFormat numPattern = new NumberFormat("0.###");
			WritableCellFormat numFormat = new WritableCellFormat (numPattern);
			numFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			WritableFont cellFont = new WritableFont(WritableFont.ARIAL, 10);
			WritableCellFormat textFormat = new WritableCellFormat(cellFont);
			textFormat.setBorder(Border.ALL, BorderLineStyle.THIN);
			textFormat.setAlignment(Alignment.CENTRE);
			
			Label server = new Label(0, 0, theData.serverName);
			sheet.addCell(server);
			
			Label diskHeader = new Label(0, 2, "Disk");
			diskHeader.setCellFormat(headerFormat);
			sheet.addCell(diskHeader);
			
			for (int i = 0; i < theData.disks.size(); i++) {
				Disk thisDisk = theData.disks.elementAt(i);
				
				Label disk = new Label(0, i + 3, theData.disks.elementAt(i).name);
				sheet.addCell(disk);
				
				int index = 0;
				for (int j = 0; j < thisDisk.stats.size(); j++) {
					Stat thisStat = thisDisk.stats.elementAt(j);
					if (isBoxEnabled(thisStat.name)) {
						if (i == 0) {
							// Each stat name is merged across its three columns.
							Label statName = new Label(index * 3 + 1, 1, thisStat.name);
							statName.setCellFormat(headerFormat);
							sheet.addCell(statName);
							sheet.mergeCells(index * 3 + 1, 1, index * 3 + 3, 1);
						}
						Label avgName = new Label(index * 3 + 1, 2, "Avg");
						avgName.setCellFormat(headerFormat);
						
						sheet.addCell(avgName);
						jxl.write.Number avg = new jxl.write.Number(index * 3 + 1, i + 3, thisStat.getAvg(), numFormat);
						sheet.addCell(avg);
						Label maxName = new Label(index * 3 + 2, 2, "Max");
						maxName.setCellFormat(headerFormat);
						sheet.addCell(maxName);
						jxl.write.Number maxNum = new jxl.write.Number(index * 3 + 2, i + 3, thisStat.getMax(), numFormat);
						sheet.addCell(maxNum);
						Label the95Name = new Label(index * 3 + 3, 2, "95th %");
						the95Name.setCellFormat(headerFormat);
						sheet.addCell(the95Name);
						jxl.write.Number the95 = new jxl.write.Number(index * 3 + 3, i + 3, thisStat.getPercentile(), numFormat);
						sheet.addCell(the95);
						
						index += 1;
					}
				}
			}
			for (int i=0; i<theData.processors.size(); i++) {
				Processor thisProcessor = theData.processors.elementAt(i);
				for (int j=0; j<thisProcessor.stats.size(); j++) {
					Stat thisStat = thisProcessor.stats.elementAt(j);
					isBoxEnabled(thisStat.name);
				}
			}
			workbook.write();
			workbook.close();
			getCompleteDialog("Excel file creation complete.").setVisible(true);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (WriteException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true only when an exact JCheckBox on the stats panel has a name equal to boxName and
	 * is selected; an unknown name gives false. The names are the raw RPACounters patterns, so a
	 * stat name must equal the pattern exactly.
	 */
	public boolean isBoxEnabled(String boxName) {
		boolean returnVal = false;
		for (int i=0; i<getStatsListPanel().getComponentCount(); i++) {
			// Comparing the class name string accepts only plain JCheckBox instances and skips any
			// other component.
			if (getStatsListPanel().getComponent(i).getClass().toString().equals("class javax.swing.JCheckBox")) {
				JCheckBox aCheckBox = (JCheckBox) getStatsListPanel().getComponent(i);
				if (aCheckBox.getName().equals(boxName) && aCheckBox.isSelected()) {
					returnVal = true;
					break;
				}
			}
		}
		return returnVal;
	}
	
/**
 * Runs process_csvs away from the event thread. The Start, Close and file buttons are disabled and
 * a wait cursor is shown for the whole run, then all are restored.
 */
class processThread extends Thread {
	File[] theFiles;
	
	public processThread(File[] blgFiles){
		theFiles = blgFiles;
	}
	
	public void run() {
		getJContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		getStartButton().setEnabled(false);
		getCloseButton().setEnabled(false);
		getOpenSelectFile().setEnabled(false);
		
		boolean thisComplete = process_csvs(theFiles);
		
		getStartButton().setEnabled(true);
		getCloseButton().setEnabled(true);
		getOpenSelectFile().setEnabled(true);
		getJContentPane().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		// Both messages use the one shared dialog, so this text replaces "Excel file creation
		// complete." shown by process_csvs.
		if (thisComplete) {
			getCompleteDialog("CSV processing complete.").setVisible(true);
		}
	}
}

/**
 * Runs relog on the file and takes each line of its output as one counter path. relogExe must end
 * with a space, because none is added before the quoted path. On an exception the lines read so
 * far are returned, possibly none.
 */
public Vector<String> getCounters(String fileName, String dirName, String relogExe){
	String command = relogExe + "\"" + dirName + File.separator + fileName + "\"" + " -y -q ";
	Vector<String> fileCounters = new Vector<String>();
	try {
		Process p = Runtime.getRuntime().exec(command);
		BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
		String line = null;
		// The output is read to the end before waitFor, so the child process cannot stall on a
		// full output pipe.
		while((line = input.readLine()) != null) {
			fileCounters.add(line);
		}
		input.close();
		p.waitFor();
	} catch (Exception e) {
		System.out.println(e);
	}
	return fileCounters;
}

public String createCounterFile(Vector<String> fileCounters, String fileName, String dirName){
	String counterFileName = dirName + File.separator + fileName + ".counters.txt";
	try {
		FileWriter counterFileStream = new FileWriter(counterFileName);
		BufferedWriter counterFile = new BufferedWriter(counterFileStream);
		for (int i=0; i < fileCounters.size(); i++) {
			if (!fileCounters.elementAt(i).matches(".*(_Total).*")) {
				for (int j=0; j < this.RPACounters.size(); j++) {
					// matches needs the whole line to match, so the line must end with the
					// pattern; for example, a path ending "\Disk Reads/sec" matches ".*Disk
					// Reads/sec". The break writes each line at most once.
					if (fileCounters.elementAt(i).matches(".*" + this.RPACounters.elementAt(j))) {
						counterFile.write(fileCounters.elementAt(i) + "\n");
						break;
					}
				}
			}
		}
		counterFile.close();
	} catch (Exception e) {
		System.out.println(e);
	}
	return counterFileName;
}

/**
 * Converts a .blg log to "<name>.csv" in the same folder, for example "srv.blg" to "srv.blg.csv",
 * keeping only the counters listed by createCounterFile. It returns that path whether or not relog
 * produced the file; read_csv then decides whether the file is usable.
 */
public File convert2CSV(File blgFile) {
	String fileName = blgFile.getName();
	String dirName = blgFile.getParent();
	
	String csvFileName = fileName + ".csv";
	
		// Each relog path keeps a trailing space, which separates it from the arguments when the
		// commands are built. The second path is used without checking that it exists.
		String relog = "C:\\winnt\\system32\\relog.exe ";
		File f = new File(relog);
		if (!f.exists()) {
			relog = "C:\\windows\\system32\\relog.exe ";
		}
		// the relog system property names another relog program
		if (System.getProperty("relog") != null) {
			relog = System.getProperty("relog") + " ";
		}
		String counterFileName = createCounterFile(getCounters(fileName, dirName, relog), fileName, dirName);

		String command = relog + "\"" + dirName + File.separator + fileName + "\"" + " -y -cf \"" + counterFileName + "\" -f csv -o " + "\"" + dirName + File.separator + csvFileName + "\"";
		try {
			Process p = Runtime.getRuntime().exec(command);
			InputStreamReader isr = new InputStreamReader(p.getInputStream());
			BufferedReader br = new BufferedReader(isr);
			String inputStrm = null;
			// drain the relog output until it finishes
			while ((inputStrm = br.readLine()) != null) {
			}
			// The counter list is deleted only after relog's output has been read to the end; a
			// failed delete is reported on standard output.
			boolean deleteExitVal = (new File(counterFileName)).delete();
			if (!deleteExitVal) {
				System.out.println("Error deleting temp file " + counterFileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		File csvFile = new File(dirName + File.separator + csvFileName);
		return csvFile;
}
}
