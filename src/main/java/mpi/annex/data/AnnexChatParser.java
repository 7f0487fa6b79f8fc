package mpi.annex.data;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;

import mpi.annex.util.AnnexUtil;
import mpi.util.MimeType;
import mpi.util.OurURL;

import org.xml.sax.InputSource;

/**
 * Parser for the Child Language Data Exchange chat format. This is a format
 * which does not mark explicit time alignment points. This is dealt with by
 * grouping tiers into blocks and using the lines starting with '%snd' tokens
 * for the respective blocks as time aligned tiers.
 */
public class AnnexChatParser {
  /**
   * Parse the chat file.
   *
   * @param f the chat file.
   * @param transcription the annex transcription where the elan annotations
   *        etc. are added to.
   * @throws Exception
   */
  public static void parse(File f, AnnexTranscription transcription) throws Exception {
    // A first read with the default encoding, used only to find an encoding declaration in the
    // header.
    String[] lines = DataUtil.readLines(f, null);
    String[] trimmedLines = new String[lines.length];

	for (int i=0; i<lines.length; i++){
		trimmedLines[i]= lines[i].trim();
	}

	// look for an encoding declaration in the header lines
	String enc = null;
	for (int i=0; i<lines.length;i++){
		// Header lines end at the first main tier line, so a later "utf8" mention is ignored.
		if (trimmedLines[i].startsWith("*"))
			break;

		if (trimmedLines[i].startsWith("@")){
			if (trimmedLines[i].toLowerCase().indexOf("utf8")>=0){
				enc = "UTF-8";
				break;
			}
			if (trimmedLines[i].toLowerCase().indexOf("utf16")>=0){
				enc = "UTF-16";
				break;
			}
		}
	}
	if (enc != null){
		// Declared encoding found: re-read and re-trim so the parse sees correctly decoded text.
		lines = DataUtil.readLines(f, enc);

		for (int i=0; i<lines.length; i++){
			trimmedLines[i]= lines[i].trim();
		}
	}

	// Later checks on the untrimmed lines test for a '*' or '%' in column 0; copying the trimmed
	// %snd line keeps an indented %snd line recognised there.
	for (int i=0; i<lines.length;i++){
		if (trimmedLines[i].indexOf("%snd")==0){
			lines[i]=trimmedLines[i];
		}
	}

	parse(f.getName(),lines,trimmedLines,transcription);

  }

  /**
   * Parse a chat file at the given location.
   *
   * @param url the location of the chat file.
   * @param transcription the annex transcription where the elan annotations
   *        etc. are added to.
   * @throws Exception
   */
  public static void parse(OurURL url, AnnexTranscription transcription) throws Exception {
    String[] lines = DataUtil.readLines(new InputSource(url.openStream()), null);
    String[] trimmedLines = new String[lines.length];

	for (int i=0; i<lines.length; i++){
		trimmedLines[i]= lines[i].trim();
	}

	// look for an encoding declaration in the header lines
	String enc = null;
	for (int i=0; i<lines.length;i++){
		if (trimmedLines[i].startsWith("*"))
			break;

		if (trimmedLines[i].startsWith("@")){
			if (trimmedLines[i].toLowerCase().indexOf("utf8")>=0){
				enc = "UTF-8";
				break;
			}
			if (trimmedLines[i].toLowerCase().indexOf("utf16")>=0){
				enc = "UTF-16";
				break;
			}
		}
	}
	if (enc != null){
		lines = DataUtil.readLines(new InputSource(url.openStream()), enc);

		for (int i=0; i<lines.length; i++){
			trimmedLines[i]= lines[i].trim();
		}
	}

	for (int i=0; i<lines.length;i++){
		if (trimmedLines[i].indexOf("%snd")==0){
			lines[i]=trimmedLines[i];
		}
	}

	parse("remote node",lines,trimmedLines,transcription);

  }

