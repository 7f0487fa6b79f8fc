/*
 * Builds a Swing panel for searching one tier. It stacks a domain chooser, a query history, three
 * mode boxes, and a query field with a Find button and a tier-constraint box above a result panel.
 * The constructor asks the mediator for one query id, and every later mediator call and the result
 * panel use that id. Pressing Find or Enter checks the text, sends an encoded query, starts result
 * updates and stores a separator-joined copy of the controls in the history. The history is then
 * saved through the mediator under the single-tier history key. setQuery splits that stored copy
 * back into the controls.
 */
package mpi.annex.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The panel listens to its own controls: item changes on the mode boxes only move focus, while
 * action events from the button and the field run a search.
 */
public class SingleLayerSearchPanel
extends JPanel
implements SearchListener, ActionListener, ItemListener {

  private SearchMediator mediator;
  /**
   * The id comes from mediator.createQuery in the constructor and names this panel's query in
   * every later mediator call.
   */
  private String queryId;
  private Color backgroundColor;
  private String domainTypes;
  /**
   * These names are the combo box items, so a history entry can only reselect a mode whose name is
   * still among them.
   */
  private String [] targetModes;
  private String [] caseModes;
  private String [] matchModes;
  private JComboBox targetModeChooser, caseModeChooser, matchModeChooser,
  tierConstraintsChooser;
  private JButton findButton;
  private JTextField queryField;
  private SearchResultPanel resultPanel;
  private SearchHistoryPanel historyPanel;


  public SingleLayerSearchPanel(SearchMediator mediator) {

    this.mediator = mediator;
    backgroundColor = mediator.getBackgroundColor();
    setBackground(backgroundColor);
    // The id must exist before SearchDomainPanel and getSearchModes are called, because both take
    // it.
    queryId = mediator.createQuery();
    setLayout(new BorderLayout());
    JPanel northPanel = new JPanel();
    northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
    northPanel.setBackground(backgroundColor);
    northPanel.add(new SearchDomainPanel(mediator, queryId, this ));
    northPanel.add(Box.createVerticalStrut(20));
    historyPanel = new SearchHistoryPanel(this, backgroundColor);
    // The history is loaded from persistent storage at construction, and actionPerformed writes it
    // back after each search.
    historyPanel.setHistory(mediator.getPersistent(Constants.SINGLE_TIER_HISTORY_KEY));
    northPanel.add(historyPanel);
    northPanel.add(Box.createVerticalStrut(15));
    JPanel choicePanel = new JPanel();
    choicePanel.setBackground(backgroundColor);
    choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.X_AXIS));
    JLabel label = new JLabel("Mode:");
    label.setFont(Constants.bigBoldFont);
    choicePanel.add(Box.createHorizontalStrut(5));
    choicePanel.add(label);
    choicePanel.add(Box.createHorizontalStrut(10));
    // search modes come as groups: a count followed by that many mode names
    ArrayList searchModes = mediator.getSearchModes(queryId);
    Iterator iter = searchModes.iterator();
    // The first group's count is parsed here. Given ["2","A","B","1","C",...], targetModes becomes
    // {A,B} and the next count, 1, starts the case modes. A non-numeric count throws
    // NumberFormatException, and a group with fewer names than its count throws
    // NoSuchElementException.
    int size = Integer.parseInt((String)iter.next());
    targetModes = new String[size];
    for (int i = 0; i < size; i++) {
      targetModes[i] = (String)iter.next();
    }
    targetModeChooser = new JComboBox(targetModes);

    // The background is tinted only when os.name contains MAC in any letter case; other systems
    // keep the look-and-feel default.
    if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
      targetModeChooser.setBackground(backgroundColor);
    }

    targetModeChooser.addItemListener(this);
    choicePanel.add(targetModeChooser);
    choicePanel.add(Box.createHorizontalStrut(5));
    // The iterator resumes where the previous group ended, so the list must hold the target, case
    // and match groups in that order.
    size = Integer.parseInt((String)iter.next());
    caseModes = new String[size];
    for (int i = 0; i < size; i++) {
      caseModes[i] = (String)iter.next();
    }
    caseModeChooser = new JComboBox(caseModes);

    if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
      caseModeChooser.setBackground(backgroundColor);
    }

    caseModeChooser.addItemListener(this);
    choicePanel.add(caseModeChooser);
    choicePanel.add(Box.createHorizontalStrut(5));
    size = Integer.parseInt((String)iter.next());
    matchModes = new String[size];
    for (int i = 0; i < size; i++) {
      matchModes[i] = (String)iter.next();
    }
    matchModeChooser = new JComboBox(matchModes);

    if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
      matchModeChooser.setBackground(backgroundColor);
    }

    matchModeChooser.addItemListener(this);
    choicePanel.add(matchModeChooser);
    choicePanel.add(Box.createHorizontalStrut(30));
    northPanel.add(choicePanel);
    northPanel.add(Box.createVerticalStrut(15));
    JPanel queryPanel = new JPanel();
    queryPanel.setBackground(backgroundColor);
    queryPanel.setLayout(new BoxLayout(queryPanel, BoxLayout.X_AXIS));

    queryPanel.add(Box.createHorizontalStrut(50));
    findButton = new JButton(Constants.FIND_BUTTON_LABEL);
    if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
      findButton.setBackground(backgroundColor);
    }
    findButton.addActionListener(this);
    queryPanel.add(findButton);
    queryPanel.add(Box.createHorizontalStrut(10));
    queryField = new JTextField();
    queryField.setFont(Constants.normalFont);
    queryField.addActionListener(this);
    queryField.requestFocus();
    queryPanel.add(queryField);
    queryPanel.add(Box.createHorizontalStrut(10));

    Dimension dimension = new Dimension(250, 25);
    tierConstraintsChooser = new JComboBox();

    if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
      tierConstraintsChooser.setBackground(backgroundColor);
    }

    tierConstraintsChooser.setPreferredSize(dimension);
    tierConstraintsChooser.setMaximumRowCount(20);
    // Only an applet mediator fills the constraint box here; otherwise it stays empty until
    // fillTierConstraintsCombo runs, for example through domainChanged.
    if (mediator instanceof SearchAppletMediator) {
      fillTierConstraintsCombo();
    }

    queryPanel.add(tierConstraintsChooser);
    queryPanel.add(Box.createHorizontalStrut(30));
    northPanel.add(queryPanel);
    northPanel.add(Box.createVerticalStrut(15));
    add(northPanel, BorderLayout.NORTH);
    resultPanel = new SearchResultPanel(mediator, queryId );
    add(resultPanel, BorderLayout.CENTER);
    queryField.requestFocus();

  }


  /**
   * Rebuilds the constraint choices: the all-tiers label, then a prefixed entry for each tier
   * type, participant and tier name from the mediator, in that order. For example, types [T],
   * participants [P] and no names give three items. The opening loop waits in 200 ms steps while
   * the box is still null.
   */
  public void fillTierConstraintsCombo() {
    while (tierConstraintsChooser == null) {
      try {
        Thread.currentThread().sleep(200);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Clearing first keeps repeated calls from adding duplicate entries.
    tierConstraintsChooser.removeAllItems();
    tierConstraintsChooser.addItem(Constants.ALL_TIERS_LABEL);

    ArrayList tierTypes = mediator.getTierTypes(queryId);
    for (int i = 0; i < tierTypes.size(); i++) {
      tierConstraintsChooser.addItem(Constants.TIER_TYPE_LABEL + tierTypes.get(i));
    }

    ArrayList participants = mediator.getParticipants(queryId);
    for (int i = 0; i < participants.size(); i++) {
      tierConstraintsChooser.addItem(Constants.TIER_PARTICIPANT_LABEL + participants.get(i));
    }

    ArrayList tierNames = mediator.getTierNames(queryId);
    for (int i = 0; i < tierNames.size(); i++) {
      tierConstraintsChooser.addItem(Constants.TIER_NAME_LABEL + tierNames.get(i));
    }

  }


  public void domainChanged() {
    // The refill runs before validate so that the layout sees the changed contents of the box.
    fillTierConstraintsCombo();
    validate();
  }


  public void queryStopped() {
    queryField.requestFocus();
  }


  /**
   * Joins the three modes, the untrimmed field text and the constraint item with SAFE_SPLITTER, in
   * the five-field order that setQuery reads back.
   */
  private String makeSaveableQuery() {

    return (String)targetModeChooser.getSelectedItem() + Constants.SAFE_SPLITTER +

        (String)caseModeChooser.getSelectedItem() + Constants.SAFE_SPLITTER +

        (String)matchModeChooser.getSelectedItem() + Constants.SAFE_SPLITTER +

        queryField.getText() + Constants.SAFE_SPLITTER +

        (String)tierConstraintsChooser.getSelectedItem();

  }


  public void setQuery(String query) {

    // String.split treats SAFE_SPLITTER as a regular expression and drops trailing empty fields.
    // An entry with an empty query text and constraint therefore yields fewer than five items and
    // throws ArrayIndexOutOfBoundsException.
    String[] items = query.split(Constants.SAFE_SPLITTER);
    targetModeChooser.setSelectedItem(items[0]);
    caseModeChooser.setSelectedItem(items[1]);
    matchModeChooser.setSelectedItem(items[2]);
    queryField.setText(items[3]);
    tierConstraintsChooser.setSelectedItem(items[4]);

  }

  /**
   * Builds the string for mediator.doQuery from a fixed leading field, the trimmed text, the three
   * modes joined by MODE_SPLITTER, two CONSTRAINT_NONE fields and the constraint item as shown,
   * label prefix included. SAFE_SPLITTER separates all of these fields.
   */
  private String encodeQuery() {

    String targetMode =  (String)targetModeChooser.getSelectedItem();
    String caseMode = (String)caseModeChooser.getSelectedItem();
    String matchMode = (String)matchModeChooser.getSelectedItem();
    String annoProps = targetMode + Constants.MODE_SPLITTER + caseMode + Constants.MODE_SPLITTER + matchMode;
    String tierConstraints = Constants.CONSTRAINT_NONE;
    String tierExclusions = Constants.CONSTRAINT_NONE;
    String queryString = queryField.getText().trim();
    String query =
        "0, 0, 0, 0, 1, 1, 1" + Constants.SAFE_SPLITTER + queryString + Constants.SAFE_SPLITTER + annoProps +
        Constants.SAFE_SPLITTER + tierConstraints + Constants.SAFE_SPLITTER + tierExclusions + Constants.SAFE_SPLITTER;

    String constraintString = (String)tierConstraintsChooser.getSelectedItem();

    return query + constraintString ;

  }


  /**
   * On any rejection it shows an error dialog, refocuses the field and returns false, which makes
   * actionPerformed send nothing.
   */
  private boolean checkQueryValidity() {

    String targetMode =  (String)targetModeChooser.getSelectedItem();
    String queryString = queryField.getText().trim();
    // For every target mode except annotations, the text is read as space-separated n-gram tokens.
    // v stays true only if every token is the wildcard, so "# #" is rejected while "# a" passes. A
    // bare NOT() token is rejected at once.
    if (! targetMode.equals(Constants.ANNOTATIONS)) {
      String[] nGramArray = queryString.split(" +");
      boolean v = true;
      for (int k = 0; k < nGramArray.length; k++) {
        if (! nGramArray[k].equals(Constants.N_GRAM_WILDCARD)) {
          v = false;
        }
        if (nGramArray[k].equals("NOT()")) {
          JOptionPane.showMessageDialog(null,
                                        "A NOT() must have a value between ( and ) ",
                                        "Illegal NOT() pattern",
                                        JOptionPane.ERROR_MESSAGE);
          queryField.requestFocus();
          return false;
        }
      }
      if (v) {
        JOptionPane.showMessageDialog(null,
                                      "An n-gram pattern must contain at least one character other than #",
                                      "Only wildcards in pattern",
                                      JOptionPane.ERROR_MESSAGE);
        queryField.requestFocus();
        return false;
      }
    }

    // In regexp mode each part must compile with java.util.regex. The part is the whole text, or
    // each single-space token when the target mode name contains gram, so "a( b" fails on "a("
    // alone.
    if (((String)matchModeChooser.getSelectedItem()).
        equals(Constants.REGEXP_MATCH)) {
      String[] reArray = {
                         queryString};
      if (((String) targetModeChooser.getSelectedItem()).toLowerCase().
          indexOf("gram") >= 0) {
        reArray = queryString.split(" ");
      }
      for (int r = 0; r < reArray.length; r++) {
        try {
          Pattern.compile(reArray[r]);
        } catch (Exception e) {
          JOptionPane.showMessageDialog(null,
                                        "Not a valid regular expression:\n\n     " +
                                        reArray[r],
                                        "Error",
                                        JOptionPane.ERROR_MESSAGE);
          queryField.requestFocus();
          return false;
        }
      }
    }

    return true;
  }


  public void actionPerformed(ActionEvent e) {


    Object source = e.getSource();
    if (source == findButton || source == queryField) {
      // An empty field, or one still showing an error message, is set to EMPTY_STRING_ERROR with
      // all its text selected so that typing replaces it. JTextComponent clamps the selection end
      // of 100 to the text length.
      if (queryField.getText().length() == 0 ||
          queryField.getText().equals(Constants.EMPTY_STRING_ERROR) ||
          queryField.getText().startsWith(Constants.ILLEGAL_REGEXP_ERROR)) {
        queryField.requestFocus();
        queryField.setText(Constants.EMPTY_STRING_ERROR);
        queryField.setSelectionStart(0);
        queryField.setSelectionEnd(100);
        return;
      }

      if (! checkQueryValidity()) {
        return;
      }

      // The query goes out before the result panel starts updating, and the history entry is read
      // from the controls before the whole history is written back.
      mediator.doQuery(encodeQuery(), queryId );
      resultPanel.startUpdating();
      historyPanel.remember(makeSaveableQuery());
      mediator.putPersistent(Constants.SINGLE_TIER_HISTORY_KEY, historyPanel.getHistory());

    }


  }


  /**
   * A mode change only returns focus to the field; the new selection is read when the next search
   * runs.
   */
  public void itemStateChanged(ItemEvent e) {
    e.getSource();
    queryField.requestFocus();
  }

}
