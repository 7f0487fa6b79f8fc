package mpi.annex.search;

/**
 * Counters of one ingest run of SearchCorpusDB, for one mime type or one transcription.
 */
public class Stats {
	public int nFiles;
	public int nExist;
	public int nPermissionDenied;
	public int nEmpty;
	public int nNotParsable;
	public int nDBProblems;
	public int nTiers;
	public int nAnnotations;
	public long annotationsSize;
}
