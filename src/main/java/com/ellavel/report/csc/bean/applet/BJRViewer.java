/*
 * Shows a report inside an applet as a customised JasperReports viewer whose toolbar is set up
 * from applet parameters. The constructor replaces the inherited handlers of the save, reload and
 * print buttons, or removes those buttons, and adds a back button. For Arabic it also mirrors the
 * layout and icons. In silent-print mode it prints one copy at once and sends the browser to a
 * return page. Printing can be capped: after each print the remaining count is posted to a server
 * page, whose answer becomes the new cap. The back and PDF buttons navigate the browser to the
 * post-back URL with an action parameter.
 */
package com.ellavel.report.csc.bean.applet;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRSaveContributor;
import net.sf.jasperreports.view.JRViewer;
import net.sf.jasperreports.view.save.JRPrintSaveContributor;

public class BJRViewer extends JRViewer {

	// static fields
	public static int PRINT_COUNT_OPEN = -1;
	/**
	 * Both this and PRINT_COUNT_OPEN (-1, meaning no cap) are compared with availablePrintingCount
	 * to remove, disable or allow printing.
	 */
	public static int PRINT_COUNT_ZERO = 0;

	// private fields
	private JApplet containerApplet;
	/**
	 * Stays -1 until a print succeeds, then holds the copy count the printer job reported.
	 */
	private int printedCopies;

	private int availablePrintingCount;// if = -1, printing count is not limited
	private JasperPrint jasperPrint;
	private String printingCountPageUrl;
	private String mediaBasePath;
	private String postBackUrl;
	private Locale locale;
	private String resourcePath;
	private boolean arabicLocale; 
	private boolean showPrintButton; 
	private boolean showSwapToPdfButton; 
	private boolean showSaveButton;
	protected JButton btnBack;

	/**
	 * Must run before the constructor assigns the real count, which it would otherwise overwrite
	 * with PRINT_COUNT_OPEN.
	 */
	private void initFields() {
		this.printedCopies = -1;
		this.availablePrintingCount = PRINT_COUNT_OPEN;
	}

