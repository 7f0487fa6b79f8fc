package mpi.annex.view;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Represents an HTML image map object.
 * It is a collection of {@link IMArea} objects, each
 * having shaped areas within a figure.
 *
 *
 */
public class HTMLImageMap {
	private String name;
	private Vector areas;

	/**
	 * Constructs an empty image map object.
	 *
	 * @param name the name of the image map
	 */
	public HTMLImageMap(String name) {
		this.name = name;
		this.areas = new Vector();
	}

	/**
	 * Add a new area to the image map.
	 *
	 * @param area the area to be added
	 */
	public void addArea(IMArea area) {
		areas.addElement(area);
	}

	/** Return the name of the image map */
	public String getName() {
		return name;
	}

	/** Return the areas in this image map */
	public Vector getAreas() {
		return areas;
	}

	/** Output the reference to image map
	 *
	 * @return the usemap attribute string
	 */
	public String ref() {
		return " usemap=\"#" + name + "\"";
	}

	public void output(OutputStream out) {
		try {
			HTML.prtln(out, "<map name=\"" + name + "\" >");

			for (int i = 0; i < areas.size(); i++)
				((IMArea) areas.elementAt(i)).output(out);

			HTML.prtln(out, "</map>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
