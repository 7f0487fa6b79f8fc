package mpi.annex.oldsearch;

import java.io.Serializable;

/**
 * Serializable counters for one search: hits, annotations and nodes searched, query duration,
 * progress and frequency item count.
 */
public class SearchStatistics implements Serializable {
  public int nHits;
  public int nAnnotationsWithHit;
  public int nAnnotationsSearched;
  public int nNodesSearched;
  public int nAnnotationsInNodes;
  public int nHitsInNodes;
  public long queryDuration;
  /** 0..100, the part of the search domain done */
  public float progress;
  public int nFrequencyInfoItems;
  
  public SearchStatistics() {
  }


}
