/*
 * Swing panel for a simple text search: a domain panel, a find button with a text field, and a
 * result panel, all tied to one query id that the mediator creates when the panel is built.
 * Pressing the button or Enter in the field builds a fixed-format query string around the typed
 * text, hands it to the mediator to run, and tells the result panel to start updating. Empty input
 * is refused with an error text placed in the field.
 */
package mpi.annex.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class SimpleSearchPanel extends JPanel implements SearchListener, ActionListener {
    private SearchMediator mediator;
    private String queryId; // the id of the query that receives any query statements and simple domain statements

    private SearchDomainPanel domainPanel;
    private SearchResultPanel resultPanel;
    private JButton findButton;
    private JTextField queryField;
    private boolean initialising;

  public SimpleSearchPanel(SearchMediator mediator) {
    JPanel mainPanel;

    this.mediator = mediator;
    initialising = true;
    // create 1 query object
    queryId = mediator.createQuery();

    // set background color
    Color bgColor = mediator.getBackgroundColor();
    setBackground(bgColor);

    setLayout(new BorderLayout());

      mainPanel = new JPanel();
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
      mainPanel.setBackground(bgColor);

      // domain
      domainPanel = new SearchDomainPanel(mediator, queryId, this);
      mainPanel.add(domainPanel);

      mainPanel.add(Box.createVerticalStrut(15));

      // query
      JPanel queryPanel = new JPanel();
      queryPanel.setBackground(bgColor);
      queryPanel.setLayout(new BoxLayout(queryPanel, BoxLayout.X_AXIS));
      queryPanel.add(Box.createHorizontalStrut(50));
      findButton = new JButton(Constants.FIND_BUTTON_LABEL);
      // The button background is set only when the OS name contains "MAC".
      if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
          findButton.setBackground(bgColor);
      }
      // Both the button and the field (on Enter) send events to actionPerformed, so either one
      // starts a search.
      findButton.addActionListener(this);
      queryPanel.add(findButton);
      queryPanel.add(Box.createHorizontalStrut(10));
      queryField = new JTextField("", 50);
      queryField.setFont(Constants.normalFont);
      queryField.addActionListener(this);
      queryField.requestFocus();
      queryPanel.add(queryField);
      queryPanel.add(Box.createHorizontalStrut(50));

      mainPanel.add(queryPanel);

      // add 5 points vertical strut under
      mainPanel.add(Box.createVerticalStrut(5));

      // add the mainPanel in the NORTH of this panel's BorderLayout
      add(mainPanel, BorderLayout.NORTH);

      // result panel
      resultPanel = new SearchResultPanel(mediator, queryId);

      add(resultPanel, BorderLayout.CENTER);
      queryField.requestFocus();
    }

  /**
   * Puts the cursor back in the query field when a search stops, so the next query can be typed at
   * once.
   */
  public void queryStopped() {
      queryField.requestFocus();
  }

  public void domainChanged() {
  }

    /**
     * Joins six parts with SAFE_SPLITTER: a fixed leading part, the typed text, a mode built from
     * annotations, case-insensitive and substring match joined by MODE_SPLITTER, two empty parts,
     * and the all-tiers label.
     */
    private String encodeQuery() {
        String queryStr;
        
        // the parts of the query are separated by "jqzxw"
        queryStr = "0, 0, 0, 0, 1, 1, 1";
        queryStr += Constants.SAFE_SPLITTER;
        queryStr += queryField.getText();
        queryStr += Constants.SAFE_SPLITTER;
        queryStr += Constants.ANNOTATIONS + Constants.MODE_SPLITTER + Constants.CASE_INSENSITIVE
            + Constants.MODE_SPLITTER + Constants.SUBSTRING_MATCH;
        queryStr += Constants.SAFE_SPLITTER;
        queryStr += "";
        queryStr += Constants.SAFE_SPLITTER;
        queryStr += "";
        queryStr += Constants.SAFE_SPLITTER;
        queryStr += Constants.ALL_TIERS_LABEL;

        return queryStr;
    }

  public void actionPerformed(ActionEvent evt) {
    // The error text itself also counts as empty, so pressing find again while it is shown does
    // not search for the message.
    if (queryField.getText().length() == 0 || queryField.getText().equals(Constants.EMPTY_STRING_ERROR)) {
        queryField.requestFocus();
        queryField.setText(Constants.EMPTY_STRING_ERROR);
        // Selecting the message lets the next keystroke replace it. Swing clamps the end value of
        // 100 to the text length.
        queryField.setSelectionStart(0);
        queryField.setSelectionEnd(100);
    } else {
        // The query runs first and the result panel starts updating after it, both using the same
        // query id.
        mediator.doQuery(encodeQuery(), queryId);
        resultPanel.startUpdating();
    }
  }

  public void setQuery(String q) {
      // nothing
  }
}
