/*
 * Checks that BJRPrinterAWT.printReport refuses a JasperPrint with no pages by throwing a
 * JRException whose message starts with "Invalid page index range", so nothing is printed.
 */
package com.ellavel.report.csc.bean.applet;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;

import org.junit.Test;

public class BJRPrinterAWTTest {

	@Test
	public void aReportWithNoPagesIsNotPrinted() {
		try {
			BJRPrinterAWT.printReport(new JasperPrint(), 1);
			fail("printed a report with no pages");
		} catch (JRException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid page index range"));
		}
	}
}
