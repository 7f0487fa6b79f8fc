/*
 * Displays a running query for the mediator under one query id: a background poller reads the
 * search statistics at a fixed interval and shows them in the label until progress reaches 100. It
 * then fetches the capped hits and frequency items and adds them to two tables on the event
 * thread. The lists hits and frequencies hold the objects behind the table rows in the same order,
 * so a double click can pass the row's object to the mediator's viewer. Calling startUpdating
 * again starts a new poller, and the older one stops without showing its results.
 */
package mpi.annex.search;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

import mpi.annex.oldsearch.SearchStatistics;

/**
 * Shows the progress and the results of a query: the counts, the hits in their context and
 * the frequency list of the distinct hits. A double click shows the chosen hit or frequency
 * item in the viewer.
 */
public class SearchResultPanel extends JPanel implements Runnable {

  private SearchMediator mediator;
  private String queryId;
  private JLabel statisticsLabel;
  private DefaultTableModel hitModel;
  private DefaultTableModel frequencyModel;
  /**
   * Hits in the order of the hit table's rows; a row index is used directly as a list index, so
   * run adds each row and its hit together.
   */
  private List hits = new ArrayList();
  private List frequencies = new ArrayList();
  /**
   * The current poller; a poller thread that finds another thread stored here leaves its loop and
   * returns without fetching results.
   */
  private Thread poller;

  public SearchResultPanel(SearchMediator mediator, String queryId) {
    this.mediator = mediator;
    this.queryId = queryId;
    // Registers with the mediator under the same query id that every later mediator call uses.
    mediator.addResultPanel(queryId, this);
    setLayout(new BorderLayout());
    setBackground(mediator.getBackgroundColor());

    statisticsLabel = new JLabel(" ");
    statisticsLabel.setFont(Constants.smallBoldFont);
    add(statisticsLabel, BorderLayout.NORTH);

    hitModel = new DefaultTableModel(new Object[] {"Left context", "Hit", "Right context", "Tier", "Transcription"}, 0);
    JTable hitTable = table(hitModel, hits);
    DefaultTableCellRenderer right = new DefaultTableCellRenderer();
    right.setHorizontalAlignment(SwingConstants.RIGHT);
    // The left context is right-aligned so that its end, the annotation nearest the hit, stays
    // next to the Hit column when the cell text is cut.
    hitTable.getColumnModel().getColumn(0).setCellRenderer(right);
    frequencyModel = new DefaultTableModel(new Object[] {"Hits", "Distinct hit"}, 0);
    JTable frequencyTable = table(frequencyModel, frequencies);
    frequencyTable.getColumnModel().getColumn(0).setMaxWidth(60);

    JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(hitTable), new JScrollPane(frequencyTable));
    // The hit table takes 70% of any extra height and the frequency table 30%.
    split.setResizeWeight(0.7);
    add(split, BorderLayout.CENTER);
  }

  /**
   * A read-only table whose rows stand for the items of the list; a double click shows the
   * item of the row in the viewer.
   */
  private JTable table(DefaultTableModel model, final List items) {
    final JTable table = new JTable(model) {
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    };
    table.setFont(Constants.contextFont);
    table.addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        // With no selected row the index is -1 and nothing is shown.
        int row = table.getSelectedRow();
        if (e.getClickCount() == 2 && row >= 0) {
          mediator.showInViewer(items.get(row), queryId);
        }
      }
    });
    return table;
  }

  /**
   * Follows the query that was just started until it is done, then shows its results. The
   * statistics are polled off the event thread.
   */
  public void startUpdating() {
    // Emptying both lists and both models together keeps row indices and list indices matched for
    // the new query.
    hits.clear();
    frequencies.clear();
    hitModel.setRowCount(0);
    frequencyModel.setRowCount(0);
    // Replacing the field is what tells an older poller, still sleeping, that it is stale and must
    // quit.
    poller = new Thread(this);
    poller.start();
  }

  public void run() {
    Thread self = Thread.currentThread();
    SearchStatistics stats;
    do {
      try {
        Thread.sleep(Constants.POLLING_INTERVAL);
      } catch (InterruptedException e) {
        // An interrupt during the sleep ends the poller at once, with no results shown.
        return;
      }
      stats = mediator.getSearchStatistics(queryId);
      showStatistics(stats, "searching");
    } while (stats.progress < 100 && poller == self);
    if (poller != self) {
      return;
    }
    // Hits and frequency items are fetched on the poller thread, so these calls do not block the
    // event thread; the count is capped, and with nHits 3 only 3 hits are asked for however large
    // the cap is.
    final List newHits = new ArrayList(mediator.getHits(0,
        Math.min(stats.nHits, Constants.MAX_HITS_TO_BE_VIEWED_OR_SAVED), Constants.MAX_HIT_CONTEXT_SIZE, queryId));
    final List newFrequencies = mediator.getFrequencyInfo(0, Math.min(stats.nFrequencyInfoItems,
        Constants.MAX_FREQUENCY_ITEMS), queryId);
    showStatistics(stats, "done");
    // Rows and their objects are appended in one event-thread task, so a row and its object are
    // added in the same step.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        for (int i = 0; i < newHits.size(); i++) {
          SearchHit hit = (SearchHit) newHits.get(i);
          hits.add(hit);
          // Context annotations are joined with single spaces into one cell each.
          hitModel.addRow(new Object[] {String.join(" ", hit.leftContext), hit.annotation,
              String.join(" ", hit.rightContext), hit.tierName, hit.transcriptionName});
        }
        for (int i = 0; i < newFrequencies.size(); i++) {
          FrequencyInfo info = (FrequencyInfo) newFrequencies.get(i);
          frequencies.add(info);
          frequencyModel.addRow(new Object[] {Integer.valueOf(info.numberOfHits), info.annotation});
        }
      }
    });
  }

  private void showStatistics(SearchStatistics stats, String state) {
    // Built on the calling thread from the statistics as they are now, for example " 12 hits in 9
    // annotations, 500 annotations searched, 66% searching"; the cast drops the fraction, so a
    // progress of 66.7 shows as 66.
    final String text = " " + stats.nHits + " hits in " + stats.nAnnotationsWithHit + " annotations, "
        + stats.nAnnotationsSearched + " annotations searched, " + (int) stats.progress + "% " + state;
    // The label is changed on the event thread because this method is called from the poller.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        statisticsLabel.setText(text);
      }
    });
  }
}