	public BJRViewer(final JApplet container, final JasperPrint jrPrint,
			final String localeString, final String resourcePath,
			final String mediaBasePath, final int printingCountInitValue,
			final String printingCountPageUrl, 
			final String backFromSilentPrintUrl,
			final String mode, final String postBackUrl, 
			final boolean showPrintButton,
            final boolean showSwapToPdfButton,
            final boolean showSaveButton)
			throws JRException {

		super(jrPrint, new Locale(localeString), ResourceBundle.getBundle(resourcePath, new Locale(localeString)));

		initFields();
		
		this.arabicLocale = localeString.trim().equals(IAppletConstant.LOCALE_AR);

		this.mediaBasePath = mediaBasePath;
		this.resourcePath = resourcePath;
		this.showPrintButton = showPrintButton;
		this.showSwapToPdfButton = showSwapToPdfButton;
		this.showSaveButton = showSaveButton;

		locale = new Locale(localeString);
		
		// Called after mediaBasePath, resourcePath and locale are assigned, because the override
		// passes them to the PDF contributor.
		initSaveContributors();

		containerApplet = container;

		this.postBackUrl = postBackUrl;

		this.availablePrintingCount = printingCountInitValue;
		jasperPrint = jrPrint;
		this.printingCountPageUrl = printingCountPageUrl;

		System.out.println("BJRViewer constructor");

		// The keys are copied into UIManager so that file choosers created later, as in
		// btnSaveAction, show the translated labels.
		if (arabicLocale) { //read from arabic resource file and add keys of jfileChooser components
			ResourceBundle rb = ResourceBundle.getBundle(resourcePath, locale);
			Enumeration<String> keyEn = rb.getKeys();
			while (keyEn.hasMoreElements()) {
				String key = keyEn.nextElement(); 
				if (key.contains(IAppletConstant.RESOURCE_KEY_PREFIX_JFILE_CHOOSER)) { 
					UIManager.put(key, rb.getString(key));
				}
			}
		}
		
		// Width of the spacer after the back button; each removed 23-pixel button adds 23 here, so
		// hiding save and reload gives 306.
		int spaceBetweenButtonsAndNavigationPnl = 260;
		
		// begin set btnSave handler
		if (showSaveButton) { 
			// Drops the first inherited listener so only the custom handler runs; this needs the
			// button to have at least one listener, or the index throws.
			this.btnSave.removeActionListener(this.btnSave.getActionListeners()[0]);
			this.btnSave.addActionListener(new ActionListener() {
				public void actionPerformed(final java.awt.event.ActionEvent evt) {
					btnSaveAction();
				}
			});
		} else {
			tlbToolBar.remove(btnSave);
			spaceBetweenButtonsAndNavigationPnl += 23;
		} 
		// end set btnSave handler

		// begin set btnReload handler
		if (showSwapToPdfButton) {  
			this.btnReload
					.setIcon(new ImageIcon(getClass().getResource(
							this.mediaBasePath + "images/pdf_icon.gif")));

			this.btnReload.setToolTipText(this
					.getBundleString(IAppletConstant.RESOURCE_KEY_VIEW_IN_PDF));

			this.btnReload.removeActionListener(this.btnReload
					.getActionListeners()[0]);

			this.btnReload.addActionListener(new ActionListener() {
				public void actionPerformed(final java.awt.event.ActionEvent evt) {
					btnReloadAsPdfAction();
				}
			});

			this.btnReload.setEnabled(true);
		} else {
			tlbToolBar.remove(btnReload);
			spaceBetweenButtonsAndNavigationPnl += 23;
		}
		
		// end set btnReload handler

		// begin set btnPrint handler
		if (showPrintButton) { 
			// The mode is upper-cased first, so "silent_print_only" also matches. A print failure
			// here propagates as a JRException out of the constructor, while navigation errors are
			// only printed. In this mode the print button keeps its inherited handler.
			if (mode.toUpperCase().equals(IAppletConstant.PARAM_KEY_SILENT_PRINT_ONLY)) {
		
				BJRPrinterAWT.printReport(jasperPrint, 1);

				try { // posting back
					URL url = new URL(containerApplet.getCodeBase(), backFromSilentPrintUrl);
					containerApplet.getAppletContext().showDocument(url, "_self");
				} catch (Exception ex) {
					ex.printStackTrace();
				} 
			} else if (this.availablePrintingCount != PRINT_COUNT_ZERO) {
				this.btnPrint.removeActionListener(this.btnPrint
						.getActionListeners()[0]);

				this.btnPrint.addActionListener(new ActionListener() {
					public void actionPerformed(final java.awt.event.ActionEvent evt) {
						btnPrintAction();
					}
				});
			} else {
				tlbToolBar.remove(this.btnPrint);
				spaceBetweenButtonsAndNavigationPnl += 23;
			}
		} else {
			tlbToolBar.remove(this.btnPrint);
			spaceBetweenButtonsAndNavigationPnl += 23;
		}
		
		// end set btnPrint handler		

		btnBack = new javax.swing.JButton();
		btnBack.setIcon(new ImageIcon(getClass().getResource(this.mediaBasePath
				+ "images/back_icon.gif")));
		btnBack.setToolTipText(this
				.getBundleString(IAppletConstant.RESOURCE_KEY_BACK));
		btnBack.setMargin(new java.awt.Insets(2, 2, 2, 2));
		btnBack.setMaximumSize(new java.awt.Dimension(23, 23));
		btnBack.setMinimumSize(new java.awt.Dimension(23, 23));
		btnBack.setPreferredSize(new java.awt.Dimension(23, 23));
		btnBack.addActionListener(new ActionListener() {
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				btnBackAction();
			}
		});
		
