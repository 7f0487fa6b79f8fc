/*
 * Runs searches over annotation and tier tables in a database schema. A search is given as a grid
 * of text patterns arranged in layers, and the code builds SQL piece by piece to match that grid
 * and collects hit and frequency statistics. createLayers parses the search specification into
 * SearchLayer objects and sizes the per-slot hit arrays. setTierDomainForLayers then turns each
 * layer's tier constraints into SQL fragments for the current node. clearHitData resets the slots
 * before investigateComplexPattern walks the grid recursively, filling the shared globalHit arrays
 * one slot per level. Subclasses supply the pattern SQL and any regexp dialect conversion; the
 * n-gram, hit position and hit length helpers work on annotation text in memory.
 */
package mpi.annex.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.oldsearch.SearchStatistics;

public abstract class SearchQuery {
  /**
   * Prefix for every table name in the generated SQL, as in schemaName + ".annotations".
   */
  protected String schemaName;
  /**
   * Maps a hit string to its FrequencyInfo; it is filled by updateFrequencyStatistics and capped
   * at 10000 distinct keys.
   */
  protected HashMap frequencyMap;
  /**
   * Sorting tree and the list in most-frequent-first order; getFrequencyInfo builds both once and
   * reuses them until clearFrequencyStatistics sets them back to null.
   */
  protected TreeSet frequencyInfoTree;
  protected ArrayList orderedFrequencyInfo;
  protected SearchStatistics statistics;  
  protected boolean patternNeedsFullStatistics;


  // information about the search layers and their patterns
  protected SearchLayer[] searchLayers;
  /**
   * Grid dimensions taken from the general part of the search specification; every layer has the
   * same number of pattern slots, empty ones included.
   */
  protected int nLayers;
  protected int nPatternsPerLayer;
  /**
   * Set to -1 by createLayers when no pattern is non-empty; otherwise they address the first
   * non-empty slot in layer-major order, which names frequency entries of complex hits.
   */
  protected int firstNonEmptyLayerIndex;   // their global positions are needed for 
  protected int firstNonEmptyPatternIndex; // complex patterns
  protected boolean isSimpleQuery;     // at most one non-empty pattern in the whole query
  protected boolean isMultipleLayerQuery;  // more than one layer contains non-empty patterns
  protected boolean isExecuting;
  protected boolean keepExecuting;
  protected int nGramSizeLeftFromHit;
  protected int nGramSizeRightFromHit;
  
  // arrays to store complex pattern hits
  protected int[][] globalHitAnnId;
  /**
   * Like globalHitAnnId, these are indexed [layer][pattern] and hold the annotation currently
   * matched in each slot during the recursive search; an id of -1 marks a slot as not yet matched.
   */
  protected int[][] globalHitTierId;
  protected int[][] globalHitFileId;
  protected int[][] globalHitPosition;
  protected long[][] globalHitBeginTime;
  protected long[][] globalHitEndTime;
  
  /**
   * Cached statements; createLayers resets the two single statements to null so they are prepared
   * again lazily with the current schema name.
   */
  protected PreparedStatement[][] preparedStatements;
  protected PreparedStatement prepStatComplexHitResultData;
  protected PreparedStatement prepStatCheckValidDuration;
  
  /**
   * Duration limits in the same units as begin_time and end_time; a value of zero or less disables
   * that limit, see patternHasValidDuration.
   */
  protected long minimalDuration;
  protected long maximalDuration;
  /**
   * Global time window for every hit; zero or less means no bound, see
   * createGlobalTimeConstraintPart.
   */
  protected long beginAfter;
  protected long endBefore;
 
  /**
   * Node whose tiers setTierDomainForLayers reads; it must be set before that call.
   */
  protected String currentNodeId;

  // store the tier domain for the transcription
  protected String currentTranscriptionTierDomain;
  /**
   * Keyed by trimmed tier name, type and participant; each value is an SQL fragment of the form "
   * OR ann_tier_id = n", so fragments can be joined directly.
   */
  protected HashMap domainTierNames      = new HashMap();
  protected HashMap domainTierTypes      = new HashMap();
  protected HashMap domainTierParticipants = new HashMap();
  /**
   * After setTierDomainForLayers this holds either an AND clause over all tiers of the node, an
   * empty string, or null when the node has no tiers.
   */
  protected String fullTranscriptionTierDomain;
  protected boolean thereIsALayerWithAnEmptyTierDomain;
  

  
  /**
   * The statistics object and the frequency map are created once here and cleared, not replaced,
   * between searches.
   */
  public SearchQuery() {
    super();
    statistics = new SearchStatistics();
    frequencyMap = new HashMap();
  }



  /**
   * Flattens three mode lists into one list in which each group is led by its size as a string;
   * with 3 target modes, 2 case modes and 3 match modes the list reads "3", t1, t2, t3, "2", c1,
   * c2, "3", m1, m2, m3, so a reader can split it again without separators.
   */
  public ArrayList getSearchModes() {    
    ArrayList searchModes = new ArrayList();    

    searchModes.add(Integer.toString(Constants.targetModes.length));
    for (int i = 0; i < Constants.targetModes.length; i++) {
      searchModes.add(Constants.targetModes[i]); 
    }

    searchModes.add(Integer.toString(Constants.caseModes.length));
    for (int i = 0; i < Constants.caseModes.length; i++) {
      searchModes.add(Constants.caseModes[i]);
    }

    searchModes.add(Integer.toString(Constants.matchModes.length));
    for (int i = 0; i < Constants.matchModes.length; i++) {
      searchModes.add(Constants.matchModes[i]);
    }
    return searchModes;   
  }
  
  
  
  /**
   * The search specification is a long string which describes the search to be executed.
   * It is 
   * -general
   * -layer1
   * -layer2 
   * ...
   * with sections separated by "jqzxw"
   * The general part is comma separated and contains the duration and time limits,
   * the number of layers, the number of patterns per layer and the number of
   * tier constraints of each layer.
   * @param searchSpec
   */
  public void createLayers(String searchSpec) {
    // Every section after the first is consumed in strict order by searchSpecIndex, so any missing
    // or extra section shifts all later fields.
    String[] searchSpecParts = searchSpec.split(Constants.SAFE_SPLITTER);
    String[] generalInfo;
    
    firstNonEmptyLayerIndex = -1;
    firstNonEmptyPatternIndex = -1;
    int nonEmptyPatterns = 0;
    
    // Fields 0 to 3 are the duration and time limits, 4 and 5 are the grid size, and from index 6
    // on there is one tier-constraint count per layer; for example "0,0,0,0,2,3,1,0" gives 2
    // layers of 3 patterns, with 1 tier constraint on layer 0 and none on layer 1.
    generalInfo = searchSpecParts[0].split(",");
    
    this.minimalDuration = Long.parseLong(generalInfo[0].trim());
    this.maximalDuration = Long.parseLong(generalInfo[1].trim());
    this.beginAfter = Long.parseLong(generalInfo[2].trim());
    this.endBefore = Long.parseLong(generalInfo[3].trim());
    
    nLayers = Integer.parseInt(generalInfo[4].trim());
    nPatternsPerLayer = Integer.parseInt(generalInfo[5].trim());
    searchLayers = new SearchLayer[nLayers];
    
    String pattern;
    String targetMode;
    String caseMode;
    String matchMode;
    // Index 0 is the general part, so pattern data starts at section 1.
    int searchSpecIndex = 1;
    for (int i = 0; i < nLayers; i++) {
      searchLayers[i] = new SearchLayer();
      for (int j = 0; j < nPatternsPerLayer; j++) {
        // Each pattern slot uses four consecutive sections: the pattern text, then the target,
        // case and match modes. The slot is added even when the pattern is empty, so pattern
        // indices stay aligned with grid columns.
        pattern = searchSpecParts[searchSpecIndex++];
        if (pattern.length() > 0) {
          nonEmptyPatterns++;
        }
        targetMode = searchSpecParts[searchSpecIndex++];
        caseMode = searchSpecParts[searchSpecIndex++];
        matchMode = searchSpecParts[searchSpecIndex++];
        searchLayers[i].addPattern(pattern,
                                         targetMode, caseMode,
                                         matchMode);
        
        // Records the first non-empty slot in row-major order; the check on
        // firstNonEmptyPatternIndex keeps the earliest one.
        if ((firstNonEmptyPatternIndex < 0) && (pattern.length() > 0)) {
          firstNonEmptyLayerIndex = i;
          firstNonEmptyPatternIndex = j;
        }
      }
      // The tier constraints of a layer follow that layer's pattern sections directly, so in the
      // example above the spec holds 1 + 2*3*4 + 1 = 26 sections.
      int nTierConstraints = Integer.parseInt(generalInfo[i + 6].trim());
      for (int k = 0; k < nTierConstraints; k++) {
        searchLayers[i].addTierConstraint(searchSpecParts[searchSpecIndex++]);                                
      }
    }
    
    // With zero or one non-empty pattern the query counts as simple, and getFrequencyInfo then
    // computes hit positions inside annotations.
    isSimpleQuery = (nonEmptyPatterns <= 1);
    
    int patLayers = 0;
    for (int i = 0; i < nLayers; i++) {
      if (!searchLayers[i].isEmpty()) {
        patLayers++;
      }
    }
    
    isMultipleLayerQuery = (patLayers > 1);

    // The hit arrays are reallocated at each parse to match the new grid, so values from an
    // earlier search never carry over.
    globalHitAnnId = new int[nLayers][nPatternsPerLayer];
    globalHitTierId = new int[nLayers][nPatternsPerLayer];        
    globalHitFileId = new int[nLayers][nPatternsPerLayer];            
    globalHitPosition = new int[nLayers][nPatternsPerLayer];    
    globalHitBeginTime = new long[nLayers][nPatternsPerLayer];
    globalHitEndTime = new long[nLayers][nPatternsPerLayer];
    preparedStatements = new PreparedStatement[nLayers][nPatternsPerLayer];
    prepStatComplexHitResultData = null;
    prepStatCheckValidDuration = null;
  }
  
  
  
