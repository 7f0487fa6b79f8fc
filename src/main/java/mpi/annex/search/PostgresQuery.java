package mpi.annex.search;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mpi.annex.oldsearch.SearchStatistics;
import mpi.annex.util.AnnexUtil;

import org.apache.log4j.Logger;

/**
 * A search on the schema "search" that SearchCorpusDB fills. The query runs on its own thread,
 * node by node, so that its statistics can be read and the query cancelled while it runs.
 */
public class PostgresQuery extends SearchQuery {

  private static Logger logger = Logger.getLogger("ANNEX.PostgresQuery");

  private Connection con;
  private Thread thread;

  public PostgresQuery(Connection con) {
    this.con = con;
    schemaName = "search";
  }

  /**
   * Starts the search on the given transcription nodes and returns at once; the statistics
   * tell its progress, 0 to 100.
   */
  public void doQuery(final ArrayList nodeIds, final String searchSpec) {
    cancelQuery();
    statistics = new SearchStatistics();
    clearFrequencyStatistics();
    keepExecuting = true;
    isExecuting = true;
    thread = new Thread() {
      public void run() {
        try {
          createLayers(searchSpec);
          for (int i = 0; i < nodeIds.size() && keepExecuting && firstNonEmptyLayerIndex >= 0; i++) {
            searchNode((String) nodeIds.get(i), i);
            statistics.progress = 100f * (i + 1) / nodeIds.size();
          }
        } catch (Exception e) {
          logger.error("query failed: " + searchSpec, e);
        }
        statistics.progress = 100;
        isExecuting = false;
      }
    };
    thread.start();
  }

  /**
   * Stops a running search after the node it is at, and waits for it.
   */
  public void cancelQuery() {
    keepExecuting = false;
    try {
      if (thread != null) {
        thread.join();
      }
    } catch (InterruptedException e) {
      logger.error("cancel", e);
    }
  }

  private void searchNode(String nodeId, int fileIndex) throws Exception {
    Statement st = con.createStatement();
    currentNodeId = nodeId;
    setTierDomainForLayers(true, st);
    PreparedStatement count = con.prepareStatement("SELECT sum(n_annotations) FROM " + schemaName
        + ".tiers WHERE node_id = ?");
    count.setString(1, nodeId);
    ResultSet rs = count.executeQuery();
    rs.next();
    statistics.nAnnotationsSearched += rs.getInt(1);
    count.close();
    if (!thereIsALayerWithAnEmptyTierDomain) {
      clearHitData(fileIndex);
      if (isSimpleQuery) {
        searchSimplePattern(st);
      } else {
        investigateComplexPattern(0, -1, con);
      }
    }
    st.close();
  }

  /**
   * One query for the only pattern; each hit in an annotation, or each matching n-gram, counts.
   */
  private void searchSimplePattern(Statement st) throws Exception {
    int l = firstNonEmptyLayerIndex;
    int p = firstNonEmptyPatternIndex;
    SearchLayer layer = searchLayers[l];
    String pattern = layer.getPattern(p);
    String[] mode = layer.getMode(p);
    boolean negated = layer.getPatternNOTMode(p);
    String keyword = keyword(pattern, mode);
    PreparedStatement ps = con.prepareStatement("SELECT ann_id, annotation, begin_time, end_time FROM "
        + schemaName + ".annotations WHERE " + patternCondition(mode, negated, keyword == null ? null : "?")
        + createTierConstraintPart(l, p) + createGlobalTimeConstraintPart() + " ORDER BY ann_tier_id, ann_position");
    if (keyword != null) {
      ps.setString(1, mode[2].equals(Constants.REGEXP_MATCH) ? toPostgresRegexp(keyword) : keyword);
    }
    ResultSet rs = ps.executeQuery();
    while (rs.next() && keepExecuting) {
      if (!patternHasValidDuration(rs.getLong(3), rs.getLong(4), con)) {
        continue;
      }
      globalHitAnnId[l][p] = rs.getInt(1);
      ArrayList keys = new ArrayList();
      if (mode[0].equals(Constants.ANNOTATIONS)) {
        int n = negated ? 1 : countHitsInAnnotation(rs.getString(2), mode, pattern, layer.getRegExpPattern(p), false);
        for (int k = 0; k < n; k++) {
          keys.add(rs.getString(2));
        }
      } else {
        String[] ngrams = constructNGrams(globalHitAnnId[l][p], st, schemaName, pattern, mode);
        for (int k = 0; ngrams != null && k < ngrams.length; k++) {
          if (isNGramMatch(ngrams[k], pattern, mode)) {
            keys.add(ngrams[k].replaceAll(Constants.SAFE_SPLITTER, " "));
          }
        }
      }
      for (int k = 0; k < keys.size(); k++) {
        if (statistics.nHits < 10000) {
          rememberHitData(statistics.nHits);
          layer.getHitNumberForPattern(p)[statistics.nHits] = k + 1;
        }
        updateFrequencyStatistics((String) keys.get(k), globalHitAnnId[l][p], globalHitFileId[l][p], l, p);
        statistics.nHits++;
      }
      if (keys.size() > 0) {
        statistics.nAnnotationsWithHit++;
      }
    }
    ps.close();
  }

