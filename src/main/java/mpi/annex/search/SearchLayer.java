package mpi.annex.search;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Class which contains search layer information i.e. the searched
 * patterns, inner constraints, modes, tier constraints, outer constraints,
 * hit information etc.
 */
public class SearchLayer {

    /**
     * Stays true until a non-empty pattern is added.
     */
    private boolean isEmpty = true;
    /**
     * Every per-pattern list below gets one entry per addPattern call, so index i refers to the
     * same pattern in all of them. tierConstraints is filled separately.
     */
    private ArrayList patterns;
    private ArrayList patternsNOTMode;
    private ArrayList regExpPatterns;
    private ArrayList hModeInfo;
    private ArrayList vModeInfo;
    private ArrayList modes;
    private ArrayList innerConstraints;
    private ArrayList tierConstraints;
    private ArrayList outerConstraints;
    private ArrayList hitAnnIdsForPattern;
    private ArrayList hitNumbersForPattern;
    private int[] hitFileIds;
    private String tierIdsInLayerDomain;

    /**
     * SearchLayer constructor. Initialize all the variables.
     */
    public SearchLayer() {
	patterns = new ArrayList();
	patternsNOTMode = new ArrayList();
	regExpPatterns = new ArrayList();
	hModeInfo = new ArrayList();
	vModeInfo = new ArrayList();
	modes = new ArrayList();
	innerConstraints = new ArrayList();
	tierConstraints = new ArrayList();
	outerConstraints = new ArrayList();
	hitAnnIdsForPattern = new ArrayList();
	hitNumbersForPattern = new ArrayList();
	tierIdsInLayerDomain = "";
    }

    /**
     * Adds a pattern, mode and related information for a tier constraint
     * to the corresponding ArrayLists.
     * @param pattern the search pattern
     * @param mode the search mode
     * @param innerConstraint the inner constraint of the search pattern
     * @param outerConstraint the outer constraint of the search pattern
     */
    public void addPattern(String pattern, String mode, String innerConstraint, String outerConstraint) {

	boolean patternMode = false;//false if the pattern is a normal pattern, true if it is a "NOT" pattern

	// Each NOT( ) wrapper flips the mode: "NOT(x)" gives x in NOT mode, "NOT(NOT(x))" gives x in
	// normal mode.
	while (SearchLayer.isNOTPattern(pattern)) {
	    patternMode = !patternMode;
	    pattern = SearchLayer.stripNOTPattern(pattern);
	}

	patternsNOTMode.add(new Boolean(patternMode));
	patterns.add(pattern);

	// The mode is split on apostrophes; a non-empty pattern needs at least three parts, with
	// leading spaces, as compared below.
	String[] modeTempA = mode.split(Constants.MODE_SPLITTER);
	modes.add(modeTempA);

	if (pattern.length() > 0) {
	    isEmpty = false;
	    // An invalid regular expression throws PatternSyntaxException here, after the pattern and
	    // mode have already been appended.
	    if (modeTempA[2].equals(Constants.REGEXP_MATCH)) {
		if (modeTempA[1].equals(Constants.CASE_SENSITIVE)) {
		    regExpPatterns.add(Pattern.compile(pattern));
		} else {
		    regExpPatterns.add(Pattern.compile(pattern, Pattern.CASE_INSENSITIVE));
		}
	    } else {
		regExpPatterns.add(null);
	    }
	    // Fixed capacity of 10000 entries per pattern; hitFileIds is shared by all patterns and
	    // created once, so it stays null if every pattern is empty.
	    hitAnnIdsForPattern.add(new int[10000]);
	    hitNumbersForPattern.add(new int[10000]);
	    if (hitFileIds == null) {
		hitFileIds = new int[10000];
	    }
	} else {
	    //empty pattern:
	    hitAnnIdsForPattern.add(null);
	    hitNumbersForPattern.add(null);
	    regExpPatterns.add(null);
	}

	innerConstraints.add(innerConstraint);
	outerConstraints.add(outerConstraint);

	// Zero-filled: two ints of horizontal and one of vertical mode information per pattern.
	hModeInfo.add(new int[2]);
	vModeInfo.add(new int[1]);
    }


    /**
     * Adds a tier constraint to an ArrayList.
     * @param tierConstraint the tier constraint
     */
    public void addTierConstraint(String tierConstraint) {
	tierConstraints.add(tierConstraint);
    }

    /**
     * Returns the number of patterns in this search layer.
     * @return the number of patterns in this search layer
     */
    public int getNumberOfPatterns() {
	return patterns.size();
    }


    /**
     * Returns pattern number i.
     * @param i the wanted pattern index
     * @return pattern number i
     */
    public String getPattern(int i) {
	return (String)patterns.get(i);
    }


    /**
     * Returns the "NOT" mode for pattern number i.
     * @param i the wanted pattern index
     * @return the "NOT" mode for pattern number i
     */
    public boolean getPatternNOTMode(int i) {
	return ((Boolean)patternsNOTMode.get(i)).booleanValue();
    }