  /**
   * Debug dump of every layer to standard output.
   */
  private void displayLayerInfo() {
    System.out.println("nLayers: " + nLayers);
    for (int i = 0; i < nLayers; i++) {
      System.out.println("\nLayer " + i);
      searchLayers[i].display();
    }
  }
  
  
  
  public boolean isRunning() {
    return this.isExecuting;
  }
  
  
  
  /**
   * Copies the number of distinct frequency keys into the statistics object before returning it,
   * so the returned object reflects the map at the time of the call.
   */
  public SearchStatistics getSearchStatistics() {
    statistics.nFrequencyInfoItems = frequencyMap.size();
    return statistics;
  }
  
  
  
  /**
   * Dropping the cached tree and ordered list forces getFrequencyInfo to rebuild them from the map
   * on its next call.
   */
  protected void clearFrequencyStatistics() {
    frequencyMap.clear();
    frequencyInfoTree = null;
    orderedFrequencyInfo = null;
  }

  
  
  /**
   * An existing key only has its count raised, even after the cap is reached. A new key is stored
   * only while fewer than 10000 keys exist, so later distinct keys are silently dropped. The
   * stored layer and pattern indices are the naming slot that getFrequencyInfo later uses to find
   * the pattern and modes.
   */
  protected void updateFrequencyStatistics(String key, int annId, int annFileId, int namingPatternIndex, int hitPatternIndex) {
    FrequencyInfo info = (FrequencyInfo)frequencyMap.get(key); 
    if (info != null) {
      info.numberOfHits++;
    } else {
      if (frequencyMap.size() < 10000) {
        info = new FrequencyInfo();
        info.annId = annId;
        info.fileIndex = annFileId;
        info.layerIndex = namingPatternIndex;
        info.patternIndex = hitPatternIndex;
        info.numberOfHits = 1;
        frequencyMap.put(key, info);
      }      
    }
  }
 

 
  /**
   * Returns the entries from fromIndex up to but not including toIndex, in order of descending hit
   * count. Once the map holds 10000 keys, the result is instead a single entry with a message and
   * numberOfHits -1.
   */
  public ArrayList getFrequencyInfo(int fromIndex, int toIndex) {
    ArrayList freqInfo = new ArrayList();
    
    // Because updateFrequencyStatistics stops adding at 10000, reaching exactly that size is taken
    // to mean distinct keys were lost.
    if (frequencyMap.size() >= 10000) {
      FrequencyInfo info = new FrequencyInfo();
      info.annotation = "No frequency statistics available, there were more than 10000 different hit patterns";
      info.numberOfHits = -1;
      freqInfo.add(info); 
    } else {
      // The sorted list is built only once per search; clearFrequencyStatistics resets it to null.
      if (orderedFrequencyInfo == null) {
        // FreqInfoComparator never returns 0, so entries with equal counts and equal text are all
        // kept in the tree.
        frequencyInfoTree = new TreeSet(new SearchQuery.FreqInfoComparator());
      
        // Each map key is copied into its entry's annotation field, so the comparator can break
        // ties by hit text.
        Set keys = frequencyMap.keySet();
        FrequencyInfo info;
        Iterator it = keys.iterator();
        String key;
        while (it.hasNext()) {
          key = (String)it.next();
          info = (FrequencyInfo)frequencyMap.get(key);
          info.annotation = key;
          frequencyInfoTree.add(info);
        }
      
        // most frequent first
        orderedFrequencyInfo = new ArrayList();
        FrequencyInfo infoFromTree;
        // The tree iterates in ascending order and each entry is inserted at index 0, which
        // reverses it; counts 5, 2, 9 come out as 9, 5, 2.
        it = frequencyInfoTree.iterator();
        while (it.hasNext()) {
          infoFromTree = (FrequencyInfo)it.next();
          orderedFrequencyInfo.add(0, infoFromTree);
        }
      }
      
      SearchLayer sl;
      
      FrequencyInfo info;
      Pattern pattern;
      String patternStr;
      boolean negated;
      
      for (int i = fromIndex; i < toIndex; i++) {
        // [i] will not always be within the bounds
        if (i < orderedFrequencyInfo.size()) { 
          // Indices past the end are skipped, so a page beyond the data returns a short or empty
          // list rather than failing.
          info = (FrequencyInfo)orderedFrequencyInfo.get(i);
          // Every returned entry carries the total number of distinct keys.
          info.nOccurences = frequencyMap.size();      
          // Position and length are computed lazily the first time an entry is paged in, and both
          // being zero is taken as "not yet computed".
          if ((info.hitPositionInAnnotation == 0) && (info.hitLength == 0)) {
            // determine the position and hitLength at this point
            sl = searchLayers[info.layerIndex];
            // The indices stored by updateFrequencyStatistics pick the layer and pattern whose
            // modes and regexp are used.
            String[] mode = sl.getMode(info.patternIndex);
            patternStr = sl.getPattern(info.patternIndex);
            negated = sl.getPatternNOTMode(info.patternIndex);
            pattern = sl.getRegExpPattern(info.patternIndex);
            // Only simple queries in plain annotation mode get a real highlight; the hit text is
            // searched for the first match, as matchNumberCountedFrom1 is 1.
            if (mode[0].equals(Constants.ANNOTATIONS) && isSimpleQuery) {
              info.hitPositionInAnnotation = getHitPosition(info.annotation, 1, 
                                           mode, patternStr, pattern, negated);
              info.hitLength = getHitLength(info.annotation, 1, mode, patternStr, pattern, negated);              
            } else { // N-gram modes or complex queries
              // For n-gram modes and complex queries the entry keeps zero position and length.
              info.hitPositionInAnnotation = 0;
              info.hitLength = 0;
            }
          }
          freqInfo.add(info);
        }
      }      
    }
    return freqInfo;
  }

  
  
