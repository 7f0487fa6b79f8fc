package mpi.annex.search;

/**
 * Interface that all search panels must implement in order to be notified if
 * something happens in other panels.
 */
public interface SearchListener {

    /**
     * Callbacks from other panels: load a query, domain changed, query stopped.
     */
    public void setQuery(String query);
    public void domainChanged();
    public void queryStopped();
}
