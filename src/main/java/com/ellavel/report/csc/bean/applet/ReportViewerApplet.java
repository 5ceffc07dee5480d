/*
 * Applet that loads a serialized filled report from a URI relative to its code base and shows it
 * in a viewer panel. It also hands the viewer the page parameters for printing, saving, mode and
 * locale. Load failures appear as a stack trace in a message dialog.
 */
package com.ellavel.report.csc.bean.applet;

import java.awt.BorderLayout;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.CodeSource;
import java.security.PermissionCollection;
import java.security.Policy;
import java.security.cert.Certificate;

import javax.swing.JApplet;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

public class ReportViewerApplet extends JApplet {
  private JasperPrint jasperPrint;

  //Components declaration
  private JPanel pnlMain;

  private void initFields() {
    jasperPrint = null;
  }

  //Constructor
  public ReportViewerApplet() {
    initFields();
    // Runs in the constructor, before the browser calls init, so pnlMain already exists when init
    // adds the viewer.
    initComponents();
  }

  public void init() {
    String url = getParameter("JASPER_PRINT_SERVLET_URI");
    String printingCountPageUrl = getParameter("PRINTING_COUNT_PAGE_URL");
    String backFromSilentPrintUrl = getParameter("SILENT_PRINT_BACK_URL");
    String mode = getParameter("REPORT_MODE");
    String mediaBasePath = getParameter("REPORT_MEDIA_BASE_PATH");
    String resourcePath = getParameter("REPORT_RESOURCE_PATH");
    String localeString = getParameter("REPORT_LOCALE");
    // equals is called on the raw parameter, so all three SHOW flags must be present or init
    // throws; only the exact text true turns a button on.
    boolean showPrintButton = getParameter("SHOW_PRINT_BUTTON").equals("true");
    boolean showSwapToPdfButton = getParameter("SHOW_SWAP_TO_PDF_BUTTON").equals("true");
    boolean showSaveButton = getParameter("SHOW_SAVE_BUTTON").equals("true");

    if (url != null) {
      // Parsed outside the try, so a missing or non-numeric count is not shown in the error
      // dialog.
      int availablePrintingCount = Integer.parseInt(getParameter("INIT_AVAILABLE_PRINTING_COUNT").toString());
      try {
        setPolicyPermissions();
        jasperPrint = (JasperPrint) JRLoader.loadObject(new URL(getCodeBase(), url));
        if (jasperPrint != null) {
          BJRViewer viewer = new BJRViewer(this, jasperPrint, localeString, resourcePath, mediaBasePath, availablePrintingCount, printingCountPageUrl,
                                           backFromSilentPrintUrl, mode, url, showPrintButton, showSwapToPdfButton, showSaveButton);
          pnlMain.add(viewer, BorderLayout.CENTER);
        }
      } catch (Exception e) {
        StringWriter swriter = new StringWriter();
        PrintWriter pwriter = new PrintWriter(swriter);
        e.printStackTrace(pwriter);
        JOptionPane.showMessageDialog(this, swriter.toString());
      }
    } else {
      JOptionPane.showMessageDialog(this, "Source URL not specified");
    }
  }

  //Initialize the components
  private void initComponents() {
    pnlMain = new JPanel();

    pnlMain.setLayout(new BorderLayout());

    getContentPane().add(pnlMain, BorderLayout.CENTER);
  }

  // Adds access to sun.awt.windows to the permissions of the code source
  private void setPolicyPermissions() throws MalformedURLException {

    // Builds a code source from CODE_SOURCE_URL with no certificates and adds the permission to
    // what the current policy returns for it; a null or malformed URL throws
    // MalformedURLException, which init shows in its dialog.
    Policy policy = Policy.getPolicy();

    PermissionCollection permissions = policy.getPermissions(
      new CodeSource(new URL(
        getParameter("CODE_SOURCE_URL")
      ), new Certificate[0]));
    RuntimePermission accessClassPermission =
            new RuntimePermission("accessClassInPackage.sun.awt.windows");
    permissions.add(accessClassPermission);
  }
}
