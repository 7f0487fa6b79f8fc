/*
 * Runs the command-line mains of the older tools with System.out captured, and checks what they
 * print or return on files in the sample corpus, on temporary files and on paths that do not
 * exist. The helper output swaps System.out for a UTF-8 buffer around a Run and restores it
 * afterwards. useLocalCorpus points the shared static settings of AnnexUtil at a local PostgreSQL
 * corpus structure database. The other search tests call both helpers, so every check that needs
 * the corpus database must call useLocalCorpus first.
 */
package mpi.annex.oldsearch;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import mpi.annex.data.ShoeboxParser;
import mpi.annex.data.UTF8Validator;
import mpi.annex.util.AnnexUtil;
import mpi.annex.view.TigerScanner;

import org.junit.Test;

public class CommandLineToolsTest {

	/**
	 * Relative to the working directory, so the tests must run from the project root.
	 */
	static final String CORPUS = "stubs/corpus/session1/";

	/** Points AnnexUtil at the corpus structure database of stubs/setup-db. */
	public static void useLocalCorpus() {
		AnnexUtil.corpusDbURL = "jdbc:postgresql://127.0.0.1:5432/corpusstructure";
		AnnexUtil.corpusDbUser = "webuser";
		AnnexUtil.corpusDbPassword = "webuser";
	}

	/**
	 * Unlike Runnable, it lets a lambda that calls a main throw checked exceptions.
	 */
	interface Run {
		void run() throws Exception;
	}

	static String output(Run r) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush and an explicit charset, so that all printed text reaches the buffer and
		// decodes back with the same encoding.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			r.run();
		} finally {
			// Restored in finally, so a main that throws does not leave later tests writing into
			// this buffer.
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void shoeboxParserMainTakesFileTypFileOrDirectory() throws Exception {
		// A single text argument makes the parser guess the record marker and report it.
		String one = output(() -> ShoeboxParser.main(new String[] {CORPUS + "sb1.txt"}));
		assertTrue(one, one.contains("Assuming record marker ref"));
		assertTrue(one, one.contains("ShoeboxParser.parse finished"));
		// A second argument names a typ file, which the parser reads to build the tier hierarchy.
		String typed = output(() -> ShoeboxParser.main(new String[] {CORPUS + "sb1.txt", CORPUS + "sb1.typ"}));
		assertTrue(typed, typed.contains("Reading typ file"));
		assertTrue(typed, typed.contains("Creating tier structure: ge<mb"));
		// Two copies of one file in a fresh directory, so that -d must count exactly two parsed
		// files with an empty exception list.
		File dir = Files.createTempDirectory("sbx").toFile();
		Files.copy(new File(CORPUS + "sb1.txt").toPath(), new File(dir, "a.txt").toPath());
		Files.copy(new File(CORPUS + "sb1.txt").toPath(), new File(dir, "b.txt").toPath());
		String all = output(() -> ShoeboxParser.main(new String[] {"-d", dir.getPath()}));
		assertTrue(all, all.contains("Parsed 2 files."));
		assertTrue(all, all.contains("Exceptions in: []"));
	}

	@Test
	public void utf8ValidatorTellsValidFromBrokenFiles() throws Exception {
		assertTrue(UTF8Validator.validateFile(CORPUS + "s1.eaf"));
		File broken = File.createTempFile("latin", ".txt");
		FileOutputStream out = new FileOutputStream(broken);
		// In ISO-8859-1 the umlaut is the single byte 0xFC, which is not valid UTF-8.
		out.write("gr\u00fcn".getBytes("ISO-8859-1"));
		out.close();
		assertFalse(UTF8Validator.validateFile(broken.getPath()));
		assertFalse(UTF8Validator.validateFile("/no/such.txt"));
		// 0xc3 opens a two-byte sequence, but 'b' is not a continuation byte, so the test expects
		// -1.
		byte[] cut = {'a', (byte) 0xc3, 'b'};
		assertEquals(-1, UTF8Validator.validateUTF8(cut, 3, false));
		byte[] ok = "a\u00e9".getBytes("UTF-8");
		assertEquals(1, UTF8Validator.validateUTF8(ok, ok.length, false));
		// the main opens a file of its own that is not here: it reports that and returns
		UTF8Validator.main(new String[0]);
	}

	@Test
	public void tigerScannerListsSentenceIds() throws Exception {
		// Sentence ids come back in file order.
		assertEquals(Arrays.asList("s1.1", "s1.2"), new TigerScanner().scan(CORPUS + "s1.tig"));
		// A missing file yields an empty list rather than an exception.
		assertTrue(new TigerScanner().scan("/no/such.tig").isEmpty());
	}

	@Test
	public void corpusCheckerChecksGivenFiles() throws Exception {
		// The empty temporary file is expected to fail validation.
		File broken = File.createTempFile("broken", ".eaf");
		// The first argument names the file type, and the rest are checked one by one: one valid
		// file, one empty file and one missing file.
		String out = output(() -> CorpusChecker.main(new String[] {"eaf", CORPUS + "s1.eaf",
				broken.getPath(), "/no/such.eaf"}));
		assertTrue(out, out.contains("Valid eaf file:\n" + CORPUS + "s1.eaf"));
		assertTrue(out, out.contains("NOT Valid eaf file:\n" + broken.getPath()));
		assertTrue(out, out.contains("non existing file: /no/such.eaf"));
	}

	@Test
	public void corpusCheckerWithoutArgumentsChecksTheCorpus() throws Exception {
		// With no arguments, the checker walks the whole corpus, which it finds through the corpus
		// database.
		useLocalCorpus();
		String out = output(() -> CorpusChecker.main(new String[0]));
		assertTrue(out, out.contains("Number of EAF files = 2"));
		assertTrue(out, out.contains("CHAT OK: "));
		assertTrue(out, out.contains("TEXT HTML OK: "));
		assertFalse(out, out.contains(" NP: "));
	}
}
