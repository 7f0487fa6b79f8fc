/*
 * Serializable hit record: annotation text and neighbours, tier position, time span, alignment
 * flag and source file.
 */
package mpi.annex.oldsearch;

import java.io.File;
import java.io.Serializable;

public class SearchResult implements Serializable {

  public String annotation;
  public String tierName;
  public int indexInTier;
  public long beginTime;
  public long endTime;
  public boolean aligned;
  
  public String annotationBefore;
  public String annotationAfter;

  public File eafFile;

  public SearchResult() {
  }
}
