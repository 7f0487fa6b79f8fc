package mpi.annex.search;

import java.util.ArrayList;

/**
 * One hit of a search: the annotation it is in, where in it, and the annotations around it
 * on its tier.
 */
public class SearchHit {
	public String annotation;
	public Boolean aligned;
	public long beginTime;
	public long endTime;
	public int hitLength;
	/** the number of this hit in its annotation, counted from 1 */
	public int hitNumberInAnnotation;
	public int hitPositionInAnnotation;
	public int positionInTier;
	public String tierName;
	public String tierType;
	public String participant;
	public String transcriptionNodeId;
	public String transcriptionName;
	/** the annotations before the hit's annotation on its tier, nearest last */
	public ArrayList leftContext = new ArrayList();
	/** the annotations after the hit's annotation on its tier, nearest first */
	public ArrayList rightContext = new ArrayList();
}
