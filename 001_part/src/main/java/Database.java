import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JOptionPane;

/**
 * Interface class for accessing the fingerprint files.
 *
 */
public class Database {

	// Class variables
	private ArrayList<FingerPrint> db;
	ArrayList<File> allFiles;
	private ArrayList<String> noThumb;
	
	private String curDir = null;

	
	/**
	 * Constructor.
	 *
	 * @param curr		The current directory.
	 * @param binary	I3S Classic: create thumbnail files for fast access.
	 */
	public Database(String curr, boolean binary) {
		curDir = curr;	
		reset(binary);
	}

	
	/**
	 * (Re-) reads the database from disk.
	 *
	 * @param binary	I3S Classic: create thumbnail files for fast access.
	 */
	public void reset(boolean binary) {
		StringBuffer sb = new StringBuffer();

		allFiles = new ArrayList<File>();
		noThumb = new ArrayList<String>();
		// Fresh lists are passed on each call, so a re-read never keeps entries from an earlier
		// scan. On failure the collected messages are shown, but the object keeps whatever lists
		// were filled.
		if (! (new ScanDir(curDir)).parse(allFiles, noThumb, binary, sb)) {
			JOptionPane.showMessageDialog(I3S.frame, sb);
		}
		// This sets capacity only; db is empty after every reset.
		db = new ArrayList<FingerPrint>(allFiles.size());
	}


	/**
	 * Gets an images fingerprint filename at a given index (-> number).
	 *
	 * @param number	The index.
	 *
	 * @return The internal FGP file name.
	 */
	public String getFileName(int number) {
		// An out-of-range index returns a message string, not an exception.
		if ((number < 0) || (number >= db.size())) {
			return "Error in index!";
		}
		return ((db.get(number)).getFileName());
	}

	
	/**
	 * Gets the current image file directory.
	 *
	 * @return The current directory.
	 */
	public String getCurrentDir() {
		return curDir;
	}
	
	/**
	 * Gets the number of images in the database.
	 *
	 * @return The number of images in the database.
	 */
	public int size() {
		// While db has no entries, the count comes from the files found on disk.
		if (db.size() == 0) {
			return allFiles.size();
		}
		return db.size();
	}
	
	
	/**
	 * Gets the current database.
	 *
	 * @return The current database.
	 */
	public ArrayList<FingerPrint> getDatabase () {
		return db;

	}

	// OTHER	
	/**
	 * Writes a log file containing all error messages that appeared
	 * while reading the image files from disk.
	 *
	 * @param errLog ArrayList containing all the error messages.
	 */
	private void writeErrors(ArrayList<String> errLog) {
		try {
			PrintWriter out = new PrintWriter
				(new FileWriter(curDir + File.separator  + I3S.errorDir + File.separator + 
						"fgp_errors.txt"));
			out.println("The following errors where generated while reading the database:");	
			for (int i = 0; i < errLog.size(); i++) {
				out.println("\t" + errLog.get(i));
			}
			out.close();
		}
		catch (IOException e) {
			JOptionPane.showMessageDialog(I3S.frame,"Error while writing errors to " +
				curDir + File.separator + I3S.errorDir + File.separator + "fgp_errors.txt");
		}
	}
}
