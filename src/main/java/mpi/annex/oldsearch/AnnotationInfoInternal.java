/*
 * Serializable annotation record keyed by int index fields, which links directly to the records
 * before and after it.
 */
package mpi.annex.oldsearch;

import java.io.Serializable;

public class AnnotationInfoInternal  implements Serializable, Comparable {
  public int annotationIndex;
  public int indexInTier;
  public int nodeIdIndex;
  public int tierNameIndex;
  public long beginTime;
  public long endTime;
  public int participantIndex;
  public AnnotationInfoInternal annotationBefore;
  public AnnotationInfoInternal annotationAfter;

  public AnnotationInfoInternal() {
  }
  
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(Object other) {
    try {
      AnnotationInfoInternal otherAnnotation = (AnnotationInfoInternal) other;
      
      // Orders records only by nodeIdIndex, so records from the same node compare equal. For
      // example, 2 against 5 gives -3 and returns -1. Any exception, such as a null or non-record
      // argument, returns -1.
      int value = this.nodeIdIndex - otherAnnotation.nodeIdIndex;

      if (value > 0) {
        return 1;
      } else if (value >= 0) {
        // just checking about negative values...
        return 0;
      } else {
        return -1;
      }
    } catch (Exception exc) {
      return -1;
    }
  }
}
