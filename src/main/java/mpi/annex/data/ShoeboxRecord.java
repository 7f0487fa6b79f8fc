package mpi.annex.data;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

// ====
// ==== implements a single SB record
// ====



public class ShoeboxRecord {

	/**
	 * tag -> lines of content collected for that tag
	 */
	private Hashtable record = new Hashtable();

    	/**
    	 * Shared with the parser and with every other record, so type changes made here are
    	 * visible to all of them.
    	 */
    	private ShoeboxTiers tiers;
	private boolean knownTiers;
    	private long startTime;
    	private long endTime;

	private String recordInfo;
	private String lastTag;
    	private boolean lineBreaksCleaned;
	private int longestAlignedTier;
    	private boolean virtualTime;


	/**
	 * Starts a record from its record marker line.
	 */
	public ShoeboxRecord(String s, ShoeboxTiers tiers, boolean knownTiers) {

		recordInfo =  getTierContent(s);
		this.tiers = tiers;
		this.knownTiers = knownTiers;
		// -1 means "not set". provideAlternativeTime fills in whatever is still missing.
		startTime = -1;
		endTime = -1;
		virtualTime = false;
		lastTag = null;
		lineBreaksCleaned = false;
		longestAlignedTier = -1;

		Vector paragraph = new Vector();
		paragraph.add(recordInfo);
		// The marker line is stored under "ref" whatever REF_TAG is. Its type is reset to REF for
		// every record.
		record.put("ref", paragraph);
 		tiers.put("ref", TierType.REF);
	}



	/**
	 * Cumulates repeated tags. Line breaks are not removed yet
	 * (because we need double line breaks as potential indicator
	 *  for alignment). Tier types that are not known are guessed.
	 */
	public void put(String s) {
		String tag = null;

		if((knownTiers) && tiers.getType(getTierTag(s)) == TierType.TIME &&
		 !parseTime(getTierTag(s), getTierContent(s))) {
			System.out.println("Warning: illegal time "+s);
		}

		tag = getTierTag(s);
		// A line without a backslash tag continues the previous tag. A continuation directly after
		// the marker line has no previous tag and is dropped.
		if(tag == null) tag = lastTag;
		lastTag = tag;

		if (tag == null) {
			System.err.println("Warning: no tag in line "+s);
			return;
		}

		if((knownTiers) && tiers.getType(tag) == null){
			System.out.println("Warning: ignoring unspecified tag "+tag);
		}


		// Any tag whose content parses as a number is typed TIME and sets the start time. Example:
		// "\tx 12.5" sets startTime 12500.
		if(!knownTiers) if(parseTime(tag, getTierContent(s))) tiers.put(tag, TierType.TIME);

		Object o = record.get(tag);

		if (o == null) {
			o = new Vector();
			record.put(tag, o);
		}
		((Vector) o).add(getTierContent(s));

		//decide on type of tier
		if((!knownTiers) && tiers.getType(tag) != TierType.TIME || tiers.getType(tag) == TierType.UNKNOWN)
			if(isProbablyAligned(tag, getTierContent(s))){
				tiers.put(tag, TierType.ALIGNED);
			}
			else{
				tiers.put(tag, TierType.BLOCK);
			}
 	}



	/**
	 * create alternative time if no regular is found
	 *
	 */
	public void provideAlternativeTime(ShoeboxRecord next, int count) {

		// Example: count 3 gives start 30000. The end is next's start if next has a time,
		// otherwise 40000.
		if(startTime == -1 || endTime == -1)
			virtualTime = true;

		if(startTime == -1)
			startTime = count * 10000;

		if(endTime == -1 && next != null)
			endTime = next.startTime;

		if(endTime == -1)
			endTime = (count+1) * 10000;
	}



	/**
	 * join multiple lines to a single line. Aligned tiers are padded with
	 * spaces so that continued lines keep their alignment.
	 *
	 */
	private void cleanLineBreaks(){

		boolean stillNeedsWork = true;
		int iterations = 0;

		longestAlignedTier = 0;

		while(stillNeedsWork){
			stillNeedsWork = false;
			findNewLongestAlignedTier();


			Iterator iter = tags().iterator();
			while(iter.hasNext()){
				String tag = (String) iter.next();

				Vector content = (Vector) record.get(tag);

				if(content == null) continue;

				if(content.size() > 1){

					if(TierType.ALIGNED.equals(tiers.getType(tag))){
						while( ((String) content.elementAt(0)).length() < longestAlignedTier+1){
							content.set(0, ((String) content.elementAt(0) )+" ");
						}
					}

					content.set(0, ((String) content.elementAt(0))+((String) content.elementAt(1)));
					content.remove(1);
				}

				if(content.size() > 1) stillNeedsWork = true;
  			}
			iterations++;
		}

		// Recompute so the value reflects the fully joined lines.
		findNewLongestAlignedTier();

		lineBreaksCleaned = true;
	}


