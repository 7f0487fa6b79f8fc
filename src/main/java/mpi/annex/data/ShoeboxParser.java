package mpi.annex.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

// === Parses a Shoebox transcription file and adds tiers and
// === annotations to an AnnexTranscription.


public class ShoeboxParser {

	/**
	 * Record marker tag. It stays "ref" unless guessRefTag, a marker file or a typ file sets it.
	 * The record tier itself is always registered in the tier table under the name "ref".
	 */
	public String REF_TAG = "ref"; 	// marks lines that start new alignment
					//unit(typical: "ref" or "r")

	private ShoeboxTiers tiers;	// tier information (tag, type, encoding, parent)
	private File file;		// the transcription file
	private boolean knownTiers; // whether tier names+types are known a priori



	/**
	 * Initializes a ShoeboxParser: guesses the alignment unit marker.
	 * Tier types are guessed while parsing.
	 */
	public ShoeboxParser(File file) {
		this.file = file;
		tiers = new ShoeboxTiers();
		knownTiers = false;
		// Types are left unknown here. ShoeboxRecord.put decides them line by line while the file
		// is parsed.
		guessRefTag();
	}


	/**
	 * Initializes a ShoeboxParser: reads the tier structure either from
	 *  a .mkr marker file or from a .typ file
	 */
	public ShoeboxParser(File file, File markerFile) {
		knownTiers = true;
		this.file = file;

		// Any file whose name does not end in ".mkr" is read as a .typ file.
		if (markerFile.getName().endsWith(".mkr")){
			readMarkerFile(markerFile);
		}
		else{
			readMetaFiles(markerFile, null);
		}
	}



	/**
	 * Parses a marker file to read the tier structure.
	 *
	 */
	public void readMarkerFile(File markerFile){

		System.out.println("Reading marker file "+markerFile);
		tiers = new ShoeboxTiers();
		// -- open marker file
		try (BufferedReader reader = new BufferedReader(new FileReader(markerFile))) {

			String s = null;
			String marker = null;
			String charset = null;
			String stereotype = null;
			String parent = null;
			while((s = reader.readLine()) != null) { // read one line

				// Values carry over from earlier blocks. An entry is committed only when its
				// "charset:" line is read, so the marker, parent and stereotype lines must come
				// before it.
				if (s.startsWith("marker:")) {
					marker = s.substring("marker:".length(), s.length()).trim();
				} else if (s.startsWith("parent:")) {
					parent = s.substring("parent:".length(), s.length()).trim();
				} else if (s.startsWith("stereotype:")) {
					stereotype = s.substring("stereotype:".length(), s.length()).trim();
				} else if (s.startsWith("charset:")) {
					charset = s.substring("charset:".length(), s.length()).trim();

					// The marker whose parent is the literal "null" becomes the record marker. Its
					// type is stored under "ref", not under the marker's own name.
					if ("null".equals(parent)) {
						REF_TAG = marker;
						tiers.put("ref", TierType.REF);
					} else{
						TierType type = TierType.UNKNOWN;
						if ("Symbolic Subdivision".equals(stereotype)) {
							type = TierType.ALIGNED;
						} else if ("Time".equals(stereotype)) {
							type = TierType.TIME;
						}
						if ("UTF-8".equals(charset)) {
							tiers.put(marker, type, "UTF-8");
						}else{
							tiers.put(marker, type);
						}

						// setParent throws for unknown tags, so the tier must be put first.
						tiers.setParent(marker, parent);
					}
				}
			}

		// -- reading failed: the tiers are guessed as without a marker file

		} catch(IOException e) {
			e.printStackTrace();
			knownTiers = false;
			tiers = new ShoeboxTiers();
			guessRefTag();
		}

		System.out.println("typ file tier structure: "+tiers);
	}


