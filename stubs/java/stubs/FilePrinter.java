/*
 * Stand-in for a printer; not shipped. The JDK's PrinterJob finds it as the default print service
 * through META-INF/services/javax.print.PrintServiceLookup, and each job it gets draws every page
 * into a PNG file, in a folder of its own under the folder named by the system property
 * printer.folder (default target/printed).
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.MultiDocPrintService;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUIFactory;
import javax.print.attribute.Attribute;
import javax.print.attribute.AttributeSet;
import javax.print.attribute.PrintJobAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.PrintServiceAttribute;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.Copies;
import javax.print.attribute.standard.JobName;
import javax.print.event.PrintJobAttributeListener;
import javax.print.event.PrintJobListener;
import javax.print.event.PrintServiceAttributeListener;

public class FilePrinter extends PrintServiceLookup implements PrintService {

	private static final DocFlavor[] FLAVORS = { DocFlavor.SERVICE_FORMATTED.PAGEABLE, DocFlavor.SERVICE_FORMATTED.PRINTABLE };

	// the lookup

	public PrintService getDefaultPrintService() {
		return this;
	}

	public PrintService[] getPrintServices() {
		return new PrintService[] { this };
	}

	public PrintService[] getPrintServices(DocFlavor flavor, AttributeSet attributes) {
		return flavor == null || isDocFlavorSupported(flavor) ? getPrintServices() : new PrintService[0];
	}

	public MultiDocPrintService[] getMultiDocPrintServices(DocFlavor[] flavors, AttributeSet attributes) {
		return new MultiDocPrintService[0];
	}

	// the service

	public String getName() {
		return "File printer";
	}

	public DocPrintJob createPrintJob() {
		return new Job();
	}

	public DocFlavor[] getSupportedDocFlavors() {
		return FLAVORS.clone();
	}

	public boolean isDocFlavorSupported(DocFlavor flavor) {
		return flavor.equals(FLAVORS[0]) || flavor.equals(FLAVORS[1]);
	}

	public <T extends PrintServiceAttribute> T getAttribute(Class<T> category) {
		return null;
	}

	/**
	 * Gives null, whereas PrintService.getAttributes returns the service's attribute set.
	 */
	public PrintServiceAttributeSet getAttributes() {
		return null;
	}

	public Class<?>[] getSupportedAttributeCategories() {
		return new Class<?>[] { Copies.class, JobName.class };
	}

	public boolean isAttributeCategorySupported(Class<? extends Attribute> category) {
		return category == Copies.class || category == JobName.class;
	}

	public Object getDefaultAttributeValue(Class<? extends Attribute> category) {
		return category == Copies.class ? new Copies(1) : null;
	}

	public Object getSupportedAttributeValues(Class<? extends Attribute> category, DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	public boolean isAttributeValueSupported(Attribute attribute, DocFlavor flavor, AttributeSet attributes) {
		return isAttributeCategorySupported(attribute.getCategory());
	}

	public AttributeSet getUnsupportedAttributes(DocFlavor flavor, AttributeSet attributes) {
		return null;
	}

	public ServiceUIFactory getServiceUIFactory() {
		return null;
	}

	public void addPrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	public void removePrintServiceAttributeListener(PrintServiceAttributeListener listener) {
	}

	// the job: each page drawn by its Printable at 72 dpi into a PNG file
	private class Job implements DocPrintJob {

		public PrintService getPrintService() {
			return FilePrinter.this;
		}

		public void print(Doc doc, PrintRequestAttributeSet attributes) throws PrintException {
			try {
				Path folder = Paths.get(System.getProperty("printer.folder", "target/printed"));
				Files.createDirectories(folder);
				Path jobFolder = Files.createTempDirectory(folder, "job");
				Object data = doc.getPrintData();
				Pageable pageable = data instanceof Pageable ? (Pageable) data : null;
				int pages = 0;
				while (pageable == null || pages < pageable.getNumberOfPages()) {
					PageFormat format = pageable != null ? pageable.getPageFormat(pages) : new PageFormat();
					Printable printable = pageable != null ? pageable.getPrintable(pages) : (Printable) data;
					BufferedImage image = new BufferedImage((int) format.getWidth(), (int) format.getHeight(), BufferedImage.TYPE_INT_RGB);
					Graphics2D graphics = image.createGraphics();
					graphics.setColor(Color.WHITE);
					graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
					int result = printable.print(graphics, format, pages);
					graphics.dispose();
					if (result != Printable.PAGE_EXISTS) {
						break;
					}
					ImageIO.write(image, "png", new File(jobFolder.toFile(), "page" + (++pages) + ".png"));
				}
				// Copies is read only for the log line: each page is drawn once whatever count the
				// request asks for, unlike a printer, which prints that many copies.
				Copies copies = attributes == null ? null : (Copies) attributes.get(Copies.class);
				JobName name = attributes == null ? null : (JobName) attributes.get(JobName.class);
				System.out.println("printed '" + (name == null ? "" : name.getValue()) + "': " + pages + " page(s), "
						+ (copies == null ? 1 : copies.getValue()) + " copies, to " + jobFolder);
			} catch (Exception e) {
				throw new PrintException(e);
			}
		}

		public PrintJobAttributeSet getAttributes() {
			return null;
		}

		/**
		 * Listeners are dropped, so no job events ever reach them, unlike a print service, which
		 * reports the job's progress to its listeners.
		 */
		public void addPrintJobListener(PrintJobListener listener) {
		}

		public void removePrintJobListener(PrintJobListener listener) {
		}

		public void addPrintJobAttributeListener(PrintJobAttributeListener listener, PrintJobAttributeSet attributes) {
		}

		public void removePrintJobAttributeListener(PrintJobAttributeListener listener) {
		}
	}
}
