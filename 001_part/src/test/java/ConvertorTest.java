/*
 * Drives the convertor end to end. Each test starts it through Jre32.main, finds its window by the
 * Convert database button, types into its fields and answers its dialogs through Gui, then checks
 * the files on disk. Old databases are built in the old binary layout by oldDatabase and
 * oldFingerprint. Converted fingerprints are read back field by field with newFingerprint. Each
 * test works in its own TemporaryFolder, and close disposes all windows afterwards so that the
 * next start finds only its own.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The convertor's jobs, worked through its window. Close ends the JVM and is not pressed here.
 */
public class ConvertorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void close() {
		Gui.closeAll();
	}

	static I3S start(String... args) throws Exception {
		// Prepends "I3S" to the test's arguments before handing them to Jre32.main; with no
		// arguments the array is just {"I3S"}.
		String[] jre32 = new String[args.length + 1];
		jre32[0] = "I3S";
		System.arraycopy(args, 0, jre32, 1, args.length);
		Jre32.main(jre32);
		// find waits up to 30 seconds for the button to show. The I3S component holding it gives
		// access to the fields the tests read and type into.
		return (I3S) SwingUtilities.getAncestorOfClass(I3S.class, Gui.find(JButton.class, "Convert database"));
	}

	static void type(final JTextField field, final String text) throws Exception {
		// invokeAndWait sets the text on the event dispatching thread and returns only once it is
		// set, so a click that follows sees the new text.
		SwingUtilities.invokeAndWait(() -> field.setText(text));
	}

	/**
	 * Writes an old fingerprint file (I3S Manta v2.1.1) whose numbers start at base.
	 */
	static void oldFingerprint(File f, double base) throws IOException {
		f.getParentFile().mkdirs();
		DataOutputStream out = new DataOutputStream(new FileOutputStream(f));
		// Layout written: a 4-byte tag, six doubles, a keypoint count, ten doubles per keypoint, a
		// length-prefixed string and the metadata list. With base 100 the reference points are 100
		// to 105 and the keypoint numbers 110 to 119.
		out.write("Im2a".getBytes());
		for (int i = 0; i < 6; i++) out.writeDouble(base + i);			// three reference points
		out.writeInt(1);												// one keypoint: centre, four corners
		for (int i = 0; i < 10; i++) out.writeDouble(base + 10 + i);
		out.writeInt(4);
		out.write("spot".getBytes());
		MetaDataList mdl = new MetaDataList();
		mdl.addMember("Size", MetaDataElement.SML, 2, null);
		mdl.writeData(out);
		out.close();
	}

	/**
	 * An old database: individuals in sex and view folders, one file outside the layout
	 * (stray) and one fingerprint without an image (D/d1).
	 */
	static File oldDatabase(File db) throws IOException {
		// Sorted by path, these are C/c1, D/d1, Female/left/B/b1, Male/left/A/a1, Male/right/A/a2
		// and stray, which is the order ScanDir hands them on in.
		String[] files = { "Male/left/A/a1", "Male/right/A/a2", "Female/left/B/b1", "C/c1", "stray", "D/d1" };
		for (int i = 0; i < files.length; i++) {
			// Bases 0, 100, … 500 keep every file's numbers apart, so newFingerprint can tell
			// which old file a converted one came from.
			oldFingerprint(new File(db, files[i] + ".fgp"), i * 100);
			// Only the first five get an image, so D/d1, at index 5, is the fingerprint without
			// one. Each image is a single byte holding its index.
			if (i < 5) Files.write(new File(db, files[i] + ".jpg").toPath(), new byte[] { (byte) i });
		}
		return db;
	}

	/**
	 * Checks a converted fingerprint against the old one written with base and returns its
	 * metadata.
	 */
	static MetaDataList newFingerprint(File f, double base) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		byte[] bytes = new byte[4];
		in.readFully(bytes);
		// The converted file starts with IS40 where the old one had Im2a. The six reference point
		// doubles are kept unchanged.
		assertEquals("IS40", new String(bytes));
		for (int i = 0; i < 6; i++) assertEquals(base + i, in.readDouble(), 0);
		assertEquals(1, in.readInt());
		// The centre is rebuilt from the corners. The old corners start at base+12, so the first
		// is (base+12, base+13) and the second (base+14, base+15), and their midpoint is (base+13,
		// base+14). The old centre, base+10 and base+11, is dropped.
		assertEquals(base + 13, in.readDouble(), 0);					// centre of the first two corners
		assertEquals(base + 14, in.readDouble(), 0);
		// The four corners follow unchanged, as base+12 to base+19.
		for (int i = 0; i < 8; i++) assertEquals(base + 12 + i, in.readDouble(), 0);
		bytes = new byte[in.readInt()];
		in.readFully(bytes);
		assertEquals("spot", new String(bytes));
		MetaDataList mdl = new MetaDataList();
		mdl.readData(in);
		in.close();
		return mdl;
	}

	static String values(MetaDataList mdl) {
		StringBuilder sb = new StringBuilder();
		for (MetaDataElement e : mdl.members) {
			// A member shows its value if it has one, otherwise its enum strings: for example
			// Sex=1 for a fingerprint's member and Sex=[Male, Female] for a metadata.xml member.
			sb.append(e.getName() + "=" + (e.getValue() != null ? e.getValue() : e.getEnumStrings()) + " ");
		}
		return sb.toString().trim();
	}

	@Test
	public void startsWithAndWithoutFolder() throws Exception {
		I3S ui = start();
		assertEquals("Choose a directory", ui.dirCur.getText());
		assertEquals("I3S Spot v4.0: database convertor", I3S.frame.getTitle());
		assertEquals(new Dimension(510, 260), I3S.frame.getSize());
		assertNotNull(I3S.frame.getIconImage());
		Gui.closeAll();
		// A folder given at start fills in the folder to convert.
		assertEquals("/data/spots", start("/data/spots").dirCur.getText());
	}

	@Test
	public void choosesFolderToConvert() throws Exception {
		final I3S ui = start();
		final File db = tmp.newFolder("db");
		Gui.click("Choose cur directory");
		Gui.choose(db);
		Gui.until(() -> db.getAbsolutePath().equals(ui.dirCur.getText()));
	}

	@Test
	public void choosesFolderForNewDatabase() throws Exception {
		final I3S ui = start();
		final File empty = tmp.newFolder("empty");
		final File full = tmp.newFolder("full");
		new File(full, "SpotData").mkdir();
		Gui.click("Choose new directory");
		Gui.choose(empty);
		Gui.until(() -> empty.getAbsolutePath().equals(ui.dirConv.getText()));
		Gui.click("Choose new directory");
		Gui.choose(full);
		// A chosen folder that already holds SpotData makes the convertor offer SpotData1 inside
		// it. The question's text is returned once No is clicked.
		assertTrue(Gui.answer("No").contains(full + File.separator + "SpotData1 instead?"));
		Gui.click("Choose new directory");
		Gui.choose(full);
		Gui.answer("Yes");
		Gui.until(() -> (full + File.separator + "SpotData1").equals(ui.dirConv.getText()));
	}

	@Test
	public void refusesPlaceholdersAndProgramFiles() throws Exception {
		start();
		Gui.click("Convert database");
		// With no folder chosen, the field still holds its placeholder text and conversion is
		// refused.
		assertEquals("Please select a proper directory first.", Gui.answer("OK"));
		Gui.closeAll();
		File db = oldDatabase(tmp.newFolder("Program Files", "db"));
		I3S ui = start(db.getPath());
		Gui.click("Convert database");
		assertEquals("Please use a proper name to describe the database contents.", Gui.answer("OK"));
		type(ui.dbName, "Spots");
		Gui.click("Convert database");
		// The Program Files check comes only once a name has been given, and the refusal leaves no
		// _Old back-up behind.
		assertTrue(Gui.answer("OK").startsWith("Your database is located in a Program Files directory"));
		assertFalse(new File(db.getPath() + "_Old").exists());
	}

	@Test
	public void convertsIntoNewFolder() throws Exception {
		File db = oldDatabase(tmp.newFolder("old"));
		MetaDataList old = new MetaDataList();
		// The old metadata.xml has one yes/no member. The converted list keeps it first, ahead of
		// the Sex and View members made from the folders.
		old.setFileName(db + File.separator + "metadata.xml");
		old.addMember("Tagged", MetaDataElement.YESNO, null, null);
		old.writeXML();
		final File target = new File(tmp.getRoot(), "new");
		I3S ui = start(db.getPath());
		Gui.click("Choose new directory");
		Gui.choose(target);
		type(ui.dbName, "Manta rays");
		type(ui.ref1, "Eye");
		type(ui.ref2, "Gill");
		type(ui.ref3, "Tail");
		Gui.click("Convert database");
		// Two of the six fail: stray lies outside the layout and D/d1 has no image. Neither of
		// them appears in the new folder.
		assertTrue(Gui.answer("OK").startsWith("Conversion is finished, however 2 out of 6 fingerprints generated errors."));
		assertEquals("Conversion is finished. The new database is stored in " + target + "\nThe old database is unchanged", Gui.answer("OK"));

		// Sex follows the sex folder (Male 1, Female 2, none 0), and View numbers left 1 and right
		// 2 as listed in the new metadata.xml, with 0 for none. The folder levels above the
		// individual are dropped, so Male/left/A/a1 becomes A/a1.
		assertEquals("Size=2 Sex=1 View=1", values(newFingerprint(new File(target, "A/a1.fgp"), 0)));
		assertEquals("Size=2 Sex=1 View=2", values(newFingerprint(new File(target, "A/a2.fgp"), 100)));
		assertEquals("Size=2 Sex=2 View=1", values(newFingerprint(new File(target, "B/b1.fgp"), 200)));
		assertEquals("Size=2 Sex=0 View=0", values(newFingerprint(new File(target, "C/c1.fgp"), 300)));
		for (String image : new String[] { "A/a1.jpg", "A/a2.jpg", "B/b1.jpg", "C/c1.jpg" }) assertTrue(new File(target, image).isFile());
		assertFalse(new File(target, "stray.fgp").exists());

		MetaDataList mdl = new MetaDataXML(target + File.separator + "metadata.xml").read();
		assertEquals(Arrays.asList("Manta rays", "Eye", "Gill", "Tail"), Arrays.asList(mdl.databaseName, mdl.ref1, mdl.ref2, mdl.ref3));
		assertEquals("Tagged=null Sex=[Male, Female] View=[left, right]", values(mdl));

		// The error log is looked for in the old database folder.
		File[] logs = db.listFiles((dir, name) -> name.startsWith("Errors__") && name.endsWith(".log"));
		String log = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(log.contains("stray.fgp\tThe file lies directly in the database folder"));
		assertTrue(log.contains("d1.fgp\tCould not find a corresponding image file"));
		assertTrue(I3S_Prefs.getDataDirs().contains(target.getPath()));
		Gui.until(() -> I3S_Prefs.getConvertorHasExecuted());
	}

	@Test
	public void convertsInPlace() throws Exception {
		File db = oldDatabase(tmp.newFolder("spots_fgp"));
		// An existing spots_fgp_Old folder makes the back-up go to spots_fgp_Old1 instead, as the
		// final message states.
		new File(db.getPath() + "_Old").mkdir();
		I3S ui = start(db.getPath());
		type(ui.dbName, "Spots");
		Gui.click("Convert database");
		// Without a metadata.xml the convertor warns and goes on. The message after that is
		// accepted unread.
		assertEquals("No metadata.xml found. Continuing without assumptions about metadata.", Gui.answer("OK"));
		Gui.answer("OK");
		assertEquals("Conversion is finished. A back-up of your old database was stored in " + db + "_Old1", Gui.answer("OK"));
		// Converting in place, the new fingerprints take the old folder while the old files sit in
		// the back-up under their old paths.
		assertEquals("Size=2 Sex=1 View=2", values(newFingerprint(new File(db, "A/a2.fgp"), 100)));
		assertTrue(new File(db, "A/a2.jpg").isFile());
		assertTrue(new File(db, "metadata.xml").exists());
		assertTrue(new File(db + "_Old1", "Male/right/A/a2.fgp").exists());

		// a folder without fingerprints keeps its place
		Gui.closeAll();
		final File notes = tmp.newFolder("notes");
		new File(notes, "a.txt").createNewFile();
		ui = start(notes.getPath());
		type(ui.dbName, "Notes");
		Gui.click("Convert database");
		Gui.answer("OK");
		// A folder without any .fgp file is refused after the first message. Its content stays
		// where it was and no back-up is made.
		assertEquals("The selected directory does not contain any fingerprint files.", Gui.answer("OK"));
		Gui.until(() -> new File(notes, "a.txt").exists());
		assertFalse(new File(notes + "_Old").exists());
	}
}
