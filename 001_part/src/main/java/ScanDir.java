import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Finds the fingerprint files below a database folder.
 */
public class ScanDir {

	private static final DirFilter dirFilter = new DirFilter();

	private String dir;

	public ScanDir(String dir) {
		this.dir = dir;
	}

	/**
	 * Adds every .fgp file below the folder to files, in sorted path order. Folders that
	 * DirFilter rejects are skipped.
	 *
	 * @param files		Receives the fingerprint files.
	 * @param noThumb	Receives the fingerprints without a thumbnail image if binary is set.
	 * @param binary	Whether to look for thumbnails.
	 * @param sb		Receives the error message.
	 *
	 * @return Whether the folder could be read.
	 */
	public boolean parse(ArrayList<File> files, ArrayList<String> noThumb, boolean binary, StringBuffer sb) {
		if (dir == null || !(new File(dir)).isDirectory()) {
			sb.append("The directory " + dir + " does not exist or is not a directory.");
			return false;
		}
		ArrayList<File> found = new ArrayList<File>();
		scan(new File(dir), found);
		// File sorts by path, so the order does not depend on listFiles, which guarantees none.
		Collections.sort(found);
		for (int i = 0; i < found.size(); i++) {
			String path = found.get(i).getAbsolutePath();
			files.add(found.get(i));
			// The thumbnail lookup gets a new buffer of its own, so its error text is dropped and
			// does not reach sb.
			if (binary && ImageFilePair.getImageFilePathThumb(path, new StringBuffer()) == null) {
				noThumb.add(path);
			}
		}
		return true;
	}

	private void scan(File d, ArrayList<File> found) {
		File[] list = d.listFiles();
		// listFiles returns null for a folder it cannot read; such a folder is skipped without an
		// error.
		if (list == null) return;
		for (int i = 0; i < list.length; i++) {
			// A file is never descended into; a folder ending in .fgp goes through dirFilter like
			// any other folder.
			if (list[i].isFile() && list[i].getName().endsWith(".fgp")) {
				found.add(list[i]);
			}
			else if (dirFilter.accept(list[i])) {
				scan(list[i], found);
			}
		}
	}
}
