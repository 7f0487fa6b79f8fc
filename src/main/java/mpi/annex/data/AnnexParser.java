package mpi.annex.data;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import mpi.util.MimeType;
import mpi.util.OurURL;

import org.xml.sax.InputSource;

/**
 * This class is a Factory for parsing transcriptions. The main method
 * is <code>parse</code> which determines which parser to use, 
 * instantiates it and lets it parse the file provided.
 * 
 * @see mpi.annex.data.AnnexEAFHandler
 * @see mpi.annex.data.AnnexChatParser
 * @see mpi.util.OurURL
 */
public class AnnexParser {
	/**
	 * Constants for transcription types.
	 */
	public static final int UNKNOWN_TYPE = -1;
	/**
	 * Type codes accepted by both parse overloads; any other value makes parse return false.
	 */
	public static final int EAF_TYPE = 0;
	public static final int CHAT_TYPE = 1;
	public static final int SHOEBOX_TYPE = 2;
	public static final int TEXT_PLAIN_TYPE = 3;
	public static final int TEXT_HTML_TYPE = 4;
	public static final int TEXT_XML_TYPE = 5;
	
	/** For parsing shoebox files. */
	public static File typFile; 
		
	/**
	 * Sets the typ file used for parsing shoebox files.
	 * 
	 * @param typFile the typ file
	 */
	public static void setTypFile(File typFile)
	{
		// Static, so it applies to all later shoebox parses. Null selects the ShoeboxParser
		// constructor without a typ file.
		AnnexParser.typFile = typFile;
	}
	
	/**
	 * Instantiates the appropriate parser and parses the transcription file.
	 * 
	 * @param f the transcription file
	 * @param transcriptionType the file type, for instance <code>EAF_TYPE</code>
	 * @param transcription the parsed data is stored in this transcription object
	 * 
	 * @return true if parse successful
	 */
	public static boolean parse(File f, int transcriptionType, AnnexTranscription transcription) {
		
		boolean ok = true;
		try {
			switch (transcriptionType) {
				case EAF_TYPE :
					parseEAF(f, transcription);
					break;
				case CHAT_TYPE :
					parseChat(f, transcription);
					break;
				case SHOEBOX_TYPE :
					ok = true;
					parseShoebox(f, transcription);
					break;
				case TEXT_PLAIN_TYPE :
					parseText(f, transcription);
					break;
				case TEXT_HTML_TYPE :
					parseHTML(f, transcription);
					break;
				case TEXT_XML_TYPE :
					parseText(f, transcription);
					break;
				default :
					ok = false;
					break;
			}
		}
		catch (Exception e) {
			// Any exception, including a malformed file, is printed to stdout and turned into
			// false.
			ok = false;
			System.out.println("\nProblem in: " + f.getAbsolutePath());
			System.out.println(e.toString());
		}
		return ok;
	}
	
	/**
	 * Call the right method to parse a <code>EAF_TYPE</code> transcription
	 * 
	 * @param f the transcription file
	 * @param transcription the transcription object to store the parsed data in
	 * @throws Exception
	 */
	private static void parseEAF(File f, AnnexTranscription transcription) 
		throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		spf.setNamespaceAware(false);
		// don't resolve external entities or DTDs
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = spf.newSAXParser();
		AnnexEAFHandler handler = new AnnexEAFHandler(transcription);
		parser.parse(f, handler);
		
