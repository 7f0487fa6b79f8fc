/*
 * Holds shared static values for the search interface: separator and marker strings, size limits,
 * mode and button labels, command names, constraint keys, a label color and a set of fonts.
 * Everything is final except the fonts, which start as Serif (plus one Monospaced) and are
 * reassigned by the constructor when the operating system name contains WINDOWS. Code that reads
 * the fonts before any instance has been constructed therefore sees the Serif defaults.
 */
package mpi.annex.search;

import java.awt.Color;
import java.awt.Font;

public class Constants {
    public static final String SAFE_SPLITTER = "jqzxw";
    public static final String LAYER_SPLITTER = "qwynbbvs";
    public static final String NUMBER_SPLITTER = "oskjdjrj";
    /**
     * MODE_SPLITTER is a single apostrophe, whereas the three splitters above are multi-letter
     * strings.
     */
    public static final String MODE_SPLITTER = "'";

    /**
     * Two separate key strings are defined, one for single-tier history and one for multiple-tier
     * history.
     */
    public static final String SINGLE_TIER_HISTORY_KEY = "singleTierHistory";
    public static final String MULTIPLE_TIER_HISTORY_KEY = "multipleTierHistory";
    public static final int MAX_HISTORY_LENGTH = 20;

    public static final int MAX_HITS_TO_BE_VIEWED_OR_SAVED = 10000;
    public static final int MAX_FREQUENCY_ITEMS = 10000;
    public static final int MAX_TIER_NAMES = 200;
    public static final int MAX_TIER_TYPES = 200;
    public static final int MAX_PARTICIPANTS = 200;

    /**
     * Each target, case and match label begins with a space (for example " exact match"), so an
     * equality test against these values has to keep that leading space.
     */
    public static final String ANNOTATIONS = " Annotation";
    public static final String N_GRAMS_OVER_ANNOTATIONS = " N-gram over annotations";
    public static final String N_GRAMS_WITHIN_ANNOTATIONS = " N-gram within annotation";

    public static final String CASE_SENSITIVE = " case sensitive";
    public static final String CASE_INSENSITIVE = " case insensitive";

    public static final String EXACT_MATCH = " exact match";
    public static final String SUBSTRING_MATCH = " substring match";
    public static final String REGEXP_MATCH = " regular expression";

    /**
     * The order of each array is fixed by its initializer: index 0 of caseModes is
     * CASE_INSENSITIVE and index 0 of matchModes is SUBSTRING_MATCH, so mapping an array index
     * back to a mode depends on this order.
     */
    public static final String[] targetModes = {ANNOTATIONS, N_GRAMS_OVER_ANNOTATIONS, N_GRAMS_WITHIN_ANNOTATIONS};
    public static final String[] caseModes = {CASE_INSENSITIVE, CASE_SENSITIVE};
    public static final String[] matchModes = {SUBSTRING_MATCH, EXACT_MATCH, REGEXP_MATCH};

    public static final String FIND_BUTTON_LABEL = "Find";
    public static final String CLEAR_BUTTON_LABEL = "Clear";
    public static final String MIN_DURATION_BUTTON_LABEL = "Minimal Duration";
    public static final String MAX_DURATION_BUTTON_LABEL = "Maximal Duration";
    public static final String BEGIN_AFTER_BUTTON_LABEL = "Begin After";
    public static final String END_BEFORE_BUTTON_LABEL = "End Before";

    public static final String EMPTY_STRING_ERROR = "Error, empty query string";
    public static final String ILLEGAL_REGEXP_ERROR = "Not a valid regular expression";

    public static final String ALL_TIERS_LABEL = " All Tiers ";
    public static final String TIER_TYPE_LABEL = " Tier Type: ";
    public static final String TIER_NAME_LABEL = " Tier Name: ";
    public static final String TIER_PARTICIPANT_LABEL = " Participant: ";
    /**
     * A literal value used for an undefined constraint; it is compared like any other string.
     */
    public static final String UNDEFINED_CONSTRAINT = "XXXX";

    /**
     * Command identifiers. Any side that matches a command must use the exact string value rather
     * than the constant's name, so changing a value here means changing every comparison against
     * it.
     */
    public static final String INIT_CMD = "initCMD";
    public static final String CREATE_QUERY_CMD = "createQueryCMD";
    public static final String GET_HITS_CMD = "getHitsCMD";
    public static final String GET_FREQ_INFO_CMD = "getFreqInfo";
    public static final String GET_VIEW_PARAMETERS_CMD = "getViewParameters";
    public static final String GET_STATISTICS_CMD = "getStatisticsCMD";
    public static final String SET_DOMAIN_CMD = "setDomainCMD";
    public static final String DO_QUERY_CMD = "doQueryCMD";
    public static final String CANCEL_QUERY_CMD = "cancelQueryCMD";
    public static final String PUT_PERSISTENT_CMD = "putPersistentCMD";
    public static final String GET_PERSISTENT_CMD = "getPersistentMD";
    public static final String DELETE_PERSISTENT_CMD = "deletePersistentCMD";

    /**
     * The polling interval, in milliseconds.
     */
    public static final int POLLING_INTERVAL = 500;

    /**
     * The maximum number of hits to be saved.
     */
    public static final int MAX_TO_BE_SAVED = 10000;

    /**
     * The maximum size of the context shown before or after 
     * the hit in concordance mode.
     */
    public static final int MAX_HIT_CONTEXT_SIZE = 8;

    /**
     * The number of empty rows inserted between hits in concordance mode.
     */
    public static final int N_EMPTY_HIT_LINES = 1;

    /**
     * The two view modes are distinct int codes, 0 and 1, rather than strings.
     */
    public static final int CONCORDANCE_MODE = 0;
    public static final int FREQUENCY_MODE = 1;
    
