/*
 * Tests that parsing a transcription file fills AnnexTranscription with the expected tiers,
 * annotation values, times, parent links and media descriptors, for EAF, CHAT, Shoebox and the
 * plain text, HTML and XML formats. Some tests read sample files under CORPUS; others write a
 * small file with write and parse that. The type is passed explicitly, or left to the two-argument
 * constructor, which with a null node id takes it from the file content. The helpers tier, ann and
 * values find a tier by name, pick an annotation and flatten a tier's values for one-line
 * assertions.
 */
package mpi.annex.data;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

public class AnnexTranscriptionTest {

	/**
	 * A relative path, resolved against the working directory of the test run.
	 */
	static final String CORPUS = "stubs/corpus/session1/";

	static AnnexTier tier(AnnexTranscription t, String name) {
		for (Object o : t.getTiers()) {
			if (((AnnexTier) o).name.equals(name)) {
				return (AnnexTier) o;
			}
		}
		// fail throws, so the return after it is only there for the compiler.
		fail("no tier " + name);
		return null;
	}

	static AnnexAnnotation ann(AnnexTier tier, int i) {
		return (AnnexAnnotation) tier.annotations.get(i);
	}

	/**
	 * Each value is followed by '|', so annotations a and b give "a|b|" and a tier without
	 * annotations gives an empty string.
	 */
	static String values(AnnexTier tier) {
		StringBuilder sb = new StringBuilder();
		for (Object o : tier.annotations) {
			sb.append(((AnnexAnnotation) o).value).append('|');
		}
		return sb.toString();
	}

	static File write(String name, byte[] content) throws Exception {
		// Each call makes its own temporary directory, so files of the same name in different
		// tests do not overwrite each other.
		File dir = Files.createTempDirectory("annex").toFile();
		File f = new File(dir, name);
		FileOutputStream out = new FileOutputStream(f);
		out.write(content);
		out.close();
		return f;
	}

	@Test
	public void eafGivesTiersTimesAndMedia() {
		// A null node id makes the type come from the file content, which the EAF_TYPE assertion
		// checks.
		AnnexTranscription t = new AnnexTranscription(null, new File(CORPUS + "s1.eaf"));
		assertTrue(t.isValid());
		assertEquals(AnnexParser.EAF_TYPE, t.getType());
		assertEquals(3, t.getTiers().size());
		AnnexTier anna = tier(t, "Anna");
		assertEquals("the small house|a big house|house and garden|", values(anna));
		assertEquals("Anna", anna.participant);
		// the slot without a time value lies halfway between its neighbours
		assertEquals(400, ann(anna, 1).beginTime);
		assertEquals(700, ann(anna, 1).endTime);
		assertTrue(ann(anna, 1).interpolatedTime);
		AnnexTier words = tier(t, "Anna-words");
		// A dependent tier links to its parent tier object, and each word to the annotation it
		// depends on, checked by identity.
		assertSame(anna, words.parentTier);
		assertSame(ann(anna, 0), ann(words, 0).refAnnotation);
		assertEquals(100, ann(words, 1).beginTime);
		assertEquals(300, ann(words, 2).endTime);
		assertEquals("s1.wav", t.getMasterMedia().fileName);
		assertEquals("audio/x-wav", t.getMasterMedia().mimeType);
		// The master media is s1.wav and no descriptor extracted from it has an audio mime type,
		// so getMasterAudio gives null.
		assertNull(t.getMasterAudio());
		assertFalse(t.hasVirtualTime());
	}

