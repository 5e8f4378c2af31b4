/*
 * Drives the PerfMon Survey window from JUnit tests: each test writes small PDH-CSV performance
 * logs into a temporary folder, runs the screen's processing on them and reads back the Excel
 * report with jxl. Helpers build counter paths and logs, set the company name, find Swing
 * components, buttons and owned dialogs by walking the container tree, and click buttons on the
 * event thread. The report is always read from the temporary folder as the company name plus
 * ".xls", so every log of a run must sit there.
 */
package com.cyrolio.christopher.software;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import jxl.NumberCell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class mainScreenTest {

	/**
	 * A fresh folder is created before each test and deleted after it, so logs and reports never
	 * leak between tests.
	 */
	@Rule
	public TemporaryFolder logDir = new TemporaryFolder();
	
	/**
	 * Counter names as they end a PhysicalDisk path; the screen's option checkboxes carry the same
	 * strings as their names, which lets the tests switch counters on and off.
	 */
	static final String READS = "Disk Reads/sec";
	static final String WRITES = "Disk Writes/sec";
	static final String READ_LATENCY = "Avg. Disk sec/Read";
	static final String BYTES = "Disk Bytes/sec";
	static final String QUEUE = "Avg. Disk Queue Length";
	
	@Test
	public void mainOpensTheWindowAndCloseDisposesIt() throws Exception {
		mainScreen.main(new String[0]);
		// Running an empty task with invokeAndWait waits until events already queued have been
		// handled, so the frame is shown before the search below.
		SwingUtilities.invokeAndWait(() -> {});
		mainScreen thisScreen = null;
		for (Frame aFrame : Frame.getFrames()) {
			if ((aFrame instanceof mainScreen) && aFrame.isVisible()) {
				thisScreen = (mainScreen) aFrame;
			}
		}
		assertNotNull(thisScreen);
		assertEquals("PerfMon Survey", thisScreen.getTitle());
		// A click on the disabled Close button must leave the window displayable; only the enabled
		// click disposes it.
		button(thisScreen, "Close").setEnabled(false);
		click(button(thisScreen, "Close"));
		assertTrue(thisScreen.isDisplayable());
		button(thisScreen, "Close").setEnabled(true);
		click(button(thisScreen, "Close"));
		assertFalse(thisScreen.isDisplayable());
	}
	
	@Test
	public void startAsksForACompanyNameThenForFilesAndSaysWhenTheReportFails() throws Exception {
		mainScreen thisScreen = new mainScreen();
		// a run in progress disables Start
		button(thisScreen, "Start").setEnabled(false);
		click(button(thisScreen, "Start"));
		assertNull(dialog(thisScreen, "Done"));
		button(thisScreen, "Start").setEnabled(true);
		click(button(thisScreen, "Start"));
		assertEquals("Please enter a company name.", dialogText(thisScreen));
		
		find(thisScreen, JTextField.class).firstElement().setText("ACME");
		click(button(thisScreen, "Start"));
		assertEquals("Please select blg/csv file(s) to process.", dialogText(thisScreen));
		
		File srv1 = log("srv1.csv", new String[] {path("SRV1", "0 C:", READS)}, new double[] {10});
		// A directory named as the report file sits where the workbook must be written, so
		// creating the workbook fails and the error message is shown.
		new File(logDir.getRoot(), "ACME.xls").mkdir();
		// Runs the processing task on the test thread, so the dialog exists when the next line
		// checks it.
		thisScreen.new processThread(new File[] {srv1}).run();
		assertEquals("Excel file creation failed.", dialogText(thisScreen));
		thisScreen.dispose();
	}
	
	@Test
	public void reportsTwoServersBesideTheFirstLog() throws Exception {
		File srv1 = log("srv1.csv", new String[] {path("SRV1", "0 C:", READS), path("SRV1", "0 C:", WRITES), path("SRV1", "0 C:", READ_LATENCY), path("SRV1", "0 C:", BYTES)},
				new double[] {100, 10, 0.01, 1048576}, new double[] {300, 30, 0.03, 3145728}, new double[] {200, 20, 0.02, 2097152});
		File srv2 = log("srv2.csv", new String[] {path("SRV2", "1 D:", READS), path("SRV2", "1 D:", WRITES), path("SRV2", "1 D:", READ_LATENCY)},
				new double[] {50, 5, 0.005}, new double[] {50, 5, 0.005});
		
		Workbook thisReport = report(screen("ACME"), srv1, srv2);
		
		Sheet thisSummary = thisReport.getSheet("Summary");
		assertEquals("SRV1", thisSummary.getCell(0, 1).getContents());
		assertEquals("0 C:", thisSummary.getCell(1, 1).getContents());
		// the short logs put the percentile on the highest sample
		assertEquals(300 + 4 * 30, number(thisSummary, 2, 1), 1e-9);
		assertEquals(300 + 2 * 30, number(thisSummary, 3, 1), 1e-9);
		// 3145728 bytes per second is exactly 3 * 1048576, so the bytes column reads 3.0.
		assertEquals(3.0, number(thisSummary, 4, 1), 1e-9);
		assertEquals(0.03, number(thisSummary, 6, 1), 1e-9);
		// A read latency of 0.03 is marked red, while 0.005 on SRV2 is not.
		assertEquals(Colour.RED, thisSummary.getCell(6, 1).getCellFormat().getBackgroundColour());
		
		assertEquals("SRV2", thisSummary.getCell(0, 2).getContents());
		assertEquals("1 D:", thisSummary.getCell(1, 2).getContents());
		assertEquals(50 + 4 * 5, number(thisSummary, 2, 2), 1e-9);
		assertEquals(50 + 2 * 5, number(thisSummary, 3, 2), 1e-9);
		assertFalse(Colour.RED.equals(thisSummary.getCell(6, 2).getCellFormat().getBackgroundColour()));
		
		Sheet thisServer = thisReport.getSheet("SRV1");
		assertEquals("0 C:", thisServer.getCell(0, 3).getContents());
		assertEquals(READS, thisServer.getCell(1, 1).getContents());
		// The three reads 100, 300 and 200 have mean and median both 200, and 300 is their
		// highest.
		assertEquals(200, number(thisServer, 1, 3), 1e-9);
		assertEquals(300, number(thisServer, 2, 3), 1e-9);
		assertNotNull(thisReport.getSheet("SRV2"));
	}
	
	@Test
	public void countersTotalsAndPercentileFollowTheOptions() throws Exception {
		double[][] samples = new double[21][];
		for (int i=0; i<samples.length; i++) {
			// Each row holds, in order, reads, writes, total reads, queue, read queue and write
			// queue, with reads rising 0 to 20.
			samples[i] = new double[] {i, 1, i, 5, 0.5, 4.5};
		}
		File srv1 = log("srv1.csv", new String[] {path("SRV1", "0 C:", READS), path("SRV1", "0 C:", WRITES), path("SRV1", "_Total", READS),
				path("SRV1", "0 C:", QUEUE), path("SRV1", "0 C:", "Avg. Disk Read Queue Length"), path("SRV1", "0 C:", "Avg. Disk Write Queue Length")}, samples);
		mainScreen thisScreen = screen("ACME");
		find(thisScreen, JSlider.class).firstElement().setValue(81);
		for (JCheckBox aBox : find(thisScreen, JCheckBox.class)) {
			// Only the Writes and Queue checkboxes are found by name; the others keep their state.
			if (WRITES.equals(aBox.getName()) || QUEUE.equals(aBox.getName())) {
				aBox.setSelected(false);
			}
		}
		
		Workbook thisReport = report(thisScreen, srv1);
		Sheet thisServer = thisReport.getSheet("SRV1");
		assertEquals(READS, thisServer.getCell(1, 1).getContents());
		assertNull(thisServer.findCell(WRITES));
		assertEquals("81%", thisServer.getCell(3, 2).getContents());
		// 21 sorted samples 0..20: the code takes index ceil(0.81 * 20) + 1
		assertEquals(18, number(thisServer, 3, 3), 1e-9);
		assertEquals("RAID5 IOPS - 81%", thisReport.getSheet("Summary").getCell(2, 0).getContents());
		assertNull(thisServer.findCell("_Total"));
		assertNull(thisReport.getSheet("Summary").findCell("_Total"));
		// the read and write queues stand without the total queue
		assertEquals(0.5, number(thisReport.getSheet("Summary"), 9, 1), 1e-9);
		
		for (JCheckBox aBox : find(thisScreen, JCheckBox.class)) {
			// Clearing every checkbox without a name is what lets the _Total instance into both
			// sheets in the second report.
			if (aBox.getName() == null) {
				aBox.setSelected(false);
			}
			if (QUEUE.equals(aBox.getName())) {
				aBox.setSelected(true);
			}
		}
		thisReport = report(thisScreen, srv1);
		// each queue turns red by its own value
		assertFalse(Colour.RED.equals(thisReport.getSheet("Summary").getCell(9, 1).getCellFormat().getBackgroundColour()));
		assertEquals(Colour.RED, thisReport.getSheet("Summary").getCell(10, 1).getCellFormat().getBackgroundColour());
		assertNotNull(thisReport.getSheet("SRV1").findCell("_Total"));
		assertNotNull(thisReport.getSheet("Summary").findCell("_Total"));
	}
	
	@Test
	public void logsThatCannotBeLoadedGoToTheBadFiles() throws Exception {
		// This log has a single counter column, and the short log's second row lacks its writes
		// value; both are rejected while the good log is reported.
		File narrow = log("narrow.csv", new String[] {path("SRV9", "0 C:", READS)}, new double[] {1});
		File good = log("srv1.csv", new String[] {path("SRV1", "0 C:", READS), path("SRV1", "0 C:", WRITES)}, new double[] {10, 1}, new double[] {20, 2});
		File shortRow = log("short.csv", new String[] {path("SRV8", "0 C:", READS), path("SRV8", "0 C:", WRITES)}, new double[] {10, 1}, new double[] {20});
		mainScreen thisScreen = screen("ACME");
		
		Workbook thisReport = report(thisScreen, narrow, good, shortRow);
		assertEquals("SRV1", thisReport.getSheet("Summary").getCell(0, 1).getContents());
		assertEquals(20 + 4 * 2, number(thisReport.getSheet("Summary"), 2, 1), 1e-9);
		assertNotNull(thisReport.getSheet("SRV1"));
		// Only Summary and SRV1 exist, so the rejected logs produce no server sheet.
		assertEquals(2, thisReport.getNumberOfSheets());
		
		JList badList = find(dialog(thisScreen, "Bad Files"), JList.class).firstElement();
		assertEquals(2, badList.getModel().getSize());
		// The bad files are listed by name in the order they were passed in.
		assertEquals("narrow.csv", badList.getModel().getElementAt(0));
		assertEquals("short.csv", badList.getModel().getElementAt(1));
	}
	
	@Test
	public void blgLogsGoThroughTheRelogProgram() throws Exception {
		File srv3 = log("srv3.blg", new String[] {path("SRV3", "0 C:", READS), path("SRV3", "0 C:", WRITES), path("SRV3", "_Total", READS), "\\\\SRV3\\Memory\\Available MBytes"},
				new double[] {40, 4, 40, 512}, new double[] {60, 6, 60, 256});
		// Points the processing at a stub program for converting .blg logs; the property is
		// cleared in finally so later tests never see it.
		System.setProperty("relog", "stubs/relog");
		try {
			Workbook thisReport = report(screen("ACME"), srv3);
			assertNotNull(thisReport.getSheet("SRV3"));
			assertEquals("0 C:", thisReport.getSheet("Summary").getCell(1, 1).getContents());
			assertEquals(60 + 4 * 6, number(thisReport.getSheet("Summary"), 2, 1), 1e-9);
		} finally {
			System.clearProperty("relog");
		}
		// The converted CSV is written beside the log with ".csv" appended and keeps the non-total
		// disk counters only.
		String converted = new String(Files.readAllBytes(new File(logDir.getRoot(), "srv3.blg.csv").toPath()));
		assertTrue(converted.contains("Disk Writes/sec"));
		assertFalse(converted.contains("_Total"));
		assertFalse(converted.contains("Available MBytes"));
		// The counter list file used for the conversion is gone after the run.
		assertFalse(new File(logDir.getRoot(), "srv3.blg.counters.txt").exists());
	}
	
	String path(String server, String disk, String counter) {
		// Builds a counter path such as \\SRV1\PhysicalDisk(0 C:)\Disk Reads/sec.
		return "\\\\" + server + "\\PhysicalDisk(" + disk + ")\\" + counter;
	}
	
	File log(String name, String[] paths, double[]... samples) throws Exception {
		File thisLog = new File(logDir.getRoot(), name);
		PrintWriter thisWriter = new PrintWriter(thisLog);
		// The first header cell is the PDH-CSV time column; each path follows as a quoted column,
		// and lines end in CRLF.
		thisWriter.print("\"(PDH-CSV 4.0) (Coordinated Universal Time)(0)\"");
		for (String aPath : paths) {
			thisWriter.print(",\"" + aPath + "\"");
		}
		thisWriter.print("\r\n");
		for (int i=0; i<samples.length; i++) {
			// Each row is stamped one minute apart from 09:10, so 21 rows reach 09:30; values are
			// written with Java's double text, so 10 becomes "10.0".
			thisWriter.print("\"12/11/2026 09:" + (10 + i) + ":00.000\"");
			for (double aValue : samples[i]) {
				thisWriter.print(",\"" + aValue + "\"");
			}
			thisWriter.print("\r\n");
		}
		thisWriter.close();
		return thisLog;
	}
	
	mainScreen screen(String company) {
		mainScreen thisScreen = new mainScreen();
		// The first text field found in the window is the company name, which also names the
		// report file.
		find(thisScreen, JTextField.class).firstElement().setText(company);
		return thisScreen;
	}
	
	Workbook report(mainScreen thisScreen, File... logs) throws Exception {
		thisScreen.process_csvs(logs);
		String company = find(thisScreen, JTextField.class).firstElement().getText();
		return Workbook.getWorkbook(new File(logDir.getRoot(), company + ".xls"));
	}
	
	double number(Sheet theSheet, int column, int row) {
		// Throws ClassCastException when the cell holds text rather than a number.
		return ((NumberCell) theSheet.getCell(column, row)).getValue();
	}
	
	JButton button(Container theContainer, String text) {
		// Returns the first button whose text matches, or null when none does.
		for (JButton aButton : find(theContainer, JButton.class)) {
			if (aButton.getText().equals(text)) {
				return aButton;
			}
		}
		return null;
	}
	
	void click(JButton theButton) throws Exception {
		// Dispatches a single click at (5, 5) on the event thread and waits, so the button's
		// listeners have run when this returns.
		SwingUtilities.invokeAndWait(() -> theButton.dispatchEvent(new MouseEvent(theButton, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
	}
	
	JDialog dialog(mainScreen thisScreen, String title) {
		// Searches only windows owned by the screen and returns the first dialog with a matching
		// title, or null.
		for (Window aWindow : thisScreen.getOwnedWindows()) {
			if ((aWindow instanceof JDialog) && ((JDialog) aWindow).getTitle().equals(title)) {
				return (JDialog) aWindow;
			}
		}
		return null;
	}
	
	String dialogText(mainScreen thisScreen) {
		JDialog thisDialog = dialog(thisScreen, "Done");
		// Fails unless the Done dialog is visible, then returns the text of its first label.
		assertTrue(thisDialog.isVisible());
		return find(thisDialog, JLabel.class).firstElement().getText();
	}
	
	<T> Vector<T> find(Container theContainer, Class<T> type) {
		// Walks the tree depth first, adding each match before the matches inside it, so
		// firstElement is the first match in component order.
		Vector<T> found = new Vector<T>();
		for (Component aComponent : theContainer.getComponents()) {
			if (type.isInstance(aComponent)) {
				found.add(type.cast(aComponent));
			}
			if (aComponent instanceof Container) {
				found.addAll(find((Container) aComponent, type));
			}
		}
		return found;
	}
}