  /**
   * @return the text the annotations are selected by: the pattern, or for the n-gram modes its
   *         longest word; null when that word is a NOT pattern
   */
  private String keyword(String pattern, String[] mode) {
    if (mode[0].equals(Constants.ANNOTATIONS)) {
      return pattern;
    }
    String keyword = getLongestNonWildcardPart(pattern);
    return SearchLayer.isNOTPattern(keyword) ? null : keyword;
  }

  /**
   * The condition on column annotation around an SQL value: exact, substring or regular
   * expression match, with or without case, negated for a NOT pattern. Within an annotation an
   * n-gram word is looked for as a substring; the n-grams are checked afterwards.
   */
  private String patternCondition(String[] mode, boolean negated, String value) {
    String condition;
    boolean caseSensitive = mode[1].equals(Constants.CASE_SENSITIVE);
    String column = caseSensitive ? "annotation" : "lower(annotation)";
    String text = caseSensitive ? value : "lower(" + value + ")";
    if (value == null) {
      condition = "TRUE";
    } else if (mode[2].equals(Constants.REGEXP_MATCH)) {
      condition = "annotation " + (caseSensitive ? "~ " : "~* ") + value;
    } else if (mode[2].equals(Constants.EXACT_MATCH) && !mode[0].equals(Constants.N_GRAMS_WITHIN_ANNOTATIONS)) {
      condition = column + " = " + text;
    } else {
      condition = "strpos(" + column + ", " + text + ") > 0";
    }
    return negated ? "NOT (" + condition + ")" : "(" + condition + ")";
  }

  protected String createQueryPatternPart(String pattern, String[] mode, Pattern regExpPattern, boolean isNOTMode) {
    String keyword = keyword(pattern, mode);
    return patternCondition(mode, isNOTMode, keyword == null ? null : toSqlStringLiteral(keyword));
  }

