package mpi.annex.oldsearch;

import java.io.File;
import java.util.ArrayList;

import mpi.annex.data.AnnexParser;
import mpi.annex.data.AnnexTranscription;
import mpi.annex.util.AnnexUtil;
import mpi.corpusstructure.CorpusStructureDB;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Goes through the entire CorpusStructureDB and calls the isValid method on all
 * AnnexTranscription for all CHAT, EAF, PLAIN TEXT, XML TEXT, HTML TEXT files.
 * 
 * The root logger gets the level ALL and a ConsoleAppender with PatternLayout
 * is added. This is done in the static block below.
 * 
 */
public class CorpusChecker {
	
	static {
		
		// adding a consoleAppender for the root logger
		Logger.getRootLogger().addAppender(new ConsoleAppender(
				new PatternLayout()));

		// set the root logger level on ALL
		Logger.getRootLogger().setLevel(Level.ALL);
	}

	/**
	 * Walks through the filePaths and attempts to parse them.
	 * 
	 * @param filePaths
	 * @param type
	 * @param db
	 *            a reference to the class's CorpusStructureDB object
	 */
	private static void parse(String[] filePaths, int type,
			CorpusStructureDB db, String typeString) {
		ArrayList parsableFiles = new ArrayList();
		ArrayList nonParsableFiles = new ArrayList();
		ArrayList nonExistingFiles = new ArrayList();
		ArrayList existingFiles = new ArrayList();

		String filePath;
		File file;
		for (int i = 0; i < filePaths.length; i++) {

			filePath = AnnexUtil.getFilePathFor(filePaths[i]);
			// check if the file exists on disk
			file = new File(filePath);

			if (file.exists()) {
				// add to list with existing Files
				existingFiles.add(filePath);

				// the file exists, check if it can be parsed
				AnnexTranscription fileHandler = new AnnexTranscription(
						filePath, type, file);

				if (fileHandler.isValid()) {
					// add the file to the list of parsable files
					parsableFiles.add(filePath);
				} else {
					// the file could not be parsed
					nonParsableFiles.add(filePath);
				}
			} else {
				// add the file to list with non existing files
				nonExistingFiles.add(filePath);
			}
		}

		// print the results
		System.out.println();
		System.out.println("Non existing files: ");
		for (int i = 0; i < nonExistingFiles.size(); i++) {
			System.out.println(typeString + " NE: " + nonExistingFiles.get(i));
		}

		System.out.println();
		System.out.println("Non parsable files: ");
		for (int i = 0; i < nonParsableFiles.size(); i++) {
			System.out.println(typeString + " NP: " + nonParsableFiles.get(i));
		}

		System.out.println();
		System.out.println("Parsable files: ");
		for (int i = 0; i < parsableFiles.size(); i++) {
			System.out.println(typeString + " OK: " + parsableFiles.get(i));
		}

		System.out.println();
		System.out.println(typeString + " summary");
		System.out.println("Total checked files : " + filePaths.length);
		System.out.println("non existing files  : " + nonExistingFiles.size());
		System.out.println("existing files      : " + existingFiles.size());
		System.out.println("not parsable files  : " + nonParsableFiles.size());
		System.out.println("parsable files      : " + parsableFiles.size());

		System.out.println();
		System.out.println();
		System.out.println();
	}

