/*
 * Serializable tier record that holds its annotations and points back to its transcription and
 * optionally to a parent tier.
 */
package mpi.annex.oldsearch;

import java.io.Serializable;
import java.util.ArrayList;

public class AnnexSearchTier implements Serializable {

  public boolean isTimeAligned;
  public int participantIndex;
  public int defaultLocaleIndex;
  public int tierNameIndex;
  public int linguisticTypeIndex;
  public ArrayList annotations;
  public AnnexSearchTranscription transcription;
  public AnnexSearchTier parentTier;

  public AnnexSearchTier() {
  }
}