  /**
   * PostgreSQL writes the word boundary \b of Java's regular expressions as \y.
   */
  protected String convertRegexpPatternsIfNeeded(String query) {
    Matcher m = Pattern.compile("(~\\*? ')((?:[^']|'')*)'").matcher(query);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + toPostgresRegexp(m.group(2)) + "'"));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String toPostgresRegexp(String regexp) {
    return regexp.replace("\\b", "\\y");
  }

  /**
   * @param begin the index of the first hit
   * @param end the index after the last hit
   * @param contextSize the number of annotations before and after the hit's annotation on its
   *        tier that are given with it
   * @return SearchHits
   */
  public ArrayList getHits(int begin, int end, int contextSize) {
    ArrayList hits = new ArrayList();
    if (firstNonEmptyLayerIndex < 0) {
      return hits;
    }
    SearchLayer layer = searchLayers[firstNonEmptyLayerIndex];
    int p = firstNonEmptyPatternIndex;
    try {
      PreparedStatement ps = con.prepareStatement("SELECT a.annotation, a.aligned, a.begin_time, a.end_time, "
          + "a.ann_position, a.ann_tier_id, t.tier_name, t.tier_type, t.participant, t.node_id FROM " + schemaName
          + ".annotations a JOIN " + schemaName + ".tiers t ON a.ann_tier_id = t.tier_id WHERE a.ann_id = ?");
      PreparedStatement context = con.prepareStatement("SELECT annotation FROM " + schemaName
          + ".annotations WHERE ann_tier_id = ? AND ann_position BETWEEN ? AND ? ORDER BY ann_position");
      for (int i = Math.max(begin, 0); i < end && i < statistics.nHits && i < 10000; i++) {
        ps.setInt(1, layer.getHitAnnIdsForPattern(p)[i]);
        ResultSet rs = ps.executeQuery();
        rs.next();
        SearchHit hit = new SearchHit();
        hit.annotation = rs.getString(1);
        hit.aligned = Boolean.valueOf(rs.getBoolean(2));
        hit.beginTime = rs.getLong(3);
        hit.endTime = rs.getLong(4);
        hit.positionInTier = rs.getInt(5);
        hit.tierName = rs.getString(7);
        hit.tierType = rs.getString(8);
        hit.participant = rs.getString(9);
        hit.transcriptionNodeId = rs.getString(10);
        hit.transcriptionName = AnnexUtil.getNameFor(hit.transcriptionNodeId);
        hit.hitNumberInAnnotation = isSimpleQuery ? layer.getHitNumberForPattern(p)[i] : 1;
        hit.hitPositionInAnnotation = getHitPosition(hit.annotation, hit.hitNumberInAnnotation, layer.getMode(p),
            layer.getPattern(p), layer.getRegExpPattern(p), layer.getPatternNOTMode(p));
        hit.hitLength = getHitLength(hit.annotation, hit.hitNumberInAnnotation, layer.getMode(p),
            layer.getPattern(p), layer.getRegExpPattern(p), layer.getPatternNOTMode(p));
        int tierId = rs.getInt(6);
        hit.leftContext = annotations(context, tierId, hit.positionInTier - contextSize, hit.positionInTier - 1);
        hit.rightContext = annotations(context, tierId, hit.positionInTier + 1, hit.positionInTier + contextSize);
        hits.add(hit);
      }
      ps.close();
      context.close();
    } catch (Exception e) {
      logger.error("getHits", e);
    }
    return hits;
  }

  private ArrayList annotations(PreparedStatement context, int tierId, int from, int to) throws Exception {
    ArrayList result = new ArrayList();
    context.setInt(1, tierId);
    context.setInt(2, from);
    context.setInt(3, to);
    ResultSet rs = context.executeQuery();
    while (rs.next()) {
      result.add(rs.getString(1));
    }
    return result;
  }

  /**
   * @return node id, tier name, begin time and end time (Longs) of the annotation; the second
   *         value is not used
   */
  public ArrayList getViewerParametersFor(int annId, int unused) {
    ArrayList result = new ArrayList();
    try {
      PreparedStatement ps = con.prepareStatement("SELECT t.node_id, t.tier_name, a.begin_time, a.end_time FROM "
          + schemaName + ".annotations a JOIN " + schemaName + ".tiers t ON a.ann_tier_id = t.tier_id WHERE a.ann_id = ?");
      ps.setInt(1, annId);
      ResultSet rs = ps.executeQuery();
      if (rs.next()) {
        result.add(rs.getString(1));
        result.add(rs.getString(2));
        result.add(Long.valueOf(rs.getLong(3)));
        result.add(Long.valueOf(rs.getLong(4)));
      }
      ps.close();
    } catch (Exception e) {
      logger.error("getViewerParametersFor", e);
    }
    return result;
  }
}
