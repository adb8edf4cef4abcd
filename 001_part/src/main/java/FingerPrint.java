import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Class for storing the fingerprint saved in <file>.fgp.
 *
 */
class FingerPrint implements Comparable<FingerPrint> {

	// Public constant
	/**
	 * Defines the 'no match' value.
	 */
	public static final double NO_MATCH = 1e9;

	// Class variables
	private StringBuffer comment; 		// The general comment
	private String filename = null; 	// The (internal) name of the temp. fingerpoint file

	private MetaDataList mdl; 			// Description in the header

	private double score; 				// The match value betw. this and a different FGP

	// Public class variables
        public Keypoints keypoints;
	public Point2D ref1;             	// Reference points
	public Point2D ref2;
	public Point2D ref3;
	public boolean isRef;				// Is the fingerprint a reference for others?

	// Public class variables, not used in Database
	int version;      					// Fingerprint version
	

	/**
	 * Constructor.
	 */
	public FingerPrint () {
		comment = null;
		keypoints = null;
		version = -1;
		resetScore();
		reset();
	}

	/**
	 * Orders by ascending score. A NaN score compares equal to everything.
	 */
	public int compareTo(FingerPrint rhs) { 
		if (score < rhs.score)
                        return -1;
		if (score > rhs.score)
                        return 1;
	        return 0;
	}	

	/**
	 * Clears memory occupied by the current fingerprint.
	 * Does not delete the internal (temporary) file.
	 */
	public void reset() {
		mdl = new MetaDataList();
		comment = new StringBuffer();
		keypoints = new Keypoints();
		ref1 = new Point2D();
		ref2 = new Point2D();
		ref3 = new Point2D();

		filename = null;
	}


	/**
	 * Reads the fingerprint from the given file and keeps the
	 * name as the internal file name. Calls reset() first ...
	 *
	 * @param externalName The filename of the (extracted)
	 * fingerpoint file.
	 * @param sb A StringBuffer containing log, error, and
	 * info messages.
	 *
	 * @return Whether there was an error or not.
	 */
	public boolean read(String externalName, StringBuffer sb) {
		// Method header
		reset();
        // reset() runs first so that a failed read leaves no data from an earlier fingerprint. The
        // file name is set after it because reset() clears it.
        DataInputStream dr = null;
		
		// setFilename
		this.filename = externalName;

		
		boolean ok;
		
		// Read the file
		try {
			dr = new DataInputStream(new FileInputStream(this.filename));
        	ok = readData(dr, sb);
			dr.close();
		}	
		catch (FileNotFoundException e) {
			sb.append("Could not open " + this.filename + " for reading.\n");
			return true;
		}
		catch (IOException e) {
			sb.append("Error while reading from " + this.filename);
			return false;
		}

		// Return ok	
		if (ok!=true) return false;
        return true;

	}


	/**
	 * Does the actual reading.
	 *
	 * @param dr the DataInputStream to read from.
	 * @param sb A StringBuffer containing log, error, and info messages.
	 *
	 * @return Whether there was an error or not.
	 */
	public boolean readData(DataInputStream dr, StringBuffer sb) {

		// Fields are read in the same order that writeData() writes them: signature, three
		// reference points, keypoints, comment length and bytes, then metadata. Changing one side
		// without the other breaks existing files.
		try {	
			// Read version
			StringBuffer sbVersion = new StringBuffer();
			byte[] signature = new byte[4];
			dr.read(signature, 0, 4);
			version = versionOk(signature, sbVersion);
			if (version == -1)  {
				sb.append("Unknown type of fingerprint file: " + this.filename);
				return false;
			}
			// Only the signature that versionOk() maps to index 3 is accepted here. Every other
			// known signature is named in the message.
			if (version != 3) {
				sb.append("Fingerprint file " + this.filename + " is from " + sbVersion +
					" and cannot be used with this I3S version.");
				return false;
			}


			// Read the reference point Start
			ref1.set(dr.readDouble(), dr.readDouble());
			// Read the reference point End
			ref2.set(dr.readDouble(), dr.readDouble());
			// Read the reference point Core
			ref3.set(dr.readDouble(), dr.readDouble());

			// Read the points (minutiae)
			this.keypoints.read(dr, sb);

			// Read the comment
			int lenComment = dr.readInt();
			// The length comes from the file, so it is checked and read in chunks rather than
			// allocated directly.
			final byte[] comBytes = readBytes(dr, lenComment);
			// Decoded with the platform default charset, matching getBytes() in writeData().
			this.comment = new StringBuffer(new String(comBytes));

			// Read the metadata list
			try {
				mdl.readData(dr);
			}
			catch (IOException e) {
				sb.append("Error while reading metadata.");
				// This is rethrown so the outer handler clears the partial fingerprint and reports
				// failure.
				throw e;
			}
		}
		catch (IOException e) {
			reset();
			sb.append("Error while reading from " + this.filename + ".");
			return false;
		}
		return true;
	}