  /**
   * Executes the complex pattern using recursion.
   * layer and pattern identify the last handled pattern; the next non-empty one is investigated.
   */
  protected void investigateComplexPattern(int layer, int pattern, Connection conn) {    
    // The recursion starts from a slot before the first one, for example layer 0 and pattern -1,
    // because the loop first advances to the next slot. The slots must have been reset by
    // clearHitData, since the constraint builders treat -1 ids as unmatched.
    Statement st = null;
    try {
      st = conn.createStatement();
      
      // Steps through the grid in row-major order and skips empty patterns; stepping past the last
      // layer means every non-empty slot has a match.
      while (layer < nLayers) {
        if (pattern + 1 < nPatternsPerLayer) {
          pattern++;
        } else {
          layer++;
          pattern = 0;
        }
        // A complete match: its duration is checked over all filled slots, then its slot ids are
        // stored, its frequency key is counted and both hit counters go up.
        if (layer == nLayers) { 
          // pattern found
          if (this.patternHasValidDuration(-1, -1, conn))  {
            // Hit ids are stored only for the first 10000 hits, while nHits keeps counting beyond
            // that.
            if (statistics.nHits < 10000) {
              rememberHitData(statistics.nHits);
            }
            
            // The frequency key is the hit text of all slots without positions or times, so the
            // same words on different annotations are counted together.
            String key = constructComplexHitResultString(conn, st, globalHitAnnId, false).hitString;
            key = key.replaceAll(Constants.SAFE_SPLITTER, " ");
            // The frequency entry is named after the first non-empty slot of the grid, not after
            // the last slot matched.
            int annId = globalHitAnnId[this.firstNonEmptyLayerIndex][this.firstNonEmptyPatternIndex];
            int annFileId = globalHitFileId[this.firstNonEmptyLayerIndex][this.firstNonEmptyPatternIndex];
            // replace the layer markup string by #
            key = key.replaceAll(Constants.LAYER_SPLITTER, "  #");
            // Frequency is counted before nHits is raised, so the statistics always include the
            // hit being recorded.
            updateFrequencyStatistics(key, annId, annFileId, this.firstNonEmptyLayerIndex, this.firstNonEmptyPatternIndex); 
            statistics.nHits++;
            statistics.nAnnotationsWithHit++;
          }
          return;
        }
        // The first non-empty slot after the given one ends the scan and becomes the slot queried
        // at this level.
        if (searchLayers[layer].getPattern(pattern).length() > 0) {
          break;
        }
      }
        
      String patternStr = searchLayers[layer].getPattern(pattern);          
      boolean negated = searchLayers[layer].getPatternNOTMode(pattern);
      java.util.regex.Pattern regExpPattern = searchLayers[layer].getRegExpPattern(pattern);          
      String[] mode = searchLayers[layer].getMode(pattern);
      
      // The fixed SELECT is followed by AND-joined parts: the pattern condition, distance to the
      // previous slot on the same layer, timing against the same slot on the layer above, tier
      // restriction and the global time window. Each later part starts with " AND" or is empty, so
      // the parts can be joined in any combination.
      String query = "SELECT ann_id, ann_tier_id, annotation, ann_position, begin_time, end_time, aligned, ref_ann_id FROM " + 
                                                     this.schemaName + ".annotations WHERE ";
      query += createQueryPatternPart(patternStr, mode, regExpPattern, negated);
      query += createHorizontalConstraintPart(layer, pattern, st);
      query += createVerticalConstraintPart  (layer, pattern, st);
      query += createTierConstraintPart(layer, pattern);
      query += createGlobalTimeConstraintPart();
      
      // Subclasses may rewrite regexp syntax in the finished query for their database dialect.
      query = convertRegexpPatternsIfNeeded(query);
      System.out.println("layerq: " + query);
      
      // Each call creates its own Statement and closes it at its end. Under JDBC a new query on a
      // Statement closes that Statement's open ResultSet, so sharing one Statement across
      // recursion levels would end the loop of the outer level.
      ResultSet rs = st.executeQuery(query);

      // Each returned annotation is written into this slot before recursing, so the deeper levels
      // build their constraints from it. The next row then overwrites the slot.
      int annId, annTierId;
      while (rs.next()) {
        annId = rs.getInt(1);
        annTierId = rs.getInt(2);
        
        // remember annId and annTierId for this layer and pattern
        globalHitAnnId [layer][pattern] = annId;
        globalHitTierId[layer][pattern] = annTierId;
        globalHitBeginTime[layer][pattern] = rs.getLong(5);
        globalHitEndTime  [layer][pattern] = rs.getLong(6);
        globalHitPosition[layer][pattern] = rs.getInt(4);
        
        // Depth of recursion equals the number of non-empty patterns plus one; each level keeps
        // its own ResultSet open while deeper levels run.
        investigateComplexPattern(layer, pattern, conn);
      } 
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // closing the statement closes its result set too
      try {
        if (st != null) {
          st.close();
        }
      } catch (SQLException e) {
        e.printStackTrace();
      }
    }
  }

  
  
  /**
   * Returns the WHERE condition that matches the pattern text under the given modes; it is placed
   * first, so it must not start with AND.
   */
  protected abstract String createQueryPatternPart(String pattern, String[] mode, java.util.regex.Pattern regExpPattern, boolean isNOTMode);
  
  
  
  protected abstract String convertRegexpPatternsIfNeeded (String query);
  
  
  