	/**
	 *  Parses meta files to read the tier structure.
	 */
	public void readMetaFiles(File typFile, File mkrFile){
		System.out.println("Reading typ file "+typFile);

		tiers = new ShoeboxTiers();
		// -- open typ file
		try (BufferedReader reader = new BufferedReader(new FileReader(typFile))) {
			String s = null;
			String currentTag = null;
			while((s = reader.readLine()) != null) { // read one line

				if (s.startsWith("\\mkrRecord ")) {
					// 11 is the length of "\mkrRecord " including the trailing space. Likewise 6
					// is the length of "\+mkr " and 13 of "\mkrOverThis ".
					REF_TAG = s.substring(11, s.length()).trim();
					tiers.put("ref", TierType.REF);
				}
				if (s.startsWith("\\+mkr ")) {
					currentTag = s.substring(6, s.length()).trim();
					tiers.put(currentTag, TierType.UNKNOWN);
				} else if (s.startsWith("\\mkrOverThis ")  && (currentTag != null) ) {
					String parentTag = s.substring(13, s.length()).trim();
					tiers.setParent(currentTag, parentTag);
					// Only the first \mkrOverThis after a \+mkr line sets the parent.
					currentTag = null;
				}
			}
		} catch(IOException e) {
			// the tiers are guessed as without a typ file
			e.printStackTrace();
			knownTiers = false;
			tiers = new ShoeboxTiers();
			guessRefTag();
		}

		System.out.println("typ file tier structure: "+tiers);
	}



	/**
	 * Reads the transcription and decides about
	 * the most likely transcription unit ("alignment unit").
	 */
 	private void guessRefTag() {

		// open transcription file
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {

			String s = null;
			int refFrequency = 0; // lines with marker "ref"
			int rFrequency = 0;   // lines with marker "r"
			while((s = reader.readLine()) != null) { // read one line

				// Only markers followed by a space are counted. If there is at least one "\ref "
				// line, "ref" wins over "r".
				if (s.startsWith("\\ref ")) refFrequency++;
				if (s.startsWith("\\r ")) rFrequency++;
			}

			if (refFrequency > 0) REF_TAG = "ref";
			if (refFrequency == 0 && rFrequency > 0) REF_TAG = "r";

		// -- reading failed
		} catch(IOException e) {
			e.printStackTrace();
		}
		System.out.println("Assuming record marker "+REF_TAG);
	}




