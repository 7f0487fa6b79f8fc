package mpi.annex.data;

/**
 * Kinds of Shoebox tiers: the record marker, not yet known, aligned word by word,
 * time values, and a block of text.
 */
public enum TierType {
	REF, UNKNOWN, ALIGNED, TIME, BLOCK
}
