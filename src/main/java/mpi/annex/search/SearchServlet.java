/*
 * Answers a line-based text protocol over HTTP. Each request body starts with a mediator suffix, a
 * query id and a command, and doGet dispatches on the command, reads any further lines and writes
 * the reply one value per line, mostly as a count followed by that many items. The INIT command
 * (initSearch) works out the user's searchable documents, splits them by transcription format into
 * session attributes, and sends domain names, tier information for each format and the search
 * modes. Later commands find their query object and node lists again in the session: running or
 * cancelling a query and fetching hits, frequency info, viewer parameters and statistics. Every
 * session key has the mediator suffix appended, so one HTTP session holds separate state per
 * mediator, while per-user key/value data goes through DBI for the user id stored in the session.
 */
package mpi.annex.search;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import mpi.annex.data.AnnexParser;
import mpi.annex.oldsearch.SearchStatistics;
import mpi.annex.util.AnnexUtil;
import mpi.annex.view.DBI;
import mpi.annex.view.UserData;
import mpi.corpusstructure.CorpusStructureDB;

import org.apache.log4j.Logger;

public class SearchServlet extends HttpServlet {
    private static Logger logger = Logger.getLogger("ANNEX.SearchServlet");
    /**
     * Shared by all sessions. Each CREATE_QUERY takes the current value and then increments it, so
     * the ids handed out are "0", "1", "2" and so on while the class stays loaded.
     */
    private static int queryIdCounter = 0;


    /**
     * Session key holding the logged-in user's id. When it is absent, the put, get and delete
     * persistent commands skip the database.
     */
    final String UID_ATTRIBUTE = "userid";

    /**
     * Request lines are read in a fixed order (mediator suffix, query id, command, then
     * command-specific arguments), so the client must send exactly as many lines as the chosen
     * command reads. doPost ends up here too.
     */
    public void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        PostgresQuery query;
        String queryId, command, mediatorSuffix, str;
        ArrayList transcriptionNodes;
        SearchStatistics searchStatistics;
        ArrayList hits, frequencyNbs;
        ArrayList viewerParms;