	/**
	 * Reads up to len bytes from the stream, growing the buffer
	 * only as data actually arrives.
	 *
	 * @param dr the DataInputStream to read from.
	 * @param len the number of bytes announced in the file.
	 *
	 * @return The bytes read.
	 */
	private static byte[] readBytes(DataInputStream dr, int len) throws IOException {
		// A negative length becomes an IOException, which readData() turns into a failed read.
		if (len < 0) {
			throw new IOException("Invalid comment length: " + len);
		}
		// The initial buffer is capped at 8192 bytes, so a large announced length allocates
		// nothing until the data actually arrives.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		// For example, len = 20000 reads chunks of 8192, 8192 and 3616 bytes.
		while (remaining > 0) {
			int n = dr.read(buf, 0, Math.min(buf.length, remaining));
			// At end of stream the bytes read so far are returned, which can be fewer than len.
			if (n < 0) {
				break;
			}
			bos.write(buf, 0, n);
			remaining -= n;
		}
		return bos.toByteArray();
	}


	/**
	 * Writes the contents of an instance of this class
	 * to the internal file name.
	 *
	 * @param sb A StringBuffer containing log, error, and
	 * info messages.
 	 * 
 	 * @return Whether there was an error or not.
	 */
	public boolean write(StringBuffer sb) {
		// Checked before the reference points so that a fingerprint without a file name reports
		// that first.
		if (filename == null) {
			sb.append("Invalid file name.\nNo data has been written.");
			return false;
		}
		if (this.readyForProcessing(sb) != true) {
			return false;
		}
		return write(filename, sb);
	}


	/**
	 * Writes the contents of an instance of this class
	 * to the given file.
	 * To be used when the file to be written to is
	 * (temporarily) different from the internal file
	 * name.
	 *
	 * @param newfilename the external file name to be
	 * written to.
	 * @param sb A StringBuffer containing log, error, and
	 * info messages.
 	 * 
 	 * @return Whether there was an error or not.
	 */
	public boolean write(String newfilename, StringBuffer sb) {
		
		// Method header
		
		if (this.readyForProcessing(sb) != true) {
			return false;
		}
		
		DataOutputStream dw = null;
		boolean ok;

		// Write the file
		try {	
			dw = new DataOutputStream(new FileOutputStream(newfilename));
			ok = this.writeData(dw, sb);
			dw.close();
		}
		catch (FileNotFoundException e) {
			sb.append("Could not open " + newfilename + " for writing.");
			return false;
		}
		catch (IOException e) {
			sb.append("Error while writing to " + newfilename + ".");
			return false;
		}
		// Return ok
		if (ok != true) {
			return false;
		}
		return true;
	}


	/**
	 * Does the actual writing.
	 *
  	 * @param dw the DataOutputStream to write to.
	 * @param sb A StringBuffer containing log, error, and
	 * info messages.
 	 * 
 	 * @return Whether there was an error or not.
	 */
	public boolean writeData(DataOutputStream dw, StringBuffer sb) {
		
		try {
			// Write version signature "IS40"
			byte[] signature = new byte[4];
			signature[0] = 0x49; signature[1] = 0x53; signature[2] = 0x34; signature[3] = 0x30;
			dw.write(signature, 0, 4);

			// Write the reference point Start
			dw.writeDouble(ref1.getX());
			dw.writeDouble(ref1.getY());
			// Write the reference point End
			dw.writeDouble(ref2.getX());
			dw.writeDouble(ref2.getY());
			// Write the reference point Core
			dw.writeDouble(ref3.getX());
			dw.writeDouble(ref3.getY());				
				
			// Write the points (minutiae)
			this.keypoints.write(dw, sb);
	
			// Write the comment
			byte[] comBytes = this.comment.toString().getBytes();
			dw.writeInt(comBytes.length);
			dw.write(comBytes, 0, comBytes.length);

			// Write the metadata list
			try {
				mdl.writeData(dw);
			}
			catch (IOException e) {
				sb.append("Error while writing metadata.");
				throw e;
			}
		}
		catch (IOException e) {
			sb.append("Error while writing to " + this.filename + ".");
			return false;
		}
		return true;
	}


