/*
 * Builds an HTML select element and writes it to a servlet output stream. Options are kept in
 * insertion order. An option is marked selected when it matches the chosen index or the chosen
 * text, and a non-empty onChange handler also adds the mouse-down and mouse-up handlers.
 */
package mpi.annex.view;

import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletOutputStream;

/**
 * The DDList class implements a simple drop down list for use in the AnnexViewer
 * Timeline Bar.
 */

public class DDList {
    private String name;
    private Vector elements;
    private int selected;
    private String selectedString;
    private String onChange; // javascript event to execute when
    // list selection changes.

    public DDList(String n) {
        name = n;
        elements = new Vector();
        // -1 preselects no option by index, and the empty selectedString matches only an empty
        // option.
        selected = -1;
        selectedString = "";
        onChange = "";
    }

    public void setName(String s) {
        name = s;
    }

    public void addChoice(String s) {
        elements.addElement(s);
    }

    public void setSelected(int s) {
        selected = s;
    }

    public void setSelectedString(String s) {
        selectedString = s;
    }

    public void setOnChange(String s) {
        onChange = s;
    }

    public String getElement(int n) {
        // An index past the end returns an empty string, while a negative index makes elementAt
        // throw.
        if (n >= elements.size()) {
            return "";
        } else {
            return (String) elements.elementAt(n);
        }
    }

    public void output(ServletOutputStream outs)
            throws IOException {
        outs.print("<select ");
        // The mouse handlers are written only together with an onChange handler.
        if (!onChange.equals("")) {
            outs.print("onChange=\"" + onChange + "\" ");
            outs.print("onmousedown=\"DDLMouseIn()\" ");
            outs.print("onmouseup=\"DDLMouseOut()\" ");
        }
        outs.println("name=\"" + name + "\" id=\"" + name + "\" size=\"1\">");
        for (int i = 0; i < elements.size(); i++) {
            outs.print("<option ");
            // Index and text are checked separately, so one option can get "selected" from both,
            // and one list can mark two options.
            if (i == selected) {
                outs.println("selected ");
            }
            if (((String) elements.elementAt(i)).equals(selectedString)) {
                outs.println("selected ");
            }
            outs.println("value=\"" + elements.elementAt(i) + "\">");
            outs.println(elements.elementAt(i) + "</option>");
        }
        outs.println("</select>");
    }
}
