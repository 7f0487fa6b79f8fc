package mpi.annex.search;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Panel that contains information about the domain of a search: the number of
 * different types involved and how many files of the different types.
 */
public class SearchDomainPanel extends JPanel implements ItemListener, ActionListener, Runnable {

    /**
     * Per-query panel. The applet mediator supplies file counts up front, so check boxes are built
     * at once; other mediators build the domain in the background and a polling thread tracks the
     * progress.
     */
    private SearchMediator mediator;
    private String queryId;
    private JPanel domainNamePanel;
    private JPanel domainTypePanel;
    private JLabel domainLabel;
    private JProgressBar progressBar;
    private Color backgroundColor;
    private JButton domainButton;

    private JLabel nEafLabel;

    private String domainTypes;

    private int nEaf;
    private int nChat;
    private int nShoebox;
    private int nPlainText;
    private int nXmlText;
    private int nHtmlText;

    private JCheckBox checkEaf;
    private JCheckBox checkChat;
    private JCheckBox checkShoebox;
    private JCheckBox checkText;
    private JCheckBox checkXml;
    private JCheckBox checkHtml;

    private ArrayList domainInfo;

    private SearchListener searchListener;

    /**
     * SearchDomainPanel constructor.
     * @param mediator the mediator
     * @param queryId the queryId
     * @param searchListener the listener to be notified about domain changes
     */
    public SearchDomainPanel(SearchMediator mediator, String queryId, SearchListener searchListener) {
	this.mediator = mediator;
	this.queryId = queryId;
	this.searchListener = searchListener;

	// Registers under queryId before any widgets exist.
	mediator.addDomainPanel(queryId, this);

	setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

	//#######################################
	//Background color:
	backgroundColor = mediator.getBackgroundColor();
	setBackground(backgroundColor);

	//#######################################
	//Panel with label:
	add(Box.createVerticalStrut(5));

	//Panel for domain label:
	domainNamePanel = new JPanel();
	domainNamePanel.setBackground(backgroundColor);
	domainNamePanel.setLayout(new BoxLayout(domainNamePanel, BoxLayout.X_AXIS));
	domainNamePanel.add(Box.createHorizontalStrut(5));

	domainLabel = new JLabel("Domain: ");
	domainLabel.setFont(Constants.bigBoldFont);
	domainNamePanel.add(domainLabel);

	add(domainNamePanel);

	// Only this branch creates nEafLabel, progressBar and domainButton, so run(),
	// newDomainFromOtherPanel() and actionPerformed() depend on it.
	if (mediator instanceof SearchAppletMediator) {
	    //#######################################
	    //Initialize from SearchAppletMediator:
	    domainInfo = mediator.getDomainInfo();
	    if (domainInfo == null) {
		//The domain was not initialized properly
		add(new JLabel("Initialisation error, no search possible"));
		// Returning here leaves domainTypePanel and every check box null, so no query domain is
		// ever set from this panel.
		return;
	    }
	    // Expected layout: index 0 is the domain name, 1 to 6 are decimal strings for EAF, Chat,
	    // Shoebox, plain text, XML and HTML counts. A non-numeric count throws
	    // NumberFormatException.
	    String domainName = (String)domainInfo.get(0);
	    nEaf = Integer.parseInt((String)domainInfo.get(1));
	    nChat = Integer.parseInt((String)domainInfo.get(2));
	    nShoebox = Integer.parseInt((String)domainInfo.get(3));
	    nPlainText = Integer.parseInt((String)domainInfo.get(4));
	    nXmlText = Integer.parseInt((String)domainInfo.get(5));
	    nHtmlText = Integer.parseInt((String)domainInfo.get(6));

	    //Add domain name to label:
	    JLabel label = new JLabel(domainName);
	    label.setFont(Constants.italicFont);
	    domainNamePanel.add(label);
	    domainNamePanel.add(Box.createHorizontalGlue());

	    //#######################################
	    //Panel with number of files of different types:

	    //Main panel:
	    domainTypePanel = new JPanel();
	    domainTypePanel.setBackground(backgroundColor);
	    domainTypePanel.setLayout(new BoxLayout(domainTypePanel, BoxLayout.X_AXIS));
	    // Indents the type row by the width of "Domain: " so the check boxes line up under the
	    // domain name.
	    Component strut = Box.createHorizontalStrut(getDomainLabelWidth());
	    domainTypePanel.add(strut);

	    // With every count zero no check box is created, so itemStateChanged is never called and
	    // no domain is sent to the mediator.
	    if (nEaf + nChat + nShoebox + nPlainText + nXmlText + nHtmlText == 0) {
		JLabel noDataLabel = new JLabel("No data accessable for the current user, please login with another user name");
		domainTypePanel.add(noDataLabel);
	    } else {
		//Add information for the number of EAF files:
		checkEaf = addTypeInfo(checkEaf, "EAF", nEaf);
		//Add information for the number of Chat files:
		checkChat = addTypeInfo(checkChat, "Chat", nChat);
		//Add information for the number of Shoebox files:
		checkShoebox = addTypeInfo(checkShoebox, "Shoebox", nShoebox);
		//Add information for the number of Text files:
		checkText = addTypeInfo(checkText, "Text",nPlainText);
		//Add information for the number of XML files:
		checkXml = addTypeInfo(checkXml, "XML",nXmlText);
		//Add information for the number of HTML files:
		checkHtml = addTypeInfo(checkHtml, "HTML",nHtmlText);

		//Update the domain:
		itemStateChanged(null);
	    }

	    //Fill at the end:
	    domainTypePanel.add(Box.createHorizontalGlue());

	    //Add panel to "this":
	    add(Box.createVerticalStrut(5));
	    add(domainTypePanel);
	} else {
	    //#######################################
	    //Initialize from other mediators:

	    //Add number of eaf files to domain name panel (will be
	    //set in the method run):
	    nEafLabel = new JLabel();
	    nEafLabel.setFont(Constants.normalFont);
	    domainNamePanel.add(nEafLabel);
	    domainNamePanel.add(Box.createHorizontalGlue());

	    //Add progress bar:
	    progressBar = new JProgressBar(0,100);
	    progressBar.setStringPainted(true);
	    progressBar.setString("Initializing");
	    progressBar.setVisible(true);
	    domainNamePanel.add(progressBar);

	    domainNamePanel.add(Box.createHorizontalStrut(20));
	    domainButton = new JButton("Define New Domain");
	    domainButton.addActionListener(this);
	    // Stays disabled until run() sees the initialization finish.
	    domainButton.setEnabled(false);
	    domainNamePanel.add(domainButton);
	    domainNamePanel.add(Box.createHorizontalStrut(30));

	    new Thread(this).start();
	}
    }