	@Test
	public void eafWithoutMediaGetsMpgAndExtractedWav() throws Exception {
		// The file has no media header, so any descriptors come from the parser itself; slot t2
		// has no TIME_VALUE and is used only as the end of a1.
		File f = write("rec.eaf", ("<ANNOTATION_DOCUMENT><HEADER/><TIME_ORDER>"
				+ "<TIME_SLOT TIME_SLOT_ID=\"t1\" TIME_VALUE=\"10\"/><TIME_SLOT TIME_SLOT_ID=\"t2\"/>"
				+ "<TIME_SLOT TIME_SLOT_ID=\"t3\" TIME_VALUE=\"30\"/><TIME_SLOT TIME_SLOT_ID=\"t4\" TIME_VALUE=\"40\"/>"
				+ "</TIME_ORDER><TIER TIER_ID=\"x\"><ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a1\" "
				+ "TIME_SLOT_REF1=\"t1\" TIME_SLOT_REF2=\"t2\"><ANNOTATION_VALUE>v</ANNOTATION_VALUE>"
				+ "</ALIGNABLE_ANNOTATION></ANNOTATION><ANNOTATION><ALIGNABLE_ANNOTATION ANNOTATION_ID=\"a2\" "
				+ "TIME_SLOT_REF1=\"t3\" TIME_SLOT_REF2=\"t4\"><ANNOTATION_VALUE>w</ANNOTATION_VALUE>"
				+ "</ALIGNABLE_ANNOTATION></ANNOTATION></TIER></ANNOTATION_DOCUMENT>").getBytes("UTF-8"));
		AnnexTranscription t = new AnnexTranscription("id", AnnexParser.EAF_TYPE, f);
		assertTrue(t.isValid());
		// getAllMasterMedia counts only descriptors without extractedFrom, so rec.wav is not
		// counted; getMasterAudio finding it means its extractedFrom is rec.mpg and its mime type
		// contains audio.
		assertEquals(1, t.getAllMasterMedia().size());
		assertEquals("rec.mpg", t.getMasterMedia().fileName);
		assertEquals("rec.wav", t.getMasterAudio().fileName);
		assertEquals("id", t.getNodeId());
		// a slot without a time value, used once, lies halfway between its known neighbours
		assertEquals(20, ann(tier(t, "x"), 0).endTime);
	}

	@Test
	public void brokenOrMistypedFilesAreInvalid() throws Exception {
		// The XML stops inside an open TIER, so the parse is expected to fail and report it
		// through isValid rather than by throwing.
		File f = write("broken.eaf", "<ANNOTATION_DOCUMENT><TIER TIER_ID=\"x\">".getBytes("UTF-8"));
		assertFalse(new AnnexTranscription(null, AnnexParser.EAF_TYPE, f).isValid());
		assertFalse(new AnnexTranscription(null, new File(CORPUS + "t1.txt")).isValid());
		// The same file with the explicit type code 9 is expected to give an invalid parse too.
		assertFalse(new AnnexTranscription(null, 9, new File(CORPUS + "t1.txt")).isValid());
	}

	@Test
	public void chatGroupsMainAndDependentTiers() throws Exception {
		AnnexTranscription t = new AnnexTranscription(null, new File(CORPUS + "c1.cha"));
		assertTrue(t.isValid());
		assertEquals(AnnexParser.CHAT_TYPE, t.getType());
		AnnexTier mot = tier(t, "*MOT");
		assertEquals("Mother", mot.participant);
		assertEquals("where is the ball ?|yes the ball is in the garden .|", values(mot));
		// The main tier *MOT has *MOT-aligned as its parent tier, and the %mor line becomes a tier
		// of its own whose type is the marker.
		assertSame(tier(t, "*MOT-aligned"), mot.parentTier);
		assertEquals(2000, ann(mot, 1).beginTime);
		assertEquals(3000, ann(mot, 1).endTime);
		assertEquals("%mor", tier(t, "*MOT-%mor").type);
		assertEquals("points to the garden|", values(tier(t, "%com")));
		// At least one tier carries times the parser made up, and there is no descriptor without
		// extractedFrom.
		assertTrue(t.hasVirtualTime());
		assertNull(t.getMasterMedia());

		// the %snd recording, also named first in the header, is listed once
		File snd = write("snd.cha", ("@Begin\n@Participants:\tCHI Target_Child\n@Mediafile: rec.wav, rec.mpg\n"
				+ "*CHI:\tball .\n%snd:\t\"rec.wav\" 0 1000\n@End\n").getBytes("UTF-8"));
		AnnexTranscription sound = new AnnexTranscription(null, AnnexParser.CHAT_TYPE, snd);
		assertEquals(2, sound.getMediaDescriptors().size());
		// getMasterMedia takes the first descriptor with no extractedFrom, which must be rec.wav
		// here.
		assertEquals("rec.wav", sound.getMasterMedia().fileName);
	}

