/*
 * Serializable record of one searchable annotation: start time, duration, index values and a flag,
 * linked to its tier and optionally to another annotation.
 */
package mpi.annex.oldsearch;

import java.io.Serializable;

public class AnnexSearchAnnotation implements Comparable, Serializable {
  public long beginTime;
  public int duration;
  public int annotationIndex;
  public int annotationValueIndex;
  public boolean isTimeAligned;
  public AnnexSearchAnnotation refAnnotation;
  public AnnexSearchTier tier;

  public AnnexSearchAnnotation() {
  }
  
  /* (non-Javadoc)
   * @see java.lang.Comparable#compareTo(java.lang.Object)
   */
  public int compareTo(Object other) {
    try {
      AnnexSearchAnnotation otherAnnotation = (AnnexSearchAnnotation) other;
      
      // Orders annotations only by their transcription's nodeIdIndex. For example, 7 against 3
      // gives 4 and returns 1, and equal indexes return 0. Any exception, such as a null tier or a
      // non-annotation argument, returns -1.
      int value = this.tier.transcription.nodeIdIndex - otherAnnotation.tier.transcription.nodeIdIndex;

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
