/*
 * Runs the report viewer applet end to end against a ReportServer that serves a report filled from
 * a 60-row CSV file. Each test builds an AppletBrowser for a page URL whose query overrides applet
 * parameters, opens the applet and walks its component tree to the BJRViewer. It then clicks
 * buttons or calls btnPrintAction and checks three outputs: the documents the browser recorded
 * through showDocument, the quota the server stored last, and the PNG page files counted under the
 * printer.folder property. One server serves every test and stops after the last one. Each open
 * call replaces the browser field.
 */
package com.ellavel.report.csc.bean.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JApplet;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.view.JRSaveContributor;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

import stubs.AppletBrowser;
import stubs.ReportServer;

/**
 * The applet's jobs, each opened as a page of the server stand-in in the browser stand-in.
 */
public class ReportViewerAppletTest {

	/**
	 * This is the same bundle base name the page passes to the applet as its resource path, so
	 * button texts looked up here match the viewer's own texts in any locale.
	 */
	private static final String RESOURCE_PATH = "com.ellavel.report.csc.bean.applet.resources.viewer";

	/**
	 * Receives the PDF that the save test writes and is emptied after each test.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	// a job that fails shows a modal dialog, which would wait for ever
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	/**
	 * Static, so all tests share one server started in startServer; its quota field keeps the
	 * value from the last printing count request of any test.
	 */
	private static ReportServer server;
	/**
	 * Set by each open call; tests read its shown documents, which therefore hold only what the
	 * latest page's applet sent.
	 */
	private AppletBrowser browser;

