/*
 * Stand-in for the web application's server that embeds the report viewer applet; not shipped.
 * On 127.0.0.1 it serves the applet page, the sample report filled from a CSV file (as a serialized
 * JasperPrint, or as PDF), the back page, the printing count page and the silent print back page.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ellavel.report.csc.bean.applet.IAppletConstant;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRCsvDataSource;
import net.sf.jasperreports.engine.util.JRSaver;

/**
 * Compiles the report.jrxml resource found beside this class, binds an HTTP server to the loopback
 * address on the given port and starts it before the constructor returns. One handler dispatches
 * on the request path, answers 404 for unknown paths and 500 for any exception, and closes the
 * exchange in every case. The applet page puts its default parameters first, then lets query
 * values replace them by key while keeping their order. Each report request fills the report again
 * from the CSV file, and the action parameter picks the back page, a PDF export or the serialized
 * print. A printing count post stores available minus printed copies, floored at zero, in a
 * volatile field for other threads to read, and answers it as a serialized Integer.
 */
public class ReportServer {

	private final File csv;
	private final JasperReport report;
	private final HttpServer http;
	private volatile int lastPrintingCount = -1;

	public ReportServer(File csv, int port) throws IOException, JRException {
		this.csv = csv;
		report = JasperCompileManager.compileReport(ReportServer.class.getResourceAsStream("report.jrxml"));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public URL url(String path) throws IOException {
		return new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/" + path);
	}

	public int getLastPrintingCount() {
		return lastPrintingCount;
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
			if (path.equals("/")) {
				send(exchange, "text/html", appletPage(query).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/report")) {
				report(exchange, query.get(IAppletConstant.PARAM_KEY_ACTION));
			} else if (path.equals("/printingCount")) {
				printingCount(exchange);
			} else if (path.equals("/silentPrintBack")) {
				send(exchange, "text/html", page("Printed", "The report was sent to the printer."));
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	// the page that embeds the applet; its query overrides any parameter by name
	private String appletPage(Map<String, String> query) throws IOException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put(IAppletConstant.PARAM_KEY_JASPER_PRINT_SERVLET_URI, "report?name=sample");
		params.put(IAppletConstant.PARAM_KEY_PRINTING_COUNT_PAGE_URL, "printingCount");
		params.put(IAppletConstant.PARAM_KEY_SILENT_PRINT_BACK_URL, "silentPrintBack");
		params.put(IAppletConstant.PARAM_KEY_REPORT_MODE, "VIEW");
		params.put(IAppletConstant.PARAM_KEY_REPORT_MEDIA_BASE_PATH, "/com/ellavel/report/csc/bean/applet/media/");
		params.put(IAppletConstant.PARAM_KEY_REPORT_RESOURCE_PATH, "com.ellavel.report.csc.bean.applet.resources.viewer");
		params.put(IAppletConstant.PARAM_KEY_REPORT_LOCALE, "en");
		params.put(IAppletConstant.PARAM_KEY_INIT_AVAILABLE_PRINTING_COUNT, "3");
		params.put(IAppletConstant.PARAM_KEY_SHOW_SAVE_BUTTON, IAppletConstant.STRING_TRUE);
		params.put(IAppletConstant.PARAM_KEY_SHOW_PRINT_BUTTON, IAppletConstant.STRING_TRUE);
		params.put(IAppletConstant.PARAM_KEY_SHOW_SWAP_TO_PDF_BUTTON, IAppletConstant.STRING_TRUE);
		params.put(IAppletConstant.PARAM_KEY_CODE_SOURCE_URL, url("").toString());
		params.putAll(query);

		StringBuilder html = new StringBuilder("<html><body>\n<applet code=\"com.ellavel.report.csc.bean.applet.ReportViewerApplet\" width=\"900\" height=\"650\">\n");
		for (Map.Entry<String, String> param : params.entrySet()) {
			html.append("<param name=\"").append(escape(param.getKey())).append("\" value=\"").append(escape(param.getValue())).append("\">\n");
		}
		return html.append("</applet>\n</body></html>\n").toString();
	}

	private void report(HttpExchange exchange, String action) throws JRException, IOException {
		if (IAppletConstant.PARAM_VALUE_DO_BACK_NAVIGATION.equals(action)) {
			send(exchange, "text/html", page("Reports", "Back from the report viewer."));
			return;
		}
		JasperPrint jasperPrint = fill();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (IAppletConstant.PARAM_VALUE_SWAP_TO_PDF.equals(action)) {
			JasperExportManager.exportReportToPdfStream(jasperPrint, bytes);
			send(exchange, "application/pdf", bytes.toByteArray());
		} else {
			JRSaver.saveObject(jasperPrint, bytes);
			send(exchange, "application/x-java-serialized-object", bytes.toByteArray());
		}
	}

	private JasperPrint fill() throws JRException, IOException {
		JRCsvDataSource data = new JRCsvDataSource(csv);
		try {
			data.setUseFirstRowAsHeader(true);
			return JasperFillManager.fillReport(report, new HashMap(), data);
		} finally {
			data.close();
		}
	}

	// records the copies printed and answers the quota left
	private void printingCount(HttpExchange exchange) throws IOException {
		Map<String, String> form = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		int available = Integer.parseInt(form.get(IAppletConstant.PARAM_KEY_AVAILABLE_PRINTING_COUNT));
		int printed = Integer.parseInt(form.get(IAppletConstant.PARAM_KEY_PRINTED_COPIES));
		lastPrintingCount = Math.max(0, available - printed);
		System.out.println("printing count: " + available + " available, " + printed + " printed, " + lastPrintingCount + " left");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(Integer.valueOf(lastPrintingCount));
		out.close();
		send(exchange, "application/x-java-serialized-object", bytes.toByteArray());
	}

	private static byte[] page(String title, String text) {
		return ("<html><head><title>" + title + "</title></head><body><p>" + text + "</p></body></html>\n").getBytes(StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> decode(String form) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? IAppletConstant.STRING_BLANK : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}

	// ReportServer CSV_FILE [PORT]: the port may also come from the system property report.server.port
	public static void main(String[] args) throws IOException, JRException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : Integer.getInteger("report.server.port", 8765);
		ReportServer server = new ReportServer(new File(args[0]), port);
		System.out.println("Report server stand-in on " + server.url(""));
	}
}