  /**
   * Loads a chat file.
   *
   * @param name given filename which might be used to refer to the data.
   * @param lines the lines from the file.
   * @param trimmedLines the same lines but trimmed.
   * @param transcription the transcription data objects to which the parsed data
   * 		are added; assumes that these are empty objects
   * @throws Exception any exception while parsing
   */
  public static void parse(String name, String[] lines, String[] trimmedLines,
						   AnnexTranscription transcription) throws Exception {
	String pauseTierName = "qqqq";
	String info = "";

	// create a map that contains a reference of a participant code to the participant's name
	HashMap participants = new HashMap();

	for (int i = 0; i < lines.length; i++) {
	  if (trimmedLines[i].startsWith("*")){ // begin of data
		break;
	  }
	  if (trimmedLines[i].startsWith("%act") ||
		  trimmedLines[i].startsWith("%sit") ||
		  trimmedLines[i].startsWith("%com")) {
		// a dependent line before the first main tier: turn the previous line into a pause main tier
		if (i > 0) {
		  // A dependent line needs a main tier before it, so the previous line becomes a
		  // placeholder pause tier; tiers with this name are removed at the end.
		  trimmedLines[i - 1] = "*" + pauseTierName + ": xxx";
		}
		break;
	  }

	  if (trimmedLines[i].startsWith("@")) {
			info = info + trimmedLines[i] + "\n";
	  }

	  if (trimmedLines[i].toLowerCase().startsWith("@participants")) {
		// Skips "@participants:" (14 characters) including the colon.
		String str = trimmedLines[i].substring(14);

		String[] ps = str.split(",");
		String[] ps2 = str.split(";");
		// The participant list may be separated by commas or semicolons; the split with more
		// entries wins.
		if (ps2.length>ps.length)
		  ps = ps2;

		for (int k = 0; k < ps.length; k++) {
		  String line = ps[k].trim();
		  int l = line.indexOf(' ');

		  if (l >= 0) {
				// Keyed with a leading '*' because main tier names keep the star, e.g. "*CHI".
				participants.put("*" + line.substring(0, l).trim(), line.substring(l).trim());
		  }
		}
	  }

	  if (trimmedLines[i].toLowerCase().startsWith("@mediafile")) {
		// Skips "@mediafile:" (11 characters) including the colon.
		String str = trimmedLines[i].substring(11);
		String[] ps = str.split(",");
		for (int k = 0; k < ps.length; k++) {
		  String line = ps[k].trim();
		  AnnexMediaDescriptor md = new AnnexMediaDescriptor();
		  md.fileName = line;
		  md.mimeType = MimeType.getMimeTypeStringFromExtension(md.fileName);
		  transcription.getMediaDescriptors().add(md);
		}


	  }

	}

	transcription.setInfo(info);

	// if a %snd field exists then assume that the recording identified in this field goes with this chat file
	// if also media descriptors have been listed then put this at the first position in the media descriptor list

	boolean sndTagExists = false;
	String sndFileName = null;

	for (int i = 0; i < lines.length; i++) {
   if (trimmedLines[i].startsWith("%snd")) {
	 sndTagExists = true;
	 // The file name is the second whitespace token with quotes removed; a %snd line needs at
	 // least two tokens.
	 sndFileName = trimmedLines[i].split("\\s")[1].replaceAll("\"", "");
	 break;
   }
	}

	if (sndTagExists) {
	  int sndPos = -1;
	  ArrayList descriptors = transcription.getMediaDescriptors();
	  for (int i = 0; i < descriptors.size(); i++) {
		AnnexMediaDescriptor descriptor = (AnnexMediaDescriptor)descriptors.get(i);
		if (descriptor.fileName.toLowerCase().equals(sndFileName.toLowerCase())) {
		  sndPos = i;
		  break;
		}
	  }

	  AnnexMediaDescriptor md = new AnnexMediaDescriptor();
	  md.fileName = sndFileName;
	  md.mimeType = MimeType.getMimeTypeStringFromExtension(md.fileName);
	  // The %snd recording goes first; a matching header entry shifts one place, to sndPos + 1,
	  // and is removed there.
	  transcription.getMediaDescriptors().add(0, md);

	  if (sndPos >= 0) {
		transcription.getMediaDescriptors().remove(sndPos + 1);
	  }
	}

	String timeSuffix = "-aligned";
	long lastEndTime = 0;

	HashMap tiers = new HashMap();
	ArrayList blocks = new ArrayList();

	// scan lines and group interesting tiers to blocks with common alignment
	int i = 0;
	try {
	  for (i = 0; i < lines.length; i++) {
		  if (trimmedLines[i].startsWith("*")) {
			int beginBlockLine = i;
			int endBlockLine = i;
			if (sndTagExists) {
			  // scan for %snd line
			  while (endBlockLine < lines.length) {
				if (trimmedLines[endBlockLine].indexOf("%snd") == 0) {
				  break;
				}
				endBlockLine++;
			  }

			  // No %snd line remains: switch to grouping by '%' lines and, through i-- and the
			  // loop's i++, process this same line again.
			  if (endBlockLine == lines.length) {
				sndTagExists = false;
				i--;
				continue;
			  }
			  else {
				// move the %snd line behind the following lines up to the next main tier
				while (endBlockLine + 1 < lines.length) {
				  if (lines[endBlockLine + 1].indexOf("*") == 0) {
					break;
				  }
				  endBlockLine++;
				  String str = trimmedLines[endBlockLine - 1];
				  trimmedLines[endBlockLine - 1] = trimmedLines[endBlockLine];
				  trimmedLines[endBlockLine] = str;
				  str = lines[endBlockLine - 1];
				  lines[endBlockLine - 1] = lines[endBlockLine];
				  lines[endBlockLine] = str;
				}
			  }
			}
			else {
			  // scan for % lines
			  while (endBlockLine + 1 < lines.length &&
					 lines[endBlockLine + 1].indexOf("%") == 0) {
				endBlockLine++;
			  }
			}

			int count = endBlockLine - beginBlockLine + 1;

			ChatBlock block = new ChatBlock();
			block.tierNames = new String[count];
			block.annotationValues = new String[count];
			block.beginTime = lastEndTime;
			// A default one-second block right after the previous one, e.g. 0–1000, then
			// 1000–2000; a %snd line overrides both times.
			block.endTime = lastEndTime + 1000;
			String mainTierName = "";
			String[] ts = new String[4];
			for (int k = 0; k < count; k++) {
			  String line = trimmedLines[beginBlockLine + k];

			  if (line.startsWith("@")) {
				// ignore
				block.tierNames[k] = null;
				block.annotationValues[k] = null;
			  }
			  else if (line.startsWith("%snd")) {
				block.tierNames[k] = null;

				StringTokenizer tokenz = new StringTokenizer(trimmedLines[beginBlockLine + k]);
				int pos = 0;
				while (pos < ts.length && tokenz.hasMoreTokens()) {
				  ts[pos++] = tokenz.nextToken();
				}

				try {
				  // Tokens 2 and 3 of the %snd line are begin and end, parsed as floats and
				  // truncated.
				  block.beginTime = (long) Float.parseFloat(ts[2]);
				  block.endTime = (long) Float.parseFloat(ts[3]);
				}
				catch (Exception e) {
				  AnnexUtil.log("AnnexParser", 1, "chat parser number format error");
				  AnnexUtil.log("AnnexParser", 1, "line: " +
								(beginBlockLine + k));
				  AnnexUtil.log("AnnexParser", 1, lines[beginBlockLine + k]);
				  for (int u = 0; u < ts.length; u++) {
					AnnexUtil.log("AnnexParser", 1, u + "  |" + ts[u] + "|");
				  }
				  throw e;
				}
			  }
			  else if (line.startsWith("*")) {
				int l = trimmedLines[beginBlockLine + k].indexOf(':');
				// A main tier line needs a colon after at least one character.
				if (l < 1) {
				  throw new Exception(
					  "chat parse error, missing colon in main tier line: " +
					  line);
				}

				ts[0] = line.substring(0, l);
				ts[1] = line.substring(l + 1).trim();
				mainTierName = ts[0];

				block.tierNames[k] = mainTierName;
				block.annotationValues[k] = ts[1];

				if (!tiers.containsKey(mainTierName)) {
				  AnnexTier mt = new AnnexTier();
				  mt.name = mainTierName + timeSuffix;
				  mt.hasVirtualTime = true;

				  mt.annotations = new ArrayList();
				  transcription.getTiers().add(mt);
				  tiers.put(mt.name, mt);

				  mt = new AnnexTier();
				  mt.name = mainTierName;
				  mt.annotations = new ArrayList();
				  mt.participant =
					  (String) participants.get(mt.name);
				  mt.parentTier = (AnnexTier) tiers.get(mainTierName +
					  timeSuffix);
				  transcription.getTiers().add(mt);
				  tiers.put(mt.name, mt);
				}
			  }
			  else if (line.startsWith("%")) {
				// A dependent line without a colon makes substring throw; the catch below logs the
				// line index and rethrows.
				int l = trimmedLines[beginBlockLine + k].indexOf(':');

				ts[0] = line.substring(0, l);
				ts[1] = line.substring(l + 1).trim();

				// Dependent tiers are named after the main tier plus '-', e.g. "*CHI-%mor"; the
				// '-' later separates them from main tiers.
				block.tierNames[k] = mainTierName + "-" + ts[0];
				block.annotationValues[k] = ts[1];

				if (!tiers.containsKey(block.tierNames[k])) {
				  AnnexTier mt = new AnnexTier();
				  mt.name = block.tierNames[k];
				  mt.annotations = new ArrayList();
				  mt.parentTier = (AnnexTier) tiers.get(mainTierName);

				  transcription.getTiers().add(mt);
				  tiers.put(mt.name, mt);
				}
			  }
			  else {
				// continuation line, append to the previous line
				block.tierNames[k] = block.tierNames[k - 1];
				block.annotationValues[k] = block.annotationValues[k - 1] +
					" " + line.trim();

				block.tierNames[k - 1] = null;
				block.annotationValues[k - 1] = null;
			  }

			} // tier lines

			// add block
			blocks.add(block);
			lastEndTime = block.endTime;
			// Resume after the block; the loop's i++ moves to the next line.
			i = endBlockLine;
		  } // if * ( -> next block)

	  } // next i

	}
	catch (Exception ex) {
	  AnnexUtil.log("AnnexParser", 1,
					"problem is near line " +
					i + " in the chat file");
	  throw ex;
	}

	// scan blocks for time alignment
	HashMap refannos = new HashMap();
	AnnexAnnotation ta = null;
	for (int k = 0; k < blocks.size(); k++) {
	  ChatBlock cb = (ChatBlock) blocks.get(k);
	  refannos.clear();
	  AnnexAnnotation annos = null;
	  AnnexAnnotation organnos = null;

	  for (int c = 0; c < cb.tierNames.length; c++) {
		if (cb.tierNames[c] != null) {

		  // check if tier already has time alignment
		  if (!refannos.containsKey(cb.tierNames[c])) {
			String tn = cb.tierNames[c];

			// Only main tiers (no '-') start an annotation group; dependent lines are attached
			// below.
			if (tn.indexOf('-') < 0) {
			  String ttn = cb.tierNames[c] + timeSuffix;

			  ta = new AnnexAnnotation();
			  ta.value = "";
			  ta.refAnnotation = null;
			  ta.isTimeAligned = true;
			  ta.beginTime = cb.beginTime;
			  ta.endTime = cb.endTime;
			  ( (AnnexTier) tiers.get(ttn)).annotations.add(ta);

			  // number annotations
			  int cc = 0;
			  for (int cz = c; cz < cb.tierNames.length; cz++) {
				if (cb.tierNames[cz] != null && cb.tierNames[cz].equals(tn)) {
				  cc++;
				}
			  }

			  // The block span is split evenly over this tier's lines, e.g. 0–1000 with 3 lines
			  // gives 333 each, starting at 0, 333 and 666.
			  long dur = (ta.endTime - ta.beginTime) / cc;
			  long start = ta.beginTime;

			  for (int cz = c; cz < cb.tierNames.length; cz++) {
				if (cb.tierNames[cz] != null && cb.tierNames[cz].equals(tn)) {
				  annos = new AnnexAnnotation();
				  annos.value = cb.annotationValues[cz];
				  annos.refAnnotation = ta;
				  annos.isTimeAligned = false;
				  annos.beginTime = start;
				  annos.endTime = annos.beginTime + dur;

				  tn = cb.tierNames[cz];
				  ( (AnnexTier) tiers.get(tn)).annotations.add(annos);

				  // check if there are additional lines for this organizer tier
				  int zz = cz + 1;
				  // Dependent lines directly after a main line become its children with the same
				  // times.
				  while (zz < cb.tierNames.length && cb.tierNames[zz] != null &&
						 cb.tierNames[zz].startsWith(tn) &&
						 cb.tierNames[zz].indexOf('%') > 0) {
					organnos = new AnnexAnnotation();
					organnos.value = cb.annotationValues[zz];
					organnos.refAnnotation = annos;
					organnos.isTimeAligned = false;

					organnos.beginTime = annos.beginTime;
					organnos.endTime = annos.endTime;

					( (AnnexTier) tiers.get(cb.tierNames[zz])).annotations.
						add(organnos);

					zz++;
				  }

				  start += dur;
				}
			  } // next cz

			  // let the last annotation end with the time aligned annotation
			  if (annos != null && ta != null) {
				// Integer division leaves a remainder; the last annotation (333 in the example) is
				// stretched to end at 1000.
				annos.endTime = ta.endTime;

				if (organnos != null) {
				  organnos.endTime = annos.endTime;
				}
			  }
			  // Marks the tier as handled in this block so its later lines are not grouped again.
			  refannos.put(cb.tierNames[c], annos);
			} // condition tn.indexOf('-')<0
		  } // if annotated tier

		} // if cb.tierName != null
	  } // next c

	} // next


	// check all time aligned tiers for overlaps and
	// correct by shortening the annotation...

	ArrayList at = transcription.getTiers();
	for (int aa = 0; aa < at.size(); aa++) {
	  AnnexTier t = (AnnexTier) at.get(aa);

	  if (t.name.indexOf(timeSuffix) >= 0) {
		AnnexAnnotation last = null;
		for (int bb = 0; bb < t.annotations.size(); bb++) {
		  AnnexAnnotation an = (AnnexAnnotation) t.annotations.get(bb);

		  if (last != null && last.endTime > an.beginTime) {

			// check if it is a long silence spread over two blocks
			for (int cc = 0; cc < blocks.size(); cc++) {
			  ChatBlock cb = (ChatBlock) blocks.get(cc);
			  // Only the block matching the later annotation decides: if this tier opens that
			  // block the earlier annotation is shortened, otherwise the later one starts later.
			  if (an.beginTime == cb.beginTime && an.endTime == cb.endTime) {
				if ( (cb.tierNames[0] + timeSuffix).equals(t.name)) {
				  last.endTime = an.beginTime;
				  // Child annotations must be respread over the changed span.
				  updateReferencesTo(last, transcription);
				}
				else {
				  an.beginTime = last.endTime;
				  updateReferencesTo(an, transcription);
				}
			  }
			}

		  }

		  last = an;
		}
	  }
	} // next aa

	// check specials (insert into special tier) and cleanup (remove from current tier)
	String[] cntls = new String[] {
		"%act", "%sit", "%com"
	};
	at = transcription.getTiers();
	for (int k = 0; k < cntls.length; k++) {
	  ArrayList tis = new ArrayList();

	  for (int i1 = 0; i1 < at.size(); i1++) {
		AnnexTier t = (AnnexTier) at.get(i1);
		String tn = t.name.toLowerCase();

		// Matches names such as "*CHI-%com" from every speaker, so all of them merge into one
		// "%com" tier pair.
		if (tn.indexOf(cntls[k]) >= 0) {
		  tis.add(t);
		}
	  }

	  if (tis.size() > 0) {
		// step 1 -> create two new tiers
		AnnexTier mt = new AnnexTier();
		mt.name = cntls[k] + timeSuffix;
		mt.hasVirtualTime = true;
		mt.annotations = new ArrayList();
		at.add(mt);

		AnnexTier rt = new AnnexTier();
		rt.name = cntls[k];
		rt.annotations = new ArrayList();
		rt.parentTier = mt;
		at.add(rt);

		// step 2 -> copy annos to the new tiers and remove the old tiers
		TreeSet anns = new TreeSet(new AnnotationTimeComparator());
		for (int g = 0; g < tis.size(); g++) {
		  AnnexTier t = (AnnexTier) tis.get(g);
		  anns.addAll(t.annotations);
		  at.remove(t);
		}

		Iterator it = anns.iterator();
		AnnexAnnotation last = null;
		while (it.hasNext()) {
		  AnnexAnnotation an = (AnnexAnnotation) it.next();

		  // check overlap
		  if (last != null) {
			if (last.endTime > an.beginTime) {
			  // Overlaps are removed by delaying the later annotation's begin.
			  an.beginTime = last.endTime;
			}
		  }

		  last = an;

		  // new organization
		  AnnexAnnotation ta2 = new AnnexAnnotation();
		  ta2.beginTime = an.beginTime;
		  ta2.endTime = an.endTime;
		  ta2.isTimeAligned = true;
		  ta2.value = "";
		  an.refAnnotation = ta2;

		  ( (AnnexTier) at.get(at.size() - 2)).annotations.add(ta2);
		  ( (AnnexTier) at.get(at.size() - 1)).annotations.add(an);
		}

	  } // if tis.size() >0
	} // next k

	// Each loop removes at most one tier containing the pause name; two runs cover the pause tier
	// and its aligned tier.
	for (int g = 0; g < at.size(); g++) {
	  AnnexTier t = (AnnexTier) at.get(g);
	  if (t.name.toLowerCase().indexOf(pauseTierName) >= 0) {
		at.remove(t);
		break;
	  }
	}

	for (int g = 0; g < at.size(); g++) {
	  AnnexTier t = (AnnexTier) at.get(g);
	  if (t.name.toLowerCase().indexOf(pauseTierName) >= 0) {
		at.remove(t);
		break;
	  }
	}

	// derive the tier type from the last '%' in the tier name
	for (int g = 0; g < at.size(); g++) {
	  AnnexTier t = (AnnexTier) at.get(g);
	  // The type is the tail from the last '%', e.g. "*CHI-%mor" gives "%mor".
	  int z = t.name.lastIndexOf("%");
	  if (z >= 0) {
		t.type = t.name.substring(z);
	  }
	}

  }