	@BeforeClass
	public static void startServer() throws Exception {
		// Sixty rows fill the sample report to two pages, which opensTheReportOfThePage and the
		// printed page counts (+2) rely on; row 10, for example, reads "Person 10,Department
		// 2,City 3" since 10 % 4 = 2 and 10 % 7 = 3.
		StringBuilder csv = new StringBuilder("Name,Department,City\n");
		for (int i = 1; i <= 60; i++) {
			csv.append("Person ").append(i).append(",Department ").append(i % 4).append(",City ").append(i % 7).append('\n');
		}
		File file = File.createTempFile("staff", ".csv");
		file.deleteOnExit();
		Files.write(file.toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port; url() reads the bound port back from the
		// server.
		server = new ReportServer(file, 0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * The query is appended to the server root, so "" gives the page with default parameters and
	 * "?KEY=value" overrides one of them; the result is null if the applet holds no BJRViewer.
	 */
	private BJRViewer open(String query) throws Exception {
		browser = new AppletBrowser(server.url(query));
		return find((JApplet) browser.open(), BJRViewer.class);
	}

	@Test
	public void opensTheReportOfThePage() throws Exception {
		BJRViewer viewer = open("");

		assertNotNull(viewer);
		// A label with this exact text is found only if the 60 rows filled exactly two pages.
		assertNotNull(find(viewer, JLabel.class, "Page 1 of 2"));
	}

	@Test
	public void savesAnEncryptedPdfWithTheFontEmbedded() throws Exception {
		BJRViewer viewer = open("");
		JRSaveContributor[] contributors = viewer.getSaveContributors();

		// The viewer offers exactly one save format, and it must be the PDF contributor configured
		// from the page's media path, resource path and locale.
		assertEquals(1, contributors.length);
		JRPdfSaveContributor pdf = (JRPdfSaveContributor) contributors[0];
		assertEquals("/com/ellavel/report/csc/bean/applet/media/", pdf.getMediaBasePath());
		assertEquals(RESOURCE_PATH, pdf.getResourcePath());
		assertEquals(new Locale("en"), pdf.getLocale());

		// The report is fetched straight from the server as a serialized JasperPrint, so the save
		// test does not depend on the viewer's own copy.
		JasperPrint jasperPrint = (JasperPrint) JRLoader.loadObject(server.url("report?name=sample"));
		// The file is named without an extension and the test then reads staff.pdf, so the
		// contributor must add ".pdf" itself.
		pdf.save(jasperPrint, new File(folder.getRoot(), "staff"));
		// ISO-8859-1 maps every byte to one char, so PDF keywords can be searched as text even in
		// binary streams.
		String saved = new String(Files.readAllBytes(new File(folder.getRoot(), "staff.pdf").toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(saved.startsWith("%PDF"));
		// "/Encrypt" shows the PDF has an encryption dictionary, and "/FontFile2" shows an
		// embedded TrueType font program.
		assertTrue(saved.contains("/Encrypt"));
		assertTrue(saved.contains("/FontFile2"));
	}

	@Test
	public void swapToPdfAndBackSendThePageOn() throws Exception {
		BJRViewer viewer = open("");
		// The button is found by its English tool tip for the view-in-PDF key; clicking it and
		// then Back must each make one showDocument call.
		bundleButton(viewer, IAppletConstant.RESOURCE_KEY_VIEW_IN_PDF, Locale.ENGLISH).doClick();
		viewer.btnBack.doClick();

		String report = server.url("report?name=sample&action=").toString();
		// Each entry is URL, target, HTTP status and content type as AppletBrowser records them,
		// so this also proves the server answered PDF for the swap and HTML for the way back.
		assertEquals(Arrays.asList(report + "swapToPdFViewer _self 200 application/pdf", report + "doBackNavigation _self 200 text/html"),
				browser.getShownDocuments());
	}

	@Test
	public void arabicIsRightToLeftAndHiddenButtonsAreGone() throws Exception {
		BJRViewer viewer = open("?REPORT_LOCALE=ar&SHOW_SAVE_BUTTON=false&SHOW_SWAP_TO_PDF_BUTTON=false");
		Locale arabic = new Locale("ar");

		assertFalse(viewer.getComponentOrientation().isLeftToRight());
		// The Swing default for the file chooser's save button must equal the Arabic bundle text,
		// which shows the applet copied its bundle into UIManager.
		assertEquals(ResourceBundle.getBundle(RESOURCE_PATH, arabic).getString("FileChooser.saveButtonText"),
				UIManager.getString("FileChooser.saveButtonText"));
		// Hidden buttons must be absent from the tree, not merely disabled, so the lookup gives
		// null; Print, which was not hidden, must still be present.
		assertNull(bundleButton(viewer, "save", arabic));
		assertNull(bundleButton(viewer, IAppletConstant.RESOURCE_KEY_VIEW_IN_PDF, arabic));
		assertNotNull(bundleButton(viewer, "print", arabic));
	}

	@Test
	public void printsUnderAQuotaOfOneAndDisablesPrint() throws Exception {
		BJRViewer viewer = open("?INIT_AVAILABLE_PRINTING_COUNT=1");
		long printed = printedPages();

		// Called on the test thread with no dialog watcher, so this test would hang until the
		// timeout if a quota of one opened the copies dialog.
		viewer.btnPrintAction();

		// Two more PNG pages mean one copy of the two-page report; the server then stores max(0, 1
		// - 1) = 0 and the Print button turns off.
		assertEquals(printed + 2, printedPages());
		assertEquals(0, server.getLastPrintingCount());
		assertFalse(bundleButton(viewer, "print", Locale.ENGLISH).isEnabled());
	}

	@Test
	public void copiesDialogOffersTheQuota() throws Exception {
		BJRViewer viewer = open("?INIT_AVAILABLE_PRINTING_COUNT=3");
		// The watcher starts before printing so it is already polling when the dialog appears;
		// invokeAndWait blocks until the modal dialog is answered and printing returns.
		List<Object> offered = answerCopiesDialog(2);
		SwingUtilities.invokeAndWait(viewer::btnPrintAction);

		// A quota of 3 offers the choices 1 to 3; answering 2 leaves 3 - 2 = 1 at the server, so
		// Print stays enabled.
		assertEquals(Arrays.asList(1, 2, 3), offered);
		assertEquals(1, server.getLastPrintingCount());
		assertTrue(bundleButton(viewer, "print", Locale.ENGLISH).isEnabled());

		viewer = open("?INIT_AVAILABLE_PRINTING_COUNT=-1");
		long printed = printedPages();
		offered = answerCopiesDialog(null);
		SwingUtilities.invokeAndWait(viewer::btnPrintAction);

		// A quota of -1 offers ten choices; Cancel must print nothing, so the page count does not
		// change.
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), offered);
		assertEquals(printed, printedPages());
	}

	@Test
	public void silentPrintPrintsOneCopyAndGoesBack() throws Exception {
		// The count is taken before open because silent mode prints while the applet starts, then
		// sends the browser to the silentPrintBack page.
		long printed = printedPages();
		open("?REPORT_MODE=SILENT_PRINT_ONLY");

		assertEquals(printed + 2, printedPages());
		assertEquals(Arrays.asList(server.url("silentPrintBack") + " _self 200 text/html"), browser.getShownDocuments());
	}

	/**
	 * Counts every PNG under the folder named by printer.folder, at any depth; the result is 0
	 * before the first job creates the folder.
	 */
	private static long printedPages() throws Exception {
		Path printed = Paths.get(System.getProperty("printer.folder"));
		if (!Files.exists(printed)) {
			return 0;
		}
		// Files.walk holds directory handles open, so the stream is closed here.
		try (Stream<Path> files = Files.walk(printed)) {
			return files.filter(file -> file.toString().endsWith(".png")).count();
		}
	}

	// answers the copies dialog that is about to open with a number of copies, or Cancel for null;
	// what it offered lands in the returned list. Open it on the event thread, as the Print button does:
	// a dialog shown from another thread may be answered before it waits, and then waits for ever
	private static List<Object> answerCopiesDialog(final Integer copies) {
		// A copy-on-write list, because the event thread adds to it and the test thread reads it.
		final List<Object> offered = new CopyOnWriteArrayList<Object>();
		new Thread(() -> {
			// 600 polls of 50 ms give up after 30 seconds, inside the 60-second test timeout.
			for (int i = 0; i < 600; i++) {
				for (Window window : Window.getWindows()) {
					// Only a showing JDialog that contains a JOptionPane counts as the copies
					// dialog.
					final JOptionPane pane = window instanceof JDialog && window.isShowing() ? find(window, JOptionPane.class) : null;
					if (pane != null) {
						SwingUtilities.invokeLater(() -> {
							// Records the values the dialog offered before it is answered.
							offered.addAll(Arrays.asList(pane.getSelectionValues()));
							if (copies != null) {
								pane.setInputValue(copies);
							}
							// Option 0 is picked when a number is given and option 1 for Cancel.
							pane.setValue(pane.getOptions()[copies != null ? 0 : 1]);
						});
						// The thread answers one dialog and ends.
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
		return offered;
	}

	/**
	 * Returns null when no button carries that bundle text; a key missing from the bundle makes
	 * getString throw instead.
	 */
	private static AbstractButton bundleButton(BJRViewer viewer, String key, Locale locale) {
		return find(viewer, AbstractButton.class, ResourceBundle.getBundle(RESOURCE_PATH, locale).getString(key));
	}

	private static <T extends Component> T find(Component component, Class<T> type) {
		return find(component, type, null);
	}

	// the first component of that type, with that tool tip or label text when one is given
	private static <T extends Component> T find(Component component, Class<T> type, String text) {
		// Depth first in child order, the node itself is tested before its children; with text
		// given, a JComponent matches on its tool tip, or a JLabel matches on its label text.
		if (type.isInstance(component) && (text == null || text.equals(((javax.swing.JComponent) component).getToolTipText())
				|| component instanceof JLabel && text.equals(((JLabel) component).getText()))) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