    /**
     * Returns pattern number i as a Pattern object.
     * @param i the wanted pattern index
     * @return pattern number i as a Pattern object
     */
    public Pattern getRegExpPattern(int i) {
	return (Pattern)regExpPatterns.get(i);
    }

    /**
     * Returns mode number i.
     * @param i the wanted mode index
     * @return mode number i
     */
    public String[] getMode(int i) {
	return (String[])modes.get(i);
    }

    /**
     * Returns inner constraint number i.
     * @param i the wanted constraint index
     * @return inner constraint number i
     */
    public String getInnerConstraint(int i) {
	return (String)innerConstraints.get(i);
    }


    /**
     * Returns the ArrayList containing all tier constraints.
     * @return the ArrayList containing all tier constraints
     */
    public ArrayList getTierConstraints() {
	// Returns the live list, not a copy.
	return tierConstraints;
    }


    /**
     * Returns information about the horizontal modes of pattern i.
     * @param i the pattern index
     * @return information about the horizontal modes of pattern i
     */
    public int[] getHModeInfo(int i) {
	return (int[])hModeInfo.get(i);
    }


    /**
     * Returns information about the vertical modes of pattern i.
     * @param i the pattern index
     * @return information about the vertical modes of pattern i
     */
    public int[] getVModeInfo(int i) {
	return (int[])vModeInfo.get(i);
    }


    /**
     * Sets the string containing all tier ids in the layer's domain.
     * @param s the wanted string
     */
    public void setTierIdsInLayerDomain(String s) {
	tierIdsInLayerDomain = s;
    }


    /**
     * Returns the string containing all tier ids in the layer's domain.
     * @return the string containing all tier ids in the layer's domain
     */
    public String getTierIdsInLayerDomain() {
	return tierIdsInLayerDomain;
    }


    /**
     * Returns outer constraint number i.
     * @param i the wanted outer constraint index
     * @return outer constraint number i
     */
    public String getOuterConstraint(int i) {
	return (String)outerConstraints.get(i);
    }


    /**
     * Returns the annotation ids of the hits for a search pattern.
     * @param i the wanted pattern
     * @return the annotation ids of the hits for a search pattern
     */
    public int[] getHitAnnIdsForPattern(int i) {
	// Null for an empty pattern.
	return (int[])hitAnnIdsForPattern.get(i);
    }


    /**
     * Returns the actual numbers of the annotations in the tiers
     * for a search pattern.
     * @param i the wanted pattern
     * @return the actual numbers of the annotations in the tiers
     * for a search pattern
     */
    public int[] getHitNumberForPattern(int i) {
	return (int[])hitNumbersForPattern.get(i);
    }


    /**
     * Returns the file ids of the result of the query.
     * @return the file ids of the result of the query
     */
    public int[] getHitFileIds() {
	return hitFileIds;
    }


    /**
     * Returns -1 if all pattern are empty or the index of the first
     * non-empty pattern.
     * @return -1 or the index of the first non-empty pattern
     */
    public int getIndexOfFirstNonEmptyPattern() {
	for (int i = 0; i < patterns.size(); i++) {
	    // Same emptiness test as the one that clears isEmpty in addPattern.
	    if (((String)patterns.get(i)).length() > 0) {
		return i;
	    }
	}
	return -1;
    }


    /**
     * Returns true if all patterns of the layer are empty.
     * @return true if all patterns of the layer are empty
     */
    public boolean isEmpty() {
	return isEmpty;
    }


    /**
     * Returns true if the pattern starts with "NOT(" and ends with ")".
     * @param pattern the pattern to check
     * @return true if the pattern starts with "NOT(" and ends with ")"
     */
    public static boolean isNOTPattern(String pattern) {
	return pattern.trim().startsWith("NOT(") && pattern.trim().endsWith(")");
    }


    /**
     * Removes the "NOT(" and ")" of the pattern and returns the result.
     * @param pattern the "NOT" pattern to check and modify
     * @return the manipulated pattern or the original pattern if it is not
     * of the form "NOT()"
     */
    public static String stripNOTPattern(String pattern) {
	if (!isNOTPattern(pattern)) {
	    return pattern;
	}
	String trimmed = pattern.trim();
	// Drops the four characters of "NOT(" and the final ")", e.g. " NOT( abc ) " gives "abc".
	return trimmed.substring(4, trimmed.length()-1).trim();
    }


    /**
     * Displays the information contained in this layer for
     * test purposes.
     */
    public void display() {
	System.out.println("\tPatterns and inner constraints: ");
	for (int j = 0; j < patterns.size(); j++) {
	    // Assumes every mode has at least three parts.
	    String s1 = ((String[])modes.get(j))[0];
	    String s2 = ((String[])modes.get(j))[1];
	    String s3 = ((String[])modes.get(j))[2];
	    System.out.println("\t\t|" + patterns.get(j) + "| as " + s1 + " " + s2 + " " + s3);
	    System.out.println("\t\tinner: " + innerConstraints.get(j));
	    System.out.println("\t\touter: " + outerConstraints.get(j));
	}

	System.out.println("\n\tTiers: ");
	for (int j = 0; j < tierConstraints.size(); j++) {
	    System.out.println("\t\t" + tierConstraints.get(j));
	}
    }

}
