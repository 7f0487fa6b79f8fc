package mpi.annex.search;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The panel that contains the search history.
 */
public class SearchHistoryPanel extends JPanel implements ActionListener {
    
    /**
     * Separates items in the stored history string; no item may contain it, or it splits into two
     * on reload.
     */
    private final String SPLITTER = "qzbxv";
    private SearchListener searchListener;
    private ArrayList history;
    int currentItem;
    private JButton historyPrevious, historyNext;
    private boolean persistentHistoryLoaded;

    /**
     * SearchHistoryPanel constructor.
     * @param searchListener the search listener, normally a search panel
     * @param backgroundColor the background color
     */
    public SearchHistoryPanel(SearchListener searchListener, Color backgroundColor) {
        this.searchListener = searchListener;
        history = new ArrayList();
        currentItem = 0;

        setBackground(backgroundColor);
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        add(Box.createHorizontalStrut(5));
        JLabel label = new JLabel("Query History:");
        label.setFont(Constants.bigBoldFont);
        add(label);
        add(Box.createHorizontalStrut(10));
        historyPrevious = new JButton("<");
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            historyPrevious.setBackground(backgroundColor);
        }
        historyPrevious.addActionListener(this);
        add(historyPrevious);
        add(Box.createHorizontalStrut(5));
        historyNext = new JButton(">");
        if (System.getProperty("os.name").toUpperCase().indexOf("MAC") >= 0) {
            historyNext.setBackground(backgroundColor);
        }
        historyNext.addActionListener(this);
        add(historyNext);
        add(Box.createHorizontalGlue());
    }


    /**
     * Sets the history (if it has previously been stored)
     * and initializes other variables.
     * @param historyStringTemp the stored history
     */
    public void setHistory(String historyStringTemp) {
        if (historyStringTemp != null) {
            //The history has previously been stored:
            String [] parts = historyStringTemp.split(SPLITTER);
            history.clear();
            for (int i = 0; i < parts.length; i++) {
                history.add(parts[i]);
            }
            // -1 is before the newest item, so the first "<" shows item 0.
            currentItem = -1;
        }
        persistentHistoryLoaded = true;
    }


    /**
     * Resets the history marker to before the first item.
     */
    public void reset() {
	// The next "<" press then shows the newest item, index 0.
	currentItem = -1;
    }

    
    /**
     * Returns the history as a string with items separated
     * by SPLITTER. 
     * @return the resulting history string
     */
    public String getHistory() {
        if (history.size() == 0) {
            // Fixed marker returned for an empty history instead of an empty string.
            return Constants.NULL_STRING; //a string that is difficult to enter
        }
        String historyStringTemp = "";
        for (int i = 0; i < history.size(); i++) {
            historyStringTemp += SPLITTER + (String)history.get(i);
        }
        
        // Drops the leading separator, e.g. ["a", "b"] gives "a" + SPLITTER + "b".
        return historyStringTemp.substring(SPLITTER.length());
    }
    

    /**
     * Adds a query to the history, but only if it is different from the most recent item.
     * @param item the previously executed query
     */
    public void remember(String item) {
        // Index 0 is always the newest query; a repeat of it is not stored twice.
        if (history.size() == 0 || !(item.equals((String) history.get(0)))) {
            history.add(0, item);
            currentItem = 0;
            //If history is too large, remove last item:
            if (history.size() >= Constants.MAX_HISTORY_LENGTH) {
                history.remove(history.size()-1);
            }
        }
    }


    /**
     * Called if one of the two buttons ("<" or ">") are clicked.
     * It updates the index of the current item etc.
     * @param e the button event
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == historyPrevious) {
            // "<" moves to older items (higher index), ">" to newer ones; neither goes past the
            // ends.
            if (currentItem + 1 < history.size()) {
                currentItem = currentItem+1;
                searchListener.setQuery((String)history.get(currentItem));
            }
        } else {
            if (currentItem > 0) {
                currentItem = currentItem - 1;
                searchListener.setQuery((String)history.get(currentItem));
            }
        }
    }

}
