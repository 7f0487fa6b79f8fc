package mpi.annex.search;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import mpi.annex.oldsearch.SearchStatistics;

/**
 * Interface that all mediators must implement in order to execute query, show results, etc...
 */
public interface SearchMediator {

    /*
    * Initialize methods.
    */

    public void init();
    /**
     * SearchDomainPanel reads index 0 as the domain name and 1 to 6 as count strings; null signals
     * an initialization error.
     */
    public ArrayList getDomainInfo();


    /*
    * Search component and query creation.
    */

    public JComponent getSearchComponent();
    public String createQuery();


    /*
    * Get the search modes, tiers, tier types and participant ids.
    */

    public ArrayList getSearchModes(String queryId);
    public ArrayList getTierNames(String queryId);
    public ArrayList getTierTypes(String queryId);
    public ArrayList getParticipants(String queryId);


    /*
    * Set the types of the query domain:
    */

    public void setQueryDomain(String queryTypes, String queryId);


    /*
    * Add panels:
    */

    public void addDomainPanel(String queryId, SearchDomainPanel domainPanel);
    public void addResultPanel(String queryId, SearchResultPanel resultPanel);


    /*
    * Executes and cancels a query.
    */

    public void doQuery(String query, String queryId);
    public void cancelQuery(String queryId);


    /*
    * Get search statistics.
    */

    public SearchStatistics getSearchStatistics(String queryId);


    /*
    * Get hits.
    */

    public List getHits(int from, int nHits, int totalNumberOfHits, String queryId);
    public ArrayList getHitsFromDatabase(int from, int nHits, int totalNumberOfHits, String queryId);


    /*
    * Method for frequency information.
    */

    public ArrayList getFrequencyInfo(int selectedTier, int selectedGraph, String queryId);


    /*
    * Tells the user about the errors that occurred during the
    * last attempt to construct the search domain.
    * @param queryId the queryId
    */

    public void checkForDomainErrors(String queryId);


    /*
     * Show a hit in the viewer or in the corpus structure.
     */

    public void showInViewer(Object hit, String queryId);
    public void showInCorpusStructure(Object hit, String queryId);


    /*
     * Progress of the domain initialization and size of the domain.
     */

    public float getDomainInitializationProgress(String queryId);
    /**
     * Progress is a fraction that SearchDomainPanel polls until it reaches 1; the size is then
     * shown as the number of EAF files.
     */
    public int getDomainSize(String queryId);


    /*
    * Background color and methods for persistent storage:
    */

    public Color getBackgroundColor();

    public void putPersistent(String key, String value);
    public String getPersistent(String key);
    public void deletePersistent(String key);

}
