/*
 * Stand-in for the browser's applet plugin, which browsers no longer have: loads a page,
 * reads its applet tag and parameters, and runs the applet in a window. The document base is
 * the page's URL, the code base its folder; the applet's classes come from the class path.
 * showDocument prints the URL it is given.
 */
package mpi.applethost;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;

public class AppletHost implements AppletStub, AppletContext {

	private URL page;
	private HashMap params = new HashMap();
	private Applet applet;

	/**
	 * Loads the page and creates its applet with this host as stub; init is not called yet.
	 */
	public AppletHost(URL page) throws Exception {
		this.page = page;
		InputStream in = page.openStream();
		String html = new String(in.readAllBytes(), "UTF-8");
		in.close();
		Matcher tag = Pattern.compile("<applet[^>]*\\scode=\"([^\"]+)\"").matcher(html);
		if (!tag.find()) {
			throw new IllegalArgumentException("no applet in " + page);
		}
		Matcher param = Pattern.compile("<param name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
		while (param.find()) {
			params.put(param.group(1), param.group(2));
		}
		applet = (Applet) Class.forName(tag.group(1)).getDeclaredConstructor().newInstance();
		applet.setStub(this);
	}

	public Applet getApplet() {
		return applet;
	}

	/**
	 * Runs the applet of a page in a window: java mpi.applethost.AppletHost URL
	 */
	public static void main(String[] args) throws Exception {
		AppletHost host = new AppletHost(new URL(args[0]));
		JFrame frame = new JFrame(args[0]);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(host.applet);
		frame.setSize(1000, 750);
		frame.setVisible(true);
		host.applet.init();
		host.applet.start();
		frame.validate();
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return page;
	}

	public URL getCodeBase() {
		try {
			return new URL(page, ".");
		} catch (Exception e) {
			return page;
		}
	}

	public String getParameter(String name) {
		return (String) params.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return null;
	}

	public Image getImage(URL url) {
		return null;
	}

	public Applet getApplet(String name) {
		return null;
	}

	public Enumeration getApplets() {
		return Collections.enumeration(Collections.singletonList(applet));
	}

	public void showDocument(URL url) {
		System.out.println("showDocument: " + url);
	}

	public void showDocument(URL url, String target) {
		showDocument(url);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
	}

	public InputStream getStream(String key) {
		return null;
	}

	public Iterator getStreamKeys() {
		return Collections.emptyIterator();
	}
}