  /**
   * Respreads all annotations that reference anno evenly over its span, tier by tier, then
   * recurses into their own referrers.
   */
  static private void updateReferencesTo(AnnexAnnotation anno,
										 AnnexTranscription transcription) {


	// per tier, collect all annotations that reference the given anno,
	// spread its time span over them and then update their own referrers


	ArrayList tfs = new ArrayList();
	ArrayList tiers = transcription.getTiers();
	for (int i = 0; i < tiers.size(); i++) {
	  AnnexTier t = (AnnexTier) tiers.get(i);

	  tfs.clear();
	  for (int c = 0; c < t.annotations.size(); c++) {
		AnnexAnnotation a = (AnnexAnnotation) t.annotations.get(c);
		// Identity comparison: only annotations holding this very object count.
		if (a.refAnnotation == anno) {
		  tfs.add(a);
		}
	  }
	  if (tfs.size()>0){
		AnnexAnnotation last = null;

		// E.g. span 1000–1999 over 2 referrers gives 499 each: 1000–1499 and 1499–1998, with the
		// last then set to end at 1999.
		long dur = (anno.endTime - anno.beginTime) / tfs.size();

		for (int g = 0; g < tfs.size(); g++) {
		  last = (AnnexAnnotation) tfs.get(g);
		  last.beginTime = anno.beginTime + g * dur;
		  last.endTime = last.beginTime + dur;
		}

		last.endTime = anno.endTime;

		// check ref'ers to these annos
		for (int g = 0; g < tfs.size(); g++) {
		  updateReferencesTo( (AnnexAnnotation) tfs.get(g), transcription);
		}
	  }
	}

  }

  static private class ChatBlock {
	public String[] tierNames;
	public String[] annotationValues;
	public long beginTime;
	public long endTime;
  }

  static private class AnnotationTimeComparator implements Comparator {

	public int compare(Object a, Object b) {

	  AnnexAnnotation anno1 = (AnnexAnnotation)a;
	  AnnexAnnotation anno2 = (AnnexAnnotation)b;

	  // Compares by begin time only; end time and value play no part.
	  if ( (anno1.beginTime - anno2.beginTime) < 0) {
		return -1;
	  }

	  else if ( (anno1.beginTime - anno2.beginTime) > 0) {
		return 1;
	  }

	  return 0;
	}

	public boolean equals(Object a) {
	  return false;
	}
  }

}
