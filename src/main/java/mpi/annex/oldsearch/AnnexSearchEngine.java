/*
 * Keeps an in-memory index of annotated transcriptions and answers text queries over it through a
 * single synchronized command entry point, process. Indexing (init, add, update, remove) turns
 * each parsed AnnexTranscription into search tiers and search annotations. Their strings, tier
 * names, participants, locales and types are held in parallel list/map pairs and referred to by
 * integer index. find selects nodes, tests each distinct annotation value of those nodes against
 * the query, expands matches to their occurrences, filters them by range constraints, and stores
 * the sorted list under a fresh key tied to a session. getHitNodeIds and the getHitInfo overloads
 * then read that list until purge or reset drops it. save and load move the index through one
 * serialized list in search-engine.dat, and initLeipzig builds the path-to-node tree used by the
 * path and subnode commands.
 */
package mpi.annex.oldsearch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.regex.Pattern;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class AnnexSearchEngine {

    static {
        // Runs once when the class is loaded: from then on every log4j message, at any level, also
        // goes to the console in the default pattern layout.
        Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout()));
        Logger.getRootLogger().setLevel(Level.ALL);
    }

    /**
     * Running totals reported by getStatistics and written by save; add(AnnexTranscription) raises
     * them and reset zeroes them, while remove lowers only nUniqueAnnotations.
     */
    private int nIndexedTranscriptions, nIndexedTiers, nIndexedAnnotations,
		nUniqueAnnotations;

    // map: nodeId -> Transcription
    private HashMap nodeIdToTranscriptionHash;

	// List of all Transcriptions
    private ArrayList transcriptionList;

    // map: String annotationValue -> Integer annotationValueIndex
    private HashMap annotationHash;

    // List of annotationValues (String)
	// (index corresponds to the index in annotationRefList)
    private ArrayList annotationList;

    // List of ArrayLists of Annotations with Tier
    private ArrayList annotationRefList;

    // map: String nodeId -> Integer nodeIdIndex
    private HashMap nodeIdHash;

    // List of node ids (String)
	// (index corresponds to the index in nodeIdAnnotationIndexSetList)
    private ArrayList nodeIdList;

    // List of sets of Integers annotationValueIndices
    private ArrayList nodeIdAnnotationIndexSetList;

    // map: String tierName -> Integer tierNameIndex
    private HashMap tierNameHash;

    // List of tier names (String)
    // (index corresponds to the tierNameIndex)
    private ArrayList tierNameList;

    // map: String participant -> Integer participantIndex
    private HashMap participantHash;

    // List of participant names (String)
	// (index corresponds to the participantIndex)
    private ArrayList participantList;

    // map: String locale -> Integer defaultLocaleIndex
    private HashMap defaultLocaleHash;

    // List of defaultLocale names (String)
	// (index corresponds to the defaultLocaleIndex)
    private ArrayList defaultLocaleList;

    // map: String type -> Integer linguisticTypeIndex
    private HashMap linguisticTypeHash;

    // List of linguisticType names (String)
	// (index corresponds to the linguisticTypeIndex)
    private ArrayList linguisticTypeList;

    // used to generate unique keys (used for identifying search results)
    private long uniqueKey = System.currentTimeMillis();

    // map: Long resultKey -> List of Annotations
    private HashMap resultHash;

    // map: String sessionId -> List of search result keys (Longs)
    private HashMap sessionHash;

    // This will contain the mapping of paths, relative to the Corpus root to the nodeids.
    private HashMap treeToNode;
    /**
     * Reverse of treeToNode (node id to name path); initLeipzig fills both together, so each pair
     * appears in both maps.
     */
    private HashMap nodeToTree;

    // This will contain the sub-nodes if any for the Leipzig AnnotatedFiles Corpus
    // The key of the HashMap is the nodeid of the object and the value is an ArrayList
    // of all (direct) sub-nodes.
    private HashMap subNodes;
    /**
     * Counts the accessible subnodes initLeipzig has visited; reset does not zero it and save does
     * not store it.
     */
    int nLeipzigNodes;

    
    /**
     * Starts with every structure empty; the index fills only through INIT, ADD, UPDATE, LOAD or
     * findInFiles, and resultHash and sessionHash fill as searches run.
     */
    public AnnexSearchEngine() {
        super();

        nodeIdToTranscriptionHash = new HashMap();
        transcriptionList = new ArrayList();

        annotationHash = new HashMap();
        annotationList = new ArrayList();
        annotationRefList = new ArrayList();

        nodeIdHash = new HashMap();
        nodeIdList = new ArrayList();
        nodeIdAnnotationIndexSetList = new ArrayList();

        tierNameHash = new HashMap();
        tierNameList = new ArrayList();
        participantHash = new HashMap();
        participantList = new ArrayList();
        defaultLocaleHash = new HashMap();
        defaultLocaleList = new ArrayList();
        linguisticTypeHash = new HashMap();
        linguisticTypeList = new ArrayList();

        resultHash = new HashMap();
        sessionHash = new HashMap();

	  // treeToNode, nodeToTree and subNodes are filled only by initLeipzig or replaced by load.
	  treeToNode = new HashMap();
	  nodeToTree = new HashMap();
	  subNodes = new HashMap();
    }

	/**
	 * Dispatches one command by name and returns its result list. Being synchronized, commands
	 * given through here run one at a time on this engine. RESET, REMOVE, UPDATE, PURGE and INIT
	 * return null, as does an unknown name. Any thrown exception also produces null, so a caller
	 * cannot tell those commands apart from a failure.
	 */
	public synchronized ArrayList process(SearchEngineCommand cmd) {
		ArrayList res = null;

		try {
			String name = cmd.getName();
			System.out.println("command: " + name);

			if(name.equals(SearchEngineCommand.PING))
				res = new ArrayList();
			else if(name.equals(SearchEngineCommand.RESET))
				reset();
			else if(name.equals(SearchEngineCommand.ADD)) {
				// ADD answers with a one-element list holding whether the node's file existed,
				// parsed and was indexed.
				boolean s = add((String)cmd.getParameters().get(0));
				res = new ArrayList();
				res.add(new Boolean(s));
			} else if(name.equals(SearchEngineCommand.REMOVE)) {
				remove((String)cmd.getParameters().get(0));
			} else if(name.equals(SearchEngineCommand.UPDATE)) {
				update((String)cmd.getParameters().get(0));
			} else if(name.equals(SearchEngineCommand.PURGE)) {
				purge((String)cmd.getParameters().get(0));
			} else if(name.equals(SearchEngineCommand.TIER_NAMES)) {
                                // Parameter 0 is the list of node ids to collect names from; ids
                                // without an indexed transcription are skipped.
                                res = getTierNamesIn((ArrayList)cmd.getParameters().get(0));
            } else if(name.equals(SearchEngineCommand.ALLTIER_NAMES)) {
                res = getAllTierNames();
            } else if(name.equals(SearchEngineCommand.PARTICIPANTS)) {
                                res = getParticipantsIn((ArrayList)cmd.getParameters().get(0));
            } else if(name.equals(SearchEngineCommand.CHECK_NODES)) {
                                res = checkNodes((ArrayList)cmd.getParameters().get(0));
            } else if(name.equals(SearchEngineCommand.FIND)) {
								// FIND takes seven parameters in this fixed order: session id,
								// options, queries, ranges, tier names, participants, node ids.
								// Its answer is [SearchStatistics, Long result key].
								res = find((String) cmd.getParameters().get(0),
                                           (ArrayList)cmd.getParameters().get(1),
                                           (ArrayList)cmd.getParameters().get(2),
                                           (ArrayList)cmd.getParameters().get(3),
                                           (ArrayList)cmd.getParameters().get(4),
                                           (ArrayList)cmd.getParameters().get(5),
                                           (ArrayList)cmd.getParameters().get(6));
			} else if(name.equals(SearchEngineCommand.GET_RESULT)) {
                ArrayList params = cmd.getParameters();
                Long key = (Long)params.get(0);

                // The overload is picked by parameter count. 1 gives getHitNodeIds, 2 (with a node
                // id) gives the hit details in that node, and 3 (from, to) the paged hit details.
                if(params.size() == 1) {
                    res = getHitNodeIds(key);
                } else if(params.size() == 2) {
                    res = getHitInfo(key, (String)params.get(1));
                } else if(params.size() == 3) {
                    // The from and to values arrive as Integers; indices past the end of the
                    // stored hit list are skipped by getHitInfo.
                    res = getHitInfo(key, ((Integer)params.get(1)).intValue(), ((Integer)params.get(2)).intValue());
                }
			} else if(name.equals(SearchEngineCommand.STATISTICS)) {
				res = getStatistics();
			} else if(name.equals(SearchEngineCommand.INIT)) {
				init();
			} else if(name.equals(SearchEngineCommand.SAVE) || name.equals(SearchEngineCommand.LOAD)) {
				// [Boolean data file present, Long duration in ms], as the client reads it
				long start = System.currentTimeMillis();
				if(name.equals(SearchEngineCommand.SAVE))
					save();
				else
					load();
				res = new ArrayList();
				// Existence is checked after the operation, so a file left from an earlier save
				// still reads as true even if this save threw.
				res.add(new Boolean(new File("search-engine.dat").exists()));
				res.add(new Long(System.currentTimeMillis() - start));
			} else if(name.equals(SearchEngineCommand.SUBNODES)) {
       			res = getAnnotationSubNodes((String)cmd.getParameters().get(0));
			} else if(name.equals(SearchEngineCommand.TIER_CONTENT)) {
       			res = getTierContent((String)cmd.getParameters().get(0), (String)cmd.getParameters().get(1));
			} else if(name.equals(SearchEngineCommand.PATH_TO_NODE)) {
				// The answer is a one-element list whose element is null when initLeipzig never
				// recorded the path.
				String nodeId = getNodeIdForTreePath((String) cmd.getParameters().get(0));
                res = new ArrayList();
				res.add(nodeId);
			} else if(name.equals(SearchEngineCommand.NODE_TO_PATH)) {
				String treePath = getTreePathForNodeId((String) cmd.getParameters().get(0));
                res = new ArrayList();
				res.add(treePath);
			}
		} catch(Exception x) {
			// Any exception lands here and turns the answer into null: a ClassCastException from a
			// wrongly typed parameter, an index error from a short parameter list, or a failure
			// inside a command.
			AnnexUtil.log("AnnexSearchEngine", 0, x);
			res = null;
		}
		return res;
	}

    
    /**
     * Runs one search and keeps its hits for later reading. queries, options and ranges are
     * parallel lists: entry 0 holds the main query and its options (ranges entry 0 is not read),
     * and each later entry is a constraint. nodeIds narrows where to look, and null tierNames
     * together with null participants means no tier or participant restriction. Returns
     * [SearchStatistics, Long key]. The sorted matching annotations are stored under that key in
     * resultHash, and the key is added to the session's list so purge can drop it.
     */
    private ArrayList find(String sessionId, ArrayList options, ArrayList queries, 
                           ArrayList ranges, ArrayList tierNames, ArrayList participants, ArrayList nodeIds) {
		long t1 = System.currentTimeMillis();
                String query = (String)queries.get(0);

                // 1. First select a network (nodes) for this search...
		String nodeId;
		AnnexSearchTranscription trans;
                AnnexSearchTier tier;
		Integer nodeIdIndex;
		HashSet annValIndices;

                // Options are plain strings checked for substrings: "regexp case" turns on both
                // flags, "case" alone only case sensitivity, and any other text leaves both off.
                boolean reg = ((String)options.get(0)).indexOf("regexp") >= 0;
                boolean caseSens = ((String)options.get(0)).indexOf("case") >= 0;
                
                // Only both being null counts as unrestricted. An empty list is not null:
                // tierNames = [] with participants = null takes the filter branch, where no tier
                // can match, and every node is dropped.
                if(tierNames == null && participants == null) { // no tier/participant restriction
                    // A query starting with [mor] (any case, after trimming) keeps only nodes with
                    // at least one tier whose name contains %mor.
                    if(query.trim().toLowerCase().startsWith("[mor]")) {
                        // only keep transcriptions that have a mor tier
                        ArrayList newNodeIds = new ArrayList();
                        for(int i = 0; i < nodeIds.size(); i++) {
                            nodeId = (String)nodeIds.get(i);
                            trans = (AnnexSearchTranscription)nodeIdToTranscriptionHash.get(nodeId);
                            // a node that is not indexed has no mor tier
                            if(trans == null) {
                                continue;
                            }

                            for(int j = 0; j < trans.tiers.size(); j++) {
                                tier = (AnnexSearchTier)trans.tiers.get(j);
                                String tName = (String)tierNameList.get(tier.tierNameIndex);
                                if(tName.indexOf("%mor") >= 0) {
                                    newNodeIds.add(nodeId);
                                    break;
                                }
                            }
                        }
                        nodeIds = newNodeIds;
                    }
                } else { // filter on tiername || participant
                    ArrayList newNodeIds = new ArrayList();
                    for(int i = 0; i < nodeIds.size(); i++) {
                        nodeId = (String)nodeIds.get(i);
                        trans = (AnnexSearchTranscription)nodeIdToTranscriptionHash.get(nodeId);
                        // a node that is not indexed has no matching tier
                        if(trans == null) {
                            continue;
                        }
                        
                        // A node is kept as soon as one of its tiers matches by name or by
                        // participant; step 7 then checks each annotation's own tier.
                        for(int j = 0; j < trans.tiers.size(); j++) {
                            tier = (AnnexSearchTier)trans.tiers.get(j);
                            String tName = (String)tierNameList.get(tier.tierNameIndex);
                            String participant = (String)participantList.get(tier.participantIndex);

                            if((tierNames != null && tierNames.contains(tName))
                                    || (participants != null && participants.contains(participant))) {
                                newNodeIds.add(nodeId);
                                break;
                            }
                        }
                    }
                    nodeIds = newNodeIds;
                }

		int nAnnotationsInNodes = 0, nNodesSearched = 0;		

                // 2. create a set of annotations for the selected node(s)
                HashSet nodeIdAnnotationSet = new HashSet();

                System.out.println("nodeIds.size(): " + nodeIds.size());

				// Nodes without an index entry add nothing and are not counted in nNodesSearched
				// or nAnnotationsInNodes. Because the sets hold value indices, an index shared by
				// several annotations is tested only once below.
				for(int i = 0; i < nodeIds.size(); i++) {
					nodeId = (String)nodeIds.get(i);
					nodeIdIndex = (Integer)nodeIdHash.get(nodeId);
                    if(nodeIdIndex != null) {
                        annValIndices = (HashSet)nodeIdAnnotationIndexSetList.get(nodeIdIndex);
                        nodeIdAnnotationSet.addAll(annValIndices);
                        
                        // collect some statistics
                        nAnnotationsInNodes += ((AnnexSearchTranscription)nodeIdToTranscriptionHash.get(nodeId)).nAnnotations;
                        nNodesSearched++;
                    }
				}
				
				// 3. Create arrays to store search results in: an array of ints (indices)
				// and an array of integers(counts) with a size equal to the size of the unique
				// annotation value set just obtained. Only matching annotations will be
				// added to these arrays (non-matching annotations will be ignored)
				ArrayList allIndices = new ArrayList(nodeIdAnnotationSet);
				// Both arrays are filled from slot 0, and nHitAnnotations says how many slots are
				// in use; sizing them to allIndices.size() covers the case where every value
				// matches.
				int[] hitAnnotations = new int[allIndices.size()];
				int[] hitCount       = new int[allIndices.size()];
				int nHitAnnotations  = 0;
				
				// 4. Now check for each annotation value (i.e. string, text) if it satisfies
				// the query. If so, add it to the result structures
				String ann;
				
				int nAnnotations = 0;
                                boolean isNormalSearch = true;
                                boolean isMor = false;

                                // A [mor] or [sdt] prefix switches countHits out of its normal
                                // mode. Only [mor] also strips bracketed parts from each value and
                                // limits hits to %mor tiers.
                                if(query.trim().toLowerCase().startsWith("[mor]")) {
                                    isMor = true;
                                    isNormalSearch = false;
                                }
                                if(query.trim().toLowerCase().startsWith("[sdt]"))
                                    isNormalSearch = false;
				
                                String posNOTPattern = null, negNOTPattern = null;
                                Pattern nonNOTPattern = null, yesNOTPattern = null;

                                // Plain queries go through convertSpecialPattern, and if that
                                // changed the text, the result is treated as a regular expression.
                                // The NOT handling below is reached only for [mor] or [sdt]
                                // queries.
                                if(!query.trim().toLowerCase().startsWith("[mor]") &&
                                   !query.trim().toLowerCase().startsWith("[sdt]")) {
                                    String p = SearchUtil.convertSpecialPattern(query, reg);
                                    
                                    if(!p.equals(query)) {
                                        query = p;
                                        reg = true;
                                    }
                                } else if(SearchUtil.hasNOTPattern(query)) {

                                    // With more than two tokens the query becomes two patterns,
                                    // one with the NOT part disabled and one with it enabled. A
                                    // value's hits are then the first pattern's count minus the
                                    // second's.
                                    if(SearchUtil.tokenize(query).size() > 2) { // non-NOT expression(s) and NOT!
                                        reg = true;
                                        posNOTPattern = SearchUtil.convertSpecialPattern(SearchUtil.disableNOT(query), reg);
                                        nonNOTPattern = SearchUtil.getRegExpPattern(posNOTPattern, reg, caseSens);

                                        negNOTPattern = SearchUtil.convertSpecialPattern(SearchUtil.enableNOT(query), reg);
                                        yesNOTPattern = SearchUtil.getRegExpPattern(negNOTPattern, reg, caseSens);
                                    } else {
                                        // Otherwise token 1 alone becomes the query, and it is
                                        // always treated as a regular expression.
                                        query = (String)SearchUtil.tokenize(query).get(1);
                                        query = SearchUtil.convertSpecialPattern(query, reg);

                                        reg = true;
                                    }
                                } else {
                                    String p = SearchUtil.convertSpecialPattern(query, reg);
                                    if(!p.equals(query)) {
                                        query = p;
                                        reg = true;
                                    }
                                }

                                // A query with such a backslash failed the [sdt]/[mor] prefix
                                // tests above and was handled as plain text; here its first
                                // character is dropped.
                                if(query.trim().toLowerCase().startsWith("\\[sdt]") || // remove possible BACKSLASH from SDT
                                   query.trim().toLowerCase().startsWith("\\[mor]"))  { // and MOR escape sequences
                                    query = query.substring(1);
                                }

                                System.out.println("pattern: " + query);
                                System.out.println("dis NOT: " + posNOTPattern);
                                System.out.println("ena NOT: " + negNOTPattern);

                                // Compiled once and reused for every value; when the NOT split is
                                // active, nonNOTPattern and yesNOTPattern are used instead.
                                Pattern pattern = SearchUtil.getRegExpPattern(query, reg, caseSens);
                                
                                System.out.println("allIndices.size(): " + allIndices.size());

				for (int i = 0; i < allIndices.size(); i++) {
					int index = ((Integer)allIndices.get(i)).intValue();
					ann = (String)annotationList.get(index);

                                    if(isMor) { // remove the type (noun, verb, etc) in a MOR tier annotation before searching
                                        // The lazy .*? removes each bracketed segment separately:
                                        // a[x]b[y] becomes ab, whereas a greedy match would leave
                                        // only a.
                                        ann = ann.replaceAll("\\[.*?\\]", "");
                                    }
                                    
                                    int nHits = 0;
                                    
                                    // Worked case: 3 hits for the NOT-disabled pattern and 1 for
                                    // the enabled one give 2, a hit. 1 and 1 give 0, and a
                                    // negative difference also fails the test below.
                                    if(nonNOTPattern != null) {
                                        nHits = SearchUtil.countHits(ann, posNOTPattern, nonNOTPattern, caseSens, isNormalSearch) - // search pos NOT Pattern
                                         SearchUtil.countHits(ann, negNOTPattern, yesNOTPattern, caseSens, isNormalSearch); // search neg NOT pettern
                                    } else {
                                        nHits = SearchUtil.countHits(ann, query, pattern, caseSens, isNormalSearch);
                                    }

                                    // The count is stored beside the value index and later becomes
                                    // the score of every occurrence of that value.
                                    if(nHits > 0) {
                                        hitAnnotations[nHitAnnotations] = index;
                                        hitCount[nHitAnnotations] = nHits;
                                        nHitAnnotations++;
					}
				}
                
				// 7. create a list of hits to return, restric to node and tier/participant if necessary
                int score;
				ArrayList matchingAnnotations = new ArrayList();
                HashMap hitsToScore = new HashMap();
                AnnexSearchAnnotation currentAnnotation;
                HashSet ids = new HashSet(nodeIds);
                HashSet matchingNodeIdSet = new HashSet();

				// Step 7 expands each matching value to the annotations carrying it
				// (annotationRefList). It keeps those in a selected node and, where asked, on a
				// matching tier or participant.
				for(int i = 0; i < nHitAnnotations; i++) {
					int annotationIndex = hitAnnotations[i];
                    score = hitCount[i];
                
					ArrayList annotations = (ArrayList)annotationRefList.get(annotationIndex);
                    
					for(int j = 0; j < annotations.size(); j++) {
						currentAnnotation = (AnnexSearchAnnotation)annotations.get(j);
						tier = (AnnexSearchTier)currentAnnotation.tier;
                        nodeId = (String)nodeIdList.get(tier.transcription.nodeIdIndex);
                        
                        if(ids.contains(nodeId)) {
                            // The node is recorded before the tier and participant checks, so
                            // stats.nHitsInNodes counts it even if all its occurrences are
                            // filtered out here or fail a constraint later.
                            matchingNodeIdSet.add(nodeId);

                            if(isMor) { // restrict to MOR tiers for a Mor search
                                String tName = (String)tierNameList.get(currentAnnotation.tier.tierNameIndex);

                                if(tName.indexOf("%mor") >= 0) {
                                    matchingAnnotations.add(currentAnnotation);
                                    hitsToScore.put(currentAnnotation, new Integer(score));
                                }
                            } else { // 'normal' search (select annotations that match tiername or participant)
                                if(tierNames == null && participants == null) { // no restriction on tier/participant names
                                    matchingAnnotations.add(currentAnnotation);
                                    hitsToScore.put(currentAnnotation, new Integer(score));
                                } else { // check for tier OR participant name
                                    // added keeps an annotation that matches both by tier name and
                                    // by participant from being listed twice.
                                    boolean added = false;

                                    if(tierNames != null && tierNames.size() > 0) {
                                        if(tierNames.contains((String)tierNameList.get(currentAnnotation.tier.tierNameIndex))) {
                                            matchingAnnotations.add(currentAnnotation);
                                            hitsToScore.put(currentAnnotation, new Integer(score));
                                            added = true;
                                        }
                                    }
                                    
                                    if(!added && participants != null && participants.size() > 0) {
                                        if(participants.contains((String)participantList.get(currentAnnotation.tier.participantIndex))) {
                                            matchingAnnotations.add(currentAnnotation);
                                            hitsToScore.put(currentAnnotation, new Integer(score));
                                        }
                                    }
                                }
                            }
                        }
					}
				}

                // 8. Start processing constraints, if any...
                // The 3rd parameter ArrayList (ranges) thus contains the extra
                // range tokens
                ArrayList extraMatchingAnnotations;
                String range, rquery, roptions;
                ArrayList newMatches;

                // Constraint cnt reads ranges, queries and options at the same index cnt, so
                // queries and options must be at least as long as ranges. Pattern preparation
                // repeats the main query's rules.
                for(int cnt = 1; cnt < ranges.size(); cnt++) {
                    range = (String)ranges.get(cnt);
                    rquery = (String)queries.get(cnt);
                    roptions = (String)options.get(cnt);

                    reg = roptions.indexOf("regexp") >= 0;
                    caseSens = roptions.indexOf("case") >= 0;

                    System.out.println("Constraint " + cnt);
                    System.out.println(rquery + "/" + roptions);
					isNormalSearch = true;
					isMor = false;
					
					if(rquery.trim().toLowerCase().startsWith("[mor]")) {
						isMor = true;
                        isNormalSearch = false;
                    }
                    if(rquery.trim().toLowerCase().startsWith("[sdt]"))
                        isNormalSearch = false;
				
                    // The NOT patterns are cleared for each constraint so one constraint's split
                    // does not carry into the next.
                    posNOTPattern = null;
                    nonNOTPattern = null;
                    negNOTPattern = null;
                    yesNOTPattern = null;


                    if(!rquery.trim().toLowerCase().startsWith("[mor]") &&
                       !rquery.trim().toLowerCase().startsWith("[sdt]")) {
                        String p = SearchUtil.convertSpecialPattern(rquery, reg);
                        
                        if(!p.equals(rquery)) {
                            rquery = p;
                            reg = true;
                        }
                    } else if(SearchUtil.hasNOTPattern(rquery)) {

                        if(SearchUtil.tokenize(rquery).size() > 2) { // non-NOT expression(s) and NOT!
                            reg = true;
                            posNOTPattern = SearchUtil.convertSpecialPattern(SearchUtil.disableNOT(rquery), reg);
                            nonNOTPattern = SearchUtil.getRegExpPattern(posNOTPattern, reg, caseSens);

                            negNOTPattern = SearchUtil.convertSpecialPattern(SearchUtil.enableNOT(rquery), reg);
                            yesNOTPattern = SearchUtil.getRegExpPattern(negNOTPattern, reg, caseSens);
                        } else {
                            rquery = (String)SearchUtil.tokenize(rquery).get(1);
                            rquery = SearchUtil.convertSpecialPattern(rquery, reg);

                            reg = true;
                        }
                    } else {
                        String p = SearchUtil.convertSpecialPattern(rquery, reg);
                        if(!p.equals(rquery)) {
                            rquery = p;
                            reg = true;
                        }
                    }

                            if(rquery.trim().toLowerCase().startsWith("\\[sdt]") || // remove possible BACKSLASH from SDT
                               rquery.trim().toLowerCase().startsWith("\\[mor]")) { // and MOR escape sequences
                                rquery = rquery.substring(1);
                            }
                            

                // compile the query (match descriptor) for this constraint
                Pattern p = SearchUtil.getRegExpPattern(rquery, reg, caseSens);
                newMatches = new ArrayList();
                extraMatchingAnnotations = new ArrayList();
                
                // A hit survives a constraint when at least one annotation in its range matches
                // rquery. Survivors keep their main-query score, and constraint hits add nothing
                // to it. Constraints apply in order, each to the survivors of the previous one.
                for(int i = 0; i < matchingAnnotations.size(); i++) { // process each previously found matching anotation
                    currentAnnotation = (AnnexSearchAnnotation)matchingAnnotations.get(i);

                    extraMatchingAnnotations.clear();
                    // getRange receives the hit, the range token and the freshly cleared list, and
                    // whatever it adds is what gets tested.
                    SearchUtil.getRange(currentAnnotation, range, extraMatchingAnnotations);

                    boolean found = false;
                    for(int j = 0; j < extraMatchingAnnotations.size(); j++) {
                        AnnexSearchAnnotation aa = (AnnexSearchAnnotation)extraMatchingAnnotations.get(j);
                        String val2 = (String)annotationList.get(aa.annotationValueIndex);

                        if(isMor) { // remove the type (noun, verb, etc) in a MOR tier annotation before searching
                            val2 = val2.replaceAll("\\[.*?\\]", "");
                        }

                                    int nHits = 0;
                                    
                                    if(nonNOTPattern != null) {
                                        nHits = SearchUtil.countHits(val2, posNOTPattern, nonNOTPattern, caseSens, isNormalSearch) - // search pos NOT Pattern
                                        SearchUtil.countHits(val2, negNOTPattern, yesNOTPattern, caseSens, isNormalSearch); // search neg NOT pettern
                                    } else {
                                        nHits = SearchUtil.countHits(val2, rquery, p, caseSens, isNormalSearch);
                                    }

							if(nHits > 0) { // stop as soon as the first match is found
								found = true;
								break;
							}
						}
					
						if(found) { // if the (first) matching annotation is found,
							// store it as a *matching* one in the holding array
							newMatches.add(currentAnnotation);
						}
					}

					// only the annotations that satisfied this constraint remain
					matchingAnnotations = newMatches;
				}
				
                // sort the matching annotations
                Collections.sort(matchingAnnotations);
				

				// The whole list is stored, and later GET_RESULT calls read it by key until purge
				// or reset removes it.
				Long resultKey = getUniqueKey();
				resultHash.put(resultKey, matchingAnnotations);
				
				if(!sessionHash.containsKey(sessionId)) {
					sessionHash.put(sessionId, new ArrayList());
				}
				((ArrayList)sessionHash.get(sessionId)).add(resultKey);
				
                int nMatches = 0;
                Integer d;
                
                // Every annotation left in matchingAnnotations was given a score in hitsToScore,
                // so d is not null. nMatches totals hit counts: a value with 2 hits carried by 3
                // kept annotations adds 6.
                for(int j = 0; j < matchingAnnotations.size(); j++) {
                    d = (Integer)hitsToScore.get(matchingAnnotations.get(j));
					nMatches += d.intValue();
                }

				SearchStatistics stats = new SearchStatistics();
				stats.queryDuration = System.currentTimeMillis() - t1;
				stats.nHits = nMatches;
                stats.nAnnotationsWithHit = matchingAnnotations.size();
				// Counts distinct value indices tested, not annotations: 100 annotations sharing
				// 40 value indices give 40.
				stats.nAnnotationsSearched = allIndices.size();
				stats.nAnnotationsInNodes = nAnnotationsInNodes;
				stats.nNodesSearched = nNodesSearched;
				stats.nHitsInNodes = matchingNodeIdSet.size();

				ArrayList result = new ArrayList();

				result.add(stats);
				result.add(resultKey);

				return result;
	}

    /**
     * Searches files on disk one by one: each existing, parseable file is indexed alone as node0
     * after reset, searched with find, and its hits become AnnotationInfo entries tagged with the
     * file's absolute path. Because reset runs for each file, anything indexed before, including
     * stored results, is discarded, and afterwards the index holds only the last valid file. The
     * returned list has the summed SearchStatistics at index 0, followed by all hit infos.
     */
    public ArrayList findInFiles(ArrayList options, ArrayList queries, 
                           ArrayList ranges, ArrayList tierNames, 
                                 ArrayList participants, ArrayList files) {
		long t1 = System.currentTimeMillis();

        ArrayList result = new ArrayList();

        SearchStatistics stats = new SearchStatistics();
        String id = "node0";
        ArrayList selectedNodeIds = new ArrayList();
        selectedNodeIds.add(id);

        for(int cnt = 0; cnt < files.size(); cnt++) {
            File file = (File)files.get(cnt);
            String filePath = file.getAbsolutePath();
            if(file.exists()) {
                // Files that do not exist or fail to parse are skipped and add nothing to stats.
                int type = SearchUtil.getAnnotationType(file);
                AnnexTranscription trans = new AnnexTranscription(id, type, file);  
                if(trans.isValid()) {
                    reset();

                    add(trans);

                    ArrayList res = find("fakeSessionId", options, queries, ranges, 
                                         tierNames, participants, selectedNodeIds);
                    SearchStatistics statTmp = (SearchStatistics)res.get(0);

                    stats.nAnnotationsWithHit += statTmp.nAnnotationsWithHit;
                    stats.nAnnotationsSearched += statTmp.nAnnotationsSearched;
                    stats.nAnnotationsInNodes += statTmp.nAnnotationsInNodes;
                    stats.nNodesSearched += 1; // each Transcription for the moment
                    
                    // statTmp.nHits is the sum of hit counts, at least the number of matching
                    // annotations since each carries 1 or more, so 0..nHits covers every hit and
                    // extra indices are skipped. stats.nHits therefore grows by annotations with a
                    // hit: 2 annotations with 3 hits each add 2, not 6.
                    ArrayList infos = getHitInfo((Long)res.get(1), 0, statTmp.nHits);
                    stats.nHits += infos.size();
                    System.out.println("ASE: adding #hits: " + statTmp.nHits);
                    System.out.println("ASE: hits size: " + infos.size());

                    for(int i = 0; i < infos.size(); i++) {
                        ((AnnotationInfo)infos.get(i)).filePath = filePath;
                    }
                    result.addAll(infos);
                }
            }
        }
		long dur = System.currentTimeMillis() - t1;
        stats.queryDuration = dur;
        result.add(0, stats);

        return result;
    }

    /**
     * Returns the sorted, distinct tier names of the given files. Each file is parsed but not
     * indexed, so the engine's state is unchanged, and missing or unparseable files contribute
     * nothing.
     */
    public ArrayList getTierNamesInFiles(ArrayList files) {
        String id = "node0";
        ArrayList selectedNodeIds = new ArrayList();
        selectedNodeIds.add(id);

        TreeSet names = new TreeSet();

        for(int cnt = 0; cnt < files.size(); cnt++) {
            File file = (File)files.get(cnt);
            String filePath = file.getAbsolutePath();
            if(file.exists()) {
                int type = SearchUtil.getAnnotationType(file);
                AnnexTranscription trans = new AnnexTranscription(id, type, file);  
                if(trans.isValid()) {
                    ArrayList tiers = trans.getTiers();
                    for(int i = 0; i < tiers.size(); i++) {
                        names.add(((AnnexTier)tiers.get(i)).name);
                    }
                }
            }
        }

        return new ArrayList(names);
    }

    /**
     * Returns the node ids that hold hits of the specified search result, each once.
     */
    private ArrayList getHitNodeIds(Long resultKey) {
        // Node ids appear in the order of their first hit in the sorted result; an unknown or
        // purged key gives an empty list.
        ArrayList result = new ArrayList();
        ArrayList hits = (ArrayList)resultHash.get(resultKey);

        for(int i = 0; hits != null && i < hits.size(); i++) {
            AnnexSearchTranscription trans = ((AnnexSearchAnnotation)hits.get(i)).tier.transcription;
            String nodeId = (String)nodeIdList.get(trans.nodeIdIndex);
            if(!result.contains(nodeId))
                result.add(nodeId);
        }

        return result;
    }
    
    /**
     * Returns the details (AnnotationInfo) of the hits of the specified search result that lie
     * in the node with the given id.
     */
    private ArrayList getHitInfo(Long resultKey, String nodeId) {
        // Builds infos for the whole result, then drops those of other nodes, walking backwards so
        // a removal never shifts an entry not yet visited.
        ArrayList hits = (ArrayList)resultHash.get(resultKey);
        ArrayList result = getHitInfo(resultKey, 0, hits != null ? hits.size() : 0);

        for(int i = result.size() - 1; i >= 0; i--) {
            if(!((AnnotationInfo)result.get(i)).nodeId.equals(nodeId))
                result.remove(i);
        }
        return result;
	}

    /**
     * Returns the details (AnnotationInfo) of the hits from index 'from' up to
     * (not including) index 'to' of the specified search result.
     */
    private ArrayList getHitInfo(Long resultKey, int from, int to) {
        ArrayList matches = new ArrayList();
        ArrayList hits = (ArrayList)resultHash.get(resultKey);

        if(hits != null) {
            AnnexSearchAnnotation annotation;
            AnnexSearchAnnotation ann;
            AnnexSearchTier currentTier;
            AnnexSearchTranscription currentTrans;

            // Indices at or past hits.size() are skipped, so to may exceed the result size; a from
            // at or above to gives an empty list.
            for(int i = from; i < to; i++) {
                if(i < hits.size()) {
                    annotation = (AnnexSearchAnnotation)hits.get(i);

                    currentTier = annotation.tier;
                    currentTrans = currentTier.transcription;

                    AnnotationInfo anno = new AnnotationInfo();
                    anno.annotation = (String)annotationList.get(annotation.annotationValueIndex);

                    // annotationIndex is the annotation's position in its tier, so its neighbours
                    // are the tier's previous and next annotations. At either end of the tier the
                    // missing neighbour is an empty string.
                    if(annotation.annotationIndex > 0) {
                        ann = (AnnexSearchAnnotation)currentTier.annotations.get(annotation.annotationIndex - 1);
                        anno.annotationBefore = (String)annotationList.get(ann.annotationValueIndex);
                    } else {
                        anno.annotationBefore = "";
                    }

                    if(annotation.annotationIndex + 1 < currentTier.annotations.size()) {
                        ann = (AnnexSearchAnnotation)currentTier.annotations.get(annotation.annotationIndex + 1);
                        anno.annotationAfter = (String)annotationList.get(ann.annotationValueIndex);
                    } else {
                        anno.annotationAfter = "";
                    }

                    anno.tierName = (String)tierNameList.get(currentTier.tierNameIndex);
                    // A null participant becomes an empty string.
                    anno.participant = participantList.get(currentTier.participantIndex) != null ?
                                       (String)participantList.get(currentTier.participantIndex) : "";
                    anno.nodeId = (String)nodeIdList.get(currentTrans.nodeIdIndex);
                    anno.indexInTier = annotation.annotationIndex;
                    anno.beginTime = annotation.beginTime;
                    // The end time is rebuilt from begin time plus duration, the only two timing
                    // values add keeps.
                    anno.endTime = annotation.beginTime + annotation.duration;
                    anno.isTimeAligned = annotation.isTimeAligned;
                    matches.add(anno);
                }
            }
        }

        return matches;
    }


    /**
     * Forgets a session: every result key it created is removed from resultHash. An unknown
     * session id does nothing, and results of other sessions are untouched.
     */
    private void purge(String sessionId) {
		ArrayList rKeys = (ArrayList)sessionHash.get(sessionId);
		if(rKeys != null) {
			sessionHash.remove(sessionId);
			Long rKey;
			for(int i = 0; i < rKeys.size(); i++) {
				rKey = (Long)rKeys.get(i);
				resultHash.remove(rKey);
			}
		}

    }



    /**
     * Returns all existing tiernames for the selected nodes.
     */
    private ArrayList getTierNamesIn(ArrayList nodeIds) {

		String id;
		// The TreeSet sorts the names and collapses duplicates across nodes; null or blank names
		// are left out below.
		TreeSet tierNames = new TreeSet();
		AnnexSearchTranscription trans;
		AnnexSearchTier tier;
		String tName;
		
		for(int i = 0; i < nodeIds.size(); i++) {
			id = (String)nodeIds.get(i);
			
			trans = (AnnexSearchTranscription)nodeIdToTranscriptionHash.get(id);
			if (trans != null) { // there is an indexed transcription for this node (id)

				ArrayList tiersList = trans.tiers;
				
				for(int t = 0; t < tiersList.size(); t++) {
					tier = (AnnexSearchTier)tiersList.get(t);
					tName = (String)tierNameList.get(tier.tierNameIndex);
					
					if(tName != null && !tName.trim().equals("")) {
						tierNames.add(tName);
					}
				}
			}
		}
        
		return new ArrayList(tierNames);
    }

    /**
     * Returns all existing tiernames over all indexed files
     */
    private ArrayList getAllTierNames() {
        // Returns the index's own list, not a copy. Names are in first-seen order, names of
        // since-removed nodes remain, and reset empties it in place.
        return tierNameList;
    }

    /**
     * Returns all existing participants of the selected nodes.
     */
    public ArrayList getParticipantsIn(ArrayList nodeIds) {
		// Same walk as getTierNamesIn, over participant names: unindexed ids are skipped, null or
		// blank names dropped, and the result is sorted and distinct.
		String id;
		TreeSet participants = new TreeSet();
		AnnexSearchTranscription trans;
		AnnexSearchTier tier;
		String name;
		
		for(int i = 0; i < nodeIds.size(); i++) {
			id = (String)nodeIds.get(i);
			
			trans = (AnnexSearchTranscription)nodeIdToTranscriptionHash.get(id);
			if (trans != null) { // there is an indexed transcription for this node (id)

				ArrayList tiersList = trans.tiers;
				
				for(int t = 0; t < tiersList.size(); t++) {
					tier = (AnnexSearchTier)tiersList.get(t);
					name = (String)participantList.get(tier.participantIndex);
					
					if(name != null && !name.trim().equals("")) {
						participants.add(name);
					}
				}
			}
		}
        
		return new ArrayList(participants);
    }

    /**
     * Check which of the specified node/transcription ids are currently indexed.<br>
     * Returns a list of lists: the ids that are not indexed, followed by the
     * indexed ids grouped by transcription type (0 to 5).
     */
    public ArrayList checkNodes(ArrayList nodeIds) {
        // The answer is always seven lists in this order: not indexed, then one list for each type
        // 0 to 5. An indexed node of any other type appears in none of them.
        ArrayList nonCacheNodeIds = new ArrayList();
        ArrayList eafNodeIds = new ArrayList();
        ArrayList txtNodeIds = new ArrayList();
        ArrayList chatNodeIds = new ArrayList();
        ArrayList shoeboxMDFNodeIds = new ArrayList();
        ArrayList shoeboxIGTNodeIds = new ArrayList();
        ArrayList elanNodeIds = new ArrayList();

        System.out.println("Starting checkNodes.");       
        String id;
        
        for(int i = 0; i < nodeIds.size(); i++) {
            id = (String)nodeIds.get(i);
            
            // nodeIdHash decides what counts as indexed; a node taken out by remove is absent
            // there and reported as not indexed.
            if(!nodeIdHash.containsKey(id)) {
                nonCacheNodeIds.add(id);
            } else {
                AnnexSearchTranscription trans = (AnnexSearchTranscription)nodeIdToTranscriptionHash.get(id);
                switch(trans.type) {
                    case 0:
                        eafNodeIds.add(id);
                        break;
                    case 1:
                        txtNodeIds.add(id);
                        break;
                    case 2:
                        chatNodeIds.add(id);
                        break;
                    case 3:
                        shoeboxMDFNodeIds.add(id);
                        break;
                    case 4:
                        shoeboxIGTNodeIds.add(id);
                        break;
                    case 5:
                        elanNodeIds.add(id);
                        break;
                }
            }
        }
        ArrayList result = new ArrayList();
        result.add(nonCacheNodeIds);
        result.add(eafNodeIds);
        result.add(txtNodeIds);
        result.add(chatNodeIds);
        result.add(shoeboxMDFNodeIds);
        result.add(shoeboxIGTNodeIds);
        result.add(elanNodeIds);
        
        return result;
    }

    /**
     * Indexes one corpus node by id: AnnexUtil resolves its file path and type, the file is
     * parsed, and only a valid transcription is added. Returns true only then; a missing or
     * unparseable file is logged and any earlier entry for the node stays as it was.
     */
    private boolean add(String nodeId) {
		AnnexUtil.log("AnnexSearchEngine", 1, "add: " + nodeId);

        String p = AnnexUtil.getFilePathFor(nodeId);
        File file = new File(p);
        
        if(file.exists()) {
            
            int type = AnnexUtil.getTypeFor(nodeId);
            AnnexTranscription trans = new AnnexTranscription(nodeId, type, file);
            
            if (trans.isValid()) {
                add(trans);
				return true;
            } else {
				AnnexUtil.log("AnnexSearchEngine", 1, "not parsable file: " + p);
            }
        } else {
			AnnexUtil.log("AnnexSearchEngine", 1, "non existing file: " + p);
		}

		return false;
	}

	// returns 1 if the file was added, 2 if it could not be parsed, 0 if it does not exist
	private int add_new(String nodeId) {
        String p = AnnexUtil.getFilePathFor(nodeId);
        File file = new File(p);
        
        if(file.exists()) {
            
            int type = AnnexUtil.getTypeFor(nodeId);
            AnnexTranscription trans = new AnnexTranscription(nodeId, type, file);
            
            if (trans.isValid()) {
                add(trans);
				// These codes also index res_summary in add(String[]), so they must stay within 0
				// to 2.
				return 1;
            } else {
				AnnexUtil.log("AnnexSearchEngine", 1, "not parsable file: " + p);
				return 2;
            }
        } else {
			AnnexUtil.log("AnnexSearchEngine", 1, "non existing file: " + p);
			return 0;
		}
	}

	/**
	 * Builds the search form of one transcription in two passes over its tiers. The first pass
	 * creates every search tier and search annotation and assigns value indices; the second fills
	 * in names, parents and references. The split is needed because a tier's parentTier or an
	 * annotation's refAnnotation may come later in tier order, and the lookup maps hold all of
	 * them only after the first pass.
	 */
	private void add(AnnexTranscription trans) {
        ArrayList anns;
        AnnexTier tier;
        ArrayList tiersList;

        HashMap tierMap = new HashMap();
        // Top-level tiers have a null parentTier; mapping null to null gives their search tier a
        // null parent in the second pass.
        tierMap.put(null, null);

        // Holds two kinds of keys: annotation strings mapped to their Integer value index, and
        // source AnnexAnnotation objects mapped to their search annotation for refAnnotation. The
        // map is local, so value indices are shared only within this transcription: a string also
        // present in an earlier transcription gets a new index here. Mapping null to null makes an
        // absent refAnnotation resolve to null.
        HashMap annotationValueIndexMap = new HashMap();
        annotationValueIndexMap.put(null, null);
        
        int nodeIdIndex;
        HashSet annotationIndexSet;
        int annValIndex;
        
        String nodeId = trans.getNodeId();

		// Re-adding a node replaces it: the old entry is removed first, and the new one gets a
		// fresh slot at the end of nodeIdList rather than reusing the old one.
		if(nodeIdHash.containsKey(nodeId)) { // a file with the same node id was added previously, remove first
			remove(nodeId);
		}
        
        nodeIdList.add(nodeId);
        nodeIdIndex = nodeIdList.size() - 1;
        
		nodeIdAnnotationIndexSetList.add(new HashSet());
		nodeIdHash.put(nodeId, new Integer(nodeIdIndex));
		annotationIndexSet = (HashSet)nodeIdAnnotationIndexSetList.get(nodeIdIndex);
        
        
        // create AnnexSearchTranscription
        AnnexSearchTranscription aTrans = new AnnexSearchTranscription();
        aTrans.type = trans.getType();
        aTrans.nodeIdIndex = nodeIdIndex;
        aTrans.tiers = new ArrayList();

        transcriptionList.add(aTrans);
        nodeIdToTranscriptionHash.put(nodeId, aTrans);

        tiersList = trans.getTiers();
        
        
        for(int i = 0; i < tiersList.size(); i++) { // create AnnexSearchTiers and AnnexSearchAnnotations.  to be linked later (index)
            AnnexSearchTier aTier = new AnnexSearchTier();
            aTier.annotations = new ArrayList();

            tier = (AnnexTier)tiersList.get(i);
			
            anns = tier.annotations;

            for(int j = 0; j < anns.size(); j++) { // for each annotation in the tier
				AnnexSearchAnnotation aAnno = new AnnexSearchAnnotation();
                
				AnnexAnnotation ann = (AnnexAnnotation)anns.get(j);
                
				// Worked case: with annotationList at size 10, tier A holding hi and yo and tier B
				// holding hi, hi gets index 10, yo gets 11, and B's hi reuses 10.
				// annotationRefList slot 10 then lists two annotations, nUniqueAnnotations rises
				// by 2 and nIndexedAnnotations by 3.
				if(!annotationValueIndexMap.containsKey(ann.value)) {
                    annotationList.add(ann.value);

                    annValIndex = annotationList.size() - 1;
                    annotationValueIndexMap.put(ann.value, new Integer(annValIndex));
                    annotationRefList.add(new ArrayList());

                    nUniqueAnnotations++;
                } else {
                    annValIndex = ((Integer)annotationValueIndexMap.get(ann.value)).intValue();
                }
                // The node's set records which value indices it uses; find unions these sets to
                // know which strings to test.
                annotationIndexSet.add(new Integer(annValIndex));
                ((ArrayList)annotationRefList.get(annValIndex)).add(aAnno);

                // Keyed by the source annotation object so the second pass can turn
                // ann.refAnnotation into the matching search annotation.
                annotationValueIndexMap.put(ann, aAnno);

				aTier.annotations.add(aAnno);
                nIndexedAnnotations++;
            }
            tierMap.put(tier, aTier);
            aTrans.tiers.add(aTier);
            nIndexedTiers++;
        }


        // process tiers (line them up) and annotations
        for(int i = 0; i < tiersList.size(); i++) {
            tier = (AnnexTier)tiersList.get(i);
            AnnexSearchTier aTier = (AnnexSearchTier)aTrans.tiers.get(i);

			// Each descriptive string is interned by add(Object, HashMap, ArrayList), and the tier
			// keeps only the index.
			aTier.tierNameIndex = add(tier.name, tierNameHash, tierNameList);
			aTier.participantIndex = add(tier.participant, participantHash, participantList);
			aTier.defaultLocaleIndex = add(tier.defaultLocale, defaultLocaleHash, defaultLocaleList);
			aTier.linguisticTypeIndex = add(tier.type, linguisticTypeHash, linguisticTypeList);

            aTier.parentTier = (AnnexSearchTier)tierMap.get(tier.parentTier);
			aTier.isTimeAligned = tier.hasVirtualTime;
			
			aTier.transcription = aTrans;
			
            anns = tier.annotations;
            ArrayList aAnnos = aTier.annotations;

            for(int j = 0; j < anns.size(); j++) { // for each annotation in the tier

				AnnexAnnotation ann = (AnnexAnnotation)anns.get(j);
                // Search annotations were appended in the same order as the source annotations, so
                // position j pairs them up.
                AnnexSearchAnnotation aAnno = (AnnexSearchAnnotation)aAnnos.get(j);
                aAnno.annotationValueIndex = ((Integer)annotationValueIndexMap.get(ann.value)).intValue();
                aAnno.beginTime = ann.beginTime;
                // Duration is stored cast to int; getHitInfo adds it back to beginTime to get the
                // end time.
                aAnno.duration = (int)(ann.endTime - ann.beginTime);
                aAnno.isTimeAligned = ann.isTimeAligned;

                aAnno.refAnnotation = (AnnexSearchAnnotation)annotationValueIndexMap.get(ann.refAnnotation);
                // annotationIndex is the position within the tier, which getHitInfo uses to find
                // neighbours.
                aAnno.annotationIndex = j;
				aAnno.tier = aTier;
            }
            
            // This per-transcription count feeds find's nAnnotationsInNodes statistic.
            aTrans.nAnnotations += aAnnos.size();
        }

        nIndexedTranscriptions++;
	}
    
	/**
	 * Drops one node from the index. Node and value slots are set to null rather than removed, so
	 * indices held by other transcriptions, tiers and annotations keep pointing at the same slot.
	 * An unknown node id is ignored.
	 */
	private void remove(String nodeId) {
		// remove pointers (indices) related to this node 'foreign key', then nodeIdHash, nodeIdList, 
		// nodeIdAnnotationIndexSetList, nodeIdToTranscriptionHash, annotationList, annotationRefList

		if (!nodeIdHash.containsKey(nodeId)) {
			return;
		}

        int nodeIdIndex = ((Integer)nodeIdHash.get(nodeId)).intValue();
        HashSet annotationSet = (HashSet)nodeIdAnnotationIndexSetList.get(nodeIdIndex);
        Iterator iter = annotationSet.iterator();
        int valueIndex;
        String value;
        
        ArrayList annData;
        AnnexSearchAnnotation ann;

        // For each value the node uses, its occurrences in this node are removed; occurrences in
        // other nodes stay.
        while(iter.hasNext()) {
            valueIndex = ((Integer)iter.next()).intValue();
            value = (String)annotationList.get(valueIndex);
            
            annData = (ArrayList)annotationRefList.get(valueIndex);
            // every annotation of the node with this value goes
            for(int i = annData.size() - 1; i >= 0; i--) {
                
                ann = (AnnexSearchAnnotation)annData.get(i);

                // getNodeIdFor reads nodeIdList, so this loop must run before the node's slot
                // there is set to null below.
                if(ann.annotationValueIndex == valueIndex && getNodeIdFor(ann).equals(nodeId)) {
                    annData.remove(i);
                }
            }
            
			// When the last occurrence goes, the string's slots are nulled and nUniqueAnnotations
			// is lowered; the other counters are not changed by removal.
			if(annData.size() == 0) { // no annotation values of this string exist, remove all references
                annotationRefList.set(valueIndex, null);
                annotationList.set(valueIndex, null);
			    annotationHash.remove(value);
                nUniqueAnnotations--;
            }
        }

		// The id stays as a key with a null value while nodeIdHash loses it, so lookups through
		// either map treat the node as absent.
		nodeIdToTranscriptionHash.put(nodeId, null);
		annotationSet.clear();
		nodeIdAnnotationIndexSetList.set(nodeIdIndex, null);
        nodeIdList.set(nodeIdIndex, null);
		
		nodeIdHash.remove(nodeId);
	}

    /**
     * Re-reads a node from disk. Because remove runs first, a file that is now missing or
     * unparseable leaves the node out of the index rather than keeping its old content.
     */
    private void update(String transcriptionId) {
        remove(transcriptionId);
        add(transcriptionId);
    }
    
    /**
     * Interns key in a map/list pair and returns its index: a new key is appended, a known one
     * returns its existing index. With list [A, B], adding B returns 1, and adding C appends it
     * and returns 2. A null key is stored like any other.
     */
    private int add(Object key, HashMap map, ArrayList list) {
        int index;
        
        if(!map.containsKey(key)) {
            list.add(key);
            index = list.size() - 1;
            map.put(key, new Integer(index));
        } else {
            index = ((Integer)map.get(key)).intValue();
        }
        
        return index;
    }
    

	private String getNodeIdFor(AnnexSearchAnnotation ann) {
        return getNodeIdFor(ann.tier);
	}
    	
    /**
     * Follows tier to transcription to its nodeIdIndex slot; after remove that slot holds null.
     */
    private String getNodeIdFor(AnnexSearchTier tier) {
        AnnexSearchTranscription tr = (AnnexSearchTranscription)tier.transcription;
        
        return (String)nodeIdList.get(tr.nodeIdIndex); 
	}

    
    /**
     * Four counts in fixed order: transcriptions, tiers, annotations, unique values.
     */
    private ArrayList getStatistics() {
        ArrayList stats = new ArrayList();

        stats.add(new Integer(nIndexedTranscriptions));
        stats.add(new Integer(nIndexedTiers));
        stats.add(new Integer(nIndexedAnnotations));
        stats.add(new Integer(nUniqueAnnotations));
        
        return stats;
    }
	
	/**
	 * Writes the index as one serialized ArrayList of 23 entries to search-engine.dat in the
	 * working directory. The order here is the contract with load, which reads by position, so
	 * both must change together. Stored results and sessions are not written. Any failure, such as
	 * a NotSerializableException from an index object, is printed and the method returns normally.
	 */
	private void save() {
        ArrayList list = new ArrayList();
        
        list.add(new Integer(nIndexedTranscriptions));
        list.add(new Integer(nIndexedTiers));
        list.add(new Integer(nIndexedAnnotations));
        list.add(new Integer(nUniqueAnnotations));
        
        list.add(nodeIdToTranscriptionHash);
        list.add(transcriptionList);
        
        list.add(annotationHash);
        list.add(annotationList);
        list.add(annotationRefList);

        list.add(nodeIdHash);
        list.add(nodeIdList);
        list.add(nodeIdAnnotationIndexSetList);

        list.add(tierNameHash);
        list.add(tierNameList);
        list.add(participantHash);
        list.add(participantList);
        list.add(defaultLocaleHash);
        list.add(defaultLocaleList);
        list.add(linguisticTypeHash);
        list.add(linguisticTypeList);

        list.add(treeToNode);
        list.add(nodeToTree);
        list.add(subNodes);

        try {
            FileOutputStream fos = new FileOutputStream("search-engine.dat");
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            
            oos.writeObject(list);
            oos.flush();
            oos.close();
            fos.close();
        } catch(Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Replaces the whole index with the contents of search-engine.dat. reset runs first, so if
     * reading fails the engine is left empty rather than with its previous index; stored results
     * and sessions are cleared either way.
     */
    public void load() {
		reset();
		System.out.println("loading search engine data...");

        ArrayList list = null;

        try {
            FileInputStream fis = new FileInputStream("search-engine.dat");
            ObjectInputStream ois = new ObjectInputStream(fis);
            list = (ArrayList)ois.readObject();

            ois.close();
            fis.close();
        } catch(Exception x) {
            x.printStackTrace();
        }

        if(list != null) {
            // Positions 0 to 22 mirror the order written by save.
            nIndexedTranscriptions = ((Integer)list.get(0)).intValue();
            nIndexedTiers = ((Integer)list.get(1)).intValue();
            nIndexedAnnotations = ((Integer)list.get(2)).intValue();
            nUniqueAnnotations = ((Integer)list.get(3)).intValue();

            nodeIdToTranscriptionHash = (HashMap)list.get(4);
            transcriptionList = (ArrayList)list.get(5);

            annotationHash = (HashMap)list.get(6);
            annotationList = (ArrayList)list.get(7);
            annotationRefList = (ArrayList)list.get(8);
            
            nodeIdHash = (HashMap)list.get(9);
            nodeIdList = (ArrayList)list.get(10);
            nodeIdAnnotationIndexSetList = (ArrayList)list.get(11);
            
            tierNameHash = (HashMap)list.get(12);
            tierNameList = (ArrayList)list.get(13);
            participantHash = (HashMap)list.get(14);
            participantList = (ArrayList)list.get(15);
            defaultLocaleHash = (HashMap)list.get(16);
            defaultLocaleList = (ArrayList)list.get(17);
            linguisticTypeHash = (HashMap)list.get(18);
            linguisticTypeList = (ArrayList)list.get(19);

            treeToNode = (HashMap)list.get(20); 
            nodeToTree = (HashMap)list.get(21); 
            subNodes = (HashMap)list.get(22); 
        } else {
            System.out.println("Error while loading search engine data file");
        }
    }

    /**
     * Clears every structure in place and zeroes the counters. uniqueKey keeps counting, so keys
     * issued after a reset differ from earlier ones, and nLeipzigNodes is left as it is.
     */
    private void reset() {
        nIndexedTranscriptions = 0;
        nIndexedTiers = 0;
        nIndexedAnnotations = 0;
        nUniqueAnnotations = 0;

        nodeIdToTranscriptionHash.clear();
        transcriptionList.clear();
        
        annotationHash.clear();
        annotationList.clear();
        annotationRefList.clear();
        
        nodeIdHash.clear();
        nodeIdList.clear();
        nodeIdAnnotationIndexSetList.clear();
        
        tierNameHash.clear();
        tierNameList.clear();
        participantHash.clear();
        participantList.clear();
        defaultLocaleHash.clear();
        defaultLocaleList.clear();
        linguisticTypeHash.clear();
        linguisticTypeList.clear();

        resultHash.clear();
        sessionHash.clear();

        treeToNode.clear();
        nodeToTree.clear();
        subNodes.clear();
	}

	/**
	 * Reads at most the first ten lines of nodes.txt in the working directory as node ids. A
	 * missing or unreadable file makes FileReader throw before the array exists, so null is
	 * returned and init falls back to the root node. An existing empty file gives ten nulls
	 * instead, so init's loop stops at once and indexes nothing.
	 */
	private String[] read_nodelist() {
        BufferedReader reader = null;
		String line = null;
		String[] nodelist = null;
		int i = 0;
        try {  
            reader = new BufferedReader(new FileReader("nodes.txt"));
			nodelist = new String[10];
	        while ((line = reader.readLine()) != null) {
				nodelist[i++] = line;
				if (i > 9) break;
			}

		} catch (Exception e) {
			
		}
		return nodelist;
	}

	/**
	 * Reads key=value lines from search_config.txt and passes known keys to AnnexUtil setters.
	 * Keys must match exactly, and unknown keys and lines without = are ignored. split keeps only
	 * the text up to a second =, so a line a=b=c sets a to b. A read error stops reading and is
	 * logged once, keeping whatever was set so far.
	 */
	private void read_config(){
		BufferedReader reader = null;
		String line = null;
		String[] tmp;
        try {  
            reader = new BufferedReader(new FileReader("search_config.txt"));
			while ((line = reader.readLine()) != null) {
				tmp = line.split("=");
				if (tmp.length > 1) {
					String key = tmp[0];
					String value = tmp[1];
					if (key.equals("corpusDbName"))
						AnnexUtil.setCorpusDbURL(value);
					else if(key.equals("corpusDbUser"))
						AnnexUtil.setCorpusDbUser(value);
					else if(key.equals("corpusDbPassword"))
						AnnexUtil.setCorpusDbPassword(value);
					else if(key.equals("searchServerName"))
						AnnexUtil.setSearchDbURL(value);
					else if(key.equals("searchServerPort"))
						AnnexUtil.setSearchServerPort(value);
				}
			}
		}catch (Exception e){
			AnnexUtil.log("AnnexSearchEngine", 1, "Problems with search_config.txt");
		}
	}

	/**
	 * Rebuilds the index from the corpus: reset, read the config, then handle each node from
	 * nodes.txt, or the root node if that file cannot be read. For each node, initLeipzig records
	 * its path tree and the descendants of each listed MIME type are indexed in turn. HTML and XML
	 * files are counted with plain text in the summary, and memory use is logged after a garbage
	 * collection pass.
	 */
	public void init() {
		AnnexUtil.log("AnnexSearchEngine", 1, "\n\n");
        AnnexUtil.log("AnnexSearchEngine", 1, "Initializing....");

		reset();
		read_config();
        CorpusStructureDB csdb = AnnexUtil.getCorpusStructureDB();
        String[] mimeTypes = new String[1];
        String rootIdentifier = null;
		String ignoreList = "ignore";
		String nodeId = csdb.getRootNodeId();
		String nnn[] = read_nodelist();

		rootIdentifier = nodeId;
		if (nnn == null) {
			nnn = new String[1];
			nnn[0] = nodeId;
		}

		for (int nodecount = 0; nodecount < nnn.length; nodecount++) {
			// read_nodelist pads its array with nulls, so the first null ends the list.
			if (nnn[nodecount] == null) break;
			nodeId = nnn[nodecount];
			AnnexUtil.log("AnnexSearchEngine", 1, "Indexing: " + nodeId);
			initLeipzig(nodeId);

			AnnexUtil.log("AnnexSearchEngine", 1, "\n\n");
			int nr_of_shoebox_utf = 0;
			int nr_of_shoebox_utf_parsed = 0;
			mimeTypes[0] = "text/x-shoebox-text";
			String[] shoeboxDescendants = csdb.getDescendants(nodeId, 8, mimeTypes, ignoreList, true);
			AnnexUtil.log("AnnexSearchEngine", 1, "found " + shoeboxDescendants.length + " SHOEBOX files");
			nr_of_shoebox_utf = shoeboxDescendants.length;
			nr_of_shoebox_utf_parsed = add(shoeboxDescendants);
			
			AnnexUtil.log("AnnexSearchEngine", 1, "\n\n");
			mimeTypes[0] = "text/x-chat";
			String[] chatDescendants = csdb.getDescendants(nodeId, 8, mimeTypes, ignoreList, true);
			AnnexUtil.log("AnnexSearchEngine", 1, "parsing " + chatDescendants.length + " CHAT files");
			int nr_of_chat = chatDescendants.length;
			int nr_of_chat_parsed = add(chatDescendants);

			AnnexUtil.log("AnnexSearchEngine", 1, "\n\n");
			mimeTypes[0] = "text/x-eaf+xml";
			String[] elanDescendants = csdb.getDescendants(nodeId, 8, mimeTypes, ignoreList, true);
			AnnexUtil.log("AnnexSearchEngine", 1, "parsing " + elanDescendants.length + " EAF files");
			int nr_of_elan = elanDescendants.length;
			int nr_of_elan_parsed = add(elanDescendants);

			AnnexUtil.log("AnnexSearchEngine", 1, "\n\n");
			mimeTypes[0] = "text/plain";
			String[] plainDescendants = csdb.getDescendants(nodeId, 8, mimeTypes, ignoreList, true);
			AnnexUtil.log("AnnexSearchEngine", 1, "parsing " + plainDescendants.length + " PLAIN TEXT files");
			int nr_of_txt = plainDescendants.length;
			int nr_of_txt_parsed = add(plainDescendants);

			AnnexUtil.log("AnnexSearchEngine", 1, "\n\n");
			mimeTypes[0] = "text/html";
			String[] htmlDescendants = csdb.getDescendants(nodeId, 8, mimeTypes, ignoreList, true);
			AnnexUtil.log("AnnexSearchEngine", 1, "parsing " + htmlDescendants.length + " HTML TEXT files");
			nr_of_txt += htmlDescendants.length;
			nr_of_txt_parsed += add(htmlDescendants);

			AnnexUtil.log("AnnexSearchEngine", 1, "\n\n");
			mimeTypes[0] = "text/xml";
			String[] xmlDescendants = csdb.getDescendants(nodeId, 8, mimeTypes, ignoreList, true);
			AnnexUtil.log("AnnexSearchEngine", 1, "parsing " + xmlDescendants.length + " XML TEXT files");
			nr_of_txt += xmlDescendants.length;
			nr_of_txt_parsed += add(xmlDescendants);

			AnnexUtil.log("AnnexSearchEngine", 0, "\n\n");
			AnnexUtil.log("AnnexSearchEngine", 0, "Summary:");
			AnnexUtil.log("AnnexSearchEngine", 0, "Tried to parse " + nr_of_shoebox_utf + " SHOEBOX files, " + nr_of_shoebox_utf_parsed + " were existing and valid");
			AnnexUtil.log("AnnexSearchEngine", 0, "Tried to parse " + nr_of_chat + " CHAT files, " + nr_of_chat_parsed + " were existing and valid");
			AnnexUtil.log("AnnexSearchEngine", 0, "Tried to parse " + nr_of_elan + " EAF files, " + nr_of_elan_parsed + " were existing and valid");
			AnnexUtil.log("AnnexSearchEngine", 0, "Tried to parse " + nr_of_txt + " TEXT files, " + nr_of_txt_parsed + " were existing and valid");

			AnnexUtil.log("AnnexSearchEngine", 0, "The search engine now contains " + nIndexedAnnotations +
										   " annotations (" + annotationList.size() + " are unique)");
			collectGarbage();
			AnnexUtil.log("AnnexSearchEngine", 0, "Used memory = " + (Runtime.getRuntime().totalMemory() / 1000000) +
				"Mbyte (max alowed = " + (Runtime.getRuntime().maxMemory() / 1000000) + " MByte)");
			// Guards the bytes-per-annotation division when nothing was indexed.
			if(nIndexedAnnotations > 0) {
				AnnexUtil.log("AnnexSearchEngine", 0, "Bytes per annotation: " + (Runtime.getRuntime().totalMemory() / nIndexedAnnotations));
			}
		}
	}
    
    /**
     * Indexes each node id and returns how many were indexed. res_summary counts add_new's outcome
     * codes (missing, indexed, unparseable). With 25 good files, progress lines are logged after
     * the 10th and the 20th.
     */
    private int add(String[] files) {
        int countOfGood = 0, indexedCount = 0, countOfErrors = 0;
        int res = -1;
        int[] res_summary = new int[3];

        for(int i = 0; i < files.length; i++) {
			res = add_new(files[i]);

			boolean shouldLog = res == 1;

			// res is 0, 1 or 2 from add_new and indexes the summary directly.
			res_summary[res] += 1;
			// true: the file was properly loaded
			if(shouldLog) {
				indexedCount++;

				if(indexedCount % 10 == 0) { // log some statistics every 10 indexed files
					AnnexUtil.log("AnnexSearchEngine", 0,
										   "The search engine now contains " + nIndexedAnnotations +
										   " annotations (" + annotationList.size() + " are unique)");

					AnnexUtil.log("AnnexSearchEngine", 0, "Used memory = "
								  + (Runtime.getRuntime().totalMemory() / 1000000) + "Mbyte (max alowed = "
								  + (Runtime.getRuntime().maxMemory() / 1000000) + " MByte)");
					if(nIndexedAnnotations > 0) { // for monitoring...
						AnnexUtil.log("AnnexSearchEngine", 0, "STAT(f,a,u,bpa,um): " + 
													  indexedCount + "," + 
													  nIndexedAnnotations + "," + 
													  annotationList.size() + "," + 
													  (Runtime.getRuntime().totalMemory() / nIndexedAnnotations) + "," + 
													  Runtime.getRuntime().totalMemory());
					}
				}
			}
        }

		System.out.println("NON_EXIST: " + res_summary[0]);
		System.out.println("   **GOOD: " + res_summary[1]);
		System.out.println("PARSE_ERR: " + res_summary[2]);
		return indexedCount;
    }
    
    

    /**
     * Keys start at the construction time in milliseconds and rise by one per search, so each
     * search gets a new key.
     */
    private synchronized Long getUniqueKey() {
        return new Long(uniqueKey++);
    }

    /**
     * Requests a collection and finalization with short pauses, so the memory figure logged next
     * in init includes less garbage. An interrupt only prints its stack trace.
     */
    private void collectGarbage() {
        try {
            System.gc();
            Thread.currentThread().sleep(100);
            System.runFinalization();
            Thread.currentThread().sleep(100);
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }


	/**
	 * Records nodeId's corpus name path in both directions, then lists in subNodes each direct
	 * subnode that the archive objects database reports as accessible and recurses into it depth
	 * first. An exception while handling a subnode stops the loop over the remaining siblings but
	 * keeps everything recorded so far.
	 */
	private void initLeipzig(String nodeId) {
		String path = AnnexUtil.getCorpusStructureDB().getNamePath(nodeId);
        nodeToTree.put(nodeId, path);
		treeToNode.put(path, nodeId);
		ArrayList n = new ArrayList();
		subNodes.put(nodeId, n);
		try {
			String[] nodes = AnnexUtil.getCorpusStructureDB().getSubnodes(nodeId);
			if (nodes != null) {
				for (int i = 0; i < nodes.length; i++) {
					if (AnnexUtil.getArchiveObjectsDB().isAccessible(nodes[i])) {
						nLeipzigNodes += 1;
						n.add(nodes[i]);
						initLeipzig(nodes[i]);
					}
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}

    /**
     * Returns the distinct annotation strings of the first tier named tierName in the node,
     * sorted. Returns null when the node is not indexed or has no such tier, and an empty list for
     * a tier without annotations.
     */
    private ArrayList getTierContent(String nodeId, String tierName) {
        AnnexSearchTranscription trans = (AnnexSearchTranscription)nodeIdToTranscriptionHash.get(nodeId);
        if(trans == null) return null;
        
        AnnexSearchTier intSearchTier;
        int t;

        boolean found = false;
        
        // sorted set of the annotation values of the tier
        TreeSet tierValues = new TreeSet();
        AnnexSearchAnnotation intSearchAnn;

        for(t = 0; t < trans.tiers.size(); t++) {
            intSearchTier = (AnnexSearchTier)trans.tiers.get(t);
            if(tierName.equals((String)tierNameList.get(intSearchTier.tierNameIndex))) {
                found = true;
                
                for(int j = 0; j < intSearchTier.annotations.size(); j++) {
                    intSearchAnn = (AnnexSearchAnnotation)intSearchTier.annotations.get(j);
                    tierValues.add(annotationList.get(intSearchAnn.annotationValueIndex));
                }
                break;
            }
        }

        if(found) {
            return new ArrayList(tierValues);
        } else {
            return null;
        }
    }

	/**
	 * null for a path initLeipzig never recorded.
	 */
	private String getNodeIdForTreePath(String path) {
        return (String)treeToNode.get(path);
	}

    private String getTreePathForNodeId(String nodeId) {
        return (String)nodeToTree.get(nodeId);
    }

	/**
	 * Resolves a corpus node to the indexed nodes under it: an indexed node stands for itself and
	 * is not descended into, otherwise its subNodes children are resolved recursively. A root with
	 * children a and b, where a is indexed and b has an indexed child c, gives [a, c]. An unknown
	 * node gives an empty list.
	 */
	private ArrayList getAnnotationSubNodes(String node) {
		ArrayList list = new ArrayList();

		if (nodeIdHash.containsKey(node)) {
			list.add(node);
		} else {
			ArrayList n = (ArrayList) subNodes.get(node);

			if (n != null) {
				for (int i = 0; i < n.size(); i++) {
					ArrayList k = getAnnotationSubNodes((String)n.get(i));
					for (int j = 0; j < k.size(); j++) {
						list.add(k.get(j));
					}
				}
			}
		}
		return list;
	}
}
