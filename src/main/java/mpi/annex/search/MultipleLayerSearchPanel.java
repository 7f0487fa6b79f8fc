/*
 * A Swing panel for building a search over up to three annotation layers. Nine pattern fields form
 * a 3x3 grid, and each row is tied to a tier chosen in a combo box. Clickable labels between
 * neighbouring fields hold the constraints that link them: right-clicking a label opens a popup of
 * count or time-distance relations for labels within a row, or of overlap and time-offset
 * relations for labels between rows, and the chosen item writes display text and a constraint code
 * into that label. Pressing Find runs checkQueryValidity, sends the flat string from encodeQuery
 * to the SearchMediator under the queryId obtained at construction, starts the result panel and
 * stores the makeSaveableQuery form in the history, which setQuery can load back into the widgets.
 * Four time buttons keep millisecond limits in fields that both encodings read.
 */
package mpi.annex.search;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.MouseInputAdapter;

/**
 * Receives domainChanged and queryStopped as a SearchListener, and serves every button and popup
 * item it creates through one actionPerformed as an ActionListener.
 */
public class MultipleLayerSearchPanel 
    extends JPanel
    implements SearchListener, ActionListener
{
    /**
     * Source of the background colour, mode lists, tier lists and persisted history, and the
     * receiver of doQuery; the calls that concern the query pass queryId.
     */
    private SearchMediator mediator;
    private Color backgroundColor;
    /**
     * Identifier returned by mediator.createQuery in the constructor; it is handed to the domain
     * and result panels and passed with each mode, tier and doQuery call, so they all address the
     * same query.
     */
    private String queryId;
    private SearchDomainPanel domainPanel;
    private SearchResultPanel resultPanel;
    
    private JButton findButton;
    private JButton clearButton;
    
    /**
     * Mode names parsed from the count-prefixed list that mediator.getSearchModes returns; only
     * the case and match choices are written into the encoded and saved queries.
     */
    private String [] targetModes;
    private String [] caseModes;
    private String [] matchModes;
    private JComboBox targetModeChooser;
    private JComboBox caseModeChooser;
    private JComboBox matchModeChooser;

    /**
     * Nine pattern inputs laid out as a 3x3 grid read row by row: 1 2 3 on the first row, 4 5 6 on
     * the second, 7 8 9 on the third, each row paired with one tier combo.
     */
    private JTextField patternField_1;
    private JTextField patternField_2;
    private JTextField patternField_3;
    private JTextField patternField_4;
    private JTextField patternField_5;
    private JTextField patternField_6;
    private JTextField patternField_7;
    private JTextField patternField_8;
    private JTextField patternField_9;
    
    /**
     * Constraint labels named after the two grid cells they join; those joining cells on the same
     * row (1_2, 2_3, 4_5, 5_6, 7_8, 8_9) get the horizontal popup, those joining cells in the same
     * column (1_4, 2_5, 3_6, 4_7, 5_8, 6_9) get the vertical one.
     */
    private ConstraintLabel relation_1_2;
    private ConstraintLabel relation_1_4;
    private ConstraintLabel relation_2_3;
    private ConstraintLabel relation_2_5;
    private ConstraintLabel relation_3_6;
    
    private ConstraintLabel relation_4_5;
    private ConstraintLabel relation_4_7;
    private ConstraintLabel relation_5_6;
    private ConstraintLabel relation_5_8;
    private ConstraintLabel relation_6_9;
    
    private ConstraintLabel relation_7_8;
    private ConstraintLabel relation_8_9;
    
    /**
     * Tier selectors, one per grid row; once filled, each holds Constants.ALL_TIERS_LABEL first,
     * then the prefixed tier type, participant and tier name entries added by
     * fillTierConstraintsCombos.
     */
    private JComboBox layer1Tiers;
    private JComboBox layer2Tiers;
    private JComboBox layer3Tiers;
    
    /**
     * The constraint label last right-clicked, set by MouseHandler just before a popup opens; the
     * popup item handlers in actionPerformed write its text and constraint. It is null until the
     * first right-click.
     */
    private JLabel popupSource;
    
    /**
     * Two menus shared by all labels; which one opens depends on whether the clicked label joins
     * cells in a row or in a column.
     */
    private JPopupMenu horizontalRelations;
    private JPopupMenu verticalRelations;

    private JMenuItem hAnnEqual;
    private JMenuItem hAnnMore; 
    private JMenuItem hAnnLess;
    private JMenuItem hMilEqual;
    private JMenuItem hMilMore; 
    private JMenuItem hMilLess;
    private JMenuItem hNoConstraint;
    private JMenuItem hClear;
    
    private JMenuItem vFullyAligned;
    private JMenuItem vOverlap;
    private JMenuItem vLeftOverlap;
    private JMenuItem vRightOverlap;
    private JMenuItem vSurrounding;
    private JMenuItem vWithin;
    private JMenuItem vNoOverlap;
    private JMenuItem vBeginBeginEqual;
    private JMenuItem vBeginBeginLess;
    private JMenuItem vBeginBeginMore; 
    private JMenuItem vBeginEndEqual;
    private JMenuItem vBeginEndLess;
    private JMenuItem vBeginEndMore; 
    private JMenuItem vEndBeginEqual;
    private JMenuItem vEndBeginLess;
    private JMenuItem vEndBeginMore; 
    private JMenuItem vEndEndEqual;
    private JMenuItem vEndEndLess;
    private JMenuItem vEndEndMore; 
    private JMenuItem vNoConstraint;
    private JMenuItem vClear;
    
    private SearchHistoryPanel historyPanel;
    
    private JButton minDurationButton;
    private JButton maxDurationButton;
    private JButton beginAfterButton;
    private JButton endBeforeButton;
    /**
     * Pattern-wide time limits in milliseconds, where 0 means no limit. The dialogs in
     * actionPerformed, setQuery and the clear button keep them at 0 or above, and encodeQuery and
     * makeSaveableQuery both write all four.
     */
    private long minimalDuration;
    private long maximalDuration;
    private long beginAfter;
    private long endBefore;
    
    
    /**
     * Builds the panel top to bottom inside dumpPanel (domain, history, mode row, time buttons,
     * pattern grid, Find) with the results in the centre, then creates both popups and the focus
     * order. The mediator must serve createQuery and getSearchModes during construction.
     */
    public MultipleLayerSearchPanel (SearchMediator mediator) {
        
        this.mediator = mediator;
        backgroundColor = mediator.getBackgroundColor();
        setBackground (backgroundColor);
        
        // Obtained before the child panels because SearchDomainPanel and SearchResultPanel both
        // take the identifier in their constructors.
        queryId = mediator.createQuery();
        
        setLayout (new BorderLayout());
        
        // Stacks the input rows vertically in the north of the BorderLayout, leaving the centre to
        // the results.
        JPanel dumpPanel = new JPanel();
        dumpPanel.setLayout (new BoxLayout (dumpPanel, BoxLayout.Y_AXIS));
        dumpPanel.setBackground (backgroundColor);
        add (dumpPanel, BorderLayout.NORTH);
        
        // The domain panel receives this panel before the pattern fields, labels and combos exist;
        // resetPatterns and resetRelations test for null and fillTierConstraintsCombos waits for
        // the combos, so a domainChanged arriving in this window does not touch missing fields.
        domainPanel = new SearchDomainPanel (mediator, queryId, this);
        dumpPanel.add (domainPanel);
        dumpPanel.add (Box.createVerticalStrut (20));

        // History entries are strings in the makeSaveableQuery format, restored from the
        // mediator's persistent store under MULTIPLE_TIER_HISTORY_KEY and written back there after
        // each Find.
        historyPanel = new SearchHistoryPanel (this, backgroundColor);
        historyPanel.setHistory (mediator.getPersistent (Constants.MULTIPLE_TIER_HISTORY_KEY));
        dumpPanel.add (historyPanel);
        
        dumpPanel.add (Box.createVerticalStrut (15));
        
        JPanel menuPanel = new JPanel();
        menuPanel.setBackground (backgroundColor);
        menuPanel.setLayout (new BoxLayout (menuPanel, BoxLayout.X_AXIS));
        JLabel featureLabel = new JLabel ("Mode:");
        featureLabel.setFont (Constants.bigBoldFont);
        
        menuPanel.add (Box.createHorizontalStrut (5));
        menuPanel.add (featureLabel);
        menuPanel.add (Box.createHorizontalStrut (10));
        
        // The list holds three count-prefixed groups in a row: target, case and match modes. index
        // always points at the last element read, so with counts 2, 2 and 3 the target modes are
        // at 1-2, the next count at 3, case modes at 4-5, the count at 6 and match modes at 7-9. A
        // count that is not a number makes parseInt throw.
        ArrayList<String> searchModes = mediator.getSearchModes (queryId);
        int index = 0;
        int modeSize = Integer.parseInt (searchModes.get (index));
        targetModes = new String [modeSize];
        for (int i = 0; i < modeSize; i++) {
            targetModes [i] = searchModes.get (++index);
        }
        targetModeChooser = new JComboBox (targetModes);
        // The os.name test matches any name containing MAC in upper case; only there do the combos
        // and buttons get the panel background, and the same test is repeated for each widget
        // below.
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            targetModeChooser.setBackground (backgroundColor);
        }
        menuPanel.add (Box.createHorizontalStrut (5));
        
        modeSize = Integer.parseInt (searchModes.get (++index));
        caseModes = new String [modeSize];
        for (int i = 0; i < modeSize; i++) {
            caseModes [i] = searchModes.get (++index);
        }
        caseModeChooser = new JComboBox (caseModes);
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            caseModeChooser.setBackground (backgroundColor);
        }
        menuPanel.add (caseModeChooser);
        
        menuPanel.add (Box.createHorizontalStrut (5));
        
        modeSize = Integer.parseInt (searchModes.get (++index));
        matchModes = new String [modeSize];
        for (int i = 0; i < modeSize; i++) {
            matchModes [i] = searchModes.get (++index);
        }
        matchModeChooser = new JComboBox();
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            matchModeChooser.setBackground (backgroundColor);
        }
        for (int i = 0; i < matchModes.length; i++) {
            matchModeChooser.addItem (matchModes [i]);
        }
        menuPanel.add (matchModeChooser);
        
        clearButton = new JButton (Constants.CLEAR_BUTTON_LABEL);
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            clearButton.setBackground (backgroundColor);
        }
        clearButton.addActionListener (this);
        menuPanel.add (Box.createHorizontalGlue());
        menuPanel.add (clearButton);
        
        menuPanel.add (Box.createHorizontalStrut (30));
        
        dumpPanel.add (menuPanel);
        dumpPanel.add (Box.createVerticalStrut (15));
        
        JPanel constraintPanel = new JPanel();
        constraintPanel.setBackground (backgroundColor);
        constraintPanel.setLayout (new BoxLayout (constraintPanel, BoxLayout.X_AXIS));
        constraintPanel.add (Box.createHorizontalStrut (30));
        
        // Each time button opens a dialog in actionPerformed that parses and range-checks one of
        // the four limits and shows the accepted value on the button itself.
        minDurationButton = new JButton (Constants.MIN_DURATION_BUTTON_LABEL);
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            minDurationButton.setBackground (backgroundColor);
        }
        minDurationButton.addActionListener (this);
        constraintPanel.add (minDurationButton);
        constraintPanel.add (Box.createHorizontalStrut (15));
        
        maxDurationButton = new JButton (Constants.MAX_DURATION_BUTTON_LABEL);
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            maxDurationButton.setBackground (backgroundColor);
        }
        maxDurationButton.addActionListener (this);
        constraintPanel.add (maxDurationButton);
        constraintPanel.add (Box.createHorizontalStrut (15));
        
        beginAfterButton = new JButton (Constants.BEGIN_AFTER_BUTTON_LABEL);
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            beginAfterButton.setBackground (backgroundColor);
        }
        beginAfterButton.addActionListener (this);
        constraintPanel.add (beginAfterButton);
        constraintPanel.add (Box.createHorizontalStrut (15));
        
        endBeforeButton = new JButton (Constants.END_BEFORE_BUTTON_LABEL);
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            endBeforeButton.setBackground (backgroundColor);
        }
        endBeforeButton.addActionListener (this);
        constraintPanel.add (endBeforeButton);
        constraintPanel.add (Box.createHorizontalGlue());
        
        dumpPanel.add (constraintPanel);

        dumpPanel.add (Box.createVerticalStrut (20));
        
        // Holds, left to right, three pattern columns with two relation columns between them, then
        // the tier combo column; every column is a one-wide GridLayout, so equal cell heights keep
        // the rows aligned across columns.
        JPanel patternMasterPanel = new JPanel();
        patternMasterPanel.setLayout (new BoxLayout (patternMasterPanel, BoxLayout.X_AXIS));
        patternMasterPanel.setBackground (backgroundColor);
        dumpPanel.add (patternMasterPanel);

        patternMasterPanel.add (Box.createHorizontalStrut (30));

        JPanel patternColumn1 = new JPanel(); 
        // Zero rows means any number of rows in a single column, with 6 pixels between cells.
        patternColumn1.setLayout (new GridLayout (0, 1 ,0, 6));
        patternColumn1.setBackground (backgroundColor);
        patternMasterPanel.add (patternColumn1);
        
        patternMasterPanel.add (Box.createHorizontalStrut (5));
        
        JPanel relationColumn1 = new JPanel(); 
        relationColumn1.setLayout (new GridLayout (0, 1, 0, 6));
        relationColumn1.setBackground (backgroundColor);
        patternMasterPanel.add (relationColumn1);
        
        patternMasterPanel.add (Box.createHorizontalStrut (5));

        JPanel patternColumn2 = new JPanel(); 
        patternColumn2.setLayout (new GridLayout (0, 1 ,0, 6));
        patternColumn2.setBackground (backgroundColor);
        patternMasterPanel.add (patternColumn2);
        
        patternMasterPanel.add (Box.createHorizontalStrut (5));
        
        JPanel relationColumn2 = new JPanel(); 
        relationColumn2.setLayout (new GridLayout (0, 1, 0, 6));
        relationColumn2.setBackground (backgroundColor);
        patternMasterPanel.add (relationColumn2);
        
        patternMasterPanel.add (Box.createHorizontalStrut (5));
        
        JPanel patternColumn3 = new JPanel(); 
        patternColumn3.setLayout (new GridLayout (0, 1 ,0, 6));
        patternColumn3.setBackground (backgroundColor);
        patternMasterPanel.add (patternColumn3);
        
        patternMasterPanel.add (Box.createHorizontalStrut (20));
        
        JPanel tierComboColumn = new JPanel(); 
        tierComboColumn.setLayout (new GridLayout (0, 1, 0, 6));
        tierComboColumn.setBackground (backgroundColor);
        patternMasterPanel.add (tierComboColumn);
        
        patternMasterPanel.add (Box.createHorizontalStrut (30));
        
        // One border and one MouseHandler instance serve all twelve labels; the handler tells
        // labels apart through the event source.
        Border etchedBorder = BorderFactory.createEtchedBorder (EtchedBorder.LOWERED);
        MouseHandler mouseHandler = new MouseHandler();
        
        // Column 1 stacks field 1, label 1_4, field 4, label 4_7 and field 7, so the vertical
        // labels sit between the rows they join.
        patternField_1 = new JTextField (10);
        patternField_1.setFont (Constants.normalFont);
        patternField_1.setHorizontalAlignment (JTextField.CENTER);
        patternColumn1.add (patternField_1);
        
        relation_1_4 = new ConstraintLabel();
        relation_1_4.setHorizontalAlignment (JLabel.CENTER);
        relation_1_4.setBorder (etchedBorder);
        relation_1_4.addMouseListener (mouseHandler);
        patternColumn1.add (relation_1_4);
        
        patternField_4 = new JTextField (10);
        patternField_4.setFont (Constants.normalFont);
        patternField_4.setHorizontalAlignment (JTextField.CENTER);
        patternColumn1.add (patternField_4);
        
        relation_4_7 = new ConstraintLabel();
        relation_4_7.setHorizontalAlignment (JLabel.CENTER);
        relation_4_7.setBorder (etchedBorder);
        relation_4_7.addMouseListener (mouseHandler);
        patternColumn1.add (relation_4_7);
        
        patternField_7 = new JTextField (10);
        patternField_7.setFont (Constants.normalFont);
        patternField_7.setHorizontalAlignment (JTextField.CENTER);
        patternColumn1.add (patternField_7);
        
        // Sixth cell of the column; GridLayout sizes every cell to the widest preferred width, so
        // this 120-pixel strut sets the column's minimum width and gives it six cells like the
        // other columns.
        patternColumn1.add (Box.createHorizontalStrut (120));
        
        // The horizontal labels go in the odd cells of the relation column, with 1-pixel struts as
        // the even cells, so 1_2, 4_5 and 7_8 line up with the rows of fields 1, 4 and 7.
        relation_1_2 = new ConstraintLabel();
        relation_1_2.setHorizontalAlignment (JLabel.CENTER);
        relation_1_2.setBorder (etchedBorder);
        relation_1_2.addMouseListener (mouseHandler);
        relationColumn1.add (relation_1_2);
        
        relationColumn1.add (Box.createHorizontalStrut (1));

        relation_4_5 = new ConstraintLabel();
        relation_4_5.addMouseListener (mouseHandler);
        relation_4_5.setHorizontalAlignment (JLabel.CENTER);
        relation_4_5.setBorder (etchedBorder);
        relationColumn1.add (relation_4_5);
        
        relationColumn1.add (Box.createHorizontalStrut (1));

        relation_7_8 = new ConstraintLabel();
        relation_7_8.addMouseListener (mouseHandler);
        relation_7_8.setHorizontalAlignment (JLabel.CENTER);
        relation_7_8.setBorder (etchedBorder);
        relationColumn1.add (relation_7_8);
        
        // The last strut both fills the sixth cell and makes the relation column at least 30
        // pixels wide.
        relationColumn1.add (Box.createHorizontalStrut (30));
 
        // Column 2 mirrors column 1 with fields 2, 5 and 8 and the vertical labels 2_5 and 5_8.
        patternField_2 = new JTextField (10);
        patternField_2.setFont (Constants.normalFont);
        patternField_2.setHorizontalAlignment (JTextField.CENTER);
        patternColumn2.add (patternField_2);
        
        relation_2_5 = new ConstraintLabel();
        relation_2_5.setHorizontalAlignment (JLabel.CENTER);
        relation_2_5.setBorder (etchedBorder);
        relation_2_5.addMouseListener (mouseHandler);
        patternColumn2.add (relation_2_5);
        
        patternField_5 = new JTextField (10);
        patternField_5.setFont (Constants.normalFont);
        patternField_5.setHorizontalAlignment (JTextField.CENTER);
        patternColumn2.add (patternField_5);
        
        relation_5_8 = new ConstraintLabel();
        relation_5_8.setHorizontalAlignment (JLabel.CENTER);
        relation_5_8.setBorder (etchedBorder);
        relation_5_8.addMouseListener (mouseHandler);
        patternColumn2.add (relation_5_8);
        
        patternField_8 = new JTextField (10);
        patternField_8.setFont (Constants.normalFont);
        patternField_8.setHorizontalAlignment (JTextField.CENTER);
        patternColumn2.add (patternField_8);
        
        patternColumn2.add (Box.createHorizontalStrut (120));
        
        // Horizontal labels 2_3, 5_6 and 8_9 join column 2 to column 3, row by row.
        relation_2_3 = new ConstraintLabel();
        relation_2_3.addMouseListener (mouseHandler);
        relation_2_3.setHorizontalAlignment (JLabel.CENTER);
        relation_2_3.setBorder (etchedBorder);
        relationColumn2.add (relation_2_3);
        
        relationColumn2.add (Box.createHorizontalStrut (1));

        relation_5_6 = new ConstraintLabel();
        relation_5_6.addMouseListener (mouseHandler);
        relation_5_6.setHorizontalAlignment (JLabel.CENTER);
        relation_5_6.setBorder (etchedBorder);
        relationColumn2.add (relation_5_6);
        
        relationColumn2.add (Box.createHorizontalStrut (1));

        relation_8_9 = new ConstraintLabel();
        relation_8_9.addMouseListener (mouseHandler);
        relation_8_9.setHorizontalAlignment (JLabel.CENTER);
        relation_8_9.setBorder (etchedBorder);
        relationColumn2.add (relation_8_9);
        
        relationColumn2.add (Box.createHorizontalStrut (30));

        // Column 3 holds fields 3, 6 and 9 and the vertical labels 3_6 and 6_9; nothing lies to
        // its right, so encodeQuery writes CONSTRAINT_NONE as the horizontal constraint of these
        // fields.
        patternField_3 = new JTextField (10);
        patternField_3.setFont (Constants.normalFont);
        patternField_3.setHorizontalAlignment (JTextField.CENTER);
        patternColumn3.add (patternField_3);
        
        relation_3_6 = new ConstraintLabel();
        relation_3_6.setHorizontalAlignment (JLabel.CENTER);
        relation_3_6.setBorder (etchedBorder);
        relation_3_6.addMouseListener (mouseHandler);
        patternColumn3.add (relation_3_6);
        
        patternField_6 = new JTextField (10);
        patternField_6.setFont (Constants.normalFont);
        patternField_6.setHorizontalAlignment (JTextField.CENTER);
        patternColumn3.add (patternField_6);
        
        relation_6_9 = new ConstraintLabel();
        relation_6_9.setHorizontalAlignment (JLabel.CENTER);
        relation_6_9.setBorder (etchedBorder);
        relation_6_9.addMouseListener (mouseHandler);
        patternColumn3.add (relation_6_9);
        
        patternField_9 = new JTextField (10);
        patternField_9.setFont (Constants.normalFont);
        patternField_9.setHorizontalAlignment (JTextField.CENTER);
        patternColumn3.add (patternField_9);

        patternColumn3.add (Box.createHorizontalStrut (120));
        
        // One shared size object for all three tier combos keeps them equal in width and height.
        Dimension comboSize = new Dimension (200, 28);
        
        // Up to 20 entries are shown before the drop-down scrolls, since the list holds every tier
        // type, participant and tier name.
        layer1Tiers = new JComboBox ();
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            layer1Tiers.setBackground (backgroundColor);
        }
        layer1Tiers.setMaximumRowCount (20);
        layer1Tiers.setPreferredSize (comboSize);
        
        layer2Tiers = new JComboBox ();
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            layer2Tiers.setBackground (backgroundColor);
        }
        layer2Tiers.setMaximumRowCount (20);
        layer2Tiers.setPreferredSize (comboSize);
        
        layer3Tiers = new JComboBox ();
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            layer3Tiers.setBackground (backgroundColor);
        }
        layer3Tiers.setMaximumRowCount (20);
        layer3Tiers.setPreferredSize (comboSize);
            
        // Only with a SearchAppletMediator are the tier lists loaded here; with other mediators
        // the combos stay empty until domainChanged fills them.
        if (mediator instanceof SearchAppletMediator) {
            fillTierConstraintsCombos();
        }
        
        // Combos sit in cells 1, 3 and 5 with 32-pixel struts between them, matching the rows of
        // fields 1, 4 and 7; the 150-pixel strut after them is the sixth cell and sets the column
        // width.
        tierComboColumn.add (layer1Tiers);
        tierComboColumn.add (Box.createVerticalStrut (32));
        tierComboColumn.add (layer2Tiers);
        tierComboColumn.add (Box.createVerticalStrut (32));
        tierComboColumn.add (layer3Tiers);
            
        tierComboColumn.add (Box.createHorizontalStrut (150));
            
        JPanel findPanel = new JPanel();
        findPanel.setLayout (new BoxLayout (findPanel, BoxLayout.X_AXIS));
        findPanel.setBackground (backgroundColor);
        // Find is the only control that submits a query; see actionPerformed.
        findButton = new JButton (Constants.FIND_BUTTON_LABEL);
        if (System.getProperty ("os.name").toUpperCase().indexOf ("MAC") >= 0) {
            findButton.setBackground (backgroundColor);
        }
        findButton.addActionListener (this);
        findPanel.add (Box.createHorizontalStrut (30));
        findPanel.add (findButton);
        findPanel.add (Box.createHorizontalGlue());
        findPanel.add (Box.createHorizontalStrut (30));

        dumpPanel.add (findPanel);
        dumpPanel.add (Box.createVerticalStrut (10));
        
        // Created with the same queryId; Find calls its startUpdating after submitting the query.
        resultPanel = new SearchResultPanel (mediator, queryId);
        add (resultPanel, BorderLayout.CENTER);
        
        // Items for constraints inside one row: an annotation count or a millisecond distance with
        // =, > or <, plus no constraint and clear. Every item reports to actionPerformed, which
        // asks for N or X through getConstraintValue.
        horizontalRelations = new JPopupMenu();
        hAnnEqual = new JMenuItem ("= N annotations");
        hAnnEqual.addActionListener (this);
        horizontalRelations.add (hAnnEqual);
        hAnnMore = new JMenuItem ("> N annotations");
        hAnnMore.addActionListener (this);
        horizontalRelations.add (hAnnMore);
        hAnnLess = new JMenuItem ("< N annotations");
        hAnnLess.addActionListener (this);
        horizontalRelations.add (hAnnLess);
        horizontalRelations.addSeparator();
        hMilEqual = new JMenuItem ("= X milliseconds");
        hMilEqual.addActionListener (this);
        horizontalRelations.add (hMilEqual);
        hMilMore = new JMenuItem ("> X milliseconds");
        hMilMore.addActionListener (this);
        horizontalRelations.add (hMilMore);
        hMilLess = new JMenuItem ("< X milliseconds");
        hMilLess.addActionListener (this);
        horizontalRelations.add (hMilLess);
        horizontalRelations.addSeparator();
        hNoConstraint = new JMenuItem ("No constraint");
        hNoConstraint.addActionListener (this);
        horizontalRelations.add (hNoConstraint);
        hClear = new JMenuItem ("Clear");
        hClear.addActionListener (this);
        horizontalRelations.add (hClear);
        
        // Items for constraints between rows: seven fixed overlap relations that need no number,
        // then four groups of begin/end time differences with =, < or >, each asking for X
        // milliseconds. The item text doubles as the dialog title, which getConstraintValue
        // inspects.
        verticalRelations = new JPopupMenu();
        vFullyAligned = new JMenuItem ("Fully aligned");
        vFullyAligned.addActionListener (this);
        verticalRelations.add (vFullyAligned);
        vOverlap = new JMenuItem ("Overlap");
        vOverlap.addActionListener (this);
        verticalRelations.add (vOverlap);
        vLeftOverlap = new JMenuItem ("Left overlap");
        vLeftOverlap.addActionListener (this);
        verticalRelations.add (vLeftOverlap);
        vRightOverlap = new JMenuItem ("Right overlap");
        vRightOverlap.addActionListener (this);
        verticalRelations.add (vRightOverlap);
        vSurrounding = new JMenuItem ("Surrounding");
        vSurrounding.addActionListener (this);
        verticalRelations.add (vSurrounding);
        vWithin = new JMenuItem ("Within");
        vWithin.addActionListener (this);
        verticalRelations.add (vWithin);
        vNoOverlap = new JMenuItem ("No overlap");
        vNoOverlap.addActionListener (this);
        verticalRelations.add (vNoOverlap);
        verticalRelations.addSeparator();
        vBeginBeginEqual = new JMenuItem ("begin time - begin time = X milliseconds");
        vBeginBeginEqual.addActionListener (this);
        verticalRelations.add (vBeginBeginEqual);
        vBeginBeginLess = new JMenuItem ("begin time - begin time < X milliseconds");
        vBeginBeginLess.addActionListener (this);
        verticalRelations.add (vBeginBeginLess);
        vBeginBeginMore = new JMenuItem ("begin time - begin time > X milliseconds");
        vBeginBeginMore.addActionListener (this);
        verticalRelations.add (vBeginBeginMore);
        verticalRelations.addSeparator();
        vBeginEndEqual = new JMenuItem ("begin time - end time = X milliseconds");
        vBeginEndEqual.addActionListener (this);
        verticalRelations.add (vBeginEndEqual);
        vBeginEndLess = new JMenuItem ("begin time - end time < X milliseconds");
        vBeginEndLess.addActionListener (this);
        verticalRelations.add (vBeginEndLess);
        vBeginEndMore = new JMenuItem ("begin time - end time > X milliseconds");
        vBeginEndMore.addActionListener (this);
        verticalRelations.add (vBeginEndMore);
        verticalRelations.addSeparator();
        vEndBeginEqual = new JMenuItem ("end time - begin time = X milliseconds");
        vEndBeginEqual.addActionListener (this);
        verticalRelations.add (vEndBeginEqual);
        vEndBeginLess = new JMenuItem ("end time - begin time < X milliseconds");
        vEndBeginLess.addActionListener (this);
        verticalRelations.add (vEndBeginLess);
        vEndBeginMore = new JMenuItem ("end time - begin time > X milliseconds");
        vEndBeginMore.addActionListener (this);
        verticalRelations.add (vEndBeginMore);
        verticalRelations.addSeparator();
        vEndEndEqual = new JMenuItem ("end time - end time = X milliseconds");
        vEndEndEqual.addActionListener (this);
        verticalRelations.add (vEndEndEqual);
        vEndEndLess = new JMenuItem ("end time - end time < X milliseconds");
        vEndEndLess.addActionListener (this);
        verticalRelations.add (vEndEndLess);
        vEndEndMore = new JMenuItem ("end time - end time > X milliseconds");
        vEndEndMore.addActionListener (this);
        verticalRelations.add (vEndEndMore);
        verticalRelations.addSeparator();
        vNoConstraint = new JMenuItem ("No constraint");
        vNoConstraint.addActionListener (this);
        verticalRelations.add (vNoConstraint);
        vClear = new JMenuItem ("Clear");
        vClear.addActionListener (this);
        verticalRelations.add (vClear);

        // Tab order covers only the nine pattern fields, row by row (1, 2, 3, then 4, 5, 6, then
        // 7, 8, 9), skipping the labels and combos.
        Vector<Component> focusOrder = new Vector<Component> ();
        focusOrder.add (patternField_1);
        focusOrder.add (patternField_2);
        focusOrder.add (patternField_3);
        focusOrder.add (patternField_4);
        focusOrder.add (patternField_5);
        focusOrder.add (patternField_6);
        focusOrder.add (patternField_7);
        focusOrder.add (patternField_8);
        focusOrder.add (patternField_9);

        // setFocusTraversalPolicyProvider is looked up reflectively; failure is only reported
        try {
        	// Setting the provider flag makes this panel's own policy apply to its children
        	// without the panel becoming a focus cycle root.
        	final Method method = Container.class.getDeclaredMethod("setFocusTraversalPolicyProvider", new Class[]{boolean.class});
            if (method != null) {
                method.invoke(this, new Object[]{Boolean.valueOf(true)});
            }
        } catch (Exception e) {
            // Construction continues after a failure, and the policy below is still installed.
            System.out.println("Cannot set traversal policy: " + e.getClass().getName() + " - "
                               + e.getMessage());
        }
        // The policy keeps its own copy of focusOrder.
        setFocusTraversalPolicy(new MyOwnFocusTraversalPolicy(focusOrder));
    }
    
    
    /**
     * Resets all three tier combos to the same list: Constants.ALL_TIERS_LABEL at index 0, then
     * every tier type, participant and tier name from the mediator, each with its kind's label
     * prefix. The identical order means an index selects the same entry in each combo.
     */
    public void fillTierConstraintsCombos() {
        
    	// Polls every 200 ms until the constructor has created all three combos, for calls that
    	// arrive before the panel is complete; an interruption is printed and polling goes on.
    	while (layer1Tiers == null || layer2Tiers == null || layer3Tiers == null) {
    		try {
    			Thread.currentThread();
    			Thread.sleep (200);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
        // Clearing first keeps repeated calls from adding the lists twice; index 0 holds the
        // all-tiers entry, which the clear button selects.
        layer1Tiers.removeAllItems();
        layer1Tiers.addItem (Constants.ALL_TIERS_LABEL);
        
        layer2Tiers.removeAllItems();
        layer2Tiers.addItem (Constants.ALL_TIERS_LABEL);
        
        layer3Tiers.removeAllItems();
        layer3Tiers.addItem (Constants.ALL_TIERS_LABEL);
        
        Object tierTypeName;
        // Elements are used only through string concatenation, so any element type works; a tier
        // type a becomes TIER_TYPE_LABEL followed by a, in each of the three combos.
        ArrayList tierTypes = mediator.getTierTypes (queryId);
        for (int i = 0; i < tierTypes.size(); i++) {
            tierTypeName = tierTypes.get (i);
            layer1Tiers.addItem (Constants.TIER_TYPE_LABEL + tierTypeName);
            layer2Tiers.addItem (Constants.TIER_TYPE_LABEL + tierTypeName);
            layer3Tiers.addItem (Constants.TIER_TYPE_LABEL + tierTypeName);
        }
        
        Object participantName;
        // Participants and tier names are added the same way after the types, so every combo lists
        // types, then participants, then names.
        ArrayList participants = mediator.getParticipants (queryId);
        for (int i = 0; i < participants.size(); i++) {
            participantName = participants.get (i);
            layer1Tiers.addItem (Constants.TIER_PARTICIPANT_LABEL + participantName);
            layer2Tiers.addItem (Constants.TIER_PARTICIPANT_LABEL + participantName);
            layer3Tiers.addItem (Constants.TIER_PARTICIPANT_LABEL + participantName);
        }

        Object tierName;
        ArrayList tierNames = mediator.getTierNames (queryId);
        for (int i = 0; i < tierNames.size(); i++) {
            tierName = tierNames.get (i);
            layer1Tiers.addItem (Constants.TIER_NAME_LABEL + tierName);
            layer2Tiers.addItem (Constants.TIER_NAME_LABEL + tierName);
            layer3Tiers.addItem (Constants.TIER_NAME_LABEL + tierName);
        }
    }
    
    
    /**
     * Called when the searched domain changes: patterns and relations are blanked and the tier
     * lists reloaded so the combos list the tiers of the new domain; the time limits and mode
     * choices are kept.
     */
    public void domainChanged() {
        
        resetPatterns();
        resetRelations();
        fillTierConstraintsCombos();
        
        validate();
    }

    
    /**
     * Nothing in this panel reacts to a stopped query.
     */
    public void queryStopped() {
    }
    
    
    /**
     * Loads a string in the makeSaveableQuery format back into the widgets. It expects at least 40
     * separator-split parts, with the time fields joined by colons in the last one; a shorter or
     * malformed string throws an ArrayIndexOutOfBoundsException or a NumberFormatException.
     */
    public void setQuery  (String query) {
        
        // makeSaveableQuery starts with a separator, so part 0 is the text before it and the
        // stored fields start at index 1.
        String [] parts = query.split (Constants.SAFE_SPLITTER);

        // Part 1 is the case mode and part 2 the match mode; the target mode is not stored. A name
        // missing from a non-editable combo leaves its selection unchanged.
        caseModeChooser.setSelectedItem (parts [1]);
        matchModeChooser.setSelectedItem (parts [2]);
        
        // Parts 3 to 11 are the nine patterns in grid order.
        patternField_1.setText (parts [3]);
        patternField_2.setText (parts [4]);
        patternField_3.setText (parts [5]);
        patternField_4.setText (parts [6]);
        patternField_5.setText (parts [7]);
        patternField_6.setText (parts [8]);
        patternField_7.setText (parts [9]);
        patternField_8.setText (parts [10]);
        patternField_9.setText (parts [11]);
        
        // Parts 12 to 23 are the six row labels, each as display text followed by its constraint
        // code, so text and code are restored together.
        relation_1_2.setText (parts [12]);
        relation_1_2.constraint = parts [13];
        relation_2_3.setText (parts [14]);
        relation_2_3.constraint = parts [15];
        relation_4_5.setText (parts [16]);
        relation_4_5.constraint = parts [17];
        relation_5_6.setText (parts [18]);
        relation_5_6.constraint = parts [19];
        relation_7_8.setText (parts [20]);
        relation_7_8.constraint = parts [21];
        relation_8_9.setText (parts [22]);
        relation_8_9.constraint = parts [23];
        
        // Parts 24 to 35 are the six column labels in the same text-then-code pairs.
        relation_1_4.setText (parts [24]);
        relation_1_4.constraint = parts [25];
        relation_2_5.setText (parts [26]);
        relation_2_5.constraint = parts [27];
        relation_3_6.setText (parts [28]);
        relation_3_6.constraint = parts [29];
        relation_4_7.setText (parts [30]);
        relation_4_7.constraint = parts [31];
        relation_5_8.setText (parts [32]);
        relation_5_8.constraint = parts [33];
        relation_6_9.setText (parts [34]);
        relation_6_9.constraint = parts [35];
        
        // Parts 36 to 38 are the tier entries of rows 1 to 3; a saved entry that the current
        // domain no longer lists leaves that combo's selection unchanged.
        layer1Tiers.setSelectedItem (parts [36]);
        layer2Tiers.setSelectedItem (parts [37]);
        layer3Tiers.setSelectedItem (parts [38]);
        
        // Part 39 is min:max:beginAfter:endBefore in milliseconds, e.g. 0:5000:0:0 sets only the
        // Maximal Duration. Each value at or below 0 is stored as 0 with the default button label;
        // otherwise the button shows it formatted by HHMMSSmmmFormat.
        String timeString = parts [39];
        parts = timeString.split (":");
        minimalDuration = Long.parseLong (parts [0]);
        if (minimalDuration <= 0) {
            minDurationButton.setText (Constants.MIN_DURATION_BUTTON_LABEL);
            minimalDuration = 0;
        } else if (minimalDuration > 0) {
            minDurationButton.setText ("Minimal Duration: " +
                    SearchUtil.HHMMSSmmmFormat (minimalDuration));
        }
        
        maximalDuration = Long.parseLong (parts [1]);
        if (maximalDuration <= 0) {
            maxDurationButton.setText (Constants.MAX_DURATION_BUTTON_LABEL);
            maximalDuration = 0;
        } else if (maximalDuration > 0) {
            maxDurationButton.setText ("Maximal Duration: " +
                    SearchUtil.HHMMSSmmmFormat (maximalDuration));
        }
        beginAfter = Long.parseLong (parts [2]);
        if (beginAfter <= 0) {
            beginAfterButton.setText (Constants.BEGIN_AFTER_BUTTON_LABEL);
            beginAfter = 0;
        } else if (beginAfter > 0) {
            beginAfterButton.setText ("Begin After: " +
                    SearchUtil.HHMMSSmmmFormat (beginAfter));
        }
        endBefore = Long.parseLong (parts [3]);
        if (endBefore <= 0) {
            endBeforeButton.setText (Constants.END_BEFORE_BUTTON_LABEL);
            endBefore = 0;
        } else if (endBefore > 0) {
            endBeforeButton.setText ("End Before: " +
                    SearchUtil.HHMMSSmmmFormat (endBefore));
        }
    }


    /**
     * Produces the history form of the query: a leading separator, then the case and match modes,
     * the nine patterns, the twelve labels as text/code pairs (row labels first, then column
     * labels), the three tier entries and the colon-joined time limits, 40 parts in the layout
     * setQuery reads.
     */
    public String makeSaveableQuery() {
        
        // Label text is saved along with the code, so a restored label reads exactly as before. An
        // empty tier combo contributes the text null through string concatenation.
        String result = 
            Constants.SAFE_SPLITTER +
            (String) caseModeChooser.getSelectedItem() +
            Constants.SAFE_SPLITTER +
            (String) matchModeChooser.getSelectedItem() +
            Constants.SAFE_SPLITTER +
            patternField_1.getText() +
            Constants.SAFE_SPLITTER +
            patternField_2.getText() +
            Constants.SAFE_SPLITTER +
            patternField_3.getText() +
            Constants.SAFE_SPLITTER +
            patternField_4.getText() +
            Constants.SAFE_SPLITTER +
            patternField_5.getText() +
            Constants.SAFE_SPLITTER +
            patternField_6.getText() +
            Constants.SAFE_SPLITTER +
            patternField_7.getText() +
            Constants.SAFE_SPLITTER +
            patternField_8.getText() +
            Constants.SAFE_SPLITTER +
            patternField_9.getText() +
            Constants.SAFE_SPLITTER +
            relation_1_2.getText() +
            Constants.SAFE_SPLITTER +
            relation_1_2.constraint +
            Constants.SAFE_SPLITTER +
            relation_2_3.getText() +
            Constants.SAFE_SPLITTER +
            relation_2_3.constraint +
            Constants.SAFE_SPLITTER +
            relation_4_5.getText() +
            Constants.SAFE_SPLITTER +
            relation_4_5.constraint +
            Constants.SAFE_SPLITTER +
            relation_5_6.getText() +
            Constants.SAFE_SPLITTER +
            relation_5_6.constraint +
            Constants.SAFE_SPLITTER +
            relation_7_8.getText() +
            Constants.SAFE_SPLITTER +
            relation_7_8.constraint +
            Constants.SAFE_SPLITTER +
            relation_8_9.getText() +
            Constants.SAFE_SPLITTER +
            relation_8_9.constraint +
            Constants.SAFE_SPLITTER +
            relation_1_4.getText() +
            Constants.SAFE_SPLITTER +
            relation_1_4.constraint +
            Constants.SAFE_SPLITTER +
            relation_2_5.getText() +
            Constants.SAFE_SPLITTER +
            relation_2_5.constraint +
            Constants.SAFE_SPLITTER +
            relation_3_6.getText() +
            Constants.SAFE_SPLITTER +
            relation_3_6.constraint +
            Constants.SAFE_SPLITTER +
            relation_4_7.getText() +
            Constants.SAFE_SPLITTER +
            relation_4_7.constraint +
            Constants.SAFE_SPLITTER +
            relation_5_8.getText() +
            Constants.SAFE_SPLITTER +
            relation_5_8.constraint +
            Constants.SAFE_SPLITTER +
            relation_6_9.getText() +
            Constants.SAFE_SPLITTER +
            relation_6_9.constraint +
            Constants.SAFE_SPLITTER +
            layer1Tiers.getSelectedItem() +
            Constants.SAFE_SPLITTER +
            layer2Tiers.getSelectedItem() +
            Constants.SAFE_SPLITTER +
            layer3Tiers.getSelectedItem() +
            Constants.SAFE_SPLITTER +
            minimalDuration +
            ":" +
            maximalDuration +
            ":" +
            beginAfter +
            ":" +
            endBefore;
            
        
        return result;
    }
    
    
    /**
     * Builds the string handed to mediator.doQuery: a header with the four time limits, then for
     * each field in grid order its pattern, the shared mode comment, its constraint to the right
     * and its constraint downward, with each row's tier entry after that row. Unlike
     * makeSaveableQuery it sends only constraint codes, never label text.
     */
    private String encodeQuery() {
        
    	// convert the user query string into a mediator query string
        
        String comment = Constants.ANNOTATIONS + Constants.MODE_SPLITTER + 
            (String) caseModeChooser.getSelectedItem() +
            Constants.MODE_SPLITTER + 
            (String) matchModeChooser.getSelectedItem();
        
        // Header: minimalDuration, maximalDuration, beginAfter and endBefore joined by commas,
        // e.g. 0,5000,0,0, followed by the fixed literal list and a separator.
        String encodedQuery = 
            minimalDuration + "," +
            maximalDuration + "," +
            beginAfter + "," +
            endBefore + "," +
             "3, 3, 1, 1, 1" + 
         Constants.SAFE_SPLITTER;
        
        // Each pattern is followed by the same comment, so every cell carries the case and match
        // modes chosen for the whole query.
        encodedQuery += patternField_1.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;

        // For field 1 the horizontal code (1_2) comes before the vertical one (1_4); every cell
        // keeps this right-then-down order.
        encodedQuery += relation_1_2.constraint + Constants.SAFE_SPLITTER;
        encodedQuery += relation_1_4.constraint + Constants.SAFE_SPLITTER;
        encodedQuery += patternField_2.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;
        encodedQuery += relation_2_3.constraint + Constants.SAFE_SPLITTER;
        encodedQuery += relation_2_5.constraint + Constants.SAFE_SPLITTER;
        encodedQuery +=  patternField_3.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;
        // Field 3 has no right neighbour, so CONSTRAINT_NONE fills its horizontal slot, keeping
        // each cell at exactly two constraint slots.
        encodedQuery +=  Constants.CONSTRAINT_NONE +
            Constants.SAFE_SPLITTER;
        encodedQuery +=   relation_3_6.constraint +
            Constants.SAFE_SPLITTER;
        // The tier entry closes row 1; rows 2 and 3 end the same way, so the string holds three
        // cells and then a tier, three times over.
        encodedQuery +=  layer1Tiers.getSelectedItem() +
            Constants.SAFE_SPLITTER;
        encodedQuery += patternField_4.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;
        encodedQuery +=   relation_4_5.constraint +
            Constants.SAFE_SPLITTER;
        encodedQuery +=  relation_4_7.constraint +
            Constants.SAFE_SPLITTER;
        encodedQuery += patternField_5.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;
        encodedQuery += relation_5_6.constraint + Constants.SAFE_SPLITTER;
        encodedQuery += relation_5_8.constraint + Constants.SAFE_SPLITTER;
        encodedQuery += patternField_6.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;
        encodedQuery +=  Constants.CONSTRAINT_NONE +
            Constants.SAFE_SPLITTER;
        encodedQuery +=   relation_6_9.constraint +
            Constants.SAFE_SPLITTER;
        encodedQuery +=   layer2Tiers.getSelectedItem() +
            Constants.SAFE_SPLITTER;
        // Row 3 has nothing below it, so fields 7 and 8 get CONSTRAINT_NONE as their vertical slot
        // and field 9 gets it for both slots.
        encodedQuery +=   patternField_7.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;
        encodedQuery +=    relation_7_8.constraint + Constants.SAFE_SPLITTER;
        encodedQuery +=   Constants.CONSTRAINT_NONE + Constants.SAFE_SPLITTER;
        encodedQuery +=   patternField_8.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;
        encodedQuery +=   relation_8_9.constraint +
            Constants.SAFE_SPLITTER;
        encodedQuery +=   Constants.CONSTRAINT_NONE + Constants.SAFE_SPLITTER;
        encodedQuery +=   patternField_9.getText() +
            Constants.SAFE_SPLITTER + comment + Constants.SAFE_SPLITTER;
        encodedQuery +=   Constants.CONSTRAINT_NONE + Constants.SAFE_SPLITTER;
        encodedQuery +=  Constants.CONSTRAINT_NONE + Constants.SAFE_SPLITTER;
        // The last tier entry ends the string, with no trailing separator.
        encodedQuery +=   layer3Tiers.getSelectedItem();
        
        return encodedQuery;
    }
    
    
    /**
     * Single handler for Find, Clear, the four time buttons and every popup item, told apart by
     * the identity of the event source. Popup items fall into the final else branch and act on
     * popupSource.
     */
    public void actionPerformed  (ActionEvent event) {
        
        Object source = event.getSource();
        int constraintValue;
        
        // Nothing is sent or recorded unless checkQueryValidity passes; on failure it has already
        // shown a message and marked the offending cells.
        if (source == findButton) {
            if (checkQueryValidity()) {
                // The query is submitted before the result panel starts updating, and only then is
                // the saveable form added to the history and the whole history written to the
                // persistent store.
                mediator.doQuery (encodeQuery(), queryId);
                resultPanel.startUpdating();
                historyPanel.remember (makeSaveableQuery());
                
                mediator.putPersistent (Constants.MULTIPLE_TIER_HISTORY_KEY,
                    historyPanel.getHistory());
            }
        } else if (source == clearButton) {
            
            // Clear resets the patterns, labels, tier selections and all four limits with their
            // button texts, then calls historyPanel.reset; the mode selections are kept.
            resetPatterns();
            resetRelations();
            layer1Tiers.setSelectedIndex (0);
            layer2Tiers.setSelectedIndex (0);
            layer3Tiers.setSelectedIndex (0);
            minDurationButton.setText (Constants.MIN_DURATION_BUTTON_LABEL);
            minimalDuration = 0;
            maxDurationButton.setText (Constants.MAX_DURATION_BUTTON_LABEL);
            maximalDuration = 0;
            beginAfterButton.setText (Constants.BEGIN_AFTER_BUTTON_LABEL);
            beginAfter = 0;
            endBeforeButton.setText (Constants.END_BEFORE_BUTTON_LABEL);
            endBefore = 0;
            
            historyPanel.reset();
            
        } else if (source == minDurationButton) {
            
            // The dialog opens with the current value formatted by HHMMSSmmmFormat; a cancelled
            // dialog returns null and changes nothing.
            String input = JOptionPane.showInputDialog (this,
                    "<html> Enter a Minimal Duration for the complete pattern as: " +
                    "<ul> <li> milliseconds <li> hours:minutes:seconds.milliseconds </ul> " +
                    "<p> Enter a value <= 0 to undefine the Minimal Duration</html>" ,
                    SearchUtil.HHMMSSmmmFormat (minimalDuration));
            if (input != null) {
                // The parsed value is stored at once and each rejection path below resets it to 0,
                // so an invalid entry removes the limit rather than keeping the old one.
                minimalDuration = SearchUtil.parseTimeString (input);
               
                // parseTimeString returns this value for input it cannot interpret
                if (minimalDuration == SearchUtil.ILLEGAL_TIME_FLAG) {  
                    JOptionPane.showMessageDialog (null,
                        "Could not interpret: " + input,
                        "Illegal number format",
                        JOptionPane.ERROR_MESSAGE);
                    minimalDuration = 0;
                } else if (minimalDuration <= 0) {
                    // Zero or a negative entry removes the limit and restores the default label.
                    minDurationButton.setText (Constants.MIN_DURATION_BUTTON_LABEL);
                    minimalDuration = 0;
                } else {
                    // A positive minimum must not exceed a set maximum (a maximum of 0 means
                    // unset), e.g. a minimum of 8000 with a maximum of 5000 is rejected.
                    if (maximalDuration != 0 && minimalDuration > maximalDuration) {
                        JOptionPane.showMessageDialog(null,
                            "The Minimal Duration must be smaller than the Maximal Duration",
                            "Impossible value",
                            JOptionPane.ERROR_MESSAGE);
                        minimalDuration = 0;
                    } else if (beginAfter > 0 && endBefore > 0 &&
                                minimalDuration > (endBefore - beginAfter)) {
                        // Reached when both window ends are set and the minimum exceeds the gap
                        // between them: beginAfter 1000 and endBefore 3000 leave 2000 ms, so a
                        // minimum of 2500 lands here.
                        JOptionPane.showMessageDialog (null,
                            "The Minimal Duration must be smaller than (end before - begin after)",
                            "Impossible value",
                            JOptionPane.ERROR_MESSAGE);
                        minimalDuration = 0;
                    } else if (minimalDuration > 0) {
                        minDurationButton.setText ("Minimal Duration: " +
                            SearchUtil.HHMMSSmmmFormat (minimalDuration));
                    }
                }
            }
        } else if (source == maxDurationButton) {
            
            String input = JOptionPane.showInputDialog (this,
                    "<html> Enter a Maximal Duration for the complete pattern as: " +
                    "<ul> <li> milliseconds <li> hours:minutes:seconds.milliseconds </ul> " +
                    "<p> Enter a value <= 0 to undefine the Minimal Duration</html>" ,
                    SearchUtil.HHMMSSmmmFormat (maximalDuration));
            if (input != null) {
                // Same flow as the minimum: an unparsable, non-positive or rejected entry leaves
                // maximalDuration at 0.
                maximalDuration = SearchUtil.parseTimeString (input);
               
                if (maximalDuration == SearchUtil.ILLEGAL_TIME_FLAG) {  
                    JOptionPane.showMessageDialog (null,
                        "Could not interpret: " + input,
                        "Illegal number format",
                        JOptionPane.ERROR_MESSAGE);
                    maximalDuration = 0;
                } else if (maximalDuration <= 0) {
                    maxDurationButton.setText (Constants.MAX_DURATION_BUTTON_LABEL);
                    maximalDuration = 0;
                } else if (maximalDuration < minimalDuration) {
                    // Reached when the new maximum is below the current minimum; an unset minimum
                    // is 0, so any positive maximum passes in that case.
                    JOptionPane.showMessageDialog(null,
                        "The Maximal Duration must be bigger than the Minimal Duration",
                        "Impossible value",
                        JOptionPane.ERROR_MESSAGE);
                    maximalDuration = 0;
                } else if (maximalDuration > 0) {
                    maxDurationButton.setText ("Maximal Duration: " +
                            SearchUtil.HHMMSSmmmFormat (maximalDuration));
                }
            }
        } else if (source == beginAfterButton) {
            
            String input = JOptionPane.showInputDialog (this,
                    "<html> Enter a time after which the pattern must begin as: " +
                    "<ul> <li> milliseconds <li> hours:minutes:seconds.milliseconds </ul> " +
                    "<p> Enter a value <= 0 to undefine the Minimal Duration</html>" ,
                    SearchUtil.HHMMSSmmmFormat (beginAfter));
            if (input != null) {
                // The begin-after time is checked against endBefore and against the minimum
                // duration, which must still fit in the window.
                beginAfter = SearchUtil.parseTimeString (input);
               
                if (beginAfter == SearchUtil.ILLEGAL_TIME_FLAG) {  
                    JOptionPane.showMessageDialog (null,
                        "Could not interpret: " + input,
                        "Illegal number format",
                        JOptionPane.ERROR_MESSAGE);
                    beginAfter = 0;
                } else if (beginAfter <= 0) {
                    beginAfterButton.setText (Constants.BEGIN_AFTER_BUTTON_LABEL);
                    beginAfter = 0;
                } else if (endBefore != 0 && beginAfter > endBefore) {
                    // Reached when beginAfter is later than a set endBefore; with endBefore at 0
                    // (unset) that test is skipped.
                    JOptionPane.showMessageDialog(null,
                        "The Begin After time must be smaller than the End Before time",
                        "Impossible value",
                        JOptionPane.ERROR_MESSAGE);
                    beginAfter = 0;
                } else if (minimalDuration > 0 && endBefore > 0 &&
                        minimalDuration > (endBefore - beginAfter)) {
                    // Reached when the minimum no longer fits in endBefore - beginAfter: with a
                    // minimum of 3000 and endBefore 5000, any beginAfter above 2000 lands here.
                    JOptionPane.showMessageDialog (null,
                        "The Minimal Duration must be smaller than (end before - begin after)",
                        "Impossible value",
                        JOptionPane.ERROR_MESSAGE);
                    beginAfter = 0;
                } else if (beginAfter > 0) {
                    beginAfterButton.setText ("Begin After: " +
                            SearchUtil.HHMMSSmmmFormat (beginAfter));
                }
            }
        } else if (source == endBeforeButton) {
        
            String input = JOptionPane.showInputDialog (this,
                    "<html> Enter a time before which the pattern must end as: " +
                    "<ul> <li> milliseconds <li> hours:minutes:seconds.milliseconds </ul> " +
                    "<p> Enter a value <= 0 to undefine the Minimal Duration</html>" ,
                    SearchUtil.HHMMSSmmmFormat (endBefore));
            if (input != null) {
                // The end-before time is checked against beginAfter and the minimum duration in
                // the same way.
                endBefore = SearchUtil.parseTimeString (input);
               
                if (endBefore == SearchUtil.ILLEGAL_TIME_FLAG) {  
                    JOptionPane.showMessageDialog (null,
                        "Could not interpret: " + input,
                        "Illegal number format",
                        JOptionPane.ERROR_MESSAGE);
                    endBefore = 0;
                } else if (endBefore <= 0) {
                    endBeforeButton.setText (Constants.END_BEFORE_BUTTON_LABEL);
                    endBefore = 0;
                } else if (endBefore < beginAfter) {
                    // Reached when endBefore is earlier than beginAfter; an unset beginAfter is 0,
                    // so this cannot trigger in that case.
                    JOptionPane.showMessageDialog (null,
                        "The End Before time must be bigger than the Begin After time",
                        "Impossible value",
                        JOptionPane.ERROR_MESSAGE);
                    endBefore = 0;
                } else if (minimalDuration > 0 && beginAfter > 0 &&
                        minimalDuration > (endBefore - beginAfter)) {
                    // Reached when endBefore - beginAfter is shorter than the minimum, e.g.
                    // beginAfter 1000, a minimum of 3000 and endBefore 3500.
                    JOptionPane.showMessageDialog (null,
                        "The Minimal Duration must be smaller than (end before - begin after)",
                        "Impossible value",
                        JOptionPane.ERROR_MESSAGE);
                    endBefore = 0;
                } else if (endBefore > 0) {
                    endBeforeButton.setText ("End Before: " +
                            SearchUtil.HHMMSSmmmFormat (endBefore));
                }
            }
        } else {
            // Horizontal count and time items ask for a number; a negative result from
            // getConstraintValue (cancel, bad input or a refused value) leaves the label
            // untouched. Otherwise the label reads e.g. ' = 3 annotations ' and the code is the
            // constant prefix with the number appended, with the singular word when N is 1.
            if (source == hAnnEqual) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" = " + constraintValue + " " + 
                            "annotation ");
                    } else {
                        popupSource.setText (" = " + constraintValue + " " + 
                            "annotations ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_POSITION_EQUAL + constraintValue);
                }
            } else if (source == hAnnMore) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" > " + constraintValue + " " + 
                            "annotation ");
                    } else {
                        popupSource.setText (" > " + constraintValue + " " + 
                            "annotations ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_POSITION_MORE + constraintValue);
                }
            } else if (source == hAnnLess) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" < " + constraintValue + " " + 
                            "annotation ");
                    } else {
                        popupSource.setText (" < " + constraintValue + " " + 
                            "annotations ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_POSITION_LESS + constraintValue);
                }
            } else if (source == hMilEqual) {
                // Time variants are built the same way, e.g. '> X milliseconds' with 250 gives the
                // text ' > 250 milliseconds ' and CONSTRAINT_TIME_MORE followed by 250.
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" = " + constraintValue + " " + 
                            "millisecond ");
                    } else {
                        popupSource.setText (" = " + constraintValue + " " + 
                            "milliseconds ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_TIME_EQUAL + constraintValue);
                }
            } else if (source == hMilMore) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" > " + constraintValue + " " + 
                            "millisecond ");
                    } else {
                        popupSource.setText (" > " + constraintValue + " " + 
                            "milliseconds ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_TIME_MORE + constraintValue);
                }
            } else if (source == hMilLess) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" < " + constraintValue + " " + 
                            "millisecond ");
                    } else {
                        popupSource.setText (" < " + constraintValue + " " + 
                            "milliseconds ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_TIME_LESS + constraintValue);
                }
            } else if (source == hNoConstraint) {
                // No constraint shows the item text padded with spaces, so the label is non-empty
                // and counts as a defined constraint in checkQueryValidity, while its code is
                // CONSTRAINT_NONE.
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_NONE);
            } else if (source == hClear) {
                // Clear empties the label text, so checkQueryValidity treats the label as absent.
                popupSource.setText ("");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_NONE);
            } else if (source == vFullyAligned) {
                // The fixed overlap relations need no number: the item text becomes the label text
                // and the matching constant becomes the code.
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_ALIGNED);
            } else if (source == vOverlap) {
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_OVERLAP);
            } else if (source == vLeftOverlap) {
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_LEFT_OVERLAP);
            } else if (source == vRightOverlap) {
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_RIGHT_OVERLAP);
            } else if (source == vSurrounding) {
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_SURROUNDING);
            } else if (source == vWithin) {
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_WITHIN);
            } else if (source == vNoOverlap) {
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_NO_OVERLAP);
            } else if (source == vBeginBeginEqual) {
                // Time difference items follow the count pattern, e.g. 'begin time - end time < X
                // milliseconds' with 40 gives CONSTRAINT_BEGIN_END_LESS followed by 40;
                // getConstraintValue refuses 0 for < items.
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" begin time - begin time = " + constraintValue + " " + 
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" begin time - begin time = " + constraintValue + " " + 
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_BEGIN_BEGIN_EQUAL + constraintValue);
                }
            } else if (source == vBeginBeginLess) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" begin time - begin time < " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" begin time - begin time < " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_BEGIN_BEGIN_LESS + constraintValue);
                }
            } else if (source == vBeginBeginMore) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" begin time - begin time > " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" begin time - begin time > " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_BEGIN_BEGIN_MORE + constraintValue);
                }
            } else if (source == vBeginEndEqual) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" begin time - end time = " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" begin time - end time = " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_BEGIN_END_EQUAL + constraintValue);
                }
            } else if (source == vBeginEndLess) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" begin time - end time < " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" begin time - end time < " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_BEGIN_END_LESS + constraintValue);
                }
            } else if (source == vBeginEndMore) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" begin time - end time > " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" begin time - end time > " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_BEGIN_END_MORE + constraintValue);
                }
            } else if (source == vEndBeginEqual) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" end time - begin time = " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" end time - begin time = " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_END_BEGIN_EQUAL + constraintValue);
                }
            } else if (source == vEndBeginLess) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" end time - begin time < " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" end time - begin time < " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_END_BEGIN_LESS + constraintValue);
                }
            } else if (source == vEndBeginMore) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" end time - begin time > " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" end time - begin time > " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_END_BEGIN_MORE + constraintValue);
                }
            } else if (source == vEndEndEqual) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" end time - end time = " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" end time - end time = " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_END_END_EQUAL + constraintValue);
                }
            } else if (source == vEndEndLess) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" end time - end time < " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" end time - end time < " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_END_END_LESS + constraintValue);
                }
            } else if (source == vEndEndMore) {
                constraintValue = getConstraintValue (((JMenuItem) source).getText());
                if (constraintValue >= 0) {
                    if (constraintValue == 1) {
                        popupSource.setText (" end time - end time > " + constraintValue + " " +
                            "millisecond" + " ");
                    } else {
                        popupSource.setText (" end time - end time > " + constraintValue + " " +
                            "milliseconds" + " ");
                    }    
                    ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_END_END_MORE + constraintValue);
                }
            } else if (source == vNoConstraint) {
                // Vertical no constraint and clear behave like their horizontal counterparts: the
                // first leaves visible text with code CONSTRAINT_NONE, the second empties the
                // label.
                popupSource.setText (" " + ((JMenuItem) source).getText() + " ");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_NONE);
            } else if (source == vClear) {
                popupSource.setText ("");
                ((ConstraintLabel) popupSource).constraint = (Constants.CONSTRAINT_NONE);
            }
            
            // Focus returns to the edited label after the popup closes.
            popupSource.requestFocus();
        }
        
        // Marks the layout invalid, since a label's new text can change its size.
        invalidate();
    }

    
    /**
     * Runs five checks in order and stops at the first that fails, after one error dialog: every
     * filled field needs a filled grid neighbour, NOT() must not be empty, each labelled
     * constraint needs both its fields, each pair of filled neighbours needs a labelled
     * constraint, and in regexp mode every field must compile. Failures are marked in the widgets
     * with Constants.UNDEFINED_CONSTRAINT.
     */
    private boolean checkQueryValidity() {
    
        boolean isAllRight = true;
        
        // Markers left by an earlier failed run are removed first, from labels and fields alike,
        // so the checks below do not mistake them for user input.
        if (relation_1_2.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_1_2.setText ("");
        }
        if (relation_2_3.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_2_3.setText ("");
        }
        if (relation_1_4.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_1_4.setText ("");
        }
        if (relation_2_5.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_2_5.setText ("");
        }
        if (relation_3_6.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_3_6.setText ("");
        }
        if (relation_4_5.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_4_5.setText ("");
        }
        if (relation_5_6.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_5_6.setText ("");
        }
        if (relation_4_7.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_4_7.setText ("");
        }
        if (relation_5_8.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_5_8.setText ("");
        }
        if (relation_6_9.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_6_9.setText ("");
        }
        if (relation_7_8.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_7_8.setText ("");
        }
        if (relation_8_9.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            relation_8_9.setText ("");
        }
        // Fields get the same clean-up because a failed run writes the marker into empty fields
        // too.
        if (patternField_1.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_1.setText ("");
        }
        if (patternField_2.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_2.setText ("");
        }
        if (patternField_3.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_3.setText ("");
        }
        if (patternField_4.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_4.setText ("");
        }
        if (patternField_5.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_5.setText ("");
        }
        if (patternField_6.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_6.setText ("");
        }
        if (patternField_7.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_7.setText ("");
        }
        if (patternField_8.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_8.setText ("");
        }
        if (patternField_9.getText().equals (Constants.UNDEFINED_CONSTRAINT)) {
            patternField_9.setText ("");
        }
      
        // Counts fields with non-blank text; with 0 or 1 filled fields the neighbour and NOT()
        // checks are skipped.
        int nrEnteredFields = 0;
        if (patternField_1.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        if (patternField_2.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        if (patternField_3.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        if (patternField_4.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        if (patternField_5.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        if (patternField_6.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        if (patternField_7.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        if (patternField_8.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        if (patternField_9.getText().trim().length() > 0) {
            nrEnteredFields++;
        }
        
        // Each filled field needs at least one filled grid neighbour (left, right, above or
        // below), e.g. fields 1 and 9 filled alone fail, because neither touches the other.
        if (nrEnteredFields > 1) {
            if (patternField_1.getText().trim().length() > 0 &&
                    patternField_2.getText().trim().length() == 0 &&
                    patternField_4.getText().trim().length() == 0) {
                isAllRight = false;
            }
            if (patternField_2.getText().trim().length() > 0 &&
                    patternField_1.getText().trim().length() == 0 &&
                    patternField_3.getText().trim().length() == 0 &&
                    patternField_5.getText().trim().length() == 0) {
                isAllRight = false;
            }
            if (patternField_3.getText().trim().length() > 0 &&
                    patternField_2.getText().trim().length() == 0 &&
                    patternField_6.getText().trim().length() == 0) {
                isAllRight = false;
            }
            if (patternField_4.getText().trim().length() > 0 &&
                    patternField_1.getText().trim().length() == 0 &&
                    patternField_5.getText().trim().length() == 0 &&
                    patternField_7.getText().trim().length() == 0) {
                isAllRight = false;
            }
            if (patternField_5.getText().trim().length() > 0 &&
                    patternField_2.getText().trim().length() == 0 &&
                    patternField_4.getText().trim().length() == 0 &&
                    patternField_6.getText().trim().length() == 0 &&
                    patternField_8.getText().trim().length() == 0) {
                isAllRight = false;
            }
            if (patternField_6.getText().trim().length() > 0 &&
                    patternField_5.getText().trim().length() == 0 &&
                    patternField_3.getText().trim().length() == 0 &&
                    patternField_9.getText().trim().length() == 0) {
                isAllRight = false;
            }
            if (patternField_7.getText().trim().length() > 0 &&
                    patternField_4.getText().trim().length() == 0 &&
                    patternField_8.getText().trim().length() == 0) {
                isAllRight = false;
            }
            if (patternField_8.getText().trim().length() > 0 &&
                    patternField_7.getText().trim().length() == 0 &&
                    patternField_5.getText().trim().length() == 0 &&
                    patternField_9.getText().trim().length() == 0) {
                isAllRight = false;
            }
            if (patternField_9.getText().trim().length() > 0 &&
                    patternField_8.getText().trim().length() == 0 &&
                    patternField_6.getText().trim().length() == 0) {
                isAllRight = false;
            }
        }
        
        // Returns at once, so the later checks do not run on a disconnected grid.
        if (!isAllRight) {               
            JOptionPane.showMessageDialog (null,
                "Please make sure that all non empty patterns are connected " +
                "with constraints",
                "Illegal query",
                JOptionPane.ERROR_MESSAGE);

            return isAllRight;
        }
        
        // When several fields are filled, a field that is exactly NOT() after trimming is refused
        // and receives focus; with several such fields the last one ends up focused.
        if (nrEnteredFields > 1) {
            if (patternField_1.getText().trim().equals ("NOT()")) {
                patternField_1.requestFocus();
                isAllRight = false;
            }
            if (patternField_2.getText().trim().equals ("NOT()")) {
                patternField_2.requestFocus();
                isAllRight = false;
            }
            if (patternField_3.getText().trim().equals ("NOT()")) {
                patternField_3.requestFocus();
                isAllRight = false;
            }
            if (patternField_4.getText().trim().equals ("NOT()")) {
                patternField_4.requestFocus();
                isAllRight = false;
            }
            if (patternField_5.getText().trim().equals ("NOT()")) {
                patternField_5.requestFocus();
                isAllRight = false;
            }
            if (patternField_6.getText().trim().equals ("NOT()")) {
                patternField_6.requestFocus();
                isAllRight = false;
            }
            if (patternField_7.getText().trim().equals ("NOT()")) {
                patternField_7.requestFocus();
                isAllRight = false;
            }
            if (patternField_8.getText().trim().equals ("NOT()")) {
                patternField_8.requestFocus();
                isAllRight = false;
            }
            if (patternField_9.getText().trim().equals ("NOT()")) {
                patternField_9.requestFocus();
                isAllRight = false;
            }
        }
        
        if (!isAllRight) {               
            JOptionPane.showMessageDialog (null,
                "A NOT() must have a value between ( and ) ",
                "Illegal NOT() pattern",
                JOptionPane.ERROR_MESSAGE);

            return isAllRight;
        }
        
        // check if the constraints are connected to two patterns
        if (relation_1_2.getText().trim().length() > 0) {
            // A missing field is filled with the marker, which shows the user which cell to
            // complete; the marker is cleared at the start of the next run.
            if (patternField_1.getText().trim().length() == 0) {
                patternField_1.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_2.getText().trim().length() == 0) {
                patternField_2.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_2_3.getText().trim().length() > 0) {
            if (patternField_2.getText().trim().length() == 0) {
                patternField_2.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_3.getText().trim().length() == 0) {
                patternField_3.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_1_4.getText().trim().length() > 0) {
            if (patternField_1.getText().trim().length() == 0) {
                patternField_1.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_4.getText().trim().length() == 0) {
                patternField_4.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_2_5.getText().trim().length() > 0) {
            if (patternField_2.getText().trim().length() == 0) {
                patternField_2.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_5.getText().trim().length() == 0) {
                patternField_5.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_3_6.getText().trim().length() > 0) {
            if (patternField_3.getText().trim().length() == 0) {
                patternField_3.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_6.getText().trim().length() == 0) {
                patternField_6.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_4_5.getText().trim().length() > 0) {
            if (patternField_4.getText().trim().length() == 0) {
                patternField_4.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_5.getText().trim().length() == 0) {
                patternField_5.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_5_6.getText().trim().length() > 0) {
            if (patternField_5.getText().trim().length() == 0) {
                patternField_5.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_6.getText().trim().length() == 0) {
                patternField_6.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_4_7.getText().trim().length() > 0) {
            if (patternField_4.getText().trim().length() == 0) {
                patternField_4.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_7.getText().trim().length() == 0) {
                patternField_7.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_5_8.getText().trim().length() > 0) {
            if (patternField_5.getText().trim().length() == 0) {
                patternField_5.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_8.getText().trim().length() == 0) {
                patternField_8.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_6_9.getText().trim().length() > 0) {
            if (patternField_6.getText().trim().length() == 0) {
                patternField_6.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_9.getText().trim().length() == 0) {
                patternField_9.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_7_8.getText().trim().length() > 0) {
            if (patternField_7.getText().trim().length() == 0) {
                patternField_7.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_8.getText().trim().length() == 0) {
                patternField_8.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (relation_8_9.getText().trim().length() > 0) {
            if (patternField_8.getText().trim().length() == 0) {
                patternField_8.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_9.getText().trim().length() == 0) {
                patternField_9.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        
        // After all marking is done, the user sees one dialog covering every marked field.
        if (!isAllRight) {               
            JOptionPane.showMessageDialog (null,
                "Please define the patterns marked with XXXX",
                "Illegal query",
                JOptionPane.ERROR_MESSAGE);
            return isAllRight;
        }
        
        // check if all entered patterns are connected with constraints
        
        if (patternField_1.getText().trim().length() > 0) {
            // Mirror of the previous check: two filled neighbours with a blank label get the
            // marker in the label, e.g. fields 1 and 2 filled with label 1_2 empty.
            if (patternField_2.getText().trim().length() > 0 &&
                    relation_1_2.getText().trim().length() == 0) {
                relation_1_2.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_4.getText().trim().length() > 0 &&
                    relation_1_4.getText().trim().length() == 0) {
                relation_1_4.setText(Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        if (patternField_2.getText().trim().length() > 0) {
            if (patternField_3.getText().trim().length() > 0 &&
                    relation_2_3.getText().trim().length() == 0) {
                relation_2_3.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_5.getText().trim().length() > 0 &&
                    relation_2_5.getText().trim().length() == 0) {
                relation_2_5.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
        }
        // Each neighbour pair is checked once, from its lower-numbered cell, so cells 3, 6, 7 and
        // 8 need only one test each.
        if (patternField_3.getText().trim().length() > 0 &&
                patternField_6.getText().trim().length() > 0 &&
                relation_3_6.getText().trim().length() == 0) {
            relation_3_6.setText (Constants.UNDEFINED_CONSTRAINT);
            isAllRight = false;
        }
        
        if (patternField_4.getText().trim().length() > 0) {
            if (patternField_7.getText().trim().length() > 0 &&
                    relation_4_7.getText().trim().length() == 0) {
                relation_4_7.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_5.getText().trim().length() > 0 &&
                    relation_4_5.getText().trim().length() == 0) {
                relation_4_5.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            
        }
        if (patternField_5.getText().trim().length() > 0) {
            if (patternField_6.getText().trim().length() > 0 &&
                    relation_5_6.getText().trim().length() == 0) {
                relation_5_6.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            if (patternField_8.getText().trim().length() > 0 &&
                    relation_5_8.getText().trim().length() == 0) {
                relation_5_8.setText (Constants.UNDEFINED_CONSTRAINT);
                isAllRight = false;
            }
            
        }
        if (patternField_6.getText().trim().length() > 0 &&
                patternField_9.getText().trim().length() > 0 &&
                relation_6_9.getText().trim().length() == 0) {
            relation_6_9.setText (Constants.UNDEFINED_CONSTRAINT);
            isAllRight = false;
        }
        if (patternField_7.getText().trim().length() > 0 &&
                patternField_8.getText().trim().length() > 0 &&
                relation_7_8.getText().trim().length() == 0) {
            relation_7_8.setText (Constants.UNDEFINED_CONSTRAINT);
            isAllRight = false;
        }
        if (patternField_8.getText().trim().length() > 0 &&
                patternField_9.getText().trim().length() > 0 &&
                relation_8_9.getText().trim().length() == 0) {
            relation_8_9.setText (Constants.UNDEFINED_CONSTRAINT);
            isAllRight = false;
        }
        
        if (!isAllRight) {               
            JOptionPane.showMessageDialog (null,
                "Please define the constraints marked with XXXX",
                "Not all constraints are defined",
                JOptionPane.ERROR_MESSAGE);
            return isAllRight;
        }
        
        // Applies only in regexp match mode; fields are compiled in grid order and the first
        // invalid one gets focus. Empty fields compile and pass.
        if (((String) matchModeChooser.getSelectedItem())
                .equals (Constants.REGEXP_MATCH)) {
            isAllRight = checkRegexp (patternField_1);
            if (!isAllRight) {
                patternField_1.requestFocus();
                return false;
            }
            isAllRight = checkRegexp (patternField_2);
            if (!isAllRight) {
                patternField_2.requestFocus();
                return false;
            }
            isAllRight = checkRegexp (patternField_3);
            if (!isAllRight) {
                patternField_3.requestFocus();
                return false;
            }
            isAllRight = checkRegexp (patternField_4);
            if (!isAllRight) {
                patternField_4.requestFocus();
                return false;
            }
            isAllRight = checkRegexp (patternField_5);
            if (!isAllRight) {
                patternField_5.requestFocus();
                return false;
            }
            isAllRight = checkRegexp (patternField_6);
            if (!isAllRight) {
                patternField_6.requestFocus();
                return false;
            }
            isAllRight = checkRegexp (patternField_7);
            if (!isAllRight) {
                patternField_7.requestFocus();
                return false;
            }
            isAllRight = checkRegexp (patternField_8);
            if (!isAllRight) {
                patternField_8.requestFocus();
                return false;
            }
            isAllRight = checkRegexp (patternField_9);
            if (!isAllRight) {
                patternField_9.requestFocus();
                return false;
            }
        }
        
        // Reached only when every check passed, so this returns true.
        return isAllRight;
    }
    
    
    /**
     * Compiles the field text with java.util.regex and returns false after an error dialog and a
     * focus request if it fails; the one-element array means the loop runs once.
     */
    private boolean checkRegexp  (JTextField field) {
        
        String [] fields = new String [] {field.getText()};
        
        for (int i = 0; i < fields.length; i++) {
            try {
                Pattern.compile (fields [i]);
            } catch (Exception e) {
                JOptionPane.showMessageDialog (null,
                    "Not a valid regular expression:\n\n" + "     " + fields [i],
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
                field.requestFocus();
                return false;
            }
        }
            
        return true;
    }
    
    
    /**
     * Returns false, after an error dialog, when non-blank text consists only of N_GRAM_WILDCARD
     * tokens separated by spaces; blank text passes.
     */
    private boolean checkNGram  (JTextField field) {
        
        boolean onlyWildCards;
        String text;
        String [] parts;
        
        text = field.getText();
        if (text.trim().length() > 0) {
            // Splitting on runs of spaces keeps an empty token at the front, so ' W W' with W the
            // wildcard yields an empty first token, which is not the wildcard and lets the text
            // pass.
            parts = text.split (" +");
            onlyWildCards = true;
            for (int i = 0; i < parts.length; i++) {
// Each token is printed to standard output.
System.out.println ("prt " + parts [i]);
                if (!parts [i].equals (Constants.N_GRAM_WILDCARD)) {
                    onlyWildCards = false;
                } 
            }
            if (onlyWildCards) {
                JOptionPane.showMessageDialog (null,
                    "An n-gram pattern must contain at least one character " +
                    "other than #",
                    "Only wildcards in pattern",
                    JOptionPane.ERROR_MESSAGE);
                return false;
            }   
        }
            
        return true;
    }
    
    
    /**
     * Blanks all nine fields; the null test covers calls made before the constructor has created
     * them.
     */
    private void resetPatterns() {
        
        if (patternField_1 != null) {
            patternField_1.setText ("");
            patternField_2.setText ("");
            patternField_3.setText ("");
            patternField_4.setText ("");
            patternField_5.setText ("");
            patternField_6.setText ("");
            patternField_7.setText ("");
            patternField_8.setText ("");
            patternField_9.setText ("");
        }
    }
    
    
    /**
     * Empties every label and sets its code back to CONSTRAINT_NONE, keeping text and code
     * consistent; it has the same null guard as resetPatterns.
     */
    private void resetRelations() {
        
        if (relation_1_2 != null) {
            relation_1_2.setText ("");
            relation_1_2.constraint = (Constants.CONSTRAINT_NONE);
            relation_2_3.setText ("");
            relation_2_3.constraint = (Constants.CONSTRAINT_NONE);
            relation_1_4.setText ("");
            relation_1_4.constraint = (Constants.CONSTRAINT_NONE);
            relation_2_5.setText ("");
            relation_2_5.constraint = (Constants.CONSTRAINT_NONE);
            relation_3_6.setText ("");
            relation_3_6.constraint = (Constants.CONSTRAINT_NONE);
            relation_4_5.setText ("");
            relation_4_5.constraint = (Constants.CONSTRAINT_NONE);
            relation_5_6.setText ("");
            relation_5_6.constraint = (Constants.CONSTRAINT_NONE);
            relation_4_7.setText ("");
            relation_4_7.constraint = (Constants.CONSTRAINT_NONE);
            relation_5_8.setText ("");
            relation_5_8.constraint = (Constants.CONSTRAINT_NONE);
            relation_6_9.setText ("");
            relation_6_9.constraint = (Constants.CONSTRAINT_NONE);
            relation_7_8.setText ("");
            relation_7_8.constraint = (Constants.CONSTRAINT_NONE);
            relation_8_9.setText ("");
            relation_8_9.constraint = (Constants.CONSTRAINT_NONE);
        }
    }
    

    
    /**
     * Label whose text is what the user sees and whose constraint field is the code encodeQuery
     * sends; makeSaveableQuery and setQuery keep both.
     */
    private class ConstraintLabel
        extends JLabel
    {
        /**
         * Starts as CONSTRAINT_NONE, the code sent for a label that was never set.
         */
        public String constraint = Constants.CONSTRAINT_NONE;
        
        public ConstraintLabel() {
        
            // JLabel is transparent by default, so the background colour would not show without
            // setOpaque.
            setOpaque (true);
            setBackground (Constants.CONSTRAINT_LABEL_COLOR);
        }


    }
    
    
    /**
     * Opens the matching constraint popup when a relation label is right-clicked.
     */
    private class MouseHandler extends MouseInputAdapter {

       public void mousePressed  (MouseEvent e) {
           
           // Accepts either the platform popup trigger or a right-button press, so the menu also
           // opens on platforms whose trigger comes only on release.
           if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton (e)) {
                Object source = e.getSource();
                if (source instanceof JLabel) {
                    
                    // Stored before the menu is shown, so the item handlers know which label to
                    // update.
                    popupSource = (JLabel) source;
                    // The six labels joining cells in one column get the vertical relations menu;
                    // every other label gets the horizontal one, shown at the click point.
                    if (source == relation_1_4 || source == relation_4_7 ||
                            source == relation_2_5 || source == relation_5_8 ||
                            source == relation_3_6 || source == relation_6_9) {
                        verticalRelations.show (e.getComponent(), 
			                                   e.getX(), e.getY());
                    } else {
                        horizontalRelations.show (e.getComponent(), 
			                                   e.getX(), e.getY());

                    }

                                            
                }
           }
        }

        public void mouseClicked  (MouseEvent e) {
            if (e.getClickCount() == 2) {

            }
            
        }
    }
    
	/**
	 * Focus order over a fixed list of components that wraps at both ends. The list must not be
	 * empty, because getComponentAfter takes the index modulo its size.
	 */
	private static  class MyOwnFocusTraversalPolicy extends FocusTraversalPolicy
	{

	    Vector order;

	    /**
	     * Copies the references, so later changes to the caller's vector do not alter the order.
	     */
	    public MyOwnFocusTraversalPolicy( Vector order )        {
	        this.order = new Vector( order.size() );
	        this.order.addAll( order );
	    }

	    public Component getComponentAfter( Container focusCycleRoot,  Component
	                                        aComponent ) {
	        // Index after the current one, wrapping: with nine fields, the ninth (index 8) leads
	        // to 9 % 9 = 0. A component not in the list gives -1 + 1 = 0, the first.
	        int idx = ( order.indexOf( aComponent ) + 1 ) % order.size();
	        return ( Component ) order.get( idx );
	    }

	    public Component getComponentBefore( Container focusCycleRoot,  Component
	                                         aComponent )
	    {
	        // Index before the current one; the first entry (0) and any unknown component (-1 - 1
	        // = -2) both wrap to the last.
	        int idx = order.indexOf( aComponent ) - 1;
	        if ( idx < 0 )
	        {
	            idx = order.size() - 1;
	        }
	        return ( Component ) order.get( idx );
	    }

	    /**
	     * Default, first and last components are fixed ends of the list, whatever the focus cycle
	     * root.
	     */
	    public Component getDefaultComponent( Container focusCycleRoot )
	    {
	        return ( Component ) order.get( 0 );
	    }

	    public Component getLastComponent( Container focusCycleRoot ){
	        return ( Component ) order.lastElement();
	    }

	    public Component getFirstComponent( Container focusCycleRoot ){
	        return ( Component ) order.get( 0 );
	    }

	}


	
     
    /**
     * Asks for the number behind a count or time item, whose text is the title. Returns the
     * entered integer, or -1 when the dialog is cancelled, the input is not an integer or 0 is
     * given for a < item; a negative entry is reported and returned as entered, and callers treat
     * any negative value as no change.
     */
    private int getConstraintValue (String title) {
        
        String prompt = "";
        String input = "";
        String question = "";
        
        // Any title containing milli asks for milliseconds, all others for an annotation count.
        if (title.indexOf ("milli") >= 0) {
            question = "Please enter the time in milliseconds";
        } else {
            question = "Please enter the number of annotations";
        }
        
        input = (String) JOptionPane.showInputDialog (null,
                            question,
                            title,
                            JOptionPane.INFORMATION_MESSAGE,
                            null,
                            null,
                            "");

        int nrResults = -1;
        if (input != null) {
            try {
                nrResults = Integer.parseInt (input);
                // Negative input stays negative after the message, which the callers' >= 0 test
                // rejects.
                if (nrResults < 0) {
                    JOptionPane.showMessageDialog (this,
                        "A negative value is not allowed",
                        title,
                        JOptionPane.ERROR_MESSAGE);
                } else if (nrResults == 0 && title.indexOf ("<") >= 0) {
                    // Fewer than 0 can never hold, so 0 is refused for every < item, e.g. '< N
                    // annotations' with 0 returns -1.
                    JOptionPane.showMessageDialog (this,
                        "The value 0 is not allowed for this constraint",
                        title,
                        JOptionPane.ERROR_MESSAGE);
                    nrResults = -1;
                }
            } catch (Exception ex) {
                // A parseInt failure leaves nrResults at -1, so inputs such as 2.5 or plain text
                // are refused here.
                JOptionPane.showMessageDialog (null,
                    input + " is not a valid integer number",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
        }

        return nrResults;
    }

    

}