	private void findNewLongestAlignedTier(){
		Iterator iter = tags().iterator();

		while(iter.hasNext()){
			String tag = (String) iter.next();
			if(TierType.ALIGNED.equals(getTierType(tag))
				&& record.get(tag) != null
			    	&& ((String) ((Vector) record.get(tag)).firstElement()).length() > longestAlignedTier){
			   	longestAlignedTier = ((String) ((Vector) record.get(tag)).firstElement()).length();
			}
  		}
	}




	public long getStartTime(){
		return startTime;
	}



	public long getEndTime(){
		return endTime;
	}



	public Collection<String> tags() {
		return tiers.names(true);
	}



	public ShoeboxTiers tiers(){
		return tiers;
	}



	public String getContent(String tag){
		// Joining happens once, on first access. Lines put after that are not joined.
		if(!lineBreaksCleaned) cleanLineBreaks();
		if(record.get(tag) == null) return null;
		return (String) ((Vector) record.get(tag)).firstElement();
	}



	public TierType getTierType(String tag){
		return tiers.getType(tag);
	}



	public int getLongestAlignedTier(){
		if(!lineBreaksCleaned) cleanLineBreaks();
		return longestAlignedTier;
	}




	@Override
	public String toString() {
		return record.toString()+tiers.toString();
	}


	/**
	 * Sets start or end time from a time tag; returns whether a time was found.
	 */
	private boolean parseTime(String tag, String s) {
		// EUDICOt0/ELANBegin set the start time and EUDICOt1/ELANEnd set the end time. Other
		// EUDICOt* or ELAN* tags return false. Any other numeric content sets the start time.
		if (s == null)
			return false;


		// -- special time tags set start or end time
		if((tag != null) && tag.startsWith("EUDICOt")){
			long time = parseTimeString(s);
			if(tag.equals("EUDICOt0")){
				startTime = time;
				return startTime != -1;
			}else if(tag.equals("EUDICOt1")){
				endTime = time;
				return endTime != -1;
			}  else return false;
		}
		else if((tag != null) && tag.startsWith("ELAN")){
			long time = parseTimeString(s);
			if(tag.equals("ELANBegin")){
				startTime = time;
				return startTime != -1;
			}else if(tag.equals("ELANEnd")){
				endTime = time;
				return endTime != -1;
			}  else return false;
		}
		else{
			long test = parseTimeString(s);
			if(test != -1){
				startTime = test;
				return true;
			}
			else return false;
		}
	}



	/**
	 * seconds -> milliseconds, -1 if not a number
	 */
	public static long parseTimeString(String s){
		try{
			// Seconds to milliseconds, truncated. Example: "12.345" gives 12345.
			return (long) (Double.parseDouble(s)*1000);
		}
		catch(NumberFormatException e){
			return -1;
		}
	}



	/**
	 * tag of a line starting with '\', otherwise null
	 */
	public static String getTierTag(String s) {

		if (!s.startsWith("\\")) {
			return null;
		}

		// read tag up to 1'st space char
		if (s.indexOf(" ") == -1) {
			return s.substring(1, s.length());
		} else {
			return s.substring(1, s.indexOf(" "));
		}
	}



	/**
	 * line content without its tag
	 */
	public static String getTierContent(String s) {

		if (!s.startsWith("\\")) {
			return s;
		}

		if (s.indexOf(" ") == -1) {
			return "";
		} else {
			// Only the first space is removed. "\tx  a" yields " a".
			return s.substring(s.indexOf(" ")+1, s.length());
		}
	}



   	/**
	 * checks if tier was stored ready for alignment
    	 */
    	private static boolean isProbablyAligned(String tag, String content){
	   	// trim drops leading and trailing blanks, so only an interior double space counts.
	   	return (content.trim().indexOf("  ") != -1);
    	}



}
