package mpi.annex.search;

/**
 * How often one distinct hit occurs in the results of a search.
 */
public class FrequencyInfo {
	/** the number of distinct hits of the search */
	public int nOccurences;
	/** the distinct hit */
	public String annotation;
	public int numberOfHits;
	public int hitPositionInAnnotation;
	public int hitLength;
	/** the annotation of the first hit */
	public int annId;
	public int fileIndex;
	public int layerIndex;
	public int patternIndex;
}