	@Test
	public void shoeboxWithAndWithoutTypFile() throws Exception {
		AnnexTranscription t = new AnnexTranscription(null, new File(CORPUS + "sb1.txt"));
		assertTrue(t.isValid());
		assertEquals(AnnexParser.SHOEBOX_TYPE, t.getType());
		assertEquals("kam|ba|nu|kam|", values(tier(t, "tx")));
		assertEquals("come and go|now come|", values(tier(t, "ft")));
		// Without a typ file the mb tier hangs under the record marker tier ref.
		assertSame(tier(t, "ref"), tier(t, "mb").parentTier);

		AnnexTranscription typed = new AnnexTranscription(null, new File(CORPUS + "sb1.txt"),
				new File(CORPUS + "sb1.typ"));
		assertTrue(typed.isValid());
		AnnexTier mb = tier(typed, "mb");
		// The typ file changes that structure: mb is parented by tx, and the second mb annotation
		// refers to the second tx annotation.
		assertSame(tier(typed, "tx"), mb.parentTier);
		assertSame(ann(tier(typed, "tx"), 1), ann(mb, 1).refAnnotation);
		// the typ file is not kept for later parses
		assertNull(AnnexParser.typFile);
		// with a typ file a number is a text like any other, not a time
		File numbers = write("n.txt", "\\ref n.001\n\\tx kam\n\\ft 5\n".getBytes("UTF-8"));
		assertEquals("5|", values(tier(new AnnexTranscription(null, numbers, new File(CORPUS + "sb1.typ")), "ft")));
	}

	@Test
	public void shoeboxLinesAreReadInTheirOwnEncoding() throws Exception {
		byte[] utf8 = "\\ref 1\n\\tx sch\u00f6n\n".getBytes("UTF-8");
		// the second Latin-1 line ends in the lead byte of what could be a UTF-8 sequence
		byte[] latin = "\\ft gr\u00fcn\n\\ref 2\n\\ft een kopje caf\u00e9\n".getBytes("ISO-8859-1");
		// Both byte arrays go into one file, so no single file-wide encoding could decode both
		// parts.
		byte[] all = new byte[utf8.length + latin.length];
		System.arraycopy(utf8, 0, all, 0, utf8.length);
		System.arraycopy(latin, 0, all, utf8.length, latin.length);
		AnnexTranscription t = new AnnexTranscription(null, AnnexParser.SHOEBOX_TYPE, write("mixed.txt", all));
		// schön must come out of the UTF-8 bytes, grün and café out of the Latin-1 bytes; read in
		// the other encoding, each would be garbled.
		assertEquals("sch\u00f6n|", values(tier(t, "tx")));
		assertEquals("gr\u00fcn|een kopje caf\u00e9|", values(tier(t, "ft")));
	}

	@Test
	public void textFormatsGiveOneWordPerSecond() {
		AnnexTranscription plain = new AnnexTranscription("p", AnnexParser.TEXT_PLAIN_TYPE, new File(CORPUS + "t1.txt"));
		AnnexTier text = tier(plain, "text");
		assertEquals("The|garden|is|green|A|small|house|stands|in|the|garden|", values(text));
		// Index 10 is the eleventh word, and at one word per second it begins at 10 × 1000 = 10000
		// ms.
		assertEquals(10000, ann(text, 10).beginTime);
		// These times are made up rather than read, so hasVirtualTime is true.
		assertTrue(plain.hasVirtualTime());
		AnnexTranscription html = new AnnexTranscription("h", AnnexParser.TEXT_HTML_TYPE, new File(CORPUS + "h1.html"));
		assertEquals("The|old|house|A|garden|", values(tier(html, "text")));
		AnnexTranscription xml = new AnnexTranscription("x", AnnexParser.TEXT_XML_TYPE, new File(CORPUS + "x1.xml"));
		assertEquals(7, tier(xml, "text").annotations.size());
	}
}
