/*
 * Serializable holder for one annotation as strings: text, neighbours, tier, participant, node id
 * and file path.
 */
package mpi.annex.oldsearch;

import java.io.Serializable;

public class AnnotationInfo implements Serializable {

  public String annotation;
  public String nodeId;
  public String tierName;
  public int indexInTier;
  public long beginTime;
  public long endTime;
  public boolean isTimeAligned;
  public String participant;
  public String annotationBefore;
  public String annotationAfter;
  public String filePath;

  public AnnotationInfo() {
  }
}
