/*
 * Serializable transcription record with a type, an annotation count, a node index and its tiers.
 */
package mpi.annex.oldsearch;

import java.io.Serializable;
import java.util.ArrayList;

public class AnnexSearchTranscription implements Serializable {

  public int type;
  public int nAnnotations;
  public int nodeIdIndex;
  public ArrayList tiers;

  public AnnexSearchTranscription() {
  }
}