	/**
	 * Reads the transcription record by record and fills the given transcription.
	 */
	public void parse(AnnexTranscription annex) throws Exception {
		System.out.println("ShoeboxParser.parse: "+file.getPath());

		FlexEncReader reader = null;
		try {
			// open transcription file
			String s = null;

			if(knownTiers){
				reader = new FlexEncReader(new FileInputStream(file),
								tiers.getEncodingHash());
			}else{
				reader = new FlexEncReader(file);
			}
			ShoeboxRecord record = null;
			ShoeboxRecord previousRecord = null;

			boolean began = false;
			int alternateTime = 0;

			while((s = reader.readLine()) != null) { // read one line

				// Blank lines never reach ShoeboxRecord.put.
				if(s.length() == 0) continue;

				if (REF_TAG.equals(ShoeboxRecord.getTierTag(s))) {

					// present info from previous record
					if (previousRecord != null){
						previousRecord.provideAlternativeTime(record, alternateTime++);
						createTranscription(previousRecord, annex);
					}
					previousRecord = record;
					record = new ShoeboxRecord(s, tiers, knownTiers);
					began = true;
				} else {
					// Lines before the first record marker are dropped.
					if(!began)
						continue;
					record.put(s);
				}
			}

			// Flush the two records still pending when the file ends. The last one has no
			// successor.
			if(previousRecord != null){
				previousRecord.provideAlternativeTime(record, alternateTime++);
				createTranscription(previousRecord, annex);
			}

			if(record != null){
				record.provideAlternativeTime(null, alternateTime++);
				createTranscription(record, annex);
			}

		// -- reading failed

		} catch(IOException e) {
			e.printStackTrace();
			// The exception is rethrown after logging, so tier associations are not built.
			throw e;
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		System.out.println("ShoeboxParser.parse: creating associations");
		createTierAssociations(annex);

		System.out.println("ShoeboxParser.parse finished\n");
	}



	/**
	 * A string is split at space chars (' ') into tokens.
	 * Token positions within the string determine time order and generate scaled virtual times.
	 * Consecutive spaces are skipped.
	 */
	public void tokenizeTier(AnnexTier tier, String content, int maxLength, long from, long to) {

		// Each token spans from its start column to the column where the next token starts. The
		// last token ends at maxLength. Example: "ab  cd" with maxLength 8, from 0, to 800 gives
		// ab [0,400] and cd [400,800]. A leading blank yields an empty first token that covers it.
		TreeMap tags = new TreeMap();
		int pos = 0; // current string position
		int count = 0;

		while (content.length() > 0) {

			String blank = null;
			int n = content.indexOf(" ");
			String tag = null;

			// -- no blank char: last token
			if (n == -1) {
				tag = content;
				blank = "";
				n = pos;
				pos = maxLength;
			} else {
				tag = content.substring(0, n);
				blank = content.substring(n);
				n = pos;
				pos = pos + tag.length();
			}
			content = blank;

			// skip consecutive blanks
			while (content.length() > 0) {
				if (content.charAt(0) != ' ')
					break;
				content = content.substring(1);
				pos = pos + 1;
			}

			// -- enter item (pos,tag)
			AnnexAnnotation annotation = new AnnexAnnotation(tag,
				getAlignTime(n, maxLength, from, to),
				getAlignTime( pos,         maxLength, from, to),
				true);
			tier.addAnnotation(annotation);
		}

	}



	/**
	 * A record from the shoebox file is converted to annex format:
	 * tiers are created and filled with annotations.
	 */
	private void createTranscription(ShoeboxRecord record, AnnexTranscription annex) {

		// The iteration covers every tier known so far, not just those in this record. Tags absent
		// from this record have null content and are skipped. TIME tiers match no case and produce
		// no annotations.
		Iterator iter = record.tags().iterator();
		while (iter.hasNext()) {
			String tag = (String) iter.next();
			if(record.getContent(tag) == null){continue;}

			switch(record.getTierType(tag)){
			case ALIGNED:
				tokenizeTier(getOrCreateTier(annex, tag), record.getContent(tag),
					record.getLongestAlignedTier(), record.getStartTime(), record.getEndTime());
				break;

			case UNKNOWN:
			case BLOCK:
			case REF:
				AnnexAnnotation annotation = new AnnexAnnotation(record.getContent(tag),
					record.getStartTime(), record.getEndTime(), true);
				AnnexTier tier = getOrCreateTier(annex, tag);
				tier.addAnnotation(annotation);
				break;
			}

		}
	}





	private void createTierAssociations(AnnexTranscription annex){

		System.out.println("createTierAssociations: ");
		// Time tiers are excluded. Known tiers that never got an annotation only log a warning.
		Iterator iter = tiers.names(false).iterator();
		while (iter.hasNext()) {
			String tag = (String) iter.next();
			System.out.println("Creating tier structure: "+tag+"<"+tiers.getParent(tag));

			AnnexTier tier = null;
			try{
				tier = getTier(annex, tag);
			}
			catch(IllegalArgumentException x){
				System.out.println("Warning (createTierAssociations): tier not found: "+tag);
				continue;
			}

			if( tiers.getParent(tag) == null){
				tier.parentTier = null;
			}
			else{
				// The parent must exist as a tier. Otherwise the IllegalArgumentException from
				// getTier propagates out of parse.
				AnnexTier parentTier = getTier(annex, tiers.getParent(tag));
				tier.parentTier = parentTier;

	 			if(tiers.getType(tag) == TierType.ALIGNED){
					System.out.println("...aligning element wise");
					tier.type = "ALIGNED";
					for(int t = 0; t < tier.annotations.size(); t++){
				 		AnnexAnnotation annotation = (AnnexAnnotation) tier.annotations.get(t);

						// last parent annotation that does not begin after this one
						AnnexAnnotation ref = null;
						// The scan stops at the first parent annotation that begins later, so it
						// relies on parent annotations being in ascending begin-time order. If an
						// annotation begins before every parent, its refAnnotation stays null.
						for(int p = 0; p < parentTier.annotations.size(); p++){
				 			AnnexAnnotation parentElement = (AnnexAnnotation) parentTier.annotations.get(p);
							if( parentElement.beginTime > annotation.beginTime)
								break;
							ref = parentElement;
						}
						if(ref == null)
							System.out.println("Warning: could not find mother for element "+
								tag+"."+((AnnexAnnotation)tier.annotations.get(t)).value+
								" on level "+tiers.getParent(tag));


						annotation.refAnnotation = ref;
					}
				}
			}
  		}

	}



	private AnnexTier getOrCreateTier(AnnexTranscription annex, String tag){
		AnnexTier tier = null;

		try{
			tier = getTier(annex, tag);
		}
		catch(IllegalArgumentException x){
			tier = new AnnexTier(tag);
			annex.getTiers().add(tier);
		}

		return tier;
	}



	/**
	 * Returns the first tier with this exact name and throws instead of returning null.
	 * getOrCreateTier relies on that exception.
	 */
	private AnnexTier getTier(AnnexTranscription annex, String tag) throws IllegalArgumentException{
		AnnexTier tier = null;

		for(int t = 0; t < annex.getTiers().size(); t++){
			AnnexTier that = (AnnexTier) annex.getTiers().get(t);
			if(that.name.equals(tag)){
				tier = that;
				break;
			}
		}
		if (tier == null)
			throw new IllegalArgumentException("tier not found: "+tag);

		return tier;
	}



	private long getAlignTime(int pos, int totalLength, long from, long to) {
		// Relative column scaled into [from, to] and truncated. Example: pos 3, totalLength 12,
		// from 1000, to 2000 gives 1250.
		return (long) ((pos / (double) totalLength) * (to - from)) + from;
	}




	/**
	 *  Testing only.
	 */
	private void printAnnexTranscription(AnnexTranscription m) {
		for(Iterator iter = m.getTiers().iterator(); iter.hasNext();){
			AnnexTier tier = (AnnexTier) iter.next();
			System.out.println("| "+tier.name+
				": "+tier.annotations.size());
		}
	}




	/**
	 * Testing only.
	 */
	public static void main(String[] args) {

		if (args.length == 0 || args.length > 2) {
			System.out.println("ShoeboxParser sbxfile");
			System.out.println("ShoeboxParser sbxfile typfile");
			System.out.println("ShoeboxParser -d directory");
			System.out.println("[typfile is of format .typ or .mkr]");
			return;
		}

		// - directory of files


		if ("-d".equals(args[0])) {
			Vector failure = new Vector();
			File[] dir = new File(args[1]).listFiles();
			for (int i = 0; i < dir.length; i++) {
				try {
 System.out.println("Parsing "+dir[i].getPath());
					new AnnexTranscription("test", AnnexParser.SHOEBOX_TYPE, dir[i]);
				} catch(Exception x) {
					x.printStackTrace();
					failure.add(dir[i].getPath());
				}
			}
			System.out.println("Parsed "+dir.length+" files.");
			System.out.println("Exceptions in: "+failure);

		// - single file

		} else {


			if (args.length == 1) {
				new AnnexTranscription("test", AnnexParser.SHOEBOX_TYPE, new File(args[0]));
			} else if (args.length == 2) {
				new AnnexTranscription("test", new File(args[0]), new File(args[1]));
			}
		}

	}

}
