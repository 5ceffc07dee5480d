/*
 * Stand-in for the web browser that hosts the applet; not shipped (no applet host runs on this JDK).
 * It opens a page, takes its <applet> tag's class and <param>s, runs the applet in a window and,
 * for showDocument, fetches the URL and prints it with the answer's status and content type.
 */
package stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class AppletBrowser implements AppletStub, AppletContext {

	private static final Pattern APPLET = Pattern.compile("<applet\\s[^>]*code=\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern PARAM = Pattern.compile("<param\\s+name=\"([^\"]*)\"\\s+value=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final URL page;
	private final String code;
	private final Map<String, String> params = new HashMap<String, String>();
	private final List<String> shownDocuments = new ArrayList<String>();
	private Applet applet;

	public AppletBrowser(URL page) throws IOException {
		this.page = page;
		String html;
		try (InputStream in = page.openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Matcher applet = APPLET.matcher(html);
		if (!applet.find()) {
			throw new IOException("No applet in " + page);
		}
		code = applet.group(1).replaceFirst("\\.class$", "");
		for (Matcher param = PARAM.matcher(html); param.find();) {
			params.put(param.group(1), param.group(2).replace("&lt;", "<").replace("&quot;", "\"").replace("&amp;", "&"));
		}
	}

	// creates the applet of the page, then calls its init() and start()
	public Applet open() throws ReflectiveOperationException {
		applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		applet.setStub(this);
		applet.init();
		applet.start();
		return applet;
	}

	// the URL and target of each showDocument, with what the server answered
	public List<String> getShownDocuments() {
		return shownDocuments;
	}

	/**
	 * True already while init() runs, because open sets the applet before calling init(); the
	 * Applet contract marks an applet active only just before start().
	 */
	public boolean isActive() {
		return applet != null;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		try {
			return new URL(page, ".");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		String shown = url + " " + target;
		try {
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			shown += " " + connection.getResponseCode() + " " + connection.getContentType();
			connection.disconnect();
		} catch (IOException e) {
			shown += " " + e;
		}
		shownDocuments.add(shown);
		System.out.println("showDocument " + shown);
	}

	public void showStatus(String status) {
		System.out.println(status);
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	/**
	 * Gives null, where a browser loads the image from the URL.
	 */
	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	/**
	 * The stream is dropped and getStream gives null, whereas an applet context keeps streams by
	 * key and returns them.
	 */
	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator<String> getStreamKeys() {
		return Collections.<String>emptyList().iterator();
	}

	// AppletBrowser PAGE_URL
	public static void main(String[] args) throws Exception {
		AppletBrowser browser = new AppletBrowser(new URL(args[0]));
		JFrame frame = new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(browser.open());
		frame.setSize(1000, 720);
		frame.setVisible(true);
	}
}
