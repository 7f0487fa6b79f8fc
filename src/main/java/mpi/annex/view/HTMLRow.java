package mpi.annex.view;

import java.io.OutputStream;

/**
 * Represents a row in an {@link mpi.annex.view.HTMLTable} object
 *
 */
public class HTMLRow {
	private int numElements;
	private Object[] elements;

	private String[] attributes;

	/**
	 * Constructs an empty row object
	 *
	 * @param numElements the number of elements (cells) in a row
	 */
	public HTMLRow(int numElements) {
		this.numElements = numElements;
		elements = new Object[numElements];
		attributes = new String[numElements];
	}

	/**
	 * Constructs an empty row object using the provided class name to create
	 * a column specific css class name.
	 *
	 * @param numElements the number of elements (cells) in a row
	 */
	public HTMLRow(int numElements, String[] classNames) {
		this.numElements = numElements;
		elements = new Object[numElements];
		attributes = new String[numElements];

		for (int i = 0; i < numElements; i++) {
			attributes[i] = "class=\"" + classNames[i] + "\"";
		}
	}

	/**
	 * Get an object at column
	 *
	 * @param col the 0-based column index of an element
	 * @return the object at column index
	 */
	public Object elementAt(int col) {
		return elements[col];
	}

	/**
	 * Set the object at column. The object should be
	 * a String or an HTMLTable.
	 */
	public void setElementAt(int col, Object o) {
		elements[col] = o;
	}

	public void setAttributeAt(int col, String attribute) {
		attributes[col] = attribute;
	}

	public void addAttributeAt(int col, String attribute) {
		attributes[col] = attributes[col] == null ? attribute : attributes[col] + " " + attribute;
	}

	public String getAttributeAt(int col) {
		return attributes[col];
	}


	public void output(OutputStream out) {
		try {
			HTML.prt(out, "<tr>");

			for (int i = 0; i < numElements; i++) {
				HTML.prt(out, "<td");
				if (attributes[i] != null)
					HTML.prt(out, " " + attributes[i]);
				HTML.prt(out, ">");				
				if (elementAt(i) instanceof HTMLTable)
					((HTMLTable) elementAt(i)).output(out);
				else if (elementAt(i) == null) {
					HTML.prt(out, "&nbsp;");
				} else {
					HTML.prt(out, (String) elementAt(i));
				}
				HTML.prt(out, "</td>");
			}

			HTML.prt(out, "</tr>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String toString() {
		StringBuffer b = new StringBuffer();

		b.append("<tr>");

		for (int i = 0; i < numElements; i++) {
			b.append("<td");
			if (attributes[i] != null)
				b.append(" " + attributes[i]);
			b.append(">");	
			if (!(elementAt(i) instanceof HTMLTable)) {
				if (elementAt(i) == null) {
					b.append("&nbsp;");
				}
				else {
					b.append((String) elementAt(i));
				}
			}
			b.append("</td>");
		}

		b.append("</tr>");

		return b.toString();
	}
}