	/**
	 * @param args
	 *            direct use of this class
	 */
	public static void main(String[] args) {
		if (args.length >= 2) {
			// if more than 1 argument is supplied
			// first is the type: chat, eaf, text, the rest should be the path
			// to the files
			String typeString = args[0];
			int type = AnnexParser.UNKNOWN_TYPE;

			// what kind of files will be checked
			// the types are defined in AnnexParser
			if (typeString.toLowerCase().equals("chat")) {
				type = AnnexParser.CHAT_TYPE;
			} else if (typeString.toLowerCase().equals("eaf")) {
				type = AnnexParser.EAF_TYPE;
			} else if (typeString.toLowerCase().equals("textplain")) {
				type = AnnexParser.TEXT_PLAIN_TYPE;
			} else if (typeString.toLowerCase().equals("texthtml")) {
				type = AnnexParser.TEXT_HTML_TYPE;
			} else if (typeString.toLowerCase().equals("textxml")) {
				type = AnnexParser.TEXT_XML_TYPE;
			}

			if (type == AnnexParser.UNKNOWN_TYPE) {
				System.out.println("Unknown type: " + typeString);
				System.out
						.println("Please choose one from: chat eaf textplain textxml texthtml");
				System.exit(0);
			}

			ArrayList filePaths = new ArrayList();

			for (int i = 1; i < args.length; i++) {
				filePaths.add(args[i]);
			}

			String filePath;

			for (int i = 0; i < filePaths.size(); i++) {
				filePath = (String) filePaths.get(i);

				// check whether this a valid path on this server
				File file = new File(filePath);
				if (file.exists()) {

					// avoid wrong type specification
					AnnexTranscription fileHandler = new AnnexTranscription(
							filePath, type, file);

					if (fileHandler.isValid()) {
						// log detailed information
						System.out.println("Valid " + typeString + " file:\n"
								+ filePath + "\n");
					} else {
						System.out.println("ERROR!\nNOT Valid " + typeString
								+ " file:\n" + filePath + "\n");
					}

				} else {
					System.out.println("non existing file: " + filePath);
				}
			}
		} else if (args.length == 2) {
			// 1 file is supplied
			// first is the type: chat, eaf, text, the rest should be the path
			// to the files
			String typeString = args[0];
			String filePath = args[1];
			int type = AnnexParser.UNKNOWN_TYPE;

			// what kind of files will be checked
			// the types are defined in AnnexParser
			if (typeString.toLowerCase().equals("chat")) {
				type = AnnexParser.CHAT_TYPE;
			} else if (typeString.toLowerCase().equals("eaf")) {
				type = AnnexParser.EAF_TYPE;
			} else if (typeString.toLowerCase().equals("textplain")) {
				type = AnnexParser.TEXT_PLAIN_TYPE;
			} else if (typeString.toLowerCase().equals("texthtml")) {
				type = AnnexParser.TEXT_HTML_TYPE;
			} else if (typeString.toLowerCase().equals("textxml")) {
				type = AnnexParser.TEXT_XML_TYPE;
			}

			if (type == AnnexParser.UNKNOWN_TYPE) {
				System.out.println("Unknown type: " + typeString);
				System.out
						.println("Please choose one from: chat eaf textplain textxml texthtml");
				System.exit(0);
			}

			// check whether this a valid path on this server
			File file = new File(filePath);
			if (file.exists()) {

				// avoid wrong type specification
				AnnexTranscription fileHandler = new AnnexTranscription(
						filePath, type, file);

				if (fileHandler.isValid()) {
					// log detailed information
					System.out.println("Valid " + typeString + " file");
				} else {
					System.out.println("ERROR!\nNOT Valid " + typeString
							+ " file:\n" + filePath);
				}

			} else {
				System.out.println("non existing file: " + filePath);
			}
		} else if (args.length == 0) {
			// if no parameter is supplied use this for a complete check

			// CHAT - parsing of all files
			CorpusStructureDB db = AnnexUtil.getCorpusStructureDB();
			String[] chatFiles = db.getDescendants(db.getRootNodeId(), 8,
					"text/x-chat");
			System.out.println("Number of CHAT files = " + chatFiles.length);
			parse(chatFiles, 1, db, "CHAT");

			// EAF - parsing of all files
			String[] eafFiles = db.getDescendants(db.getRootNodeId(), 8,
					"text/x-eaf+xml");
			System.out.println("Number of EAF files = " + eafFiles.length);
			parse(eafFiles, 0, db, "EAF");

			// PLAIN TEXT - parsing of all files
			String[] textFiles = db.getDescendants(db.getRootNodeId(), 8,
					"text/plain");
			System.out.println("Number of PLAIN TEXT files = "
					+ textFiles.length);
			parse(textFiles, 3, db, "TEXT PLAIN");

			// XML TEXT - parsing of all files
			String[] xmlFiles = db.getDescendants(db.getRootNodeId(), 8,
					"text/xml");
			System.out.println("Number of XML TEXT files = " + xmlFiles.length);
			parse(xmlFiles, 5, db, "TEXT XML");

			// HTML TEXT - parsing of all files
			String[] htmlFiles = db.getDescendants(db.getRootNodeId(), 8,
					"text/html");
			System.out.println("Number of HTML TEXT files = "
					+ htmlFiles.length);
			parse(htmlFiles, 4, db, "TEXT HTML");

		} else {
			System.out.println("\nUsage:\n");
			System.out
					.println("java -jar corpus-check.jar [type] [path+] | grep -v \"###\"\n");
			System.out.println("\t\tvalid type strings: chat eaf text\n");
			System.out
					.println("Or for a check of all chat, eaf and text resources under the corpus root:");
			System.out
					.println("java -jar corpus-check.jar | grep -v \"###\"\n\n");
		}
	}
}
