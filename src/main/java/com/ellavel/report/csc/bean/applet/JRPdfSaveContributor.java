/*
 * Saves a filled report as a PDF file that is encrypted and permits only printing. A single shared
 * instance holds the media base path, locale and bundle path, and these must be set before save is
 * called: save uses the locale for dialog direction and bundle lookups, and the font map needs the
 * media path. save fixes the file extension, asks before replacing an existing file, then gives a
 * PDF exporter the report, target file, Arial font map and encryption settings.
 */
package com.ellavel.report.csc.bean.applet;

import java.awt.ComponentOrientation;
import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.FontKey;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRPdfExporterParameter;
import net.sf.jasperreports.engine.export.PdfFont;
import net.sf.jasperreports.view.JRSaveContributor;

import com.lowagie.text.pdf.PdfWriter;

public class JRPdfSaveContributor extends JRSaveContributor {

    /**
     * One shared instance, so a setter call changes the state seen by every caller of it.
     */
    public static final JRPdfSaveContributor INSTANCE = new JRPdfSaveContributor();
    private static final String EXTENSION_PDF = ".pdf";
    private String mediaBasePath;
    private Locale locale;
    private String resourcePath;

    public static JRPdfSaveContributor getInstance() {
        return INSTANCE;
    }

    /**
     * Directories are accepted so a file chooser can still open them; other files pass only when
     * their name ends in .pdf in any case, e.g. Report.PDF.
     */
    public boolean accept(File file) {
        if (file.isDirectory()) {
            return true;
        }
        return file.getName().toLowerCase().endsWith(EXTENSION_PDF);
    }

    public String getDescription() {
        return "PDF (*.pdf)";
    }

    public void save(JasperPrint jasperPrint, File file) throws JRException {
        System.out.println("sheka-save");
        // Adds the extension when it is missing: report becomes report.pdf, while Report.PDF is
        // kept because the check ignores case.
        if (!file.getName().toLowerCase().endsWith(EXTENSION_PDF)) {
            file = new File(file.getAbsolutePath() + EXTENSION_PDF);
        }

        boolean overwrite = false;
        if (file.exists()) {
            // The buttons carry localized labels, so the choice is found by comparing the selected
            // value's text with the ok bundle string; closing the dialog gives a null value and
            // leaves overwrite false.
            Object[] options = {getBundleString("ok"), getBundleString("cancel")};
            JOptionPane pane = new JOptionPane(MessageFormat.format(getBundleString("file.exists"), new Object[]{file.getName()}),
                    JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options);
            JDialog dialog = pane.createDialog(null, "");
            // locale is null here if setLocale was never called; Arabic lays the pane out right to
            // left.
            if (locale.getLanguage().equals("ar")) {
                pane.setComponentOrientation(ComponentOrientation.RIGHT_TO_LEFT);
            }
            dialog.setVisible(true);
            Object selectedValue = pane.getValue();
            if (selectedValue != null) {
                String selectedValueString = selectedValue.toString();
                if (selectedValueString.equals(getBundleString("ok"))) {
                    overwrite = true;
                }
            }
        }

        // Writes when the file is new or the user confirmed; a cancelled overwrite returns without
        // writing anything.
        if (!file.exists() || overwrite) {
            JRPdfExporter exporter = new JRPdfExporter();

            exporter.setParameter(
                    JRExporterParameter.JASPER_PRINT,
                    jasperPrint);
            exporter.setParameter(
                    JRExporterParameter.OUTPUT_FILE,
                    file);
            exporter.setParameter(
                    JRPdfExporterParameter.FONT_MAP,
                    getFontMap());
            exporter.setParameter(
                  JRPdfExporterParameter.IS_ENCRYPTED,
                  Boolean.TRUE);
            // printing permission only
            exporter.setParameter(
                  JRPdfExporterParameter.PERMISSIONS,
                  PdfWriter.ALLOW_PRINTING);
            exporter.exportReport();

        }
    }

    /**
     * Maps plain, bold and italic Arial to embedded TrueType files with Identity-H encoding; bold
     * italic gets no entry. The folder is mediaBasePath plus fonts/ resolved through
     * Class.getResource, so with /media/ the plain font is /media/fonts/arial.ttf; a missing
     * folder makes getResource return null and toString fail.
     */
    private HashMap getFontMap() {
        HashMap fontMap = new HashMap();
        FontKey keyArial = new FontKey("Arial", false, false);
        FontKey keyArialBold = new FontKey("Arial", true, false);
        FontKey keyArialItalic = new FontKey("Arial", false, true);
        String rootPath = getClass().getResource(mediaBasePath + "fonts/").toString();
        String fontPathArial = rootPath + "arial.ttf";
        String fontPathArialBold = rootPath + "arialbd.ttf";
        String fontPathArialItalic = rootPath + "ariali.ttf";
        PdfFont font = new PdfFont(fontPathArial, "Identity-H", true);
        fontMap.put(keyArial, font);
        font = new PdfFont(fontPathArialBold, "Identity-H", true);
        fontMap.put(keyArialBold, font);
        font = new PdfFont(fontPathArialItalic, "Identity-H", true);
        fontMap.put(keyArialItalic, font);

        return fontMap;
    }

    public void setMediaBasePath(String mediaBasePath) {
        this.mediaBasePath = mediaBasePath;
    }

    public String getMediaBasePath() {
        return mediaBasePath;
    }

    public void setLocale(Locale locale) {
        this.locale = locale;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public String getResourcePath() {
        return this.resourcePath;
    }

    /**
     * Loads the bundle for resourcePath and locale on every call; a missing key throws
     * MissingResourceException.
     */
    protected String getBundleString(String key) {
        return ResourceBundle.getBundle(resourcePath, locale).getString(key);
    }
}