		//make sure there is a media descriptor!
		//with mainmedia aka .mpg & audiomedia .wav version
		if (transcription.getMediaDescriptors().size() == 0) {
			String fName = f.getName();
			// Drops the last three characters, assuming a three-letter extension: "session.eaf"
			// gives "session.mpg" and "session.wav".
			String strippedName = fName.substring(0, fName.length()-3);
			
			AnnexMediaDescriptor md = new AnnexMediaDescriptor();
			md.fileName = strippedName + "mpg";
			md.mimeType = MimeType.getMimeTypeStringFromExtension(md.fileName) ;
			transcription.getMediaDescriptors().add(md);
			
			AnnexMediaDescriptor md_wav = new AnnexMediaDescriptor();
			md_wav.fileName = strippedName + "wav";			
			md_wav.mimeType =	MimeType.getMimeTypeStringFromExtension(md_wav.fileName) ;
			md_wav.extractedFrom = strippedName + "mpg";
			transcription.getMediaDescriptors().add(md_wav);
		}
	}
	
	/**
	 * Call the right method to parse a <code>CHAT_TYPE</code> transcription
	 * 
	 * @param f the transcription file
	 * @param transcription the transcription object to store the parsed data in
	 * @throws Exception
	 */
	public static void parseChat(File f, AnnexTranscription transcription) 
		throws Exception {
		AnnexChatParser.parse(f, transcription);
	}
	
	public static void parseShoebox(File f, AnnexTranscription transcription)
		throws Exception {
		if(typFile == null){
			ShoeboxParser parser = new ShoeboxParser(f);
			parser.parse(transcription);
		}else{
			ShoeboxParser parser = new ShoeboxParser(f, typFile);
			parser.parse(transcription);
		}
	}
	
	/**
	 * Call the right method to parse a <code>TEXT_PLAIN_TYPE</code> transcription
	 * 
	 * @param f the transcription file
	 * @param transcription the transcription object to store the parsed data in
	 * @throws Exception
	 */
	public static void parseText(File f, AnnexTranscription transcription) 
		throws Exception {
		String[] loadData = DataUtil.readLines(f, null);
		parseTextLines(loadData, transcription);
	}
	
	/**
	 * Call the right method to parse a <code>TEXT_HTML_TYPE</code> transcription
	 * 
	 * @param f the transcription file
	 * @param transcription the transcription object to store the parsed data in
	 * @throws Exception
	 */
	public static void parseHTML(File f, AnnexTranscription transcription) 
		throws Exception {
		String[] loadData = DataUtil.readLines(f, null);
		loadData = filterHTML(loadData);
		parseTextLines(loadData, transcription);
	}
	
	/**
	 * Filters the HTML part that must be parsed from all other data such as formatting 
	 * tags, headers etc. Filtering is simple: processing only starts after the word body.
	 * This leaves out html headers. When "/body" appears processing stops so 
	 * all the afterwards html tags are ignored.
	 * If anyone want to improve the formatting of the document: process the input lines
	 * in some other way.
	 * 
	 * @param lines 
	 * @return filtered lines
	 */
	public static String[] filterHTML(String[] lines) {
		ArrayList lines2 = new ArrayList();
		boolean process = false;
		int i;
		for (i = 0; i < lines.length; i++) {
			// The closing-tag test comes first, so the "/body" line itself is kept and then ends
			// collection.
			if (lines[i].toLowerCase().indexOf("/body") >= 0) {
				lines2.add(lines[i]);
				break;
			}
			// Any line containing "body" in any letter case starts collection, and that line is
			// included.
			if (lines[i].toLowerCase().indexOf("body") >= 0) {
				process = true;
			}
			if (process) {
				lines2.add(lines[i]);
			}
		}
		
		//now remove all tags
		int j;
		String l;
		StringBuffer lSB;
		String[] output;
		ArrayList lines3 = new ArrayList();
		for (i = 0; i < lines2.size(); i = i+1) {
			l = (String) lines2.get(i);
			lSB = new StringBuffer();
			// Tag state restarts on each line. Characters from '<' through '>' are dropped.
			process = true;
			for (j = 0; j < l.length(); j = j+1) {
				if (l.charAt(j) == '<') {
					process = false;
				}
				if (process) {
					lSB.append(l.charAt(j));
				}
				if (l.charAt(j) == '>') {
					process = true;
				}
			}
			// Lines left empty after tag removal are dropped. Whitespace-only lines are kept;
			// parseTextLines skips them after trimming.
			if (lSB.length() > 0) {
				lines3.add(lSB.toString());
			}
		}
		
		output = new String[lines3.size()];
		for (i = 0; i < lines3.size(); i++) {
			output[i] = (String)lines3.get(i);
		}
		return output;
	}
	
	/**
	 * Parses a text transcription. Will look for all words and adds a
	 * time annotation for each word on the text tier. All the time
	 * annotations are tiled, which means: 1 word after another.
	 * Each annotation lasts one second.
	 * 
	 * @param lines the lines of the text file
	 * @param transcription the object to store the data in
	 * @throws Exception when an unexpected exception occurs
	 */
	public static void parseTextLines(String[] lines, AnnexTranscription transcription) 
		throws Exception {
		AnnexTier tier = new AnnexTier();
		tier.name = "text";
		tier.type = "text";
		// Times are synthetic: each word gets one second, placed back to back.
		tier.hasVirtualTime = true; 
		tier.annotations = new ArrayList();
		
		long beginTime = 0;
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.length() > 0) {
				String[] words = line.split("\\s+"); 
				for (int j = 0; j < words.length; j++)	{
					// Tokens made only of these marks become empty and are skipped.
					words[j] = words[j].replaceAll("\\!|\\.|\\,|\\;|\\?", "");
					words[j] = words[j].replaceAll("!", "");
					if (words[j].length() > 0) {
						AnnexAnnotation annotation = new AnnexAnnotation();
						annotation.value = words[j];
						annotation.isTimeAligned = false;
						// Example: "Hello, world." gives "Hello" 0-1000 and "world" 1000-2000.
						// Times continue across lines.
						annotation.beginTime = beginTime;
						annotation.endTime = annotation.beginTime + 1000;
						tier.annotations.add(annotation);
						beginTime = annotation.endTime;
					}
				}
			}
		}
		
		transcription.getTiers().add(tier);
	}

	/**
	 * Call the right method to parse the transcription from a given url.
	 * 
	 * @param url the url pointing to the transcription file
	 * @param transcriptionType the type of the transcription
	 * @param transcription the transcription object to store the parsed data in
	 * @return boolean true if successful
	 */
	public static boolean parse(OurURL url, int transcriptionType, AnnexTranscription transcription) {
		boolean ok = true;
		InputStream is = null;
		try {
			InputSource inputSource;
			
			is = url.openStream();
			inputSource = new InputSource(is);
			String path = url.toString();
			// The system id is the URL's directory with a trailing slash, so relative references
			// resolve against it. Without any '/', the whole URL string is used.
			int ix = path.lastIndexOf("/");
			if (ix >= 0) {
				path = path.substring(0, ix);
			}
			inputSource.setSystemId(path + "/");
			// SHOEBOX_TYPE has no case here and returns false.
			switch (transcriptionType) {
				case EAF_TYPE :
					parseEAF(inputSource, transcription);
					break;
				case CHAT_TYPE :
					parseChat(url, transcription);
					break;
				case TEXT_PLAIN_TYPE :
					parseText(inputSource, transcription);
					break;
				case TEXT_HTML_TYPE :
					parseHTML(inputSource, transcription);
					break;
				case TEXT_XML_TYPE :
					parseText(inputSource, transcription);
					break;
				default :
					ok = false;
					break;
			}
		}
		catch (Exception e) {
			ok = false;
			e.printStackTrace(); 
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ok;
	}
	
	/**
	 * Call the right method to parse an <code>EAF_TYPE</code> transcription.
	 * 
	 * @param inputSource inputsource for the parser to read
	 * @param transcription the transcription object to store the parsed data in
	 * @throws Exception
	 */
	private static void parseEAF(InputSource inputSource, AnnexTranscription transcription) 
		throws Exception {
		// Unlike the File overload, this adds no default media descriptors when the document names
		// none.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		spf.setNamespaceAware(false);
		// don't resolve external entities or DTDs
		spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		SAXParser parser = spf.newSAXParser();
		AnnexEAFHandler handler = new AnnexEAFHandler(transcription);
		parser.parse(inputSource, handler);
	}

	/**
	 * Parse a <code>CHAT_TYPE</code> transcription.
	 * 
	 * @param url the url pointing to the transcription file
	 * @param transcription the transcription object to store the parsed data in
	 * @throws Exception
	 */
	public static void parseChat(OurURL url, AnnexTranscription transcription) 
		throws Exception {
		AnnexChatParser.parse(url, transcription);
	}
		
	/**
	 * Parse a <code>TEXT_HTML_TYPE</code> transcription.
	 * 
	 * @param inputSource inputSource for the parser to read
	 * @param transcription the transcription object to store the parsed data in
	 * @throws Exception
	 */
	public static void parseHTML(InputSource inputSource, AnnexTranscription transcription) 
		throws Exception {
		String[] loadData = DataUtil.readLines(inputSource, null);
		loadData = filterHTML(loadData);
		parseTextLines(loadData, transcription);
	}
	
	/**
	 * Parse a <code>TEXT_PLAIN_TYPE</code> transcription.
	 * 
	 * @param inputSource inputSource for the parser to read 
	 * @param transcription the transcription object to store the parsed data in
	 * @throws Exception
	 */
	public static void parseText(InputSource inputSource, AnnexTranscription transcription) 
		throws Exception {
		String[] loadData = DataUtil.readLines(inputSource, null);
		parseTextLines(loadData, transcription);
	}
}