    public static final String INFO_BALLOON_ON_TEXT = "  Show info balloons";

    public static final String INFO_BALLOON_OFF_TEXT = "  Hide info balloons";

    public static final String SHOW_MODE_CONCORDANCE_TEXT = "  Show Concordance view";
    public static final String SHOW_MODE_FREQUENCY_TEXT = "  Show Frequency view";
    
    public static final Color CONSTRAINT_LABEL_COLOR = new Color(210, 234, 201);

    /**
     * A non-empty marker string with the text NULL STRING inside it, kept distinct from Java null
     * and from the empty string, so it must be compared with equals.
     */
    public static final String NULL_STRING = "zywNULL STRINGqqx";
    public static final String N_GRAM_WILDCARD = "#";

    public static final String COMPLEX_QUERY_INDICATOR = "oadhohdpiouhdpiuhA;SUSey;O";
    /**
     * Each constraint key below that ends in a colon ends with this splitter. Splitting such a key
     * on ":" therefore separates the "cns .." prefix from whatever text is appended after it.
     */
    public static final String CONSTRAINT_SPLITTER = ":";

    /**
     * All constraint keys start with "cns ". The comparison families pair a two-letter code (an,
     * ms, bb, be, eb, ee) with =, > or <, while the overlap-style keys carry no colon.
     */
    public static final String CONSTRAINT_NONE             = "cns none";

    public static final String CONSTRAINT_POSITION_EQUAL   = "cns an=:";
    public static final String CONSTRAINT_POSITION_MORE    = "cns an>:";
    public static final String CONSTRAINT_POSITION_LESS    = "cns an<:";

    public static final String CONSTRAINT_TIME_EQUAL       = "cns ms=:";
    public static final String CONSTRAINT_TIME_MORE        = "cns ms>:";
    public static final String CONSTRAINT_TIME_LESS        = "cns ms<:";

    public static final String CONSTRAINT_ALIGNED          = "cns aligned";
    public static final String CONSTRAINT_OVERLAP          = "cns overlap";
    public static final String CONSTRAINT_LEFT_OVERLAP     = "cns l overlap";
    public static final String CONSTRAINT_RIGHT_OVERLAP    = "cns r overlap";
    public static final String CONSTRAINT_SURROUNDING      = "cns surrounding";
    public static final String CONSTRAINT_WITHIN           = "cns within";
    public static final String CONSTRAINT_NO_OVERLAP       = "cns no overlap";

    public static final String CONSTRAINT_BEGIN_BEGIN_EQUAL  = "cns bb=:";
    public static final String CONSTRAINT_BEGIN_BEGIN_MORE   = "cns bb>:";
    public static final String CONSTRAINT_BEGIN_BEGIN_LESS   = "cns bb<:";

    public static final String CONSTRAINT_BEGIN_END_EQUAL    = "cns be=:";
    public static final String CONSTRAINT_BEGIN_END_MORE     = "cns be>:";
    public static final String CONSTRAINT_BEGIN_END_LESS     = "cns be<:";

    public static final String CONSTRAINT_END_BEGIN_EQUAL    = "cns eb=:";
    public static final String CONSTRAINT_END_BEGIN_MORE     = "cns eb>:";
    public static final String CONSTRAINT_END_BEGIN_LESS     = "cns eb<:";

    public static final String CONSTRAINT_END_END_EQUAL      = "cns ee=:";
    public static final String CONSTRAINT_END_END_MORE       = "cns ee>:";
    public static final String CONSTRAINT_END_END_LESS       = "cns ee<:";

    // fonts
    public static Font smallFont = new Font("Serif", Font.PLAIN, 10);
    /**
     * These fonts are public, static and not final, so any code can replace them, and constructing
     * an instance overwrites them process-wide on Windows.
     */
    public static Font normalFont = new Font("Serif", Font.PLAIN, 14);
    public static Font hitFont = new Font("Serif", Font.BOLD, 14);
    public static Font contextFont = new Font("Serif", Font.PLAIN, 14);
    public static Font monoFont = new Font("Monospaced", Font.PLAIN, 14);
    public static Font italicFont = new Font("Serif", Font.ITALIC, 14);
    public static Font bigBoldFont = new Font("Serif", Font.BOLD, 20);
    public static Font smallBoldFont = new Font("Serif", Font.BOLD, 12);

    /**
     * Constructor: on Windows, switches the fonts to "Arial Unicode MS"
     * (monospaced font excepted) and prints the font in use.
     */
    public Constants() {
        // Determine OS and match with known problem OS
        String os = java.lang.System.getProperty("os.name");
        // Upper-casing makes the check case-insensitive: an os.name of "Windows" becomes
        // "WINDOWS", and indexOf then returns 0, which passes the >= 0 test.
        os = os.toUpperCase();
        if (os.indexOf("WINDOWS") >= 0) {
            smallFont = new Font("Arial Unicode MS", Font.PLAIN, 10);
            normalFont = new Font("Arial Unicode MS", Font.PLAIN, 14);
            hitFont = new Font("Arial Unicode MS", Font.BOLD, 14);
            contextFont = new Font("Arial Unicode MS", Font.PLAIN, 14);
            // monoFont receives the same Monospaced settings it already had, so on Windows only
            // the other seven fonts actually change.
            monoFont = new Font("Monospaced", Font.PLAIN, 14);
            italicFont = new Font("Arial Unicode MS", Font.ITALIC, 14);
            bigBoldFont = new Font("Arial Unicode MS", Font.BOLD, 20);
            smallBoldFont = new Font("Arial Unicode MS", Font.BOLD, 12);
        }
        // The message is printed on every construction, whether or not the fonts were switched.
        System.out.println("Using font: " + normalFont.getFontName());
    }
}