	/**
	 * Veryfies if the reference points have been initialized.
	 * Required for additional processing.
	 *
	 * @param sb A StringBuffer containing log, error, and
	 * info messages.
	 *
	 * @return Whether the reference points are defined or not.
	 */
	public boolean readyForProcessing(StringBuffer sb) {
		if ((this.ref1.isInitialized() != true) || (this.ref2.isInitialized() != true) ||
			(this.ref3.isInitialized() != true)) {
			sb.append("The reference points are not defined. Please do this first.");
			return false;
		}
		return true;	
	}
	
	// Metadata 
	/**
	 * Gets the metadata associated with the fingerprint.
	 *
	 * @return The current metadata list.
	 */
	public MetaDataList getMetaDataList() {
		return mdl;
	}
	

	// File name
	/**
	 * Gets the internal FGP file name associated with the fingerprint.
	 *
	 * @return The current internal file name.
	 */
	public String getFileName() {
		return filename;
	}
	
	
	// Distance	
	/**
	 * Gets the FGP distance to a different one.
	 *
	 * @return The fingerprint distance.
	 */
	public double getScore() {
		return score;
	}
	
	
	/**
	 * Sets the FGP distance to a different one.
	 *
	 * @param d The fingerprint distance.
	 */
	public void setScore(double d) {
		score = d;
	}
	
	
	/**
	 * Resets the database FGP distance. Used for re-sorting. 	
	 */
	public void resetScore() {
		// -1 sorts before every non-negative score under compareTo().
		score = -1.0D;
	}
	
	
	// CNT
	/**
	 * Gets the number of minutiae associated with
	 * the current fingerprint.
	 *
	 * @return The number of minutiae.
	 */
	public int getCnt() {
		return (this.keypoints.size());
	}
	
	
	// Verify file version
	/**
	 * Identifies the fingerprint version from the signature found in the
	 * first 4 binary bytes of a fingerprint.
	 *
	 * @param signature Signature - the first 4 byte read from the header.
	 * @param sb StringBuffer with the version name.
	 * 
	 * @return The version index, or -1 if the signature is unknown.
	 */
	private int versionOk(byte[] signature, StringBuffer sb) {

		// VERSION 1
		if ((signature[0] == 0x49) && (signature[1] == 0x66) && 
			(signature[2] == 0x30) && (signature[3] == 0x31)) {
			sb.append("I3S v1.0");
			return 0;
		}	

		// VERSION 20
		if ((signature[0] == 0x49) && (signature[1] == 0x66) && 
			(signature[2] == 0x32) && (signature[3] == 0x30)) {
			sb.append("I3S Classic v2.0");
			return 1;
		}	
		
		// VERSION 21
		if ((signature[0] == 0x49) && (signature[1] == 0x66) && 
			(signature[2] == 0x32) && (signature[3] == 0x31)) {
			sb.append("I3S Classic v2.0.1");
			return 1;
		}	
		
		// VERSION m21
		if ((signature[0] == 0x49) && (signature[1] == 0x6D) && 
			(signature[2] == 0x32) && (signature[3] == 0x31)) {
			sb.append("I3S Manta v2.1");
			return 2;
		}	
		
		// VERSION m2a
		if ((signature[0] == 0x49) && (signature[1] == 0x6D) && 
			(signature[2] == 0x32) && (signature[3] == 0x61)) {
			sb.append("I3S Manta v2.1.1");
			return 3;
		}	
		
		// VERSION F21
		if ((signature[0] == 0x49) && (signature[1] == 0x46) && 
			(signature[2] == 0x32) && (signature[3] == 0x31)) {
			sb.append("I3S Contour v2.1");
			return 4;
		}	

		// VERSION F22
		if ((signature[0] == 0x49) && (signature[1] == 0x46) && 
			(signature[2] == 0x32) && (signature[3] == 0x32)) {
			sb.append("I3S Contour v3.0");
			return 5;
		}	
		
		// VERSION P40
		if ((signature[0] == 0x49) && (signature[1] == 0x50) && 
			(signature[2] == 0x34) && (signature[3] == 0x30)) {
			sb.append("I3S Pattern v4.0");
			return 6;
		}	
	
		// VERSION C40
		if ((signature[0] == 0x49) && (signature[1] == 0x43) && 
			(signature[2] == 0x34) && (signature[3] == 0x30)) {
			sb.append("I3S Classic v4.0");
			return 7;
		}				
		
		// VERSION S40
		if ((signature[0] == 0x49) && (signature[1] == 0x53) && 
			(signature[2] == 0x34) && (signature[3] == 0x30)) {
			sb.append("I3S Spot v4.0");
			return 8;
		}				
		
		return -1;
	}