  /**
   * Builds the distance constraint relative to the hit of the previous
   * pattern on the same layer (annotation positions or milliseconds).
   */
  protected String createHorizontalConstraintPart(int layer, int patternNumber, Statement st) {
    // An empty result means no constraint, which is the case for the first pattern of a layer or
    // when the previous slot has no match.
    String queryPart = "";
    try {      
      if ((patternNumber > 0) && (globalHitAnnId[layer][patternNumber-1] != -1)) {
        // Distances are measured from the previous slot on the same layer, by annotation position
        // for position constraints and by its end time for time constraints.
        int prevPosition = globalHitPosition[layer][patternNumber-1];   
        long prevEndTime = globalHitEndTime[layer][patternNumber-1];
        // The constraint text is stored on the earlier pattern and describes the gap to the next
        // one; numeric constraints carry their value after CONSTRAINT_SPLITTER.
        String constraint = searchLayers[layer].getInnerConstraint(patternNumber-1);
        if (constraint.equals(Constants.CONSTRAINT_NONE)) {
          // Without a constraint the next pattern only has to come later on the tier.
          queryPart = " AND ann_position > " + Integer.toString(prevPosition);
        } else if (constraint.startsWith(Constants.CONSTRAINT_POSITION_EQUAL)) {   // incl dx
          // Position distances count the annotations in between, so 1 is added; with prevPosition
          // 4 and a value of 0 the hit must be at position 5, directly adjacent.
          int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]) + 1;
          queryPart = " AND ann_position = " + Integer.toString(prevPosition+dx);  
        } else if (constraint.startsWith(Constants.CONSTRAINT_POSITION_LESS)) {
          // "Less" allows any position after the previous one up to prevPosition + dx; with
          // prevPosition 4 and value 2 that is positions 5 to 7.
          int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]) + 1;
          queryPart = " AND ann_position <= " + Integer.toString(prevPosition+dx) + " AND ann_position > " + Integer.toString(prevPosition);  
        } else if (constraint.startsWith(Constants.CONSTRAINT_POSITION_MORE)) {
          // "More" requires more than the given number of annotations in between; with
          // prevPosition 4 and value 2 the position must exceed 7.
          int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]) + 1;
          queryPart = " AND ann_position > " + Integer.toString(prevPosition+dx);  
        } else if (constraint.startsWith(Constants.CONSTRAINT_TIME_EQUAL)) {
          // Time distances are not offset by 1 and count from the previous hit's end; with
          // prevEndTime 1000 and value 200 the hit must begin at exactly 1200.
          int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
          queryPart = " AND begin_time = " + Long.toString(prevEndTime + dx);
        } else if (constraint.startsWith(Constants.CONSTRAINT_TIME_LESS)) {
          // The hit must begin in the half-open window from the previous end time up to that time
          // plus dx.
          int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
          queryPart = " AND begin_time < " + Long.toString(prevEndTime + dx) + 
                               " AND begin_time >= " + Long.toString(prevEndTime);         
        } else if (constraint.startsWith(Constants.CONSTRAINT_TIME_MORE)) {
          int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
          queryPart = " AND begin_time > " + Long.toString(prevEndTime + dx);           
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return queryPart;
  }
  
  
  
  /**
   * Builds the time constraint relative to the hit of the same pattern
   * on the previous layer.
   */
  protected String createVerticalConstraintPart(int layer, int patternNumber, Statement st) {
    // Compares the candidate annotation's times with the hit of the same pattern index on the
    // previous layer; an empty result leaves timing free.
    String queryPart = "";
    try {      
      if ((layer > 0) && (globalHitAnnId[layer-1][patternNumber] != -1)) {
        // The relation is stored on the upper layer's pattern and is read by the pattern directly
        // below it.
        String constraint = searchLayers[layer-1].getOuterConstraint(patternNumber);
        if (!constraint.equals(Constants.CONSTRAINT_NONE)) {
          // Here "prev" means the annotation above; in the examples below it spans 1000 to 2000.
          long prevBeginTime = globalHitBeginTime[layer-1][patternNumber];
          long prevEndTime = globalHitEndTime[layer-1][patternNumber];
          if (!constraint.equals(Constants.CONSTRAINT_NONE)) {
            // Aligned requires identical begin and end, 1000 and 2000.
            if (constraint.equals(Constants.CONSTRAINT_ALIGNED)) {
              queryPart = " AND begin_time = " + Long.toString(prevBeginTime)
                            + " AND end_time = " + Long.toString(prevEndTime);
            } else if (constraint.equals(Constants.CONSTRAINT_OVERLAP)) {
              // Overlap accepts any shared instant, including touching ends: end at or after 1000
              // and begin at or before 2000.
              queryPart = " AND end_time >= " + Long.toString(prevBeginTime)
                            + " AND begin_time <= " + Long.toString(prevEndTime);
            } else if (constraint.equals(Constants.CONSTRAINT_LEFT_OVERLAP)) {
              // Left overlap: the hit starts at or before 1000 and ends inside 1000 to 2000.
              queryPart = " AND begin_time <= " + Long.toString(prevBeginTime)
                            + " AND end_time >= " + Long.toString(prevBeginTime) + 
                              " AND end_time <= " + Long.toString(prevEndTime);
            } else if (constraint.equals(Constants.CONSTRAINT_RIGHT_OVERLAP)) {
              // Right overlap: the hit starts inside 1000 to 2000 and ends at or after 2000.
              queryPart = " AND begin_time <= " + Long.toString(prevEndTime)
                            + " AND end_time >= " + Long.toString(prevEndTime) + 
                              " AND begin_time >= " + Long.toString(prevBeginTime);
            } else if (constraint.equals(Constants.CONSTRAINT_SURROUNDING)) {
              // Surrounding means the hit contains the upper annotation; within is the reverse.
              queryPart = " AND begin_time <= " + Long.toString(prevBeginTime)
                            + " AND end_time >= " + Long.toString(prevEndTime);
            } else if (constraint.equals(Constants.CONSTRAINT_WITHIN)) {
              queryPart = " AND begin_time >= " + Long.toString(prevBeginTime)
                            + " AND end_time <= " + Long.toString(prevEndTime);
            } else if (constraint.equals(Constants.CONSTRAINT_NO_OVERLAP)) {
              // No overlap: the hit lies wholly before 1000 or wholly after 2000, and touching
              // ends count as overlap.
              queryPart = " AND (end_time < " + Long.toString(prevBeginTime)
                             + " OR begin_time > " + Long.toString(prevEndTime) + ")";
            } else if (constraint.startsWith(Constants.CONSTRAINT_BEGIN_BEGIN_EQUAL)) {
              // The offset variants name which boundary of the hit (first word) is compared with
              // which boundary above (second word); BEGIN_BEGIN_EQUAL with 300 means begin_time =
              // 1300.
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              queryPart = " AND begin_time = " + Long.toString(prevBeginTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_BEGIN_BEGIN_LESS)) {
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              queryPart = " AND begin_time < " + Long.toString(prevBeginTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_BEGIN_BEGIN_MORE)) {                
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              queryPart = " AND begin_time > " + Long.toString(prevBeginTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_BEGIN_END_EQUAL)) {  
              // BEGIN_END compares the hit's begin with the upper end; with 300, EQUAL requires
              // begin_time = 2300.
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              queryPart = " AND begin_time = " + Long.toString(prevEndTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_BEGIN_END_LESS)) {
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              queryPart = " AND begin_time < " + Long.toString(prevEndTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_BEGIN_END_MORE)) {                
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              queryPart = " AND begin_time > " + Long.toString(prevEndTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_END_BEGIN_EQUAL)) {   
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              // END_BEGIN compares the hit's end with the upper begin; with 300, EQUAL requires
              // end_time = 1300.
              queryPart = " AND end_time = " + Long.toString(prevBeginTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_END_BEGIN_LESS)) {
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              queryPart = " AND end_time < " + Long.toString(prevBeginTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_END_BEGIN_MORE)) {                
              int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
              queryPart = " AND end_time > " + Long.toString(prevBeginTime + dx);
            } else if (constraint.startsWith(Constants.CONSTRAINT_END_END_EQUAL)) {   
               int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
               // END_END with 300 and EQUAL requires end_time = 2300.
               queryPart = " AND end_time = " + Long.toString(prevEndTime + dx);
             } else if (constraint.startsWith(Constants.CONSTRAINT_END_END_LESS)) {
               int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
               queryPart = " AND end_time < " + Long.toString(prevEndTime + dx);
             } else if (constraint.startsWith(Constants.CONSTRAINT_END_END_MORE)) {                
               int dx = Integer.parseInt(constraint.split(Constants.CONSTRAINT_SPLITTER)[1]);
               queryPart = " AND end_time > " + Long.toString(prevEndTime + dx); 
             }
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return queryPart;
  }
  

  
  /**
   * If the previous pattern on this layer already was successful then its tier
   * has been stored in globalHitTierId and the hit must be on the same tier.
   * Else the layer's tier domain is used and the tiers of the hits of this
   * pattern on the layers above are excluded with 'ann_tier_id != ..'.
   */
  protected String createTierConstraintPart(int layer, int pattern) {
    // Like the other builders it returns either an empty string or text starting with " AND".
    String queryPart = "";    
    if ((pattern > 0) && (globalHitTierId[layer][pattern-1] != -1)) {
      // The previous slot's tier id is -1 until it matches, so the first matched pattern fixes the
      // tier and every later pattern on the layer stays on it.
      queryPart += " AND ann_tier_id = " + globalHitTierId[layer][pattern-1]; 
    } else {
      // prepend the tier domain part
      String tierIds = searchLayers[layer].getTierIdsInLayerDomain();
      // The layer's domain string is set by setTierDomainForLayers, which must run first for the
      // current node.
      if (tierIds != null) { // null means all tiers, no constraint
        queryPart += tierIds;
      }
      
      layer--;
      while (layer >= 0) { 
        for (int i = 0; i < nPatternsPerLayer; i++) {
          if (globalHitTierId[layer][pattern] != -1) {
            queryPart += " AND ann_tier_id != " + globalHitTierId[layer][pattern];
            break;
          }
        }
        layer--;
      }
    }    
    return queryPart;
  }
  
  
  
  /**
   * Reads all tiers of currentNodeId and indexes them three ways, then stores an SQL tier clause
   * on each non-empty layer. With inUse false the all-tiers clause becomes empty, so layers
   * choosing all tiers get no restriction.
   */
  protected void setTierDomainForLayers(boolean inUse, Statement st) {
    try {
      // The state of the previous node is reset first, so tiers from earlier nodes never leak into
      // this one.
      fullTranscriptionTierDomain = "";
      thereIsALayerWithAnEmptyTierDomain = false;
      domainTierNames.clear();
      domainTierTypes.clear();
      domainTierParticipants.clear();
      PreparedStatement tierStatement = st.getConnection().prepareStatement(
                                     "SELECT tier_id, tier_name, tier_type, participant FROM " + 
                                     this.schemaName + ".tiers WHERE node_id = ?");
      // The node id is bound as a parameter rather than put into the SQL text.
      tierStatement.setString(1, this.currentNodeId);
      ResultSet rs = tierStatement.executeQuery();       
      String key; 
      int tierId;
      String domainKey;
      String value;
      while (rs.next()) {  
        tierId = rs.getInt(1);

        // Every tier id is appended as " OR ann_tier_id = n"; the leading " OR" is cut off later
        // with substring(3).
        fullTranscriptionTierDomain += " OR ann_tier_id = " + tierId;   
        
        key = rs.getString(2);
        if (key != null) {
          key = key.trim();
          // Names are stored by put without appending, so when two tiers share a name only the
          // last one read stays in the map.
          this.domainTierNames.put(key, " OR ann_tier_id = " + tierId);
        }
        
        key = rs.getString(3);
        if (key != null) {
          key = key.trim();
          // Types and participants collect fragments, so one type can stand for several tiers, for
          // example " OR ann_tier_id = 3 OR ann_tier_id = 8".
          value = (String)this.domainTierTypes.get(key);
          if (value == null) {
            this.domainTierTypes.put(key, " OR ann_tier_id = " + tierId);
          } else {
            this.domainTierTypes.put(key, value + " OR ann_tier_id = " + tierId);
          }
        } 

        key = rs.getString(4); 
        if (key != null) {
          key = key.trim();
          value = (String)this.domainTierParticipants.get(key);
          if (value == null) {
            this.domainTierParticipants.put(key, " OR ann_tier_id = " + tierId);
          } else {
            this.domainTierParticipants.put(key, value + " OR ann_tier_id = " + tierId);
          }
        }         
      }
      // The text is longer than 3 characters only if at least one tier was read; tiers 4 and 7
      // give " AND ( ann_tier_id = 4 OR ann_tier_id = 7 ) ".
      if (fullTranscriptionTierDomain.length() > 3) {
        if (inUse) {
          fullTranscriptionTierDomain = " AND (" + fullTranscriptionTierDomain.substring(3) + " ) ";
        } else {
          fullTranscriptionTierDomain = ""; 
        }
      } else { 
        // no tiers were found for this node
        fullTranscriptionTierDomain = null;
        // A node without tiers sets the empty-domain flag, which callers can check before running
        // queries.
        this.thereIsALayerWithAnEmptyTierDomain = true;
      }
      boolean allTiers = false;
      for (int i = 0; i < nLayers; i++) {
        // Layers without any non-empty pattern keep whatever domain they had.
        if (!searchLayers[i].isEmpty()) {
          domainKey = "";
          allTiers = false;
          
          // The matching fragments of all of a layer's name, type and participant constraints are
          // joined with OR; constraint keys that no tier carries add nothing.
          ArrayList tierConstraints = searchLayers[i].getTierConstraints();
          String constraint; 
          for (int j = 0; j < tierConstraints.size(); j++) {
            constraint = (String)tierConstraints.get(j);
            // One all-tiers constraint overrides every other constraint of the layer.
            if (constraint.startsWith(Constants.ALL_TIERS_LABEL)) {
              allTiers = true;
              break;
            } else if (constraint.startsWith(Constants.TIER_NAME_LABEL)) {
              // The label prefix is cut off and the rest is used as the lookup key, matching the
              // trimmed values stored above.
              key = constraint.substring(Constants.TIER_NAME_LABEL.length());
              if (domainTierNames.get(key) != null) {
                domainKey += domainTierNames.get(key);  
              }              
            } else if (constraint.startsWith(Constants.TIER_TYPE_LABEL)) {
              key = constraint.substring(Constants.TIER_TYPE_LABEL.length());
              if (domainTierTypes.get(key) != null) {
                domainKey += domainTierTypes.get(key);  
              }              
            } else if (constraint.startsWith(Constants.TIER_PARTICIPANT_LABEL)) {
              key = constraint.substring(Constants.TIER_PARTICIPANT_LABEL.length());
              if (domainTierParticipants.get(key) != null) {
                domainKey += domainTierParticipants.get(key);  
              }   
            }
          }
          
          if (domainKey == null) {
            searchLayers[i].setTierIdsInLayerDomain(null);
            thereIsALayerWithAnEmptyTierDomain = true;
          } else {
            // An all-tiers layer takes the node-wide clause, which may be empty or null as decided
            // above.
            if (allTiers) {
              searchLayers[i].setTierIdsInLayerDomain(fullTranscriptionTierDomain);
            } else if (domainKey.length() > 3) {
              // As above, substring(3) removes the leading " OR" of the first fragment.
              searchLayers[i].setTierIdsInLayerDomain(" AND  (" + domainKey.substring(3) + ")");
            } else {
              // A layer whose constraints matched no tier of this node gets a null domain and
              // raises the empty-domain flag.
              searchLayers[i].setTierIdsInLayerDomain(null);
              thereIsALayerWithAnEmptyTierDomain = true;
            }
          }        
        }        
      }
    } catch (Exception e) {
      e.printStackTrace();
    }    
  }

  
  
/**
 * Builds an OR list of tier_name, tier_type and participant comparisons from the constraint
 * labels, with values quoted by toSqlStringLiteral. Any all-tiers constraint makes the whole
 * result null.
 */
public String xcreateQueryTierDomainPart(ArrayList tierConstraints) {
    String queryPart = "";
    String constraint;    
    for (int i = 0; i < tierConstraints.size(); i++) {
      constraint = (String)tierConstraints.get(i);
      // The separator is written before the label is checked, so it sits between every pair of
      // constraints.
      if (i > 0) {
        queryPart += " OR " ;
      }
      if (constraint.startsWith(Constants.ALL_TIERS_LABEL)) {
        // All Tiers means no tier constraint at all
        return null;
      } else if (constraint.startsWith(Constants.TIER_NAME_LABEL)) {
        queryPart += " tier_name = " + toSqlStringLiteral(constraint.substring(Constants.TIER_NAME_LABEL.length())); 
      } else if (constraint.startsWith(Constants.TIER_TYPE_LABEL)) {
        queryPart += " tier_type = " + toSqlStringLiteral(constraint.substring(Constants.TIER_TYPE_LABEL.length())); 
      } else if (constraint.startsWith(Constants.TIER_PARTICIPANT_LABEL)) {
        queryPart += " participant = " + toSqlStringLiteral(constraint.substring(Constants.TIER_PARTICIPANT_LABEL.length()));        
      }          
    }
    return queryPart;
  }  

  /**
   * Wraps a value in single quotes and doubles any quote inside it, so O'Neil becomes 'O''Neil'.
   */
  protected static String toSqlStringLiteral(String value) {
    return "'" + value.replaceAll("'", "''") + "'";
  }
  

  
  /**
   * Result of constructComplexHitResultString: the joined hit text and the time span covered by
   * all filled slots.
   */
  protected class ComplexHitData {
    String hitString;
    long beginTime;
    long endTime;    
  }
  
  
  
  /**
   * Builds one text for a whole grid match by reading each slot's annotation by id. It uses the
   * cached prepared statement when conn is given and otherwise a literal query on st. It also
   * tracks the earliest begin and latest end.
   */
  protected ComplexHitData constructComplexHitResultString(Connection conn, Statement st, int[][] annotationIds, boolean addPositionAndTimes) {
    String result = "";    
    // With no filled slot the span stays at Long.MAX_VALUE to 0, so callers can spot an empty grid
    // by beginTime > endTime.
    long minTime = Long.MAX_VALUE;
    long maxTime = 0;
    try {      
      // The lookup statement is prepared once and reused for every slot and every later hit until
      // createLayers resets it.
      if ((conn != null) && (prepStatComplexHitResultData == null)) {
        prepStatComplexHitResultData = conn.prepareStatement("SELECT annotation, ann_position, begin_time, end_time " + 
                                         " FROM " + this.schemaName + ".annotations WHERE ann_id = ?",
                                                                               ResultSet.TYPE_SCROLL_INSENSITIVE, 
                                                                               ResultSet.CONCUR_READ_ONLY);
      }

      String annotation;
      int annPosition;        
      long begin;
      long end;
      for (int i = 0; i < nLayers; i++) {
        // Each layer starts with LAYER_SPLITTER plus its 1-based number; investigateComplexPattern
        // later turns these markers into "#" for frequency keys.
        result += Constants.LAYER_SPLITTER + Integer.toString(i + 1);
        for (int j = 0; j < nPatternsPerLayer; j++) {
          // Empty slots hold -1; annotation ids start at 0.
          if (annotationIds[i][j] >= 0) {
            ResultSet rs = null;
            if (conn != null) {
              prepStatComplexHitResultData.setInt(1, annotationIds[i][j]);
              rs = prepStatComplexHitResultData.executeQuery();
            } else {
              rs = st.executeQuery("SELECT annotation, ann_position, begin_time, end_time " + 
                                    " FROM " + this.schemaName + ".annotations WHERE ann_id = " + 
                                    annotationIds[i][j]);
            }
              // The lookup is by primary id, so one row is expected and only the first row is
              // read.
              rs.next();
              annotation  = rs.getString(1);
              annPosition = rs.getInt(2);
              begin       = rs.getLong(3);
              end         = rs.getLong(4);
            

            // Each slot adds SAFE_SPLITTER and the annotation between bars; with positions
            // requested, the position, begin and end are appended, each after NUMBER_SPLITTER.
            result += Constants.SAFE_SPLITTER + "|" + annotation + "|";
            if (addPositionAndTimes) {
              result += Constants.NUMBER_SPLITTER + annPosition + Constants.NUMBER_SPLITTER + begin + Constants.NUMBER_SPLITTER + end;
            }
            if (begin < minTime) {
              minTime = begin;
            }
            if (end > maxTime) {
              maxTime = end;
            }
          } else {
            // Empty slots still add a separator and empty bars, so slot count and order stay the
            // same for whoever splits the string.
            result += Constants.SAFE_SPLITTER + "||";
            if (addPositionAndTimes) {
              result += ":0:0:0";  
            }            
          }
          
        } // for each pattern
      } //for each layer
    } catch (Exception e) {
      e.printStackTrace();
    }
    ComplexHitData chd = new ComplexHitData();
    chd.hitString = result;
    chd.beginTime = minTime;
    chd.endTime = maxTime;    
    return chd;
  }
  
  
  
  /**
   * Determines the necessary ngrams for the current selected annotation.
   * Returns a list of ngrams or null if none are in the annotation
   */  
  protected String[] constructNGramsWithinAnnotation(String annotation, String pattern, String[] mode) {
    // Tokens come from runs of spaces. The anchor keyword is the longest plain part of the
    // pattern, and each token matching it starts a window that constructNGram aligns with the
    // whole pattern.
    String[] annTokens = annotation.split(" +");  
    // For "the # house" the keyword is "house", at pattern index 2.
    String keyword = getLongestNonWildcardPart(pattern);
    
    boolean negated = false;
    // Each NOT marker flips the sense of the test, so two markers cancel out; with negation, every
    // token that fails the keyword test anchors an n-gram.
    while(SearchLayer.isNOTPattern(keyword)) {
      negated = !negated;
      keyword = SearchLayer.stripNOTPattern(keyword);
    }
    
    ArrayList ngrams = new ArrayList();
    String ngram;
    
    if (mode[1].equals(Constants.CASE_SENSITIVE)) {
      if (mode[2].equals(Constants.EXACT_MATCH)) {  
        for (int i = 0; i < annTokens.length; i++) {
          // The test "negated != matches" keeps matching tokens when not negated and non-matching
          // tokens when negated.
          if (negated != annTokens[i].equals(keyword)) {
            ngram = constructNGram(pattern, annTokens, i, mode);
            if (ngram != null) {
              ngrams.add(ngram);
            }
          }
        }
      } else if (mode[2].equals(Constants.SUBSTRING_MATCH)) {
        for (int i = 0; i < annTokens.length; i++) {
          if (negated != (annTokens[i].indexOf(keyword)>= 0)) {
            ngram = constructNGram(pattern, annTokens, i, mode);
            if (ngram != null) {
              ngrams.add(ngram);
            }           
          }
        }
      } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
        // The keyword is compiled again for each call, as a regexp found anywhere inside the
        // token.
        Pattern p = Pattern.compile(keyword);         
        for (int i = 0; i < annTokens.length; i++) {
          if (negated != p.matcher(annTokens[i]).find()) {
            ngram = constructNGram(pattern, annTokens, i, mode);
            if (ngram != null) {
              ngrams.add(ngram);
            }           
          }
        }
      }    
    } else {  // case insens

      if (mode[2].equals(Constants.EXACT_MATCH)) { 
        for (int i = 0; i < annTokens.length; i++) {
          if (negated != annTokens[i].toLowerCase().equals(keyword.toLowerCase())) {
            ngram = constructNGram(pattern, annTokens, i, mode);
            if (ngram != null) {
              ngrams.add(ngram);
            }           
          }
        }        
      } else if (mode[2].equals(Constants.SUBSTRING_MATCH)) { 
        for (int i = 0; i < annTokens.length; i++) {
          if (negated != annTokens[i].toLowerCase().indexOf(keyword.toLowerCase()) >= 0) {
            ngram = constructNGram(pattern, annTokens, i, mode);
            if (ngram != null) {
              ngrams.add(ngram);
            }           
          }
        }
      } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
        // In case-insensitive regexp mode the token is lowercased and the pattern is compiled with
        // CASE_INSENSITIVE.
        Pattern p = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);         
        for (int i = 0; i < annTokens.length; i++) {
          if (negated != p.matcher(annTokens[i].toLowerCase()).find()) {
            ngram = constructNGram(pattern, annTokens, i, mode);
            if (ngram != null) {
              ngrams.add(ngram);
            }            
          }
        }
      }      
    }
    // Windows that would run past either end of the annotation were dropped as null, so the array
    // holds only complete n-grams; none at all gives null instead of an empty array.
    int count = ngrams.size();
    if (count > 0) {
      String[] result = new String[count];
      for (int i = 0; i < count; i++) {
        result[i] = ((String)ngrams.get(i)).trim();
      }
      return result;
    }
    return null;
  }
  
  
  
  /**
   * Returns the candidate n-grams around one matched annotation. In within-annotation mode these
   * are windows of words in its text; otherwise there is one window of neighbouring annotations on
   * the same tier, joined with SAFE_SPLITTER. Any query failure gives null.
   */
  protected String[] constructNGrams(int annId, Statement st, String schemaName, String pattern, String[] mode) {
    int annPosition;
    int annTierId;
    String annotation;
    try {  
      if (mode[0].equals(Constants.N_GRAMS_WITHIN_ANNOTATIONS)) {
        // The annotation id is written into the SQL text; only its text is needed, and the work is
        // handed to constructNGramsWithinAnnotation.
        ResultSet rs = st.executeQuery("SELECT annotation FROM " + schemaName + 
                                                   ".annotations WHERE ann_id = " + annId);
        rs.next();
        annotation = rs.getString(1);
        return constructNGramsWithinAnnotation(annotation, pattern, mode);      
      }
      // user is looking for ngrams over annotations
      
      ResultSet rs = st.executeQuery("SELECT ann_position, ann_tier_id FROM " + schemaName + 
                                                   ".annotations WHERE ann_id = " + annId);
        rs.next();
        // The annotation's position and tier place the window: the anchor token of the pattern is
        // put on this annotation.
        annPosition = rs.getInt(1);
        annTierId = rs.getInt(2);
        
        // determine the left and right annotations on the tier
        int fromPos = annPosition - getLongestNonWildcardPartPosition(pattern);
        // For pattern "# foo #" and position 5 the window starts at 4; an anchor at position 0
        // would need position -1, so no n-gram is possible.
        if (fromPos < 0) {
          return null;
        }
        annotation = "";
        // The window end is exclusive; in the example the pattern has 3 tokens, so positions 4, 5
        // and 6 are fetched.
        int toPos = fromPos + getNGramLength(pattern);
        String list = "";
        for (int i = fromPos; i < toPos; i++) {
          list += ", " + Integer.toString(i);
        }
        // Cuts the leading ", " so the list reads "4, 5, 6".
        String innerlist = list.substring(2);
        rs = st.executeQuery("SELECT annotation, ann_position FROM " + schemaName + 
                                                   ".annotations WHERE ann_tier_id = " + annTierId +
                                                   " AND ann_position IN (" + innerlist + ")" +
                                                   " ORDER BY ann_position");
        // construct the ngram
        int count = 0;
        // Rows are ordered by position, so the joined text follows tier order.
        while (rs.next()) {
          count++;  
          annotation += rs.getString(1) + Constants.SAFE_SPLITTER;
        }
        
        // A gap on the tier or the tier's end means fewer rows than window positions, and then
        // there is no n-gram.
        if (count != toPos - fromPos) {
          return null; // not all annotations were present
        }
        
        String[] result = new String[1];
        result[0] = annotation.trim();
        return result;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }     
  } 
  
  
  
  private String constructNGram(String pattern, String[] annotation, int annPos, String[] mode) {
    // The anchor index in the token array minus the anchor's index in the pattern gives the window
    // start; for "the # house" with "house" at token 3 the window covers tokens 1 to 3.
    int fromPos = annPos - getLongestNonWildcardPartPosition(pattern);
    if (fromPos < 0) {
      return null;
    }
    int toPos = fromPos + getNGramLength(pattern);
    // A window that would run past the last token gives null, as does one starting before the
    // first.
    if (toPos > annotation.length) {
      return null;
    }
    
    String ngram = "";
    for (int i = fromPos; i < toPos; i++) {
      // Over-annotation n-grams are joined with SAFE_SPLITTER so isNGramMatch can split them the
      // same way; within-annotation n-grams use single spaces.
      if (mode[0].equals(Constants.N_GRAMS_OVER_ANNOTATIONS)) {
        ngram += annotation[i] + Constants.SAFE_SPLITTER;
      } else {
        ngram += annotation[i] + " ";
      }
    }
    if (mode[0].equals(Constants.N_GRAMS_OVER_ANNOTATIONS)) {
      // Only the trailing separator is cut, leaving separators only between tokens.
      ngram = ngram.substring(0, ngram.length() - Constants.SAFE_SPLITTER.length());
    } else {
      ngram = ngram.trim();
    }
    return ngram;
  }
  

  /**
   * Checks whether the n-gram has as many tokens as the pattern and
   * whether every token matches the corresponding part of the pattern.
   */
  protected boolean isNGramMatch(String annotation, String pattern, String[] mode) {
    // Each n-gram token is checked against the pattern token at the same index, so "big house"
    // matches "big #" but not "big # #".
    String[] wordsInAnnotation;
    // The split must mirror how the n-gram was joined: SAFE_SPLITTER across annotations, runs of
    // spaces within one.
    if (mode[0].equals(Constants.N_GRAMS_OVER_ANNOTATIONS)) {
      wordsInAnnotation = annotation.split(Constants.SAFE_SPLITTER);
    } else {
      wordsInAnnotation = annotation.split(" +");
    }
    String[] wordsInPattern = pattern.split(" +");
    // A different token count can never match, since wildcards stand for exactly one token.
    if (wordsInAnnotation.length != wordsInPattern.length) {
      return false;
    }
    
    String searchpattern;
    boolean negated;
    for (int i = 0; i < wordsInAnnotation.length; i++) {
      searchpattern = wordsInPattern[i];
      // '#' matches any token
      if (!searchpattern.equals(Constants.N_GRAM_WILDCARD)) {        
        // NOT markers are removed one by one and each flips negated, as in
        // constructNGramsWithinAnnotation.
        negated = false;
        while(SearchLayer.isNOTPattern(searchpattern))  {
          negated = !negated;
          searchpattern = SearchLayer.stripNOTPattern(searchpattern); 
        }
        
        if (mode[1].equals(Constants.CASE_SENSITIVE)) {
          if (mode[2].equals(Constants.EXACT_MATCH)) {
            // "negated == matches" signals failure: a plain token must match and a negated one
            // must not; the first failing token ends the check.
            if (negated == wordsInAnnotation[i].equals(searchpattern)) {
              return false;
            }
          } else if (mode[2].equals(Constants.SUBSTRING_MATCH)) {
             if (negated == wordsInAnnotation[i].indexOf(searchpattern) >= 0) {
               return false;
             }
          } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
             Pattern p = Pattern.compile(searchpattern);         
             if (negated == p.matcher(wordsInAnnotation[i]).find()) {
               return false;
             }
          }      
        } else { // case insens
          if (mode[2].equals(Constants.EXACT_MATCH)) { 
            if (negated == wordsInAnnotation[i].toLowerCase().equals(searchpattern.toLowerCase())) {
              return false;
            }            
          } else if (mode[2].equals(Constants.SUBSTRING_MATCH)) { 
            if (negated == wordsInAnnotation[i].toLowerCase().indexOf(searchpattern.toLowerCase()) >= 0) {
              return false;
            }
          } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
            // The regexp is compiled for each token check; in case-insensitive mode the token is
            // also lowercased.
            Pattern p = Pattern.compile(searchpattern, Pattern.CASE_INSENSITIVE); 
            if (negated == p.matcher(wordsInAnnotation[i].toLowerCase()).find()) {
              return false;
            }
          }      
        }
      }
    }
    return true;
  }
  
 
  
  /**
   * Returns the pattern token chosen by getLongestNonWildcardPartPosition; for "a # bcd ef" that
   * is "bcd".
   */
  protected String getLongestNonWildcardPart(String pattern) {
    String[] wildcardParts = pattern.split(" +");
    return wildcardParts[getLongestNonWildcardPartPosition(pattern)];
  }
  
  
  
  /**
   * Finds the longest non-wildcard part (excluding '#' and NOT patterns) in a complex pattern and returns the index of that part.
   */
  protected int getLongestNonWildcardPartPosition(String pattern) {
    // Only wildcard-free, non-NOT tokens compete, and the strict ">" keeps the first of equally
    // long tokens; "ab # cd" gives index 0.
    String[] wildcardParts = pattern.split(" +");
    String testPartPattern;
    int ind = -1;
    int max = 0;
    for (int i = 0; i < wildcardParts.length; i++) {
      testPartPattern = wildcardParts[i];
      if (!testPartPattern.equals(Constants.N_GRAM_WILDCARD)) {
        if (!SearchLayer.isNOTPattern(testPartPattern)) {
          if (testPartPattern.length() > max) {
            ind = i;
            max = testPartPattern.length();
          }
        }
      }
    }
    // A pattern made only of wildcards and NOT tokens falls back to its first non-wildcard token,
    // and to index 0 if all are wildcards.
    if (ind >= 0) {
      return ind;
    }
    // there was only NOT pattern or # patterns in the pattern
    // return the position of the first non # pattern
    for (int i = 0; i < wildcardParts.length; i++) {
      if (!wildcardParts[i].equals(Constants.N_GRAM_WILDCARD)) {
        return i;
      }
    }
    return 0;
  }
  
  
  
  /**
   * The n-gram length is the number of space-separated pattern tokens, wildcards included; "# x #"
   * gives 3.
   */
  protected int getNGramLength(String pattern) {
    String[] wildcardParts = pattern.split(" +");
    return wildcardParts.length;
  }
  

  
  /**
   * Counts hits used for statistics. Complex patterns, exact matches and n-gram modes always count
   * as 1; substring and regexp modes count every occurrence in the annotation text.
   */
  protected int countHitsInAnnotation(String annotation, String[] mode, String keyword, java.util.regex.Pattern regExPattern, boolean isComplexPattern) {
    int nHits = 0;
    int keyLength = keyword.length();
    if (isComplexPattern) {
      nHits = 1;
    } else {
      if (mode[0].equals(Constants.ANNOTATIONS)) {
        if (mode[1].equals(Constants.CASE_SENSITIVE)) {
          if (mode[2].equals(Constants.SUBSTRING_MATCH)) {
            // Substring occurrences are counted without overlap, because the search resumes after
            // the whole keyword; "aa" in "aaaa" is found at 0 and 2, giving 2.
            int ind = annotation.indexOf(keyword);
            while (ind >= 0) {
              nHits++;
              ind = annotation.indexOf(keyword, ind + keyLength);
            }
          } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
            // Each successful find resumes after the previous match, so regexp matches are counted
            // without overlap too.
            Matcher matcher = regExPattern.matcher(annotation); 
            if (matcher.find()) {
              nHits++;
              while (matcher.find()) {
                nHits++;
              }
            }
          } else { // exactMatch
            nHits = 1;
          }      
        } else { 
          //case insensitive
          if (mode[2].equals(Constants.SUBSTRING_MATCH)) {
            // Both texts are lowercased for the search, while the step still uses the original
            // keyword length.
            String keywLow = keyword.toLowerCase();
            String annLow = annotation.toLowerCase();
            int ind = annLow.indexOf(keywLow);
            while (ind >= 0) {
              nHits++;
              ind = annLow.indexOf(keywLow, ind + keyLength);
            }
          } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
            // The caller's pattern is matched against the lowercased annotation; the code does not
            // compile it itself.
            Matcher matcher = regExPattern.matcher(annotation.toLowerCase());
            if (matcher.find()) {
              nHits++;
              while (matcher.find()) {
                nHits++;
              }
            }
          } else { // exactMatch
            nHits = 1;
          }
        }
      } else { // N-gram modes
        nHits = 1;
      }
    }
    return nHits;
  }
  
  
  
  
  /**
   * Returns the character offset of the n-th match, counting from 1, for highlighting. Negated
   * patterns always give 0, and so do within-annotation searches with no matching n-gram.
   */
  protected int getHitPosition(String annotation, int matchNumberCountedFrom1, String[] mode, String keyword, java.util.regex.Pattern keywordPattern, boolean negation) {
    int ind = 0;
    int matchCount = matchNumberCountedFrom1;
    // In over-annotation mode the full pattern is replaced by its longest plain token and
    // recompiled, so the offset points at that token inside this single annotation.
    if (mode[0].equals(Constants.N_GRAMS_OVER_ANNOTATIONS)) {
      // look for the longest non-wildcard part in the complex pattern
      // keyword currently contains the total pattern
      keyword = getLongestNonWildcardPart(keyword);
      if (mode[1].equals(Constants.CASE_SENSITIVE)) {
        keywordPattern = Pattern.compile(keyword);
      } else {
        keywordPattern = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
      }  
    }
    int keyLength = keyword.length();
    if (!negation) {
      if (mode[0].equals(Constants.N_GRAMS_WITHIN_ANNOTATIONS)) {
        // Candidate windows come from the full pattern, and each is checked with isNGramMatch
        // before being counted.
        String[] ngrams = constructNGramsWithinAnnotation(annotation, keyword, mode);
        String ngram;
        if (ngrams != null) {
          for (int g = 0; g < ngrams.length; g++) {
            ngram = ngrams[g];
            if (this.isNGramMatch(ngram, keyword, mode)) {   
              // matchCount counts down over matching windows; the window where it reaches 0 is the
              // requested one.
              matchCount--;          
              if (matchCount <= 0) {
                // this is the requested match
                annotation = annotation.replaceAll(" +", " ");
                // The annotation is first reduced to single spaces, the form the n-gram text has,
                // so indexOf can find it.
                int pos = annotation.indexOf(ngram);
                // skip identical ngrams that occur earlier in the annotation
                int countBefore = 0;
                // Identical n-grams earlier in the list are counted and that many later
                // occurrences are stepped over; if "a b" is the third matching window and appeared
                // once before, the second occurrence in the text is returned.
                for (int n = 0; n < g; n++) {
                  if (ngrams[g].equals(ngrams[n])) {
                    countBefore++;
                  }
                }
                while (countBefore > 0) {
                  pos = annotation.indexOf(ngram, pos + 1);
                  countBefore--;
                }
                return pos;                
              }
            }
          }
          return ind;
        } else {
          return ind; // zero
        }
      } else {
        if (mode[1].equals(Constants.CASE_SENSITIVE)) {
          if (mode[2].equals(Constants.EXACT_MATCH)) {
            // The n-th occurrence is reached by resuming each search after the previous match;
            // "bc" in "abcabc" with match 2 gives 1 and then 4.
            ind = annotation.indexOf(keyword);
            matchCount--;
            while (matchCount > 0) {
              ind = annotation.indexOf(keyword, ind + keyLength);
              matchCount--;
            }
          } else if (mode[2].equals(Constants.SUBSTRING_MATCH)) {
            ind = annotation.indexOf(keyword);
            matchCount--;
            while (matchCount > 0) {
              ind = annotation.indexOf(keyword, ind + keyLength);
              matchCount--;
            }
          } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
            // The matcher is advanced n-1 more times after the first find, and the start of the
            // last match is returned; without any match the offset stays 0.
            Matcher matcher = keywordPattern.matcher(annotation); 
            if (matcher.find()) {
              matchCount--;
              while (matchCount > 0) {
                matcher.find();
                matchCount--;                
              }
              ind = matcher.start();
            }
          }   
        } else {
          //case insensitive
          if (mode[2].equals(Constants.EXACT_MATCH) && mode[0].equals(Constants.N_GRAMS_WITHIN_ANNOTATIONS)) {            
            String keywLow = keyword.toLowerCase();
            String annLow = annotation.toLowerCase();            
            ind = annLow.indexOf(keywLow);
            matchCount--;
            while (matchCount > 0) {
              ind = annLow.indexOf(keywLow, ind + keyLength);
              matchCount--;
            }          
          } else if (mode[2].equals(Constants.SUBSTRING_MATCH)) {
            // Case-insensitive substring search runs on lowercased copies, so the offset still
            // refers to the original text.
            String keywLow = keyword.toLowerCase();
            String annLow = annotation.toLowerCase();            
            ind = annLow.indexOf(keywLow); 
            matchCount--;
            while (matchCount > 0) {
              ind = annLow.indexOf(keywLow, ind + keyLength);
              matchCount--; 
            }
          } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
            Matcher matcher = keywordPattern.matcher(annotation.toLowerCase());
            if (matcher.find()) {
              matchCount--;
              while (matchCount > 0) {
                matcher.find();  
                matchCount--;
              }
              ind = matcher.start();
            }
          }      
        }
        return ind;
      } 
    } else { // NOT queries
      // whether it's simple or complex, case sensitive or not, exact or substring or regexp
      return ind;     
    }
  }
  
  
  
  // number of tokens before the given character position
  private int getTokenNumberForPosition(String annotation, int pos) {
    // Each step jumps past the next space and counts one token; for "a bc d" and pos 5 the steps
    // land at 2 and then 5, giving 2.
    int tokPos = 0;
    int nTok = 0;
    while (tokPos < pos) {
      tokPos = annotation.indexOf((int)' ', tokPos) + 1;
      nTok++;
    }
    return nTok;
  }
  
  
  
  /**
   * Returns the length of the n-th match, counting from 1. A negated pattern covers the whole
   * annotation, a within-annotation match covers its n-gram text, a regexp match covers its span,
   * and anything else falls back to the keyword length.
   */
  protected int getHitLength(String annotation, int matchNumberCountedFrom1, String[] mode, String keyword, java.util.regex.Pattern keywordPattern, boolean negation) {
    int length = 0;
    int matchCount = matchNumberCountedFrom1;
    // As in getHitPosition, over-annotation mode measures only the longest plain token of the
    // pattern.
    if (mode[0].equals(Constants.N_GRAMS_OVER_ANNOTATIONS)) {
      // look for the longest non-wildcard part in the complex pattern
      keyword = getLongestNonWildcardPart(keyword); 
      if (mode[1].equals(Constants.CASE_SENSITIVE)) {
        keywordPattern = Pattern.compile(keyword);
      } else {
        keywordPattern = Pattern.compile(keyword, Pattern.CASE_INSENSITIVE);
      }
    }
    length = keyword.length();

    if (negation) {
      length = annotation.length();
    } else {
      if (mode[0].equals(Constants.N_GRAMS_WITHIN_ANNOTATIONS)) {
        // If fewer matching n-grams exist than requested, the keyword length from above is
        // returned.
        String[] ngrams = constructNGramsWithinAnnotation(annotation, keyword, mode);
        String ngram;
        if (ngrams != null) {
          for (int g = 0; g < ngrams.length; g++) {
            ngram = ngrams[g];
            // The count is lowered only for windows that match, so the n-th matching window is the
            // one measured.
            if (this.isNGramMatch(ngram, keyword, mode) && (--matchCount <= 0)) {
              return ngram.length();          
            }
          }
        }
        return length;
      } else {    
      
        // Only regexp matches can differ in length from the keyword; "b+" in "abbbc" has length 3.
        if (mode[2].equals(Constants.REGEXP_MATCH)) {
          Matcher matcher = null;
          if (mode[1].equals(Constants.CASE_SENSITIVE)) {
            matcher = keywordPattern.matcher(annotation);
          } else {
            matcher = keywordPattern.matcher(annotation.toLowerCase()); 
          }
          
          if (matcher.find()) {
            matchCount--;
            while (matchCount > 0) {
              matcher.find();
              matchCount--;
            }
            length = matcher.end() - matcher.start();
          }
        }      
      }
    }
    return length;
  }

  
  
  protected String createGlobalTimeConstraintPart() {    
    String queryPart = "";
    // Both bounds are strict; beginAfter 1000 with endBefore 0 gives " AND begin_time > 1000" and
    // no upper bound.
    if (beginAfter > 0) {
      queryPart +=  " AND begin_time > " + beginAfter;   
    }
    if (endBefore > 0) {
      queryPart += " AND end_time < " + endBefore; 
    }
    return queryPart;
  }  
  
  
  
  /**
   * Checks the span from the earliest begin to the latest end of a match against the duration
   * limits. A negative minTime or maxTime means the span is computed from the slot ids in
   * globalHitAnnId.
   */
  protected boolean patternHasValidDuration(long minTime, long maxTime, Connection conn) {
    // With no limit set, the database is not queried at all.
    if ((minimalDuration <= 0) && (maximalDuration <= 0)) {
      return true;
    }
    
    // determine the min- and maxtime from the current hits if they are not given
    if (minTime < 0 || maxTime < 0) {
      minTime = Long.MAX_VALUE;
      maxTime = 0;
      try {
        // The statement is prepared on first use and kept until clearHitData or createLayers
        // resets it.
        if (prepStatCheckValidDuration == null) {
          prepStatCheckValidDuration = conn.prepareStatement("SELECT begin_time, end_time FROM " + schemaName + 
                                                ".annotations WHERE ann_id = ?",
                                                                              ResultSet.TYPE_SCROLL_INSENSITIVE, 
                                                                              ResultSet.CONCUR_READ_ONLY);
        }
        ResultSet rs;
        long time;
        for (int i = 0; i < nLayers; i++) {
          for (int j = 0; j < nPatternsPerLayer; j++) {
            // Only matched slots add to the span; for hits at 100 to 300 and 250 to 900 the span
            // is 100 to 900, so the duration is 800.
            if (globalHitAnnId[i][j] != -1) {
              this.prepStatCheckValidDuration.setInt(1, globalHitAnnId[i][j]);
              rs = prepStatCheckValidDuration.executeQuery();
              rs.next();              
              time = rs.getLong(1);
              if (time < minTime) {
                minTime = time;
              }
              time = rs.getLong(2);
              if (time > maxTime) {
                maxTime = time;
              }
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
        // A failed lookup rejects the hit rather than accepting an unchecked duration.
        return false;
      }
    }
    
    long dur = maxTime - minTime;

    // Each limit is inclusive: 800 passes a minimum of 500 with a maximum of 1000, and fails a
    // maximum of 700.
    if ((minimalDuration > 0)) {
      if (maximalDuration > 0) {
        dur = maxTime - minTime;
        return ((dur >= minimalDuration) && (dur <= maximalDuration));
      } else {
        return (dur >= minimalDuration);
      }
    } else {
      return (dur <= maximalDuration);
    }    
  }
  
  
  
  /**
   * Marks every slot as unmatched and stamps it with the file index, which rememberHitData later
   * copies. Positions and times are left as they are, since the -1 ids keep the constraint
   * builders from reading them.
   */
  protected void clearHitData(int currentFileIndex) {
    try {
      for (int i = 0; i < nLayers; i++) {
        for (int j = 0; j < nPatternsPerLayer; j++) {
          globalHitFileId[i][j] = currentFileIndex;
          globalHitAnnId[i][j] = -1;
          globalHitTierId[i][j] = -1;
        }
      }
     
     this.prepStatCheckValidDuration = null;
     this.prepStatCheckValidDuration = null;
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  
  
  protected void rememberHitData(int hitIndex) {
    for (int i = 0; i < nLayers; i++) {
      for (int j = 0; j < nPatternsPerLayer; j++) {
        if (globalHitAnnId[i][j] != -1) {
          // Matched slot ids are written at row hitIndex of the layer's per-pattern arrays, and
          // the file id of that hit goes into the layer's file array; empty slots leave their rows
          // unchanged.
          searchLayers[i].getHitAnnIdsForPattern(j)[hitIndex]   = globalHitAnnId[i][j];
          searchLayers[i].getHitFileIds()[hitIndex] = globalHitFileId[i][j];
        }
      }
    }
  }
  
  
  
  /**
   * Orders entries by ascending hit count and then by ascending hit text. getFrequencyInfo
   * reverses this, so equal counts end up in descending text order.
   */
  protected class FreqInfoComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      FrequencyInfo freq1 = (FrequencyInfo)o1;
      FrequencyInfo freq2 = (FrequencyInfo)o2;
      if (freq1.numberOfHits < freq2.numberOfHits) {
        return -1;
      } else if (freq1.numberOfHits > freq2.numberOfHits) {
        return 1;
      } else if (freq1.annotation.compareTo(freq2.annotation) < 0) {
        return -1;
      } else {
        // never 0, so no entry is dropped from the TreeSet
        return 1;
      }
    }
  }
    

}