    /**
     * Runnable method that checks periodically if the domain
     * initialization is ready (or if it is still in progress)
     * and update the progress bar value accordingly.
     */
    public void run() {
	//Check and update as long as the progress is lower than 1:
	while (mediator.getDomainInitializationProgress(queryId) < 1) {
	    // Progress is a fraction where 1 means done, e.g. 0.37 * 100 gives 37.
	    int i = (int)((float)mediator.getDomainInitializationProgress(queryId)*
	                  (float)progressBar.getMaximum());
	    progressBar.setValue(i);
	    try {
		// Polls every 200 ms; an interrupt is ignored, and the loop ends only once progress
		// reaches 1.
		Thread.currentThread().sleep(200);
	    } catch (Exception e) {}
	}

	//Update the panel:
	nEafLabel.setText(mediator.getDomainSize(queryId) + " eaf files");
	domainButton.setEnabled(true);
	progressBar.setVisible(false);

	//Notify the listener:
	if (searchListener != null) {
	    // The listener may be null here, unlike in itemStateChanged.
	    searchListener.domainChanged();
	}

	//Look if there is any error:
	mediator.checkForDomainErrors(queryId);

	// The label text changed, so the row is laid out again.
	validate();
    }


    /**
     * Disables the domain button and restarts monitoring the
     * domain initialization, for a domain defined in another panel.
     */
    public void newDomainFromOtherPanel() {
	// Needs the non-applet setup, where the button and progress bar exist.
	domainButton.setEnabled(false);	
	progressBar.setVisible(true);
	new Thread(this).start();
    }