	/**
	 * Returns the center point of the defined reference points.
	 *
	 * @return The center point x; -1 if no reference point
	 */
	int getCenterX() {
		int x, cnt;

		x = 0;
		cnt = 0;

		// An X of -1 or less counts as an undefined reference point and is left out.
		if (ref1.getX() > -1.0D) {
			// Each addition truncates to int, and the final division is integer division. For
			// example, X values 10.7 and 20.2 with ref3 undefined give 10, then 30, then 30/2 =
			// 15.
			x = (int) (x + ref1.getX());
			cnt++;
		}

		if (ref2.getX() > -1.0D) {
			x = (int) (x + ref2.getX());
			cnt++;
		}

		if (ref3.getX() > -1.0D) {
			x = (int) (x + ref3.getX());
			cnt++;
		}
		// Returns -1 when no reference point is defined, which is also what a true centre of -1
		// would return.
		if (cnt > 0) {
			return (x/cnt);
		}
		else return -1;
	}
	
	/**
	 * Returns the center point of the defined reference points.
	 *
	 * @return The center point y; -1 if no reference point
	 */
	int getCenterY() {
		int y, cnt;
		
		y = 0;
		cnt = 0;

		// Same rules as getCenterX(), applied to Y.
		if (ref1.getY() > -1.0D) {
			y = (int) (y + ref1.getY());
			cnt++;
		}

		if (ref2.getY() > -1.0D) {
			y = (int) (y + ref2.getY());
			cnt++;
		}

		if (ref3.getY() > -1.0D) {
			y = (int) (y + ref3.getY());
			cnt++;
		}
		if (cnt > 0) {
			return (y/cnt);
		}
		else return -1;
	}

	
	/**
	 * Calculates the bounding box of this fingerprint. 
	 *
	 * @param bb A bounding box; coordinates are modified.
	 * @param marginProcentage Margin added on each side, in percent of the larger extent.
	 */
	void calcBoundingBox(double[] bb, int marginProcentage) {
		// These start values are extremes that the first real point replaces, assuming coordinates
		// lie between -1 and 1000000.
		bb[0] = 1000000.0D;
		bb[1] = 1000000.0D;
		bb[2] = -1.0D;
		bb[3] = -1.0D;
		ref1.cmpBoundingBox(bb);
		ref2.cmpBoundingBox(bb);
		ref3.cmpBoundingBox(bb);
		for (int i = 0; i < keypoints.size(); i++) {
			Keypoint minutia = keypoints.get(i);
			minutia.cmpBoundingBox(bb);
		}
		// A zero or negative margin leaves the box unpadded.
		if (marginProcentage <= 0) {
			return;
		}
		// add the parameter marginProcentage as a margin to the bounding box
		double deltaX = (bb[2]-bb[0])/100.0D*marginProcentage;
		double deltaY = (bb[3]-bb[1])/100.0D*marginProcentage;
                // The larger of the two margins is used on all four sides. For example, a 200 x
                // 100 box at 10% gives deltaX 20 and deltaY 10, so 20 is added on every side.
                if(deltaX < deltaY) {
                        deltaX = deltaY;
                }
		bb[0] -= deltaX;
		bb[1] -= deltaX;
		bb[2] += deltaX;
		bb[3] += deltaX;
	}
	

}
