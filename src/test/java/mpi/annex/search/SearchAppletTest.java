/*
 * Runs the search applet inside AppletHost, loaded from the web application's search page for
 * MPI1, and clicks through it as a user would. This needs a display. The @BeforeClass step ingests
 * the sample corpus, starts the web application and builds a visible frame on the Swing event
 * thread, then calls init. The static applet and frame are shared by both tests. Helpers walk the
 * component tree to find tabs, fields, buttons and tables by type. find clicks the Find button,
 * and results or an explicit loop then polls a table, because hits arrive after the click returns.
 */
package mpi.annex.search;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import mpi.applethost.AppletHost;
import mpi.annex.view.WebApp;
import mpi.annex.view.WebApp.Client;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search applet in the applet host, against the web application; needs a display.
 */
public class SearchAppletTest {

	/**
	 * Shared by all tests; set once in start.
	 */
	static SearchApplet applet;
	static JFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		SearchCorpusDBTest.ingestSampleCorpus();
		WebApp.start();
		// The page URL passes the node id the applet reads as its search domain.
		final AppletHost host = new AppletHost(new URL(WebApp.base + "search.jsp?nodeid=MPI1"));
		applet = (SearchApplet) host.getApplet();
		// Building the frame and calling init happen on the event thread, and invokeAndWait blocks
		// until the applet is laid out.
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			frame.add(applet);
			frame.setSize(1000, 750);
			frame.setVisible(true);
			applet.init();
			frame.validate();
		});
	}

	/** The components of a type below a container, in the order they were added. */
	static ArrayList all(Container parent, Class type) {
		ArrayList found = new ArrayList();
		for (Component c : parent.getComponents()) {
			if (type.isInstance(c)) {
				found.add(c);
			}
			if (c instanceof Container) {
				found.addAll(all((Container) c, type));
			}
		}
		return found;
	}

	static Container tab(Class type) {
		// The first component of that class, which the caller casts to a container and uses as the
		// tab.
		return (Container) all(applet.getContentPane(), type).get(0);
	}

	static void find(Container panel) throws Exception {
		// Every button labelled Find under the panel is clicked on the event thread.
		for (Object b : all(panel, AbstractButton.class)) {
			if ("Find".equals(((AbstractButton) b).getText())) {
				SwingUtilities.invokeAndWait(() -> ((AbstractButton) b).doClick());
			}
		}
	}

	/** Waits for the result table of a tab to fill. */
	static JTable results(Container panel, int index) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 s, while the table is empty, then returns it
		// even if it is still empty so the caller's assertion reports the count.
		JTable table = (JTable) all(panel, JTable.class).get(index);
		for (int i = 0; i < 100 && table.getRowCount() == 0; i++) {
			Thread.sleep(100);
		}
		return table;
	}

	static void select(JComboBox box, String item) {
		// For a non-editable combo box, Swing ignores an item that is not in its list, so the
		// assertion catches a wrong label.
		box.setSelectedItem(item);
		assertEquals(item, box.getSelectedItem());
	}

	@Test
	public void substringTabShowsHitsFrequenciesAndTheViewer() throws Exception {
		Container simple = tab(SimpleSearchPanel.class);
		JTextField field = (JTextField) all(simple, JTextField.class).get(0);
		find(simple);
		// Searching with an empty field puts the error text into the field instead of running a
		// query.
		assertEquals(Constants.EMPTY_STRING_ERROR, field.getText());

		field.setText("house");
		find(simple);
		JTable hits = results(simple, 0);
		assertEquals(7, hits.getRowCount());
		int row = 0;
		// Rows are not in a fixed order, so the row is found by its annotation column. The columns
		// used here are 0 for the text before, 1 for the annotation, 2 for the text after and 4
		// for the file name.
		while (!"a big house".equals(hits.getValueAt(row, 1))) {
			row++;
		}
		assertEquals("the small house", hits.getValueAt(row, 0));
		assertEquals("house and garden", hits.getValueAt(row, 2));
		assertEquals("s1.eaf", hits.getValueAt(row, 4));
		JTable frequencies = results(simple, 1);
		assertEquals(3, frequencies.getValueAt(0, 0));
		assertEquals("house", frequencies.getValueAt(0, 1));

		// The host prints the URL it would open, after "showDocument:", so stdout is captured
		// around the double click, whose click count is 2.
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		hits.setRowSelectionInterval(row, row);
		hits.dispatchEvent(new MouseEvent(hits, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
		System.setOut(old);
		// The greedy leading .* keeps the last URL printed.
		String shown = out.toString().replaceAll("(?s).*showDocument: (\\S+).*", "$1");
		assertTrue(shown, shown.endsWith("/annex/runLoader?nodeid=MPI3&time=400&duration=300&tier=Anna&viewType=timeline"));
		// The viewer URL is fetched with a fresh client, and it must carry the view type and tier
		// from the hit.
		String viewer = new Client(null).get(shown);
		assertTrue(viewer.contains("var grfxType = \"timeline\";"));
		assertTrue(viewer.contains("var tiername = \"Anna\";"));
	}

	@Test
	public void layerTabsUseTheTiersOfTheDomainAndKeepAHistory() throws Exception {
		Container single = tab(SingleLayerSearchPanel.class);
		JComboBox tiers = null;
		for (Object box : all(single, JComboBox.class)) {
			// A tier box is recognised by its first item, and the last match wins.
			if (((JComboBox) box).getItemAt(0).equals(Constants.ALL_TIERS_LABEL)) {
				tiers = (JComboBox) box;
			}
		}
		select(tiers, " Tier Name: Anna-words");
		((JTextField) all(single, JTextField.class).get(0)).setText("house");
		find(single);
		assertEquals(1, results(single, 0).getRowCount());
		SearchHistoryPanel history = (SearchHistoryPanel) all(single, SearchHistoryPanel.class).get(0);
		// The pattern just searched must appear in this tab's history.
		assertTrue(history.getHistory().contains("house"));

		Container multiple = tab(MultipleLayerSearchPanel.class);
		ArrayList layerTiers = new ArrayList();
		for (Object box : all(multiple, JComboBox.class)) {
			if (((JComboBox) box).getItemAt(0).equals(Constants.ALL_TIERS_LABEL)) {
				layerTiers.add(box);
			}
		}
		// The multiple-layer tab has three tier boxes, one per layer.
		assertEquals(3, layerTiers.size());
		select((JComboBox) layerTiers.get(0), " Tier Name: Anna");
		ArrayList patterns = all(multiple, JTextField.class);
		JTextField first = (JTextField) patterns.get(0);
		first.setText("house");
		((JTextField) patterns.get(1)).setText("garden");
		// the relation below the first pattern, set through its popup menu as a user does
		JLabel relation = (JLabel) first.getParent().getComponent(1);
		((JTabbedPane) applet.getContentPane()).setSelectedComponent(multiple);
		// each relation with the hits the servlet gives for its constraint
		String[] names = {"Overlap", "Within", "Surrounding"};
		// The expected row counts, in the same order as names.
		int[] counts = {3, 0, 2};
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			// A right-button press is sent straight to the label's first mouse listener, which
			// opens the relation popup in the frame's layered pane.
			SwingUtilities.invokeAndWait(() -> relation.getMouseListeners()[0].mousePressed(new MouseEvent(relation,
					MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
			for (Object item : all(frame.getLayeredPane(), JMenuItem.class)) {
				if (name.equals(((JMenuItem) item).getText())) {
					SwingUtilities.invokeAndWait(() -> ((JMenuItem) item).doClick());
				}
			}
			assertEquals(" " + name + " ", relation.getText());
			JTable table = (JTable) all(multiple, JTable.class).get(0);
			find(multiple);
			// Waits for the expected count rather than for any rows, because the table may still
			// show the previous relation's result.
			for (int j = 0; j < 100 && table.getRowCount() != counts[i]; j++) {
				Thread.sleep(100);
			}
			assertEquals(name, counts[i], table.getRowCount());
		}
	}
}
