/*
 * Unit tests of the rules the conversion rests on, without the convertor window. They cover how
 * PathAnalysis splits a fingerprint path and how a MetaDataList keeps one member per name through
 * a binary and an XML round trip. They also cover how ScanDir finds and orders fingerprint files,
 * and how bounding box, centre and distance treat undefined points. The binary test also reads a
 * written fingerprint field by field, checking the new layout and that reading it back as an old
 * file fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules that the conversion rests on.
 */
public class RulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String layout(String path) {
		// The base length 3 cuts "/db", and the leading slash left over is stripped, so
		// "/db/A/a.fgp" splits into A and a.fgp. That is a valid two-part path with sex 0 and no
		// view.
		PathAnalysis pa = new PathAnalysis("/db".length(), "/db/" + path);
		if (!pa.isValid()) return pa.explanation();
		// Gives sex, view, name and file separated by spaces, or the explanation when the path
		// breaks the layout.
		return pa.getSex() + " " + pa.getView() + " " + pa.getName() + " " + pa.getFileName();
	}

	@Test
	public void pathsFollowTheOldLayout() {
		assertEquals("0 null A a.fgp", layout("A/a.fgp"));
		assertEquals("1 null A a.fgp", layout("MALE/A/a.fgp"));
		// Unknown is a sex folder with index 0, so it sets no view, unlike dorsal on the next
		// line.
		assertEquals("0 null A a.fgp", layout("Unknown/A/a.fgp"));
		assertEquals("0 dorsal A a.fgp", layout("dorsal/A/a.fgp"));
		assertEquals("2 dorsal A a.fgp", layout("female/dorsal/A/a.fgp"));
		assertTrue(layout("a.fgp").startsWith("The file lies directly in the database folder"));
		// A path with four parts needs a sex folder first. left is not one, so the path is
		// rejected rather than read as two views.
		assertTrue(layout("left/dorsal/A/a.fgp").startsWith("The first of three folders is not a sex folder"));
		assertTrue(layout("Male/left/x/A/a.fgp").startsWith("The file lies too deep"));
	}

	@Test
	public void metadataKeepsOneMemberANameAndRoundTrips() throws Exception {
		MetaDataList mdl = new MetaDataList();
		mdl.addMember("Sex", MetaDataElement.ENUM, 1, null);
		mdl.addMember("Length", MetaDataElement.NUMBER, 2.5, null);
		// Adding Sex again replaces it in its first position, giving Sex=2 Length=2.5 rather than
		// Length=2.5 Sex=2.
		mdl.addMember("Sex", MetaDataElement.ENUM, 2, null);
		assertEquals("Sex=2 Length=2.5", ConvertorTest.values(mdl));

		File f = tmp.newFile("fp.fgp");
		FingerPrint fp = new FingerPrint();
		fp.ref1.set(1, 2);
		fp.ref2.set(3, 4);
		fp.ref3.set(5, 6);
		fp.keypoints.add(new Keypoint(new Point2D(7, 9), 4));
		fp.getMetaDataList().addMember("View", MetaDataElement.ENUM, 2, null);
		// The non-ASCII name checks that member names survive the binary round trip.
		fp.getMetaDataList().addMember("Länge", MetaDataElement.NUMBER, 2.5, null);
		assertTrue(fp.write(f.getPath(), new StringBuffer()));
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		// Skips the 4-byte tag and the six reference point doubles, 6 × 8 = 48 bytes.
		in.skipBytes(4 + 48);
		Keypoints keypoints = new Keypoints();
		keypoints.read(in, new StringBuffer());
		// A keypoint made from centre (7, 9) and 4 is expected back with P1 at (5, 9) and P4 at
		// (7, 11).
		assertEquals("5.0 9.0 7.0 11.0", keypoints.get(0).getP1().getX() + " " + keypoints.get(0).getP1().getY() + " " + keypoints.get(0).getP4().getX() + " " + keypoints.get(0).getP4().getY());
		// Skips the string after the keypoints by its length prefix, leaving the stream at the
		// metadata.
		in.skipBytes(in.readInt());
		fp.getMetaDataList().readData(in);
		in.close();
		assertEquals("View=2 Länge=2.5", ConvertorTest.values(fp.getMetaDataList()));

		// a converted fingerprint is not read as an old one
		StringBuffer sb = new StringBuffer();
		assertFalse(new FingerPrint().read(f.getPath(), sb));
		assertTrue(sb.toString().endsWith("is from I3S Spot v4.0 and cannot be used with this I3S version."));
	}

	@Test
	public void metadataXmlReadsBackWhatWasWritten() throws Exception {
		MetaDataList mdl = new MetaDataList();
		mdl.setFileName(tmp.getRoot() + "/a.xml");
		mdl.setDatabaseName("Whale sharks");
		mdl.setRef1("Eye");
		mdl.setRef2("Fin");
		mdl.setRef3("Tail");
		mdl.addMember("Tagged", MetaDataElement.YESNO, null, null);
		mdl.addMember("Length", MetaDataElement.NUMBER, null, null);
		mdl.addMember("Size", MetaDataElement.SML, null, null);
		mdl.addMember("View", MetaDataElement.ENUM, null, new ArrayList<String>(Arrays.asList("left side", "right")));
		mdl.writeXML();
		MetaDataList read = new MetaDataXML(tmp.getRoot() + "/a.xml").read();
		read.setFileName(tmp.getRoot() + "/b.xml");
		read.writeXML();
		// A file that is written, read and written again must match byte for byte. So reader and
		// writer must agree on every member type, including enum values that contain spaces.
		assertArrayEquals(Files.readAllBytes(new File(tmp.getRoot(), "a.xml").toPath()), Files.readAllBytes(new File(tmp.getRoot(), "b.xml").toPath()));

		assertNull(new MetaDataXML(tmp.getRoot() + "/missing.xml").read());
		Files.write(new File(tmp.getRoot(), "other.xml").toPath(), "<?xml version=\"1.0\"?><other/>".getBytes());
		assertNull(new MetaDataXML(tmp.getRoot() + "/other.xml").read());
		Files.write(new File(tmp.getRoot(), "broken.xml").toPath(), "<i3sdatabase><name>".getBytes());
		assertNull(new MetaDataXML(tmp.getRoot() + "/broken.xml").read());
	}

	@Test
	public void scanFindsFingerprintsInOrderAndSkipsErrorLogs() throws Exception {
		File db = tmp.newFolder("db");
		// The two error log folders hold .fgp files that must not be found. a/y has a thumbnail,
		// and notes.txt is not a fingerprint.
		for (String name : new String[] { "b/x.fgp", "a/y.fgp", "a/y_thmb.jpg", "_ErrorLogs/z.fgp", "OldErrorLogs/w.fgp", "a/notes.txt" }) {
			new File(db, name).getParentFile().mkdirs();
			new File(db, name).createNewFile();
		}
		ArrayList<File> files = new ArrayList<File>();
		ArrayList<String> noThumb = new ArrayList<String>();
		assertTrue(new ScanDir(db.getPath()).parse(files, noThumb, true, new StringBuffer()));
		assertEquals(Arrays.asList(new File(db, "a/y.fgp"), new File(db, "b/x.fgp")), files);
		// Only b/x lacks a thumbnail, since a/y_thmb.jpg belongs to a/y.
		assertEquals(Arrays.asList(new File(db, "b/x.fgp").getPath()), noThumb);

		StringBuffer sb = new StringBuffer();
		// A path to a file is not a folder, so parse fails and writes a message.
		assertFalse(new ScanDir(db + "/b/x.fgp").parse(files, noThumb, true, sb));
		assertTrue(sb.toString().endsWith("does not exist or is not a directory."));
	}

	@Test
	public void boundingBoxAndCentreSkipUndefinedPoints() {
		FingerPrint fp = new FingerPrint();
		fp.ref1.set(10.7, 20);
		fp.ref3.set(30.2, 5);
		fp.keypoints.add(new Point2D(20, 40));
		double[] bb = new double[4];
		// ref2 is never set and so stays undefined. The box covers only ref1, ref3 and the
		// keypoint.
		fp.calcBoundingBox(bb, 0);
		assertArrayEquals(new double[] { 10.7, 5, 30.2, 40 }, bb, 1e-9);
		fp.calcBoundingBox(bb, 10);
		// With 10, each side moves out by 3.5, as the expected values show: 10.7 − 3.5 = 7.2 and
		// 40 + 3.5 = 43.5.
		assertArrayEquals(new double[] { 7.2, 1.5, 33.7, 43.5 }, bb, 1e-9);
		// The expected centre (20, 12) equals the midpoint of ref1 and ref3, (20.45, 12.5), cut to
		// whole numbers.
		assertEquals(20, fp.getCenterX());
		assertEquals(12, fp.getCenterY());
		assertEquals(5.0, new Point2D(1, 2).dist(new Point2D(4, 6)), 1e-9);
		assertEquals(-1, new FingerPrint().getCenterX());
	}
}
