/*
 * Models one HTML image-map area: a shape, a list of integer coordinates and optional link and
 * script attributes, written out as an area tag. Coordinates are added one by one and joined with
 * commas, both in getCoordinates and in output.
 */
package mpi.annex.view;

import java.io.OutputStream;
import java.util.Vector;

/**
 * Wrapper class for image map area tag.
 *
 */
public class IMArea {
  private String href;
  private String shape;
  private String onclick;
  private String onmousedown;
  private Vector coords;
  private String hCode;

  public IMArea(String shape) {
    this.shape = shape;
    coords = new Vector();
    href = "";
    onclick = "";
    onmousedown = "";
    hCode = "";

  }

  public void setHref(String href) {
    this.href = href;
  }
  public void setOnClick(String onclick) {
    this.onclick = onclick;
  }
  public void setOnmousedown(String onmousedown) {
    this.onmousedown = onmousedown;
  }
  public void setHCode(String hCode) {
    this.hCode = hCode;
  }
  public String getHCode() {
    return hCode;
  }
  public void addCoordinate(int c) {
    coords.addElement(new Integer(c));
  }
  /**
   * Joins the stored coordinates with commas, so adding 10, 20 and 30 gives "10,20,30"; with no
   * coordinates, elementAt(0) throws ArrayIndexOutOfBoundsException.
   */
  public String getCoordinates() {
    int i = 0;
    String ret = "";
    while (i<coords.size()-1) {
      ret += coords.elementAt(i++).toString()+",";
    }
    ret += coords.elementAt(i).toString();
    return ret;
  }
  /**
   * Any exception while writing, including one from an empty coordinate list after part of the tag
   * is written, is caught and only printed.
   */
  public void output(OutputStream os) {
    try {
      int i = 0;
      HTML.prtln(os, "<area href=\""+href+"\"");
      if (onclick != "") {
        HTML.prtln(os, " onClick=\""+onclick+";return false\"");
      }
      if (onmousedown != "") {
        HTML.prtln(os, " onmousedown=\""+onmousedown+";return false\"");
      }
      HTML.prt(os, " shape=\""+shape+"\"");
      HTML.prt(os, " coords=\"");
      while (i<coords.size()-1) {
        HTML.prt(os, coords.elementAt(i++).toString()+",");
      }
      HTML.prt(os, coords.elementAt(i).toString());
      HTML.prtln(os, "\">");
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
