/*
 * Reads the sessionId and domainId applet parameters and builds a SearchAppletMediator from them.
 * It shows a temporary status label while the mediator's init() runs, then replaces the whole
 * content pane with the mediator's search component.
 */
package mpi.annex.search;

import javax.swing.JApplet;
import javax.swing.JLabel;

public class SearchApplet extends JApplet {
    public void init() {
        String sessionId = getParameter("sessionId");
        String domainId = getParameter("domainId");

        getDocumentBase().toString();

        SearchAppletMediator searchAppletMediator = new SearchAppletMediator(sessionId, domainId, this);

        getContentPane().setBackground(searchAppletMediator.getBackgroundColor());
        // A null layout makes the label's setBounds call the only thing that positions it.
        getContentPane().setLayout(null);

        JLabel status = new JLabel("ANNEX Search, initializing...");
        status.setBounds(10, 100, 300, 20);
        getContentPane().add(status);
        setVisible(true);

        searchAppletMediator.init();
        // This replacement discards the status label, so that label stays visible only while
        // init() is running.
        setContentPane(searchAppletMediator.getSearchComponent());
    }
}
