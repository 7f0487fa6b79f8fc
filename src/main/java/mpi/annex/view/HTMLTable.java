/*
 * Builds an HTML table as a list of HTMLRow objects sharing one column count and writes it as
 * markup. Column CSS classes are copied into each row when newRow creates it, and header text,
 * once set, enables a thead and a matching tfoot. output writes the whole table in one call, while
 * output_preamble, output_header and output_postamble write parts separately for callers that emit
 * rows themselves. toFile wraps the table in a page that links tblstyle.css and tblcommon.js.
 */
package mpi.annex.view;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Represents an HTML table object.
 * It is a collection of {@link HTMLRow} objects, each
 * having the same number of elements (cells).
 *
 */
public class HTMLTable {
	private int numColumns;
	private int numRows;
	private Vector rows;
	private String[] columnClasses;
	private String[] columnHeaders;
	private String[] columnHClasses;
	/**
	 * Set by any setColumnHeader call and never cleared; then every column gets a header cell,
	 * unset ones showing &nbsp;.
	 */
	private boolean hasHeaders;
	private String tableClass;
	private String attributes;
	private String id;

	/**
	 * Constructs an empty table object.
	 *
	 * @param numColumns number of columns
	 */
	public HTMLTable(int numColumns) {
		this.numColumns = numColumns;
		this.numRows = 0;
		this.rows = new Vector(10);
		this.columnClasses = new String[numColumns];
		this.columnHeaders = new String[numColumns];
		this.columnHClasses = new String[numColumns];

		// Column i defaults to class "column"+i, e.g. column 2 gets "column2" for both cells and
		// headers.
		for (int i = 0; i < numColumns; i++) {
			this.columnClasses[i] = "column" + i;
			this.columnHeaders[i] = "&nbsp;";
			this.columnHClasses[i] = "column" + i;
		}

		this.hasHeaders = false;
		this.tableClass = "";
		this.attributes = "";
		this.id = "";
	}

	public void setTableClass(String className) {
		this.tableClass = className;
	}

	/**
	 * Rows copy class names when they are built, so this affects only rows created afterwards by
	 * newRow.
	 */
	public void setColumnClass(int i, String className) {
		this.columnClasses[i] = className;
		this.columnHClasses[i] = className;
	}

	public void setColumnHeader(int i, String header) {
		this.columnHeaders[i] = header;
		this.hasHeaders = true;
	}

	/**
	 * Add a new row to this table
	 *
	 * @param row the new row to add
	 */
	public void addRow(HTMLRow row) {
		// numRows always equals rows.size(), so the insert index is the end.
		rows.add(numRows, row); // append after the last row
		numRows++;
	}

	/**
	 * Creates a new row for this table
	 *
	 * @return the new row
	 */
	public HTMLRow newRow() {
		// The row is already in the table when returned; the caller fills its cells afterwards.
		HTMLRow row = new HTMLRow(numColumns, columnClasses);
		addRow(row);
		return row;
	}

	public void addAttribute(String attribute) {
		// Each attribute is followed by a space, e.g. two calls with border="1" give border="1"
		// border="1" followed by a space.
		attributes = attributes + attribute + " ";
	}

	public void setID(String tableId) {
		// Stores the complete id attribute text; a later call replaces it.
		id = "id=\"" + tableId + "\"";
	}

	/**
	 * Writes only the opening table tag, with no thead, tfoot or tbody.
	 */
	public void output_preamble(OutputStream out) {
		try {
			HTML.prt(out, "<table class=\"" + tableClass + "\" ");

			if (id.length() > 0)
				HTML.prt(out, id + " ");

			if (attributes.length() > 0)
				HTML.prt(out, attributes);

			HTML.prt(out, ">");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void output_postamble(OutputStream out) {
		try {
			HTML.prtln(out, "</table>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void output_header(OutputStream out) {
		try {
			if (hasHeaders) {
				HTML.prt(out, "<thead>");

				HTML.prt(out, "<tr>");

				for (int i = 0; i < numColumns; i++) {
					HTML.prt(out, "<th class=\"" + columnHClasses[i] + "\">");
					HTML.prt(out, columnHeaders[i]);
					HTML.prt(out, "</th>");
				}

				HTML.prtln(out, "</tr></thead>");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void output(OutputStream out) {
		try {
			HTML.prt(out, "<table class=\"" + tableClass + "\" ");

			if (id.length() > 0)
				HTML.prt(out, id + " ");

			if (attributes.length() > 0)
				HTML.prt(out, attributes);

			HTML.prt(out, ">");

			if (hasHeaders) {
				HTML.prt(out, "<thead>");

				HTML.prt(out, "<tr>");

				for (int i = 0; i < numColumns; i++) {
					HTML.prt(out, "<th class=\"" + columnHClasses[i] + "\">");
					HTML.prt(out, columnHeaders[i]);
					HTML.prt(out, "</th>");
				}

				HTML.prtln(out, "</tr></thead>");
			}

			// The footer repeats the header cells exactly.
			if (hasHeaders) {
				HTML.prt(out, "<tfoot>");

				HTML.prt(out, "<tr>");

				for (int i = 0; i < numColumns; i++) {
					HTML.prt(out, "<th class=\"" + columnHClasses[i] + "\">");
					HTML.prt(out, columnHeaders[i]);
					HTML.prt(out, "</th>");
				}

				HTML.prtln(out, "</tr></tfoot>");
			}

			HTML.prtln(out, "<tbody>");

			// Each row is followed by a line break so the markup has one row per line.
			for (int i = 0; i < numRows; i++) {
				((HTMLRow) rows.elementAt(i)).output(out);
				HTML.prtln(out, "");
			}

			HTML.prtln(out, "</tbody>");
			HTML.prtln(out, "</table>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public File toFile(String f) {
		try {
			File fout = new File(f);

			FileOutputStream out = new FileOutputStream(fout);

			HTML.prt(out, "<html><head>" +
						  "<link rel=\"stylesheet\" type=\"text/css\" ");
			HTML.prt(out, "href=\"tblstyle.css\">" +
                      "<script src=\"tblcommon.js\">");
			HTML.prtln(out, "</script>" +
						  "</head><body>");

			// output catches its own exceptions, so a failure while writing the table still
			// returns the file.
			output(out);

			HTML.prtln(out, "</body>");
			out.close();

			return fout;
		} catch (Exception e) {
			e.printStackTrace();

			return null;
		}
	}
}
