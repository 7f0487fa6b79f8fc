package mpi.annex.view;

import javax.servlet.ServletOutputStream;

/**
 * Creates an IFrame object
 *
 *
 */
public class IFrame {
	private String width;
	private String height;
	private String url;
	private String frameborder;
	private String id;
	private String name;
	private String cssClass;

	/**
	 * Construct an empty frame.
	 */
	public IFrame(String id) {
		this.width = "100%";
		this.height = "";
		this.url = null;
		this.frameborder = "0";
		this.id = id;
		this.name = id;
		this.cssClass = null;
	}

	/**
	 * Construct a frame that points to the specified url.
	 *
	 * @param url the URL for the frame
	 */
	public IFrame(String id, String url) {
		this.width = "100%";
		this.height = "";
		this.url = url;
		this.frameborder = "0";
		this.id = id;
		this.name = id;
		this.cssClass = null;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public void setHeight(int height) {
		this.height = "" + height;
	}

	public void setCssClass(String cssClass) {
		this.cssClass = cssClass;
	}

	/**
		* Produce the html code for this Frame
		*/
	public void output(ServletOutputStream out) {
		// <iframe id="myFrame" src="demo_iframe.htm"></iframe>
		try {
			out.print("<iframe id=\"" + this.id + "\" " + "name=\"" + this.name + "\"");

			if (this.cssClass != null) {
				out.print(" class=\"" + this.cssClass + "\"");
			}

			if (this.url != null) {
				out.print(" src=\"" + this.url + "\"");
			}

			if (this.height != "") {
				out.print(" height=\"" + this.height + "\"");
			}

			if (this.width != "") {
				out.print(" width=\"" + this.width + "\"");
			}

			out.print(" marginwidth=\"0\" marginheight=\"0\"");

			out.println(" frameborder=\"" + this.frameborder + "\">" + "table" + "</iframe>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
		* Produce the html code for this Frame preamble (no table content)
		*/
	public void output_preamble(ServletOutputStream out) {

		try {
			out.print("<iframe id=\"" + this.id + "\"");

			if (this.url != null) {
				out.print(" src=\"" + this.url + "\"");
			}

			if (this.height != "") {
				out.print(" height=\"" + this.height + "\"");
			}

			if (this.width != "") {
				out.print(" width=\"" + this.width + "\"");
			}

			out.print(" marginwidth=\"0\" marginheight=\"0\"");

			out.println(" frameborder=\"" + this.frameborder + "\">");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
		* Produce the html code for this Frame postamble
		*/
	public void output_postamble(ServletOutputStream out) {
		try {
			out.println("</iframe>");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