    /**
     * Adds a check box and the number of files for a type, if there are any.
     * @param check the check box for domain type information
     * @param typeName the actual type name (e.g. "EAF")
     * @param count the number of files of that type
     * @return the new check box, or null if count is not positive
     */
    private JCheckBox addTypeInfo(JCheckBox check, String typeName, int count) {
	JCheckBox checkBox;
	// Zero or negative counts get no check box; the null returned is skipped by itemStateChanged.
	if (count > 0) {
	    checkBox = new JCheckBox(typeName);
	    checkBox.setBackground(backgroundColor);
	    // The two trailing spaces separate the count from the next check box.
	    String countText = Integer.toString(count) + "  ";
	    JLabel label = new JLabel(countText);
	    label.setFont(Constants.smallFont);

	    // Every type present starts selected, so the initial domain covers all files.
	    checkBox.setSelected(true);
	    // The listener is added after setSelected so the initial selection fires no item event.
	    checkBox.addItemListener(this);

	    domainTypePanel.add(checkBox);
	    domainTypePanel.add(label);
	} else {
	    checkBox = null;
	}

	return checkBox;
    }


    /**
     * Returns the width of the domain label.
     * @return the width in pixels
     */
    public int getDomainLabelWidth() {
	return getStringWidth(domainLabel.getText(), domainLabel.getFont());
    }


    /**
     * Returns the width of a string using a font.
     * @param s the string
     * @param f the font
     * @return the width in pixels of the string when drawn using the specific font
     */
    private int getStringWidth(String s, Font f) {
	// Identity transform, no antialiasing and no fractional metrics, so no Graphics is needed; the
	// result can differ slightly from what is painted.
	FontRenderContext frc = new FontRenderContext(new AffineTransform(), false, false);

	Rectangle2D r2d = f.getStringBounds(s, frc);

	// Truncates, e.g. 61.8 gives 61.
	return (int)r2d.getWidth();
    }


    /**
     * Called when a check box has been clicked.
     * @param ie the check box event
     */
    public void itemStateChanged(ItemEvent ie) {
	// Rebuilt from scratch on each change: EAF plus XML selected gives "-eaf--xmltext-"; nothing
	// selected gives an empty string.
	domainTypes = "";

	if ((checkEaf != null) && checkEaf.isSelected()) {
	    domainTypes += "-eaf-";
	}
	if ((checkChat != null) && checkChat.isSelected()) {
	    domainTypes += "-chat-";
	}
	if ((checkShoebox != null) && checkShoebox.isSelected()) {
	    domainTypes += "-shoebox-";
	}
	if ((checkText != null) && checkText.isSelected()) {
	    domainTypes += "-plaintext-";
	}
	if ((checkXml != null) && checkXml.isSelected()) {
	    domainTypes += "-xmltext-";
	}
	if ((checkHtml != null) && checkHtml.isSelected()) {
	    domainTypes += "-htmltext-";
	}

	mediator.setQueryDomain(domainTypes, queryId);

	// A null event comes from the constructor: the domain is set but the listener is not told.
	if (ie != null) {
	    //Notify the listener:
	    searchListener.domainChanged();
	}
    }


    /**
     * Called when the "new domain" button is pressed.
     * @param e the button event
     */
    public void actionPerformed(ActionEvent e) {
	if (e.getSource() == domainButton) {
	    // Resends the last type selection, then restarts monitoring the new initialization.
	    mediator.setQueryDomain(domainTypes, queryId);
	    domainButton.setEnabled(false);	
	    progressBar.setVisible(true);
	    new Thread(this).start();
	}
    }

}