        // Both encodings must be set before getReader and getWriter are first called, or the
        // servlet container ignores them.
        httpServletRequest.setCharacterEncoding("UTF-8");
		httpServletResponse.setCharacterEncoding("UTF-8");
        HttpSession session = httpServletRequest.getSession();
        BufferedReader reader = httpServletRequest.getReader();
        // Appended to every session attribute name this request touches. It keeps the state of
        // different mediators in the same session apart.
        mediatorSuffix = reader.readLine();
        // Names the session attribute of the query object to use. CREATE_QUERY replaces it with a
        // fresh id.
        queryId = reader.readLine(); // queryId
        command = reader.readLine(); // command
        if (!command.equals(Constants.GET_STATISTICS_CMD)) {
        }
        PrintWriter writer = httpServletResponse.getWriter();
        // initSearch writes its whole reply through the response writer itself and then closes it.
        if (command.equals(Constants.INIT_CMD)) {
            initSearch(httpServletRequest, httpServletResponse, mediatorSuffix);
        } else if (command.equals(Constants.PUT_PERSISTENT_CMD)) {
            String key = reader.readLine();
            // The value is read as one line, so a value containing a newline would be cut at that
            // point and its remainder left unread.
            String objectStrings = reader.readLine();
            String userId = (String)(session.getAttribute(UID_ATTRIBUTE));
            logger.debug("key: " + key);
            // Math.min keeps substring in range for values shorter than 40 characters.
            logger.debug("value part: " + objectStrings.substring(0, Math.min(40, objectStrings.length())));
            logger.debug("value size: " + objectStrings.length());
            // kept in the user's data, whose format separates entries by spaces: the value is encoded
            if (userId != null) {
                // Read-modify-write of the user's whole record: retrieve it, change one key, store
                // it back, then close the connection.
                DBI dbi = new DBI();
                UserData userData = dbi.retrieve(userId);
                userData.addKV(key, URLEncoder.encode(objectStrings, "UTF-8"));
                dbi.update(userId, userData);
                dbi.close();
            }
        } else if (command.equals(Constants.GET_PERSISTENT_CMD)) {
            String key = reader.readLine();
            String userId = (String)(session.getAttribute(UID_ATTRIBUTE));
            // Stays null when no user is logged in, which makes the reply the null marker.
            str = null;
            if (userId != null) {
                DBI dbi = new DBI();
                str = dbi.retrieve(userId).getKV(key);
                dbi.close();
            }
            // the null marker string when nothing is stored
            writer.println(str != null ? URLDecoder.decode(str, "UTF-8") : Constants.NULL_STRING);
        } else if (command.equals(Constants.DELETE_PERSISTENT_CMD)) {
            String key = reader.readLine();
            String userId = (String)(session.getAttribute(UID_ATTRIBUTE));
            if (userId != null) {
                DBI dbi = new DBI();
                UserData userData = dbi.retrieve(userId);
                userData.removeKV(key);
                dbi.update(userId, userData);
                dbi.close();
            }
        } else if (command.equals(Constants.CREATE_QUERY_CMD)) {
            // idea is to use one attribute name in the httpsession object for the same search query object
            // so the query id is used in the name of the attribute
            queryId = Integer.toString(queryIdCounter++);
            // If createQuery throws, the error is only logged and no attribute is stored, but the
            // id is still sent. Later commands with that id then find nothing in the session.
            try {
                setSessionAttribute(session,
                                    queryId,
                                    mediatorSuffix,
                                    AnnexUtil.getSearchClient().createQuery());
            } catch (Exception e) {
                logger.error("error while creating query object", e);
            }

            writer.println(queryId);
        } else if (command.equals(Constants.GET_HITS_CMD)) {
            int beginIndex, endIndex,frequencyId;

            // Three integer lines follow the command. A non-numeric line throws
            // NumberFormatException out of doGet.
            beginIndex = Integer.parseInt(reader.readLine());
            endIndex = Integer.parseInt(reader.readLine());
            frequencyId = Integer.parseInt(reader.readLine());

            // The query id read from the request selects the object. This is either one numbered
            // by CREATE_QUERY or the one initSearch stores under the name "query".
            query = (PostgresQuery)getSessionAttribute(httpServletRequest.getSession(),queryId, mediatorSuffix);
            hits = query.getHits(beginIndex, endIndex, frequencyId);
            // send the number of hits
            writer.println(hits.size());
            for (int i=0;i<hits.size();i++) {
                sendHit((SearchHit)(hits.get(i)), writer);
            }
        } else if (command.equals(Constants.GET_FREQ_INFO_CMD)) {
            int startIndex, nFrequencies;
            
            startIndex = Integer.parseInt(reader.readLine());  // startindex
            nFrequencies = Integer.parseInt(reader.readLine()); // number of items to fetch

            query = (PostgresQuery)getSessionAttribute(httpServletRequest.getSession(),queryId, mediatorSuffix);
            frequencyNbs = query.getFrequencyInfo(startIndex, nFrequencies);
            // send the number of annotation occurances for a frequency
            writer.println(frequencyNbs.size());
            for (int i=0;i<frequencyNbs.size();i++) {
                sendFrequencyInfo((FrequencyInfo)(frequencyNbs.get(i)), writer);
            }
        } else if (command.equals(Constants.GET_VIEW_PARAMETERS_CMD)) {
            int frequencyId;

            frequencyId = Integer.parseInt(reader.readLine()); 

            query = (PostgresQuery)getSessionAttribute(httpServletRequest.getSession(),queryId, mediatorSuffix);
            // Only the second argument 0 is ever passed here. The list must hold two Strings
            // followed by two Longs, or the casts below throw ClassCastException.
            viewerParms = query.getViewerParametersFor(frequencyId,0);

            // send number of parms, then parm1, parm2, begin time, end time
            writer.println(4);
            writer.println((String)viewerParms.get(0));
            writer.println((String)viewerParms.get(1));
            writer.println((Long)viewerParms.get(2));
            writer.println((Long)viewerParms.get(3));
        } else {
                // An unknown command reaches this branch, matches nothing, and gets an empty
                // reply.
                if (command.equals(Constants.GET_STATISTICS_CMD)) {
                    query = (PostgresQuery)getSessionAttribute(httpServletRequest.getSession(),queryId, mediatorSuffix);
                    searchStatistics = query.getSearchStatistics();
                    // Count of the five statistic lines that follow, in the same style as the
                    // other replies.
                    writer.println(5);
                    writer.println(searchStatistics.nHits);
                    writer.println(searchStatistics.nAnnotationsWithHit);
                    writer.println(searchStatistics.nAnnotationsSearched);
                    writer.println(searchStatistics.progress); // 0..100
                    writer.println(searchStatistics.nFrequencyInfoItems); // nFrequencies
                } else if (command.equals(Constants.DO_QUERY_CMD)) {
                    // Needs INIT to have run first: the node lists read below are stored by
                    // initSearch, and addAll on a missing (null) list throws.
                    query = (PostgresQuery)getSessionAttribute(httpServletRequest.getSession(),queryId, mediatorSuffix);
                    // readline queryMode

                    str = reader.readLine();
                    // collect the transcription nodes of every format named in the query mode
                    transcriptionNodes = new ArrayList();
                    // Keywords are matched case-insensitively as substrings of the query mode
                    // line, so a line such as "EAF chat" selects both the EAF and the CHAT node
                    // lists.
                    if (str.toLowerCase().indexOf("eaf") >= 0) {
                        transcriptionNodes.addAll((ArrayList)getSessionAttribute(session,"eafNodes", mediatorSuffix));
                    }
                    if (str.toLowerCase().indexOf("chat") >= 0) {
                        transcriptionNodes.addAll((ArrayList)getSessionAttribute(session,"chatNodes", mediatorSuffix));
                    }
                    if (str.toLowerCase().indexOf("shoebox") >= 0) {
                        transcriptionNodes.addAll((ArrayList)getSessionAttribute(session,"shoeboxNodes", mediatorSuffix));
                    }
                    if (str.toLowerCase().indexOf("plaintext") >= 0) {
                        transcriptionNodes.addAll((ArrayList)getSessionAttribute(session,"plainTextNodes", mediatorSuffix));
                    }
                    if (str.toLowerCase().indexOf("xmltext") >= 0) {
                        transcriptionNodes.addAll((ArrayList)getSessionAttribute(session,"xmlTextNodes", mediatorSuffix));
                    }
                    if (str.toLowerCase().indexOf("htmltext") >= 0) {
                        transcriptionNodes.addAll((ArrayList)getSessionAttribute(session,"htmlTextNodes", mediatorSuffix));
                    }
                    // The line after the query mode carries the encoded query itself.
                    query.doQuery(transcriptionNodes, reader.readLine());
                    // The constant 0 only acknowledges that the command was handled.
                    writer.println(0);  // dummy message
                } else if (command.equals(Constants.CANCEL_QUERY_CMD)) {
                    query = (PostgresQuery)getSessionAttribute(httpServletRequest.getSession(),queryId, mediatorSuffix);
                    query.cancelQuery();
                    writer.println(0);  // dummy message
                }
        }
        // Flush and close end the reply for every command, including the empty reply to an unknown
        // one.
        writer.flush();
        writer.close();
        reader.close();
    }

    /**
     * Writes one hit as a field count, thirteen single-line fields, then the left and right
     * context lists, each preceded by its own size.
     */
    private void sendHit(SearchHit hit, PrintWriter writer) {
        // number of single fields, the fields, then left and right context
        writer.println(13);
        // Removing CR and LF keeps each field on exactly one line. For example, "a\r\nb" is sent
        // as "ab", which keeps the client's line counting in step with the declared counts.
        writer.println(hit.annotation.replaceAll("\n", "").replaceAll("\r", ""));
        writer.println(hit.aligned);
        writer.println(hit.beginTime);
        writer.println(hit.endTime);
        writer.println(hit.hitLength);
        writer.println(hit.hitNumberInAnnotation);
        writer.println(hit.hitPositionInAnnotation);
        writer.println(hit.positionInTier);
        writer.println(hit.tierName);
        writer.println(hit.tierType);
        writer.println(hit.participant);
        writer.println(hit.transcriptionNodeId);
        writer.println(hit.transcriptionName);

        // send leftParts and rightParts separately (context can contain newlines)
        writer.println(hit.leftContext.size());
        for (int i=0;i<hit.leftContext.size();i++) {
            writer.println(((String) hit.leftContext.get(i)).replaceAll("\n", "").replaceAll("\r", ""));
        }
        writer.println(hit.rightContext.size());
        for (int i=0;i<hit.rightContext.size();i++) {
            writer.println(((String) hit.rightContext.get(i)).replaceAll("\n", "").replaceAll("\r", ""));
        }
    }

    /**
     * Same line layout as sendHit: a field count of 7 and then the fields. Only the annotation
     * text is stripped of line breaks.
     */
    private void sendFrequencyInfo(FrequencyInfo frequencyInfo, PrintWriter writer) {
        // nOccurences, annotation, numberOfHits, hitPositionInAnnotation, hitLength, annId, fileIndex
        writer.println(7);
        writer.println(frequencyInfo.nOccurences);
        writer.println(frequencyInfo.annotation.replaceAll("\n", "").replaceAll("\r", ""));
        writer.println(frequencyInfo.numberOfHits);
        writer.println(frequencyInfo.hitPositionInAnnotation);
        writer.println(frequencyInfo.hitLength);
        writer.println(frequencyInfo.annId);
        writer.println(frequencyInfo.fileIndex);
    }

  /**
   * Any exception is logged and swallowed, so the client may receive a reply cut off at any point.
   * The reply order is: domain names line, six format counts, three lists for each of the six
   * formats, then the search modes.
   */
  private void initSearch(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, String mediatorSuffix) throws IOException, ServletException {
    try {
        HttpSession session = httpServletRequest.getSession();
        String userId = (String) session.getAttribute(UID_ATTRIBUTE);
        logger.debug("got userid: " + userId);
        PrintWriter writer = httpServletResponse.getWriter();
        // send the search domain description
        ArrayList searchDomainTopNodes = (ArrayList) getSessionAttribute(session, "domainTopNodes", mediatorSuffix);
        HashSet names = new HashSet();
        String namesStr = "";
        int maxCount = 7;
        // Collects at most seven distinct display names. For example, top nodes named A, B, A give
        // "A, B", because the repeated name is skipped.
        for (int i=0;(i<searchDomainTopNodes.size()) && (names.size() < maxCount);i++) {
            String name = AnnexUtil.getNameFor((String) searchDomainTopNodes.get(i));
            if (!names.contains(name)) {
                namesStr += ", " + name;
                names.add(name);
            }
        }
        // remove the comma and space at the beginning
        if (namesStr.length() > 0) {
            // Removes the ", " that precedes the first name.
            namesStr = namesStr.substring(2);
        }
        // The ellipsis depends on the number of top nodes, not of distinct names. Eight nodes
        // sharing two names still give "A, B, ...".
        if (searchDomainTopNodes.size() > maxCount) {
            namesStr += ", ...";
        }
        writer.println(namesStr);
        // get the transcription nodes of the domain the user has access to
        ArrayList domainNodes = getUserDomain(searchDomainTopNodes, userId);
        // store in session
        setSessionAttribute(session, "domainNodes", mediatorSuffix, domainNodes);
        // keep the indexed nodes per transcription type and store them in session
        ArrayList eafNodes = keepIndexedNodes(domainNodes, AnnexParser.EAF_TYPE);
        setSessionAttribute(session, "eafNodes", mediatorSuffix, eafNodes);
        ArrayList chatNodes = keepIndexedNodes(domainNodes, AnnexParser.CHAT_TYPE);
        setSessionAttribute(session, "chatNodes", mediatorSuffix, chatNodes);
        ArrayList shoeboxNodes = keepIndexedNodes(domainNodes, AnnexParser.SHOEBOX_TYPE);
        setSessionAttribute(session, "shoeboxNodes", mediatorSuffix, shoeboxNodes);
        ArrayList plainTextNodes = keepIndexedNodes(domainNodes, AnnexParser.TEXT_PLAIN_TYPE);
        setSessionAttribute(session, "plainTextNodes", mediatorSuffix, plainTextNodes);
        ArrayList xmlTextNodes = keepIndexedNodes(domainNodes, AnnexParser.TEXT_XML_TYPE);
        setSessionAttribute(session, "xmlTextNodes", mediatorSuffix, xmlTextNodes);
        ArrayList htmlTextNodes = keepIndexedNodes(domainNodes, AnnexParser.TEXT_HTML_TYPE);
        setSessionAttribute(session, "htmlTextNodes", mediatorSuffix, htmlTextNodes);

        // create communication variables for format files
        ResultSet nodeTierInfo;
        HashSet tierNames, tierTypes, tierParticipants;

        // send number of docs that will be sent to applet and/or searched
        writer.println(eafNodes.size());
        writer.println(chatNodes.size());
        writer.println(shoeboxNodes.size());
        writer.println(plainTextNodes.size());
        writer.println(xmlTextNodes.size());
        writer.println(htmlTextNodes.size());

        // get the tier info from db : node_id, tier_name, tier_type, participant
        nodeTierInfo = AnnexUtil.getSearchClient().executeSQLQuery("select node_id, tier_name, tier_type, participant from search.tiers");

        // for each format group send the tier names, types and participants to applet

        // for the eaf files:
        tierNames = new HashSet();
        tierTypes = new HashSet();
        tierParticipants = new HashSet();
        // get all the tier names, tier types and participants
        getNameAndTypeInfoFor(nodeTierInfo, eafNodes, tierNames, tierTypes, tierParticipants);
        // Copying each set into a list lets sendLinesToApplet index it. The order follows HashSet
        // iteration and is not sorted.
        sendLinesToApplet(new ArrayList(tierNames), writer);
        sendLinesToApplet(new ArrayList(tierTypes), writer);
        sendLinesToApplet(new ArrayList(tierParticipants), writer);
        
        // for the chat files:
        tierNames = new HashSet();
        tierTypes = new HashSet();
        tierParticipants = new HashSet();
        // get all the tier names, tier types and participants
        getNameAndTypeInfoFor(nodeTierInfo, chatNodes, tierNames, tierTypes, tierParticipants);
        sendLinesToApplet(new ArrayList(tierNames), writer);
        sendLinesToApplet(new ArrayList(tierTypes), writer);
        sendLinesToApplet(new ArrayList(tierParticipants), writer);

        // for the shoebox files:
        tierNames = new HashSet();
        tierTypes = new HashSet();
        tierParticipants = new HashSet();
        // get all the tier names, tier types and participants
        getNameAndTypeInfoFor(nodeTierInfo, shoeboxNodes, tierNames, tierTypes, tierParticipants);
        sendLinesToApplet(new ArrayList(tierNames), writer);
        sendLinesToApplet(new ArrayList(tierTypes), writer);
        sendLinesToApplet(new ArrayList(tierParticipants), writer);

        // for the plain text files:
        tierNames = new HashSet();
        tierTypes = new HashSet();
        tierParticipants = new HashSet();
        // get all the tier names, tier types and participants
        getNameAndTypeInfoFor(nodeTierInfo, plainTextNodes, tierNames, tierTypes, tierParticipants);
        sendLinesToApplet(new ArrayList(tierNames), writer);
        sendLinesToApplet(new ArrayList(tierTypes), writer);
        sendLinesToApplet(new ArrayList(tierParticipants), writer);

        // for the xml text files:
        tierNames = new HashSet();
        tierTypes = new HashSet();
        tierParticipants = new HashSet();
        // get all the tier names, tier types and participants
        getNameAndTypeInfoFor(nodeTierInfo, xmlTextNodes, tierNames, tierTypes, tierParticipants);
        sendLinesToApplet(new ArrayList(tierNames), writer);
        sendLinesToApplet(new ArrayList(tierTypes), writer);
        sendLinesToApplet(new ArrayList(tierParticipants), writer);

        // for the html text files:
        tierNames = new HashSet();
        tierTypes = new HashSet();
        tierParticipants = new HashSet();
        // get all the tier names, tier types and participants
        getNameAndTypeInfoFor(nodeTierInfo, htmlTextNodes, tierNames, tierTypes, tierParticipants);
        sendLinesToApplet(new ArrayList(tierNames), writer);
        sendLinesToApplet(new ArrayList(tierTypes), writer);
        sendLinesToApplet(new ArrayList(tierParticipants), writer);

        // initialise the query object
        PostgresQuery query = AnnexUtil.getSearchClient().createQuery();

        // store object in session
        setSessionAttribute(session, "query", mediatorSuffix, query);
        // search modes from query object to mediator
        sendLinesToApplet(query.getSearchModes(), writer);
        // end of initialisation 

        nodeTierInfo.close();
        logger.debug("closing applet communication after init");
        writer.flush();
        writer.close();
     } catch (Exception e) {
         logger.error("initSearch", e);
     }
  }

  /**
   * Writes a count line and then one line per item, with CR and LF removed so the count matches
   * the lines sent. It flushes after each list.
   */
  private void sendLinesToApplet(ArrayList lines, PrintWriter writer) {
      writer.println(lines.size());
      for (int i=0;i<lines.size(); i++) {
          // replace any newlines in the string
          writer.println(((String) lines.get(i)).replaceAll("\n", "").replaceAll("\r", ""));
      }
      writer.flush();
  }
    
  /**
   * Top nodes whose type code is 8 are kept as they are, but only if the user has access to them.
   * Any other node is expanded with getDescendants, using the same code, the MIME types below and
   * the user id. The HashSet drops nodes reached from several top nodes, so the returned order is
   * unspecified.
   */
  private ArrayList getUserDomain(ArrayList searchDomainTopNodes, String userId) {
      // wanted text mime types
      String[] types = {"text/x-eaf+xml", "text/x-chat",
               "text/x-shoebox-text", "text/plain",
                "text/xml", "text/html"};

      CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();

      HashSet result = new HashSet();
      for (int ii = 0 ; ii < searchDomainTopNodes.size(); ii++) {
          String id = (String) searchDomainTopNodes.get(ii);

          if (db.getNode(id).getNodeType() == 8) {
              if (AnnexUtil.hasAccessTo(userId, id)) {
                  result.add(id);
              }
          } else {
              String[] dd = db.getDescendants(id, 8, types, userId, false);
              for (int i = 0; i < dd.length; i++) {
                  result.add(dd[i]);
              }
          }
      }
      return new ArrayList(result);
  }
    
  /**
   * Loads every node id from search.tiers that has the given transcription type, then keeps the
   * input nodes found in that set, in their input order. If the query or reading fails, the error
   * is logged and an empty list is returned.
   */
  private ArrayList keepIndexedNodes(ArrayList nodes, int transcriptionType) {
      ArrayList result;

      result = new ArrayList();
      // check which of the nodes are in the database
      try {
          String query;
          HashSet indexedNodeIds;
          ResultSet nodeIds;
          int i;

          // get the list of indexed node ids from the search database
          indexedNodeIds = new HashSet();
          query = "select node_id from search.tiers where transcription_type = " + transcriptionType;
          nodeIds = AnnexUtil.getSearchClient().executeSQLQuery(query);
          while (nodeIds.next()) {
            indexedNodeIds.add(nodeIds.getString(1));
          }

          // go through the nodes list and keep those nodes that are in the database
          for (i=0;i<nodes.size();i++) {
              if (indexedNodeIds.contains(nodes.get(i))) {
                  // keep this node
                  result.add(nodes.get(i));
              }
          }
      } catch (Exception e) {
        logger.error("keepIndexedNodes", e);
      }
      return result;
  }
    
  /**
   * Fills the three caller-supplied sets with the distinct, non-empty tier names, types and
   * participants of rows whose node id (column 1) is in nodes. A null result set leaves the sets
   * empty.
   */
  private void getNameAndTypeInfoFor(ResultSet nodeTierInfo, ArrayList nodes, HashSet names, HashSet types, HashSet participants) {
      HashSet nodeIds;
      String name, type, participant;
      // limit the number of names, types and participants sent to the applet
      int maxNumber = 200;

      // create a hashset with nodes IDs for fast access
      nodeIds = new HashSet(nodes);

      // Clearing first means the sets hold only this call's values, even if the caller reuses
      // them.
      names.clear();
      types.clear();
      participants.clear();
      if (nodeTierInfo == null) return;
      try {
        int counter = 0;
          // Rewinds the shared result set so each format group scans every row from the start.
          nodeTierInfo.beforeFirst();
          while (nodeTierInfo.next()) {
              if (nodeIds.contains(nodeTierInfo.getString(1))) {
                  name = nodeTierInfo.getString(2);
                  if (name != null && name.length() > 0){
                      names.add(name);
                  }
                  type = nodeTierInfo.getString(3);
                  if (type != null && type.length() > 0){
                      types.add(type);
                  }
                  participant = nodeTierInfo.getString(4);
                  if (participant != null && participant.length() > 0) {
                      participants.add(participant);
                  }
              }
          }
          // A set with more than 200 distinct entries is emptied completely rather than cut down.
          // With 201 tier names, the client receives a count of 0 and no names.
          if (names.size() > maxNumber) {
              names.clear();
          }
          if (types.size() > maxNumber) {
              types.clear();
          }
          if (participants.size() > maxNumber) {
              participants.clear();
          }
      } catch (Exception e) {
          logger.error("getNameAndTypeInfoFor", e);
      }
  }

    /**
     * For example, "eafNodes" with suffix "2" is stored under "eafNodes2". getSessionAttribute
     * must receive the same suffix to find it again.
     */
    private void setSessionAttribute(HttpSession session, String attributeName, String mediatorSuffix, Object obj) {
        // attribute names are made unique per mediator by appending its suffix
        session.setAttribute(attributeName+mediatorSuffix, obj);
    }

    private Object getSessionAttribute(HttpSession session, String attributeName, String mediatorSuffix) {
        // attribute names are made unique per mediator by appending its suffix
        return session.getAttribute(attributeName+mediatorSuffix);
    }

    /**
     * Delegating lets clients send the same line protocol with either method.
     */
    public void doPost(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) throws IOException, ServletException {
        doGet(httpServletRequest, httpServletResponse);
    }
}
