/*
 * Prints a JasperPrint report through the default AWT printer job, with no print dialog. The
 * static printReport requests pages 0 to the last index and builds an instance around the report.
 * The instance method checks that range and builds a page format from the report's own page size
 * and orientation. It then hands the job a Book whose pages are drawn by this object as the
 * inherited printable, and returns the copy count the job reports after printing.
 */
package com.ellavel.report.csc.bean.applet;

import java.awt.print.Book;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.PrinterJob;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.print.JRPrinterAWT;

/**
 * Customizing the printing functions.
 */

public class BJRPrinterAWT extends JRPrinterAWT {

	// private fields
	private JasperPrint jasperPrint;
	private int pageOffset;

	/**
	 * The constructor runs this before storing the report, since running it afterwards would clear
	 * the report again.
	 */
	private void initFields() {
		jasperPrint = null;
		pageOffset = 0;
	}

	BJRPrinterAWT(JasperPrint jasperPrint) throws JRException {
		super(jasperPrint);
		initFields();
		this.jasperPrint = jasperPrint;
	}

	/*
	 * Send the report to printer.
	 */
	public static int printReport(JasperPrint jasperPrint, int copiesNo)
			throws JRException {
		// For a report with no pages the last index is -1, so the range check rejects it with a
		// JRException.
		return printPages(jasperPrint, 0, jasperPrint.getPages().size() - 1,
				copiesNo);
	}

	private static int printPages(final JasperPrint jasperPrint,
			final int firstPageIndex, final int lastPageIndex, int copiesNo)
			throws JRException {

		return new BJRPrinterAWT(jasperPrint).printPages(firstPageIndex,
				lastPageIndex, copiesNo);

	}

	private int printPages(final int firstPageIndex, final int lastPageIndex,
			int copiesNo) throws JRException {

		int printedNo = -1;

		// For a 5-page report, 0 to 4 passes, while 2 to 1 or 0 to 5 throw.
		if (firstPageIndex < 0 || firstPageIndex > lastPageIndex
				|| lastPageIndex >= this.jasperPrint.getPages().size()) { // validate
																			// page
																			// range
			throw new JRException("Invalid page index range "
					+ ": " + firstPageIndex + " - " + lastPageIndex + " of "
					+ this.jasperPrint.getPages().size());
		}

		pageOffset = firstPageIndex;

		final PrinterJob printJob = PrinterJob.getPrinterJob();
		initPrinterJobFields(printJob);
		final PageFormat pageFormat = printJob.defaultPage();
		final Paper paper = pageFormat.getPaper();

		printJob.setJobName("JasperReports - " + jasperPrint.getName());

		// Landscape gives the paper the report's height as width: a report 842 wide and 595 high
		// gets paper 595 by 842, which the landscape orientation turns back. The imageable area
		// covers the whole paper in both cases, so no margin is reserved.
		switch (jasperPrint.getOrientation()) {
		case JRReport.ORIENTATION_LANDSCAPE:
			pageFormat.setOrientation(PageFormat.LANDSCAPE);
			paper.setSize(jasperPrint.getPageHeight(), jasperPrint
					.getPageWidth());
			paper.setImageableArea(0, 0, jasperPrint.getPageHeight(),
					jasperPrint.getPageWidth());
			break;
		default:
			pageFormat.setOrientation(PageFormat.PORTRAIT);
			paper.setSize(jasperPrint.getPageWidth(), jasperPrint
					.getPageHeight());
			paper.setImageableArea(0, 0, jasperPrint.getPageWidth(), jasperPrint
					.getPageHeight());
			break;
		}

		pageFormat.setPaper(paper);

		final Book book = new Book();

		// The book holds as many pages as the range has, e.g. indexes 2 to 4 give 3 pages.
		book.append(this, pageFormat, lastPageIndex - firstPageIndex + 1);

		printJob.setPageable(book);

		try {
			printJob.setCopies(copiesNo);
			printJob.print();

			// Failures in setting copies or printing are rethrown as JRException, so the initial
			// -1 is never returned.
			printedNo = printJob.getCopies();
		} catch (final Exception ex) {
			throw new JRException("Error printing report.", ex);
		}

		return printedNo;

	}

}
