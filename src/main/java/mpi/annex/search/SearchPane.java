/*
 * Builds a three-tab search pane whose substring, single-layer and multiple-layer panels all share
 * one mediator and its background colour, and opens on the substring tab.
 */
package mpi.annex.search;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Main search panel.
 */
public class SearchPane extends JTabbedPane {

    private SearchMediator mediator;
    private SimpleSearchPanel simpleSearchPanel;
    private SingleLayerSearchPanel singleLayerSearchPanel;
    private MultipleLayerSearchPanel multipleLayerSearchPanel;
    private JPanel previousSelectedPanel;

    /**
     * SearchPane constructor.
     * @param mediator the mediator
     */
    public SearchPane(SearchMediator mediator) {
	this.mediator = mediator;

	setBackground(mediator.getBackgroundColor());
	// A zero-thickness line border replaces the pane's default border, so no edge is drawn.
	setBorder(BorderFactory.createLineBorder(mediator.getBackgroundColor(), 0));

	simpleSearchPanel = new SimpleSearchPanel(mediator);
	singleLayerSearchPanel = new SingleLayerSearchPanel(mediator);
	multipleLayerSearchPanel = new MultipleLayerSearchPanel(mediator);
	addTab("Substring Search", simpleSearchPanel);
	addTab("Single Layer Search", singleLayerSearchPanel);
	addTab("Multiple Layer Search", multipleLayerSearchPanel);
	// Must follow the addTab calls, since JTabbedPane rejects selecting a component that is not
	// yet a tab.
	setSelectedComponent(simpleSearchPanel);
	// Kept in step with the tab selected just above.
	previousSelectedPanel = simpleSearchPanel;

	validate();
    }

}