		if (arabicLocale) {
			pnlSep01.setLayout(new FlowLayout(FlowLayout.RIGHT, 0, 2)); 
			pnlSep01.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		} else {
			pnlSep01.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 2));
			pnlSep01.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		}
		
		JPanel myPnlSep01 = new JPanel();
		myPnlSep01.setMaximumSize(new java.awt.Dimension(50, 10));
		
		JPanel myPnlSep02 = new JPanel();
		myPnlSep02.setMinimumSize(new java.awt.Dimension(spaceBetweenButtonsAndNavigationPnl, 10));
		myPnlSep02.setMaximumSize(new java.awt.Dimension(spaceBetweenButtonsAndNavigationPnl, 10));
		myPnlSep02.setPreferredSize(new java.awt.Dimension(spaceBetweenButtonsAndNavigationPnl, 10));
		
		pnlSep01.setMaximumSize(new java.awt.Dimension(60, 10));
		pnlSep01.add(myPnlSep01);
		pnlSep01.add(btnBack); 
		pnlSep01.add(myPnlSep02);
	 	
		pnlSep02.setMinimumSize(new java.awt.Dimension(150, 10));
		pnlSep02.setMaximumSize(new java.awt.Dimension(150, 10));
		pnlSep02.setPreferredSize(new java.awt.Dimension(150, 10));
		
		// In right-to-left order the first and last icons, and the previous and next icons, are
		// swapped so the arrows point the way the mirrored toolbar reads.
		if (arabicLocale) { 
			btnFirst.setIcon(new ImageIcon(getClass().getResource(
					"/net/sf/jasperreports/view/images/last.GIF")));


			btnPrevious.setIcon(new ImageIcon(getClass().getResource(
					"/net/sf/jasperreports/view/images/next.GIF")));

			btnNext.setIcon(new ImageIcon(getClass().getResource(
					"/net/sf/jasperreports/view/images/previous.GIF")));

			btnLast.setIcon(new ImageIcon(getClass().getResource(
					"/net/sf/jasperreports/view/images/first.GIF")));
			
			tlbToolBar.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
			this.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);	 
			cmbZoom.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT); 
		}  
		
		tlbToolBar.repaint();
	}

	void btnReloadAsPdfAction() {
		try {
			// The action is joined with "&", so postBackUrl should already carry a query string;
			// the URL is resolved against the applet code base, and "_self" replaces the current
			// page.
			final URL url = new URL(this.containerApplet.getCodeBase(),
					postBackUrl + "&" + IAppletConstant.PARAM_KEY_ACTION + "=" 
							+ IAppletConstant.PARAM_VALUE_SWAP_TO_PDF);
			System.out.println(url.toString());
			this.containerApplet.getAppletContext().showDocument(url, "_self");
		} catch (final Exception e) {
			e.printStackTrace();

		}
	}

	void btnBackAction() {
		try {
			final URL url = new URL(this.containerApplet.getCodeBase(),
					postBackUrl + "&" + IAppletConstant.PARAM_KEY_ACTION + "="  
							+ IAppletConstant.PARAM_VALUE_DO_BACK_NAVIGATION);
			System.out.println(url.toString());
			this.containerApplet.getAppletContext().showDocument(url, "_self");
		} catch (final Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Does nothing when no prints are left. A count of 1 prints a single copy with no dialog.
	 * Otherwise a dialog offers 1 to 10 copies for an uncapped count, or 1 to n for a cap of n (a
	 * cap of 3 offers 1, 2, 3).
	 */
	void btnPrintAction() {
		if (this.availablePrintingCount != PRINT_COUNT_ZERO) {
			int choosedCopiesNo = 0;
			if (this.availablePrintingCount == 1) {
				choosedCopiesNo = 1;
			} else {
				Object[] options = { this.getBundleString(IAppletConstant.RESOURCE_KEY_OK),
						this.getBundleString(IAppletConstant.RESOURCE_KEY_CANCEL) };
				JOptionPane pane = new JOptionPane(this.getBundleString(IAppletConstant.RESOURCE_KEY_SELECT_COPIES_NO),
						JOptionPane.INFORMATION_MESSAGE,
						JOptionPane.OK_CANCEL_OPTION, null // do not use a custom Icon
						, options // the titles of buttons
						);

				List selections = new ArrayList();

				if (this.availablePrintingCount == PRINT_COUNT_OPEN) {
					for (int i = 1; i <= 10; i++) {
						selections.add(i);
					}
				} else {
					for (int i = 1; i <= availablePrintingCount; i++) {
						selections.add(i);
					}
				}

				pane.setSelectionValues(selections.toArray());

				JDialog dialog = pane.createDialog(this, "");

				if (this.arabicLocale) { 
					pane
							.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
				}

				dialog.setVisible(true);
				Object selectedValue = pane.getValue();

				// A null value, "-1" from closing the dialog, or the Cancel label each end the
				// action without printing.
				if (selectedValue == null) {
					return;
				}

				String selectedValueString = selectedValue.toString();
				if (selectedValueString.equals(JOptionPane.CLOSED_OPTION + IAppletConstant.STRING_BLANK)
						|| selectedValueString.equals(this
								.getBundleString(IAppletConstant.RESOURCE_KEY_CANCEL))) {
					return;
				}

				choosedCopiesNo = Integer.parseInt(pane.getInputValue()
						.toString());
				System.out.println(choosedCopiesNo);

			}

			try {

				// The count kept is the one the printer job reports, not the one chosen in the
				// dialog.
				choosedCopiesNo = BJRPrinterAWT.printReport(jasperPrint,
						choosedCopiesNo);

				this.printedCopies = choosedCopiesNo;

				// Only a capped count is sent to the server. A result of zero or below disables
				// the button, and so does any failure in updatePrintingCount, since it then
				// returns zero.
				if (this.availablePrintingCount != PRINT_COUNT_OPEN) {
					availablePrintingCount = updatePrintingCount(
							availablePrintingCount, printedCopies);
					if (availablePrintingCount <= PRINT_COUNT_ZERO) {
						btnPrint.setEnabled(false);
					}
				}

			} catch (Exception ex) {

				ex.printStackTrace();

				// The error dialog has one button, labelled with the back text.
				Object[] options = { this.getBundleString(IAppletConstant.RESOURCE_KEY_BACK) };

				JOptionPane.showOptionDialog(this, this.getBundleString(IAppletConstant.RESOURCE_KEY_ERROR_PRINTING),
						"", JOptionPane.DEFAULT_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null, // do not use a
						// custom Icon
						options, // the titles of buttons
						null);
			}
		}

	}

	void btnSaveAction() {
		JFileChooser fileChooser = new JFileChooser(); 
		
		if (this.arabicLocale) { 
			fileChooser.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
		}

		// The contributors are copied into a list for indexed access; the first becomes the
		// chooser's selected filter.
		JRSaveContributor[] saveContributorsArray = getSaveContributors();

		List saveContributors = new ArrayList();
		for (int i = 0; i < saveContributorsArray.length; i++) {
			saveContributors.add(saveContributorsArray[i]);
		}

		for (int i = 0; i < saveContributors.size(); i++) {
			fileChooser.addChoosableFileFilter((JRSaveContributor) saveContributors.get(i));
		}
 
		if (saveContributors.size() > 0) {
			fileChooser.setFileFilter((JRSaveContributor) saveContributors.get(0));
		}

		int retValue = fileChooser.showSaveDialog(this);
		if (retValue == JFileChooser.APPROVE_OPTION) { 
			FileFilter fileFilter = fileChooser.getFileFilter();

			File file = fileChooser.getSelectedFile();

			// A contributor chosen as the filter is used directly. Otherwise the first one that
			// accepts the file is used, with a JRPrintSaveContributor as the last resort.
			JRSaveContributor contrib = null;
			if (fileFilter instanceof JRSaveContributor) {
				contrib = (JRSaveContributor) fileFilter;
			} else {
				for (int i = 0; contrib == null && i < saveContributors.size(); ++i) {
					contrib = (JRSaveContributor) saveContributors.get(i);
					if (!contrib.accept(file)) {
						contrib = null;
					}
				}
				if (contrib == null) {
					contrib = new JRPrintSaveContributor(null, null);
				}
			}

			try {
				contrib.save(this.jasperPrint, file);
			} catch (JRException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this,this.getBundleString(IAppletConstant.RESOURCE_KEY_ERROR_SAVING));
			}
		}

	}

	/**
	 * Sends a form-encoded POST body such as AVAILABLE_PRINTING_COUNT=5&PRINTED_COPIES=2 to the
	 * printing-count page. The reply is read as one serialized Java object whose text is parsed as
	 * the new count. Any failure returns PRINT_COUNT_ZERO, which disables printing.
	 */
	private int updatePrintingCount(final int availablePrintingCount,
			final int printedCopies) {

		try {

			URL url = new URL(this.containerApplet.getCodeBase(),
					this.printingCountPageUrl);

			String qry = URLEncoder.encode(IAppletConstant.PARAM_KEY_AVAILABLE_PRINTING_COUNT, IAppletConstant.ENCODING_UTF8)
					+ "="
					+ URLEncoder.encode(availablePrintingCount
							+ IAppletConstant.STRING_BLANK, IAppletConstant.ENCODING_UTF8);

			qry += "&"
					+ URLEncoder.encode(IAppletConstant.PARAM_KEY_PRINTED_COPIES, IAppletConstant.ENCODING_UTF8)
					+ "="
					+ URLEncoder.encode(printedCopies
							+ IAppletConstant.STRING_BLANK, IAppletConstant.ENCODING_UTF8);

			URLConnection uc = url.openConnection();
			// Output must be enabled before getOutputStream is called, and the request body is
			// closed before the response is read.
			uc.setDoOutput(true);
			uc.setDoInput(true);
			uc.setUseCaches(false);

			DataOutputStream dos = new DataOutputStream(uc.getOutputStream());
			try {
				// writeBytes keeps only the low byte of each char, which is enough here because
				// URL encoding leaves plain ASCII.
				dos.writeBytes(qry);

				dos.flush();
			} finally {
				dos.close();
			}

			InputStream is = uc.getInputStream();
			try {
				ObjectInputStream ois = new ObjectInputStream(is);

				return Integer.parseInt(ois.readObject().toString());
			} finally {
				is.close();
			}

		} catch (Exception e) {

			e.printStackTrace();

			return PRINT_COUNT_ZERO;
		}

	}

	public void setPrintedCopies(int printedCopies) {
		this.printedCopies = printedCopies;
	}

	public int getPrintedCopies() {
		return printedCopies;
	}

	/**
	 * Keeps the inherited setup, then removes every contributor it added, so the PDF contributor
	 * is the only save format offered.
	 */
	@Override
	protected void initSaveContributors() {

		super.initSaveContributors();

		JRSaveContributor[] saveContributorsArray = getSaveContributors();

		List saveContributors = new ArrayList();
		for (int i = 0; i < saveContributorsArray.length; i++) {
			saveContributors.add(saveContributorsArray[i]);
		}
		
		for (Iterator it = saveContributors.iterator(); it.hasNext();) {
			JRSaveContributor contributor = (JRSaveContributor) it.next(); 
			removeSaveContributor(contributor);
		}

		// The instance from getInstance is configured with this viewer's media path, resource path
		// and locale before it is added.
		JRPdfSaveContributor pdfSaveContributor = JRPdfSaveContributor.getInstance();
		pdfSaveContributor.setMediaBasePath(mediaBasePath);
		pdfSaveContributor.setResourcePath(resourcePath);
	 	pdfSaveContributor.setLocale(locale);
		addSaveContributor(pdfSaveContributor); 
	}

	public boolean isArabicLocale() {
		return arabicLocale;
	}  
}
